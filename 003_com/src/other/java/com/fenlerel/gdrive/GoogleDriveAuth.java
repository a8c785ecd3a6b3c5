/*
 * Gets an OAuth token for the Drive scope through Google Play services and builds the Drive
 * service from it. When Play services or the account need the user to act, connect starts
 * PlayServicesActivity with the action's intent and a Binder carried in a Parcelable. It then
 * blocks the calling thread until that Binder receives a result code, and tries again. A cancelled
 * action ends in a CanceledException thrown unchecked. signOut invalidates the current token so
 * the next connect fetches a fresh one.
 */
package com.fenlerel.gdrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.onlineDocs.PlayServicesActivity;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GoogleDriveAuth extends GoogleDriveClient {

	protected GoogleDriveAuth(GoogleAccount account, Activity activity) {
		super(account, activity);
		waiter = null;
	}
	
	/**
	 * Wraps one IBinder so it can travel in an Intent extra; it is written as a one-element binder
	 * array and read back as the first entry of a list.
	 */
	public static class BinderCarrier implements Parcelable {
		private final IBinder binder;
		
		public static final Parcelable.Creator<BinderCarrier> CREATOR
	        = new Parcelable.Creator() {
			@Override
			public BinderCarrier createFromParcel(Parcel parcel) {
				final int N = 1;
				List<IBinder> list = new ArrayList<IBinder>(N);
				parcel.readBinderList(list);
				return new BinderCarrier(list.get(0));
			}
	
			@Override
			public BinderCarrier[] newArray(int size) {
				return new BinderCarrier[size];
			}
	    };

		public BinderCarrier(IBinder binder) {
			this.binder = binder;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeBinderArray(new IBinder[]{binder});
		}
		
		public IBinder getBinder() {
			return binder;
		}
	}

	// Receives the result code of the user action from PlayServicesActivity
	private class ActivityResultWaiter extends Binder {
		boolean done = false;
		int result = Activity.RESULT_OK;
		
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			// The transaction's parcel is read as a single int holding the activity result code;
			// setting done and calling notifyAll release the thread waiting in runWithUserAction.
			result = data.readInt();
			synchronized (this) {
				done = true;
				notifyAll();
			}
			return true;
		}
	}
	
	private void runWithUserAction(Intent intent) {
		if (waiter == null)
			createWaiter();
		// Reset so that an earlier finished action does not let this wait return at once.
		waiter.done = false;
		
		Intent starter = new Intent(activity, PlayServicesActivity.class);
		starter.putExtra("com.fenlerel.office.PSUserActionIntentExtra", intent);
		starter.putExtra("com.fenlerel.office.PSUserActionBinderCarrierExtra", new BinderCarrier(waiter));
		starter.putExtra("com.fenlerel.office.PSRequestCodeExtra", 1);
		activity.startActivity(starter);

		// Block until the user has finished the action
		synchronized (waiter) {
			// The loop survives spurious wakeups; interrupts are swallowed, and the wait goes on
			// until a result arrives.
			while (!waiter.done)
				try {
					waiter.wait();
				} catch (InterruptedException iex) {}
			}
		
		if (waiter.result == Activity.RESULT_CANCELED)
			throw rethrow(new CanceledException());
	}

	private ActivityResultWaiter waiter;
	
	void createWaiter() {
		waiter = new ActivityResultWaiter();
	}

	@Override
	public void connect() {
		try {
			token = GoogleAuthUtil.getToken(activity, account.getName(), "oauth2:https://www.googleapis.com/auth/drive");
		} catch (GooglePlayServicesAvailabilityException playEx) {
			runWithUserAction(playEx.getIntent());
			connect();
			return;
		} catch (UserRecoverableAuthException userAuthEx) {
			runWithUserAction(userAuthEx.getIntent());
			connect();
			return;
		} catch (GoogleAuthException authEx) {
			throw new RuntimeException(authEx);
		} catch (IOException ioEx) {
			// The IOException leaves undeclared through rethrow, so callers can still catch it as
			// IOException.
			throw rethrow(ioEx);
		}
		buildDriveService();
	}

	@Override
	public void signOut() {
		GoogleAuthUtil.invalidateToken(activity, token);
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The generic cast is unchecked, so the original exception is thrown unchanged; the
		// RuntimeException return type only lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}
