/*
 * Counts live instances of its subclasses in a static counter guarded by countLock, incremented in
 * onCreate and decremented in onDestroy. When the last instance is destroyed, temporary files are
 * cleaned up. Unless DebugFlags.noExit or isExitSuppressed prevents it, the process then ends
 * through System.exit. Releasing a long-pressed menu key also closes the options menu.
 */
package com.fenlerel.office.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.fenlerel.TempFiles;
import com.fenlerel.office.exceptions.ExceptionHandledActivity;
import com.fenlerel.office.util.DebugFlags;

public abstract class ExitOnDestroyActivity extends ExceptionHandledActivity {
    protected static Object countLock = new Object();
    /**
     * Shared by every instance of every subclass.
     */
    protected static int activeCount = 0;

    private boolean menuKeyDown;

    /**
     * Subclasses return true here to keep the process running when they are destroyed.
     */
    protected boolean isExitSuppressed() {
        return false;
    }

    /**
     * True only for the last live instance, for example while activeCount is 1 and that instance
     * still exists.
     */
    protected boolean shouldExitOnDestroy() {
        return (!DebugFlags.noExit && !isExitSuppressed()) && activeCount == 1;
    }

    // override to process some additional keys
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = super.dispatchKeyEvent(event);

        // A long-press menu down event sets the flag, and the matching up event then closes the
        // options menu. The result of the super call is returned unchanged.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU
                && event.getAction() == KeyEvent.ACTION_DOWN && (event
                .getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0)) {
            menuKeyDown = true;
        } else if (menuKeyDown && event.getKeyCode() == KeyEvent.KEYCODE_MENU
                && event.getAction() == KeyEvent.ACTION_UP) {
            menuKeyDown = false;
            closeOptionsMenu();
        }

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        synchronized (countLock) {
            ++activeCount;
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        synchronized (countLock) {
            --activeCount;
            // Temporary files are removed once no instance is left, whatever the exit flags say.
            if (activeCount<=0) {
                TempFiles.cleanUp();
            }
        }

        // This check comes after the cleanup, so temporary files are removed before the process
        // ends.
        if (!DebugFlags.noExit
                && !isExitSuppressed()
                && activeCount == 0)
            System.exit(1);
    }
}
