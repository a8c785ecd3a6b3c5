package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import android.view.Menu;
import android.view.MenuItem;
import com.fenlerel.office.pdf.PdfViewerV2;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * S14: Print in the PDF viewer's own menu offers the HP print SDK, the installed print apps the
 * program knows and cloud print (AppChooser); a print app gets the file in a view intent, the SDK
 * a print session.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintHelperTest {

	/** Taps Print in the viewer's menu as the viewer builds it; returns the chooser's list. */
	private static ListView tapPrint(PdfViewerV2 viewer) {
		Menu menu = OptionsPanel.open(viewer);
		MenuItem print = menu.findItem(R.id.pdf_options_menu_print);
		assertTrue(print.isVisible() && print.isEnabled());
		menu.performIdentifierAction(R.id.pdf_options_menu_print, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ListView targets = BrowserTestSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		assertNotNull("the print targets are offered", targets);
		return targets;
	}

	@Test
	public void printsFromThePdfViewerThroughAPrintAppOrTheHpSdk() throws Exception {
		ComponentName printHand = new ComponentName("com.dynamixsoftware.printhand", "com.dynamixsoftware.printhand.Print");
		IntentFilter filter = new IntentFilter("org.androidprinting.intent.action.PRINT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(printHand);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(printHand, filter);
		File pdf = new File(BrowserTestSupport.folder("Print"), "page.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}

		PdfViewerV2 viewer = Robolectric.buildActivity(PdfViewerV2.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf), RuntimeEnvironment.getApplication(), PdfViewerV2.class)).setup().get();
		// the menu offers Print once the document is shown
		for (int i = 0; i < 500 && !OptionsPanel.open(viewer).findItem(R.id.pdf_options_menu_print).isEnabled(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		ListView targets = tapPrint(viewer);
		// the HP SDK, PrintHand, and the footer row that leads to cloud print
		assertEquals(3, targets.getCount());
		assertEquals("com.dynamixsoftware.printhand", ((ResolveInfo) targets.getItemAtPosition(1)).activityInfo.packageName);
		targets.performItemClick(null, 1, 1);
		Intent started = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("com.dynamixsoftware.printhand", started.getPackage());
		assertEquals("application/pdf", started.getType());
		assertEquals(pdf.getName(), new File(started.getData().getPath()).getName());

		tapPrint(viewer).performItemClick(null, 0, 0);
		Intent session = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals("com.hp.android.print", session.getPackage());
	}
}
