/*
 * Runs the premium purchase screen. When going premium is enabled, onCreate gets a PurchaseHandler
 * from the factory, shows cached or default prices on three buttons behind a loading section, and
 * asks the handler for store prices; when it is disabled, the activity opens a store page and
 * finishes. PriceCallbackImpl takes the store's answer, fills missing fields from the cache, saves
 * the result to the default preferences, and refreshes the buttons on the UI thread, switching to
 * the one-time or subscription section. Button clicks call the handler's purchase methods. A
 * license receiver, registered in onResume and unregistered in onPause, reacts once the license
 * level is 2: it shows a toast and opens PremiumAddonsActivity, and this screen finishes when that
 * activity returns.
 */
package com.fenlerel.office.GoPremium;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.AppConfig;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.AppResources.IdRes;
import com.fenlerel.office.AppResources.LayoutIds;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.analytics.Analytics;
import com.fenlerel.registration2.InAppConnection;
import com.fenlerel.registration2.LicenseManager;
import com.fenlerel.registration2.LicenseReceiver;

public class GoPremium
       extends BaseGoPremiumActivity
       implements LicenseReceiver.LicenseListener {
	/**
	 * Fallback prices shown until a store answer has been cached.
	 */
	private static String defaultMonthPrice = "$4.99";
	private static String defaultYearPrice = "$49.99";
	private static String defaultOneTimePrice = "$19.99";

	/**
	 * Set only when the store returns a non-empty one-time price; it decides between the one-time
	 * section and the subscription section.
	 */
	private boolean hasStorePrices;
	private PurchaseHandler purchaseHandler = null;

	/**
	 * Last known prices, read from and written to the preferences; they fill any field the store
	 * leaves null.
	 */
	private String monthPrice = defaultMonthPrice;
	private String yearPrice = defaultYearPrice;
	private String oneTimePrice = defaultOneTimePrice;
	/**
	 * True once prices come from the preferences or the store; updatePriceViews then marks the
	 * buttons as confirmed.
	 */
	private boolean pricesLoaded = false;

	/**
	 * Prices currently shown on the buttons.
	 */
	private String displayMonthPrice = monthPrice;
	private String displayYearPrice = yearPrice;
	private String displayOneTimePrice = oneTimePrice;

	private LicenseReceiver licenseReceiver;

	public static void launch(Context context, String source) {
		try  {
			// Logs the source before starting the screen; any failure, including the start itself,
			// is swallowed so callers are not affected.
			Analytics.trackEvent("", source, "GoPremium");
			Intent i = new Intent(context, GoPremium.class);
			context.startActivity(i);
		} catch (Throwable e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ( AppConfig.isGoPremiumEnabled() ) {
			setContentView(LayoutIds.gopro);

			// The handler must exist before requestPrices at the end of this branch and before any
			// button click.
			purchaseHandler = PurchaseHandlerFactory.create(this);

			// Fills the display prices so the buttons have values before the store answers.
			loadCachedPrices();
			
			// buttons
			GoProButton monthButton = getMonthButton();
			GoProButton yearButton = getYearButton();			
			GoProButton onetimeButton = getOneTimeButton();

			// Starts on the loading section; updatePriceViews switches it after the store answers
			// or fails.
			showPriceSection(1);

			// noPriceText is the button text that is displayed while the price is being loaded.
			monthButton.setNoPriceText(getString(StringIds.monthly));
			yearButton.setNoPriceText(getString(StringIds.yearly));
			onetimeButton.setNoPriceText(getString(StringIds.buy_button));

			// prices are not confirmed until they have been loaded
			monthButton.setPriceConfurmed(false);
			yearButton.setPriceConfurmed(false);
			onetimeButton.setPriceConfurmed(false);
			
			// show the cached prices until the store answers
			String priceText = getString(StringIds.pmonth);
			monthButton.setPriceAndText(displayMonthPrice, " " + priceText);
			monthButton.setOnClickListener(new MonthClickListener());
			
			priceText = getString(StringIds.pyear);
			yearButton.setPriceAndText(displayYearPrice, " " + priceText);

			yearButton.setOnClickListener(new YearClickListener());

			onetimeButton.setPrice(displayOneTimePrice);

			onetimeButton.setOnClickListener(new OneTimeClickListener());

			// One adjuster instance is shared by all three buttons.
			FontSizeAdjuster fontSizeAdjuster = new FontSizeAdjuster();
			
			monthButton.setFontSizeSync(fontSizeAdjuster);
			yearButton.setFontSizeSync(fontSizeAdjuster);
			onetimeButton.setFontSizeSync(fontSizeAdjuster);
			
			// checkbox
			setupHideHomeOption();
			
			// Cleared before the request; only a store answer that carries a one-time price sets
			// it.
			hasStorePrices = false;
						
			purchaseHandler.requestPrices();
		} else {
			// With the in-app screen disabled, the store page opens and this activity closes at
			// once.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=com.fenlerel.office&referrer=utm_source%%3DofficeSuite%%26utm_campaign%%3Dgopremium"));
			startActivity(i);
			finish();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the checkbox state each time the screen leaves the foreground.
		saveHideHomeOption();
		
		// Pairs with the registration in onResume, which creates a new receiver on each resume.
		if (licenseReceiver != null) {
			this.unregisterReceiver(licenseReceiver);
		}
	}

	protected GoProButton getMonthButton() {
		return (GoProButton) this.findViewById(IdRes.premium_month);
	}

	protected GoProButton getYearButton() {
		return (GoProButton) this.findViewById(IdRes.premium_year);
	}

	protected GoProButton getOneTimeButton() {
		return (GoProButton) this.findViewById(IdRes.premium_onetime);
	}

	protected LinearLayout getOneTimeLayout() {
		return (LinearLayout) this.findViewById(IdRes.premium_onetime_layout);
	}

	protected LinearLayout getSubscriptionLayout() {
		return (LinearLayout) this.findViewById(IdRes.premium_subscription_buttons);
	}

	protected LinearLayout getLoadingLayout() {
		return (LinearLayout) this.findViewById(IdRes.premium_loading_price);
	}

	protected View getPricesView() {
		return this.findViewById(IdRes.premium_prices_view);
	}

	@Override
	public void onResult(int newStatus) {
		try {
			// Accepts status 0 or 7 only when the license level is already 2; onLicenseChanged
			// passes 7, so for that path only the level counts.
			if ((newStatus == 0 ||
					newStatus == 7)
					&&
					LicenseManager.getInstance().getLicenseLevel()==2) {
				if (!isFinishing()) {
					// The UI work is posted to the UI thread and is skipped if the activity is
					// already finishing.
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							purchaseHandler.disconnectPriceHandler();
							Toast.makeText(GoPremium.this, 
									AppResources.StringIds.already_premium,
									Toast.LENGTH_LONG).show();
							// Request code 1003 makes onActivityResult finish this screen when the
							// add-ons screen returns.
							PremiumAddonsActivity.startForResult(GoPremium.this, 1003);
						}
					});
				}
			}
		} catch (Throwable e) {
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to the handler first, whatever its request code.
		purchaseHandler.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case 1003:
				// returning from PremiumAddonsActivity
				finish();
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Loads the last known prices, falling back to the defaults.
	 */
	private void loadCachedPrices() {
		try  {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			
			// Missing keys fall back to the defaults; a failure reading the preferences uses the
			// defaults and leaves pricesLoaded false, so the buttons stay unconfirmed.
			monthPrice = pref.getString("MONTHPRICE", defaultMonthPrice);
			yearPrice = pref.getString("YEARPRICE", defaultYearPrice);
			oneTimePrice = pref.getString("ONETIMEPRICE", defaultOneTimePrice);
			pricesLoaded = true;
		} catch (Throwable e) {
			monthPrice = defaultMonthPrice;
			yearPrice = defaultYearPrice;
			oneTimePrice = defaultOneTimePrice;
			pricesLoaded = false;
		}
			
		displayMonthPrice = monthPrice;
		displayYearPrice = yearPrice;
		displayOneTimePrice = oneTimePrice;
	}
	
	private void savePrices() {
		try  {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			
			editor.putString("MONTHPRICE", monthPrice);					
			editor.putString("YEARPRICE", yearPrice);
			editor.putString("ONETIMEPRICE", oneTimePrice);
			
			// commit writes synchronously; the next loadCachedPrices reads these same keys.
			editor.commit();
		} catch (Throwable e) {
		}
	}

	protected void refreshPriceViews() {
		try  {
			// Views are updated through runOnUiThread, whichever thread delivers the price
			// callback.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updatePriceViews();
				}
			});
		} catch (Throwable e) {
		}
	}

	private void updatePriceViews() {
		try  {
			GoProButton monthButton = getMonthButton();
			GoProButton yearButton = getYearButton();
			GoProButton otButton = getOneTimeButton();
			
			monthButton.setPrice(displayMonthPrice);
			yearButton.setPrice(displayYearPrice);
			otButton.setPrice(displayOneTimePrice);

			// mark the prices as confirmed once they have been loaded
			if (pricesLoaded) {
				monthButton.setPriceConfurmed(true);
				yearButton.setPriceConfurmed(true);
				otButton.setPriceConfurmed(true);
			}

			// A store one-time price shows the one-time section (3); otherwise the subscription
			// section (2) is shown.
			if ( hasStorePrices )
				showPriceSection( 3 );
			else
				showPriceSection( 2 );

			// Redraws the prices container.
			getPricesView().postInvalidate();
			
		} catch (Throwable e) {
		}
	}

	@Override
	protected void onDestroy() {
		if (purchaseHandler != null)
			purchaseHandler.disconnect();
		// After this, PriceCallbackImpl skips removePriceHandler for any answer that arrives after
		// destroy.
		purchaseHandler = null;
		super.onDestroy();
	}

	protected class PriceCallbackImpl implements InAppConnection.PriceCallback {
		@Override
		public void onPricesReceived(InAppConnection.ItemPrices prices) {
			// Detaches the handler's price callback before the update below, whether or not that
			// update succeeds.
			if (purchaseHandler != null)
				purchaseHandler.removePriceHandler();
			
			try  {
				displayMonthPrice = prices.monthPrice;
				displayYearPrice = prices.yearPrice;
				displayOneTimePrice = prices.oneTimePrice;
				
				// For example, a store answer whose oneTimePrice is "" keeps hasStorePrices false,
				// so the subscription section is shown.
				if (prices.oneTimePrice != null && prices.oneTimePrice.length() > 0 )
					hasStorePrices = true;
				
				// A null field keeps the last known price; for example, a null monthPrice shows
				// the cached or default month price.
				if (displayMonthPrice == null)
					displayMonthPrice = monthPrice;
				if (displayYearPrice == null)
					displayYearPrice = yearPrice;
				if (displayOneTimePrice == null)
					displayOneTimePrice = oneTimePrice;
				
				// The merged values become the new cache and are saved.
				monthPrice = displayMonthPrice;
				yearPrice = displayYearPrice;
				oneTimePrice = displayOneTimePrice;
				pricesLoaded = true;
				savePrices();
				
				refreshPriceViews();

			} catch (Throwable e) {
			}		
		}

		@Override
		public void onError() {
			if (purchaseHandler != null)
				purchaseHandler.removePriceHandler();
			
			try {
				// On error the last known prices are shown again; pricesLoaded is left as it was,
				// so the buttons are confirmed only if the cache was read.
				displayMonthPrice = monthPrice;
				displayYearPrice = yearPrice;
				displayOneTimePrice = oneTimePrice;

				refreshPriceViews();
			} catch (Throwable e) {
			}
		}
	}

	@Override
	public InAppConnection.PriceCallback createPriceCallback() {
		// Each call returns a new callback bound to this activity.
		return new PriceCallbackImpl();
	}

	protected class MonthClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			purchaseHandler.purchaseMonthly();
		}
	}

	protected class YearClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			purchaseHandler.purchaseYearly();
		}
	}

	protected class OneTimeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			purchaseHandler.purchaseOneTime();
		}
	}

	public LinearLayout getHideHomeLayout() {
		View view = findViewById(IdRes.hide_home_gopremium_layout);
		// instanceof already rejects null, so a missing view or one of another type yields null.
		if ((view != null) && (view instanceof LinearLayout))
			return (LinearLayout) view;
		else
			return null;
	}
	
	public CheckBox getHideHomeCheckBox() {
		View view = findViewById(IdRes.hide_home_gopremium_checkbox);
		if ((view != null) && (view instanceof CheckBox))
			return (CheckBox) view;
		else
			return null;
	}
		
	protected class HideHomeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Tapping anywhere on the row toggles the checkbox.
			CheckBox cb = getHideHomeCheckBox();
			if (cb != null)
				cb.toggle();
		}
		
	}

	private void setupHideHomeOption() {
		try
		{
			// If the layout or the checkbox is missing, the exception is swallowed and the
			// checkbox keeps its state from the layout.
			LinearLayout layout = getHideHomeLayout();
			
			layout.setOnClickListener(new HideHomeClickListener());
			
			getHideHomeCheckBox().setChecked(isHideGoPremium(this));
		}
		catch (Throwable e)
		{			
		}
	}
	
	public void saveHideHomeOption() {
		try
		{
			CheckBox cb;
			if ((cb = getHideHomeCheckBox()) != null)
				setHideGoPremium(cb.isChecked(), this);
		}
		catch (Throwable e)
		{			
		}		
	}

	public static void setHideGoPremium(boolean value, Context context) {
		// MODE_MULTI_PROCESS exists from API 11, so older systems use MODE_PRIVATE;
		// isHideGoPremium opens the same file under the same rule.
		SharedPreferences.Editor ed = context.getSharedPreferences("filebrowser_settings", VersionCompatibilityUtils.getSdkInt() < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit();

		ed.putBoolean("hideGoPremiumInHomeScreen", value);
		
		VersionCompatibilityUtils.getInstance().applyChanges(ed);
	}

	public static boolean isHideGoPremium(Context context) {
		SharedPreferences sp =  context.getSharedPreferences("filebrowser_settings", VersionCompatibilityUtils.getSdkInt() < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);

		// Defaults to false when the flag has never been saved.
		return sp.getBoolean("hideGoPremiumInHomeScreen", false);		
	}
	
	private void showPriceSection( int sectionId ) {

		// Each case shows one of the three containers and hides the other two with INVISIBLE,
		// which keeps their space; any other id changes nothing.
		switch ( sectionId ) {
			case 1:
				// initial state
				getSubscriptionLayout().setVisibility( View.INVISIBLE );
				getOneTimeLayout().setVisibility( View.INVISIBLE );
				getLoadingLayout().setVisibility( View.VISIBLE );
				break;

			case 2:
				// subscription
				getLoadingLayout().setVisibility( View.INVISIBLE );
				getOneTimeLayout().setVisibility( View.INVISIBLE );
				getSubscriptionLayout().setVisibility( View.VISIBLE );
				break;

			case 3:
				// onetime
				getLoadingLayout().setVisibility( View.INVISIBLE );
				getSubscriptionLayout().setVisibility( View.INVISIBLE );
				getOneTimeLayout().setVisibility( View.VISIBLE );
				break;

			default:
				break;

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new receiver is created on each resume and unregistered again in onPause.
		licenseReceiver = new LicenseReceiver(this);
		IntentFilter licenseReceiverFilter = new IntentFilter("com.fenlerel.office.LICENSE_CHANGED");
		registerReceiver(licenseReceiver, licenseReceiverFilter);
	}
	
	@Override
	public void onLicenseChanged() {
	    // Level 2 is routed through onResult with status 7, which passes its status check.
	    if (LicenseManager.getInstance().getLicenseLevel()==2) {
	        onResult(7);
	    }
	}	
}
