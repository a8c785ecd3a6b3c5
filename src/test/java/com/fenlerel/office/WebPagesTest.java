/*
 * Writes three small HTML pages into a temporary folder and serves them from a local web server,
 * then opens the file browser's Updates, Help and Support menu items and fetches the address each
 * one hands to the viewer. The pages must be written before the server starts, and tearDown stops
 * the server after each test.
 */
package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.WebSiteServer;

/**
 * S27: the updates, help and support pages that the file browser's menu opens come from the site
 * (the stand-in stubs/servers/WebSiteServer, serving a folder of pages); the test plays the web
 * browser and fetches each page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private WebSiteServer server;

    @Before
    public void setUp() throws IOException {
        // The help subfolder has to exist first, or writing help/FileBrowser.html fails.
        new File(folder.getRoot(), "help").mkdir();
        for (String page : new String[] { "updates.html", "support.html", "help/FileBrowser.html" }) {
            // Each page's body is its own relative path in a paragraph, for example
            // "<p>updates.html</p>", so the checks on the body's end tell which file was served.
            Files.write(new File(folder.getRoot(), page).toPath(), ("<p>" + page + "</p>").getBytes(StandardCharsets.UTF_8));
        }
        server = new WebSiteServer(folder.getRoot());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The page that the item of the browser's options menu (as the browser builds it) opens. */
    private static String open(FileBrowser browser, int menuItem) throws IOException {
        android.view.Menu menu = OptionsPanel.open(browser);
        android.view.MenuItem item = menu.findItem(menuItem);
        assertTrue(item.isVisible() && item.isEnabled());
        // performIdentifierAction returns true only when the item was handled.
        assertTrue(menu.performIdentifierAction(menuItem, 0));
        // getNextStartedActivity hands out each started intent once, so each call to open reads
        // the intent its own item started.
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        HttpURLConnection connection = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            // The address and the body are joined by a space so one string checks both, for
            // example "<base>/updates.html?lang=...&source=fb_menu_updates <p>updates.html</p>".
            return view.getDataString() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theUpdatesHelpAndSupportPagesOpenOnTheServer() throws IOException {
        FileBrowser browser = BrowserTestSupport.start(new Intent(Intent.ACTION_MAIN));
        String base = server.getBase();

        String updates = open(browser, R.id.menu_updates);
        // The lang value is not pinned, so only the start and end of the string are checked.
        assertTrue(updates, updates.startsWith(base + "/updates.html?lang="));
        assertTrue(updates, updates.endsWith("&source=fb_menu_updates <p>updates.html</p>"));

        String help = open(browser, R.id.menu_help);
        assertTrue(help, help.startsWith(base + "/help/FileBrowser.html?lang="));
        assertTrue(help, help.endsWith(" <p>help/FileBrowser.html</p>"));

        String support = open(browser, R.id.menu_support);
        assertTrue(support, support.startsWith(base + "/support.html?PID="));
        assertTrue(support, support.endsWith("&source=customerSupport <p>support.html</p>"));
    }
}
