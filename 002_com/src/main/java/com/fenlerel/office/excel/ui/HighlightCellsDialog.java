/*
 * Dialog for creating a highlight-cells conditional formatting rule, either new or prefilled from
 * the existing rule held in the inherited formatHelper. When the dialog starts, onStart hooks
 * listeners onto the rules and cell-is operator spinners. It then maps the existing rule's type
 * and operator codes to spinner positions and copies its formula or text into the argument fields.
 * The spinner listeners show or hide the three operator spinners, the two argument fields and the
 * "and" label to suit the chosen rule. On apply, the selected positions are mapped back to the
 * same codes and passed, with the inherited dxf, to one RuleCallback method. So the
 * code-to-position tables and their reverses in the apply methods must stay inverse to each other
 * and match the order of the spinner entries.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.office.AppResources;

/**
 * Acts as the item listener for the rules spinner itself, while the cell-is operator spinner gets
 * a separate OperatorItemListener.
 */
public class HighlightCellsDialog extends ConditionalFormattingDialog implements AdapterView.OnItemSelectedListener {

    /**
     * Each getter looks its view up by id on every call instead of caching it, so callers depend
     * on the layout set in onCreate being attached.
     */
    protected Spinner getRulesSpinner() {
        return (Spinner)findViewById(AppResources.IdRes.conditional_formatting_rules);
    }

    protected Spinner getCellIsOperatorSpinner() {
        return (Spinner)findViewById(AppResources.IdRes.conditional_formatting_cell_is_operators);
    }

    protected Spinner getSpecificTextOperatorSpinner() {
        return (Spinner)findViewById(AppResources.IdRes.conditional_formatting_specific_text_operators);
    }

    protected Spinner getDateOperatorSpinner() {
        return (Spinner)findViewById(AppResources.IdRes.conditional_formatting_dates_occurring_time_periods);
    }

    protected EditText getArgument1Input() {
        return (EditText)findViewById(AppResources.IdRes.conditional_formatting_argument_1);
    }

    protected TextView getAndLabel() {
        return (TextView)findViewById(AppResources.IdRes.conditional_formatting_and);
    }

    protected EditText getArgument2Input() {
        return (EditText)findViewById(AppResources.IdRes.conditional_formatting_argument_2);
    }

    /**
     * Receives the finished rule, and every method gets the inherited dxf as its target. The int
     * op and period values are the same codes that getCellIsOperatorIndex and getDateOperatorIndex
     * read from an existing rule, so an edited rule keeps its codes.
     */
    public static interface RuleCallback {
        void applyCellValueRule(org.apache.poi.hssf.usermodel.f.a target, int op, String value);
        void applyBetweenRule(org.apache.poi.hssf.usermodel.f.a target, int op, String value1, String value2);
        void applyDateRule(org.apache.poi.hssf.usermodel.f.a target, int period);
        void applyBeginsWithRule(org.apache.poi.hssf.usermodel.f.a target, String text);
        void applyEndsWithRule(org.apache.poi.hssf.usermodel.f.a target, String text);
        void applyContainsTextRule(org.apache.poi.hssf.usermodel.f.a target, String text);
        void applyNotContainsTextRule(org.apache.poi.hssf.usermodel.f.a target, String text);
        void applyDuplicateValues(org.apache.poi.hssf.usermodel.f.a target);
        void applyUniqueValues(org.apache.poi.hssf.usermodel.f.a target);
        void applyAboveAverage(org.apache.poi.hssf.usermodel.f.a target);
        void applyBelowAverage(org.apache.poi.hssf.usermodel.f.a target);
    }

    /**
     * Set only by the constructor and may be null, in which case onApply does nothing.
     */
    protected RuleCallback callback;

    public HighlightCellsDialog(Context context, org.apache.poi.hssf.usermodel.am sheet, RuleCallback callback) {
        super(context, sheet);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle data) {
        // The layout and title are set before super.onCreate runs, so they are already in place
        // when the superclass sets up the dialog.
        View layout = LayoutInflater.from(getContext()).inflate(
                AppResources.LayoutIds.conditional_formatting_highlight_cells_dialog, null
        );
        setView(layout);
        setTitle(AppResources.StringIds.conditional_formatting_highlight_cells);
        super.onCreate(data);
    }

