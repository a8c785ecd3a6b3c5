/*
 * Hosts one fragment, built from the class a subclass returns, in a single container, and forwards
 * finishing, dialogs, restart, menus, key events and file queries to it when it is an
 * OpenFragment. onCreate asks for that class before saved state is restored, so a subclass can set
 * up its class loader first. An inner ProgressCallback drives the window progress bar on the UI
 * thread, and only when the progress window feature was granted. The alive flag stays true from
 * onCreate until finish or onDestroy.
 */
package com.fenlerel.office.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.ProgressCallback;

import java.io.File;

public abstract class FileOpenFragmentActivity extends ExitOnDestroyActivity {
    /**
     * Returns the fragment class to show; on a fresh start, a null result or a thrown error makes
     * onCreate finish the activity instead of adding a fragment.
     */
    protected abstract Class<?> getActivityClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Class<?> cls = null;

        // Called before the saved state gets its class loader, so a subclass that creates its own
        // loader here makes getClassLoader return it when super.onCreate reads the restored
        // fragments.
        try {
            cls = getActivityClass();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (savedInstanceState != null) {
            savedInstanceState.setClassLoader(getClassLoader());
        }

        super.onCreate(savedInstanceState);

        FileOpenFragmentActivity.WindowProgressListener pl = new FileOpenFragmentActivity.WindowProgressListener();
        // The window feature has to be requested before setContentView, and its result decides
        // whether the progress listener does anything.
        pl.indeterminate = requestWindowFeature(Window.FEATURE_PROGRESS);
        alive = true;
        progressListener = pl;

        setContentView(AppResources.LayoutIds.main_fragments);

        // Only a fresh start creates the fragment; after recreation the fragment manager restores
        // it into the container.
        if (savedInstanceState == null) {
            Fragment fragment = null;

            if (cls != null)
                try {
                    fragment = (Fragment) cls.newInstance();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            if (fragment != null) {
                FragmentManager fm = getSupportFragmentManager();

                if (fragment instanceof OpenFragment) {
                    this.fragment = (OpenFragment) fragment;
                }

                FragmentTransaction ft = fm.beginTransaction();
                ft.add(AppResources.Ids.main_fragment_container, fragment);
                ft.commit();
            } else {
                // No fragment could be made, so the activity closes; fragment is still null, so
                // finish forwards nothing.
                finish();
            }
        } else {
            // The restored container fragment is forwarded to only if it is an OpenFragment.
            Fragment restored = getSupportFragmentManager().findFragmentById(AppResources.Ids.main_fragment_container);
            if (restored instanceof OpenFragment)
                this.fragment = (OpenFragment) restored;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        alive = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            getSupportActionBar().setIcon(AppResources.DrawableIds.icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setIndeterminateProgress(boolean value) {
        try {
            setSupportProgressBarIndeterminate(value);
        } catch (Throwable t) {
        }
    }

    @Override
    public void finish() {
        // The fragment finishes first, then alive is cleared before the activity itself finishes.
        if (fragment != null)
            fragment.finish();
        alive = false;
        super.finish();
    }

    public boolean isAlive() {
        return alive;
    }

    @Override
    public File getCurrentFile() {
        return fragment != null ? fragment.getCurrentFile() : null;
    }

    @Override
    public String getCurrentPath() {
        return fragment != null ? fragment.getCurrentPath() : null;
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        return fragment != null ? fragment.onCreateDialog(id) : super.onCreateDialog(id);
    }

    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (fragment != null)
            fragment.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (fragment != null)
            fragment.onRestart();
    }

    @Override
    public void closeOptionsMenu() {
        super.closeOptionsMenu();
        if (fragment != null)
            fragment.closeOptionsMenu();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment sees the key first, and the activity handles it only if there is no
        // fragment or the fragment returns false.
        boolean r = fragment != null && fragment.onKeyDown(keyCode, event);
        if (!r)
            r = super.onKeyDown(keyCode, event);
        return r;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean r = fragment != null && fragment.dispatchKeyEvent(event);
        if (!r)
            r = super.dispatchKeyEvent(event);
        return r;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        if (fragment != null)
            fragment.onContextMenuClosed(menu);
        super.onContextMenuClosed(menu);
    }

    public ProgressCallback getProgressListener() {
        return progressListener;
    }

    /**
     * Progress callback for the window progress bar; each UI change is posted through
     * runOnUiThread, so reports can come from any thread.
     */
    class WindowProgressListener extends ProgressCallback {
        WindowProgressListener() {
            updater = new ProgressUpdater();
        }

        @Override
        public void starting() {
            if (indeterminate)
                runOnUiThread(new Runnable() {
                    public void run() {
                        setIndeterminateProgress(false);
                        setProgressBarVisibility(true);
                    }
                });
        }

        @Override
        protected void progressMade(int value) {
            if (indeterminate) {
                // scale the value to the window progress range 0..10000
                int range = maxProgress - minProgress;
                // Maps value from minProgress..maxProgress onto 0..10000, rounded to nearest, with
                // a long product so large values do not overflow int; maxProgress must be greater
                // than minProgress. Example: min 0, max 200, value 50 gives (500000 + 100) / 200 =
                // 2500.
                value = (int) (((value - minProgress) * 10000L + range / 2) / range);
                // One shared updater holds only the latest value, so a run posted earlier may show
                // a newer value.
                updater._value = value;
                runOnUiThread(updater);
            }
        }

        @Override
        public void finished() {
            if (indeterminate)
                runOnUiThread(new Runnable() {
                    public void run() {
                        setProgressBarVisibility(false);
                    }
                });
        }

        @Override
        public void stopping() {
            if (indeterminate)
                runOnUiThread(new Runnable() {
                    public void run() {
                        setIndeterminateProgress(true);
                        setProgressBarVisibility(true);
                    }
                });
        }

        @Override
        public void stopped() {
            if (indeterminate)
                runOnUiThread(new Runnable() {
                    public void run() {
                        setProgressBarVisibility(false);
                    }
                });
        }

        /**
         * Set from requestWindowFeature in onCreate; when false, every callback in this class does
         * nothing.
         */
        boolean indeterminate;
        ProgressUpdater updater;

        protected class ProgressUpdater implements Runnable {
            public int _value;

            @Override
            public void run() {
                setProgress(_value);
            }
        }
    }

    /**
     * Set only when the container fragment is an OpenFragment; when null, each forwarding method
     * falls back to super, returns null or does nothing.
     */
    private OpenFragment fragment;
    protected ProgressCallback progressListener;
    protected boolean alive;
}
