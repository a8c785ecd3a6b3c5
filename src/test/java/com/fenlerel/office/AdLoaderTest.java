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

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.AdServer;

/**
 * S28: the browser's side menu shows the house ad from the ad server (the stand-in
 * stubs/servers/AdServer), and within ten minutes from the cache without asking the server again;
 * a tap opens the ad's page.
 */
@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    private final AdServer server = new AdServer().add("Dictionary", "Look words up", "http://localhost/dictionary");

    @Before
    public void setUp() throws IOException {
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The ad requests the server has had. */
    private int adRequests() {
        int count = 0;
        for (String request : server.requests) {
            count += request.startsWith("GET /mobile/adv/?") ? 1 : 0;
        }
        return count;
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
        assertEquals(1, adRequests());
        // the ad's entry shows its text and icon, and a tap opens its page
        int ad = position(list, "Dictionary");
        View row = list.getAdapter().getView(ad, null, list);
        assertNotNull(((ImageView) row.findViewById(R.id.item_icon)).getDrawable());
        list.performItemClick(row, ad, ad);
        Intent page = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://localhost/dictionary", page.getDataString());

        // the next start shows it from the cache, without asking the server again
        sideMenuWithAd(BrowserTestSupport.start(new Intent(Intent.ACTION_MAIN)));
        assertEquals(1, adRequests());
    }
}
