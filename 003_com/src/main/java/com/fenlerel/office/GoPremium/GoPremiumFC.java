/*
 * Shows a purchase screen with one buy button, whose price comes first from values cached in the
 * default shared preferences and later from the purchase handler's price callback. onCreate builds
 * the handler, loads the cached prices and sets the button to show its buy text. It then wires the
 * buy click and the home-screen checkbox, and only after that calls requestPrices. PriceCallback
 * stores the received prices, saves them and posts applyPricesToButton to the UI thread. onResult
 * opens PremiumAddonsActivity under request 1003, and this screen finishes when that activity
 * returns.
 */
package com.fenlerel.office.GoPremium;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenlerel.android.ads.AdContainer;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.IntentUtils;
import com.fenlerel.registration2.InAppConnection;
import com.fenlerel.registration2.LicenseManager;

public class GoPremiumFC extends BaseGoPremiumActivity {
    /**
     * These fallback prices are used when nothing is stored under the preference keys or when
     * reading preferences throws.
     */
    private static String defaultYearPrice = "$4.99";
    private static String defaultOneTimePrice = "$0.99";

    private PurchaseHandler purchaseHandler;
    private String yearPrice = defaultYearPrice;
    private String oneTimePrice = defaultOneTimePrice;
    /**
     * This is true when preferences were readable or a price callback succeeded, and
     * applyPricesToButton marks the price confirmed only then. Example: on a first launch with no
     * stored keys, getString returns "$0.99" and this becomes true, so even a later onError shows
     * "$0.99" as a confirmed price.
     */
    private boolean pricesLoaded = false;
    /**
     * The button shows the display fields, while the plain fields are what gets saved, so a
     * callback that returns null for one price falls back to the last saved value.
     */
    private String displayYearPrice = yearPrice;
    private String displayOneTimePrice = oneTimePrice;

    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, GoPremiumFC.class);
            context.startActivity(intent);
        } catch(Throwable e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.goprofc);

        IntentUtils.initialize(this);

        // purchaseHandler is dereferenced by requestPrices, onActivityResult, onDestroy and the
        // buy click, so it is created first.
        purchaseHandler = PurchaseHandlerFactory.create(this);
        loadPrices();
        
        final GoProButtonFC btnPremiumYear = getPremiumYearButton();
        btnPremiumYear.setNoPriceText(getString(AppResources.StringIds.buy_button));
        // The button starts unconfirmed, so it draws the buy text until refreshPrices runs. It is
        // given the one-time price, and its null label becomes an empty string.
        btnPremiumYear.setPriceConfurmed(false);
        btnPremiumYear.setPriceAndText(displayOneTimePrice, null);
        btnPremiumYear.setOnClickListener(new BuyClickListener());
        btnPremiumYear.setFontSizeSync(new FontSizeAdjusterFC());
        
        // Without an ad unit id, the no-ads row and its delimiter are hidden.
        if (AdContainer.getAdmobUnitId() == null) {
            final LinearLayout divNoAds = (LinearLayout)findViewById(AppResources.IdRes.NoAdsRow);
            divNoAds.setVisibility(View.GONE);
            final View divNoAdsDelimiter = findViewById(AppResources.IdRes.NoAdsDelimiter);
            divNoAdsDelimiter.setVisibility(View.GONE);
        }

        final CheckBox disableGoPremiumCheckBox = (CheckBox) findViewById(AppResources.IdRes.checkBoxDisableGoPremium);
        disableGoPremiumCheckBox.setChecked(isHiddenOnHomeScreen(this));
        disableGoPremiumCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveHiddenOnHomeScreen(isChecked, GoPremiumFC.this);
            }
        });

        // Prices are requested last, so the button, listeners and cached prices are in place
        // before any callback arrives.
        purchaseHandler.requestPrices();
    }
    
    protected GoProButtonFC getPremiumYearButton() {
        return (GoProButtonFC)findViewById(AppResources.IdRes.premium_year);
    }

    @Override
    public void onResult(int result) {
        try {
            // Only results 0 and 7 are acted on, and only when the license level is 2 and the
            // activity is not finishing. The work is posted with runOnUiThread, so the toast and
            // the activity start run on the UI thread whatever thread calls this.
            if ((result == 0) ||
                (result == 7)) {
                int licenseState = LicenseManager.getInstance().getLicenseLevel();
                if ((licenseState == 2) && !isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            purchaseHandler.disconnectPriceHandler();
                            Toast.makeText(GoPremiumFC.this, AppResources.StringIds.already_premium_fc, Toast.LENGTH_LONG).show();
                            PremiumAddonsActivity.startForResult(GoPremiumFC.this, 1003);
                        }
                    });
                }
            }
        } catch(Throwable e) {}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The handler sees every result first, so purchase responses it started are handled.
        // Request 1003 is the code used in onResult, so returning from the add-ons screen closes
        // this one.
        purchaseHandler.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        case 1003:
            finish();
            break;
        default:
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    /**
     * If reading throws, the defaults are used and pricesLoaded stays false, which keeps the buy
     * text on the button after an onError. In both cases the display fields are reset to the
     * loaded values.
     */
    private void loadPrices() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            yearPrice = prefs.getString("YEARPRICE", defaultYearPrice);
            oneTimePrice = prefs.getString("ONETIMEPRICE", defaultOneTimePrice);
            pricesLoaded = true;
        } catch(Throwable e) {
            yearPrice = defaultYearPrice;
            oneTimePrice = defaultOneTimePrice;
            pricesLoaded = false;
        }
        
        displayYearPrice = yearPrice;
        displayOneTimePrice = oneTimePrice;
    }

    private void savePrices() {
        try {
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
            ed.putString("YEARPRICE", yearPrice);
            ed.putString("ONETIMEPRICE", oneTimePrice);
            ed.commit();
        } catch(Throwable e) {}
    }

    /**
     * The price callbacks call this, and view changes must run on the UI thread, so the update is
     * posted.
     */
    protected void refreshPrices() {
        try {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    applyPricesToButton();
                }
            };
            runOnUiThread(run);
        } catch(Throwable e) {}
    }
    
    private void applyPricesToButton() {
        try {
            final GoProButtonFC btnPremiumYear = getPremiumYearButton();
            
            btnPremiumYear.setPrice(displayOneTimePrice);
            
            if (pricesLoaded) {
                btnPremiumYear.setPriceConfurmed(true);
            }
            btnPremiumYear.setVisibility(View.VISIBLE);
            // postInvalidate schedules a redraw, so onDraw picks up the new price and confirmed
            // state.
            btnPremiumYear.postInvalidate();
        } catch(Throwable e) {}
    }
    
    /**
     * Saves the 'hidden on home screen' setting to preferences
     */
    private void saveHiddenOnHomeScreen(boolean value, Context c) {
        SharedPreferences prefs = c.getSharedPreferences("filebrowser_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("hideGoPremiumInHomeScreen", value);
        VersionCompatibilityUtils.getInstance().applyChanges(ed);
    }

	/**
	 * Loads the 'hidden on home screen' setting from preferences
	 */
	private boolean isHiddenOnHomeScreen(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("filebrowser_settings", Context.MODE_PRIVATE);
		return prefs.getBoolean("hideGoPremiumInHomeScreen", false);
	}
    
    
    protected class PriceCallback implements InAppConnection.PriceCallback {
		@Override
		public void onPricesReceived(InAppConnection.ItemPrices prices) {
		    // onDestroy nulls purchaseHandler, so a callback that arrives after destruction skips
		    // removing the price handler.
		    if (purchaseHandler != null) {
		        purchaseHandler.removePriceHandler();
		    }
		    
		    try {
                // A null price keeps the loaded value, and a non-null one replaces it and is
                // saved. Example: a null yearPrice with oneTimePrice "$1.29" leaves the year price
                // unchanged, stores "$1.29" and shows it on the button.
                displayYearPrice = prices.yearPrice;
                if (displayYearPrice == null) {
                    displayYearPrice = yearPrice;
                } else {
                    yearPrice = displayYearPrice;
                }
                
                displayOneTimePrice = prices.oneTimePrice;
                if (displayOneTimePrice == null) {
                    displayOneTimePrice = oneTimePrice;
                } else {
                    oneTimePrice = displayOneTimePrice;
                }
                
                pricesLoaded = true;
                savePrices();
                refreshPrices();
            } catch(Throwable e) {
            }
		}
		
		@Override
		public void onError() {
		    if (purchaseHandler != null) {
		        purchaseHandler.removePriceHandler();
		    }
		    
		    try {
		        // pricesLoaded is left untouched here, so the cached or default price is shown as
		        // confirmed only if loadPrices succeeded.
		        displayYearPrice = yearPrice;
		        displayOneTimePrice = oneTimePrice;
	            refreshPrices();
		    } catch(Throwable e) {}
		}
    }
    
    @Override
    protected void onDestroy() {
        purchaseHandler.disconnect();
        purchaseHandler = null;
        super.onDestroy();
    }
    
	protected class BuyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		    purchaseHandler.purchaseOneTime();
		}
    }
    
    @Override
    public InAppConnection.PriceCallback createPriceCallback() {
        return new PriceCallback();
    }
}
