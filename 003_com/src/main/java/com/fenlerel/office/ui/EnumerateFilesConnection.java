/*
 * Binds to EnumerateFilesService and, once connected, asks it for the top path on a new thread. It
 * reports the path or a failure to the callback, then unbinds. start must be called first, since
 * it sets the context and callback that run uses and then releases.
 */
package com.fenlerel.office.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fenlerel.office.search.EnumerateFilesService;
import com.fenlerel.office.search.SearchDbInterface;

public class EnumerateFilesConnection implements ServiceConnection, Runnable {
	
	public static interface EnumerationCallback {
		public void onEnumerationResult(String top);
		public void onEnumerationFailed();
	}
	
	Context context;
	EnumerationCallback callback;
	SearchDbInterface enumerator;
	
	public void start(Context context, EnumerationCallback callback) {
		this.callback = callback;
		this.context = context;
		Intent intent = new Intent(context, EnumerateFilesService.class);
		context.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		enumerator = SearchDbInterface.Stub.asInterface(service);
		// The remote getTopPath call is made on a separate thread rather than inside this
		// connection callback.
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}
	
	@Override
	public void run() {
		// Any throwable from the remote call, or from onEnumerationResult itself, leads to
		// onEnumerationFailed.
		try {
			String path = enumerator.getTopPath();
			callback.onEnumerationResult(path);
		} catch (Throwable e) {
			e.printStackTrace();
			callback.onEnumerationFailed();
		}
		
		// References are dropped after the single report, so the connection keeps no context once
		// it is done.
		callback = null;
		
		try {
			context.unbindService(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		context = null;
	}
}