    /**
     * Maps formatHelper.getType() to a rules spinner position that onApply sends to the matching
     * callback. For example, type 3 gives position 3, which onApply turns into applyAboveAverage.
     * Types 1, 5, 8 and 12 all share position 1 because the specific text spinner tells them
     * apart. Any other type gives -1, which selectRuleType ignores.
     */
    private int getRuleTypeIndex() {
        int retVal;
        switch (formatHelper.getType()) {
            case 2:
                retVal = 0;
                break;
            case 1:
            case 5:
            case 8:
            case 12:
                retVal = 1;
                break;
            case 15:
                retVal = 2;
                break;
            case 3:
                retVal = 3;
                break;
            case 10:
                retVal = 4;
                break;
            case 4:
                retVal = 5;
                break;
            case 11:
                retVal = 6;
                break;
            default:
                retVal = -1;
                break;
        }
        return retVal;
    }

    /**
     * Reverse of the table in applyCellIsRule: bOq() code 4 gives position 2, and applyCellIsRule
     * at position 2 passes 4 back to applyCellValueRule. Codes 1 and 9 land on positions 0 and 1,
     * the only two that show the second argument field.
     */
    private int getCellIsOperatorIndex() {
        int retVal;
        switch (((org.apache.poi.hssf.usermodel.d.j)formatHelper).bOq()) {
            case 1:
                retVal = 0;
                break;
            case 9:
                retVal = 1;
                break;
            case 4:
                retVal = 2;
                break;
            case 11:
                retVal = 3;
                break;
            case 5:
                retVal = 4;
                break;
            case 7:
                retVal = 5;
                break;
            case 6:
                retVal = 6;
                break;
            case 8:
                retVal = 7;
                break;
            default:
                retVal = -1;
                break;
        }
        return retVal;
    }

    /**
     * Splits the four text types that share rules position 1 into specific text positions. For
     * example, type 5 gives position 0, which applySpecificTextRule sends to applyBeginsWithRule,
     * and type 8 gives 3, which becomes applyNotContainsTextRule.
     */
    private int getSpecificTextOperatorIndex() {
        int retVal;
        switch (formatHelper.getType()) {
            case 1:
                retVal = 2;
                break;
            case 5:
                retVal = 0;
                break;
            case 12:
                retVal = 1;
                break;
            case 8:
                retVal = 3;
                break;
            default:
                retVal = -1;
                break;
        }
        return retVal;
    }

    /**
     * Reverse of applyDateRule: bOu() code 0 gives position 3, and position 3 passes 0 back to
     * applyDateRule. Each code from 0 to 9 has its own position, and anything else gives -1.
     */
    private int getDateOperatorIndex() {
        int retVal;
        switch (((org.apache.poi.hssf.usermodel.d.v)formatHelper).bOu()) {
            case 9:
                retVal = 0;
                break;
            case 7:
                retVal = 1;
                break;
            case 8:
                retVal = 2;
                break;
            case 0:
                retVal = 3;
                break;
            case 2:
                retVal = 4;
                break;
            case 6:
                retVal = 5;
                break;
            case 4:
                retVal = 6;
                break;
            case 1:
                retVal = 7;
                break;
            case 5:
                retVal = 8;
                break;
            case 3:
                retVal = 9;
                break;
            default:
                retVal = -1;
                break;
        }
        return retVal;
    }

    /**
     * The rules spinner reports to this dialog's own onItemSelected, which drives the visibility
     * of every argument control.
     */
    private void attachRulesListener() {
        getRulesSpinner().setOnItemSelectedListener(this);
    }

    /**
     * A new OperatorItemListener is created on each call, and setOnItemSelectedListener replaces
     * the previous one, so repeated starts do not stack listeners.
     */
    private void attachOperatorListener() {
        getCellIsOperatorSpinner().setOnItemSelectedListener(new OperatorItemListener());
    }

    /**
     * A -1 from the table leaves the spinner at whatever position it already had, and the same
     * holds in the three select helpers below.
     */
    private void selectRuleType() {
        int index = getRuleTypeIndex();
        if (index != -1) {
            getRulesSpinner().setSelection(index);
        }
    }

    private void selectCellIsOperator() {
        int index = getCellIsOperatorIndex();
        if (index != -1) {
            getCellIsOperatorSpinner().setSelection(index);
        }
    }

    private void selectSpecificTextOperator() {
        int index = getSpecificTextOperatorIndex();
        if (index != -1) {
            getSpecificTextOperatorSpinner().setSelection(index);
        }
    }

    private void selectDateOperator() {
        int index = getDateOperatorIndex();
        if (index != -1) {
            getDateOperatorSpinner().setSelection(index);
        }
    }

