package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * S14: the print targets for a PDF are the HP print SDK first and then the installed print apps
 * the program knows; a print app gets the file in a view intent, the SDK gets a print session.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintHelperTest {

	@Test
	public void printsThroughAPrintAppOrTheHpSdk() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ComponentName printHand = new ComponentName("com.dynamixsoftware.printhand", "com.dynamixsoftware.printhand.Print");
		IntentFilter filter = new IntentFilter("org.androidprinting.intent.action.PRINT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		shadowOf(act.getPackageManager()).addActivityIfNotPresent(printHand);
		shadowOf(act.getPackageManager()).addIntentFilterForActivity(printHand, filter);

		List<ResolveInfo> targets = PrintHelper.getPrintTargets(act, "application/pdf");
		assertEquals(2, targets.size());
		assertSame(PrintHelper.builtInPrinter, targets.get(0));
		assertEquals("com.dynamixsoftware.printhand", targets.get(1).activityInfo.packageName);

		File pdf = new File(act.getCacheDir(), "page.pdf");
		try (FileOutputStream out = new FileOutputStream(pdf)) {
			out.write("%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
		}
		Intent print = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf));
		print.putExtra("fileName", "page.pdf");
		PrintHelper.printFromIntent(act, print, targets.get(1));
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("com.dynamixsoftware.printhand", started.getPackage());
		assertEquals("application/pdf", started.getType());
		assertEquals(Uri.fromFile(pdf), started.getData());

		PrintHelper.printFromIntent(act, print, targets.get(0));
		Intent session = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals("com.hp.android.print", session.getPackage());
	}
}
