/*
 * A shape picker dialog whose cells are preset shape type ids in five titled groups, each drawn as
 * an outline by ShapeThumbnailRenderer. When the base dialog reports a chosen cell, its Integer id
 * goes to the SelectionListener given to create, and the dialog then closes.
 */
package com.fenlerel.office.powerpoint.shapes;

import android.content.Context;

import com.fenlerel.office.R;
import com.fenlerel.office.ui.ShapePickerDialog;
import com.fenlerel.office.ui.ShapePreviewRenderer;
import com.fenlerel.office.util.UnitConverter;

public class AutoShapePicker extends ShapePickerDialog
{
	public interface SelectionListener
	{
		void onShapeSelected(int shapeType);
	}

	private SelectionListener listener;
	
	protected AutoShapePicker(Context context, SelectionListener listener)
	{
		super(context);
		this.listener = listener;
	}
	
	public static AutoShapePicker create(Context context, SelectionListener listener)
	{
		return new AutoShapePicker(context, listener);
	}

	@Override
	protected void onShapeChosen(Object data)
	{
		// -1 marks no usable choice, so non-Integer data or an Integer of -1 is ignored and the
		// dialog stays open.
		int shapeType = -1;
		
		if(data instanceof Integer)
		{
			shapeType = (Integer) data;
		}
		
		if(shapeType != -1)
		{
			listener.onShapeSelected(shapeType);
			dismiss();
		}
	}
	
	@Override
	protected int getPadding()
	{
		// 4dp padding		
		return (int) (4.0f * UnitConverter.getDisplayMetrics().density);
	}
	
	@Override
	protected int getSpacing()
	{
		// 4dp spacing		
		return (int) (4.0f * UnitConverter.getDisplayMetrics().density);
	}
	
	@Override
	protected ShapePreviewRenderer createPreviewRenderer()
	{
		return new ShapeThumbnailRenderer();
	}
	
	@Override
	protected void initGroups()
	{		
		// shape type ids shown in each group
		Object[] base = new Object[] {
			1, 7, 8, 4, 176, 10, 5, 120, 6, 9, 11, 56, 22, 16, 84, 65, 96, 23, 57, 95, 74, 73, 183, 184, 19,
			185, 186, 21, 85, 86, 87, 88
		};

		Object[] arrows = new Object[] {
			13, 66, 68, 67, 69, 70, 76, 182, 91, 101, 89, 90, 102, 103, 104, 105, 93, 94, 15, 55, 78, 77,
			79, 80, 81, 83, 99
		};
		
		Object[] flowchart = new Object[] {
			109, 176, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 177, 121, 122, 123, 124, 125,
			126, 127, 128, 130, 135, 131, 132, 133, 134
		};
		
		Object[] callouts = new Object[] {
			61, 62, 63, 106, 180, 47, 48, 49, 50, 51, 52
		};
		
		Object[] stars = new Object[] {
			71, 72, 187, 12, 58, 59, 92, 60, 54, 53, 108, 107, 97, 98, 64, 188
		};
		
		// An id may appear in more than one group: 176 and 120 are in both the base and flowchart
		// lists.
		groups = new ItemGroup[5];
		
		groups[0] = new ItemGroup(R.string.mo_shapes_basic, base);
		groups[1] = new ItemGroup(R.string.w_block_arrows_shapes_group_name, arrows);
		groups[2] = new ItemGroup(R.string.w_flowchart_shapes_group_name, flowchart);
		groups[3] = new ItemGroup(R.string.mo_shapes_callouts, callouts);
		groups[4] = new ItemGroup(R.string.w_satrs_and_banners_shapes_group_name, stars);
	}
}