    /**
     * Shows the rule's first formula as text: setText replaces any earlier content with "=", and
     * append adds what f.b renders from the formula tokens. The field is left unchanged when there
     * is no formula or it cannot be rendered.
     */
    private void loadFormula1() {
        org.apache.poi.hssf.record.formula.at[] formula = ((org.apache.poi.hssf.usermodel.d.j)formatHelper).bOr();
        if (formula != null) {
            String formulaStr = org.apache.poi.hssf.a.f.b(_sheet.Qb(), formula);
            if (formulaStr != null) {
                EditText input = getArgument1Input();
                input.setText("=");
                input.append(formulaStr);
            }
        }
    }

    /**
     * Text rules keep their argument as plain text, so unlike the formula path no "=" is added.
     */
    private void loadText1() {
        String text = ((org.apache.poi.hssf.usermodel.d.u)formatHelper).getText();
        if (text != null) {
            getArgument1Input().setText(text);
        }
    }

    /**
     * Only codes 1 and 9, the two operators that show the second field, load a second formula, and
     * any other operator leaves argument 2 as it was.
     */
    private void loadFormula2() {
        org.apache.poi.hssf.usermodel.d.j rule = ((org.apache.poi.hssf.usermodel.d.j)formatHelper);
        switch (rule.bOq()) {
            case 1:
            case 9:
                org.apache.poi.hssf.record.formula.at[] formula = rule.bOs();
                if (formula != null) {
                    String formulaStr = org.apache.poi.hssf.a.f.b(_sheet.Qb(), formula);
                    EditText input = getArgument2Input();
                    input.setText("=");
                    input.append(formulaStr);
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            attachRulesListener();
            attachOperatorListener();
            if (formatHelper != null) {
                selectRuleType();
                switch (formatHelper.getType()) {
                    case 2:
                        selectCellIsOperator();
                        loadFormula1();
                        loadFormula2();
                        break;
                    case 1:
                    case 5:
                    case 8:
                    case 12:
                        selectSpecificTextOperator();
                        loadText1();
                        break;
                    case 15:
                        selectDateOperator();
                        break;
                }
            }
        } catch (Throwable t) {}
    }

    /**
     * Returns the field as typed, so a value loaded by loadFormula1 still starts with "=", and an
     * empty field gives an empty string.
     */
    protected String getArgument1Text() {
        return getArgument1Input().getText().toString();
    }

    protected String getArgument2Text() {
        return getArgument2Input().getText().toString();
    }

    /**
     * Positions 0 and 1 read the second field and call applyBetweenRule with codes 1 and 9.
     * Positions 2 to 7 call applyCellValueRule with the code that getCellIsOperatorIndex maps to
     * that position. A position with no case, such as -1 when nothing is selected, sends nothing.
     */
    private void applyCellIsRule() {
        int type = getCellIsOperatorSpinner().getSelectedItemPosition();

        String value1 = getArgument1Text();

        switch (type) {
            case 0:
            {
                String value2 = getArgument2Text();
                callback.applyBetweenRule(dxf, 1, value1, value2);
            }
            break;
            case 1:
            {
                String value2 = getArgument2Text();
                callback.applyBetweenRule(dxf, 9, value1, value2);
            }
            break;
            case 2:
                callback.applyCellValueRule(dxf, 4, value1);
                break;
            case 3:
                callback.applyCellValueRule(dxf, 11, value1);
                break;
            case 4:
                callback.applyCellValueRule(dxf, 5, value1);
                break;
            case 5:
                callback.applyCellValueRule(dxf, 7, value1);
                break;
            case 6:
                callback.applyCellValueRule(dxf, 6, value1);
                break;
            case 7:
                callback.applyCellValueRule(dxf, 8, value1);
                break;
        }
    }

    /**
     * Reads only the first field, because the second field is hidden for text rules. As with the
     * other dispatchers, an unmatched position sends nothing.
     */
    private void applySpecificTextRule() {
        int type = getSpecificTextOperatorSpinner().getSelectedItemPosition();
        String text = getArgument1Text();
        switch (type) {
            case 0:
                callback.applyBeginsWithRule(dxf, text);
                break;
            case 1:
                callback.applyEndsWithRule(dxf, text);
                break;
            case 2:
                callback.applyContainsTextRule(dxf, text);
                break;
            case 3:
                callback.applyNotContainsTextRule(dxf, text);
                break;
        }
    }

    /**
     * Needs no text argument. Each position sends the period code that getDateOperatorIndex maps
     * to it; for example, position 0 sends 9 and position 9 sends 3.
     */
    private void applyDateRule() {
        int type = getDateOperatorSpinner().getSelectedItemPosition();
        switch (type) {
            case 0:
                callback.applyDateRule(dxf, 9);
                break;
            case 1:
                callback.applyDateRule(dxf, 7);
                break;
            case 2:
                callback.applyDateRule(dxf, 8);
                break;
            case 3:
                callback.applyDateRule(dxf, 0);
                break;
            case 4:
                callback.applyDateRule(dxf, 2);
                break;
            case 5:
                callback.applyDateRule(dxf, 6);
                break;
            case 6:
                callback.applyDateRule(dxf, 4);
                break;
            case 7:
                callback.applyDateRule(dxf, 1);
                break;
            case 8:
                callback.applyDateRule(dxf, 5);
                break;
            case 9:
                callback.applyDateRule(dxf, 3);
                break;
        }
    }

    @Override
    protected void onApply() {
        if (callback != null) {
            int rule = getRulesSpinner().getSelectedItemPosition();
            switch (rule) {
                case 0:
                    applyCellIsRule();
                    break;
                case 1:
                    applySpecificTextRule();
                    break;
                case 2:
                    applyDateRule();
                    break;
                case 3:
                    callback.applyAboveAverage(dxf);
                    break;
                case 4:
                    callback.applyBelowAverage(dxf);
                    break;
                case 5:
                    callback.applyDuplicateValues(dxf);
                    break;
                case 6:
                    callback.applyUniqueValues(dxf);
                    break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        Spinner cellIsSpinner = getCellIsOperatorSpinner();
        Spinner specificTextSpinner = getSpecificTextOperatorSpinner();
        Spinner dateSpinner = getDateOperatorSpinner();
        EditText argument1 = getArgument1Input();
        TextView andLabel = getAndLabel();
        EditText argument2 = getArgument2Input();
        switch(position) {
            case 0: // Cell value
                cellIsSpinner.setVisibility(View.VISIBLE);
                specificTextSpinner.setVisibility(View.INVISIBLE);
                dateSpinner.setVisibility(View.INVISIBLE);
                argument1.setVisibility(View.VISIBLE);
                // Mirrors OperatorItemListener, so the second field and the "and" label end up the
                // same whichever spinner changed last.
                switch (cellIsSpinner.getSelectedItemPosition()) {
                    case 0: // between
                    case 1: // not between
                        andLabel.setVisibility(View.VISIBLE);
                        argument2.setVisibility(View.VISIBLE);
                        break;
                    default:
                        andLabel.setVisibility(View.INVISIBLE);
                        argument2.setVisibility(View.INVISIBLE);
                        break;
                }
                break;
            case 1: // Specific Text
                cellIsSpinner.setVisibility(View.INVISIBLE);
                specificTextSpinner.setVisibility(View.VISIBLE);
                dateSpinner.setVisibility(View.INVISIBLE);
                argument1.setVisibility(View.VISIBLE);
                andLabel.setVisibility(View.INVISIBLE);
                argument2.setVisibility(View.INVISIBLE);
                break;
            case 2: // Dates occurring
                cellIsSpinner.setVisibility(View.INVISIBLE);
                specificTextSpinner.setVisibility(View.INVISIBLE);
                dateSpinner.setVisibility(View.VISIBLE);
                argument1.setVisibility(View.INVISIBLE);
                andLabel.setVisibility(View.INVISIBLE);
                argument2.setVisibility(View.INVISIBLE);
                break;
            default:
                cellIsSpinner.setVisibility(View.INVISIBLE);
                specificTextSpinner.setVisibility(View.INVISIBLE);
                dateSpinner.setVisibility(View.INVISIBLE);
                argument1.setVisibility(View.INVISIBLE);
                andLabel.setVisibility(View.INVISIBLE);
                argument2.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Handles changes of the cell-is operator. It rechecks the rules spinner so that argument 2
     * and the "and" label show only when rules position 0 is chosen together with operator
     * position 0 or 1.
     */
    protected class OperatorItemListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            Spinner spinner = getRulesSpinner();
            TextView andLabel = getAndLabel();
            EditText argument2 = getArgument2Input();
            switch(spinner.getSelectedItemPosition()) {
                case 0:
                    switch (position) {
                        case 0:
                        case 1:
                            andLabel.setVisibility(View.VISIBLE);
                            argument2.setVisibility(View.VISIBLE);
                            break;
                        default:
                            andLabel.setVisibility(View.INVISIBLE);
                            argument2.setVisibility(View.INVISIBLE);
                            break;
                    }
                    break;
                default:
                    andLabel.setVisibility(View.INVISIBLE);
                    argument2.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
}
