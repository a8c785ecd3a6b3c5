/*
 * Holds fixed menu definitions for the spreadsheet screens: each nested class pairs a title string
 * id with label string ids and a parallel array of command ids, where the label at index i
 * triggers the command at the same index. getStrings turns the label ids into text with the
 * caller's Context. The getters return the stored arrays themselves, so a caller that writes into
 * one changes it for every later caller.
 */
package com.fenlerel.office.excel.ui;

import android.content.Context;

import com.fenlerel.office.AppResources;

public class MenuResources 
{
	/**
	 * Resolves each resource id in order; a null array yields null and an empty one an empty
	 * array. An id unknown to the resources makes Context.getString throw
	 * Resources.NotFoundException, which is not caught here.
	 */
	public static String[] getStrings (Context context, int[] ids)
	{
		String[] strings = null;
		if (ids == null)
			strings = null;
		else
		{
			int len = ids.length;
			strings = new String[len];
			for (int i = 0; i < len; ++i)
				strings[i] =  context.getString(ids[i]);
		}
		return strings;
	}
	
	public static final class DeleteMenu extends MenuResources
	{
		private final static int title = AppResources.StringIds.delete_menu;
		private final static int[] labelIds = new int[]
		{
			AppResources.StringIds.delete_rows,
			AppResources.StringIds.delete_columns,
			AppResources.StringIds.excel_delete_sheet_menu2,
			AppResources.StringIds.excel_delete_comment_menu
		};
		/**
		 * Same length and order as labelIds: delete rows gives 0, delete columns 1, delete sheet 2
		 * and delete comment 4, so code 3 is not offered here.
		 */
		private final static int[] commandIds = new int[]
		{
			0,
			1,
			2,
			4
		};
		public static int getTitle ()
		{
			return title;
		}
		public static String[] getLabels (Context context)
		{
			return getStrings (context, labelIds);
		}
		public static int[] getCommandIds ()
		{
			return commandIds;
		}
	}
	
	public static final class ZoomMenu extends MenuResources
	{
		private final static int title = AppResources.StringIds.zoom_menu;
		private final static int[] labelIds = new int[]
		{
			AppResources.StringIds.zoom_150,
			AppResources.StringIds.zoom_125,
			AppResources.StringIds.zoom_100,
			AppResources.StringIds.zoom_75,
			AppResources.StringIds.zoom_50,
			AppResources.StringIds.zoom_25
		};
		/**
		 * Zoom labels run from 150 down to 25 and pair by position: 150 gives 19, 125 gives 18,
		 * 100 gives 5, and 75, 50, 25 give 6, 7, 8.
		 */
		private final static int[] commandIds = new int[]
		{
			19,
			18,
			5,
			6,
			7,
			8
		};
		public static int getTitle ()
		{
			return title;
		}
		public static String[] getLabels (Context context)
		{
			return getStrings (context, labelIds);
		}
		public static int[] getCommandIds ()
		{
			return commandIds;
		}
	}
	
	public static final class CellFormatMenu extends MenuResources
	{
		private final static int title = AppResources.StringIds.formatcells_menu;
		private final static int[] labelIds = new int[]
		{
			AppResources.StringIds.format_number_menu,
			AppResources.StringIds.format_alignment_menu,
			AppResources.StringIds.format_font_menu,
			AppResources.StringIds.format_border_menu
		};
		/**
		 * Number, alignment, font and border map to 9 through 12 in order.
		 */
		private final static int[] commandIds = new int[]
		{
			9,
			10,
			11,
			12
		};
		public static int getTitle ()
		{
			return title;
		}
		public static String[] getLabels (Context context)
		{
			return getStrings (context, labelIds);
		}
		public static int[] getCommandIds ()
		{
			return commandIds;
		}
	}
	
	public static final class RowFormatMenu extends MenuResources
	{
		private final static int title = AppResources.StringIds.formatrow_menu;
		private final static int[] labelIds = new int[]
		{
			AppResources.StringIds.format_row_hide_menu,
			AppResources.StringIds.format_row_unhide_menu
		};
		/**
		 * Hide pairs with 13 and unhide with 14.
		 */
		private final static int[] commandIds = new int[]
		{
			13,
			14
		};
		public static int getTitle ()
		{
			return title;
		}
		public static String[] getLabels (Context context)
		{
			return getStrings (context, labelIds);
		}
		public static int[] getCommandIds ()
		{
			return commandIds;
		}
	}
	
	public static final class ColumnFormatMenu extends MenuResources
	{
		private final static int title = AppResources.StringIds.formatcolumn_menu;
		private final static int[] labelIds = new int[]
		{
			AppResources.StringIds.excel_fit_column_menu,
			AppResources.StringIds.format_column_hide_menu,
			AppResources.StringIds.format_column_unhide_menu
		};
		/**
		 * Fit column, hide and unhide pair with 15, 16 and 17.
		 */
		private final static int[] commandIds = new int[]
		{
			15,
			16,
			17
		};
		public static int getTitle ()
		{
			return title;
		}
		public static String[] getLabels (Context context)
		{
			return getStrings (context, labelIds);
		}
		public static int[] getCommandIds ()
		{
			return commandIds;
		}
	}
	
	public static final class ConditionalFormattingMenu extends MenuResources
	{
		private final static int title = AppResources.StringIds.conditional_formatting;
		private final static int[] labelIds = new int[]
		{
			AppResources.StringIds.conditional_formatting_highlight_cells,
			AppResources.StringIds.conditional_formatting_top_bottom_average,
			AppResources.StringIds.conditional_formatting_data_bars,
			AppResources.StringIds.conditional_formatting_color_scales,
			AppResources.StringIds.conditional_formatting_clear_sheet,
			AppResources.StringIds.conditional_formatting_rules_manager
		};
		/**
		 * The six entries pair in order with 20 through 25, ending with clear sheet at 24 and
		 * rules manager at 25.
		 */
		private final static int[] commandIds = new int[]
		{
			20,
			21,
			22,
			23,
			24,
			25
		};
		public static int getTitle ()
		{
			return title;
		}
		public static String[] getLabels (Context context)
		{
			return getStrings (context, labelIds);
		}
		public static int[] getCommandIds ()
		{
			return commandIds;
		}
	}	
	
	public static final class ChangeFormatMenu extends MenuResources
	{
		private final static int title = AppResources.StringIds.conditional_formatting_change_format;
		private final static int[] labelIds = new int[]
		{
			AppResources.StringIds.format_alignment_menu,
			AppResources.StringIds.format_font_menu,
			AppResources.StringIds.format_border_menu
		};
		/**
		 * Reuses the codes 10, 11 and 12 that CellFormatMenu gives to the same alignment, font and
		 * border labels, so a handler keyed on command id cannot tell which of the two menus was
		 * used.
		 */
		private final static int[] commandIds = new int[]
		{
			10,
			11,
			12
		};
		
		public static int getTitle ()
		{
			return title;
		}
		public static String[] getLabels (Context context)
		{
			return getStrings (context, labelIds);
		}
		public static int[] getCommandIds ()
		{
			return commandIds;
		}	
	}		
}
