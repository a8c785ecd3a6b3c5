/*
 * Groups a fixed table of spreadsheet function names into eleven categories by bit flags and lets
 * the user pick one in two steps. The constructor builds the categories and an AlertDialog listing
 * their names. Choosing a category opens a FunctionListDialog with that category's names, and the
 * pick comes back through CategoryFunctionListener to dispatchFunction, which forwards the name to
 * the FunctionPickListener. categories is filled once in the constructor and only read afterwards.
 * getDateFormat is a separate static lookup of a default format for three date functions.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.AppResources;

import java.util.ArrayList;

public class FunctionCategoryDialog {

    /**
     * Receives a name taken from the functions table, never a position.
     */
    public static interface FunctionPickListener {
        public abstract void onFunctionPicked(String functionName);
    }

    /**
     * Remembers which category opened the list, so the position reported by FunctionListDialog is
     * resolved against that category's functionNames.
     */
    class CategoryFunctionListener implements FunctionListDialog.OnFunctionPickListener {
        private int categoryIndex;

        CategoryFunctionListener(int catIndex) {
            categoryIndex = catIndex;
        }

        @Override
        public void onItemPicked(int index) {
            dispatchFunction(categoryIndex, index);
        }
    }

    /**
     * Filled by addCategory: name is the localized label, and functionNames holds the matching
     * names in functions-table order.
     */
    class FunctionCategory {
        String name;
        String functionNames[];

        FunctionCategory() {
        }
    }

    /**
     * flags is a bit mask. Each bit from 1 to 256 selects one category and 4096 marks the
     * most-used list, so one entry can sit in two lists.
     */
    class FunctionInfo {
        String _name;
        int flags;

        FunctionInfo(String s, int i) {
            _name = s;
            flags = i;
        }
    }

    /**
     * Pairs of function name and default format pattern, read by getDateFormat.
     */
    private static final String defaultDateFormats[][] = {
            {
                    "DATE", "mm/dd/yyyy"
            }, {
            "NOW", "mm/dd/yyyy hh:mm"
    }, {
            "TODAY", "mm/dd/yyyy"
    }
    };
    protected Context context;
    protected FunctionCategory categories[];
    protected AlertDialog dialog;
    protected FunctionPickListener listener;
    /**
     * Example: SUM has 4097 = 4096 + 1, so it appears in the most-used list and under mask 1;
     * AVERAGE has 4100 = 4096 + 4. Every entry carries one bit inside 511, so the All list
     * includes the whole table.
     */
    FunctionInfo functions[] = {
            new FunctionInfo("ABS", 1), new FunctionInfo("ACOS", 1), new FunctionInfo("ACOSH", 1), new FunctionInfo("ADDRESS", 16), new FunctionInfo("AND", 2), new FunctionInfo("AREAS", 16),
            new FunctionInfo("ASC", 8), new FunctionInfo("ASIN", 1), new FunctionInfo("ASINH", 1), new FunctionInfo("ATAN", 1), new FunctionInfo("ATAN2", 1), new FunctionInfo("ATANH", 1),
            new FunctionInfo("AVEDEV", 4), new FunctionInfo("AVERAGE", 4100), new FunctionInfo("AVERAGEA", 4), new FunctionInfo("BETADIST", 4), new FunctionInfo("BETAINV", 4),
            new FunctionInfo("BINOMDIST", 4), new FunctionInfo("CEILING", 1), new FunctionInfo("CHAR", 8), new FunctionInfo("CHIDIST", 4), new FunctionInfo("CHIINV", 4),
            new FunctionInfo("CHITEST", 4), new FunctionInfo("CHOOSE", 16), new FunctionInfo("CLEAN", 8), new FunctionInfo("CODE", 8), new FunctionInfo("COLUMN", 16), new FunctionInfo("COLUMNS", 16),
            new FunctionInfo("COMBIN", 1), new FunctionInfo("CONCATENATE", 8), new FunctionInfo("CONFIDENCE", 4), new FunctionInfo("CORREL", 4), new FunctionInfo("COS", 1),
            new FunctionInfo("COSH", 1), new FunctionInfo("COUNT", 4100), new FunctionInfo("COUNTA", 4), new FunctionInfo("COUNTBLANK", 4), new FunctionInfo("COUNTIF", 4),
            new FunctionInfo("COVAR", 4), new FunctionInfo("CRITBINOM", 4), new FunctionInfo("DATE", 32), new FunctionInfo("DATEDIF", 32), new FunctionInfo("DATEVALUE", 32),
            new FunctionInfo("DAVERAGE", 256), new FunctionInfo("DAY", 32), new FunctionInfo("DAYS360", 32), new FunctionInfo("DB", 64), new FunctionInfo("DBCS", 8), new FunctionInfo("DCOUNT", 256),
            new FunctionInfo("DCOUNTA", 256), new FunctionInfo("DDB", 64), new FunctionInfo("DEGREES", 1), new FunctionInfo("DEVSQ", 4), new FunctionInfo("DGET", 256),
            new FunctionInfo("DMAX", 256), new FunctionInfo("DMIN", 256), new FunctionInfo("DOLLAR", 8), new FunctionInfo("DPRODUCT", 256), new FunctionInfo("DSTDEV", 256),
            new FunctionInfo("DSTDEVP", 256), new FunctionInfo("DSUM", 256), new FunctionInfo("DVAR", 256), new FunctionInfo("DVARP", 256), new FunctionInfo("ERROR.TYPE", 128),
            new FunctionInfo("EVEN", 1), new FunctionInfo("EXACT", 8), new FunctionInfo("EXP", 1), new FunctionInfo("EXPONDIST", 4), new FunctionInfo("FACT", 1),
            new FunctionInfo("FALSE", 2), new FunctionInfo("FDIST", 4), new FunctionInfo("FIND", 8), new FunctionInfo("FINDB", 8), new FunctionInfo("FINV", 4), new FunctionInfo("FISHER", 4),
            new FunctionInfo("FISHERINV", 4), new FunctionInfo("FIXED", 8), new FunctionInfo("FLOOR", 1), new FunctionInfo("FORECAST", 4), new FunctionInfo("FREQUENCY", 4), new FunctionInfo("FTEST", 4),
            new FunctionInfo("FV", 64), new FunctionInfo("GAMMADIST", 4), new FunctionInfo("GAMMAINV", 4), new FunctionInfo("GAMMALN", 4), new FunctionInfo("GEOMEAN", 4), new FunctionInfo("GROWTH", 4),
            new FunctionInfo("HARMEAN", 4), new FunctionInfo("HLOOKUP", 16), new FunctionInfo("HOUR", 32), new FunctionInfo("HYPGEOMDIST", 4), new FunctionInfo("IF", 4098), new FunctionInfo("INDEX", 16),
            new FunctionInfo("INDIRECT", 16), new FunctionInfo("INT", 1), new FunctionInfo("INTERCEPT", 4), new FunctionInfo("IPMT", 64), new FunctionInfo("IRR", 64), new FunctionInfo("ISBLANK", 128),
            new FunctionInfo("ISERR", 128), new FunctionInfo("ISERROR", 128), new FunctionInfo("ISLOGICAL", 128), new FunctionInfo("ISNA", 128), new FunctionInfo("ISNONTEXT", 128),
            new FunctionInfo("ISNUMBER", 128), new FunctionInfo("ISREF", 128), new FunctionInfo("ISTEXT", 128), new FunctionInfo("ISPMT", 64), new FunctionInfo("KURT", 4), new FunctionInfo("LARGE", 4),
            new FunctionInfo("LEFT", 8), new FunctionInfo("LEFTB", 8), new FunctionInfo("LEN", 8), new FunctionInfo("LENB", 8), new FunctionInfo("LINEST", 4), new FunctionInfo("LN", 1),
            new FunctionInfo("LOG", 1), new FunctionInfo("LOG10", 1), new FunctionInfo("LOGEST", 4), new FunctionInfo("LOGINV", 4), new FunctionInfo("LOGNORMDIST", 4), new FunctionInfo("LOOKUP", 16),
            new FunctionInfo("LOWER", 8), new FunctionInfo("MATCH", 16), new FunctionInfo("MAX", 4100), new FunctionInfo("MAXA", 4), new FunctionInfo("MDETERM", 1), new FunctionInfo("MEDIAN", 4),
            new FunctionInfo("MID", 8), new FunctionInfo("MIDB", 8), new FunctionInfo("MIN", 4100), new FunctionInfo("MINA", 4), new FunctionInfo("MINUTE", 32), new FunctionInfo("MINVERSE", 1),
            new FunctionInfo("MIRR", 64), new FunctionInfo("MMULT", 1), new FunctionInfo("MOD", 1), new FunctionInfo("MODE", 4), new FunctionInfo("MONTH", 32), new FunctionInfo("N", 128),
            new FunctionInfo("NA", 128), new FunctionInfo("NEGBINOMDIST", 4), new FunctionInfo("NORMDIST", 4), new FunctionInfo("NORMINV", 4), new FunctionInfo("NORMSDIST", 4),
            new FunctionInfo("NORMSINV", 4), new FunctionInfo("NOT", 2), new FunctionInfo("NOW", 32), new FunctionInfo("NPER", 64), new FunctionInfo("NPV", 64), new FunctionInfo("ODD", 1),
            new FunctionInfo("OFFSET", 16), new FunctionInfo("OR", 2), new FunctionInfo("PEARSON", 4), new FunctionInfo("PERCENTILE", 4), new FunctionInfo("PERCENTRANK", 4),
            new FunctionInfo("PERMUT", 4), new FunctionInfo("PI", 1), new FunctionInfo("PMT", 64), new FunctionInfo("POISSON", 4), new FunctionInfo("POWER", 1), new FunctionInfo("PPMT", 64),
            new FunctionInfo("PROB", 4), new FunctionInfo("PRODUCT", 4097), new FunctionInfo("PROPER", 8), new FunctionInfo("PV", 64), new FunctionInfo("QUARTILE", 4), new FunctionInfo("RADIANS", 1),
            new FunctionInfo("RAND", 1), new FunctionInfo("RANK", 4), new FunctionInfo("RATE", 64), new FunctionInfo("REPLACE", 8), new FunctionInfo("REPLACEB", 8), new FunctionInfo("REPT", 8),
            new FunctionInfo("RIGHT", 8), new FunctionInfo("RIGHTB", 8), new FunctionInfo("ROMAN", 1), new FunctionInfo("ROUND", 1), new FunctionInfo("ROUNDDOWN", 1), new FunctionInfo("ROUNDUP", 1),
            new FunctionInfo("ROW", 16), new FunctionInfo("ROWS", 16), new FunctionInfo("RSQ", 4), new FunctionInfo("SEARCH", 8), new FunctionInfo("SEARCHB", 8), new FunctionInfo("SECOND", 32),
            new FunctionInfo("SIGN", 1), new FunctionInfo("SIN", 1), new FunctionInfo("SINH", 1), new FunctionInfo("SKEW", 4), new FunctionInfo("SLN", 64), new FunctionInfo("SLOPE", 4),
            new FunctionInfo("SMALL", 4), new FunctionInfo("SQRT", 1), new FunctionInfo("STANDARDIZE", 4), new FunctionInfo("STDEV", 4100), new FunctionInfo("STDEVA", 4), new FunctionInfo("STDEVP", 4),
            new FunctionInfo("STDEVPA", 4), new FunctionInfo("STEYX", 4), new FunctionInfo("SUBSTITUTE", 8), new FunctionInfo("SUBTOTAL", 1), new FunctionInfo("SUM", 4097), new FunctionInfo("SUMIF", 1),
            new FunctionInfo("SUMPRODUCT", 1), new FunctionInfo("SUMSQ", 1), new FunctionInfo("SUMX2MY2", 1), new FunctionInfo("SUMX2PY2", 1), new FunctionInfo("SUMXMY2", 1), new FunctionInfo("SYD", 64),
            new FunctionInfo("T", 8), new FunctionInfo("TAN", 1), new FunctionInfo("TANH", 1), new FunctionInfo("TDIST", 4), new FunctionInfo("TIME", 32), new FunctionInfo("TIMEVALUE", 32),
            new FunctionInfo("TINV", 4), new FunctionInfo("TODAY", 32), new FunctionInfo("TRANSPOSE", 16), new FunctionInfo("TREND", 4), new FunctionInfo("TRIM", 8), new FunctionInfo("TRIMMEAN", 4),
            new FunctionInfo("TRUE", 2), new FunctionInfo("TRUNC", 1), new FunctionInfo("TTEST", 4), new FunctionInfo("TYPE", 128), new FunctionInfo("UPPER", 8), new FunctionInfo("USDOLLAR", 8),
            new FunctionInfo("VALUE", 8), new FunctionInfo("VAR", 4), new FunctionInfo("VARA", 4), new FunctionInfo("VARP", 4), new FunctionInfo("VARPA", 4), new FunctionInfo("VDB", 64),
            new FunctionInfo("VLOOKUP", 16), new FunctionInfo("WEEKDAY", 32), new FunctionInfo("WEIBULL", 4), new FunctionInfo("YEAR", 32), new FunctionInfo("ZTEST", 4)
    };

    /**
     * listener and context are stored after buildCategories, which needs only ctx. The built
     * dialog stays hidden until show() is called.
     */
    public FunctionCategoryDialog(Context ctx, FunctionPickListener l) {
        buildCategories(ctx);
        listener = l;
        context = ctx;
        AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(ctx);
        builder.setTitle(AppResources.AppStrings.function_categories_title);
        builder.setCancelable(true);
        int catCount = categories.length;
        String catNames[] = new String[catCount];
        // Category names are copied in array order, so the list position the user taps, passed to
        // onCategoryClicked, equals the index into categories.
        int i = 0;
        FunctionCategory allCategories[];
        int count = (allCategories = categories).length;
        for(int j = 0; j < count; j++) {
            FunctionCategory c = allCategories[j];
            catNames[i] = c.name;
            i++;
        }
        DialogInterface.OnClickListener clickNav = new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                onCategoryClicked(item);
            }

        };
        builder.setItems(catNames, clickNav);
        dialog = builder.create();
        // Back and a tap outside both dismiss the list, and no callback is registered for that
        // case.
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Collects, in table order, every function sharing at least one bit with flags, then copies
     * the list into a fixed array. Example: flags 4096 yields AVERAGE, COUNT, IF, MAX, MIN,
     * PRODUCT, STDEV and SUM. A mask matching nothing gives an empty array.
     */
    private void addCategory(String catName, int flags, int index) {
        categories[index].name = catName;
        ArrayList<String> fn = new ArrayList<String>();
        FunctionInfo finfos[];
        int count = (finfos = functions).length;
        for(int i = 0; i < count; i++) {
            FunctionInfo fi = finfos[i];
            if((fi.flags & flags) != 0)
                fn.add(fi._name);
        }

        // The array is sized from the filtered list, so its length equals the number of matches.
        categories[index].functionNames = new String[fn.size()];
        for(int i = 0; i < fn.size(); i++) {
            String fname = fn.get(i);
            categories[index].functionNames[i] = fname;
        }

    }

    /**
     * Allocates eleven empty categories first because addCategory writes into categories[index]
     * and would fail on a null slot. Indices 0 to 10 are each filled exactly once below.
     */
    private void buildCategories(Context ctx) {
        categories = new FunctionCategory[11];
        for(int i = 0; i < categories.length; i++)
            categories[i] = new FunctionCategory();

        addCategory(ctx.getString(AppResources.AppStrings.category_most_used), 4096, 0);
        // 511 is the bits 1 through 256, the union of the masks at indices 2 to 10. The 4096 bit
        // is outside it.
        addCategory(ctx.getString(AppResources.AppStrings.category_all), 511, 1);
        // Indices 2 to 10 use one bit each, and every entry has exactly one of those bits, so each
        // function shows in exactly one of these nine lists.
        addCategory(ctx.getString(AppResources.AppStrings.category_math), 1, 2);
        addCategory(ctx.getString(AppResources.AppStrings.category_logical), 2, 3);
        addCategory(ctx.getString(AppResources.AppStrings.category_statistical), 4, 4);
        addCategory(ctx.getString(AppResources.AppStrings.category_text), 8, 5);
        addCategory(ctx.getString(AppResources.AppStrings.category_lookup), 16, 6);
        addCategory(ctx.getString(AppResources.AppStrings.category_date_time), 32, 7);
        addCategory(ctx.getString(AppResources.AppStrings.category_financial), 64, 8);
        addCategory(ctx.getString(AppResources.AppStrings.category_information), 128, 9);
        addCategory(ctx.getString(AppResources.AppStrings.category_database), 256, 10);
    }

    /**
     * functionIndex must be a valid position in that category's functionNames and listener must be
     * non-null, since neither is checked here.
     */
    private void dispatchFunction(int categoryIndex, int functionIndex) {
        String functionName = categories[categoryIndex].functionNames[functionIndex];
        listener.onFunctionPicked(functionName);
    }

    /**
     * Compares case-insensitively, so "now" and "NOW" both give "mm/dd/yyyy hh:mm", and a name not
     * in the table gives "". functionName must not be null, because compareToIgnoreCase is called
     * on it.
     */
    public static String getDateFormat(String functionName) {
        for(int i = 0; i < defaultDateFormats.length; i++) {
            if(functionName.compareToIgnoreCase(defaultDateFormats[i][0]) == 0)
                return defaultDateFormats[i][1];
        }

        return "";
    }

    private void onCategoryClicked(int index) {
        showFunctionsFor(index);
    }

    /**
     * Hands the category's own array to a new FunctionListDialog on every call, with a listener
     * bound to this category index.
     */
    private void showFunctionsFor(int categoryIndex) {
        FunctionCategory fcat = categories[categoryIndex];
        FunctionListDialog dlg = new FunctionListDialog(context, new CategoryFunctionListener(categoryIndex), fcat.functionNames);
        dlg.show();
    }

    /**
     * Shows the category list built once in the constructor; the same dialog object is reused on
     * every call.
     */
    public void show() {
        dialog.show();
    }
}
