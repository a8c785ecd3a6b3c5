package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * S27: the updates, help and support pages that the file browser's menu opens come from the (local
 * stand-in) server; the test plays the web browser and fetches each page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private HttpServer server;
    private String base;
    private final List<String> paths = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                paths.add(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        System.setProperty("com.fenlerel.office.updatesUrl", base + "/updates.html");
        System.setProperty("com.fenlerel.office.helpUrl", base + "/help/");
        System.setProperty("com.fenlerel.office.supportUrl", base + "/support.html");
    }

    @After
    public void tearDown() {
        System.clearProperty("com.fenlerel.office.updatesUrl");
        System.clearProperty("com.fenlerel.office.helpUrl");
        System.clearProperty("com.fenlerel.office.supportUrl");
        server.stop(0);
    }

    private static String fetch(Intent view) throws IOException {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String url = view.getDataString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
        return url;
    }

    /** The page that the item of the browser's options menu (as the browser builds it) opens. */
    private static String open(FileBrowser browser, int menuItem) throws IOException {
        android.view.Menu menu = OptionsPanel.open(browser);
        android.view.MenuItem item = menu.findItem(menuItem);
        assertTrue(item.isVisible() && item.isEnabled());
        assertTrue(menu.performIdentifierAction(menuItem, 0));
        return fetch(shadowOf(browser).getNextStartedActivity());
    }

    @Test
    public void theUpdatesHelpAndSupportPagesOpenOnTheServer() throws IOException {
        FileBrowser browser = BrowserTestSupport.start(new Intent(Intent.ACTION_MAIN));

        String updates = open(browser, R.id.menu_updates);
        assertTrue(updates, updates.startsWith(base + "/updates.html?lang="));
        assertTrue(updates, updates.endsWith("&source=fb_menu_updates"));

        String help = open(browser, R.id.menu_help);
        assertTrue(help, help.startsWith(base + "/help/FileBrowser.html?lang="));

        String support = open(browser, R.id.menu_support);
        assertTrue(support, support.startsWith(base + "/support.html?PID="));
        assertTrue(support, support.endsWith("&source=customerSupport"));

        assertEquals(3, paths.size());
        assertEquals("/updates.html", paths.get(0));
        assertEquals("/help/FileBrowser.html", paths.get(1));
        assertEquals("/support.html", paths.get(2));
    }
}
