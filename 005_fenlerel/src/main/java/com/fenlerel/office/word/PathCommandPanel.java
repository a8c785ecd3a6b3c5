/*
 * Toolbar panel backed by a PathCommand.PathCommandFactory created with the panel;
 * getCommandFactory returns that one instance on every call.
 */
package com.fenlerel.office.word;

import android.content.Context;

import com.fenlerel.office.ui.toolbar.CommandFactory;
import com.fenlerel.office.ui.toolbar.ToolbarBase;
import com.fenlerel.office.word.documentModel.properties.graphics.PathCommand;

public class PathCommandPanel extends ToolbarBase
{
	PathCommand.PathCommandFactory commandFactory = new PathCommand.PathCommandFactory();

	public PathCommandPanel(Context context)
	{
		super(context);
	}

	@Override
	public CommandFactory getCommandFactory()
	{
		return commandFactory;
	}
}
