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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * S26: the e-mail registration that the file browser opens at the first start sends the typed
 * address to the (local stand-in) registration server; an empty address cannot be sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MailRegisterActivityTest {
    private HttpServer server;
    private final List<String> queries = new CopyOnWriteArrayList<String>();

    // the build points the request at this machine; restored for the tests that follow
    private final String savedUrl = System.getProperty("com.fenlerel.office.mailRegisterUrl");

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/reguser_office.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                queries.add(exchange.getRequestURI().getRawQuery());
                byte[] body = "0".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.setProperty("com.fenlerel.office.mailRegisterUrl",
                "http://localhost:" + server.getAddress().getPort() + "/reguser_office.php");
    }

    @After
    public void tearDown() {
        restore("com.fenlerel.office.mailRegisterUrl", savedUrl);
        server.stop(0);
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    public void theTypedAddressIsRegisteredAndAnEmptyOneIsRefused() throws Exception {
        // the file browser opens the e-mail registration when the program first starts
        Intent main = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), FileBrowser.class);
        FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, main).setup().get();
        Intent register;
        do {
            register = shadowOf(browser).getNextStartedActivity();
        } while (!MailRegisterActivity.class.getName().equals(register.getComponent().getClassName()));
        MailRegisterActivity activity = Robolectric.buildActivity(MailRegisterActivity.class, register).setup().get();
        EditText email = (EditText) activity.findViewById(R.id.email_edit);
        assertEquals("the field says what it asks", "E-mail address", String.valueOf(email.getHint()));

        email.setText("");
        assertFalse(activity.findViewById(R.id.register_button).isEnabled());

        email.setText("user@example.com");
        assertTrue(activity.findViewById(R.id.register_button).isEnabled());
        activity.findViewById(R.id.register_button).performClick();
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, queries.size());
        assertTrue(queries.get(0), queries.get(0).startsWith("email=user%40example.com&"));
        assertTrue(queries.get(0), queries.get(0).contains("source=mailRegister"));
        assertTrue(activity.isFinishing());
        assertTrue(MailRegisterActivity.isRegistered(activity));
    }
}
