package com.fenlerel.office;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Temporary check (not kept): inflates every layout and menu, loads every drawable and anim. */
@RunWith(RobolectricTestRunner.class)
public class ResInflateCheck {
    @Test
    public void inflateAll() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setTheme(R.style.AppTheme);
        FrameLayout parent = new FrameLayout(a);
        int ok = 0, bad = 0;
        String only = System.getProperty("only");
        for (Field f : R.layout.class.getFields()) {
            if (only != null && !f.getName().matches(only)) continue;
            try {
                View v = LayoutInflater.from(a).inflate(f.getInt(null), parent, false);
                ok++;
                if (only != null) System.out.println("RES layout " + f.getName() + " root " + v.getClass().getName());
            } catch (Throwable t) {
                bad++;
                Throwable c = t;
                while (c.getCause() != null) c = c.getCause();
                System.out.println("RES BAD layout " + f.getName() + ": " + c);
            }
        }
        for (Field f : R.menu.class.getFields()) {
            try {
                PopupMenu p = new PopupMenu(a, parent);
                p.getMenuInflater().inflate(f.getInt(null), p.getMenu());
                ok++;
            } catch (Throwable t) {
                bad++;
                System.out.println("RES BAD menu " + f.getName() + ": " + t);
            }
        }
        for (Field f : R.drawable.class.getFields()) {
            try {
                if (a.getResources().getDrawable(f.getInt(null)) == null) throw new RuntimeException("null");
                ok++;
            } catch (Throwable t) {
                bad++;
                System.out.println("RES BAD drawable " + f.getName() + ": " + t);
            }
        }
        for (Field f : R.anim.class.getFields()) {
            try {
                android.view.animation.AnimationUtils.loadAnimation(a, f.getInt(null));
                ok++;
            } catch (Throwable t) {
                bad++;
                System.out.println("RES BAD anim " + f.getName() + ": " + t);
            }
        }
        System.out.println("RES ok=" + ok + " bad=" + bad);
    }
}
