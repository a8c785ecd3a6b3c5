/*
 * Launches the file browser under Robolectric and checks the registration dialog it shows at
 * start, first on a fresh install and then with a trial start stored ten days back. startScreen is
 * the shared path: it skips the first-run welcome screen, builds the activity, drains the main
 * looper and returns the RegistrationDialog among the shown dialogs. Each test then reads the
 * dialog's views and clicks its buttons.
 */
package com.fenlerel.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.R;
import com.fenlerel.office.RegistrationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * S23: the trial that the file browser shows through RegistrationHelper when the program starts, and
 * the registration code check.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before each test, so the second test's stored records are written after the reset
        // and are not wiped by it.
        RegistrationHelper.resetRegistration();
    }

    /** The launcher opens the file browser, which shows the registration as it starts. */
    private RegistrationDialog startScreen() {
        // a later run: the welcome screen of the first run has been seen
        context.getSharedPreferences("welcome_screen", 0).edit().putBoolean("shown", true).commit();
        Intent main = new Intent(Intent.ACTION_MAIN).setClass(context, FileBrowser.class);
        Robolectric.buildActivity(FileBrowser.class, main).setup();
        // Drains the posted work of the start so the dialogs are shown before the search below.
        shadowOf(Looper.getMainLooper()).idle();
        // Searches every shown dialog rather than only the latest, and fails if none is a
        // RegistrationDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof RegistrationDialog) {
                return (RegistrationDialog) dialog;
            }
        }
        throw new AssertionError("the file browser showed no registration");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewInstallRunsTheSevenDayTrialAndRefusesAWrongCode() {
        RegistrationDialog dialog = startScreen();
        assertEquals(context.getString(R.string.trialDaysLeft, 7), text(dialog, R.id.expiryMessage));

        dialog.findViewById(R.id.enterCodeButton).performClick();
        // The code entry opened by the click is now the newest dialog.
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        assertTrue(codeDialog instanceof CodeEntryDialog);
        ((TextView) codeDialog.findViewById(R.id.keyFirstPart)).setText("12345");
        ((TextView) codeDialog.findViewById(R.id.keySecondPart)).setText("67890");
        codeDialog.findViewById(R.id.keyOkButton).performClick();

        // A refused code opens an alert over it; the registration dialog must still be showing and
        // nothing registered.
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof AlertDialog);
        assertEquals(context.getString(R.string.invalidCode),
                shadowOf((AlertDialog) error).getMessage().toString());
        assertTrue(dialog.isShowing());
        assertFalse(RegistrationHelper.getRegistration(context).isRegistered());
    }

    @Test
    public void aTrialStartedTenDaysAgoHasExpired() {
        // Whole days since the epoch, less ten: at 1,728,000,000 ms the day number is 20, so 10
        // goes into the record's fourth field.
        int tenDaysAgo = (int) (System.currentTimeMillis() / 86400000) - 10;
        context.getSharedPreferences("com.fenlerel.registration", Context.MODE_PRIVATE).edit()
                .putString("records", "250,0,2," + tenDaysAgo + ",0,0,0,0").commit();

        RegistrationDialog dialog = startScreen();
        assertEquals(context.getString(R.string.trialExpired), text(dialog, R.id.expiryMessage));
        Button close = (Button) dialog.findViewById(R.id.closeButton);
        assertEquals(context.getString(R.string.exitLabel), close.getText().toString());
        // Asserted first so the finishing check below cannot fail on a null owner.
        assertNotNull(dialog.getOwnerActivity());
        close.performClick();
        // Lets the click's posted work run before the activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getOwnerActivity().isFinishing());
    }
}
