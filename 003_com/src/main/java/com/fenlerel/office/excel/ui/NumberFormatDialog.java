/*
 * A dialog for choosing a number format category for a cell style, editing that category's
 * options, and writing the resulting Excel-style pattern back to the style when OK is pressed.
 * onStart classifies the style's current pattern and selects that category. onItemSelected then
 * swaps in the matching options layout, and refreshOptions fills its widgets from the pattern.
 * formatType is the shared state: it equals the category spinner position and picks the branch in
 * refreshOptions, applyFormat and the layout switch. applyFormat reads the widgets, turns the
 * pattern into a format index through the workbook, stores it on the style and hands the style to
 * the listener.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.customUi.ThreeStateCheckBox;
import com.fenlerel.office.R;
import com.fenlerel.widgets.NumberPicker;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.al;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.g;

public class NumberFormatDialog extends AlertDialog implements
		DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener,
		AdapterView.OnItemSelectedListener
{
	/**
	 * Category currently shown, equal to the category spinner position (0 to 9). It starts at -1
	 * so that any first position, including 0, counts as a change in onItemSelected.
	 */
	int formatType = -1;
	an _workbook;
	
	View dialogView;
	/**
	 * The options layout currently attached to optionsLayout. onItemSelected removes it and
	 * inflates a new one on each category change, so the widget getters only find views of the
	 * active category.
	 */
	View optionsView;
	
	g cellStyle;
	
	ExcelChartActionListener listener;

	/**
	 * Choices for the built-in spinner. Index 0 is empty and is selected when the pattern matches
	 * no entry; BuiltInFormatListener ignores it, so the custom text is kept.
	 */
	private static final String[] BUILT_IN_FORMATS = {
		"",
		"General",
		"0",
		"0.00",
		"#,##0",
		"#,##0.00",
		"$#,##0", 
		"$#,##0.00",
		"0%",
		"0.00%",
		"0.00E+00",
		"##0.0E+0",
		"mm/dd/yyyy",
		"dd-mmm-yyyy",
		"dd-mmm",
		"mmm-yy",
		"hh:mm AM/PM",
		"hh:mm:ss AM/PM",
		"hh:mm",
		"hh:mm:ss",
		"mm/dd/yyyy hh:mm",
		"mm:ss",
		"@",
		"[h]:mm:ss"
	};
	
	/**
	 * Copies a non-empty built-in choice into the custom format field, which applyFormat reads for
	 * category 9. It is attached only while category 9 is shown.
	 */
	class BuiltInFormatListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			String formatStr = (String)getBuiltInFormatSpinner().getSelectedItem();
			if (formatStr.length() > 0)
				getCustomFormatEditText().setText(formatStr);
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
	
	/**
	 * Calls hr, hs, ho, hp and hq with false and hn with true on the given style as soon as the
	 * dialog is constructed, before any choice is made.
	 */
	public NumberFormatDialog(ExcelChartActionListener view, Context context, g style, an workbook) {
		super(context);

		cellStyle = style;
		_workbook = workbook;
		listener = view;
		
		cellStyle.hr(false);
		cellStyle.hs(false);
		cellStyle.ho(false);
		cellStyle.hn(true);
		cellStyle.hp(false);
		cellStyle.hq(false);
		
	}
	
	/**
	 * Categories 1, 2, 5 and 6 are the ones whose options include the decimal picker, so only they
	 * need the pattern parsed into a DecimalFormat.
	 */
	private boolean isDecimalType() {
		return (formatType == 1 ||
				formatType == 2 ||
				formatType == 5 ||
				formatType == 6);
	}
	
	private void refreshOptions() {
		String pattern = al.i(cellStyle);
		DecimalFormat decimalFormat = null;
		
		// The formatter is asked for a Format for value 0.0 at index 0 only to obtain the
		// pattern's Java form. If that is not a DecimalFormat, decimalFormat stays null and the
		// setup methods fall back to 0 decimals and an unchecked thousands box.
		if (isDecimalType()) {
			HSSFDataFormatter formatter = new HSSFDataFormatter();
			Format format = formatter.a(0.0, 0, pattern, true);
			if (format != null && (format instanceof DecimalFormat)) {
				decimalFormat = (DecimalFormat) format;
			}
		}
			
		// Each case fills widgets that exist only in the layout onItemSelected has just inflated
		// for formatType, so this must run after that inflation.
		switch (formatType) {
			case 0:
				showNoOptionsMessage();
				break;
			case 1:
				setupDecimalPicker(decimalFormat);
				setupThousandsCheck(decimalFormat);
				break;
			case 2:
				setupDecimalPicker(decimalFormat);
				populateCurrencySymbols(decimalFormat);
				break;
			case 3:
				selectDatePreset(pattern, true);
				break;
			case 4:
				selectDatePreset(pattern, false);
				break;
			case 5:
			case 6:
				setupDecimalPicker(decimalFormat);
				break;
			case 7:
				showGeneralMessage();
				break;
			case 8:
				selectSpecialPreset(pattern);
				break;
			case 9:
				selectBuiltInFormat(pattern);
				break;
		}
	}

	private void showNoOptionsMessage() {
		TextView textView = getMessageView();
		textView.setText(getContext().getResources().getText(R.string.excelcell_format_no_options));
	}

	private void showGeneralMessage() {
		TextView textView = getMessageView();
		textView.setText(getContext().getResources().getText(R.string.excelcell_format_general));
	}

	/**
	 * Classifies the style's pattern into a category index. An empty or "General" pattern gives 0,
	 * and "@" gives 7; otherwise the formatter's Format decides. A DecimalFormat gives 2 for "$",
	 * 5 for "%", 6 for "E" or "e", and otherwise the default 1, so "#,##0.00" yields 1 and
	 * "0.00E+00" yields 6. A DateFormat gives 3 when the pattern holds d or y in either case, else
	 * 4, so "m/d/yy h:mm" counts as a date while "h:mm" gives 4. Special patterns are tested only
	 * when the Format is neither type, and anything left gives 9.
	 */
	private int detectFormatType() {
		int category = 1;
		String pattern = al.i(cellStyle);
		
		if (pattern.length() == 0 ||
			0 == pattern.compareToIgnoreCase("general"))
		{
			return 0; // General
		}
		
		if (pattern.compareTo("@") == 0) {
			return 7;
		}
		
		HSSFDataFormatter formatter = new HSSFDataFormatter();
		Format format = formatter.a(0.0, 0, pattern, true);
		if (format instanceof DecimalFormat) {
			if (pattern.contains("$")) {
				return 2;
			} else if (pattern.contains("%")) {
				return 5;
			} else if (pattern.contains("E") || pattern.contains("e")) {
				return 6;
			}
		} else if (format instanceof DateFormat) {
			if (pattern.contains("d") ||
				pattern.contains("y") ||
				pattern.contains("D") ||
				pattern.contains("Y"))
			{
				return 3;
			} else {
				return 4;
			}
		} else if (isSpecialFormat(pattern)) {
			return 8;
		} else {
			return 9;
		}
		
		return category;
	}

	/**
	 * Starts from "0" and applies the picker's count of decimal places. For example,
	 * setMinimumFractionDigits(2) makes toPattern return "0.00", while 0 leaves "0". Categories 2,
	 * 5 and 6 use this.
	 */
	private String buildDecimalPattern() {
		DecimalFormat decimalFormatter=new DecimalFormat("0");
		int pickerValue = getDecimalPicker().getValue();
		decimalFormatter.setMinimumFractionDigits(pickerValue);
		return decimalFormatter.toPattern();
	}
	
	private String buildNumberPattern() {
		assert formatType == 1;
		DecimalFormat decimalFormatter;
		// State 1 is the checked state set by setupThousandsCheck. With it and 2 decimals the
		// result is "#,##0.00"; without it, "0.00".
		if (getThousandsCheckBox().getState() == 1) {
			decimalFormatter = new DecimalFormat("#,##0");
		} else {
			decimalFormatter = new DecimalFormat("0");
		}
		int pickerValue = getDecimalPicker().getValue();
		decimalFormatter.setMinimumFractionDigits(pickerValue);
		return decimalFormatter.toPattern();
	}
	
	/**
	 * Combines the decimal pattern with a bracketed symbol chosen by the currency spinner
	 * position. Position 1 and any position outside 0 to 5 keep the plain "$", so 2 decimals at
	 * position 1 give "$0.00".
	 */
	private String buildCurrencyPattern() {
		assert formatType == 2;
		String decimalPattern = buildDecimalPattern();
		String currencySymbol = "$";
		
		switch (getCurrencySpinner().getSelectedItemPosition()) {
		case 0:
			currencySymbol = "[$]";
			break;
		case 2:
			currencySymbol = "[$" + '\u20ac' + "-2]";
			break;
		case 3:
			currencySymbol = "[$" + '\u20ac' + "-1]";
			break;
		case 4:
			currencySymbol = "[$" + '\u00a3' + "-809]";
			break;
		case 5:
			currencySymbol = "[$" + '\u00a5' + "-411]";
			break;
		}
		
		// Position 3 is the only choice whose symbol is placed after the digits, e.g. "0.00"
		// followed by its bracketed symbol; every other position puts the symbol first.
		if (getCurrencySpinner().getSelectedItemPosition() == 3) {
			return decimalPattern + currencySymbol;
		} else {
			return currencySymbol + decimalPattern;
		}
	}
	
	/**
	 * Maps the special preset position to a fixed pattern. The four strings must follow the order
	 * of the special presets array and match the checks in isSpecialFormat and
	 * selectSpecialPreset. Any other position gives an empty pattern.
	 */
	private String buildZipPattern() {
		String pattern = "";
		int selectedType = getPresetSpinner().getSelectedItemPosition();
		switch (selectedType) {
		case 0:
			pattern = "00000";
			break;
		case 1:
			pattern = "00000-0000";
			break;
		case 2:
			pattern = "(###) ###-####";
			break;
		case 3:
			pattern = "000-00-0000";
			break;
		}
		return pattern;
	}
	
	/**
	 * Each getter looks the view up anew, so it returns null when the options layout for the
	 * current category lacks that id.
	 */
	protected NumberPicker getDecimalPicker() {
		return (NumberPicker)findViewById(R.id.decimal_picker);
	}

	protected ThreeStateCheckBox getThousandsCheckBox() {
		return (ThreeStateCheckBox)findViewById(R.id.thousands_check);
	}

	protected Spinner getCurrencySpinner() {
		return (Spinner)findViewById(R.id.currency_presets_spinner);
	}
	
	protected Spinner getPresetSpinner() {
		return (Spinner)findViewById(R.id.numberformat_presets_spinner);
	}
	
	protected EditText getCustomFormatEditText() {
		return (EditText)findViewById(R.id.excelcell_custom_numberformat);
	}
	
	protected Spinner getBuiltInFormatSpinner() {
		return (Spinner)findViewById(R.id.excelcell_numberformat_builtin);
	}
	
	protected TextView getMessageView() {
		return (TextView)findViewById(R.id.message_text);
	}
	protected Spinner getCategorySpinner() {
		return (Spinner)findViewById(R.id.numberformat_category_spinner);
	}

	
	/**
	 * Shows the existing pattern's minimum fraction digits on a picker ranging from 0 to 30; a
	 * null format starts at 0.
	 */
	private void setupDecimalPicker(DecimalFormat format) {
		
		int decimalCount = 0;
		if (format != null) {
			decimalCount = format.getMinimumFractionDigits();
		}
		
		NumberPicker picker = getDecimalPicker();
		picker.setFormatter(NumberPicker.PLAIN_FORMAT);
		picker.setRange(0, 30);
		picker.setValue(decimalCount);
		
		
	}

	/**
	 * Checks the box (state 1) only when the parsed format groups digits with a positive group
	 * size, as "#,##0" does. buildNumberPattern reads the same state back.
	 */
	private void setupThousandsCheck(DecimalFormat format) {
		
		int state;
		if (format != null && format.isGroupingUsed() && format.getGroupingSize() > 0) {
			state = 1;
		} else {
			state = 0;
		}
		ThreeStateCheckBox checkBox = getThousandsCheckBox();
		checkBox.setState(state);
	}

	
	/**
	 * Turns the preset spinner position into a pattern. Positions must follow the order of the
	 * date or time presets array and the matching in selectDatePreset; a position with no case
	 * gives an empty string.
	 */
	private String getDateOrTimePattern(boolean isDatePreset) {
		assert (formatType == 3) || (formatType == 4);
		
		int selectedPresetPosition = getPresetSpinner().getSelectedItemPosition();
		
		String pattern = "";
		
		if (isDatePreset) {
			
			switch (selectedPresetPosition) {
			case 0:
				pattern = "m/dd/yyyy";
				break;
			case 1:	
				pattern = "dddd, mmmm dd, yyyy";
				break;
			case 2: 
				pattern = "m/d";
				break;	
			case 3:
				pattern = "m/d/yy";
				break;	
			case 4:
				pattern = "mm/dd/yyyy";
				break;	
			case 5:
				pattern = "d-mmm";
				break;
			case 6:
				pattern = "d-mmm-yy";
				break;
			case 7:
				pattern = "mmm-yy";
				break;
			case 8:
				pattern = "mmmm-yy";
				break;	
			case 9:
				pattern = "mmmm d, yyyy";
				break;
			case 10:
				pattern = "m/d/yy h:mm AM/PM";
				break;
			case 11:
				pattern = "m/d/yy h:mm";
				break;
			}
		} else {
			switch (selectedPresetPosition) {
			case 0:
				pattern = "h:mm:ss AM/PM";
				break;
			case 1:
				pattern = "h:mm";
				break;
			case 2:
				pattern = "h:mm AM/PM";
				break;
			case 3:
				pattern = "h:mm:ss";
				break;
			case 4:
				pattern = "m/d/yy h:mm AM/PM";
				break;
			case 5:
				pattern = "m/d/yy h:mm";
				break;
			}
		}
		
		return pattern;
	}
	
	/**
	 * Always preselects position 1, which buildCurrencyPattern leaves as the plain "$".
	 */
	private void populateCurrencySymbols(DecimalFormat format) {
		CharSequence[] currencyTypes = getContext().getResources().getTextArray(R.array.excelcell_numberformat_currencies);
 		ArrayAdapter<CharSequence> currencyAdapter = new ArrayAdapter<CharSequence>(getContext(), R.layout.excelcell_spinner_item, currencyTypes);
		
		getCurrencySpinner().setAdapter(currencyAdapter);
		getCurrencySpinner().setSelection(1);
	}
	
	/**
	 * Loads the date or time preset list into the preset spinner and selects the entry matching
	 * the current pattern, ignoring case. With no match, the spinner keeps its default selection.
	 * Only one of the two indices can be set, depending on isDatePreset.
	 */
	private void selectDatePreset(String pattern, boolean isDatePreset) {
		CharSequence[] presetsArray;
		int selectedDateIndex;
		int selectedTimeIndex;
		ArrayAdapter<CharSequence> presetsAdapter = null;
		
		int presetsID;
		if (isDatePreset) {
			presetsID = R.array.excelcell_numberformat_datepresets;
		} else {
			presetsID = R.array.excelcell_numberformat_timepresets;
		}

		presetsArray = getContext().getResources().getTextArray(presetsID);
		presetsAdapter = new ArrayAdapter<CharSequence>(getContext(),  R.layout.excelcell_spinner_item, presetsArray);
		getPresetSpinner().setAdapter(presetsAdapter);
		
		selectedDateIndex = selectedTimeIndex = -1;
		
		if (isDatePreset) {
			
			if (0 == pattern.compareToIgnoreCase("m/dd/yyyy")) {
				selectedDateIndex = 0;
			} else if (0 == pattern.compareToIgnoreCase("dddd, mmmm dd, yyyy")) {
				selectedDateIndex = 1;
			} else if (0 == pattern.compareToIgnoreCase("m/d")) {
				selectedDateIndex = 2;
			} else if (0 == pattern.compareToIgnoreCase("m/d/yy")) {
				selectedDateIndex = 3;
			} else if (0 == pattern.compareToIgnoreCase("mm/dd/yyyy")) {
				selectedDateIndex = 4;
			} else if (0 == pattern.compareToIgnoreCase("d-mmm")) {
				selectedDateIndex = 5;
			} else if (0 == pattern.compareToIgnoreCase("d-mmm-yy")) {
				selectedDateIndex = 6;
			} else if (0 == pattern.compareToIgnoreCase("mmm-yy")) {
				selectedDateIndex = 7;
			} else if (0 == pattern.compareToIgnoreCase("mmmm-yy")) {
				selectedDateIndex = 8;
			} else if (0 == pattern.compareToIgnoreCase("mmmm d, yyyy")) {
				selectedDateIndex = 9;
			} else if (0 == pattern.compareToIgnoreCase("m/d/yy h:mm AM/PM")) {
				selectedDateIndex = 10;
			} else if (0 == pattern.compareToIgnoreCase("m/d/yy h:mm")) {
				selectedDateIndex = 11;
			} 
		} else {
			if (0 == pattern.compareToIgnoreCase("h:mm:ss AM/PM")) {
				selectedTimeIndex = 0;
			} else if (0 == pattern.compareToIgnoreCase("h:mm")) {
				selectedTimeIndex = 1;
			} else if (0 == pattern.compareToIgnoreCase("h:mm AM/PM")) {
				selectedTimeIndex = 2;
			} else if (0 == pattern.compareToIgnoreCase("h:mm:ss")) {
				selectedTimeIndex = 3;
			} else if (0 == pattern.compareToIgnoreCase("m/d/yy h:mm AM/PM")) {
				selectedTimeIndex= 4;
			} else if (0 == pattern.compareToIgnoreCase("m/d/yy h:mm")) {
				selectedTimeIndex = 5;
			} 
		}
		
		if (selectedDateIndex != -1) {
			getPresetSpinner().setSelection(selectedDateIndex);
		} else if (selectedTimeIndex != -1) {
			getPresetSpinner().setSelection(selectedTimeIndex);
		}
		
	}
	
	/**
	 * Exact, case-sensitive match against the four patterns buildZipPattern produces.
	 */
	private boolean isSpecialFormat(String pattern) {
		if ((pattern.compareTo("00000") == 0) ||
			(pattern.compareTo("00000-0000") == 0) ||
			(pattern.compareTo("(###) ###-####") == 0) ||
			(pattern.compareTo("000-00-0000") == 0))
		{
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * Uses the same matching as isSpecialFormat but returns the spinner position; an unmatched
	 * pattern leaves the default selection.
	 */
	private void selectSpecialPreset(String pattern) {
		CharSequence[] presetsArray;

		
		int presetsID = R.array.excelcell_numberformat_specialpresets;

		presetsArray = getContext().getResources().getTextArray(presetsID);
		ArrayAdapter<CharSequence> presetsAdapter = new ArrayAdapter<CharSequence>(getContext(),  R.layout.excelcell_spinner_item, presetsArray);
		getPresetSpinner().setAdapter(presetsAdapter);
		
		int selectedIndex = -1;
		
		if (0 == pattern.compareTo("00000")) {
			selectedIndex = 0;
		} else if (0 == pattern.compareTo("00000-0000")) {
			selectedIndex = 1;
		} else if (0 == pattern.compareTo("(###) ###-####")) {
			selectedIndex = 2;
		} else if (0 == pattern.compareTo("000-00-0000")) {
			selectedIndex = 3;
		} 
		
		if (selectedIndex != -1) {
			getPresetSpinner().setSelection(selectedIndex);
		}
		
	}

	/**
	 * Selects the built-in entry equal to the pattern ignoring case, or the empty entry 0 if none
	 * matches. It also puts the pattern itself in the editable field, so an unlisted pattern is
	 * still shown and applied unchanged.
	 */
	private void selectBuiltInFormat(String pattern) {
		ArrayAdapter<String> builtInAdapter = 
			new ArrayAdapter<String>(getContext(), R.layout.excelcell_spinner_item, BUILT_IN_FORMATS);
		getBuiltInFormatSpinner().setAdapter(builtInAdapter);
		
		int selectedIndex = 0;
		
		for (int i = 0; i < BUILT_IN_FORMATS.length; ++i) {
			if (0 == pattern.compareToIgnoreCase(BUILT_IN_FORMATS[i])) {
				selectedIndex = i;
				break;
			}
		}
		
		getBuiltInFormatSpinner().setSelection(selectedIndex);
		getCustomFormatEditText().setText(pattern);
		
	}

	private void applyFormat() {
		String pattern = "";
		
		switch (formatType) {
		case 0: // General
			pattern = "General";
			break;
		case 1: // Number
			pattern = buildNumberPattern();
			break;
		case 2: // Currency
			pattern = buildCurrencyPattern();
			break;
		case 3: // Date
			pattern = getDateOrTimePattern(true);
			break;
		case 4: // Time
			pattern = getDateOrTimePattern(false);
			break;
		case 5: // Percentage
			// Percentage and scientific append fixed suffixes to the decimal pattern; 2 decimals
			// give "0.00%" and "0.00E+00", which detectFormatType maps back to 5 and 6.
			pattern = buildDecimalPattern();
			pattern += "%";
			break;
		case 6: // Scientific
			pattern = buildDecimalPattern();
			pattern += "E+00";
			break;
		case 7: // Text
			pattern = "@";
			break;
		case 8: // Special
			pattern = buildZipPattern();
			break;
		case 9: // Built-in
			pattern = getCustomFormatEditText().getText().toString();
			break;
		}
		
		// The pattern string is turned into a short format index through the workbook's data
		// format, and that index, not the string, is stored on the style.
		short formatIndex = _workbook.bmp().getDataFormat().mT(pattern);
		
		cellStyle.dl(formatIndex);
		// hn(true) is set again on the style before it is passed to the listener's
		// onSheetSelected.
		cellStyle.hn(true);
		listener.onSheetSelected(cellStyle);
	}
	
	
	/**
	 * Only the OK button applies a format; Cancel stores no new format index on the style.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			applyFormat();
		}
	}

	/**
	 * Inflates the dialog with the built-in options layout as a placeholder child of
	 * optionsLayout, which onItemSelected later replaces. The view, title and buttons are set
	 * before super.onCreate because AlertDialog builds its content from them there.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		
		dialogView = LayoutInflater.from(context).inflate(R.layout.excelcell_numberformat_dialog, null);
		LinearLayout optionsLayout = (LinearLayout) dialogView.findViewById(R.id.optionsLayout);
		
		optionsView = LayoutInflater.from(context).
				inflate(R.layout.excelcell_options_numberformat, null);
		optionsLayout.addView(optionsView);

		
		setView(dialogView);
		setTitle(R.string.excelcell_numberformat_title);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
		super.onCreate(savedInstanceState);
	}
	
	public void onDismiss(DialogInterface dialog) {
		cellStyle = null;
		dialogView = null;
	}

	/**
	 * Rebuilds the options area only when the category actually changes. Re-inflating and
	 * refreshOptions reload widgets from the style's stored pattern, so a repeated selection would
	 * otherwise discard the user's edits.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		
		if (formatType != pos) {
	
			// The built-in spinner's listener is detached before its layout is removed, so the old
			// spinner stops calling BuiltInFormatListener.
			if (formatType == 9) {
				Spinner builtInSpinner = getBuiltInFormatSpinner();
				builtInSpinner.setOnItemSelectedListener(null);
			}
			
			formatType = pos;
			
			LinearLayout optionsLayout = (LinearLayout) dialogView.findViewById(R.id.optionsLayout);
			optionsLayout.removeView(optionsView);
			
			int optionsLayoutID = -1;
			
			// Date, time and special share the list picker layout with the preset spinner.
			// Percentage and scientific share the decimal picker layout. General and text show
			// only a message.
			switch (pos) {
			case 0: // General
				optionsLayoutID = R.layout.excelcell_options_message;
				break;
			case 1: // Number
				optionsLayoutID = R.layout.excelcell_options_number;
				break;
			case 2: // Currency
				optionsLayoutID = R.layout.excelcell_options_currency;
				break;
			case 3: // Date
				// FALL THROUGH
			case 4: // Time
				// FALL THROUGH
			case 8: // Special
				optionsLayoutID = R.layout.excelcell_options_listpicker;
				break;
			case 5: // Percentage
				// FALL THROUGH
			case 6: // Scientific
				optionsLayoutID = R.layout.excelcell_options_percentage;
				break;
			case 7: // Text
				optionsLayoutID = R.layout.excelcell_options_message;
				break;
			case 9: // Built-in
				optionsLayoutID = R.layout.excelcell_options_numberformat;
				break;
			}
			
			optionsView = LayoutInflater.from(getContext()).
				inflate(optionsLayoutID, null);
			
			optionsLayout.addView(optionsView);
	
			// The listener is attached after inflation because the spinner exists only in the new
			// layout, and before refreshOptions selects its entry.
			if (formatType == 9) {
				Spinner builtInSpinner = getBuiltInFormatSpinner();
				builtInSpinner.setOnItemSelectedListener(new BuiltInFormatListener());
			}
			refreshOptions();
		}
	}

	
	public void onNothingSelected(AdapterView<?> arg0) {
	
	}
	
	
	/**
	 * Selects the detected category before registering this class as the listener. The listener's
	 * first call, with formatType still -1, then builds the options for that position.
	 */
	protected void onStart() {
		int type = detectFormatType();
		getCategorySpinner().setSelection(type);
		getCategorySpinner().setOnItemSelectedListener(this);
	}
}
