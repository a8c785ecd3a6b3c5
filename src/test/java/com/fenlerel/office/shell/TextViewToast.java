package com.fenlerel.office.shell;

import android.content.Context;
import android.os.Build;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Test host and start: Toast.makeText as a device makes it for the manifest's target. Below
 * Android 11 (R) the toast gets its text view (the system's text toast layout), which getView
 * returns and setText writes; Robolectric's gives none.
 */
@Implements(Toast.class)
public class TextViewToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, int resId, int duration) {
		return makeText(context, context.getResources().getText(resId), duration);
	}

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R)
			toast.setView(ToastPresenter.getTextToastView(context, text));
		return toast;
	}

	@Implementation
	protected void setText(int resId) {
		setText(RuntimeEnvironment.getApplication().getText(resId));
	}

	@Implementation
	protected void setText(CharSequence text) {
		super.setText(text);
		if (getView() != null)
			((TextView) getView().findViewById(com.android.internal.R.id.message)).setText(text);
	}
}
