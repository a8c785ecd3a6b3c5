package com.fenlerel.office.word;

import android.content.Context;

import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.ui.IconDrawer;
import com.fenlerel.office.ui.ShapeGalleryBase;
import com.fenlerel.office.word.InsertShapeIconDrawer.ShapeSpec;
import com.fenlerel.office.word.view.render.CanvasRenderer;

/**
 * Shape picker with six groups. Tapping a shape reports its id and closes the gallery.
 */
public class ShapeGalleryDialog extends ShapeGalleryBase
{
	public interface ShapeSelectionListener
	{
		void insertShape (int idx);
	}
	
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
	 * Field initializers run after super(context), so getContext() is valid here. The renderer is
	 * used only for unit-to-pixel conversion.
	 */
	CanvasRenderer iconScaler = new CanvasRenderer (getContext (), null, null);
	
	@Override
	protected int getLargePadding ()
	{
		// Padding is 4 units converted to pixels. The small padding below uses 2.
		return (int)iconScaler.toPixels (4.0f);
	}
	
	@Override
	protected int getSmallPadding ()
	{
		return (int)iconScaler.toPixels (2.0f);
	}	
	
	@Override
	protected IconDrawer createIconDrawer ()
	{
		return new InsertShapeIconDrawer ();
	}
	
	@Override
	protected void onShapeItemSelected (Object tag)
	{
		ShapeSpec spec = (ShapeSpec)tag;
		int shapeId = spec._shapeId;
		// Items with id -1 are ignored, and the gallery stays open.
		if (shapeId != -1)
		{
			// listener is not null-checked, so create must receive a non-null one.
			listener.insertShape (spec._shapeId);
			dismiss ();
		}
	}

