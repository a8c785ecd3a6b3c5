package com.fenlerel.office;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A draw request from another app, started on this service, is handed with all its extras to the
 * service class that findIntentClass names (loaded by name from the module that draws); that
 * service answers with a broadcast. A class that cannot be found answers nothing.
 */
public abstract class BaseDrawService extends Service {

	protected abstract Class<?> findIntentClass();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Class<?> intentClass = findIntentClass();
		if (intent != null && intentClass != null)
			startService(new Intent(intent).setClass(this, intentClass));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
