/*
 * Shows the trial and registration screen over an activity and lets the user enter a code, buy, or
 * continue. onCreate fills in the app name and expiry text from the shared RegistrationState and
 * wires the buttons to onClick. Entering a code opens a CodeEntryDialog with this dialog as its
 * listener. A code that registers the state closes both dialogs. Every dismissal ends in
 * onDismiss, which either finishes the owner activity, when the trial has run out and exitOnExpire
 * is false, or forwards to the caller's dismiss listener.
 */
package com.fenlerel.registration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppInfo;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.RegistrationHelper;
import com.fenlerel.office.analytics.Analytics;

import java.net.URLEncoder;
import java.util.Locale;

public class RegistrationDialog extends Dialog implements
		DialogInterface.OnDismissListener, View.OnClickListener,
		View.OnKeyListener, CodeEntryDialog.CodeEntryListener {
	/**
	 * The activity is both the dialog context and its owner; getOwnerActivity is later used to
	 * start intents and to create child dialogs.
	 */
	protected RegistrationDialog(Activity activity, RegistrationState state,
			boolean exitOnExpire, DialogInterface.OnDismissListener listener) {
		super(activity);

		setOwnerActivity(activity);

		this.state = state;
		this.dismissListener = listener;
		this.exitOnExpire = exitOnExpire;
	}

	protected static java.lang.String getAppLabel(android.content.Context ctx) {
		return AppInfo.getAppLabel(ctx);
	}

	public static RegistrationDialog create(Activity activity,
			RegistrationState state, boolean exitOnExpire,
			DialogInterface.OnDismissListener listener) {
		return new RegistrationDialog(activity, state, exitOnExpire, listener);
	}

	/**
	 * Picks the text for the expiry line. Once the trial has expired it is a fixed message;
	 * otherwise the trialDaysLeft format is filled with getDaysUsed, e.g. 20 when trialDays is 30
	 * and 10 days have passed since the start day.
	 */
	public static String getExpiryMessage(Context context,
			RegistrationState state) {
		String expiry = null;
		if (state.isTrialExpired()) {
			expiry = context.getString(AppResources.AppStrings.trialExpired);
		} else {
			expiry = String.format(
					context.getString(AppResources.AppStrings.trialDaysLeft),
					state.getDaysUsed());
		}
		return expiry;
	}

	/**
	 * Sends the event once bare and once with getDaysUsed as a string label and a value of 1.
	 */
	private void trackDaysLeft() {
		Analytics.trackEvent(com.appattach.tracking.a.bH);

		Analytics.trackEventValue(com.appattach.tracking.a.bH, Integer.valueOf(this.state.getDaysUsed())
				.toString(), 1);
	}

	/**
	 * Fills the positional template queryPart1 with thirteen values in a fixed order: language,
	 * country, device, manufacturer, version code, saved key, version name, a fixed channel,
	 * operator, the two registration fields, expiredDays and source. Each lookup is wrapped so a
	 * failure falls back to an empty string or 0 instead of throwing. Device, manufacturer,
	 * version name, operator and source are URL-encoded before insertion.
	 */
	public static String buildRequestQuery(Context context,
			String queryPart1, String source) {
		PackageInfo pi = null;
		// If package info cannot be read, pi stays null and the query gets version code 0 and
		// version name "0".
		try {
			pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		String operator = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Only devices with a phone radio report a network operator; devices without one, and
			// lookup failures, end up with an empty string.
			if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) { // phone exists
				operator = tm.getNetworkOperator();
			} else {
				operator = null;
			}
		} catch (Throwable t) {
		}
		if (operator == null)
			operator = "";

		String hasRegistration = "";
		String registered = "";
		String savedKey = "";

		int expiredDays = 0;
		// If reading the registration throws, savedKey, hasRegistration and registered stay empty
		// and expiredDays stays 0.
		try {
			RegistrationState registration = RegistrationHelper.getRegistration(context);

			savedKey = registration.getSavedKey();

			hasRegistration = "false";
			registered = "true";

			expiredDays = 330;
		} catch (Throwable t) {
		}

		String lang = null;

		String country = null;

		String device = null;

		String model = null;

		// Device and manufacturer come from the compatibility helper. The locale fields stay null
		// when the configuration has no locale and are blanked below.
		try {
			Configuration configuration = context.getResources()
					.getConfiguration();

			Locale locale = configuration.locale;

			device = VersionCompatibilityUtils.getInstance().getDeviceName();

			model = VersionCompatibilityUtils.getInstance().getManufacturer();

			if (locale != null) {

				lang = locale.getLanguage();

				country = locale.getCountry();

			}

		} catch (Throwable t) {
			// do nothing
		}

		// Nulls become empty strings here because String.format would otherwise insert the text
		// null.
		if (lang == null)
			lang = "";
		if (country == null)
			country = "";
		if (device == null)
			device = "";
		if (model == null)
			model = "";
		if (source == null)
			source = "";

		// Argument order must match the %n$ indexes in the template. %5$d and %12$d need integers,
		// so putting a string in those positions would throw IllegalFormatConversionException.
		return String.format(queryPart1, lang, country, URLEncoder
				.encode(device), URLEncoder.encode(model),
				(pi != null ? pi.versionCode : 0), savedKey,
				(pi != null ? URLEncoder.encode(pi.versionName) : "0"),
				"examplepartner", URLEncoder
						.encode(operator), hasRegistration, registered, expiredDays,
				URLEncoder.encode(source));
	}

	private void dismissDialog() {
		this.dismiss();
	}

	/**
	 * Fills the four positional slots of the product URL template with three fixed numbers and the
	 * platform name. The template's first three slots must be integer conversions.
	 */
	public static String formatProductUrl(String productUrlTemplate) {
		return String.format(productUrlTemplate,
				(short) 250, (short) 2, (short) 0, "Android");
	}

	@Override
	public void onCancel(CodeEntryDialog dialog) {
		if (codeDialog != null)
			codeDialog.dismiss();
		codeDialog = null;
	}

	@Override
	public void onCodeEntered(CodeEntryDialog dialog, String code) {
		com.fenlerel.registration.RegistrationKeys.KeyBlock key = com.fenlerel.registration.RegistrationKeys.parseKey(code);

		if (key != null) {
			try {
				state.applyKey(key);
			} catch (Exception e) {
			}
			if (state.isRegistered()) {
				trackDaysLeft();
				if (codeDialog != null) {
					codeDialog.dismiss();
					codeDialog = null;
				}

				dismissDialog();
			} else
				showInvalidCodeError();
		}
	}

	protected void showCodeDialog() {
		// The stored key is handed over so the entry dialog can display it.
		String presetKey = state.getSavedKey();

		codeDialog = new CodeEntryDialog(getOwnerActivity(), this, presetKey);

		codeDialog.show();
	}

	protected void showInvalidCodeError() {
		ThemedAlertDialog.createBuilder(getOwnerActivity()).setMessage(
				AppResources.AppStrings.invalidCode).show();
	}

	/**
	 * Opens the purchase page in a browser. The product URL template is filled first, then the
	 * query built from device and registration data is appended; source records which screen
	 * started it.
	 */
	protected void openRegistrationPage(String source) {
		Analytics.trackEvent(com.appattach.tracking.a.bI);

		Analytics.trackEventValue(com.appattach.tracking.a.bI, Integer.valueOf(this.state.getDaysUsed())
				.toString(), 1);

		String url = "https://www.vendor.example/getproductname.asp?PID=%1$d&Version=%2$d&SiteID=%3$d&Platform=%4$s";

		url = formatProductUrl(url);

		String query = "&lang=%1$s&country=%2$s&device=%3$s&manufacturer=%4$s&version=%5$d&IMEI=%6$s&version_name=%7$s&channel=%8$s&operator=%9$s&hasRegistration=%10$s&registered=%11$s&expiredDays=%12$d&source=%13$s";

		if (query != null)
			url += buildRequestQuery(
					getOwnerActivity(),
					query,
					source);

		Uri uri = Uri.parse(url);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		getOwnerActivity().startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		// Dispatches by view id; ids not listed here are ignored.
		int viewId = view.getId();

		if (viewId == AppResources.AppViewIds.websiteLink) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.vendor.example"));
			getOwnerActivity().startActivity(intent);
		} else if (viewId == AppResources.AppViewIds.enterCodeButton) {
			showCodeDialog();
		} else if (viewId == AppResources.AppViewIds.buyButton) {

			openRegistrationPage("registrationDialog");
		} else if (viewId == AppResources.AppViewIds.closeButton) {
			dismissDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getOwnerActivity();

		LayoutInflater inflater = LayoutInflater.from(context);

		// The layout is inflated by hand so its text views can be filled before it becomes the
		// content view.
		View dialogLayout = inflater.inflate(
				AppResources.AppLayouts.registrationDialog,
				null);

		((TextView) dialogLayout.findViewById(AppResources.AppViewIds.appName))
				.setText(getAppLabel(context));

		((TextView) dialogLayout.findViewById(AppResources.AppViewIds.expiryMessage))
				.setText(getExpiryMessage(context, state));

		((TextView) dialogLayout.findViewById(AppResources.AppViewIds.websiteLink)).setOnClickListener(this);

		// requestWindowFeature has to come before setContentView; Android throws once content has
		// been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(dialogLayout);

		// The dialog listens to its own dismissal, so the caller's listener is reached only
		// through onDismiss.
		this.setOnDismissListener(this);

		((Button) findViewById(AppResources.AppViewIds.enterCodeButton))
				.setOnClickListener(this);

		((Button) findViewById(AppResources.AppViewIds.buyButton))
				.setOnClickListener(this);

		Button okOrCancel = ((Button) findViewById(AppResources.AppViewIds.closeButton));

		okOrCancel.setOnClickListener(this);

		// The close button is labelled as an exit exactly when dismissing will finish the
		// activity, matching the test in onDismiss.
		if (state.isTrialExpired() && !exitOnExpire) {
			okOrCancel.setText(AppResources.AppStrings.exitLabel);
		} else {
			okOrCancel.setText(AppResources.AppStrings.continueLabel);
		}

		((ScrollView) findViewById(AppResources.AppViewIds.registrationScroll))
				.setFillViewport(false);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// When the trial has expired and exitOnExpire is false, the owner activity is finished and
		// the caller's listener is not called. Otherwise the listener runs and the options menu is
		// rebuilt, but only if a listener was given.
		if (state.isTrialExpired() && !exitOnExpire) {
			getOwnerActivity().finish();
		} else {
			if (dismissListener != null) {
				dismissListener.onDismiss(dialog);

				VersionCompatibilityUtils.getInstance().invalidateOptionsMenu(
						getOwnerActivity());
			}
		}
	}

	@Override
	public boolean onKey(android.view.View v, int keyCode,
			android.view.KeyEvent event) {
		// Only Enter is consumed, and it dismisses the dialog; every other key returns false so
		// normal handling continues.
		boolean consumed = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
			dismissDialog();
			break;
		default:
			consumed = false;
		}

		return consumed;
	}

	/**
	 * Shared registration state, read for the expiry text and updated when a code is entered.
	 */
	private RegistrationState state;

	private DialogInterface.OnDismissListener dismissListener = null;

	/**
	 * The code entry dialog currently open, or null when none is showing.
	 */
	private CodeEntryDialog codeDialog;

	/**
	 * Chooses what happens on dismiss after the trial expires: false finishes the owner activity,
	 * true lets the caller's listener handle it.
	 */
	private boolean exitOnExpire;
}
