/*
 * Keeps a page-setup form (size pickers, margin pickers, an orientation radio group, page-size and
 * margin preset spinners and a PageSetupView preview) in step with one shared set of page width,
 * height and four margin values. Values come in through applyProperties, picker and spinner
 * callbacks, radio checks and drag callbacks from the view, and every path runs through the
 * clamping setters, which push the result back to the pickers and the view. A value of -1 means
 * unknown or empty throughout, and presets are matched against the current values with a
 * locale-based tolerance; an unmatched value is placed in a single custom preset that is appended
 * to the spinner list once. The notificationsSuppressed flag stops callbacks fired by the
 * controller's own widget updates from running the input logic again. pageSetupView must be set
 * before any setter is given a known value, because each setter ends by drawing to it.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import com.fenlerel.android.ui.SpinnerPro;
import com.fenlerel.customUi.PageSetupView;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.widgets.NumberPicker;
import com.fenlerel.widgets.NumberPicker.Changer;
import com.fenlerel.widgets.NumberPicker.Formatter;
import com.fenlerel.widgets.NumberPicker.OnChangeListener;
import com.fenlerel.widgets.NumberPickerFormats;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Controls the behavior of the PageSetupView and the backing form widgets.
 * Widgets that display the current values:
 * -pageWidth picker -> pageWidth
 * -pageHeight picker -> pageHeight
 * -orientation radioGroup -> isPortrait
 * -marginsPresetSpinner -> topMargin, rightMargin, bottomMargin, leftMargin
 * User input flow:
 * View -> Controller -> Validations -> Page, Presets
 * Property ids: 302 page height, 303 page width, 304 top margin,
 * 305 bottom margin, 306 left margin, 307 right margin.
 */
