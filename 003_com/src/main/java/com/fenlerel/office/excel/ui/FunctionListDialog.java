/*
 * Shows a list of spreadsheet function names, each with a localized description, inside an
 * AlertDialog, and reports which row the user taps. The caller passes the names and a pick
 * callback to the constructor. onCreate inflates the dialog layout. onStart then calls
 * populateList, which builds one FunctionItem per name, fills its description through the static
 * getFunctionDescription lookup, and hands the array to FunctionAdapter, which draws each row with
 * the name and a faded description. A tap goes through onItemClick to notifyItemPicked, which
 * forwards the row's adapter id to the listener before the dialog dismisses itself;
 * getFunctionDescription is public and static, so it also works without a dialog.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.office.AppResources;

/**
 * The dialog is its own item-click listener: populateList registers this instance on the ListView,
 * so taps arrive in onItemClick without a separate listener object. The names array and the
 * callback are kept for the dialog's whole life and are read again each time onStart runs, not
 * only on the first show.
 */
public class FunctionListDialog extends AlertDialog implements
        AdapterView.OnItemClickListener {
    /**
     * Row adapter over the FunctionItem array. The constructor arguments tell ArrayAdapter which
     * row layout to inflate and which TextView inside it gets each item's toString text. getView
     * then overwrites that text with the item's own fields and adds the description line.
     */
    protected static class FunctionAdapter extends ArrayAdapter<FunctionItem> {
        public FunctionAdapter(Context context, FunctionItem[] objects) {
            // The row layout must contain a TextView with id function_name, because ArrayAdapter
            // looks up that id in every row it binds and expects a TextView there. The description
            // view is optional, since getView only touches it after a null check.
            super(context, AppResources.layout.function_list_item, AppResources.id.function_name, objects);
        }

        @Override
        public View getView(int index, View v, ViewGroup parent) {
            // The superclass inflates a new row or reuses v, then writes the item's toString into
            // function_name. FunctionItem does not override toString, so that text is the default
            // object text (class name and hash). The setText calls below replace it, and the row
            // would show that text without them.
            View view = super.getView(index, v, parent);

            // Both lookups are null-checked further down, so a row layout missing one of these
            // views leaves that part out instead of throwing.
            TextView textView = (TextView) view
                    .findViewById(AppResources.id.function_name);
            TextView descrView = (TextView) view
                    .findViewById(AppResources.id.function_description);

            // getItem returns the array element at this row index. populateList never puts a null
            // element in the array, but the check keeps getView from failing if the adapter is
            // built with nulls elsewhere.
            FunctionItem item = this.getItem(index);

            if (item != null) {
                if (textView != null) {
                    // A FunctionItem made for a null entry in the names array has a null name.
                    // Setting an empty string makes sure a recycled row shows neither the previous
                    // row's name nor the default object text that the superclass wrote.
                    if (item._name != null) {
                        textView.setText(item._name);
                    } else {
                        textView.setText("");
                    }
                }

                if (descrView != null) {
                    // The colors are read from the view on every bind, so a recycled row hands
                    // back the colors this method already set on it earlier.
                    ColorStateList cs = descrView.getTextColors();
                    // withAlpha replaces the alpha of every color in the state list with 187 out
                    // of 255 (about 73 percent opacity) instead of multiplying it. A recycled row
                    // whose colors were already faded therefore gets the same 187 again rather
                    // than fading further on each scroll.
                    ColorStateList nc = cs.withAlpha(187);
                    // The whole state list is set, not a single color, so state-dependent colors
                    // in the original list keep their per-state values, only with the new alpha.
                    descrView.setTextColor(nc);
                    // The description is null only for rows made from a null name. Unknown names
                    // get an empty string from getFunctionDescription, so both cases show an empty
                    // description line and clear any text left by a recycled row.
                    if (item.description != null) {
                        descrView.setText(item.description);
                    } else {
                        descrView.setText("");
                    }
                }
            }

            // The returned view may be the recycled v, which is now rebound with this item's name,
            // description and faded colors.
            return view;
        }
    }

    /**
     * Plain holder for one row. Both fields stay null when the source name was null. Otherwise
     * _name is the name exactly as given, and description is the lookup result, which is empty for
     * names the lookup does not know.
     */
    protected static class FunctionItem {
        public String _name = null;
        public String description = null;
    }

    /**
     * Callback for a finished pick. which is the clicked row's adapter id. For an ArrayAdapter
     * that id equals the row position, and rows follow the order of the names array, so which is
     * an index into the array passed to the constructor. For example, tapping the third row of
     * {"SUM","AVERAGE","MAX"} reports 2.
     */
    public interface OnFunctionPickListener {
        void onItemPicked(int which);
    }

    /**
     * May be null, in which case taps still dismiss the dialog but nothing is reported.
     * notifyItemPicked reads it through a local copy.
     */
    private OnFunctionPickListener listener = null;
    /**
     * The same array reference the caller passed in, since only the reference is assigned.
     * populateList reads its elements each time the dialog starts, so changes the caller makes to
     * the elements before a later show appear in that show's list. A null value yields an empty
     * list.
     */
    private String[] functionNames = null;

    /**
     * Only stores the arguments. No views exist yet at this point: the layout is inflated in
     * onCreate and the rows are built in onStart, so nothing here depends on the names being
     * valid.
     */
    public FunctionListDialog(Context context, OnFunctionPickListener listener,
            String[] functionsList) {
        // getContext later returns a context based on this one, which populateList uses both to
        // inflate rows and to resolve the description strings.
        super(context);

        this.listener = listener;
        this.functionNames = functionsList;
    }

    /**
     * Reads the field into a local before the null check, so the check and the call use the same
     * reference. Any Throwable the callback throws, including errors, is caught and dropped here.
     * That way onItemClick always goes on to dismiss the dialog, even when the listener fails.
     */
    private void notifyItemPicked(int which) {
        try {
            OnFunctionPickListener listener = this.listener;

            if (listener != null) {
                listener.onItemPicked(which);
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Maps an exact function name to its localized description through a chain of string
     * comparisons, each branch fetching one string resource through ctx. Matching is
     * case-sensitive and covers the whole name: "SUM" gets the SUM text, while "sum", "SUM " or
     * "SUMX" all fall through to the empty string at the end. The first matching branch returns at
     * once, so branch order only changes how many comparisons an input goes through.
     */
    public static String getFunctionDescription(Context ctx, String fncName) {
        if (fncName == null) {
            // A null name yields the same empty string as an unknown name, so callers cannot tell
            // the two cases apart from the result.
            return "";
        }

        if (ctx == null) {
            // Every branch needs the context to resolve its string resource, so without one no
            // lookup is possible. The result is the empty string instead of an exception.
            return "";
        }

        // compareTo returns 0 only when both strings have exactly the same characters, so each
        // test is an equality check. For example, "abs" compared with "ABS" is nonzero because
        // lowercase letters sort after uppercase, and the lookup moves on to the next branch.
        if (fncName.compareTo("ABS") == 0) {
            // getString resolves the text from ctx's resources, so the description follows the
            // locale and configuration of the context passed in rather than a fixed language.
            return ctx.getString(AppResources.string.excel_function_abs);
        } else if (fncName.compareTo("ACCRINT") == 0) {
            return ctx.getString(AppResources.string.excel_function_accrint);
        } else if (fncName.compareTo("ACCRINTM") == 0) {
            return ctx.getString(AppResources.string.excel_function_accrintm);
        } else if (fncName.compareTo("ACOS") == 0) {
            return ctx.getString(AppResources.string.excel_function_acos);
        } else if (fncName.compareTo("ACOSH") == 0) {
            return ctx.getString(AppResources.string.excel_function_acosh);
        } else if (fncName.compareTo("ADDRESS") == 0) {
            return ctx.getString(AppResources.string.excel_function_address);
        } else if (fncName.compareTo("AMORDEGRC") == 0) {
            return ctx.getString(AppResources.string.excel_function_amordegrc);
        } else if (fncName.compareTo("AMORLINC") == 0) {
            return ctx.getString(AppResources.string.excel_function_amorlinc);
        } else if (fncName.compareTo("AND") == 0) {
            return ctx.getString(AppResources.string.excel_function_and);
        } else if (fncName.compareTo("AREAS") == 0) {
            return ctx.getString(AppResources.string.excel_function_areas);
        } else if (fncName.compareTo("ASC") == 0) {
            return ctx.getString(AppResources.string.excel_function_asc);
        } else if (fncName.compareTo("ASIN") == 0) {
            return ctx.getString(AppResources.string.excel_function_asin);
        } else if (fncName.compareTo("ASINH") == 0) {
            return ctx.getString(AppResources.string.excel_function_asinh);
        } else if (fncName.compareTo("ATAN") == 0) {
            return ctx.getString(AppResources.string.excel_function_atan);
        } else if (fncName.compareTo("ATAN2") == 0) {
            return ctx.getString(AppResources.string.excel_function_atan2);
        } else if (fncName.compareTo("ATANH") == 0) {
            return ctx.getString(AppResources.string.excel_function_atanh);
        } else if (fncName.compareTo("AVEDEV") == 0) {
            return ctx.getString(AppResources.string.excel_function_avedev);
        } else if (fncName.compareTo("AVERAGE") == 0) {
            return ctx.getString(AppResources.string.excel_function_average);
        } else if (fncName.compareTo("AVERAGEA") == 0) {
            // Names that share a prefix, such as AVERAGE and AVERAGEA, need separate branches: the
            // comparison uses the whole string, so "AVERAGEA" never matches the AVERAGE test that
            // ran before it.
            return ctx.getString(AppResources.string.excel_function_averagea);
        } else if (fncName.compareTo("AVERAGEIF") == 0) {
            return ctx.getString(AppResources.string.excel_function_averageif);
        } else if (fncName.compareTo("AVERAGEIFS") == 0) {
            return ctx.getString(AppResources.string.excel_function_averageifs);
        } else if (fncName.compareTo("BAHTTEXT") == 0) {
            return ctx.getString(AppResources.string.excel_function_bahttext);
        } else if (fncName.compareTo("BESSELI") == 0) {
            return ctx.getString(AppResources.string.excel_function_besseli);
        } else if (fncName.compareTo("BESSELJ") == 0) {
            return ctx.getString(AppResources.string.excel_function_besselj);
        } else if (fncName.compareTo("BESSELK") == 0) {
            return ctx.getString(AppResources.string.excel_function_besselk);
        } else if (fncName.compareTo("BESSELY") == 0) {
            return ctx.getString(AppResources.string.excel_function_bessely);
        } else if (fncName.compareTo("BETADIST") == 0) {
            return ctx.getString(AppResources.string.excel_function_betadist);
        } else if (fncName.compareTo("BETAINV") == 0) {
            return ctx.getString(AppResources.string.excel_function_betainv);
        } else if (fncName.compareTo("BIN2DEC") == 0) {
            return ctx.getString(AppResources.string.excel_function_bin2dec);
        } else if (fncName.compareTo("BIN2HEX") == 0) {
            return ctx.getString(AppResources.string.excel_function_bin2hex);
        } else if (fncName.compareTo("BIN2OCT") == 0) {
            return ctx.getString(AppResources.string.excel_function_bin2oct);
        } else if (fncName.compareTo("BINOMDIST") == 0) {
            return ctx.getString(AppResources.string.excel_function_binomdist);
        } else if (fncName.compareTo("CALL") == 0) {
            return ctx.getString(AppResources.string.excel_function_call);
        } else if (fncName.compareTo("CEILING") == 0) {
            return ctx.getString(AppResources.string.excel_function_ceiling);
        } else if (fncName.compareTo("CELL") == 0) {
            return ctx.getString(AppResources.string.excel_function_cell);
        } else if (fncName.compareTo("CHAR") == 0) {
            return ctx.getString(AppResources.string.excel_function_char);
        } else if (fncName.compareTo("CHIDIST") == 0) {
            return ctx.getString(AppResources.string.excel_function_chidist);
        } else if (fncName.compareTo("CHIINV") == 0) {
            return ctx.getString(AppResources.string.excel_function_chiinv);
        } else if (fncName.compareTo("CHITEST") == 0) {
            return ctx.getString(AppResources.string.excel_function_chitest);
        } else if (fncName.compareTo("CHOOSE") == 0) {
            return ctx.getString(AppResources.string.excel_function_choose);
        } else if (fncName.compareTo("CLEAN") == 0) {
            return ctx.getString(AppResources.string.excel_function_clean);
        } else if (fncName.compareTo("CODE") == 0) {
            return ctx.getString(AppResources.string.excel_function_code);
        } else if (fncName.compareTo("COLUMN") == 0) {
            return ctx.getString(AppResources.string.excel_function_column);
        } else if (fncName.compareTo("COLUMNS") == 0) {
            return ctx.getString(AppResources.string.excel_function_columns);
        } else if (fncName.compareTo("COMBIN") == 0) {
            return ctx.getString(AppResources.string.excel_function_combin);
        } else if (fncName.compareTo("COMPLEX") == 0) {
            return ctx.getString(AppResources.string.excel_function_complex);
        } else if (fncName.compareTo("CONCATENATE") == 0) {
            return ctx.getString(AppResources.string.excel_function_concatenate);
        } else if (fncName.compareTo("CONFIDENCE") == 0) {
            return ctx.getString(AppResources.string.excel_function_confidence);
        } else if (fncName.compareTo("CONVERT") == 0) {
            return ctx.getString(AppResources.string.excel_function_convert);
        } else if (fncName.compareTo("CORREL") == 0) {
            return ctx.getString(AppResources.string.excel_function_correl);
        } else if (fncName.compareTo("COS") == 0) {
            return ctx.getString(AppResources.string.excel_function_cos);
        } else if (fncName.compareTo("COSH") == 0) {
            return ctx.getString(AppResources.string.excel_function_cosh);
        } else if (fncName.compareTo("COUNT") == 0) {
            return ctx.getString(AppResources.string.excel_function_count);
        } else if (fncName.compareTo("COUNTA") == 0) {
            return ctx.getString(AppResources.string.excel_function_counta);
        } else if (fncName.compareTo("COUNTBLANK") == 0) {
            return ctx.getString(AppResources.string.excel_function_countblank);
        } else if (fncName.compareTo("COUNTIF") == 0) {
            return ctx.getString(AppResources.string.excel_function_countif);
        } else if (fncName.compareTo("COUNTIFS") == 0) {
            return ctx.getString(AppResources.string.excel_function_countifs);
        } else if (fncName.compareTo("COUPDAYBS") == 0) {
            return ctx.getString(AppResources.string.excel_function_coupdaybs);
        } else if (fncName.compareTo("COUPDAYS") == 0) {
            return ctx.getString(AppResources.string.excel_function_coupdays);
        } else if (fncName.compareTo("COUPDAYSNC") == 0) {
            return ctx.getString(AppResources.string.excel_function_coupdaysnc);
        } else if (fncName.compareTo("COUPNCD") == 0) {
            return ctx.getString(AppResources.string.excel_function_coupncd);
        } else if (fncName.compareTo("COUPNUM") == 0) {
            return ctx.getString(AppResources.string.excel_function_coupnum);
        } else if (fncName.compareTo("COUPPCD") == 0) {
            return ctx.getString(AppResources.string.excel_function_couppcd);
        } else if (fncName.compareTo("COVAR") == 0) {
            return ctx.getString(AppResources.string.excel_function_covar);
        } else if (fncName.compareTo("CRITBINOM") == 0) {
            return ctx.getString(AppResources.string.excel_function_critbinom);
        } else if (fncName.compareTo("CUMIPMT") == 0) {
            return ctx.getString(AppResources.string.excel_function_cumipmt);
        } else if (fncName.compareTo("CUMPRINC") == 0) {
            return ctx.getString(AppResources.string.excel_function_cumprinc);
        } else if (fncName.compareTo("DATE") == 0) {
            return ctx.getString(AppResources.string.excel_function_date);
        } else if (fncName.compareTo("DATEVALUE") == 0) {
            return ctx.getString(AppResources.string.excel_function_datevalue);
        } else if (fncName.compareTo("DAVERAGE") == 0) {
            return ctx.getString(AppResources.string.excel_function_daverage);
        } else if (fncName.compareTo("DAY") == 0) {
            return ctx.getString(AppResources.string.excel_function_day);
        } else if (fncName.compareTo("DAYS360") == 0) {
            return ctx.getString(AppResources.string.excel_function_days360);
        } else if (fncName.compareTo("DB") == 0) {
            return ctx.getString(AppResources.string.excel_function_db);
        } else if (fncName.compareTo("DCOUNT") == 0) {
            return ctx.getString(AppResources.string.excel_function_dcount);
        } else if (fncName.compareTo("DCOUNTA") == 0) {
            return ctx.getString(AppResources.string.excel_function_dcounta);
        } else if (fncName.compareTo("DDB") == 0) {
            return ctx.getString(AppResources.string.excel_function_ddb);
        } else if (fncName.compareTo("DEC2BIN") == 0) {
            return ctx.getString(AppResources.string.excel_function_dec2bin);
        } else if (fncName.compareTo("DEC2HEX") == 0) {
            return ctx.getString(AppResources.string.excel_function_dec2hex);
        } else if (fncName.compareTo("DEC2OCT") == 0) {
            return ctx.getString(AppResources.string.excel_function_dec2oct);
        } else if (fncName.compareTo("DEGREES") == 0) {
            return ctx.getString(AppResources.string.excel_function_degrees);
        } else if (fncName.compareTo("DELTA") == 0) {
            return ctx.getString(AppResources.string.excel_function_delta);
        } else if (fncName.compareTo("DEVSQ") == 0) {
            return ctx.getString(AppResources.string.excel_function_devsq);
        } else if (fncName.compareTo("DGET") == 0) {
            return ctx.getString(AppResources.string.excel_function_dget);
        } else if (fncName.compareTo("DISC") == 0) {
            return ctx.getString(AppResources.string.excel_function_disc);
        } else if (fncName.compareTo("DMAX") == 0) {
            return ctx.getString(AppResources.string.excel_function_dmax);
        } else if (fncName.compareTo("DMIN") == 0) {
            return ctx.getString(AppResources.string.excel_function_dmin);
        } else if (fncName.compareTo("DOLLAR") == 0) {
            return ctx.getString(AppResources.string.excel_function_dollar);
        } else if (fncName.compareTo("DOLLARDE") == 0) {
            return ctx.getString(AppResources.string.excel_function_dollarde);
        } else if (fncName.compareTo("DOLLARFR") == 0) {
            return ctx.getString(AppResources.string.excel_function_dollarfr);
        } else if (fncName.compareTo("DPRODUCT") == 0) {
            return ctx.getString(AppResources.string.excel_function_dproduct);
        } else if (fncName.compareTo("DSTDEV") == 0) {
            return ctx.getString(AppResources.string.excel_function_dstdev);
        } else if (fncName.compareTo("DSTDEVP") == 0) {
            return ctx.getString(AppResources.string.excel_function_dstdevp);
        } else if (fncName.compareTo("DSUM") == 0) {
            return ctx.getString(AppResources.string.excel_function_dsum);
        } else if (fncName.compareTo("DURATION") == 0) {
            return ctx.getString(AppResources.string.excel_function_duration);
        } else if (fncName.compareTo("DVAR") == 0) {
            return ctx.getString(AppResources.string.excel_function_dvar);
        } else if (fncName.compareTo("DVARP") == 0) {
            return ctx.getString(AppResources.string.excel_function_dvarp);
        } else if (fncName.compareTo("EDATE") == 0) {
            return ctx.getString(AppResources.string.excel_function_edate);
        } else if (fncName.compareTo("EFFECT") == 0) {
            return ctx.getString(AppResources.string.excel_function_effect);
        } else if (fncName.compareTo("EOMONTH") == 0) {
            return ctx.getString(AppResources.string.excel_function_eomonth);
        } else if (fncName.compareTo("ERF") == 0) {
            return ctx.getString(AppResources.string.excel_function_erf);
        } else if (fncName.compareTo("ERFC") == 0) {
            return ctx.getString(AppResources.string.excel_function_erfc);
        } else if (fncName.compareTo("ERROR.TYPE") == 0) {
            // The function name contains a dot, which Android resource identifiers cannot contain,
            // so its string resource uses an underscore in that place.
            return ctx.getString(AppResources.string.excel_function_error_type);
        } else if (fncName.compareTo("EUROCONVERT") == 0) {
            return ctx.getString(AppResources.string.excel_function_euroconvert);
        } else if (fncName.compareTo("EVEN") == 0) {
            return ctx.getString(AppResources.string.excel_function_even);
        } else if (fncName.compareTo("EXACT") == 0) {
            return ctx.getString(AppResources.string.excel_function_exact);
        } else if (fncName.compareTo("EXP") == 0) {
            return ctx.getString(AppResources.string.excel_function_exp);
        } else if (fncName.compareTo("EXPONDIST") == 0) {
            return ctx.getString(AppResources.string.excel_function_expondist);
        } else if (fncName.compareTo("FACT") == 0) {
            return ctx.getString(AppResources.string.excel_function_fact);
        } else if (fncName.compareTo("FACTDOUBLE") == 0) {
            return ctx.getString(AppResources.string.excel_function_factdouble);
        } else if (fncName.compareTo("FALSE") == 0) {
            return ctx.getString(AppResources.string.excel_function_false);
        } else if (fncName.compareTo("FDIST") == 0) {
            return ctx.getString(AppResources.string.excel_function_fdist);
        } else if (fncName.compareTo("FIND") == 0) {
            return ctx.getString(AppResources.string.excel_function_find);
        } else if (fncName.compareTo("FINV") == 0) {
            return ctx.getString(AppResources.string.excel_function_finv);
        } else if (fncName.compareTo("FISHER") == 0) {
            return ctx.getString(AppResources.string.excel_function_fisher);
        } else if (fncName.compareTo("FISHERINV") == 0) {
            return ctx.getString(AppResources.string.excel_function_fisherinv);
        } else if (fncName.compareTo("FIXED") == 0) {
            return ctx.getString(AppResources.string.excel_function_fixed);
        } else if (fncName.compareTo("FLOOR") == 0) {
            return ctx.getString(AppResources.string.excel_function_floor);
        } else if (fncName.compareTo("FORECAST") == 0) {
            return ctx.getString(AppResources.string.excel_function_forecast);
        } else if (fncName.compareTo("FREQUENCY") == 0) {
            return ctx.getString(AppResources.string.excel_function_frequency);
        } else if (fncName.compareTo("FV") == 0) {
            return ctx.getString(AppResources.string.excel_function_fv);
        } else if (fncName.compareTo("FVSCHEDULE") == 0) {
            return ctx.getString(AppResources.string.excel_function_fvschedule);
        } else if (fncName.compareTo("GAMMADIST") == 0) {
            return ctx.getString(AppResources.string.excel_function_gammadist);
        } else if (fncName.compareTo("GAMMAINV") == 0) {
            return ctx.getString(AppResources.string.excel_function_gammainv);
        } else if (fncName.compareTo("GAMMALN") == 0) {
            return ctx.getString(AppResources.string.excel_function_gammaln);
        } else if (fncName.compareTo("GCD") == 0) {
            return ctx.getString(AppResources.string.excel_function_gcd);
        } else if (fncName.compareTo("GEOMEAN") == 0) {
            return ctx.getString(AppResources.string.excel_function_geomean);
        } else if (fncName.compareTo("GESTEP") == 0) {
            return ctx.getString(AppResources.string.excel_function_gestep);
        } else if (fncName.compareTo("GETPIVOTDATA") == 0) {
            return ctx.getString(AppResources.string.excel_function_getpivotdata);
        } else if (fncName.compareTo("GROWTH") == 0) {
            return ctx.getString(AppResources.string.excel_function_growth);
        } else if (fncName.compareTo("HARMEAN") == 0) {
            return ctx.getString(AppResources.string.excel_function_harmean);
        } else if (fncName.compareTo("HEX2BIN") == 0) {
            return ctx.getString(AppResources.string.excel_function_hex2bin);
        } else if (fncName.compareTo("HEX2DEC") == 0) {
            return ctx.getString(AppResources.string.excel_function_hex2dec);
        } else if (fncName.compareTo("HEX2OCT") == 0) {
            return ctx.getString(AppResources.string.excel_function_hex2oct);
        } else if (fncName.compareTo("HLOOKUP") == 0) {
            return ctx.getString(AppResources.string.excel_function_hlookup);
        } else if (fncName.compareTo("HOUR") == 0) {
            return ctx.getString(AppResources.string.excel_function_hour);
        } else if (fncName.compareTo("HYPERLINK") == 0) {
            return ctx.getString(AppResources.string.excel_function_hyperlink);
        } else if (fncName.compareTo("HYPGEOMDIST") == 0) {
            return ctx.getString(AppResources.string.excel_function_hypgeomdist);
        } else if (fncName.compareTo("IF") == 0) {
            return ctx.getString(AppResources.string.excel_function_if);
        } else if (fncName.compareTo("IFERROR") == 0) {
            // IF and IFERROR are separate exact matches. "IFERROR" fails the IF test one branch
            // earlier because its length differs, and only matches here.
            return ctx.getString(AppResources.string.excel_function_iferror);
        } else if (fncName.compareTo("IMABS") == 0) {
            return ctx.getString(AppResources.string.excel_function_imabs);
        } else if (fncName.compareTo("IMAGINARY") == 0) {
            return ctx.getString(AppResources.string.excel_function_imaginary);
        } else if (fncName.compareTo("IMARGUMENT") == 0) {
            return ctx.getString(AppResources.string.excel_function_imargument);
        } else if (fncName.compareTo("IMCONJUGATE") == 0) {
            return ctx.getString(AppResources.string.excel_function_imconjugate);
        } else if (fncName.compareTo("IMCOS") == 0) {
            return ctx.getString(AppResources.string.excel_function_imcos);
        } else if (fncName.compareTo("IMDIV") == 0) {
            return ctx.getString(AppResources.string.excel_function_imdiv);
        } else if (fncName.compareTo("IMEXP") == 0) {
            return ctx.getString(AppResources.string.excel_function_imexp);
        } else if (fncName.compareTo("IMLN") == 0) {
            return ctx.getString(AppResources.string.excel_function_imln);
        } else if (fncName.compareTo("IMLOG10") == 0) {
            // IMLOG10 and IMLOG2 differ only after a common prefix. Each gets its own resource
            // because the comparison never matches a prefix alone.
            return ctx.getString(AppResources.string.excel_function_imlog10);
        } else if (fncName.compareTo("IMLOG2") == 0) {
            return ctx.getString(AppResources.string.excel_function_imlog2);
        } else if (fncName.compareTo("IMPOWER") == 0) {
            return ctx.getString(AppResources.string.excel_function_impower);
        } else if (fncName.compareTo("IMPRODUCT") == 0) {
            return ctx.getString(AppResources.string.excel_function_improduct);
        } else if (fncName.compareTo("IMREAL") == 0) {
            return ctx.getString(AppResources.string.excel_function_imreal);
        } else if (fncName.compareTo("IMSIN") == 0) {
            return ctx.getString(AppResources.string.excel_function_imsin);
        } else if (fncName.compareTo("IMSQRT") == 0) {
            return ctx.getString(AppResources.string.excel_function_imsqrt);
        } else if (fncName.compareTo("IMSUB") == 0) {
            return ctx.getString(AppResources.string.excel_function_imsub);
        } else if (fncName.compareTo("IMSUM") == 0) {
            return ctx.getString(AppResources.string.excel_function_imsum);
        } else if (fncName.compareTo("INDEX") == 0) {
            return ctx.getString(AppResources.string.excel_function_index);
        } else if (fncName.compareTo("INDIRECT") == 0) {
            return ctx.getString(AppResources.string.excel_function_indirect);
        } else if (fncName.compareTo("INFO") == 0) {
            return ctx.getString(AppResources.string.excel_function_info);
        } else if (fncName.compareTo("INT") == 0) {
            return ctx.getString(AppResources.string.excel_function_int);
        } else if (fncName.compareTo("INTERCEPT") == 0) {
            return ctx.getString(AppResources.string.excel_function_intercept);
        } else if (fncName.compareTo("INTRATE") == 0) {
            return ctx.getString(AppResources.string.excel_function_intrate);
        } else if (fncName.compareTo("IPMT") == 0) {
            return ctx.getString(AppResources.string.excel_function_ipmt);
        } else if (fncName.compareTo("IRR") == 0) {
            return ctx.getString(AppResources.string.excel_function_irr);
        } else if (fncName.compareTo("ISBLANK") == 0) {
            return ctx.getString(AppResources.string.excel_function_isblank);
        } else if (fncName.compareTo("ISERR") == 0) {
            return ctx.getString(AppResources.string.excel_function_iserr);
        } else if (fncName.compareTo("ISERROR") == 0) {
            // ISERR and ISERROR have different descriptions. Input "ISERR" stops at the branch
            // before this one and never reaches this test.
            return ctx.getString(AppResources.string.excel_function_iserror);
        } else if (fncName.compareTo("ISEVEN") == 0) {
            return ctx.getString(AppResources.string.excel_function_iseven);
        } else if (fncName.compareTo("ISLOGICAL") == 0) {
            return ctx.getString(AppResources.string.excel_function_islogical);
        } else if (fncName.compareTo("ISNA") == 0) {
            return ctx.getString(AppResources.string.excel_function_isna);
        } else if (fncName.compareTo("ISNONTEXT") == 0) {
            return ctx.getString(AppResources.string.excel_function_isnontext);
        } else if (fncName.compareTo("ISNUMBER") == 0) {
            return ctx.getString(AppResources.string.excel_function_isnumber);
        } else if (fncName.compareTo("ISODD") == 0) {
            return ctx.getString(AppResources.string.excel_function_isodd);
        } else if (fncName.compareTo("ISREF") == 0) {
            return ctx.getString(AppResources.string.excel_function_isref);
        } else if (fncName.compareTo("ISTEXT") == 0) {
            return ctx.getString(AppResources.string.excel_function_istext);
        } else if (fncName.compareTo("ISPMT") == 0) {
            return ctx.getString(AppResources.string.excel_function_ispmt);
        } else if (fncName.compareTo("JIS") == 0) {
            return ctx.getString(AppResources.string.excel_function_jis);
        } else if (fncName.compareTo("KURT") == 0) {
            return ctx.getString(AppResources.string.excel_function_kurt);
        } else if (fncName.compareTo("LARGE") == 0) {
            return ctx.getString(AppResources.string.excel_function_large);
        } else if (fncName.compareTo("LCM") == 0) {
            return ctx.getString(AppResources.string.excel_function_lcm);
        } else if (fncName.compareTo("LEFT") == 0) {
            return ctx.getString(AppResources.string.excel_function_left);
        } else if (fncName.compareTo("LEN") == 0) {
            return ctx.getString(AppResources.string.excel_function_len);
        } else if (fncName.compareTo("LINEST") == 0) {
            return ctx.getString(AppResources.string.excel_function_linest);
        } else if (fncName.compareTo("LN") == 0) {
            return ctx.getString(AppResources.string.excel_function_ln);
        } else if (fncName.compareTo("LOG") == 0) {
            return ctx.getString(AppResources.string.excel_function_log);
        } else if (fncName.compareTo("LOG10") == 0) {
            return ctx.getString(AppResources.string.excel_function_log10);
        } else if (fncName.compareTo("LOGEST") == 0) {
            return ctx.getString(AppResources.string.excel_function_logest);
        } else if (fncName.compareTo("LOGINV") == 0) {
            return ctx.getString(AppResources.string.excel_function_loginv);
        } else if (fncName.compareTo("LOGNORMDIST") == 0) {
            return ctx.getString(AppResources.string.excel_function_lognormdist);
        } else if (fncName.compareTo("LOOKUP") == 0) {
            return ctx.getString(AppResources.string.excel_function_lookup);
        } else if (fncName.compareTo("LOWER") == 0) {
            return ctx.getString(AppResources.string.excel_function_lower);
        } else if (fncName.compareTo("MATCH") == 0) {
            return ctx.getString(AppResources.string.excel_function_match);
        } else if (fncName.compareTo("MAX") == 0) {
            return ctx.getString(AppResources.string.excel_function_max);
        } else if (fncName.compareTo("MAXA") == 0) {
            return ctx.getString(AppResources.string.excel_function_maxa);
        } else if (fncName.compareTo("MDETERM") == 0) {
            return ctx.getString(AppResources.string.excel_function_mdeterm);
        } else if (fncName.compareTo("MDURATION") == 0) {
            return ctx.getString(AppResources.string.excel_function_mduration);
        } else if (fncName.compareTo("MEDIAN") == 0) {
            return ctx.getString(AppResources.string.excel_function_median);
        } else if (fncName.compareTo("MID") == 0) {
            return ctx.getString(AppResources.string.excel_function_mid);
        } else if (fncName.compareTo("MIN") == 0) {
            return ctx.getString(AppResources.string.excel_function_min);
        } else if (fncName.compareTo("MINA") == 0) {
            return ctx.getString(AppResources.string.excel_function_mina);
        } else if (fncName.compareTo("MINUTE") == 0) {
            return ctx.getString(AppResources.string.excel_function_minute);
        } else if (fncName.compareTo("MINVERSE") == 0) {
            return ctx.getString(AppResources.string.excel_function_minverse);
        } else if (fncName.compareTo("MIRR") == 0) {
            return ctx.getString(AppResources.string.excel_function_mirr);
        } else if (fncName.compareTo("MMULT") == 0) {
            return ctx.getString(AppResources.string.excel_function_mmult);
        } else if (fncName.compareTo("MOD") == 0) {
            return ctx.getString(AppResources.string.excel_function_mod);
        } else if (fncName.compareTo("MODE") == 0) {
            return ctx.getString(AppResources.string.excel_function_mode);
        } else if (fncName.compareTo("MONTH") == 0) {
            return ctx.getString(AppResources.string.excel_function_month);
        } else if (fncName.compareTo("MROUND") == 0) {
            return ctx.getString(AppResources.string.excel_function_mround);
        } else if (fncName.compareTo("MULTINOMIAL") == 0) {
            return ctx.getString(AppResources.string.excel_function_multinomial);
        } else if (fncName.compareTo("N") == 0) {
            // Single-letter names such as N, and T further down, match only that exact
            // one-character string. A name like "NA" continues to its own branch.
            return ctx.getString(AppResources.string.excel_function_n);
        } else if (fncName.compareTo("NA") == 0) {
            return ctx.getString(AppResources.string.excel_function_na);
        } else if (fncName.compareTo("NEGBINOMDIST") == 0) {
            return ctx.getString(AppResources.string.excel_function_negbinomdist);
        } else if (fncName.compareTo("NETWORKDAYS") == 0) {
            return ctx.getString(AppResources.string.excel_function_networkdays);
        } else if (fncName.compareTo("NOMINAL") == 0) {
            return ctx.getString(AppResources.string.excel_function_nominal);
        } else if (fncName.compareTo("NORMDIST") == 0) {
            return ctx.getString(AppResources.string.excel_function_normdist);
        } else if (fncName.compareTo("NORMINV") == 0) {
            return ctx.getString(AppResources.string.excel_function_norminv);
        } else if (fncName.compareTo("NORMSDIST") == 0) {
            return ctx.getString(AppResources.string.excel_function_normsdist);
        } else if (fncName.compareTo("NORMSINV") == 0) {
            return ctx.getString(AppResources.string.excel_function_normsinv);
        } else if (fncName.compareTo("NOT") == 0) {
            return ctx.getString(AppResources.string.excel_function_not);
        } else if (fncName.compareTo("NOW") == 0) {
            return ctx.getString(AppResources.string.excel_function_now);
        } else if (fncName.compareTo("NPER") == 0) {
            return ctx.getString(AppResources.string.excel_function_nper);
        } else if (fncName.compareTo("NPV") == 0) {
            return ctx.getString(AppResources.string.excel_function_npv);
        } else if (fncName.compareTo("OCT2BIN") == 0) {
            return ctx.getString(AppResources.string.excel_function_oct2bin);
        } else if (fncName.compareTo("OCT2DEC") == 0) {
            return ctx.getString(AppResources.string.excel_function_oct2dec);
        } else if (fncName.compareTo("OCT2HEX") == 0) {
            return ctx.getString(AppResources.string.excel_function_oct2hex);
        } else if (fncName.compareTo("ODD") == 0) {
            return ctx.getString(AppResources.string.excel_function_odd);
        } else if (fncName.compareTo("ODDFPRICE") == 0) {
            return ctx.getString(AppResources.string.excel_function_oddfprice);
        } else if (fncName.compareTo("ODDFYIELD") == 0) {
            return ctx.getString(AppResources.string.excel_function_oddfyield);
        } else if (fncName.compareTo("ODDLPRICE") == 0) {
            return ctx.getString(AppResources.string.excel_function_oddlprice);
        } else if (fncName.compareTo("ODDLYIELD") == 0) {
            return ctx.getString(AppResources.string.excel_function_oddlyield);
        } else if (fncName.compareTo("OFFSET") == 0) {
            return ctx.getString(AppResources.string.excel_function_offset);
        } else if (fncName.compareTo("OR") == 0) {
            return ctx.getString(AppResources.string.excel_function_or);
        } else if (fncName.compareTo("PEARSON") == 0) {
            return ctx.getString(AppResources.string.excel_function_pearson);
        } else if (fncName.compareTo("PERCENTILE") == 0) {
            return ctx.getString(AppResources.string.excel_function_percentile);
        } else if (fncName.compareTo("PERCENTRANK") == 0) {
            return ctx.getString(AppResources.string.excel_function_percentrank);
        } else if (fncName.compareTo("PERMUT") == 0) {
            return ctx.getString(AppResources.string.excel_function_permut);
        } else if (fncName.compareTo("PHONETIC") == 0) {
            return ctx.getString(AppResources.string.excel_function_phonetic);
        } else if (fncName.compareTo("PI") == 0) {
            return ctx.getString(AppResources.string.excel_function_pi);
        } else if (fncName.compareTo("PMT") == 0) {
            return ctx.getString(AppResources.string.excel_function_pmt);
        } else if (fncName.compareTo("POISSON") == 0) {
            return ctx.getString(AppResources.string.excel_function_poisson);
        } else if (fncName.compareTo("POWER") == 0) {
            return ctx.getString(AppResources.string.excel_function_power);
        } else if (fncName.compareTo("PPMT") == 0) {
            return ctx.getString(AppResources.string.excel_function_ppmt);
        } else if (fncName.compareTo("PRICE") == 0) {
            return ctx.getString(AppResources.string.excel_function_price);
        } else if (fncName.compareTo("PRICEDISC") == 0) {
            return ctx.getString(AppResources.string.excel_function_pricedisc);
        } else if (fncName.compareTo("PRICEMAT") == 0) {
            return ctx.getString(AppResources.string.excel_function_pricemat);
        } else if (fncName.compareTo("PROB") == 0) {
            return ctx.getString(AppResources.string.excel_function_prob);
        } else if (fncName.compareTo("PRODUCT") == 0) {
            return ctx.getString(AppResources.string.excel_function_product);
        } else if (fncName.compareTo("PROPER") == 0) {
            return ctx.getString(AppResources.string.excel_function_proper);
        } else if (fncName.compareTo("PV") == 0) {
            return ctx.getString(AppResources.string.excel_function_pv);
        } else if (fncName.compareTo("QUARTILE") == 0) {
            return ctx.getString(AppResources.string.excel_function_quartile);
        } else if (fncName.compareTo("QUOTIENT") == 0) {
            return ctx.getString(AppResources.string.excel_function_quotient);
        } else if (fncName.compareTo("RADIANS") == 0) {
            return ctx.getString(AppResources.string.excel_function_radians);
        } else if (fncName.compareTo("RAND") == 0) {
            return ctx.getString(AppResources.string.excel_function_rand);
        } else if (fncName.compareTo("RANDBETWEEN") == 0) {
            return ctx.getString(AppResources.string.excel_function_randbetween);
        } else if (fncName.compareTo("RANK") == 0) {
            return ctx.getString(AppResources.string.excel_function_rank);
        } else if (fncName.compareTo("RATE") == 0) {
            return ctx.getString(AppResources.string.excel_function_rate);
        } else if (fncName.compareTo("RECEIVED") == 0) {
            return ctx.getString(AppResources.string.excel_function_received);
        } else if (fncName.compareTo("REGISTER.ID") == 0) {
            // As with ERROR.TYPE, the dot in REGISTER.ID becomes an underscore in the resource
            // name.
            return ctx.getString(AppResources.string.excel_function_register_id);
        } else if (fncName.compareTo("REPLACE") == 0) {
            return ctx.getString(AppResources.string.excel_function_replace);
        } else if (fncName.compareTo("REPT") == 0) {
            return ctx.getString(AppResources.string.excel_function_rept);
        } else if (fncName.compareTo("RIGHT") == 0) {
            return ctx.getString(AppResources.string.excel_function_right);
        } else if (fncName.compareTo("ROMAN") == 0) {
            return ctx.getString(AppResources.string.excel_function_roman);
        } else if (fncName.compareTo("ROUND") == 0) {
            return ctx.getString(AppResources.string.excel_function_round);
        } else if (fncName.compareTo("ROUNDDOWN") == 0) {
            return ctx.getString(AppResources.string.excel_function_rounddown);
        } else if (fncName.compareTo("ROUNDUP") == 0) {
            return ctx.getString(AppResources.string.excel_function_roundup);
        } else if (fncName.compareTo("ROW") == 0) {
            return ctx.getString(AppResources.string.excel_function_row);
        } else if (fncName.compareTo("ROWS") == 0) {
            return ctx.getString(AppResources.string.excel_function_rows);
        } else if (fncName.compareTo("RSQ") == 0) {
            return ctx.getString(AppResources.string.excel_function_rsq);
        } else if (fncName.compareTo("SEARCH") == 0) {
            return ctx.getString(AppResources.string.excel_function_search);
        } else if (fncName.compareTo("SEARCHB") == 0) {
            // Unlike the B-suffixed names near the end of the chain, SEARCHB has its own resource
            // instead of reusing SEARCH's description.
            return ctx.getString(AppResources.string.excel_function_searchb);
        } else if (fncName.compareTo("SECOND") == 0) {
            return ctx.getString(AppResources.string.excel_function_second);
        } else if (fncName.compareTo("SERIESSUM") == 0) {
            return ctx.getString(AppResources.string.excel_function_seriessum);
        } else if (fncName.compareTo("SIGN") == 0) {
            return ctx.getString(AppResources.string.excel_function_sign);
        } else if (fncName.compareTo("SIN") == 0) {
            return ctx.getString(AppResources.string.excel_function_sin);
        } else if (fncName.compareTo("SINH") == 0) {
            return ctx.getString(AppResources.string.excel_function_sinh);
        } else if (fncName.compareTo("SKEW") == 0) {
            return ctx.getString(AppResources.string.excel_function_skew);
        } else if (fncName.compareTo("SLN") == 0) {
            return ctx.getString(AppResources.string.excel_function_sln);
        } else if (fncName.compareTo("SLOPE") == 0) {
            return ctx.getString(AppResources.string.excel_function_slope);
        } else if (fncName.compareTo("SMALL") == 0) {
            return ctx.getString(AppResources.string.excel_function_small);
        } else if (fncName.compareTo("SQL.REQUEST") == 0) {
            // SQL.REQUEST follows the same dot-to-underscore rule for its resource name.
            return ctx.getString(AppResources.string.excel_function_sql_request);
        } else if (fncName.compareTo("SQRT") == 0) {
            return ctx.getString(AppResources.string.excel_function_sqrt);
        } else if (fncName.compareTo("SQRTPI") == 0) {
            return ctx.getString(AppResources.string.excel_function_sqrtpi);
        } else if (fncName.compareTo("STANDARDIZE") == 0) {
            return ctx.getString(AppResources.string.excel_function_standardize);
        } else if (fncName.compareTo("STDEV") == 0) {
            return ctx.getString(AppResources.string.excel_function_stdev);
        } else if (fncName.compareTo("STDEVA") == 0) {
            return ctx.getString(AppResources.string.excel_function_stdeva);
        } else if (fncName.compareTo("STDEVP") == 0) {
            return ctx.getString(AppResources.string.excel_function_stdevp);
        } else if (fncName.compareTo("STDEVPA") == 0) {
            return ctx.getString(AppResources.string.excel_function_stdevpa);
        } else if (fncName.compareTo("STEYX") == 0) {
            return ctx.getString(AppResources.string.excel_function_steyx);
        } else if (fncName.compareTo("SUBSTITUTE") == 0) {
            return ctx.getString(AppResources.string.excel_function_substitute);
        } else if (fncName.compareTo("SUBTOTAL") == 0) {
            return ctx.getString(AppResources.string.excel_function_subtotal);
        } else if (fncName.compareTo("SUM") == 0) {
            return ctx.getString(AppResources.string.excel_function_sum);
        } else if (fncName.compareTo("SUMIF") == 0) {
            return ctx.getString(AppResources.string.excel_function_sumif);
        } else if (fncName.compareTo("SUMIFS") == 0) {
            return ctx.getString(AppResources.string.excel_function_sumifs);
        } else if (fncName.compareTo("SUMPRODUCT") == 0) {
            return ctx.getString(AppResources.string.excel_function_sumproduct);
        } else if (fncName.compareTo("SUMSQ") == 0) {
            return ctx.getString(AppResources.string.excel_function_sumsq);
        } else if (fncName.compareTo("SUMX2MY2") == 0) {
            return ctx.getString(AppResources.string.excel_function_sumx2my2);
        } else if (fncName.compareTo("SUMX2PY2") == 0) {
            return ctx.getString(AppResources.string.excel_function_sumx2py2);
        } else if (fncName.compareTo("SUMXMY2") == 0) {
            return ctx.getString(AppResources.string.excel_function_sumxmy2);
        } else if (fncName.compareTo("SYD") == 0) {
            return ctx.getString(AppResources.string.excel_function_syd);
        } else if (fncName.compareTo("T") == 0) {
            // T is tested before TAN and the other T names, but because the match is exact, "TAN"
            // does not stop here.
            return ctx.getString(AppResources.string.excel_function_t);
        } else if (fncName.compareTo("TAN") == 0) {
            return ctx.getString(AppResources.string.excel_function_tan);
        } else if (fncName.compareTo("TANH") == 0) {
            return ctx.getString(AppResources.string.excel_function_tanh);
        } else if (fncName.compareTo("TBILLEQ") == 0) {
            return ctx.getString(AppResources.string.excel_function_tbilleq);
        } else if (fncName.compareTo("TBILLPRICE") == 0) {
            return ctx.getString(AppResources.string.excel_function_tbillprice);
        } else if (fncName.compareTo("TBILLYIELD") == 0) {
            return ctx.getString(AppResources.string.excel_function_tbillyield);
        } else if (fncName.compareTo("TDIST") == 0) {
            return ctx.getString(AppResources.string.excel_function_tdist);
        } else if (fncName.compareTo("TEXT") == 0) {
            return ctx.getString(AppResources.string.excel_function_text);
        } else if (fncName.compareTo("TIME") == 0) {
            return ctx.getString(AppResources.string.excel_function_time);
        } else if (fncName.compareTo("TIMEVALUE") == 0) {
            return ctx.getString(AppResources.string.excel_function_timevalue);
        } else if (fncName.compareTo("TINV") == 0) {
            return ctx.getString(AppResources.string.excel_function_tinv);
        } else if (fncName.compareTo("TODAY") == 0) {
            return ctx.getString(AppResources.string.excel_function_today);
        } else if (fncName.compareTo("TRANSPOSE") == 0) {
            return ctx.getString(AppResources.string.excel_function_transpose);
        } else if (fncName.compareTo("TREND") == 0) {
            return ctx.getString(AppResources.string.excel_function_trend);
        } else if (fncName.compareTo("TRIM") == 0) {
            return ctx.getString(AppResources.string.excel_function_trim);
        } else if (fncName.compareTo("TRIMMEAN") == 0) {
            return ctx.getString(AppResources.string.excel_function_trimmean);
        } else if (fncName.compareTo("TRUE") == 0) {
            return ctx.getString(AppResources.string.excel_function_true);
        } else if (fncName.compareTo("TRUNC") == 0) {
            return ctx.getString(AppResources.string.excel_function_trunc);
        } else if (fncName.compareTo("TTEST") == 0) {
            return ctx.getString(AppResources.string.excel_function_ttest);
        } else if (fncName.compareTo("TYPE") == 0) {
            return ctx.getString(AppResources.string.excel_function_type);
        } else if (fncName.compareTo("UPPER") == 0) {
            return ctx.getString(AppResources.string.excel_function_upper);
        } else if (fncName.compareTo("VALUE") == 0) {
            return ctx.getString(AppResources.string.excel_function_value);
        } else if (fncName.compareTo("VAR") == 0) {
            return ctx.getString(AppResources.string.excel_function_var);
        } else if (fncName.compareTo("VARA") == 0) {
            return ctx.getString(AppResources.string.excel_function_vara);
        } else if (fncName.compareTo("VARP") == 0) {
            return ctx.getString(AppResources.string.excel_function_varp);
        } else if (fncName.compareTo("VARPA") == 0) {
            return ctx.getString(AppResources.string.excel_function_varpa);
        } else if (fncName.compareTo("VDB") == 0) {
            return ctx.getString(AppResources.string.excel_function_vdb);
        } else if (fncName.compareTo("VLOOKUP") == 0) {
            return ctx.getString(AppResources.string.excel_function_vlookup);
        } else if (fncName.compareTo("WEEKDAY") == 0) {
            return ctx.getString(AppResources.string.excel_function_weekday);
        } else if (fncName.compareTo("WEEKNUM") == 0) {
            return ctx.getString(AppResources.string.excel_function_weeknum);
        } else if (fncName.compareTo("WEIBULL") == 0) {
            return ctx.getString(AppResources.string.excel_function_weibull);
        } else if (fncName.compareTo("WORKDAY") == 0) {
            return ctx.getString(AppResources.string.excel_function_workday);
        } else if (fncName.compareTo("XIRR") == 0) {
            return ctx.getString(AppResources.string.excel_function_xirr);
        } else if (fncName.compareTo("XNPV") == 0) {
            return ctx.getString(AppResources.string.excel_function_xnpv);
        } else if (fncName.compareTo("YEAR") == 0) {
            return ctx.getString(AppResources.string.excel_function_year);
        } else if (fncName.compareTo("YEARFRAC") == 0) {
            return ctx.getString(AppResources.string.excel_function_yearfrac);
        } else if (fncName.compareTo("YIELD") == 0) {
            return ctx.getString(AppResources.string.excel_function_yield);
        } else if (fncName.compareTo("YIELDDISC") == 0) {
            return ctx.getString(AppResources.string.excel_function_yielddisc);
        } else if (fncName.compareTo("YIELDMAT") == 0) {
            return ctx.getString(AppResources.string.excel_function_yieldmat);
        } else if (fncName.compareTo("ZTEST") == 0) {
            return ctx.getString(AppResources.string.excel_function_ztest);
        } else if (fncName.compareTo("FTEST") == 0) {
            // FTEST, DATEDIF and DBCS come after ZTEST, out of alphabetical order. Their results
            // are unaffected, but input such as "FTEST" runs through every earlier comparison
            // before it matches.
            return ctx.getString(AppResources.string.excel_function_ftest);
        } else if (fncName.compareTo("DATEDIF") == 0) {
            return ctx.getString(AppResources.string.excel_function_datedif);
        } else if (fncName.compareTo("DBCS") == 0) {
            return ctx.getString(AppResources.string.excel_function_dbcs);
        // Byte-counting variants share the description of their base function.
        } else if (fncName.compareTo("FINDB") == 0) {
            // FINDB uses the FIND resource, and each B-suffixed name below is paired with its base
            // name in the same way. Editing a string such as excel_function_find therefore changes
            // the text shown for both FIND and FINDB.
            return ctx.getString(AppResources.string.excel_function_find);
        } else if (fncName.compareTo("LEFTB") == 0) {
            return ctx.getString(AppResources.string.excel_function_left);
        } else if (fncName.compareTo("LENB") == 0) {
            return ctx.getString(AppResources.string.excel_function_len);
        } else if (fncName.compareTo("MIDB") == 0) {
            return ctx.getString(AppResources.string.excel_function_mid);
        } else if (fncName.compareTo("REPLACEB") == 0) {
            return ctx.getString(AppResources.string.excel_function_replace);
        } else if (fncName.compareTo("RIGHTB") == 0) {
            return ctx.getString(AppResources.string.excel_function_right);
        } else if (fncName.compareTo("USDOLLAR") == 0) {
            // USDOLLAR has a resource of its own, separate from the DOLLAR description earlier in
            // the chain.
            return ctx.getString(AppResources.string.excel_function_usdollar);
        }

        // Reached by any non-null name that no branch matched, including names that differ only in
        // case or carry surrounding spaces. The adapter shows such rows with an empty description
        // line.
        return "";
    }

    /**
     * Rebuilds the rows from functionNames and binds them to the ListView, replacing any adapter
     * set earlier. It must run after onCreate has inflated the layout, because the ListView is
     * found by id inside that layout. onStart calls it, so every show looks the descriptions up
     * again from the current resources.
     */
    public void populateList() {
        // This context supplies both the theme used to inflate rows and the resources that resolve
        // the description strings.
        Context ctx = this.getContext();

        // A null names array gives zero rows, so the dialog opens with an empty list instead of
        // throwing.
        int itemCnt = functionNames != null ? functionNames.length : 0;

        FunctionItem[] functions = new FunctionItem[itemCnt];

        // Every slot gets its own FunctionItem, even for null names. The adapter array therefore
        // has no null elements and lines up with the names: names[i] is drawn in row i and
        // reported as index i.
        for (int i = 0; i < itemCnt; ++i) {
            functions[i] = new FunctionItem();

            String fncName = functionNames[i];

            // A null entry leaves both fields null. The adapter then draws that row with an empty
            // name and description, and tapping it still reports its position.
            if (fncName != null) {
                functions[i]._name = fncName;
                // The description is looked up once per name here rather than on every getView
                // call, so scrolling does not repeat the comparison chain.
                functions[i].description = getFunctionDescription(ctx, fncName);
            }
        }

        // The adapter keeps the array order, so the row count equals itemCnt and row positions
        // match indexes in functionNames.
        ArrayAdapter<FunctionItem> adapter = new FunctionAdapter(ctx,
                functions);

        // If the inflated layout has no view with id function_list, this is null and the next line
        // throws. The layout inflated in onCreate has to provide that list.
        ListView listView = getFunctionListView();
        listView.setAdapter(adapter);
        // Registering the dialog itself sends taps to onItemClick below. Because each call repeats
        // this, the listener stays set after a rebuild.
        listView.setOnItemClickListener(this);
    }

    /**
     * populateList finds the list only through this method, so a subclass whose layout puts the
     * list under a different id can override this lookup alone.
     */
    protected ListView getFunctionListView() {
        return (ListView) findViewById(AppResources.id.function_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inflater is taken from the dialog's context, so the inflated views get the dialog's
        // theme.
        LayoutInflater inflater = LayoutInflater.from(this.getContext());

        // Inflating with a null root means the layout's top-level layout_ attributes are not
        // applied at this point. The view is sized by the container AlertDialog places it in.
        View view = inflater.inflate(AppResources.layout.function_list_dialog, null);

        // setView and setTitle must run before super.onCreate, because AlertDialog installs its
        // title and custom view into its content during onCreate. Setting them afterwards would
        // leave the list out of the window that findViewById searches.
        this.setView(view);

        // The title is passed as a resource id and resolved through the dialog's context.
        this.setTitle(AppResources.string.function_list_title);

        // Once this returns, the dialog's view hierarchy exists, which onStart relies on when it
        // looks up the list.
        super.onCreate(savedInstanceState);
    }

    /**
     * Called by the ListView on a tap. The adapter id is passed rather than position, but
     * ArrayAdapter returns the position as the id, so both name the same row. The int cast cannot
     * lose anything, since the row count comes from an array length.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The listener runs while the dialog is still showing. Any failure inside it is absorbed
        // by notifyItemPicked, so the dismiss below still happens.
        notifyItemPicked((int) id);

        // Every pick closes the dialog, so the dialog has to be shown again for another choice.
        this.dismiss();
    }

    /**
     * Runs each time the dialog is shown, after onCreate on the first show, so the inflated list
     * already exists here. Showing the same dialog again rebuilds the items and the adapter from
     * functionNames.
     */
    @Override
    protected void onStart() {
        populateList();
    }
}
