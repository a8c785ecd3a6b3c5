/*
 * Shape picker that fills the inherited gallery with six named groups of shape icons and reports
 * the chosen shape's id. Each IconSpec pairs a numeric shape id with a display name, and some also
 * carry two extra float values. InsertShapeIconDrawer renders the previews. Choosing an icon whose
 * id is not -1 passes that id to the listener and dismisses the dialog. Padding and spacing scale
 * with screen density.
 */
package com.fenlerel.office.word;

import android.content.Context;

import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.ui.ShapePickerDialog;
import com.fenlerel.office.ui.ShapePreviewRenderer;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.InsertShapeIconDrawer.IconSpec;

public class ShapeGalleryDialog extends ShapePickerDialog
{
	/**
	 * Receives the id of the chosen shape as stored in its IconSpec.
	 */
	public interface ShapeSelectionListener
	{
		void insertShape (int idx);
	}
	
	/**
	 * Equivalent to the constructor. The listener must be non-null by the time a shape is chosen,
	 * because onShapeChosen calls it without a check.
	 */
	static public ShapeGalleryDialog create (Context context, ShapeSelectionListener listener)
	{
		return new ShapeGalleryDialog (context, listener);
	}
	
	protected ShapeGalleryDialog (Context context, ShapeSelectionListener listener)
	{
		super (context);
		this.listener = listener;
	}
	
	protected ShapeSelectionListener listener;
	
	/**
	 * The int cast truncates, so density 1.5 gives 6 pixels and density 0.75 gives 3.
	 */
	@Override
	protected int getPadding ()
	{
		// Padding is 4dp converted to pixels. The spacing below uses 2.
		return (int) (4.0f * UnitConverter.getDisplayMetrics ().density);
	}
	
	/**
	 * Spacing is 2dp truncated to whole pixels: 3 at density 1.5 and 1 at density 0.75.
	 */
	@Override
	protected int getSpacing ()
	{
		return (int) (2.0f * UnitConverter.getDisplayMetrics ().density);
	}	
	
	@Override
	protected ShapePreviewRenderer createPreviewRenderer ()
	{
		return new InsertShapeIconDrawer ();
	}
	
	/**
	 * The tag is the IconSpec of the chosen icon. An id of -1 is ignored and leaves the dialog
	 * open; every id in initGroups below is positive, including 16777215 for freehand drawing.
	 */
	@Override
	protected void onShapeChosen (Object tag)
	{
		IconSpec spec = (IconSpec)tag;
		int shapeId = spec._shapeId;
		if (shapeId != -1)
		{
			listener.insertShape (spec._shapeId);
			dismiss ();
		}
	}

