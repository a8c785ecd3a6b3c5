/*
 * Shows a two-tab page setup dialog. A PageSetupController drives the dialog's pickers, spinners
 * and orientation group, starting from the initial and base properties. When OK is pressed, the
 * controller's page size and margins are gathered into a new property set. That set is checked so
 * the margins fit the page, and only then is it handed to the PageSetupListener. The dialog
 * registers itself as its own dismiss listener; the listener is dropped on dismiss so nothing is
 * applied after the dialog closes. The controller only exists once onCreate has run, so
 * applyChanges depends on that order.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.fenlerel.android.ui.SpinnerPro;
import com.fenlerel.customUi.PageSetupView;
import com.fenlerel.office.AppResources.IdRes;
import com.fenlerel.office.AppResources.LayoutIds;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.widgets.NumberPicker;

/**
 * Displays a Page Setup Dialog.
 */
public class PageSetupDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
	/**
	 * Given to the controller together with baseProperties before any control is attached.
	 */
	private ElementProperties initialProperties;
	/**
	 * Supplies the page width or height for the margin checks when the user changed only margins
	 * and not that page dimension.
	 */
	private ElementProperties baseProperties;
	/**
	 * Supplies any margin the user left unset when the margin sums are checked; these values are
	 * not sent to the listener.
	 */
	private ElementProperties defaultProperties;

	/**
	 * Set to null by onDismiss, after which applyChanges does nothing and returns false.
	 */
	private PageSetupListener listener;
	/**
	 * Created in initViews; every getter used by applyChanges goes through it.
	 */
	private PageSetupController setupHelper;
	/**
	 * Tab indicator view captured in onCreate while the first tab is current, then passed to the
	 * controller as its touch view.
	 */
	private View currentTabView;
	
	protected PageSetupDialog(Context context,
			ElementProperties initialProperties,
			ElementProperties baseProperties,
			ElementProperties defaultProperties,
			PageSetupListener listener)
	{
		super(context);
		this.listener = listener;
		this.initialProperties = initialProperties;
		this.baseProperties = baseProperties;
		this.defaultProperties = defaultProperties;
	}

	/**
	 * The constructor is protected, so this factory is the way in; it also wires the dialog as its
	 * own dismiss listener, which is what clears the listener later.
	 */
	public static PageSetupDialog create(Context context,
			ElementProperties initialProperties,
			ElementProperties baseProperties,
			ElementProperties defaultProperties,
			PageSetupListener listener)
	{
		PageSetupDialog dialog = new PageSetupDialog(context, initialProperties, baseProperties, defaultProperties, listener);
		dialog.setOnDismissListener(dialog);
		return dialog;
	}

	/**
	 * Handles the click of the OK button.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		// onCreate replaces the OK button's click listener, and that replacement decides whether
		// to dismiss from applyChanges' result.
		if (which == DialogInterface.BUTTON_POSITIVE)
			applyChanges();
	}

	/**
	 * Applies the modifications to the properties.
	 */
	private boolean applyChanges()
	{
		if (listener != null)
		{
			// Only values the controller reports are added, so the listener receives just the
			// dimensions that have a value.
			HashMapElementProperties properties = new HashMapElementProperties();
			int errorMessage = 0;

			// 302 page height, 303 page width, 304/305 top/bottom margins, 306/307 left/right margins
			putIntProperty(properties, 305, setupHelper.getBottomMargin2());
			putIntProperty(properties, 304, setupHelper.getTopMargin2());
			putIntProperty(properties, 306, setupHelper.getLeftMargin2());
			putIntProperty(properties, 307, setupHelper.getRightMargin2());
			putIntProperty(properties, 302, setupHelper.getPageHeight2());
			putIntProperty(properties, 303, setupHelper.getPageWidth2());
			
			// When the width itself is in the set, the new width is checked. When only a left or
			// right margin is set, the base width is used instead. Example: width 12240 with left
			// and right margins of 1440 needs at least 720 + 1440 + 1440 = 3600, so it passes.
			if (properties.getPropertyIfSet(303) != null)
			{
				int pageWidth = properties.getIntProperty(303, 0);
				if (pageWidth < 720 + getMarginValue(properties, defaultProperties, 307) + getMarginValue(properties, defaultProperties, 306))
				{
					errorMessage = StringIds.left_right_margin_too_large;
				}
			}
			else if (properties.getPropertyIfSet(307) != null || properties.getPropertyIfSet(306) != null)
			{
				int pageWidth = baseProperties.getIntProperty(303, 0);
				if (pageWidth < 720 + getMarginValue(properties, defaultProperties, 307) + getMarginValue(properties, defaultProperties, 306))
				{
					errorMessage = StringIds.left_right_margin_too_large;
				}
			}
			
			// Same check for height, but without the fixed 720 allowance. If both checks fail,
			// this message replaces the width message, so only one toast is shown.
			if (properties.getPropertyIfSet(302) != null)
			{
				int pageHeight = properties.getIntProperty(302, 0);
				if (pageHeight < getMarginValue(properties, defaultProperties, 304) + getMarginValue(properties, defaultProperties, 305))
				{
					errorMessage = StringIds.top_bottom_margin_too_large;
				}
			}
			else if (properties.getPropertyIfSet(304) != null || properties.getPropertyIfSet(305) != null)
			{
				int pageHeight = baseProperties.getIntProperty(302, 0);
				if (pageHeight < getMarginValue(properties, defaultProperties, 304) + getMarginValue(properties, defaultProperties, 305))
				{
					errorMessage = StringIds.top_bottom_margin_too_large;
				}
			}

			if (errorMessage != 0)
			{
				// Returning false keeps the dialog open, because the OK click handler only
				// dismisses on true.
				Toast.makeText(getContext(), getContext().getResources().getString(errorMessage), Toast.LENGTH_LONG).show();
				return false;
			}

			listener.applyProperties(properties);
			return true;
		}

		return false;
	}
	
	private int getMarginValue(ElementProperties properties, ElementProperties defaultProperties, int property)
	{
		// A margin set by the user wins; otherwise the value from defaultProperties is used, and 0
		// if that is unset too.
		if (properties.getPropertyIfSet(property) != null)
		{
			return properties.getIntProperty(property, 0);
		}
		return defaultProperties.getIntProperty(property, 0);
	}

	/**
	 * Adds a value to a map if it isn't equal to -1;
	 */
	private void putIntProperty(HashMapElementProperties properties, int property, int value)
	{
		// -1 is the controller's "no value" result, so such dimensions are left out of the set.
		if (value != -1)
			properties.putProperty(property, IntProperty.create(value));
	}

	/**
	 * Clears the listener when the dialog is no longer displayed.
	 */
	public void onDismiss(DialogInterface dialog)
	{
		listener = null;
	}

	/**
	 * Does the initialization.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		// setView and setButton must come before super.onCreate, because AlertDialog builds its
		// layout from them there.
		View mainView = inflater.inflate(LayoutIds.page_setup_dialog, null);
		setView(mainView);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(StringIds.ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(StringIds.cancel), this);
		super.onCreate(savedInstanceState);

		
		TabHost tabs = (TabHost) findViewById(IdRes.page_setup_tabhost);
		
	    // A TabHost obtained with findViewById needs setup() before tabs can be added.
	    tabs.setup();
	    tabs.setCurrentTab(0);
	            
	    TabHost.TabSpec spec = tabs.newTabSpec(context.getString(StringIds.page_setup_simple)); 
	    spec.setIndicator(context.getString(StringIds.page_setup_simple));
	    spec.setContent(IdRes.page_setup_simple_layout);
	    tabs.addTab(spec);
	    
	    TabHost.TabSpec spec2 = tabs.newTabSpec(context.getString(StringIds.page_setup_advanced));
	    spec2.setIndicator(context.getString(StringIds.page_setup_advanced));
	    spec2.setContent(IdRes.page_setup_advanced_layout);
	    tabs.addTab(spec2);

		// Taken right after the tabs are added, while tab 0 is still current; the advanced tab is
		// then shown first.
		currentTabView = tabs.getCurrentTabView();
	    tabs.setCurrentTab(1);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		
		// remove the title
		ViewParent parent;
		// Walks up from the inflated view to the first LinearLayout ancestor and hides its first
		// child. If there is no such ancestor, nothing is hidden.
		for (parent = mainView.getParent(); parent != null && !(parent instanceof LinearLayout); parent = parent.getParent()) {}
		if (parent != null)
		{
			View title = ((LinearLayout) parent).getChildAt(0);
			if (title != null)
			{
				title.setVisibility(View.GONE);
			}
		}

        setCanceledOnTouchOutside(false);
        
        // getButton only returns the button after super.onCreate has built the layout.
        Button button = getButton(DialogInterface.BUTTON_POSITIVE);
        
        // Replaces the dismiss-on-click behaviour so invalid margins keep the dialog open with the
        // toast visible.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (applyChanges())
            		dismiss();
            }
        	});

		initViews();	
	}
	
	
	/**
	 * Attaches the dialog controls to the page setup controller
	 */
	private void initViews()
	{		
		setupHelper = new PageSetupController(getContext());
		// Notifications stay suppressed until every control is attached and updateControls has
		// filled them, then they resume.
		setupHelper.suppressNotifications();
		setupHelper.setTouchView(currentTabView);
		setupHelper.applyProperties(initialProperties, baseProperties);
		setupHelper.setPageSetupView((PageSetupView)findViewById(IdRes.page_setup_view));
		setupHelper.setHeightPicker((NumberPicker)findViewById(IdRes.page_height));
		setupHelper.setWidthPicker((NumberPicker)findViewById(IdRes.page_width));
		setupHelper.setBottomMarginPicker((NumberPicker)findViewById(IdRes.margin_bottom));
		setupHelper.setLeftMarginPicker((NumberPicker)findViewById(IdRes.margin_left));
		setupHelper.setRightMarginPicker((NumberPicker)findViewById(IdRes.margin_right));
		setupHelper.setTopMarginPicker((NumberPicker)findViewById(IdRes.margin_top));
		setupHelper.setOrientationGroup((RadioGroup)findViewById(IdRes.landscape_portrait), IdRes.portrait, IdRes.landscape);
		setupHelper.setMarginPresetSpinner((SpinnerPro)findViewById(IdRes.margin_sizes));
		// Both the advanced and the simple page-size spinners are registered with the same
		// controller.
		setupHelper.addPageSizeSpinner((SpinnerPro)findViewById(IdRes.page_sizes_advanced));
		setupHelper.addPageSizeSpinner((SpinnerPro)findViewById(IdRes.page_sizes_simple));
		setupHelper.setApplyButton(getButton(DialogInterface.BUTTON_POSITIVE));
		setupHelper.updateControls();
		setupHelper.resumeNotifications();
	}

	/**
	 * A listener for the page setup dialog.
	 */
	public interface PageSetupListener
	{
		/**
		 * Indicates that the modifications from the dialog should be applied to the document.
		 */
		void applyProperties(ElementProperties properties);
	}
}
