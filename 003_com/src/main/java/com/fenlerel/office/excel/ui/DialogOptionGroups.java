package com.fenlerel.office.excel.ui;

import android.content.Context;

import com.fenlerel.office.AppResources.StringIds;

/**
 * Groups of dialog options.
 * 
 * Group resources are defined in this class as static resources:
 * <ul>
 * <li>Title id</li>
 * <li>Values ids</li>
 * <li>Labels ids</li>
 * </ul>
 * 
 * <p>
 * Also this class provides a static method for getting labels from ids.
 * 
 * <p>
 * Values can not be changed. If it is required than a new group of values has
 * to be created.
 * 
 * 
 */
public class DialogOptionGroups {

	/**
	 * Resolves string ids to strings.
	 */
	public static String[] getStrings(Context context, int[] ids) {
		// Null ids give null. Otherwise there is one label per id in the same order, and an empty
		// array gives an empty array.
		String[] labels = null;
		if (ids == null) {
			labels = null;
		} else {
			labels = new String[ids.length];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = context.getString(ids[i]);
			}
		}
		return labels;
	}

	/**
	 * The lists of the viewer's menu items: value codes are the viewer's menu actions
	 * (ExcelViewer.runMenuAction): Format row (AxisOptions), Format cells (LabelOptions), Delete
	 * (PositionOptions), Zoom (PatternOptions), Format column (LegendOptions).
	 * In every group, labelIds and valueIds are parallel: label i describes value i. Both arrays
	 * must keep the same length and order. The value codes of all groups are disjoint (0-19).
	 */
	public static final class AxisOptions extends DialogOptionGroups {
		private static final int title = StringIds.formatrow_menu;
		private static final int[] labelIds = { StringIds.format_row_hide_menu,
				StringIds.format_row_unhide_menu, };
		private static final int[] valueIds = { 13, 14 };

		public static int getTitleId() {
			return title;
		}

		public static int[] getValueIds() {
			// Returns the static array itself, so a caller that writes to it changes it for every
			// later caller.
			return valueIds;
		}

		public static String[] getLabels(Context context) {
			return getStrings(context, labelIds);
		}
	}

	public static final class LabelOptions extends DialogOptionGroups {
		private static final int title = StringIds.formatcells_menu;
		private static final int[] labelIds = { StringIds.format_number_menu,
				StringIds.format_alignment_menu, StringIds.format_font_menu,
				StringIds.format_border_menu };
		private static final int[] valueIds = { 9, 10, 11, 12 };

		public static int getTitleId() {
			return title;
		}

		public static int[] getValueIds() {
			return valueIds;
		}

		public static String[] getLabels(Context context) {
			return getStrings(context, labelIds);
		}
	}

	public static final class PositionOptions extends DialogOptionGroups {
		private static final int title = StringIds.delete_menu;
		private static final int[] labelIds = { StringIds.delete_rows,
				StringIds.delete_columns, StringIds.excel_delete_sheet_menu2,
				StringIds.excel_delete_comment_menu };
		/**
		 * Code 3 is skipped, so a position cannot be computed from a value. Position 3 holds 4;
		 * look the index up instead.
		 */
		private static final int[] valueIds = { 0, 1, 2, 4, };

		public static int getTitleId() {
			return title;
		}

		public static int[] getValueIds() {
			return valueIds;
		}

		public static String[] getLabels(Context context) {
			return getStrings(context, labelIds);
		}
	}

	public static final class PatternOptions extends DialogOptionGroups {
		private static final int title = StringIds.zoom_menu;
		private static final int[] labelIds = { StringIds.zoom_150,
				StringIds.zoom_125, StringIds.zoom_100,
				StringIds.zoom_75,
				StringIds.zoom_50,
				StringIds.zoom_25, };
		/**
		 * Spinner order differs from numeric order: position 0 is 19 and position 1 is 18.
		 */
		private static final int[] valueIds = { 19, 18, 5, 6, 7, 8, };

		public static int getTitleId() {
			return title;
		}

		public static int[] getValueIds() {
			return valueIds;
		}

		public static String[] getLabels(Context context) {
			return getStrings(context, labelIds);
		}
	}

	/**
	 * List for legend position.
	 */
	public static final class LegendOptions extends DialogOptionGroups {
		private static final int title = StringIds.formatcolumn_menu;
		private static final int[] labelIds = { StringIds.excel_fit_column_menu,
				StringIds.format_column_hide_menu,
				StringIds.format_column_unhide_menu };
		/**
		 * Contiguous codes: position i holds 15 + i.
		 */
		private static final int[] valueIds = { 15, 16, 17 };

		public static int getTitleId() {
			return title;
		}

		public static int[] getValueIds() {
			return valueIds;
		}

		public static String[] getLabels(Context context) {
			return getStrings(context, labelIds);
		}
	}
}
