/*
 * Describes a Box account entry with the fixed type "net.box", the display name "Box", and an icon
 * and type string from AppResources; its only constructor is protected and passes a null name to
 * the base class.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fenlerel.office.AppResources;

public class BoxNetAccount extends BaseAccount
{
	@Override
	public String getType()
	{
		return "net.box";
	}
	
	private static final long serialVersionUID = 1L;
	private String _token;
	
	@Override
	public String getEntryName()
	{
		return "Box";
	}

	@Override
	public Drawable getIcon(Context context)
	{
		return context.getResources().getDrawable(AppResources.DrawableIds.box);
	}	
	
	@Override
	public int getEntryType()
	{
		return AppResources.StringIds.box_type;
	}
	
	protected BoxNetAccount()
	{
		super(null);
	}
}
