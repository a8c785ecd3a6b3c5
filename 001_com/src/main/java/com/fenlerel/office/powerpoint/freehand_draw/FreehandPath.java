package com.fenlerel.office.powerpoint.freehand_draw;

import com.fenlerel.office.ui.drawing.DrawCommand;

public class FreehandPath implements DrawCommand
{
	/** path command type, copied into the shape path command */
	public int type;
	public int []points; 
}
