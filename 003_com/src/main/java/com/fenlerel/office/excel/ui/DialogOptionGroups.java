package com.fenlerel.office.excel.ui;

import android.content.Context;

import com.fenlerel.office.AppResources.AppStrings;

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
	 * In every group, labelIds and valueIds are parallel: label i describes value i. Both arrays
	 * must keep the same length and order. The value codes of all groups are disjoint (0-19).
	 */
	public static final class AxisOptions extends DialogOptionGroups {
		private static final int title = AppStrings.axis_options_title;
		private static final int[] labelIds = { AppStrings.axis_tick_marks,
				AppStrings.axis_tick_crossing, };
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
		private static final int title = AppStrings.label_options_title;
		private static final int[] labelIds = { AppStrings.label_values,
				AppStrings.label_categories, AppStrings.label_series,
				AppStrings.label_categories_and_series };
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
		private static final int title = AppStrings.position_options_title;
		private static final int[] labelIds = { AppStrings.position_not_defined,
				AppStrings.position_inside, AppStrings.position_outside,
				AppStrings.position_crossing };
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
		private static final int title = AppStrings.pattern_options_title;
		private static final int[] labelIds = { AppStrings.pattern_inside,
				AppStrings.pattern_overlay, AppStrings.pattern_stacked,
				AppStrings.pattern_percent_stacked,
				AppStrings.pattern_100_percent,
				AppStrings.pattern_overlay_and_behind, };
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
		private static final int title = AppStrings.legend_options_title;
		private static final int[] labelIds = { AppStrings.legend_position_bottom,
				AppStrings.legend_position_corner,
				AppStrings.legend_position_right };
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
