/*
 * Turns drawing steps into FreehandPath commands, each holding a type code and a flat x,y array.
 * moveTo uses type 0 and lineTo type 2. cubicTo uses type 4 with the two control points before the
 * end point.
 */
package com.fenlerel.office.powerpoint.freehand_draw;

import com.fenlerel.office.ui.drawing.CommandFactory;
import com.fenlerel.office.ui.drawing.DrawCommand;

public class FreehandCommandFactory implements CommandFactory
{
	public DrawCommand moveTo(int x, int y)
	{
		int []points = new int []{x, y};
		FreehandPath p = new FreehandPath();
		p.type = 0;
		p.points = points;
		return p;
	}

	public DrawCommand lineTo(int x, int y)
	{
		int []points = new int []{x, y};
		FreehandPath p = new FreehandPath();
		p.type = 2;
		p.points = points;
		return p;
	}

	public DrawCommand cubicTo(int c1x, int c1y, int c2x, int c2y, int x, int y)
	{
		int []points = new int []{c1x, c1y, c2x, c2y, x, y};
		FreehandPath p = new FreehandPath();
		p.type = 4;
		p.points = points;
		return p;
	}

	public DrawCommand createNullCommand()
	{
		return null;
	}

}