	@Override
	protected void initShapeGroups ()
	{
		// Each entry is a hex shape id, an optional pair of floats, and a name. The trailing
		// comment gives the id in decimal.
		ShapeSpec [] lines = new ShapeSpec [] {
			new ShapeSpec (0x020, "Straight Connector1"), // 32
			new ShapeSpec (0x022, "Bent Connector3"), //34
			new ShapeSpec (0x026, "Curved Connector3"), //38
			new ShapeSpec (0xFFFFFF, "Freehand draw") // 16777215
		};
		
		// 0x0B0 and 0x078 also appear in flowChart; an id may appear in more than one group.
		ShapeSpec [] basicShapes = new ShapeSpec [] {
			new ShapeSpec (0x01, "Rectangle"), // 1
			new ShapeSpec (0x007, "Parallelogram"), // 7
			new ShapeSpec (0x008, "Trapezoid"), // 8
			new ShapeSpec (0x004, "Diamond"), // 4
			new ShapeSpec (0x0B0, "Flowchart: Alternate Process"), // 176			
			new ShapeSpec (0x00A, "Octagon"), //10
			new ShapeSpec (0x005, "Isosceles Triangle"), // 5			
			new ShapeSpec (0x078, "FlowChart: Connector"), // 120
			new ShapeSpec (0x006, "Right Triangle"), //6
			new ShapeSpec (0x009, "Hexagon"), //9			
			new ShapeSpec (0x00B, "Cross"), // 11
			new ShapeSpec (0x038, "Regular Pentagon"), //56
			new ShapeSpec (0x016, "Can"), // 22
			new ShapeSpec (0x010, "Cube"), //16
			new ShapeSpec (0x054, "Bevel"), //84
			new ShapeSpec (0x041, "Folded Corner"), //65
			new ShapeSpec (0x060, "Smiley Face"), //96
			new ShapeSpec (0x017, "Donut"), //23
			new ShapeSpec (0x039, "No Symbol"), //57
			new ShapeSpec (0x05F, "Block Arc"), //95
			new ShapeSpec (0x04A, "Heart"), //74
			new ShapeSpec (0x049, "Lightning Bolt"), // 73
			new ShapeSpec (0x0B7, "Sun"), //183
			new ShapeSpec (0x0B8, "Moon"), //184
			new ShapeSpec (0x013, "Arc"), //19
			new ShapeSpec (0x0B9, 0.8f, 1, "Double Bracket"), //185
			new ShapeSpec (0x0BA, 0.8f, 1, "Double Brace"), //186
			new ShapeSpec (0x015, "Plaque"), //21
			new ShapeSpec (0x055, 0.2f, 1, "Left Bracket"), // 85
			new ShapeSpec (0x056, 0.2f, 1, "Right Bracket"), //86
			new ShapeSpec (0x057, 0.4f, 1, "Left Brace"), //87
			new ShapeSpec (0x058, 0.4f, 1, "Right Brace"), //88								
		};
		
		ShapeSpec [] arrows = new ShapeSpec [] {
			new ShapeSpec (0x00D, "Right Arrow"), //13
			new ShapeSpec (0x042, "Left Arrow"), // 66
			new ShapeSpec (0x044, "Up Arrow"), //68
			new ShapeSpec (0x043, "Down Arrow"), //67
			new ShapeSpec (0x045, "Left-Right Arrow"), // 69
			new ShapeSpec (0x046, "Up-Down Arrow"), //70
			new ShapeSpec (0x04C, "Quad Arrow"), // 76
			new ShapeSpec (0x0B6, "Left-Right-Up Arrow"), //182
			new ShapeSpec (0x05B, "Bent Arrow"), //91			
			new ShapeSpec (0x065, "U-Turn Arrow"), // 101
			new ShapeSpec (0x059, "Left-Up Arrow"), //89
			new ShapeSpec (0x05A, "Bent-Up Arrow"), //90
			new ShapeSpec (0x066, "Curved Right Arrow"), //102			
			new ShapeSpec (0x067, "Curved Left Arrow"), //103
			new ShapeSpec (0x068, "Curved Up Arrow"), //104
			new ShapeSpec (0x069, "Curved Down Arrow"), //105
			new ShapeSpec (0x05D, "Striped Right Arrow"), //93
			new ShapeSpec (0x05E, "Notched Right Arrow"), // 94
			new ShapeSpec (0x00F, "Pentagon"), //15
			new ShapeSpec (0x037, "Chevron"), //55
			new ShapeSpec (0x04E, "Right Arrow Callout"), // 78
			new ShapeSpec (0x04D, "Left Arrow Callout"), // 77
			new ShapeSpec (0x04F, "Up Arrow Callout"), //79
			new ShapeSpec (0x050, "Down Arrow Callout"), //80
			new ShapeSpec (0x051, "Left-Right Arrow Callout"), //81									
			new ShapeSpec (0x053, "Quad Arrow Callout"), // 83
            new ShapeSpec (0x063, "Circular Arrow"), // 99
		};
		
		ShapeSpec [] flowChart = new ShapeSpec [] {
			new ShapeSpec (0x06D, "Flowchart: Process"), //109
			new ShapeSpec (0x0B0, "Flowchart: Alternate Process"), //176
			new ShapeSpec (0x06E, "Flowchart: Decision"), //110
			new ShapeSpec (0x06F, "Flowchart: Data"), //111
			new ShapeSpec (0x070, "Flowchart: Predefined Process"), // 112
			new ShapeSpec (0x071, "Flowchart: Internal Storage"), //113			
			new ShapeSpec (0x072, "Flowchart: Document"), //114
			new ShapeSpec (0x073, "Flowchart: Multidocument"), //115
			new ShapeSpec (0x074, "Flowchart: Terminator"), //116
			new ShapeSpec (0x075, "Flowchart: Preparation"), //117			
			new ShapeSpec (0x076, "Flowchart: Manual Input"), //118			
			new ShapeSpec (0x077, "Flowchart: Manual Operation"), //119			
			new ShapeSpec (0x078, "FlowChart: Connector"), //120
			new ShapeSpec (0x0B1, "FlowChart: Off-page Connector"), //177
			new ShapeSpec (0x079, "FlowChart: Card"), //121
			new ShapeSpec (0x07A, "FlowChart: Punched Tape"), //122
			new ShapeSpec (0x07B, "FlowChart: Summing Junction"), //123
			new ShapeSpec (0x07C, "FlowChart: Or"), //124			
			new ShapeSpec (0x07D, 0.5f, 1, "FlowChart: Collate"), //125			
			new ShapeSpec (0x07E, 0.5f, 1, "FlowChart: Sort"), //126
			new ShapeSpec (0x07F, "FlowChart: Extract"), //127
			new ShapeSpec (0x080, "FlowChart: Merge"), // 128			
			new ShapeSpec (0x082, "FlowChart: Stored Data"), //130				
			new ShapeSpec (0x087, "FlowChart: Delay"), //135
			new ShapeSpec (0x083, "FlowChart: Sequential Access Storage"), //131	    		            
			new ShapeSpec (0x084, "FlowChart: Magnetic Disk"), //132
			new ShapeSpec (0x085, "FlowChart: Direct Access Storage"), //133
			new ShapeSpec (0x086, "FlowChart: Display"), //134					    		
		};
		
		// Every callout passes 1 with either 0.7f or 0.5f.
		ShapeSpec [] callouts = new ShapeSpec [] {
			new ShapeSpec (0x03D, 1, 0.7f, "Rectangular Callout"), //61
			new ShapeSpec (0x03E, 1, 0.7f, "Rounded Rectangular Callout"), //62
			new ShapeSpec (0x03F, 1, 0.7f, "Oval Callout"), //63
			new ShapeSpec (0x06A, 1, 0.7f, "Cloud Callout"), //106

			new ShapeSpec (0x0B4, 1, 0.5f, "Line Callout 1"), //180
			new ShapeSpec (0x02F, 1, 0.5f, "Line Callout 2"), //47
			new ShapeSpec (0x030, 1, 0.5f, "Line Callout 3"), //48
			new ShapeSpec (0x031, 1, 0.5f, "Line Callout 4"), //49
			
			new ShapeSpec (0x032, 1, 0.5f, "Line Callout 2 (Border and Accent Bar)"), //50
			new ShapeSpec (0x033, 1, 0.5f, "Line Callout 3 (Border and Accent Bar)"), //51
			new ShapeSpec (0x034, 1, 0.5f, "Line Callout 4 (Border and Accent Bar)"), //52
		};
				
		ShapeSpec [] starsAndBanners = new ShapeSpec [] {
			new ShapeSpec (0x047, "Explosion 1"), // 71
			new ShapeSpec (0x048, "Explosion 2"), // 72
			new ShapeSpec (0x0BB, "4-point Star"), //187
			new ShapeSpec (0x00C, "5-point Star"), //12
			new ShapeSpec (0x03A, "8-point Star"), //58
			new ShapeSpec (0x03B, "16-point Star"), // 59			
			new ShapeSpec (0x05C, "24-point Star"), // 92			
			new ShapeSpec (0x03C, "32-point Star"), //60			
			new ShapeSpec (0x036, 1.7f, 1, "Up Ribbon"), //54
			new ShapeSpec (0x035, 1.7f, 1, "Down Ribbon"), //53						
			new ShapeSpec (0x06C, 1.7f, 1, "Curved Up Ribbon"), //108
			new ShapeSpec (0x06B, 1.7f, 1, "Curved Down Ribbon"), //107

			new ShapeSpec (0x061, "Vertical Scroll"), //97
			new ShapeSpec (0x062, "Horizontal Scroll"), //98
			new ShapeSpec (0x040, "Wave"), //64
			new ShapeSpec (0x0BC, "Double Wave"), //188
		};
		
		// Array order is the order the groups are displayed. Each name is a string resource id.
		groups = new ShapeGroup [] {
			new ShapeGroup (StringIds.w_lines_shapes_group_name, lines),
			new ShapeGroup (StringIds.w_basic_shapes_group_name, basicShapes),
			new ShapeGroup (StringIds.w_block_arrows_shapes_group_name, arrows),
			new ShapeGroup (StringIds.w_flowchart_shapes_group_name, flowChart),
			new ShapeGroup (StringIds.w_callouts_shapes_group_name, callouts),
			new ShapeGroup (StringIds.w_satrs_and_banners_shapes_group_name, starsAndBanners)
		};
	}	
}
