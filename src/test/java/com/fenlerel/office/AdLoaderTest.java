package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * S28: the house ad comes from the (local stand-in) ad server, and within ten minutes from the
 * cache without asking the server again.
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

    private static AdLoader.AdInfo[] load(Context context) throws InterruptedException {
        final BlockingQueue<AdLoader.AdInfo[]> loaded = new ArrayBlockingQueue<AdLoader.AdInfo[]>(1);
        new AdLoader(context).startLoading(new AdLoader.AdListener() {
            public void onAdsLoaded(AdLoader.AdInfo[] info) {
                loaded.add(info);
            }
        });
        AdLoader.AdInfo[] ads = loaded.poll(10, TimeUnit.SECONDS);
        assertNotNull("no ad was delivered", ads);
        return ads;
    }

    @Test
    public void theAdComesFromTheServerAndThenFromTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        AdLoader.AdInfo[] ads = load(context);
        assertEquals(1, ads.length);
        assertEquals("Dictionary", ads[0].title);
        assertEquals("Look words up", ads[0].subtitle);
        assertEquals("http://localhost:" + server.getAddress().getPort() + "/dictionary", ads[0].url);
        assertNotNull(ads[0].icon);
        assertEquals(1, adRequests.get());

        ads = load(context);
        assertEquals("Dictionary", ads[0].title);
        assertEquals(1, adRequests.get());
    }
}