public class PageSetupController implements OnItemSelectedListener,
		OnCheckedChangeListener, PageSetupView.PageSetupController,
		PageSetupView.PageSetupListener, OnChangeListener {
	/**
	 * Class-wide fallbacks for reads that find no property; every constructor call replaces them
	 * with the values of SectionProperties.defaultSection, keeping the old value only where that
	 * section lacks the id.
	 */
	private static int defaultPageWidth = 11906;
	private static int defaultPageHeight = 16838;
	private static int defaultLeftMargin = 1417;
	private static int defaultRightMargin = 1417;
	private static int defaultTopMargin = 1417;
	private static int defaultBottomMargin = 1417;
	private Context context;
	private RadioGroup orientationGroup;
	private View touchView;
	private NumberPicker widthPicker, heightPicker, topMarginPicker, leftMarginPicker, rightMarginPicker, bottomMarginPicker;
	private SpinnerPro marginPresetSpinner;
	private ArrayList<SpinnerPro> pageSizeSpinners;
	private int landscapeRadioId, portraitRadioId;
	/**
	 * Compares the whole locale string, so "en_US" gives true and "en_GB" gives false; it picks
	 * the unit scale used for the preset-matching tolerance.
	 */
	private boolean isUsLocale = Locale.getDefault().toString().endsWith("_US");
	/**
	 * Scaled in the match methods to 0.1 × 1440 = 144 with a US locale, or 0.1 × 1440/2.54 ≈ 56.7
	 * otherwise.
	 */
	private float tolerance = .1f;
	private PageSetupView pageSetupView;
	/**
	 * Current form values, shared by every setter and callback; -1 marks a value that is unknown
	 * or that the user left empty.
	 */
	private int leftMargin = defaultLeftMargin, bottomMargin = defaultBottomMargin, rightMargin = defaultRightMargin, topMargin = defaultTopMargin;
	private int pageWidth = defaultPageWidth, pageHeight = defaultPageHeight;
	/**
	 * Used only by the margin setters in place of a page dimension that is -1, so margin limits
	 * can still be computed; both stay 0 until applyProperties sees a missing width or height.
	 */
	private int fallbackPageHeight = 0, fallbackPageWidth = 0;
	/**
	 * The custom flags make sure each custom preset enters its list at most once, however often
	 * values stop matching a preset.
	 */
	private boolean customMarginAdded, customPageSizeAdded, isPortrait = true;
	private PresetItem customMarginPreset, customPageSizePreset;
	private Formatter valueFormatter;
	private Changer valueChanger;
	/**
	 * Starts true, so picker, radio and spinner callbacks are ignored until resumeNotifications is
	 * called.
	 */
	private boolean notificationsSuppressed = true;
	// bottom, top, left, right margins, page height, page width
	public static final int[] propertyIds = {
		305,
		304,
		306,
		307,
		302,
		303
	};
	/**
	 * These lists back the adapters directly, so appending a custom preset here also grows the
	 * adapter count read in updateControls and onValueChanged.
	 */
	private ArrayList<PresetItem> marginPresets = new ArrayList<PresetItem>();
	private ArrayList<PresetItem> pageSizePresets = new ArrayList<PresetItem>();
	private ArrayAdapter<PresetItem> pageSizeAdapter, marginAdapter;
	/**
	 * A labelled preset whose properties hold the page size or margin values it stands for;
	 * toString gives the label the spinner shows.
	 */
	private class PresetItem{
		String label;
		SectionProperties properties;
		PresetItem(Context ctx, int resId, SectionProperties p){
			label = ctx.getResources().getString(resId);
			properties = p;
		}
		@Override
		public String toString(){
			return label;
		}
		/**
		 * Two presets are equal when their labels match, whatever their properties hold.
		 */
		@Override
		public boolean equals(Object o){
			if (o instanceof PresetItem)
				return label.equals(((PresetItem)o).label);
			else
				return super.equals(o);
		}
	}
	/**
	 * Builds the fixed preset lists and their adapters, plus one custom preset per list that is
	 * only appended when current values match no fixed preset.
	 */
	public PageSetupController(Context c){
		context = c;
		// Each custom preset gets its own copy of the default section, so writing values into it
		// later leaves defaultSection unchanged.
		SectionProperties p = new SectionProperties();
		SectionProperties.defaultSection.copyTo(p);
		customMarginPreset = new PresetItem(context, StringIds.custom, p);
		marginPresets.add(new PresetItem(context, StringIds.normal, SectionProperties.marginsStandard));
		marginPresets.add(new PresetItem(context, StringIds.narrow, SectionProperties.marginsNarrow));
		marginPresets.add(new PresetItem(context, StringIds.moderate, SectionProperties.marginsModerate));
		marginPresets.add(new PresetItem(context, StringIds.wide, SectionProperties.marginsWide));
		customMarginAdded = false;
		p = new SectionProperties();
		SectionProperties.defaultSection.copyTo(p);
		customPageSizePreset = new PresetItem(context, StringIds.custom, p);
		pageSizePresets.add(new PresetItem(context, StringIds.a3, SectionProperties.pageSizeA3));
		pageSizePresets.add(new PresetItem(context, StringIds.a4, SectionProperties.pageSizeA4));
		pageSizePresets.add(new PresetItem(context, StringIds.a5, SectionProperties.pageSizeA5));
		pageSizePresets.add(new PresetItem(context, StringIds.b4_jis, SectionProperties.pageSizeB4));
		pageSizePresets.add(new PresetItem(context, StringIds.b5_jis, SectionProperties.pageSizeB5));
		pageSizePresets.add(new PresetItem(context, StringIds.letter, SectionProperties.pageSizeLetter));
		pageSizePresets.add(new PresetItem(context, StringIds.tabloid, SectionProperties.pageSizeTabloid));
		pageSizePresets.add(new PresetItem(context, StringIds.legal, SectionProperties.pageSizeLegal));
		pageSizePresets.add(new PresetItem(context, StringIds.statement, SectionProperties.pageSizeB6));
		pageSizePresets.add(new PresetItem(context, StringIds.executive, SectionProperties.pageSizeExecutive));
		pageSizePresets.add(new PresetItem(context, StringIds.folio, SectionProperties.pageSizeA4Landscape));
		pageSizePresets.add(new PresetItem(context, StringIds.quarto, SectionProperties.pageSizeFolio));
		customPageSizeAdded = false;
		pageSizeSpinners = new ArrayList<SpinnerPro>();
		// init adapters
		pageSizeAdapter = new ArrayAdapter<PresetItem>(context, android.R.layout.simple_spinner_item, pageSizePresets);
		pageSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		marginAdapter = new ArrayAdapter<PresetItem>(context, android.R.layout.simple_spinner_item, marginPresets);
		marginAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// init defaults
		defaultPageWidth = SectionProperties.defaultSection.getIntProperty(303, defaultPageWidth);
		defaultPageHeight = SectionProperties.defaultSection.getIntProperty(302, defaultPageHeight);
		defaultBottomMargin = SectionProperties.defaultSection.getIntProperty(305, defaultBottomMargin);
		defaultTopMargin = SectionProperties.defaultSection.getIntProperty(304, defaultTopMargin);
		defaultRightMargin = SectionProperties.defaultSection.getIntProperty(307, defaultRightMargin);
		defaultLeftMargin = SectionProperties.defaultSection.getIntProperty(306, defaultLeftMargin);
		// The same formatter is given to every picker and used by formatValue, so picker text and
		// view labels share one format.
		valueFormatter = NumberPickerFormats.createFormatter(1, context);
		valueChanger = NumberPickerFormats.createChanger(1);
	}
	/**
	 * Loads the six values from a section, storing -1 for any id the section lacks, and sets up
	 * touchView depending on whether all six are known; setTouchView must be called first.
	 */
	public void applyProperties(ElementProperties properties, ElementProperties defaults) {
		// bind the properties to the ui
		pageWidth = properties.getIntProperty(303, -1);
		pageHeight = properties.getIntProperty(302, -1);
		bottomMargin = properties.getIntProperty(305, -1);
		topMargin = properties.getIntProperty(304, -1);
		rightMargin = properties.getIntProperty(307, -1);
		leftMargin = properties.getIntProperty(306, -1);
		// A missing width or height takes its fallback from the defaults argument, so the margin
		// setters still have a page size to limit against.
		if(pageWidth==-1){
			fallbackPageWidth = defaults.getIntProperty(303, defaultPageWidth);
		}
		if(pageHeight==-1){
			fallbackPageHeight = defaults.getIntProperty(302, defaultPageHeight);
		}
		// With every value known, the touch view is clicked straight away.
		if (pageWidth != -1 && pageHeight != -1 && bottomMargin != -1 && topMargin != -1 && rightMargin != -1 && leftMargin != -1){
			touchView.performClick();
		}else{
			// Otherwise a touch listener checks the six fields again on each touch, so values
			// later filled in through the pickers make the view usable again.
			touchView.setClickable(false);
			touchView.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	boolean retVal = false;
	        		if(
						pageWidth != -1 &&
						pageHeight != -1 &&
						bottomMargin != -1 &&
						topMargin != -1 && 
						rightMargin != -1 && 
						leftMargin != -1
	        		){
	        			touchView.setClickable(true);
	        		}else{
	        			touchView.setClickable(false);
	        			// The toast is shown only on ACTION_DOWN, so one gesture gives one message
	        			// rather than one per move event.
	        			if(event.getActionMasked() == MotionEvent.ACTION_DOWN)
	        				Toast.makeText(context, context.getResources().getString(StringIds.simple_page_setup_not_available), Toast.LENGTH_LONG).show();
	        			// Returning true consumes the touch while values are missing; once all are
	        			// known the listener returns false and the view handles the event as
	        			// usual.
	        			retVal = true;
	        		}
	            	return retVal;
	            }
	        });
		}
	}
	/**
	 * Pushes the stored values to the orientation group and both preset spinners, picking or
	 * creating the matching preset, then redraws the preview; orientationGroup,
	 * marginPresetSpinner and pageSetupView must already be set.
	 */
	public void updateControls(){
		// bind the ui to the properties
		int size;
		if(pageWidth!=-1 && pageHeight!=-1){
			// Orientation comes only from the dimensions: width 11906 and height 16838 gives
			// isPortrait true, and equal sides give false.
			isPortrait = pageWidth < pageHeight;
			orientationGroup.setOnCheckedChangeListener(null); // suppress
			orientationGroup.check(isPortrait ? landscapeRadioId : portraitRadioId);
			orientationGroup.setOnCheckedChangeListener(this);
		}else{
			orientationGroup.clearCheck();
		}
		// Starts at the last index, which is the custom preset once it has been appended.
		int selectedPos = pageSizeAdapter.getCount()-1;
		boolean addCustom = true;
		size = pageSizeAdapter.getCount();
		for(int i=0;i<size;i++){
			if(matchesPageSizePreset(pageSizeAdapter.getItem(i).properties, pageWidth, pageHeight, isPortrait)){
				addCustom = false;
				selectedPos = i;
				break;
			}
		}
		// No fixed preset matched, so the current size goes into the custom preset, unless width
		// or height is unknown, in which case the custom preset keeps its previous size.
		if(addCustom){
			if(pageWidth!=-1 && pageHeight!=-1){
				// The custom preset stores size in portrait form: in landscape the larger width
				// goes into the height id, the same way the fixed presets hold their sizes.
				if(isPortrait){
					customPageSizePreset.properties.putProperty(302, IntProperty.create(pageHeight));
					customPageSizePreset.properties.putProperty(303, IntProperty.create(pageWidth));
				}else{
					customPageSizePreset.properties.putProperty(302, IntProperty.create(pageWidth));
					customPageSizePreset.properties.putProperty(303, IntProperty.create(pageHeight));
				}
			}
			// Appended only the first time; later mismatches reuse the same entry at the end of
			// the list.
			if(!customPageSizeAdded){
				pageSizePresets.add(customPageSizePreset);
				customPageSizeAdded = true;
				selectedPos = pageSizePresets.size()-1;
			}
		}
        // Every registered page-size spinner shows the same index, since they share one adapter.
        for(SpinnerPro s: pageSizeSpinners){
        	s.setSelectionWONotify(selectedPos);
        }
		// bind the margin preset spinner
		selectedPos = marginAdapter.getCount()-1;
		addCustom = true;
		size = marginAdapter.getCount();
		for(int i=0;i<size;i++){
			if(matchesMarginPreset(marginAdapter.getItem(i).properties, topMargin, rightMargin, bottomMargin, leftMargin, isPortrait)){
				addCustom = false;
				selectedPos = i;
				break;
			}
		}
		// Custom margins are written only when all four are known; otherwise the custom preset
		// keeps its last margins but is still selected.
		if(addCustom){
			if(topMargin!=-1 && 
					rightMargin!=-1 && 
					leftMargin!=-1 &&
					bottomMargin!=-1
			){
				customMarginPreset.properties.putProperty(304, IntProperty.create(topMargin));
				customMarginPreset.properties.putProperty(307, IntProperty.create(rightMargin));
				customMarginPreset.properties.putProperty(305, IntProperty.create(bottomMargin));
				customMarginPreset.properties.putProperty(306, IntProperty.create(leftMargin));
			}
			if(!customMarginAdded){
				marginPresets.add(customMarginPreset);
				customMarginAdded = true;
				selectedPos = marginPresets.size()-1;
			}
		}
		// Requires setMarginPresetSpinner to have been called before this method.
		marginPresetSpinner.setSelectionWONotify(selectedPos);
		pageSetupView.invalidate();
	}
	/**
	 * Must be called once setup is done, or every user change in the pickers, radio group and
	 * spinners is ignored.
	 */
	public void resumeNotifications(){
		notificationsSuppressed = false;
	}
	public void suppressNotifications(){
		notificationsSuppressed = true;
	}
	/**
	 * Several spinners can share the page-size adapter; onItemSelected keeps their selections
	 * equal.
	 */
	public void addPageSizeSpinner(SpinnerPro spinner){
		pageSizeSpinners.add(spinner);
		spinner.setAdapter(pageSizeAdapter);
        spinner.setOnItemSelectedListener(this);
	}
	public void setMarginPresetSpinner(SpinnerPro spinner) {
		marginPresetSpinner = spinner;
		marginPresetSpinner.setAdapter(marginAdapter);
		marginPresetSpinner.setOnItemSelectedListener(this);
	}
	/**
	 * Registers the controller with the view and draws the current size and margins right away,
	 * including any -1 placeholders.
	 */
	public void setPageSetupView(PageSetupView pageSetupView) {
		this.pageSetupView = pageSetupView;
		this.pageSetupView.setPageSetupController(this);
		// apply all properties to the view
		applyPageSize();
		applyMargins();
        this.pageSetupView.invalidate();
        this.pageSetupView.setOnCustomStateListener(this);
	}
	/**
	 * Set the group and immediately apply the ui bindings on it
	 */
	public void setOrientationGroup(RadioGroup group, int landscapeId, int portraitId){
		// Checks the radio that matches the stored dimensions with the listener off, then always
		// reattaches the listener, even after clearCheck for unknown sizes.
		orientationGroup = group;
		landscapeRadioId = landscapeId;
		portraitRadioId = portraitId;
		if(pageWidth != -1 && pageHeight != -1){
			isPortrait = pageWidth < pageHeight;
			orientationGroup.setOnCheckedChangeListener(null); // suppress
			orientationGroup.check(isPortrait ? landscapeRadioId : portraitRadioId);
		}else{
			orientationGroup.clearCheck();
		}
		orientationGroup.setOnCheckedChangeListener(this);
	}
	/**
	 * Each picker setter attaches listeners, formatter and changer first, then pushes the stored
	 * value through the clamping setter, which also sets the picker's range.
	 */
	public void setWidthPicker(NumberPicker pickerView){
		widthPicker = pickerView;
		configurePicker(widthPicker);
		// set the property value
		setPageWidth(pageWidth);
	}
	public void setHeightPicker(NumberPicker pickerView){
		heightPicker = pickerView;
		configurePicker(heightPicker);
		// set the property value
		setPageHeight(pageHeight);
	}
	public void setTopMarginPicker(NumberPicker pickerView){
		topMarginPicker = pickerView;
		configurePicker(topMarginPicker);
		// set the property value
		setTopMargin(topMargin);
	}
	public void setLeftMarginPicker(NumberPicker pickerView){
		leftMarginPicker = pickerView;
		configurePicker(leftMarginPicker);
		// set the property value
		setLeftMargin(leftMargin);
	}
	public void setRightMarginPicker(NumberPicker pickerView){
		rightMarginPicker = pickerView;
		configurePicker(rightMarginPicker);
		// set the property value
		setRightMargin(rightMargin);
	}
	public void setBottomMarginPicker(NumberPicker pickerView){
		bottomMarginPicker = pickerView;
		configurePicker(bottomMarginPicker);
		// set the property value
		setBottomMargin(bottomMargin);
	}
	/**
	 * The controller is the change listener of every picker, and onValueChanged tells them apart
	 * by identity.
	 */
	private void configurePicker(NumberPicker pickerView){
		pickerView.setOnChangeListener(this);
		pickerView.setFormatter(valueFormatter);
		pickerView.setChanger(valueChanger);
	}
	private Button applyButton;
	/**
	 * Enables the apply button only when none of the six pickers is empty; all six pickers must be
	 * set once a button has been given.
	 */
	public void updateApplyButton(){
		if(applyButton!=null)
			applyButton.setEnabled(
				!widthPicker.isEmpty() &&
				!heightPicker.isEmpty() &&
				!topMarginPicker.isEmpty() &&
				!leftMarginPicker.isEmpty() &&
				!rightMarginPicker.isEmpty() &&
				!bottomMarginPicker.isEmpty()
		);
	}
	/**
	 * Handles an edit in one picker: stores the value through the matching setter, then, for a
	 * known value, reselects the size or margin preset and may correct the orientation radio.
	 */
	public void onValueChanged(NumberPicker picker, int oldVal, boolean oldWasEmpty, int newVal, boolean newIsEmpty) {
		// Runs before the suppression check, so the apply button follows empty pickers even while
		// the controller updates them itself.
		updateApplyButton();
		if(notificationsSuppressed)
			return;
		// An empty picker is stored as -1, the same marker used for unknown values.
		if(newIsEmpty){
			newVal = -1;
		}
		boolean needToUpdatePageSize = false, needToUpdateMargins = false;
		// Pickers are told apart by identity; a picker that is not registered changes nothing and
		// sets neither update flag.
		if(picker == widthPicker){
			setPageWidth(newVal);
			needToUpdatePageSize = true;
		}else if(picker == heightPicker){
			setPageHeight(newVal);
			needToUpdatePageSize = true;
		}else if(picker == topMarginPicker){
			setTopMargin(newVal);
			needToUpdateMargins = true;
		}else if(picker == leftMarginPicker){
			setLeftMargin(newVal);
			needToUpdateMargins = true;
		}else if(picker == rightMarginPicker){
			setRightMargin(newVal);
			needToUpdateMargins = true;
		}else if(picker == bottomMarginPicker){
			setBottomMargin(newVal);
			needToUpdateMargins = true;
		}
		// Tests the incoming value, not the stored one, so a value the setter clamped stays
		// eligible for preset matching.
		if(newVal==-1){
			needToUpdateMargins = false;
			needToUpdatePageSize = false;
		}
		if(needToUpdatePageSize){
            // check to see what preset this is under the new settings
			int selectedPos = pageSizeAdapter.getCount()-1;
			// Same preset search and portrait-form custom entry as updateControls, but only a
			// known value reaches here.
			boolean addCustom = true;
			int size = pageSizeAdapter.getCount();
			for(int i=0;i<size;i++){
				if(matchesPageSizePreset(pageSizeAdapter.getItem(i).properties, pageWidth, pageHeight, isPortrait)){
					addCustom = false;
					selectedPos = i;
					break;
				}
			}
			if(addCustom){
				// onValueChanged stores width and height in portrait form, with the same swap
				// used in updateControls.
				if(isPortrait){
					customPageSizePreset.properties.putProperty(302, IntProperty.create(pageHeight));
					customPageSizePreset.properties.putProperty(303, IntProperty.create(pageWidth));
				}else{
					customPageSizePreset.properties.putProperty(302, IntProperty.create(pageWidth));
					customPageSizePreset.properties.putProperty(303, IntProperty.create(pageHeight));
				}
				// Appended only once; after that the custom entry at the end is reused.
				if(!customPageSizeAdded){
					pageSizePresets.add(customPageSizePreset);
					customPageSizeAdded = true;
					selectedPos = pageSizePresets.size()-1;
				}
			}
            for(SpinnerPro s: pageSizeSpinners){
            	s.setSelectionWONotify(selectedPos);
            }
	        // Re-checks the radio with the listener off when the new dimensions imply a different
	        // orientation or nothing is checked; e.g. width 20000 with height 16838 in portrait
	        // flips isPortrait to false.
	        if(
					pageWidth != -1 && 
					pageHeight != -1 && (
					isPortrait != (pageWidth < pageHeight) || 
					orientationGroup.getCheckedRadioButtonId() == View.NO_ID) && 
					orientationGroup != null
	        ){
				orientationGroup.setOnCheckedChangeListener(null); // suppress
				isPortrait = pageWidth < pageHeight;
				orientationGroup.check(isPortrait ? landscapeRadioId : portraitRadioId);
				orientationGroup.setOnCheckedChangeListener(this);
	        }
		}
		if (needToUpdateMargins) {
			// check to see what preset this is under the new settings
			updateMarginPresetSelection();
		}
	}
	/**
	 * Selects the margin preset that matches the current margins, or writes them into the custom
	 * preset, appending it once; unlike updateControls it writes even -1 values.
	 */
	private void updateMarginPresetSelection(){
		int selectedPos = marginAdapter.getCount()-1;
		boolean addCustom = true;
		int size = marginAdapter.getCount();
		for (int i=0;i<size;i++) {
			if (matchesMarginPreset(marginAdapter.getItem(i).properties, topMargin, rightMargin, bottomMargin, leftMargin, isPortrait)) {
				addCustom = false;
				selectedPos = i;
				break;
			}
		}
		if (addCustom) {
			// Margins are stored as they are, without the landscape rotation used in
			// matchesMarginPreset.
			customMarginPreset.properties.putProperty(304, IntProperty.create(topMargin));
			customMarginPreset.properties.putProperty(307, IntProperty.create(rightMargin));
			customMarginPreset.properties.putProperty(305, IntProperty.create(bottomMargin));
			customMarginPreset.properties.putProperty(306, IntProperty.create(leftMargin));
			if(!customMarginAdded){
				marginPresets.add(customMarginPreset);
				customMarginAdded = true;
				selectedPos = marginPresets.size()-1;
			}
		}
		// The null check lets this run from view drag callbacks before the margin spinner exists.
		if (marginPresetSpinner != null)
			marginPresetSpinner.setSelectionWONotify(selectedPos);
	}
	/**
	 * Strict comparison: with a tolerance of 144, 1417 and 1500 differ by 83 and match, while a
	 * difference of exactly 144 does not.
	 */
	private boolean isWithinTolerance(int first, int second, float tolerance){
		return Math.abs(first-second) < tolerance;
	}

	/**
	 * Compares a preset's four margins with the given ones within one tolerance; a missing id in
	 * the preset is read as the class default.
	 */
	private boolean matchesMarginPreset(SectionProperties p, int top, int right, int bottom, int left, boolean isPortrait){
		int propTopMargin = p.getIntProperty(304, defaultTopMargin);
		int propRightMargin = p.getIntProperty(307, defaultRightMargin);
		int propBottomMargin = p.getIntProperty(305, defaultBottomMargin);
		int propLeftMargin = p.getIntProperty(306, defaultLeftMargin);
		// Gives tolerance1 = 144 with a US locale and about 56.7 otherwise, the same scale as the
		// page-size check.
		float alfa = (isUsLocale ? (float)1440 : (float)1440/(float)2.54);
		float tolerance1 = alfa * tolerance;
		// In landscape each preset side is compared with the side one step around the page, the
		// rotation switchToLandscape applies, so a preset top of 1000 is checked against the
		// current right margin.
		if (isPortrait){
			return 
				isWithinTolerance(propTopMargin, top, tolerance1)
				&&
				isWithinTolerance(propRightMargin, right, tolerance1)
				&&
				isWithinTolerance(propBottomMargin, bottom, tolerance1)
				&&
				isWithinTolerance(propLeftMargin, left, tolerance1)
			;
		} else {
			// the margins are rotated by one side in landscape
			return
				isWithinTolerance(propTopMargin, right, tolerance1)
				&&
				isWithinTolerance(propRightMargin, bottom, tolerance1)
				&&
				isWithinTolerance(propBottomMargin, left, tolerance1)
				&&
				isWithinTolerance(propLeftMargin, top, tolerance1)
			;
		}
	}
	/**
	 * Compares a preset size, read with the class defaults as fallbacks, with the given width and
	 * height within the locale tolerance.
	 */
	private boolean matchesPageSizePreset(SectionProperties p, int width, int height, boolean isPortrait){
		int propWidth = p.getIntProperty(303, defaultPageWidth);
		int propHeight = p.getIntProperty(302, defaultPageHeight);
		float alfa = (isUsLocale ? 1440 : 1440/(float)2.54);
		float tolerance1 = alfa * tolerance;
		if(isPortrait){
			return 
				isWithinTolerance(propWidth, width, tolerance1)
				&&
				isWithinTolerance(propHeight, height, tolerance1)
			;
		}else{
			// Presets hold portrait sizes, so in landscape the current width is checked against
			// the preset height and the height against the preset width.
			return
				isWithinTolerance(propHeight, width, tolerance1)
				&&
				isWithinTolerance(propWidth, height, tolerance1)
			;
		}
	}
	/**
	 * Rotates the stored margins one side (right takes the old top, top the old left, left the old
	 * bottom, bottom the old right), swaps width and height and toggles isPortrait.
	 */
	private void switchToLandscape(){
		// The listener is detached so the check below does not call onCheckedChanged and rotate a
		// second time.
		orientationGroup.setOnCheckedChangeListener(null);
		// swap the margins, sizes, etc
		int s;
		s = rightMargin;
		rightMargin = topMargin;
		topMargin = leftMargin;
		leftMargin = bottomMargin;
		bottomMargin = s;
		s = pageHeight;
		pageHeight = pageWidth;
		pageWidth = s;
		// Toggles whatever the current flag is, so two calls in a row rotate twice.
		isPortrait = !isPortrait;
		// implement all these changes
		orientationGroup.check(isPortrait ? landscapeRadioId : portraitRadioId);
		orientationGroup.setOnCheckedChangeListener(this);
		// Pushes the rotated values through the clamping setters so pickers, their ranges and the
		// preview follow.
		refreshAllPickers();
	}
	/**
	 * Undoes the rotation of switchToLandscape: top takes the old right, right the old bottom,
	 * bottom the old left, left the old top, and width and height swap.
	 */
	private void switchToPortrait(){
		orientationGroup.setOnCheckedChangeListener(null);
		// swap the margins, sizes, etc
		int s;
		s = topMargin;
		topMargin = rightMargin;
		rightMargin = bottomMargin;
		bottomMargin = leftMargin;
		leftMargin = s;
		s = pageHeight;
		pageHeight = pageWidth;
		pageWidth = s;
		isPortrait = !isPortrait;
		// implement all these changes
		orientationGroup.check(isPortrait ? landscapeRadioId : portraitRadioId);
		orientationGroup.setOnCheckedChangeListener(this);
		refreshAllPickers();
	}
	/**
	 * Width and height go first, so the margin setters that follow clamp against the new page
	 * size.
	 */
	private void refreshAllPickers(){
		setPageWidth(pageWidth);
		setPageHeight(pageHeight);
		setTopMargin(topMargin);
		setLeftMargin(leftMargin);
		setRightMargin(rightMargin);
		setBottomMargin(bottomMargin);
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ignores radio changes until notifications resume; the controller's own checks also run
		// with the listener detached.
		if(notificationsSuppressed)
			return;
		if(group == orientationGroup){
			if(checkedId == portraitRadioId){
				switchToPortrait();
			}else if(checkedId == landscapeRadioId){
				switchToLandscape();
			}
		}
	}
	@Override
	public void onItemSelected(AdapterView<?> spinner, View arg1, int selectedIndex, long arg3) {
		// Applies a chosen preset, keeping notifications off meanwhile so setter updates of the
		// pickers do not re-enter onValueChanged.
		if(notificationsSuppressed)
			return;
		// Notifications must have been on to get past the check above, so turning them back on at
		// the end restores the earlier state.
		suppressNotifications();
		if(spinner == marginPresetSpinner){
			PresetItem item = marginAdapter.getItem(selectedIndex);
			rightMargin = item.properties.getIntProperty(307, defaultRightMargin);
			topMargin = item.properties.getIntProperty(304, defaultTopMargin);
			leftMargin = item.properties.getIntProperty(306, defaultLeftMargin);
			bottomMargin = item.properties.getIntProperty(305, defaultBottomMargin);
			setTopMargin(topMargin);
			setLeftMargin(leftMargin);
			setRightMargin(rightMargin);
			setBottomMargin(bottomMargin);
		}else{
			// Only the spinner that fired applies its preset; the other page-size spinners just
			// copy its index.
			for(SpinnerPro s: pageSizeSpinners){
				if(spinner == s){
					PresetItem item = pageSizeAdapter.getItem(selectedIndex);
					if(isPortrait){
						pageHeight = item.properties.getIntProperty(302, defaultPageHeight);
						pageWidth = item.properties.getIntProperty(303, defaultPageWidth);
					}else{
						// In landscape a preset's height becomes the width, so choosing a preset
						// keeps the page landscape.
						pageWidth = item.properties.getIntProperty(302, defaultPageHeight);
						pageHeight = item.properties.getIntProperty(303, defaultPageWidth);
					}
					setPageHeight(pageHeight);
					setPageWidth(pageWidth);
					// The radio is corrected only when the new size implies another orientation
					// than isPortrait or nothing is checked.
					if(
							pageWidth != -1 && 
							pageHeight != -1 && (
							isPortrait != (pageWidth < pageHeight) || 
							orientationGroup.getCheckedRadioButtonId() == View.NO_ID)
					){
						orientationGroup.setOnCheckedChangeListener(null);
						isPortrait = pageWidth < pageHeight;
						orientationGroup.check(isPortrait ? landscapeRadioId : portraitRadioId);
						orientationGroup.setOnCheckedChangeListener(this);
					}
				}else{
					// Copies the index to the other page-size spinners so all show the same
					// preset.
					s.setSelectionWONotify(selectedIndex);
				}
			}
		}
		resumeNotifications();
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	/**
	 * Raw stored values, which can be -1 when unknown or empty.
	 */
	public int getPageWidth2() {
		return pageWidth;
	}
	public int getPageHeight2() {
		return pageHeight;
	}
	public int getBottomMargin2() {
		return bottomMargin;
	}
	public int getTopMargin2() {
		return topMargin;
	}
	public int getLeftMargin2() {
		return leftMargin;
	}
	public int getRightMargin2() {
		return rightMargin;
	}
	/**
	 * Page width minus 720; a width of 11906 gives 11186, and an unknown width of -1 gives -721.
	 */
	public int getMaxRightMargin() {
		return pageWidth - 720;
	}
	/**
	 * Returns the stored height as is, -1 included.
	 */
	public int getMaxBottomMargin() {
		return pageHeight;
	}
	/**
	 * Stores the height, lifts known values below 720 to 720, updates the picker and, when a
	 * height is known, re-clamps the top and bottom margins; returns the stored value.
	 */
	public int setPageHeight(int sec_pageHeight) {
		// Saves the flag so the picker updates below cause no input handling, and restores it
		// before returning so nested setter calls keep the caller's state.
		boolean resumeNotifications = notificationsSuppressed;
		notificationsSuppressed = true;
		pageHeight = sec_pageHeight;
		// -1 is let through unchanged so an empty height stays empty instead of becoming 720.
		if(pageHeight!=-1 && pageHeight<720) {
			pageHeight = 720;
		}
		if (heightPicker != null){
			// pageHeight can't get outside of the maximum-inches interval
			// adjust top and bottom margins if needed
			heightPicker.setCurrent(pageHeight);
			if(pageHeight==-1){
				heightPicker.setEmpty();
			}else{
				// When both margins no longer fit they are cleared together: height 5000 with top
				// 3000 and bottom 2500 gives 5500 > 5000, so both become -1 and their pickers are
				// emptied.
				if (topMargin + bottomMargin > pageHeight) {
					topMargin = -1;
					bottomMargin = -1;
				}
				setTopMargin(topMargin);
				setBottomMargin(bottomMargin);
			}
			heightPicker.setRange(720, 31680);
		}
		// A -1 height is not sent to the preview.
		if(pageHeight!=-1)
			applyPageSize();
		notificationsSuppressed = resumeNotifications;
		return pageHeight;
	}
	/**
	 * Same flow as setPageHeight for width, with a lower limit of 862; left and right margins plus
	 * 720 must fit inside the width or both are cleared.
	 */
	public int setPageWidth(int sec_pageWidth) {
		boolean resumeNotifications = notificationsSuppressed;
		notificationsSuppressed = true;
		// save pageWidth value
		pageWidth = sec_pageWidth;
		// -1 passes through, so an empty width stays empty rather than becoming 862.
		if(pageWidth!=-1 && pageWidth<862) {
			pageWidth = 862;
		}
		if (widthPicker != null){
			// pageWidth can't get outside of the maximum-inches interval
			// adjust left and right margins if needed
			widthPicker.setCurrent(pageWidth);
			if(pageWidth==-1){
				widthPicker.setEmpty();
			}else{
				// Example: width 3000 with left 1417 and right 1417 gives 1417 + 1417 + 720 = 3554
				// > 3000, so both margins become -1.
				if(leftMargin + rightMargin + 720 > pageWidth){
					leftMargin = -1;
					rightMargin = -1;
				}
				setLeftMargin(leftMargin);
				setRightMargin(rightMargin);
			}
			widthPicker.setRange(862, 31680);
		}
		if(pageWidth!=-1)
			applyPageSize();
		notificationsSuppressed = resumeNotifications;
		return pageWidth;
	}
	// do the math for the margins here
	public int setLeftMargin(int value) {
		// Clamps the left margin to between 71 and the width minus 720 minus the right margin,
		// then updates both horizontal pickers' ranges and the preview; returns the stored value.
		boolean resumeNotifications = notificationsSuppressed;
		notificationsSuppressed = true;
		leftMargin = value;
		// An unknown width falls back to fallbackPageWidth and an unknown right margin counts as
		// 71, so the limit can always be computed.
		int optimisedPageWidth = (pageWidth==-1?fallbackPageWidth:pageWidth);
		int optimisedRightMargin = (rightMargin==-1?71:rightMargin);
		// Example: width 11906 and right 1417 give a maximum of 11906 - 720 - 1417 = 9769.
		int maxLeftMargin = optimisedPageWidth - 720 - optimisedRightMargin;
		if(leftMargin!=-1){
			if(leftMargin<71)
				leftMargin = 71;
			if(leftMargin>maxLeftMargin)
				leftMargin = maxLeftMargin;
			// If the maximum is below 71 the clamp pulls the value below 71 as well, and the
			// margin is cleared; e.g. a fallback width of 0 gives a maximum of -791.
			if(leftMargin<71){
				leftMarginPicker.setCurrent(-1);
				leftMarginPicker.setEmpty();
				leftMargin = -1;
				notificationsSuppressed = resumeNotifications;
				return leftMargin;
			}
		}
		if(leftMarginPicker != null){
			leftMarginPicker.setCurrent(leftMargin);
			if(leftMargin==-1){
				leftMarginPicker.setEmpty();
			}
			leftMarginPicker.setRange(71, maxLeftMargin);
			// The two horizontal margins share one width, so changing one narrows the range of the
			// other.
			if(rightMarginPicker != null)
				rightMarginPicker.setRange(71, (optimisedPageWidth-720 - (leftMargin==-1?71:leftMargin)));
		}
		// A -1 margin is not sent to the preview.
		if(leftMargin!=-1)
			applyMargins();
		notificationsSuppressed = resumeNotifications;
		return leftMargin;
	}
	/**
	 * Mirror of setLeftMargin: limited to between 71 and the width minus 720 minus the left
	 * margin, and it resets the left picker's range.
	 */
	public int setRightMargin(int value) {
		boolean resumeNotifications = notificationsSuppressed;
		notificationsSuppressed = true;
		rightMargin = value;
		int optimisedPageWidth = (pageWidth==-1?fallbackPageWidth:pageWidth);
		int optimisedLeftMargin = (leftMargin==-1?71:leftMargin);
		int maxRightMargin = optimisedPageWidth - 720 - optimisedLeftMargin;
		if(rightMargin!=-1){
			if(rightMargin<71)
				rightMargin = 71;
			if(rightMargin>maxRightMargin)
				rightMargin = maxRightMargin;
			if(rightMargin<71){
				rightMarginPicker.setCurrent(-1);
				rightMarginPicker.setEmpty();
				rightMargin = -1;
				notificationsSuppressed = resumeNotifications;
				return rightMargin;
			}
		}
		if(rightMarginPicker != null){
			rightMarginPicker.setCurrent(rightMargin);
			if(rightMargin==-1){
				rightMarginPicker.setEmpty();
			}
			rightMarginPicker.setRange(71, maxRightMargin);
			if(leftMarginPicker != null)
				leftMarginPicker.setRange(71, (optimisedPageWidth-720 - (rightMargin==-1?71:rightMargin)));
		}
		if(rightMargin!=-1)
			applyMargins();
		notificationsSuppressed = resumeNotifications;
		return rightMargin;
	}
	/**
	 * Clamps the bottom margin to between 71 and the height minus the top margin, with an unknown
	 * top counted as 71; no 720 is subtracted in this direction.
	 */
	public int setBottomMargin(int value) {
		boolean resumeNotifications = notificationsSuppressed;
		notificationsSuppressed = true;
		bottomMargin = value;
		int optimisedPageHeight = (pageHeight==-1?fallbackPageHeight:pageHeight);
		int optimisedTopMargin = (topMargin==-1?71:topMargin);
		// Example: height 16838 with top 1417 gives a maximum bottom margin of 15421.
		int maxBottomMargin = optimisedPageHeight - optimisedTopMargin;
		if(bottomMargin!=-1){
			if(bottomMargin<71)
				bottomMargin = 71;
			if(bottomMargin>maxBottomMargin)
				bottomMargin = maxBottomMargin;
			if(bottomMargin<71){
				bottomMarginPicker.setCurrent(-1);
				bottomMarginPicker.setEmpty();
				bottomMargin = -1;
				notificationsSuppressed = resumeNotifications;
				return bottomMargin;
			}
		}
		if(bottomMarginPicker != null){
			bottomMarginPicker.setCurrent(bottomMargin);
			if(bottomMargin==-1){
				bottomMarginPicker.setEmpty();
			}
			bottomMarginPicker.setRange(71, maxBottomMargin);
			if(topMarginPicker != null)
				topMarginPicker.setRange(71, (optimisedPageHeight-(bottomMargin==-1?71:bottomMargin)));
		}
		if(bottomMargin!=-1)
			applyMargins();
		notificationsSuppressed = resumeNotifications;
		return bottomMargin;
	}
	/**
	 * Mirror of setBottomMargin for the top margin, limited by the height minus the bottom margin,
	 * and it resets the bottom picker's range.
	 */
	public int setTopMargin(int value) {
		boolean resumeNotifications = notificationsSuppressed;
		notificationsSuppressed = true;
		topMargin = value;
		int optimisedPageHeight = (pageHeight==-1?fallbackPageHeight:pageHeight);
		int optimisedBottomMargin = (bottomMargin==-1?71:bottomMargin);
		int maxTopMargin = optimisedPageHeight - optimisedBottomMargin;
		if(topMargin!=-1){
			if(topMargin<71)
				topMargin = 71;
			if(topMargin>maxTopMargin)
				topMargin = maxTopMargin;
			if(topMargin<71){
				topMarginPicker.setCurrent(-1);
				topMarginPicker.setEmpty();
				topMargin = -1;
				notificationsSuppressed = resumeNotifications;
				return topMargin;
			}
		}
		if(topMarginPicker != null){
			topMarginPicker.setCurrent(topMargin);
			if(topMargin==-1){
				topMarginPicker.setEmpty();
			}
			topMarginPicker.setRange(71, maxTopMargin);
			if(bottomMarginPicker != null)
				bottomMarginPicker.setRange(71, (optimisedPageHeight-(topMargin==-1?71:topMargin)));
		}
		if(topMargin!=-1)
			applyMargins();
		notificationsSuppressed = resumeNotifications;
		return topMargin;
	}
	/**
	 * Passes the current margins to the preview, -1 values included.
	 */
	public void applyMargins() {
		pageSetupView.setMargins(bottomMargin, topMargin, rightMargin, leftMargin);
	}
	public void applyPageSize() {
		pageSetupView.setPageSize(pageWidth, pageHeight);
	}
	/**
	 * Called when the preview changes a margin: the view's value is read back, clamped through the
	 * setter, which redraws the preview, and the margin preset is reselected.
	 */
	public void onLeftMarginChanged() {
		setLeftMargin(pageSetupView.getLeftMargin());
		updateMarginPresetSelection();
	}
	public void onRightMarginChanged() {
		setRightMargin(pageSetupView.getRightMargin());
		updateMarginPresetSelection();
	}
	public void onBottomMarginChanged() {
		setBottomMargin(pageSetupView.getBottomMargin());
		updateMarginPresetSelection();
	}
	public void onTopMarginChanged() {
		setTopMargin(pageSetupView.getTopMargin());
		updateMarginPresetSelection();
	}
	/**
	 * Counter-clockwise rotation runs switchToPortrait and clockwise runs switchToLandscape; each
	 * toggles isPortrait whatever the current state.
	 */
	public void onRotateCounterClockwise() {
		switchToPortrait();
	}
	public void onRotateClockwise() {
		switchToLandscape();
	}
	/**
	 * Same lower limit that the four margin setters apply.
	 */
	public int getMinMargin() {
		return 71;
	}
	public void setTouchView(View view) {
		touchView = view;
	}
	/**
	 * Uses the pickers' formatter, so the view's labels match the picker text.
	 */
	public String formatValue(int value) {
		return valueFormatter.toString(value);
	}
	/**
	 * updateApplyButton does nothing until a button has been set.
	 */
	public void setApplyButton(Button button) {
		applyButton = button;
	}
}
