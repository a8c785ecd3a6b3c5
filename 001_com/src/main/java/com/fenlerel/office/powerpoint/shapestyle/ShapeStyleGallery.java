/*
 * Shows a gallery of shape type codes in six named groups, each item drawn by a ShapePreview.
 * Clicking an Integer item reports its code to the listener and then dismisses the gallery. The
 * codes match those that ShapePreview draws, including the special curve code in the line group.
 */
package com.fenlerel.office.powerpoint.shapestyle;

import android.content.Context;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.ui.IconDrawer;
import com.fenlerel.office.ui.ShapeGalleryBase;
import com.fenlerel.office.util.UnitConverter;

public class ShapeStyleGallery extends ShapeGalleryBase
{
	public static interface SelectionListener
	{
		void onSelected (int n);
	}

	private SelectionListener listener;

	protected ShapeStyleGallery (Context context, SelectionListener listener)
	{
		super (context);
		this.listener = listener;
	}

	public static ShapeStyleGallery create (Context context, SelectionListener listener)
	{
		return new ShapeStyleGallery (context, listener);
	}

	@Override
	protected int getHorizontalSpacing ()
	{
		// Four density-independent pixels, truncated to int: density 1.5 gives 6 pixels and
		// density 2 gives 8.
		return (int)(4 * UnitConverter.getDisplayMetrics ().density);
	}

	@Override
	protected int getVerticalSpacing ()
	{
		return (int)(4 * UnitConverter.getDisplayMetrics ().density);
	}

	@Override
	protected IconDrawer createPreview ()
	{
		return new ShapePreview ();
	}

	@Override
	protected void onItemClicked (Object info)
	{
		// -1 marks a non-Integer item; such clicks neither notify the listener nor dismiss.
		int type = -1;
		if (info instanceof Integer)
			type = (Integer)info;

		if (type != -1)
		{
			listener.onSelected (type);
			dismiss ();
		}
	}

	@Override
	protected void initGroups ()
	{
		// Autoboxing stores every code as an Integer, which is the only item type that
		// ShapePreview and onItemClicked act on.
		Object[] line = new Object[]
		{
			0x00FFFFFF
		};

		// Some codes, such as 0xB0 and 0x78, appear both here and in the flow group.
		Object[] basicShapes = new Object[]
		{
			0x01,
			0x07,
			0x08,
			0x04,
			0xB0,
			0x0A,
			0x05,
			0x78,
			0x06,
			0x09,
			0x0B,
			0x38,
			0x16,
			0x10,
			0x54,
			0x41,
			0x60,
			0x17,
			0x39,
			0x5F,
			0x4A,
			0x49,
			0xB7,
			0xB8,
			0x13,
			0xB9,
			0xBA,
			0x15,
			0x55,
			0x56,
			0x57,
			0x58,
		};

		Object[] blocks = new Object[]
		{
			0x0D,
			0x42,
			0x44,
			0x43,
			0x45,
			0x46,
			0x4C,
			0xB6,
			0x5B,
			0x65,
			0x59,
			0x5A,
			0x66,
			0x67,
			0x68,
			0x69,
			0x5D,
			0x5E,
			0x0F,
			0x37,
			0x4E,
			0x4D,
			0x4F,
			0x50,
			0x51,
			0x53,
			0x63,
		};

		Object[] flow = new Object[]
		{
			0x6D,
			0xB0,
			0x6E,
			0x6F,
			0x70,
			0x71,
			0x72,
			0x73,
			0x74,
			0x75,
			0x76,
			0x77,
			0x78,
			0xB1,
			0x79,
			0x7A,
			0x7B,
			0x7C,
			0x7D,
			0x7E,
			0x7F,
			0x80,
			0x82,
			0x87,
			0x83,
			0x84,
			0x85,
			0x86,
		};

		Object[] callouts = new Object[]
		{
			0x3D,
			0x3E,
			0x3F,
			0x6A,
			0xB4,
			0x2F,
			0x30,
			0x31,
			0x32,
			0x33,
			0x34,
		};

		Object[] stars = new Object[]
		{
			0x47,
			0x48,
			0xBB,
			0x0C,
			0x3A,
			0x3B,
			0x5C,
			0x3C,
			0x36,
			0x35,
			0x6C,
			0x6B,
			0x61,
			0x62,
			0x40,
			0xBC,
		};

		// Sets the inherited groups field; each ShapeGroup pairs a group-name string resource with
		// its array of codes.
		groups = new ShapeGroup[]
		{
			new ShapeGroup (AppResources.string.w_lines_shapes_group_name, line),
			new ShapeGroup (AppResources.string.w_basic_shapes_group_name, basicShapes),
			new ShapeGroup (AppResources.string.w_block_arrows_shapes_group_name, blocks),
			new ShapeGroup (AppResources.string.w_flowchart_shapes_group_name, flow),
			new ShapeGroup (AppResources.string.w_callouts_shapes_group_name, callouts),
			new ShapeGroup (AppResources.string.w_satrs_and_banners_shapes_group_name, stars),
		};
	}
}
