/*
 * Presents a number-format dialog for one cell. A type spinner picks one of ten categories, and
 * each category swaps a matching sub-layout into a dynamic container, which is then preset from
 * the cell's current format string. onStart detects the category from that string, onItemSelected
 * rebuilds the panel, and updateControls dispatches to the setup methods. On OK, applyFormat
 * builds a format string for the selected category, passes it through the workbook into
 * cellFormat, and then calls the listener's onFormatChanged. selectedType ties these steps
 * together, so indices 0 to 9 must agree across every switch here.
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
import com.fenlerel.office.AppResources;
import com.fenlerel.widgets.NumberPicker;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.k;

public class CellNumberDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, AdapterView.OnItemSelectedListener {
    /**
     * Choices for the custom category's second spinner. Index 0 is the empty entry that
     * CustomTypeItemListener ignores and that setupCustomTypes falls back to.
     */
    private static final String[] builtInFormats = new String[]{"", "General", "0", "0.00", "#,##0", "#,##0.00", "$#,##0", "$#,##0.00", "0%", "0.00%", "0.00E+00", "##0.0E+0", "mm/dd/yyyy", "dd-mmm-yyyy", "dd-mmm", "mmm-yy", "hh:mm AM/PM", "hh:mm:ss AM/PM", "hh:mm", "hh:mm:ss", "mm/dd/yyyy hh:mm", "mm:ss", "@", "[h]:mm:ss"};
    /**
     * The sub-layout currently inside format_dynamic_layout. onItemSelected removes it by this
     * reference before adding the next one, so it must be the view actually attached.
     */
    View customView;
    View formatView;
    XmlWriter listener;
    k cellFormat;
    at _workbook;
    /**
     * Category index of the shown panel: 0 general, 1 number, 2 currency, 3 date, 4 time, 5
     * percent, 6 exponent, 7 text, 8 special, 9 custom, as applyFormat shows. It is -1 until the
     * first selection, so the first reported position always differs and builds a panel.
     */
    int selectedType = -1;

    /**
     * Copies the picked built-in pattern into the editable text. The empty first entry leaves the
     * text alone, so a format that is not in the list stays visible.
     */
    class CustomTypeItemListener implements AdapterView.OnItemSelectedListener {
        CustomTypeItemListener() {
        }

        public void onItemSelected(AdapterView<?> adapterView, View view, int
                i, long j) {
            String str = (String) CellNumberDialog.this.getCustomTypeSpinner().getSelectedItem();
            if (str.length() > 0) {
                CellNumberDialog.this.getCustomText().setText(str);
            }
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Keeps the workbook, cellFormat and listener for applyFormat. The six flag calls on
     * cellFormat run once, before any view is built.
     */
    public CellNumberDialog(XmlWriter aLsnr, Context context, k cs, at workbook) {
        super(context);
        this.cellFormat = cs;
        this._workbook = workbook;
        this.listener = aLsnr;
        this.cellFormat.iC(false);
        this.cellFormat.iD(false);
        this.cellFormat.iz(false);
        this.cellFormat.iy(true);
        this.cellFormat.iA(false);
        this.cellFormat.iB(false);
    }

    protected void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        this.formatView = LayoutInflater.from(context).inflate(AppResources.layout.format_number_dialog, null);
        this.customView = LayoutInflater.from(context).inflate(AppResources.layout.format_number_custom, null);
        ((LinearLayout) this.formatView.findViewById(AppResources.id.format_dynamic_layout)).addView(this.customView);
        setView(this.formatView);
        setTitle(AppResources.string.format_cell_number_title);
        // -1 and -2 are DialogInterface's positive and negative button ids; onClick applies the
        // format only for -1.
        setButton(-1, context.getString(AppResources.string.ok), (DialogInterface.OnClickListener) this);
        setButton(-2, context.getString(AppResources.string.cancel), (DialogInterface.OnClickListener) this);
        // The view, title and buttons are set before super.onCreate, which builds the dialog from
        // them.
        super.onCreate(savedInstanceState);
    }

    /**
     * The detected category is selected before the listener is attached; the panel itself is built
     * when the spinner reports that selection to onItemSelected.
     */
    protected void onStart() {
        getTypeSpinner().setSelection(detectFormatType());
        getTypeSpinner().setOnItemSelectedListener(this);
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == -1) {
            applyFormat();
        }
    }

    public void onDismiss(DialogInterface dialog) {
        this.cellFormat = null;
        this.formatView = null;
    }

    /**
     * Swaps the category panel only when the position changes. The custom spinner's listener is
     * detached before its panel leaves and attached again after a new custom panel is inflated,
     * because the getters find views in whichever panel is current.
     */
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        if (this.selectedType != i) {
            if (this.selectedType == 9) {
                getCustomTypeSpinner().setOnItemSelectedListener(null);
            }
            this.selectedType = i;
            LinearLayout layout = (LinearLayout) this.formatView.findViewById(AppResources.id.format_dynamic_layout);
            layout.removeView(this.customView);
            int layoutId = -1;
            // Several categories share a panel: general and text show a label, date, time and
            // special share the datetime spinner layout, and percent and exponent need only the
            // decimal picker.
            switch (i) {
                case 0:
                case 7:
                    layoutId = AppResources.layout.format_number_general;
                    break;
                case 1:
                    layoutId = AppResources.layout.format_number_number;
                    break;
                case 2:
                    layoutId = AppResources.layout.format_number_currency;
                    break;
                case 3:
                case 4:
                case 8:
                    layoutId = AppResources.layout.format_number_datetime;
                    break;
                case 5:
                case 6:
                    layoutId = AppResources.layout.format_number_decplaces;
                    break;
                case 9:
                    layoutId = AppResources.layout.format_number_custom;
                    break;
            }
            this.customView = LayoutInflater.from(getContext()).inflate(layoutId, null);
            layout.addView(this.customView);
            if (this.selectedType == 9) {
                getCustomTypeSpinner().setOnItemSelectedListener(new CustomTypeItemListener());
            }
            // Fills the newly attached panel from the cell's format string.
            updateControls();
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Maps the format string to a category. An empty string or "general" in any case gives 0, and
     * "@" gives 7. Otherwise the Format object returned for the string decides: a DecimalFormat is
     * split by the characters it contains, a DateFormat becomes date or time, and anything else is
     * special (8) if isSpecialFormat matches, or custom (9).
     */
    private int detectFormatType() {
        int type = 1;
        String format = ao.j(this.cellFormat);
        if (format.length() == 0 || format.compareToIgnoreCase("general") == 0) {
            return 0;
        }
        if (format.compareTo("@") == 0) {
            return 7;
        }
        Format formatter = new HSSFDataFormatter().a(0.0d, 0, format, true);
        if (formatter instanceof DecimalFormat) {
            // Order matters: "$" is tested before "%", and "%" before an exponent. So "0.00%"
            // gives 5, "0.00E+00" gives 6 and a plain "#,##0" gives 1.
            if (format.contains("$")) {
                type = 2;
            } else if (format.contains("%")) {
                type = 5;
            } else if (format.contains("E") || format.contains("e")) {
                return 6;
            } else {
                return 1;
            }
        } else if (formatter instanceof DateFormat) {
            // Date versus time is judged only by letters. "mm/dd/yyyy" has d and y, so it gives 3;
            // "hh:mm" has neither, so it gives 4. The letter m decides nothing.
            if (format.contains("d") || format.contains("y") || format.contains("D") || format.contains("Y")) {
                type = 3;
            } else {
                type = 4;
            }
        } else if (isSpecialFormat(format)) {
            type = 8;
        } else {
            type = 9;
        }
        return type;
    }

    /**
     * Exact, case-sensitive matches against a fixed set of digit patterns, accepting both the
     * plain and the backslash-escaped spelling of the dashed ones, plus anything isPhoneFormat
     * accepts.
     */
    private boolean isSpecialFormat(String str) {
        return str.compareTo("00000") == 0 || str.compareTo("00000-0000") == 0 || str.compareTo("00000\\-0000") == 0 || isPhoneFormat(str) || str.compareTo("000-00-0000") == 0 || str.compareTo("000\\-00\\-0000") == 0;
    }

    /**
     * Matches only two literal strings, each a quoted run of zeros followed by #.
     */
    public static boolean isQuotedPhoneFormat(String str) {
        return str.compareTo("\"0\"#") == 0 || str.compareTo("\"00\"#") == 0;
    }

    /**
     * Accepts several spellings of the same phone layout, with and without the bracketed condition
     * and the escapes. buildSpecialPattern writes back only the unescaped conditional spelling.
     */
    public static boolean isPhoneFormat(String str) {
        return str.compareTo("(###) ###-####") == 0 || str.compareTo("[<=9999999]###\\-####;\\(###\\)\\ ###\\-####") == 0 || str.compareTo("[<=9999999]###-####;(###) ###-####") == 0 || str.compareTo("###\\-####;\\(###\\)\\ ###\\-####") == 0 || str.compareTo("###-####;(###) ###-####") == 0 || isQuotedPhoneFormat(str);
    }

    private void updateControls() {
        DecimalFormat decimalFormat;
        String formatStr = ao.j(this.cellFormat);
        // A DecimalFormat is parsed only for categories 1, 2, 5 and 6, and it stays null when
        // anything else comes back, so the setup methods must accept null and fall back to
        // defaults.
        if (usesDecimals()) {
            Format tmp = new HSSFDataFormatter().a(0.0d, 0, formatStr, true);
            if (tmp == null || !(tmp instanceof DecimalFormat)) {
                decimalFormat = null;
            } else {
                decimalFormat = (DecimalFormat) tmp;
            }
        } else {
            decimalFormat = null;
        }
        switch (this.selectedType) {
            case 0:
                showGeneral();
                return;
            case 1:
                setupDecimals(decimalFormat);
                setupSeparator(decimalFormat);
                return;
            case 2:
                setupDecimals(decimalFormat);
                setupCurrency(decimalFormat);
                return;
            case 3:
                setupDateTypes(formatStr, true);
                return;
            case 4:
                setupDateTypes(formatStr, false);
                return;
            case 5:
            case 6:
                setupDecimals(decimalFormat);
                return;
            case 7:
                showText();
                return;
            case 8:
                setupSpecialTypes(formatStr);
                return;
            case 9:
                setupCustomTypes(formatStr);
                return;
            default:
                return;
        }
    }

    private boolean usesDecimals() {
        return this.selectedType == 1 || this.selectedType == 2 || this.selectedType == 5 || this.selectedType == 6;
    }

    private void showGeneral() {
        getGeneralLabel().setText(getContext().getResources().getText(AppResources.string.cell_number_general));
    }

    private void showText() {
        getGeneralLabel().setText(getContext().getResources().getText(AppResources.string.cell_number_text));
    }

    /**
     * The picker covers 0 to 30 places and starts at the format's minimum fraction digits. For
     * "0.00" that is 2; with no DecimalFormat it is 0.
     */
    private void setupDecimals(DecimalFormat decimalFormat) {
        int decimals;
        if (decimalFormat != null) {
            decimals = decimalFormat.getMinimumFractionDigits();
        } else {
            decimals = 0;
        }
        NumberPicker decimalPicker = getDecimalPicker();
        decimalPicker.setFormatter(NumberPicker.NUMBER_FORMATTER);
        decimalPicker.setRange(0, 30);
        decimalPicker.setCurrent(decimals);
    }

    /**
     * The checkbox state is 1 only when grouping is on with a non-zero group size, as for "#,##0".
     * buildNumberPattern reads state 1 back as a request for grouping.
     */
    private void setupSeparator(DecimalFormat decimalFormat) {
        int separator;
        if (decimalFormat == null || !decimalFormat.isGroupingUsed() || decimalFormat.getGroupingSize() == 0) {
            separator = 0;
        } else {
            separator = 1;
        }
        getSeparatorCheckBox().setState(separator);
    }

    /**
     * The symbol list is rebuilt each time, and index 1 is preselected, which buildCurrencyPattern
     * turns into a plain "$".
     */
    private void setupCurrency(DecimalFormat decimalFormat) {
        ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter(getContext(), AppResources.layout.spinner_layout, getContext().getResources().getTextArray(AppResources.array.cell_number_currencies_arr_plus_none));
        getSymbolSpinner().setAdapter(spinnerArrayAdapter);
        getSymbolSpinner().setSelection(1);
    }

    /**
     * z picks the date or the time list. The string is matched case-insensitively against the same
     * entries that buildDateTimePattern writes, so index n here must produce the same string
     * there. An unmatched string leaves the spinner on its own default selection.
     */
    private void setupDateTypes(String str, boolean z) {
        int strings;
        int index = -1;
        if (z) {
            strings = AppResources.array.cell_number_dates_arr;
        } else {
            strings = AppResources.array.cell_number_times_arr;
        }
        ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter(getContext(), AppResources.layout.spinner_layout, getContext().getResources().getTextArray(strings));
        getDateTypeSpinner().setAdapter(spinnerArrayAdapter);
        if (z) {
            if (str.compareToIgnoreCase("m/dd/yyyy") == 0) {
                index = 0;
            } else if (str.compareToIgnoreCase("dddd, mmmm dd, yyyy") == 0) {
                index = 1;
            } else if (str.compareToIgnoreCase("m/d") == 0) {
                index = 2;
            } else if (str.compareToIgnoreCase("m/d/yy") == 0) {
                index = 3;
            } else if (str.compareToIgnoreCase("mm/dd/yyyy") == 0) {
                index = 4;
            } else if (str.compareToIgnoreCase("d-mmm") == 0) {
                index = 5;
            } else if (str.compareToIgnoreCase("d-mmm-yy") == 0) {
                index = 6;
            } else if (str.compareToIgnoreCase("mmm-yy") == 0) {
                index = 7;
            } else if (str.compareToIgnoreCase("mmmm-yy") == 0) {
                index = 8;
            } else if (str.compareToIgnoreCase("mmmm d, yyyy") == 0) {
                index = 9;
            } else if (str.compareToIgnoreCase("m/d/yy h:mm AM/PM") == 0) {
                index = 10;
            } else if (str.compareToIgnoreCase("m/d/yy h:mm") == 0) {
                index = 11;
            }
        } else if (str.compareToIgnoreCase("h:mm:ss AM/PM") == 0) {
            index = 0;
        } else if (str.compareToIgnoreCase("h:mm") == 0) {
            index = 1;
        } else if (str.compareToIgnoreCase("h:mm AM/PM") == 0) {
            index = 2;
        } else if (str.compareToIgnoreCase("h:mm:ss") == 0) {
            index = 3;
        } else if (str.compareToIgnoreCase("m/d/yy h:mm AM/PM") == 0) {
            index = 4;
        } else if (str.compareToIgnoreCase("m/d/yy h:mm") == 0) {
            index = 5;
        }
        if (index != -1) {
            getDateTypeSpinner().setSelection(index);
        }
    }

    /**
     * Reuses the datetime spinner with the special list. Positions 0 to 3 mirror
     * buildSpecialPattern, and any accepted phone spelling maps to 2.
     */
    private void setupSpecialTypes(String str) {
        int type = -1;
        ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter(getContext(), AppResources.layout.spinner_layout, getContext().getResources().getTextArray(AppResources.array.cell_number_special_arr));
        getDateTypeSpinner().setAdapter(spinnerArrayAdapter);
        if (str.compareTo("00000") == 0) {
            type = 0;
        } else if (str.compareTo("00000-0000") == 0 || str.compareTo("00000\\-0000") == 0) {
            type = 1;
        } else if (isPhoneFormat(str)) {
            type = 2;
        } else if (str.compareTo("000-00-0000") == 0 || str.compareTo("000\\-00\\-0000") == 0) {
            type = 3;
        }
        if (type != -1) {
            getDateTypeSpinner().setSelection(type);
        }
    }

    /**
     * Selects the case-insensitive match in builtInFormats, then puts the cell's own string into
     * the text field, so its exact spelling is kept for editing.
     */
    private void setupCustomTypes(String str) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter(getContext(), AppResources.layout.spinner_layout, builtInFormats);
        getCustomTypeSpinner().setAdapter(spinnerArrayAdapter);
        int i = 0;
        while (i < builtInFormats.length) {
            if (str.compareToIgnoreCase(builtInFormats[i]) == 0) {
                break;
            }
            i++;
        }
        // Unknown formats select the empty first entry
        if (i >= builtInFormats.length) {
            i = 0;
        }
        getCustomTypeSpinner().setSelection(i);
        getCustomText().setText(str);
    }

    /**
     * Builds the pattern for the selected category. For example, number with grouping and 2 places
     * gives "#,##0.00", percent with 2 places gives "0.00%", and exponent with 0 places gives
     * "0E+00".
     */
    private void applyFormat() {
        String formatStr = "";
        switch (this.selectedType) {
            case 0:
                formatStr = "General";
                break;
            case 1:
                formatStr = buildNumberPattern();
                break;
            case 2:
                formatStr = buildCurrencyPattern();
                break;
            case 3:
                formatStr = buildDateTimePattern(true);
                break;
            case 4:
                formatStr = buildDateTimePattern(false);
                break;
            case 5:
                formatStr = buildDecimalPattern() + "%";
                break;
            case 6:
                formatStr = buildDecimalPattern() + "E+00";
                break;
            case 7:
                formatStr = "@";
                break;
            case 8:
                formatStr = buildSpecialPattern();
                break;
            case 9:
                // Custom text is used exactly as typed.
                formatStr = getCustomText().getText().toString();
                break;
        }
        // cellFormat is updated before the listener is called, so onFormatChanged receives the
        // changed object.
        this.cellFormat.dr(this._workbook.bSH().byd().rL(formatStr));
        this.cellFormat.iy(true);
        this.listener.onFormatChanged(this.cellFormat);
    }

    /**
     * Uses DecimalFormat("0") with the picker's count as the minimum fraction digits, so toPattern
     * gives "0" for 0 places and "0.000" for 3.
     */
    private String buildDecimalPattern() {
        DecimalFormat decFormat = new DecimalFormat("0");
        decFormat.setMinimumFractionDigits(getDecimalPicker().getCurrent());
        return decFormat.toPattern();
    }

    private String buildNumberPattern() {
        assert this.selectedType == 1;
        DecimalFormat form;
        // Grouping follows checkbox state 1 only: state 1 with 2 places yields "#,##0.00", and any
        // other state yields "0.00".
        if (getSeparatorCheckBox().getState() == 1) {
            form = new DecimalFormat("#,##0");
        } else {
            form = new DecimalFormat("0");
        }
        form.setMinimumFractionDigits(getDecimalPicker().getCurrent());
        return form.toPattern();
    }

    /**
     * Positions 0 and 2 to 5 pick a bracketed symbol token, and every other position keeps "$".
     * Only position 3 puts the token after the number, so with 2 places it gives "0.00[$€-1]",
     * while position 1 gives "$0.00".
     */
    private String buildCurrencyPattern() {
        assert this.selectedType == 2;
        String res = buildDecimalPattern();
        String symbol = "$";
        switch (getSymbolSpinner().getSelectedItemPosition()) {
            case 0:
                symbol = "[$]";
                break;
            case 2:
                symbol = "[$" + '€' + "-2]";
                break;
            case 3:
                symbol = "[$" + '€' + "-1]";
                break;
            case 4:
                symbol = "[$" + '£' + "-809]";
                break;
            case 5:
                symbol = "[$" + '¥' + "-411]";
                break;
        }
        if (getSymbolSpinner().getSelectedItemPosition() == 3) {
            return res + symbol;
        }
        return symbol + res;
    }

    /**
     * Positions must stay in step with setupDateTypes and the date and time string arrays; a
     * position outside the listed cases returns an empty string.
     */
    private String buildDateTimePattern(boolean isDate) {
        assert this.selectedType == 3 || this.selectedType == 4;
        String dateFormatStr = "";
        if (isDate) {
            switch (getDateTypeSpinner().getSelectedItemPosition()) {
                case 0:
                    dateFormatStr = "m/dd/yyyy";
                    break;
                case 1:
                    dateFormatStr = "dddd, mmmm dd, yyyy";
                    break;
                case 2:
                    dateFormatStr = "m/d";
                    break;
                case 3:
                    dateFormatStr = "m/d/yy";
                    break;
                case 4:
                    dateFormatStr = "mm/dd/yyyy";
                    break;
                case 5:
                    dateFormatStr = "d-mmm";
                    break;
                case 6:
                    dateFormatStr = "d-mmm-yy";
                    break;
                case 7:
                    dateFormatStr = "mmm-yy";
                    break;
                case 8:
                    dateFormatStr = "mmmm-yy";
                    break;
                case 9:
                    dateFormatStr = "mmmm d, yyyy";
                    break;
                case 10:
                    dateFormatStr = "m/d/yy h:mm AM/PM";
                    break;
                case 11:
                    dateFormatStr = "m/d/yy h:mm";
                    break;
            }
        } else {
            switch (getDateTypeSpinner().getSelectedItemPosition()) {
                case 0:
                    dateFormatStr = "h:mm:ss AM/PM";
                    break;
                case 1:
                    dateFormatStr = "h:mm";
                    break;
                case 2:
                    dateFormatStr = "h:mm AM/PM";
                    break;
                case 3:
                    dateFormatStr = "h:mm:ss";
                    break;
                case 4:
                    dateFormatStr = "m/d/yy h:mm AM/PM";
                    break;
                case 5:
                    dateFormatStr = "m/d/yy h:mm";
                    break;
            }
        }
        return dateFormatStr;
    }

    /**
     * Writes one form per position; for the phone entry it always uses the conditional, unescaped
     * spelling.
     */
    private String buildSpecialPattern() {
        String special = "";
        switch (getDateTypeSpinner().getSelectedItemPosition()) {
            case 0:
                special = "00000";
                break;
            case 1:
                special = "00000-0000";
                break;
            case 2:
                special = "[<=9999999]###-####;(###) ###-####";
                break;
            case 3:
                special = "000-00-0000";
                break;
        }
        return special;
    }

    /**
     * Each getter looks its view up at call time, so it returns whatever the current panel holds
     * under that id, or null if the panel lacks it.
     */
    protected Spinner getTypeSpinner() {
        return (Spinner) findViewById(AppResources.id.cell_number_type);
    }

    protected NumberPicker getDecimalPicker() {
        return (NumberPicker) findViewById(AppResources.id.cell_number_decplaces);
    }

    protected ThreeStateCheckBox getSeparatorCheckBox() {
        return (ThreeStateCheckBox) findViewById(AppResources.id.cell_number_separator);
    }

    protected Spinner getSymbolSpinner() {
        return (Spinner) findViewById(AppResources.id.cell_number_symbol);
    }

    protected Spinner getDateTypeSpinner() {
        return (Spinner) findViewById(AppResources.id.cell_number_datetype);
    }

    protected EditText getCustomText() {
        return (EditText) findViewById(AppResources.id.cell_number_custom);
    }

    protected Spinner getCustomTypeSpinner() {
        return (Spinner) findViewById(AppResources.id.cell_number_customtype);
    }

    protected TextView getGeneralLabel() {
        return (TextView) findViewById(AppResources.id.LabelNumberGeneral);
    }
}
