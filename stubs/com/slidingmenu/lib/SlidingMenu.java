// Stand-in for the SlidingMenu library (not on Maven Central): a menu panel shown over the activity's content.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	/** Told when the menu starts to close. */
	public interface b {
		void onClose();
	}

	/** Told when the menu has closed. */
	public interface c {
		void rn();
	}

	/** Told when the menu starts to open. */
	public interface d {
		void rl();
	}

	/** Told when the menu has opened. */
	public interface e {
		void rm();
	}

	private View menu;
	private int behindOffset;
	private b closeListener;
	private c closedListener;
	private d openListener;
	private e openedListener;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(GONE);
		// Taps beside the open menu reach the content no more: they close the menu, as the library does.
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				aFx();
			}
		});
	}

	/** Touch mode; this stand-in opens the menu only by toggle(). */
	public void xx(int mode) {
	}

	/** The part of the content that stays visible beside the open menu. */
	public void xA(int dimenRes) {
		behindOffset = getResources().getDimensionPixelSize(dimenRes);
	}

	/** Shadow drawable of the menu edge. */
	public void xz(int drawableRes) {
	}

	/** Shadow width. */
	public void xw(int dimenRes) {
	}

	/** How much the menu fades while sliding. */
	public void aV(float degree) {
	}

	/** Puts the menu panel over the activity's content. */
	public void a(Activity activity, int slideStyle, int contentId, boolean actionBarOverlay) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu from a layout. */
	public void bV(int layoutRes) {
		removeAllViews();
		menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.rightMargin = behindOffset;
		// The panel takes its own taps, so only a tap beside it closes the menu.
		menu.setClickable(true);
		addView(menu, lp);
	}

	public View aFv() {
		return menu;
	}

	public void a(b listener) {
		closeListener = listener;
	}

	public void a(c listener) {
		closedListener = listener;
	}

	public void a(d listener) {
		openListener = listener;
	}

	public void a(e listener) {
		openedListener = listener;
	}

	/** Whether the menu is showing. */
	public boolean aFy() {
		return getVisibility() == VISIBLE;
	}

	/** Closes the menu and shows the content. */
	public void aFx() {
		if (aFy()) {
			if (closeListener != null)
				closeListener.onClose();
			setVisibility(GONE);
			if (closedListener != null)
				closedListener.rn();
		}
	}

	public void showMenu() {
		if (!aFy()) {
			if (openListener != null)
				openListener.rl();
			setVisibility(VISIBLE);
			bringToFront();
			if (openedListener != null)
				openedListener.rm();
		}
	}

	public void toggle() {
		if (aFy())
			aFx();
		else
			showMenu();
	}
}
