/*
 * Drives the first-start e-mail registration end to end. Each test starts a local registration
 * server, launches the file browser and takes the registration intent it started. It builds that
 * activity from the intent, types an address and taps Register. It then checks what the server
 * recorded and that the activity finished and reports itself registered.
 */
package com.fenlerel.office.mailRegister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.R;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.MailRegisterServer;

/**
 * S26: the e-mail registration that the file browser opens at the first start sends the typed
 * address to the registration server (the stand-in stubs/servers/MailRegisterServer), which
 * records it; an empty address cannot be sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MailRegisterActivityTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own server and its own
     * recorded addresses and requests.
     */
    private final MailRegisterServer server = new MailRegisterServer();

    @Before
    public void setUp() throws IOException {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theTypedAddressIsRegisteredAndAnEmptyOneIsRefused() throws Exception {
        // the file browser opens the e-mail registration when the program first starts
        Intent main = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), FileBrowser.class);
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, main).setup().get();
        Intent register;
        // The browser may start other screens first, so started intents are taken in order until
        // one targets the registration activity; if none does, the next intent is null and the
        // test fails with an exception.
        do {
            register = shadowOf(browser).getNextStartedActivity();
        } while (!MailRegisterActivity.class.getName().equals(register.getComponent().getClassName()));
        MailRegisterActivity activity = Robolectric.buildActivity(MailRegisterActivity.class, register).setup().get();
        EditText email = (EditText) activity.findViewById(R.id.email_edit);
        assertEquals("the field says what it asks", "E-mail address", String.valueOf(email.getHint()));

        email.setText("");
        // An empty address must leave Register disabled, so nothing can be sent.
        assertFalse(activity.findViewById(R.id.register_button).isEnabled());

        email.setText("user@example.com");
        assertTrue(activity.findViewById(R.id.register_button).isEnabled());
        activity.findViewById(R.id.register_button).performClick();
        // The click's request completes only after some waiting, so this sleeps 25 ms and runs the
        // main looper each round until the activity finishes, giving up after 200 rounds, about 5
        // seconds.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The expected text has one bracketed entry, so the server must have recorded exactly this
        // one address.
        assertEquals("[user@example.com]", server.addresses.toString());
        // The first request's text is the failure message, so a failing run shows what was
        // actually sent.
        assertTrue(server.requests.get(0), server.requests.get(0).contains("source=mailRegister"));
        assertTrue(activity.isFinishing());
        assertTrue(MailRegisterActivity.isRegistered(activity));
    }

    /** An address whose top-level domain has more than four letters is a valid address too. */
    @Test
    public void anAddressWithALongTopLevelDomainIsRegistered() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), FileBrowser.class);
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, main).setup().get();
        Intent register;
        do {
            register = shadowOf(browser).getNextStartedActivity();
        } while (!MailRegisterActivity.class.getName().equals(register.getComponent().getClassName()));
        MailRegisterActivity activity = Robolectric.buildActivity(MailRegisterActivity.class, register).setup().get();
        EditText email = (EditText) activity.findViewById(R.id.email_edit);

        // The top-level domain ".museum" has six letters, which is more than four.
        email.setText("ann@example.museum");
        assertTrue("Register is enabled for ann@example.museum", activity.findViewById(R.id.register_button).isEnabled());
        activity.findViewById(R.id.register_button).performClick();
        // This is the same bounded wait as in the first test, up to 200 rounds of 25 ms.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("[ann@example.museum]", server.addresses.toString());
        assertTrue(MailRegisterActivity.isRegistered(activity));
    }
}
