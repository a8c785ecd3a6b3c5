package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * S28: the browser's side menu shows the house ad from the (local stand-in) ad server, and within
 * ten minutes from the cache without asking the server again; a tap opens the ad's page.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    private HttpServer server;
    private final AtomicInteger adRequests = new AtomicInteger();

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    // the build points the request at this machine; restored for the tests that follow
    private final String savedUrl = System.getProperty("com.fenlerel.office.adsUrl");

    @Before
    public void setUp() throws IOException {
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final byte[] icon = png.toByteArray();

        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        final String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/adv/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                adRequests.incrementAndGet();
                String icons = base + "/icon.png\n";
                reply(exchange, ("Dictionary\nLook words up\n" + base + "/dictionary\n" + icons + icons + icons)
                        .getBytes("UTF-8"));
            }
        });
        server.createContext("/icon.png", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, icon);
            }
        });
        server.start();
        System.setProperty("com.fenlerel.office.adsUrl", base + "/adv/");
    }

    @After
    public void tearDown() {
        restore("com.fenlerel.office.adsUrl", savedUrl);
        server.stop(0);
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** Starts the browser and waits until its side menu lists the ad; returns the menu's list. */
    private static ListView sideMenuWithAd(FileBrowser browser) throws InterruptedException {
        ListView list = (ListView) browser.getWindow().getDecorView().findViewById(R.id.sideBarList);
        for (int i = 0; i < 500 && position(list, "Dictionary") < 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the side menu shows the ad", position(list, "Dictionary") >= 0);
        return list;
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theSideMenuShowsTheAdFromTheServerAndThenFromTheCache() throws Exception {
        FileBrowser browser = BrowserTestSupport.start(new Intent(Intent.ACTION_MAIN));
        browser.findViewById(R.id.sideBarToggle).performClick();
        ListView list = sideMenuWithAd(browser);
        assertEquals(1, adRequests.get());
        // the ad's entry shows its text and icon, and a tap opens its page
        int ad = position(list, "Dictionary");
        View row = list.getAdapter().getView(ad, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.item_icon)).getDrawable());
        list.performItemClick(row, ad, ad);
        Intent page = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://localhost:" + server.getAddress().getPort() + "/dictionary", page.getDataString());

        // the next start shows it from the cache, without asking the server again
        sideMenuWithAd(BrowserTestSupport.start(new Intent(Intent.ACTION_MAIN)));
        assertEquals(1, adRequests.get());
    }
}
