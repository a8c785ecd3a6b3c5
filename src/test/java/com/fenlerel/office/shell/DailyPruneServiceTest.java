/*
 * Builds aged files in two cache folders, starts DailyPruneService through Robolectric's service
 * controller, then polls until the old file is gone or about two seconds pass. Only then does it
 * check which files remain and the repeat interval of the next scheduled alarm.
 */
package com.fenlerel.office.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenlerel.cache.DailyPruneService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * S32: a start of the prune service removes cached copies older than a day, keeps newer ones,
 * and sets the daily alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyPruneServiceTest {

	private static File file(File dir, String name, long ageMillis) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(1);
		out.close();
		// Backdates the modification time so the file's age is ageMillis. 2 * 86400000 ms is two
		// days, past the one-day cutoff, while 1000 ms is well inside it.
		f.setLastModified(System.currentTimeMillis() - ageMillis);
		return f;
	}

	@Test
	public void startPrunesOldCacheFilesAndSchedulesTheAlarm() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File zipCache = new File(app.getCacheDir(), "zip_cache");
		File old = file(zipCache, "old.zip", 2 * 86400000L);
		File fresh = file(zipCache, "fresh.zip", 1000);
		// A folder holding a fresh file must survive, even though the prune tries to remove it
		File folder = new File(new File(app.getCacheDir(), "provider_cache"), "keep");
		File inFolder = file(folder, "new.bin", 1000);

		Robolectric.buildService(DailyPruneService.class, new Intent(app, DailyPruneService.class))
				.create().startCommand(0, 1);
		// Pruning may finish off the main thread, so the loop waits up to 100 rounds of 20 ms,
		// idling the main looper each time so posted work runs. It stops early once old.zip is
		// gone.
		for (int i = 0; i < 100 && old.exists(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertFalse(old.exists());
		assertTrue(fresh.exists());
		assertTrue(inFolder.exists());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertNotNull(alarm);
		// 24 * 60 * 60 * 1000 = 86400000 ms, a one-day repeat.
		assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
	}
}
