/*
 * Replaces the parent's sixteen swatches with thirty-six in a 6x6 grid. The parent constructors
 * call initItems before init, so the new counts are in place when cell sizes are computed. The
 * parent's field initializer still builds its own sixteen items first, and this array then
 * replaces them. No item here has hasColor false, so hasSelectedColor returns true whenever any
 * index is selected.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.util.AttributeSet;

import com.fenlerel.office.AppResources;

public class SimpleColorPickerViewEx extends SimpleColorPickerView
{

	public SimpleColorPickerViewEx(Context context, int def)
	{
		super(context, def);
	}

	public SimpleColorPickerViewEx(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void initItems()
	{
		// The array length must equal rowCount times columnCount. Touch, arrow keys and onDraw all
		// map indices onto the grid through these counts.
		colorItems = new ColorItem[36];
		Context context = this.getContext();

		// Each of the first five rows lists yellow, green, cyan, magenta, blue and red, at one
		// shade per row: pale, light, full, deep, then darkest.
		colorItems[0] = new ColorItem(0xFFFFFFC0, true, context.getString(AppResources.AppStrings.colorPaleYellow));
		colorItems[1] = new ColorItem(0xFFC0FFC0, true, context.getString(AppResources.AppStrings.colorPaleGreen));
		colorItems[2] = new ColorItem(0xFFC0FFFF, true, context.getString(AppResources.AppStrings.colorPaleCyan));
		colorItems[3] = new ColorItem(0xFFFFC0FF, true, context.getString(AppResources.AppStrings.colorPaleMagenta));
		colorItems[4] = new ColorItem(0xFFC0C0FF, true, context.getString(AppResources.AppStrings.colorPaleBlue));
		colorItems[5] = new ColorItem(0xFFFFC0C0, true, context.getString(AppResources.AppStrings.colorPaleRed));
		colorItems[6] = new ColorItem(0xFFFFFF40, true, context.getString(AppResources.AppStrings.colorLightYellow));
		colorItems[7] = new ColorItem(0xFF40FF40, true, context.getString(AppResources.AppStrings.colorLightGreen));
		colorItems[8] = new ColorItem(0xFF40FFFF, true, context.getString(AppResources.AppStrings.colorLightCyan));
		colorItems[9] = new ColorItem(0xFFFF40FF, true, context.getString(AppResources.AppStrings.colorLightMagenta));
		colorItems[10] = new ColorItem(0xFF4040FF, true, context.getString(AppResources.AppStrings.colorLightBlue));
		colorItems[11] = new ColorItem(0xFFFF4040, true, context.getString(AppResources.AppStrings.colorLightRed));
		colorItems[12] = new ColorItem(0xFFFFFF00, true, context.getString(AppResources.AppStrings.colorYellow));
		colorItems[13] = new ColorItem(0xFF00FF00, true, context.getString(AppResources.AppStrings.colorGreen));
		colorItems[14] = new ColorItem(0xFF00FFFF, true, context.getString(AppResources.AppStrings.colorCyan));
		colorItems[15] = new ColorItem(0xFFFF00FF, true, context.getString(AppResources.AppStrings.colorMagenta));
		colorItems[16] = new ColorItem(0xFF0000FF, true, context.getString(AppResources.AppStrings.colorBlue));
		colorItems[17] = new ColorItem(0xFFFF0000, true, context.getString(AppResources.AppStrings.colorRed));
		colorItems[18] = new ColorItem(0xFFA0A000, true, context.getString(AppResources.AppStrings.colorDeepYellow));
		colorItems[19] = new ColorItem(0xFF00A000, true, context.getString(AppResources.AppStrings.colorDeepGreen));
		colorItems[20] = new ColorItem(0xFF00A0A0, true, context.getString(AppResources.AppStrings.colorDeepCyan));
		colorItems[21] = new ColorItem(0xFFA000A0, true, context.getString(AppResources.AppStrings.colorDeepMagenta));
		colorItems[22] = new ColorItem(0xFF0000A0, true, context.getString(AppResources.AppStrings.colorDeepBlue));
		colorItems[23] = new ColorItem(0xFFA00000, true, context.getString(AppResources.AppStrings.colorDeepRed));
		colorItems[24] = new ColorItem(0xFF606000, true, context.getString(AppResources.AppStrings.colorDarkestYellow));
		colorItems[25] = new ColorItem(0xFF006000, true, context.getString(AppResources.AppStrings.colorDarkestGreen));
		colorItems[26] = new ColorItem(0xFF006060, true, context.getString(AppResources.AppStrings.colorDarkestCyan));
		colorItems[27] = new ColorItem(0xFF600060, true, context.getString(AppResources.AppStrings.colorDarkestMagenta));
		colorItems[28] = new ColorItem(0xFF000060, true, context.getString(AppResources.AppStrings.colorDarkestBlue));
		colorItems[29] = new ColorItem(0xFF600000, true, context.getString(AppResources.AppStrings.colorDarkestRed));
		// The last row runs through the greys, from white down to black.
		colorItems[30] = new ColorItem(0xFFFFFFFF, true, context.getString(AppResources.AppStrings.colorWhite));
		colorItems[31] = new ColorItem(0xFFC0C0C0, true, context.getString(AppResources.AppStrings.colorSilver));
		colorItems[32] = new ColorItem(0xFF808080, true, context.getString(AppResources.AppStrings.colorGray));
		colorItems[33] = new ColorItem(0xFF606060, true, context.getString(AppResources.AppStrings.colorDarkGray));
		colorItems[34] = new ColorItem(0xFF202020, true, context.getString(AppResources.AppStrings.colorDarkestGray));
		colorItems[35] = new ColorItem(0xFF000000, true, context.getString(AppResources.AppStrings.colorBlack));

		// These counts are set here, not in a constructor, because init divides the view size by
		// them right after this method returns.
		rowCount = 6;
		columnCount = 6;
	}

}
