/*
 * Deletes stale files from the app's cache folders on a background thread and keeps a daily alarm
 * that restarts the service. onStartCommand chooses the age cutoff and whether to re-arm the
 * alarm. pruneCaches copies that cutoff into activeCutoff under a class-wide lock, the two delete
 * helpers walk the folders against it, and the service stops itself afterwards.
 */
package com.fenlerel.cache;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.util.Calendar;

public class DailyPruneService extends Service {
	private long					cutoffTime;
	private long					activeCutoff;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// After boot every file reached counts as stale, since lastModified + 86400000 stays
			// below Long.MAX_VALUE.
			cutoffTime = Long.MAX_VALUE;
			scheduleDailyAlarm();
		} else {
			// Alarm starts carry this action and skip rescheduling because the alarm already
			// repeats; any other start re-arms it.
			if (!"com.fenlerel.office.dailycacheprune".equals(intent.getAction())) {
				scheduleDailyAlarm();
			}

			cutoffTime = System.currentTimeMillis();
		}

		pruneCaches();
		return START_NOT_STICKY;
	}

	private void scheduleDailyAlarm() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR, 3);
		cal.set(Calendar.MINUTE, 55);
		cal.set(Calendar.AM_PM, Calendar.AM);

		Intent intent = new Intent("com.fenlerel.office.dailycacheprune", null, this, DailyPruneService.class);
		PendingIntent pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Cancelling the matching PendingIntent first keeps a single repeating alarm, firing
		// tomorrow at 3:55 AM and then every 86,400,000 ms.
		am.cancel(pi);
		am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 24 * 60 * 60 * 1000, pi);
	}

	private void pruneCaches() {
		final long cutoff = cutoffTime;
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... args) {
				synchronized (DailyPruneService.class) {
					activeCutoff = cutoff;
					deleteInSubdirectories(new File(getExternalCacheDir(), "kesch"));

					File cacheDir = getCacheDir();
					deleteInSubdirectories(new File(cacheDir, "kesch"));
					deleteOldFiles(new File(cacheDir, "provider_cache"));
					deleteOldFiles(new File(cacheDir, "zip_cache"));
					deleteOldFiles(new File(cacheDir, "message_cache"));
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				stopSelf();
			}

		}.execute();
	}

	/**
	 * Prunes only entries two levels down; files directly in dir or in its first level stay.
	 */
	private void deleteInSubdirectories(File dir) {
		synchronized (DailyPruneService.class) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					File[] subs = f.listFiles();
					if (subs != null) {
						for (File sub : subs) {
							deleteOldFiles(sub);
						}
					}
				}
			}
		}
	}

	/**
	 * Directories are deleted only after being emptied. A file goes when it is older than one day
	 * before the cutoff, so a cutoff of 10:00 deletes a file changed 25 hours earlier.
	 */
	private void deleteOldFiles(File file) {
		if (file.isDirectory()) {
			File[] kids = file.listFiles();
			if (kids != null) {
				for (File kid : kids) {
					deleteOldFiles(kid);
				}
			}

			file.delete();
		} else if (file.lastModified() + 86400000 < activeCutoff) {
			file.delete();
		}
	}

}
