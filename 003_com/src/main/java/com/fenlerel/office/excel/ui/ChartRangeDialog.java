/*
 * Lets the user edit a chart's source range as text, choose whether series follow the range's
 * columns or rows, and set two three-state check boxes that split off a label line, with a live
 * preview. initControls seeds the controls and attaches listeners. After that, every edit runs
 * onInputChanged, which rebuilds the series of workingChart through applyInputRange and then calls
 * updatePreview. onConfirm repeats the same split on _chart and reports it to the RangeListener.
 * _workBook is read for cell text and range parsing, while the inherited _workbook is passed to
 * the chart calls.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.fenlerel.customUi.ThreeStateCheckBox;
import com.fenlerel.office.AppResources;

import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;

public class ChartRangeDialog extends ChartOptionsDialog {

    /**
     * Each of the four listener classes here only forwards its event to onInputChanged. Editing
     * the text, switching the mode group or toggling either check box therefore rebuilds the
     * preview the same way.
     */
    class FirstCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
            onInputChanged();
        }
    }

    class RangeModeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup grp, int checkedId) {
            onInputChanged();
        }
    }

    /**
     * Only afterTextChanged reacts, so the range is reparsed once per edit with the final text;
     * the other two callbacks stay empty.
     */
    class RangeTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            onInputChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    class SecondCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
            onInputChanged();
        }
    }
    /**
     * onConfirm calls exactly one of these per successful confirm. It calls onRangeSelected with
     * targetIndex when that index is zero or more, and onRangeAdded otherwise.
     */
    public static interface RangeListener {
        public abstract void onRangeSelected(h chartmodel, int i);

        public abstract void onRangeAdded(h chartmodel);
    }

    an _workBook;

    RangeListener listener;

    /**
     * initControls formats this into the input field. onConfirm replaces it with the parsed text
     * and, in column mode, swaps its bounds in place before using it for label ranges.
     */
    org.apache.poi.hssf.b.b sourceRange;

    /**
     * A negative value makes onConfirm report through onRangeAdded. The -1 set first in the
     * constructor is overwritten by index.
     */
    int targetIndex;

    public ChartRangeDialog(Context context, an workbook, org.apache.poi.hssf.b.b srcRange, RangeListener lst, int index) {
        super(context, new h(), workbook);
        targetIndex = -1;
        listener = lst;
        sourceRange = srcRange;
        _workBook = workbook;
        targetIndex = index;
        try {
            // Keeps the soft keyboard hidden when the dialog opens; any Throwable from the window
            // is ignored so construction still completes.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Throwable t) {
        }
    }

    /**
     * Renders a cell as text by the type code from big(). A null cell, code 3 and unknown codes
     * give "", code 1 uses bio(), code 4 gives "true" or "false", and code 5 goes through
     * j.getText on bir().
     */
    private String cellToText(f cell) {
        String text;
        if (cell == null) {
            text = "";
        } else {
            int cellType = cell.big();
            // Code 2 is replaced by the code from bix(), so such a cell is rendered by the same
            // switch cases as that second code.
            if (cellType == 2) {
                cellType = cell.bix();
            }
            switch (cellType) {
                case 0:
                    HSSFDataFormatter formatter = new HSSFDataFormatter();
                    // The static check HSSFDataFormatter.a(cell, null) chooses between the
                    // formatter's c and d renderings.
                    if (HSSFDataFormatter.a(cell, null)) {
                        text = formatter.c(cell);
                    } else {
                        text = formatter.d(cell);
                    }
                    break;
                case 1:
                    text = cell.bio().toString();
                    break;
                case 3:
                    text = "";
                    break;
                case 4:
                    if (!cell.biq()) {
                        text = "false";
                        break;
                    } else {
                        text = "true";
                        break;
                    }
                case 5:
                    text = org.apache.poi.hssf.record.formula.eval.j.getText(cell.bir());
                    break;
                default:
                    text = "";
                    break;
            }
        }
        return text;
    }

    private RadioGroup getModeGroup() {
        return (RadioGroup) findViewById(AppResources.AppViewIds.series_order_group);
    }

    private EditText getInputField() {
        return (EditText) findViewById(AppResources.AppViewIds.range_input);
    }

    private ThreeStateCheckBox getFirstCheckBox() {
        return (ThreeStateCheckBox) findViewById(AppResources.AppViewIds.first_column_labels);
    }

    private ThreeStateCheckBox getSecondCheckBox() {
        return (ThreeStateCheckBox) findViewById(AppResources.AppViewIds.first_row_labels);
    }

    private void loadCellText(org.apache.poi.hssf.b.b r) {
        loadCellText(r, _chart);
    }

    /**
     * Looks up the cell at FJ(aXz()) and then FF(aWD()) on FP(tab) of _workBook and passes its
     * text to chart.mS. It returns without calling mS on a null range, a missing row object or
     * cell, a code 3 cell, or null text. Any Throwable is swallowed, so a bad label never stops
     * the caller's series loop.
     */
    private void loadCellText(org.apache.poi.hssf.b.b r, h chart) {
        if (r == null) {
            return;
        }
        try {
            int tab = r.bmU();
            // A negative bmU() becomes -1 before FP is called; zero or more is used as it is.
            if (tab >= 0) {
                tab = r.bmU();
                tab = tab >= 0 ? tab : -1;
            } else {
                tab = -1;
            }
            af row = _workBook.FP(tab).FJ(r.aXz());
            if (row == null) {
                return;
            }
            f cell = row.FF(r.aWD());
            if (cell == null) {
                return;
            }
            int cellType = cell.big();
            // Code 3 cells are skipped here rather than turned into "" by cellToText, so mS is
            // never called for them.
            if (cellType == 3) {
                return;
            }
            String text = cellToText(cell);
            if (text == null) {
                return;
            }
            chart.mS(text);
        } catch (Throwable t) {
        }
    }

    @Override
    void initControls() {
        // Chart type focus, default style, column mode, the formatted sourceRange and four colors
        // read from _chart are all set before any listener exists.
        getChartTypeSpinner().requestFocus();
        getStyleRadioGroup().check(AppResources.AppViewIds.default_chart_style);
        getModeGroup().check(AppResources.AppViewIds.series_in_columns);
        // b.a formats sourceRange against _workBook. onConfirm and applyInputRange parse the
        // edited text back with b.b.
        String rangeText = org.apache.poi.hssf.b.b.a(sourceRange, _workBook, true, true);
        getInputField().setText(rangeText);
        getColor1Selector().setColor(_chart.bjg());
        getColor2Selector().setColor(_chart.bjd());
        getColor3Selector().setColor(_chart.bjc());
        getColor4Selector().setColor(_chart.bjb());
        // Listeners are attached only after the setText and check calls above, so those
        // programmatic changes fire no onInputChanged. refreshChart then builds the first preview
        // once.
        getInputField().addTextChangedListener(new RangeTextWatcher());
        getModeGroup().setOnCheckedChangeListener(new RangeModeListener());
        getFirstCheckBox().setOnCheckedChangeListener(new FirstCheckListener());
        getSecondCheckBox().setOnCheckedChangeListener(new SecondCheckListener());
        refreshChart();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        // The layout is inflated and handed to setView, and the title is set, before
        // super.onCreate runs.
        contentView = LayoutInflater.from(getContext()).inflate(AppResources.AppLayouts.chart_range_dialog, null);
        setView(contentView);
        setTitle(AppResources.AppStrings.chart_range_title);
        super.onCreate(bundle);
    }

    /**
     * applyInputRange refills workingChart's series first, so updatePreview sees the new series.
     */
    protected void onInputChanged() {
        applyInputRange();
        updatePreview();
    }

    /**
     * Does nothing when there is no listener, when the text is empty, or when b.b cannot turn it
     * into a valid range; in those cases no callback fires. Otherwise it applies chart type and
     * radio option to _chart and adds one series per position of the range. It then applies titles
     * and colors and reports _chart.
     */
    @Override
    void onConfirm() {
        if (listener != null) {
            h w = _chart;
            applyChartType(w);
            applyRadioOption(w);
            String range = getInputField().getText().toString();
            if (range != null && range.length() > 0) {
                // A leading '=' is dropped so the text parses the same with or without it.
                if (range.charAt(0) == '=') {
                    range = range.substring(1);
                }

                org.apache.poi.hssf.b.b r = org.apache.poi.hssf.b.b.b(range, _workBook);
                if (r != null && r.isValid()) {
                    sourceRange = r;
                    // Any checked id other than series_in_columns, including -1 when none is
                    // checked, leaves the parsed range unswapped and byCols false.
                    int order = getModeGroup().getCheckedRadioButtonId();
                    boolean byCols = false;
                    if (order == AppResources.AppViewIds.series_in_columns) {
                        // series run along columns: swap rows and columns of the range
                        byCols = true;
                        int t = sourceRange.aXz();
                        sourceRange.CE(sourceRange.aWD());
                        sourceRange.Ct(t);
                        t = sourceRange.aXA();
                        sourceRange.CF(sourceRange.aWE());
                        sourceRange.Cu(t);
                    }
                    org.apache.poi.hssf.b.b range2 = sourceRange;
                    boolean useFirst = false;
                    boolean check1 = getFirstCheckBox().getState() == 1;
                    int j;
                    int i;
                    // true while range2 is still the same object as sourceRange
                    boolean sharesSource;
                    // State 1 of the first box strips the aWD line from the values when aWD and
                    // aWE differ. With aWD 0 and aWE 3, range2 becomes a copy spanning 1 to 3, and
                    // position 0 supplies each series' a(...) label range.
                    if (check1) {
                        if (range2.aWD() != range2.aWE()) {
                            j = range2.aWD();
                            i = range2.aWE();
                            range2 = new org.apache.poi.hssf.b.b(range2.aXz(), range2.aXA(), j + 1, i, range2.bmU());
                            useFirst = true;
                            sharesSource = false;
                        } else {
                            // With aWD equal to aWE nothing is stripped, so that single line
                            // serves both as values and as label.
                            useFirst = true;
                            sharesSource = true;
                        }
                    } else {
                        sharesSource = true;
                    }
                    boolean useSecond = false;
                    // State 1 of the second box does the same on the aXz..aXA span. With aXz 0 and
                    // aXA 4, range2 starts at 1, the loop makes four series instead of five, and
                    // position 0 becomes the c(...) range.
                    if (getSecondCheckBox().getState() == 1) {
                        if (range2.aXz() != range2.aXA()) {
                            if (sharesSource) {
                                i = range2.aXz();
                                int lastRow = range2.aXA();
                                range2 = new org.apache.poi.hssf.b.b(i + 1, lastRow, range2.aWD(), range2.aWE(), range2.bmU());
                                useSecond = true;
                            } else {
                                // range2 is already a separate copy here, so raising its aXz in
                                // place leaves sourceRange unchanged.
                                range2.CE(range2.aXz() + 1);
                                useSecond = true;
                            }
                        } else {
                            useSecond = true;
                        }
                    }

                    int fromRow = range2.aXz();
                    int toRow = range2.aXA();
                    // Negative bounds are clamped to 0 before looping.
                    fromRow = fromRow < 0 ? 0 : fromRow;
                    toRow = toRow < 0 ? 0 : toRow;
                    // at most 1001 series
                    if (toRow - range2.aXz() > 1000) {
                        toRow = range2.aXz() + 1000;
                    }

                    // Each pass opens a new series with biX() and gives it position j across
                    // range2's aWD..aWE span through b(...).
                    for (j = fromRow; j <= toRow; j++) {
                        w.biX();
                        org.apache.poi.hssf.b.b srcRange;
                        // In column mode the constructor arguments are swapped back. The series
                        // range is thus built in the text's original orientation even though the
                        // loop walks the swapped axis.
                        if (byCols) {
                            srcRange = new org.apache.poi.hssf.b.b(range2.aWD(), range2.aWE(), j, j, range2.bmU());
                        } else {
                            srcRange = new org.apache.poi.hssf.b.b(j, j, range2.aWD(), range2.aWE(), range2.bmU());
                        }
                        w.b(srcRange, _workbook);
                        if (useFirst) {
                            org.apache.poi.hssf.b.b r1;
                            if (byCols) {
                                // The label range takes aWD from sourceRange, not range2, so it
                                // points at the line stripped earlier rather than the first value
                                // line.
                                r1 = new org.apache.poi.hssf.b.b(sourceRange.aWD(), sourceRange.aWD(), j, j, sourceRange.bmU());
                            } else {
                                r1 = new org.apache.poi.hssf.b.b(j, j, sourceRange.aWD(), sourceRange.aWD(), sourceRange.bmU());

                            }
                            w.a(r1, _workbook);
                            // The one-argument loadCellText writes the label text to _chart, the
                            // same object as w.
                            loadCellText(r1);
                        }
                        if (useSecond) {
                            org.apache.poi.hssf.b.b r1;
                            if (byCols) {
                                // Every series gets the same range here. In column mode it is the
                                // first column over the value rows.
                                r1 = new org.apache.poi.hssf.b.b(range2.aWD(), range2.aWE(), sourceRange.aXz(), sourceRange.aXz(), sourceRange.bmU());
                            } else {
                                r1 = new org.apache.poi.hssf.b.b(sourceRange.aXz(), sourceRange.aXz(), range2.aWD(), range2.aWE(), sourceRange.bmU());
                            }
                            w.c(r1, _workbook);
                        }
                    }
                    {
                        // aG(false), titles and colors are applied only after all series exist, in
                        // the same order refreshChart uses.
                        w.aG(false);
                        applyTitles(w);
                        applyColors(w);
                        if (targetIndex >= 0) {
                            listener.onRangeSelected(w, targetIndex);
                        } else {
                            listener.onRangeAdded(w);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds workingChart's series from the input text with the same split as onConfirm. It
     * works on the freshly parsed r and never assigns sourceRange.
     */
    protected void applyInputRange() {
        h wc = workingChart;
        // Removes series with biY until bjm() reports zero, then calls biV. Empty or invalid text
        // therefore leaves workingChart with no series.
        while (wc.bjm() > 0) {
            wc.biY();
        }
        wc.biV();
        String range = getInputField().getText().toString();
        if (range != null && range.length() > 0) {
            if (range.charAt(0) == '=') {
                range = range.substring(1);
            }

            org.apache.poi.hssf.b.b r = org.apache.poi.hssf.b.b.b(range, _workBook);
            if (r != null && r.isValid()) {
                int order = getModeGroup().getCheckedRadioButtonId();
                boolean byCols = false;
                if (order == AppResources.AppViewIds.series_in_columns) {
                    // series run along columns: swap rows and columns of the range
                    byCols = true;
                    int t = r.aXz();
                    r.CE(r.aWD());
                    r.Ct(t);
                    t = r.aXA();
                    r.CF(r.aWE());
                    r.Cu(t);
                }
                org.apache.poi.hssf.b.b range2 = r;
                boolean useFirst = false;
                org.apache.poi.hssf.b.b r1;
                boolean check1 = getFirstCheckBox().getState() == 1;
                int j;
                int i;
                // true while range2 is still the same object as r
                boolean sharesSource;
                if (check1) {
                    if (range2.aWD() != range2.aWE()) {
                        j = range2.aWD();
                        i = range2.aWE();
                        range2 = new org.apache.poi.hssf.b.b(range2.aXz(), range2.aXA(), j + 1, i, range2.bmU());
                        useFirst = true;
                        sharesSource = false;
                    } else {
                        useFirst = true;
                        sharesSource = true;
                    }
                } else {
                    sharesSource = true;
                }
                boolean useSecond = false;
                if (getSecondCheckBox().getState() == 1) {
                    if (range2.aXz() != range2.aXA()) {
                        if (sharesSource) {
                            i = range2.aXz();
                            int lastRow = range2.aXA();
                            range2 = new org.apache.poi.hssf.b.b(i + 1, lastRow, range2.aWD(), range2.aWE(), range2.bmU());
                            useSecond = true;
                        } else {
                            // range2 is a copy here, so the in-place change never reaches r, whose
                            // aWD and aXz still locate the label lines.
                            range2.CE(range2.aXz() + 1);
                            useSecond = true;
                        }
                    } else {
                        useSecond = true;
                    }
                }

                int fromRow = range2.aXz();
                int toRow = range2.aXA();
                fromRow = fromRow < 0 ? 0 : fromRow;
                toRow = toRow < 0 ? 0 : toRow;
                // at most 1001 series
                if (toRow - range2.aXz() > 1000) {
                    toRow = range2.aXz() + 1000;
                }

                for (j = fromRow; j <= toRow; j++) {
                    wc.biX();
                    org.apache.poi.hssf.b.b srcRange;
                    if (byCols) {
                        srcRange = new org.apache.poi.hssf.b.b(range2.aWD(), range2.aWE(), j, j, range2.bmU());
                    } else {
                        srcRange = new org.apache.poi.hssf.b.b(j, j, range2.aWD(), range2.aWE(), range2.bmU());
                    }
                    wc.b(srcRange, _workbook);
                    if (useFirst) {

                        if (byCols) {
                            org.apache.poi.hssf.b.b r2;
                            r2 = new org.apache.poi.hssf.b.b(r.aWD(), r.aWD(), j, j, r.bmU());
                            wc.a(r2, _workbook);
                            // Label text goes to wc, so the preview's labels are kept apart from
                            // _chart.
                            loadCellText(r2, wc);
                        } else {
                            org.apache.poi.hssf.b.b r2;
                            r2 = new org.apache.poi.hssf.b.b(j, j, r.aWD(), r.aWD(), r.bmU());
                            wc.a(r2, _workbook);
                            loadCellText(r2, wc);
                        }
                    }
                    if (useSecond) {
                        if (byCols) {
                            // As in onConfirm, c(...) receives the same range on every pass of j.
                            r1 = new org.apache.poi.hssf.b.b(range2.aWD(), range2.aWE(), r.aXz(), r.aXz(), r.bmU());
                        } else {
                            r1 = new org.apache.poi.hssf.b.b(r.aXz(), r.aXz(), range2.aWD(), range2.aWE(), r.bmU());
                        }
                        wc.c(r1, _workbook);
                    }
                }
            }
        }
    }

    /**
     * Applies every option and the input range to workingChart, then picks a tab and passes both
     * to the preview.
     */
    void refreshChart() {
        h w = workingChart;
        applyChartType(w);
        applyRadioOption(w);
        applyInputRange();
        w.aG(false);
        applyTitles(w);
        applyColors(w);
        // tab starts as _workbook.DI(). If EG(0).bjV() is zero or more and FT maps it to zero or
        // more, that result wins. A Throwable keeps DI()'s value, and a final negative becomes 0;
        // for example, DI() of -1 with EG(0) failing gives tab 0.
        int tab = _workbook.DI();
        try {
            int groupTab = w.EG(0).bjV();
            if (groupTab >= 0) {
                groupTab = _workbook.FT(groupTab);
            }
            if (groupTab >= 0) {
                tab = groupTab;
            }
        } catch (Throwable t) {
        }
        if (tab < 0) {
            tab = 0;
        }
        getPreview().setChart(_workbook, w, tab);
    }

}
