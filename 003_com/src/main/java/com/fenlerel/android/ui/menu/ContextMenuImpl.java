/*
 * Provides a ContextMenu over MenuBuilder's item list in which every header method does nothing.
 * The setHeader methods return this so that chained calls keep working, but no title, icon or view
 * is stored.
 */
package com.fenlerel.android.ui.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.View;

public class ContextMenuImpl extends MenuBuilder implements ContextMenu
{
	public ContextMenuImpl(Context context)
	{
		super(context);
	}
	
	@Override
	public void clearHeader()
	{	
	}

	@Override
	public ContextMenu setHeaderIcon(int iconRes)
	{
		return this;
	}

	@Override
	public ContextMenu setHeaderIcon(Drawable icon)
	{
		return this;
	}

	@Override
	public ContextMenu setHeaderTitle(int titleRes)
	{
		return this;
	}

	@Override
	public ContextMenu setHeaderTitle(CharSequence title)
	{
		return this;
	}

	@Override
	public ContextMenu setHeaderView(View view)
	{
		return this;
	}
}
