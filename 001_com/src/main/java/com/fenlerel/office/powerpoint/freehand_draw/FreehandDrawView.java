/*
 * Drawing view whose only addition is supplying a FreehandCommandFactory, so its command factory
 * produces FreehandPath commands.
 */
package com.fenlerel.office.powerpoint.freehand_draw;

import android.content.Context;
import android.util.AttributeSet;

import com.fenlerel.office.ui.drawing.CommandFactory;
import com.fenlerel.office.ui.drawing.DrawingView;

public class FreehandDrawView extends DrawingView
{
	public FreehandDrawView(Context context)
	{
		super(context);
	}

	public FreehandDrawView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FreehandDrawView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * One factory is created with each view and returned by every getCommandFactory call.
	 */
	FreehandCommandFactory commandFactory = new FreehandCommandFactory();
	
	public CommandFactory getCommandFactory()
	{
		return commandFactory;
	}
}
