/*
 * Shows a two-step picker for spreadsheet functions: first a list of category names, then a
 * FunctionListDialog with that category's functions, and passes the picked name to a
 * FunctionSelectListener. The constructor builds every category up front by filtering the fixed
 * functions table with one bit mask per category. Because of that, the category array, the names
 * shown and the click positions all share one index. A tap on a category opens the function list
 * with a FunctionItemListener that remembers the category index, and the position it reports is
 * looked up in that category's functionNames. A static helper also maps three date functions to a
 * display format.
 */
package com.fenlerel.office.excel.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenlerel.android.ui.dialog.DialogHelper;
import com.fenlerel.office.AppResources;

import java.util.ArrayList;

public class InsertFunctionDialog
	{
	/**
	 * Each row pairs a function name with the format getDateFormat returns for it; the first
	 * column is matched without regard to case.
	 */
	private static final String[][] dateFormats =
		{
			{ "DATE",  "mm/dd/yyyy" }, { "NOW",  "mm/dd/yyyy hh:mm" }, { "TODAY", "mm/dd/yyyy" }
		};
	/**
	 * Every offered function, in alphabetical order, with a mask of its categories as
	 * initCategories reads them: 1 math, 2 logical, 4 statistical, 8 text, 16 reference, 32 date,
	 * 64 financial, 128 information, 256 database, and 4096 adds the common list. For example SUM
	 * has 4097 = 4096 + 1, so it appears under common and math, and AVERAGE has 4100 = 4096 + 4,
	 * under common and statistical. Table order is kept inside each category, so reordering here
	 * reorders what users see.
	 */
	FunctionInfo[] functions =
		{
				new FunctionInfo("ABS",1),new FunctionInfo("ACOS",1),new FunctionInfo("ACOSH",1),new FunctionInfo("ADDRESS",16),
				new FunctionInfo("AND",2),new FunctionInfo("AREAS",16),new FunctionInfo("ASC",8),new FunctionInfo("ASIN",1),
				new FunctionInfo("ASINH",1),new FunctionInfo("ATAN",1),new FunctionInfo("ATAN2",1),new FunctionInfo("ATANH",1),
				new FunctionInfo("AVEDEV",4),new FunctionInfo("AVERAGE",4100),new FunctionInfo("AVERAGEA",4),new FunctionInfo("BETADIST",4),
				new FunctionInfo("BETAINV",4),new FunctionInfo("BINOMDIST",4),new FunctionInfo("CEILING",1),new FunctionInfo("CHAR",8),
				new FunctionInfo("CHIDIST",4),new FunctionInfo("CHIINV",4),new FunctionInfo("CHITEST",4),new FunctionInfo("CHOOSE",16),
				new FunctionInfo("CLEAN",8),new FunctionInfo("CODE",8),new FunctionInfo("COLUMN",16),new FunctionInfo("COLUMNS",16),
				new FunctionInfo("COMBIN",1),new FunctionInfo("CONCATENATE",8),new FunctionInfo("CONFIDENCE",4),new FunctionInfo("CORREL",4),
				new FunctionInfo("COS",1),new FunctionInfo("COSH",1),new FunctionInfo("COUNT",4100),new FunctionInfo("COUNTA",4),
				new FunctionInfo("COUNTBLANK",4),new FunctionInfo("COUNTIF",4),new FunctionInfo("COVAR",4),new FunctionInfo("CRITBINOM",4),
				new FunctionInfo("DATE",32),new FunctionInfo("DATEDIF",32),new FunctionInfo("DATEVALUE",32),new FunctionInfo("DAVERAGE",256),
				new FunctionInfo("DAY",32),new FunctionInfo("DAYS360",32),new FunctionInfo("DB",64),new FunctionInfo("DBCS",8),
				new FunctionInfo("DCOUNT",256),new FunctionInfo("DCOUNTA",256),new FunctionInfo("DDB",64),new FunctionInfo("DEGREES",1),
				new FunctionInfo("DEVSQ",4),new FunctionInfo("DGET",256),new FunctionInfo("DMAX",256),new FunctionInfo("DMIN",256),
				new FunctionInfo("DOLLAR",8),new FunctionInfo("DPRODUCT",256),new FunctionInfo("DSTDEV",256),new FunctionInfo("DSTDEVP",256),
				new FunctionInfo("DSUM",256),new FunctionInfo("DVAR",256),new FunctionInfo("DVARP",256),new FunctionInfo("ERROR.TYPE",128),
				new FunctionInfo("EVEN",1),new FunctionInfo("EXACT",8),new FunctionInfo("EXP",1),new FunctionInfo("EXPONDIST",4),
				new FunctionInfo("FACT",1),new FunctionInfo("FALSE",2),new FunctionInfo("FDIST",4),new FunctionInfo("FIND",8),
				new FunctionInfo("FINDB",8),new FunctionInfo("FINV",4),new FunctionInfo("FISHER",4),new FunctionInfo("FISHERINV",4),
				new FunctionInfo("FIXED",8),new FunctionInfo("FLOOR",1),new FunctionInfo("FORECAST",4),new FunctionInfo("FREQUENCY",4),
				new FunctionInfo("FTEST",4),new FunctionInfo("FV",64),new FunctionInfo("GAMMADIST",4),new FunctionInfo("GAMMAINV",4),
				new FunctionInfo("GAMMALN",4),new FunctionInfo("GEOMEAN",4),new FunctionInfo("GROWTH",4),new FunctionInfo("HARMEAN",4),
				new FunctionInfo("HLOOKUP",16),new FunctionInfo("HOUR",32),new FunctionInfo("HYPGEOMDIST",4),new FunctionInfo("IF",4098),
				new FunctionInfo("INDEX",16),new FunctionInfo("INDIRECT",16),new FunctionInfo("INT",1),new FunctionInfo("INTERCEPT",4),
				new FunctionInfo("IPMT",64),new FunctionInfo("IRR",64),new FunctionInfo("ISBLANK",128),new FunctionInfo("ISERR",128),
				new FunctionInfo("ISERROR",128),new FunctionInfo("ISLOGICAL",128),new FunctionInfo("ISNA",128),new FunctionInfo("ISNONTEXT",128),
				new FunctionInfo("ISNUMBER",128),new FunctionInfo("ISREF",128),new FunctionInfo("ISTEXT",128),new FunctionInfo("ISPMT",64),
				new FunctionInfo("KURT",4),new FunctionInfo("LARGE",4),new FunctionInfo("LEFT",8),new FunctionInfo("LEFTB",8),
				new FunctionInfo("LEN",8),new FunctionInfo("LENB",8),new FunctionInfo("LINEST",4),new FunctionInfo("LN",1),
				new FunctionInfo("LOG",1),new FunctionInfo("LOG10",1),new FunctionInfo("LOGEST",4),new FunctionInfo("LOGINV",4),
				new FunctionInfo("LOGNORMDIST",4),new FunctionInfo("LOOKUP",16),new FunctionInfo("LOWER",8),new FunctionInfo("MATCH",16),
				new FunctionInfo("MAX",4100),new FunctionInfo("MAXA",4),new FunctionInfo("MDETERM",1),new FunctionInfo("MEDIAN",4),
				new FunctionInfo("MID",8),new FunctionInfo("MIDB",8),new FunctionInfo("MIN",4100),new FunctionInfo("MINA",4),
				new FunctionInfo("MINUTE",32),new FunctionInfo("MINVERSE",1),new FunctionInfo("MIRR",64),new FunctionInfo("MMULT",1),
				new FunctionInfo("MOD",1),new FunctionInfo("MODE",4),new FunctionInfo("MONTH",32),new FunctionInfo("N",128),
				new FunctionInfo("NA",128),new FunctionInfo("NEGBINOMDIST",4),new FunctionInfo("NORMDIST",4),new FunctionInfo("NORMINV",4),
				new FunctionInfo("NORMSDIST",4),new FunctionInfo("NORMSINV",4),new FunctionInfo("NOT",2),new FunctionInfo("NOW",32),
				new FunctionInfo("NPER",64),new FunctionInfo("NPV",64),new FunctionInfo("ODD",1),new FunctionInfo("OFFSET",16),
				new FunctionInfo("OR",2),new FunctionInfo("PEARSON",4),new FunctionInfo("PERCENTILE",4),new FunctionInfo("PERCENTRANK",4),
				new FunctionInfo("PERMUT",4),new FunctionInfo("PI",1),new FunctionInfo("PMT",64),new FunctionInfo("POISSON",4),
				new FunctionInfo("POWER",1),new FunctionInfo("PPMT",64),new FunctionInfo("PROB",4),new FunctionInfo("PRODUCT",4097),
				new FunctionInfo("PROPER",8),new FunctionInfo("PV",64),new FunctionInfo("QUARTILE",4),new FunctionInfo("RADIANS",1),
				new FunctionInfo("RAND",1),new FunctionInfo("RANK",4),new FunctionInfo("RATE",64),new FunctionInfo("REPLACE",8),
				new FunctionInfo("REPLACEB",8),new FunctionInfo("REPT",8),new FunctionInfo("RIGHT",8),new FunctionInfo("RIGHTB",8),
				new FunctionInfo("ROMAN",1),new FunctionInfo("ROUND",1),new FunctionInfo("ROUNDDOWN",1),new FunctionInfo("ROUNDUP",1),
				new FunctionInfo("ROW",16),new FunctionInfo("ROWS",16),new FunctionInfo("RSQ",4),new FunctionInfo("SEARCH",8),
				new FunctionInfo("SEARCHB",8),new FunctionInfo("SECOND",32),new FunctionInfo("SIGN",1),new FunctionInfo("SIN",1),
				new FunctionInfo("SINH",1),new FunctionInfo("SKEW",4),new FunctionInfo("SLN",64),new FunctionInfo("SLOPE",4),
				new FunctionInfo("SMALL",4),new FunctionInfo("SQRT",1),new FunctionInfo("STANDARDIZE",4),new FunctionInfo("STDEV",4100),
				new FunctionInfo("STDEVA",4),new FunctionInfo("STDEVP",4),new FunctionInfo("STDEVPA",4),new FunctionInfo("STEYX",4),
				new FunctionInfo("SUBSTITUTE",8),new FunctionInfo("SUBTOTAL",1),new FunctionInfo("SUM",4097),new FunctionInfo("SUMIF",1),
				new FunctionInfo("SUMPRODUCT",1),new FunctionInfo("SUMSQ",1),new FunctionInfo("SUMX2MY2",1),new FunctionInfo("SUMX2PY2",1),
				new FunctionInfo("SUMXMY2",1),new FunctionInfo("SYD",64),new FunctionInfo("T",8),new FunctionInfo("TAN",1),
				new FunctionInfo("TANH",1),new FunctionInfo("TDIST",4),new FunctionInfo("TIME",32),new FunctionInfo("TIMEVALUE",32),
				new FunctionInfo("TINV",4),new FunctionInfo("TODAY",32),new FunctionInfo("TRANSPOSE",16),new FunctionInfo("TREND",4),
				new FunctionInfo("TRIM",8),new FunctionInfo("TRIMMEAN",4),new FunctionInfo("TRUE",2),new FunctionInfo("TRUNC",1),
				new FunctionInfo("TTEST",4),new FunctionInfo("TYPE",128),new FunctionInfo("UPPER",8),new FunctionInfo("USDOLLAR",8),
				new FunctionInfo("VALUE",8),new FunctionInfo("VAR",4),new FunctionInfo("VARA",4),new FunctionInfo("VARP",4),
				new FunctionInfo("VARPA",4),new FunctionInfo("VDB",64),new FunctionInfo("VLOOKUP",16),new FunctionInfo("WEEKDAY",32),
				new FunctionInfo("WEIBULL",4),new FunctionInfo("YEAR",32),new FunctionInfo("ZTEST",4),
		};
	/**
	 * Category list built once in the constructor and displayed by show.
	 */
	protected AlertDialog dialog;
	/**
	 * Eleven entries in the order initCategories sets; item positions from both dialogs are used
	 * directly as indexes into this array.
	 */
	protected InsertFunctionDialog.FunctionCategory[] categories;
	protected InsertFunctionDialog.FunctionSelectListener listener;
	protected Context context;
	
	/**
	 * initCategories must run first because the names array below reads categories; functions is
	 * already filled here, since instance field initializers run before the constructor body.
	 */
	public InsertFunctionDialog(Context context, InsertFunctionDialog.FunctionSelectListener listener)
		{
		this.initCategories(context);
		this.listener = listener;
		this.context = context;
		
		AlertDialog.Builder builder = DialogHelper.createBuilder(context);
		builder.setTitle(AppResources.StringIds.excel_insert_function_category);
		builder.setCancelable(true);
		
		String[] category_names = new String[this.categories.length];
		int i = 0;
		// Names are copied in category order, so item position i in the dialog stands for
		// categories[i].
		for (FunctionCategory category : this.categories)
			category_names[i++] = category.name;
		
		builder.setItems(category_names, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
				{
				onCategoryClick(which);
				}
		});
		
		// Cancelable and closed by an outside tap, so the user can back out; no cancel listener is
		// set, so the FunctionSelectListener hears nothing in that case.
		this.dialog = builder.create();
		this.dialog.setCanceledOnTouchOutside(true);
		}
	
	/**
	 * Fills categories[index] with a display name and with every function whose mask shares at
	 * least one bit with mask, in table order. With mask 4096 only entries such as SUM (4097) or
	 * IF (4098) qualify; with mask 8, LEFT (8) qualifies but SUM does not, since 4097 & 8 is 0. A
	 * mask that matches nothing gives an empty array, not null.
	 */
	private void setCategory(String name, int mask, int index)
		{
		this.categories[index].name = name;
		ArrayList<String> list = new ArrayList<String>();
		for (FunctionInfo info : this.functions)
			if ((info.categoryMask & mask) != 0)
				list.add(info._name);
		this.categories[index].functionNames = new String[list.size()];
		for (int j = 0; j < list.size(); j++)
			{
			String s = list.get(j);
			this.categories[index].functionNames[j] = s;
			}
		}
	
	/**
	 * Replaces categories with eleven fresh entries. The index given to each setCategory call
	 * fixes both its place in the category dialog and the index later used by showFunctionList and
	 * selectFunction.
	 */
	private void initCategories(Context context)
		{
		this.categories = new FunctionCategory[11];
		for (int i = 0; i < this.categories.length; i++)
			this.categories[i] = new FunctionCategory();
		
		this.setCategory(context.getString(AppResources.StringIds.excel_function_cat_common), 4096, 0);
		// 511 is the OR of the single-category bits 1 through 256.
		this.setCategory(context.getString(AppResources.StringIds.excel_function_cat_all), 511, 1);
		this.setCategory(context.getString(AppResources.StringIds.excel_function_cat_math), 1, 2);
		this.setCategory(context.getString(AppResources.StringIds.excel_function_cat_logical), 2, 3);
		this.setCategory(context.getString(AppResources.StringIds.excel_function_cat_stat), 4, 4);
		this.setCategory(context.getString(AppResources.StringIds.excel_function_cat_text), 8, 5);
		this.setCategory(context.getString(AppResources.StringIds.excel_function_cat_ref), 16, 6);
		this.setCategory(context.getString(AppResources.StringIds.excel_function_cat_date), 32, 7);
		this.setCategory(context.getString(AppResources.StringIds.excel_function_cat_finance), 64, 8);
		this.setCategory(context.getString(AppResources.StringIds.excel_function_cat_info), 128, 9);
		this.setCategory(context.getString(AppResources.StringIds.excel_function_cat_database), 256, 10);
		}
	
	public void show()
		{
		this.dialog.show();
		}
	
	private void onCategoryClick(int which)
		{
		this.showFunctionList(which);
		}
	
	/**
	 * Turns a position reported by the function list into a name from the same category and passes
	 * it to the listener unchanged. For example categories[2], the math list, at position 0 gives
	 * ABS.
	 */
	private void selectFunction(int category_index, int function_index)
		{
		String name = this.categories[category_index].functionNames[function_index];
		this.listener.onFunctionChosen(name);
		}
	
	/**
	 * The item listener carries category_index, so the later selection is resolved against the
	 * category that was opened.
	 */
	private void showFunctionList(int category_index)
		{
		final FunctionCategory category = this.categories[category_index];
		FunctionListDialog dialog = new FunctionListDialog(this.context, new FunctionItemListener(category_index), category.functionNames);
		dialog.show();
		}
	
	/**
	 * Returns the format paired with function, matched without regard to case, or the empty string
	 * when no row matches. For example "now" matches NOW and gives "mm/dd/yyyy hh:mm", while
	 * "YEAR" gives "".
	 */
	public static String getDateFormat(String function)
		{
		String format = "";
		for (int i = 0; i < dateFormats.length; i++)
			if (function.compareToIgnoreCase(dateFormats[i][0]) == 0)
				{
				format = dateFormats[i][1];
				break;
				}
		
		return format;
		}
	
	/**
	 * A display name plus its functions in table order; setCategory sets both fields.
	 */
	class FunctionCategory
		{
		String name;
		String[] functionNames;
		}
	
	/**
	 * One table row: a function name and its category mask as described on functions.
	 */
	class FunctionInfo
		{
		FunctionInfo(String name, int categoryMask)
			{
			_name = name;
			this.categoryMask = categoryMask;
			}
		
		String _name;
		int categoryMask;
		}
	
	/**
	 * Ties a function list to the category it was opened for, so the position it reports can be
	 * resolved by selectFunction.
	 */
	class FunctionItemListener implements FunctionListDialog.ItemSelectListener
		{
		private int categoryIndex;
		
		FunctionItemListener(int categoryIndex)
			{
			this.categoryIndex = categoryIndex;
			}
		
		@Override
		public void onFunctionSelected(int position)
			{
			selectFunction(this.categoryIndex, position);
			}
		}
	
	
	/**
	 * Receives the chosen function name exactly as written in functions.
	 */
	public interface FunctionSelectListener
		{
		public void onFunctionChosen(String function);
		}
	}
