/*
 * Makes a nested MenuBuilder tied to the parent entry that opens it; the package-private
 * constructor is called by MenuBuilder.addSubMenu. getItem returns that parent entry. The header
 * and icon setters store nothing and return this, so calling setIcon here leaves the parent
 * entry's icon unchanged.
 */
package com.fenlerel.android.ui.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public class SubMenuBuilder extends MenuBuilder implements SubMenu
{
	MenuItemImpl menuItem;
	
	SubMenuBuilder(Context context, MenuItemImpl menuItem)
	{
		super(context);
		this.menuItem = menuItem;
	}

	@Override
	public void clearHeader()
	{	
	}

	@Override
	public MenuItem getItem()
	{
		return menuItem;
	}

	@Override
	public SubMenu setHeaderIcon(int iconRes)
	{
		return this;
	}

	@Override
	public SubMenu setHeaderIcon(Drawable icon)
	{
		return this;
	}

	@Override
	public SubMenu setHeaderTitle(int titleRes)
	{
		return this;
	}

	@Override
	public SubMenu setHeaderTitle(CharSequence title)
	{
		return this;
	}

	@Override
	public SubMenu setHeaderView(View view)
	{
		return this;
	}

	@Override
	public SubMenu setIcon(int iconRes)
	{
		return this;
	}

	@Override
	public SubMenu setIcon(Drawable icon)
	{
		return this;
	}
}
