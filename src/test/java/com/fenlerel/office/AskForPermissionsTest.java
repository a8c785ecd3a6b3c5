/*
 * Builds the welcome screen under Robolectric, clicks Continue and then checks what the storage
 * permission screen does next. Both tests share one path: take the permission activity that the
 * welcome screen started, build it and idle the main looper so its start-up work runs. When
 * storage is granted beforehand, the screen must start the file browser. When the system's
 * permission request is answered with a refusal, the screen must finish without starting any
 * screen of its own.
 */
package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * S2: going on from the welcome screen asks for the storage permission; the file browser opens
 * again once it is granted, and a refusal closes the program.
 */
@RunWith(RobolectricTestRunner.class)
public class AskForPermissionsTest {

    /**
     * Drains the activity's queue of started intents until one names the expected class. Intents
     * with no component or another class are consumed on the way, so a later call sees only what
     * was started after the match; an empty queue fails the test.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) {
                return next;
            }
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " did not start " + expected.getSimpleName());
    }

    /** Continue on the welcome screen that the browser opens on the first start (ShellStartTest). */
    private static AskForPermissionsActivity continueFromWelcome() {
        Intent welcome = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), WelcomeScreenActivity.class);
        WelcomeScreenActivity screen = Robolectric.buildActivity(WelcomeScreenActivity.class, welcome).setup().get();
        screen.findViewById(R.id.btn_continue).performClick();
        assertTrue(screen.isFinishing());
        Intent ask = started(screen, AskForPermissionsActivity.class);

        AskForPermissionsActivity permissions = Robolectric.buildActivity(AskForPermissionsActivity.class, ask).setup().get();
        // Idling runs work posted during start-up, such as the permission check and request,
        // before the tests read what was started.
        shadowOf(Looper.getMainLooper()).idle();
        return permissions;
    }

    @Test
    public void theBrowserOpensOnceStorageIsGranted() {
        // Granting before the screen is built lets it find storage allowed and go straight to the
        // browser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AskForPermissionsActivity permissions = continueFromWelcome();

        assertEquals(Intent.ACTION_MAIN, started(permissions, FileBrowser.class).getAction());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void aRefusedPermissionClosesTheProgram() {
        AskForPermissionsActivity permissions = continueFromWelcome();
        // With nothing granted, the screen's request appears as an intent started for a result.
        ShadowActivity.IntentForResult question = shadowOf(permissions).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", question.intent.getAction());

        // the user refuses in the system's dialog
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { PackageManager.PERMISSION_DENIED });
        // Delivers the refusal as the result of that same request intent.
        shadowOf(permissions).receiveResult(question.intent, Activity.RESULT_OK, answer);

        assertTrue(permissions.isFinishing());
        // Anything started after the refusal must carry no component, so no screen of the program
        // is opened.
        Intent next;
        while ((next = shadowOf(permissions).getNextStartedActivity()) != null) {
            assertNull(next.getComponent());
        }
    }
}