	@Override
	protected void initGroups ()
	{
		// Each array's order is the order of icons within its group, and the hex id is repeated in
		// decimal in the trailing comment.
		IconSpec [] lines = new IconSpec [] {
			new IconSpec (0x020, "Straight Connector1"), // 32
			new IconSpec (0x022, "Bent Connector3"), //34
			new IconSpec (0x026, "Curved Connector3"), //38
			new IconSpec (0xFFFFFF, "Freehand draw") // 16777215
		};
		
		// Alternate Process (176) and Connector (120) also appear in the flowchart group under the
		// same ids, so both entries insert the same shape.
		IconSpec [] basicShapes = new IconSpec [] {
			new IconSpec (0x01, "Rectangle"), // 1
			new IconSpec (0x007, "Parallelogram"), // 7
			new IconSpec (0x008, "Trapezoid"), // 8
			new IconSpec (0x004, "Diamond"), // 4
			new IconSpec (0x0B0, "Flowchart: Alternate Process"), // 176			
			new IconSpec (0x00A, "Octagon"), //10
			new IconSpec (0x005, "Isosceles Triangle"), // 5			
			new IconSpec (0x078, "FlowChart: Connector"), // 120
			new IconSpec (0x006, "Right Triangle"), //6
			new IconSpec (0x009, "Hexagon"), //9			
			new IconSpec (0x00B, "Cross"), // 11
			new IconSpec (0x038, "Regular Pentagon"), //56
			new IconSpec (0x016, "Can"), // 22
			new IconSpec (0x010, "Cube"), //16
			new IconSpec (0x054, "Bevel"), //84
			new IconSpec (0x041, "Folded Corner"), //65
			new IconSpec (0x060, "Smiley Face"), //96
			new IconSpec (0x017, "Donut"), //23
			new IconSpec (0x039, "No Symbol"), //57
			new IconSpec (0x05F, "Block Arc"), //95
			new IconSpec (0x04A, "Heart"), //74
			new IconSpec (0x049, "Lightning Bolt"), // 73
			new IconSpec (0x0B7, "Sun"), //183
			new IconSpec (0x0B8, "Moon"), //184
			new IconSpec (0x013, "Arc"), //19
			new IconSpec (0x0B9, 0.8f, 1, "Double Bracket"), //185
			new IconSpec (0x0BA, 0.8f, 1, "Double Brace"), //186
			new IconSpec (0x015, "Plaque"), //21
			new IconSpec (0x055, 0.2f, 1, "Left Bracket"), // 85
			new IconSpec (0x056, 0.2f, 1, "Right Bracket"), //86
			new IconSpec (0x057, 0.4f, 1, "Left Brace"), //87
			new IconSpec (0x058, 0.4f, 1, "Right Brace"), //88								
		};
		
		// Twenty-seven block arrows and arrow callouts, all using the two-argument form.
		IconSpec [] arrows = new IconSpec [] {
			new IconSpec (0x00D, "Right Arrow"), //13
			new IconSpec (0x042, "Left Arrow"), // 66
			new IconSpec (0x044, "Up Arrow"), //68
			new IconSpec (0x043, "Down Arrow"), //67
			new IconSpec (0x045, "Left-Right Arrow"), // 69
			new IconSpec (0x046, "Up-Down Arrow"), //70
			new IconSpec (0x04C, "Quad Arrow"), // 76
			new IconSpec (0x0B6, "Left-Right-Up Arrow"), //182
			new IconSpec (0x05B, "Bent Arrow"), //91			
			new IconSpec (0x065, "U-Turn Arrow"), // 101
			new IconSpec (0x059, "Left-Up Arrow"), //89
			new IconSpec (0x05A, "Bent-Up Arrow"), //90
			new IconSpec (0x066, "Curved Right Arrow"), //102			
			new IconSpec (0x067, "Curved Left Arrow"), //103
			new IconSpec (0x068, "Curved Up Arrow"), //104
			new IconSpec (0x069, "Curved Down Arrow"), //105
			new IconSpec (0x05D, "Striped Right Arrow"), //93
			new IconSpec (0x05E, "Notched Right Arrow"), // 94
			new IconSpec (0x00F, "Pentagon"), //15
			new IconSpec (0x037, "Chevron"), //55
			new IconSpec (0x04E, "Right Arrow Callout"), // 78
			new IconSpec (0x04D, "Left Arrow Callout"), // 77
			new IconSpec (0x04F, "Up Arrow Callout"), //79
			new IconSpec (0x050, "Down Arrow Callout"), //80
			new IconSpec (0x051, "Left-Right Arrow Callout"), //81									
			new IconSpec (0x053, "Quad Arrow Callout"), // 83
            new IconSpec (0x063, "Circular Arrow"), // 99
		};
		
		// Collate and Sort use the four-argument form with 0.5f and 1. The ids are not in numeric
		// order; for example, Delay (135) comes before 131.
		IconSpec [] flowChart = new IconSpec [] {
			new IconSpec (0x06D, "Flowchart: Process"), //109
			new IconSpec (0x0B0, "Flowchart: Alternate Process"), //176
			new IconSpec (0x06E, "Flowchart: Decision"), //110
			new IconSpec (0x06F, "Flowchart: Data"), //111
			new IconSpec (0x070, "Flowchart: Predefined Process"), // 112
			new IconSpec (0x071, "Flowchart: Internal Storage"), //113			
			new IconSpec (0x072, "Flowchart: Document"), //114
			new IconSpec (0x073, "Flowchart: Multidocument"), //115
			new IconSpec (0x074, "Flowchart: Terminator"), //116
			new IconSpec (0x075, "Flowchart: Preparation"), //117			
			new IconSpec (0x076, "Flowchart: Manual Input"), //118			
			new IconSpec (0x077, "Flowchart: Manual Operation"), //119			
			new IconSpec (0x078, "FlowChart: Connector"), //120
			new IconSpec (0x0B1, "FlowChart: Off-page Connector"), //177
			new IconSpec (0x079, "FlowChart: Card"), //121
			new IconSpec (0x07A, "FlowChart: Punched Tape"), //122
			new IconSpec (0x07B, "FlowChart: Summing Junction"), //123
			new IconSpec (0x07C, "FlowChart: Or"), //124			
			new IconSpec (0x07D, 0.5f, 1, "FlowChart: Collate"), //125			
			new IconSpec (0x07E, 0.5f, 1, "FlowChart: Sort"), //126
			new IconSpec (0x07F, "FlowChart: Extract"), //127
			new IconSpec (0x080, "FlowChart: Merge"), // 128			
			new IconSpec (0x082, "FlowChart: Stored Data"), //130				
			new IconSpec (0x087, "FlowChart: Delay"), //135
			new IconSpec (0x083, "FlowChart: Sequential Access Storage"), //131	    		            
			new IconSpec (0x084, "FlowChart: Magnetic Disk"), //132
			new IconSpec (0x085, "FlowChart: Direct Access Storage"), //133
			new IconSpec (0x086, "FlowChart: Display"), //134					    		
		};
		
		// Every callout uses the four-argument form with 1 as the first extra value, and 0.7f for
		// the four balloon callouts or 0.5f for the seven line callouts.
		IconSpec [] callouts = new IconSpec [] {
			new IconSpec (0x03D, 1, 0.7f, "Rectangular Callout"), //61
			new IconSpec (0x03E, 1, 0.7f, "Rounded Rectangular Callout"), //62
			new IconSpec (0x03F, 1, 0.7f, "Oval Callout"), //63
			new IconSpec (0x06A, 1, 0.7f, "Cloud Callout"), //106

			new IconSpec (0x0B4, 1, 0.5f, "Line Callout 1"), //180
			new IconSpec (0x02F, 1, 0.5f, "Line Callout 2"), //47
			new IconSpec (0x030, 1, 0.5f, "Line Callout 3"), //48
			new IconSpec (0x031, 1, 0.5f, "Line Callout 4"), //49
			
			new IconSpec (0x032, 1, 0.5f, "Line Callout 2 (Border and Accent Bar)"), //50
			new IconSpec (0x033, 1, 0.5f, "Line Callout 3 (Border and Accent Bar)"), //51
			new IconSpec (0x034, 1, 0.5f, "Line Callout 4 (Border and Accent Bar)"), //52
		};
				
		// The four ribbons pass 1.7f and 1 as extra values; the other twelve shapes use the
		// two-argument form.
		IconSpec [] starsAndBanners = new IconSpec [] {
			new IconSpec (0x047, "Explosion 1"), // 71
			new IconSpec (0x048, "Explosion 2"), // 72
			new IconSpec (0x0BB, "4-point Star"), //187
			new IconSpec (0x00C, "5-point Star"), //12
			new IconSpec (0x03A, "8-point Star"), //58
			new IconSpec (0x03B, "16-point Star"), // 59			
			new IconSpec (0x05C, "24-point Star"), // 92			
			new IconSpec (0x03C, "32-point Star"), //60			
			new IconSpec (0x036, 1.7f, 1, "Up Ribbon"), //54
			new IconSpec (0x035, 1.7f, 1, "Down Ribbon"), //53						
			new IconSpec (0x06C, 1.7f, 1, "Curved Up Ribbon"), //108
			new IconSpec (0x06B, 1.7f, 1, "Curved Down Ribbon"), //107

			new IconSpec (0x061, "Vertical Scroll"), //97
			new IconSpec (0x062, "Horizontal Scroll"), //98
			new IconSpec (0x040, "Wave"), //64
			new IconSpec (0x0BC, "Double Wave"), //188
		};
		
		// Assigns the inherited groups field, pairing each group's title string resource with its
		// icon array in this order.
		groups = new ItemGroup [] {
			new ItemGroup (StringIds.w_lines_shapes_group_name, lines),
			new ItemGroup (StringIds.w_basic_shapes_group_name, basicShapes),
			new ItemGroup (StringIds.w_block_arrows_shapes_group_name, arrows),
			new ItemGroup (StringIds.w_flowchart_shapes_group_name, flowChart),
			new ItemGroup (StringIds.w_callouts_shapes_group_name, callouts),
			new ItemGroup (StringIds.w_satrs_and_banners_shapes_group_name, starsAndBanners)
		};
	}	
}
