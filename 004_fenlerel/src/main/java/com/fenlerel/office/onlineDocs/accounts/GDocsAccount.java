/*
 * Describes a Google Drive account entry with the fixed type "com.google", a display name and an
 * icon. It stores two auth tokens, one for documents and one for spreadsheets, which setTokens
 * sets together and separate getters read. setName lets the account's name be changed after
 * construction.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fenlerel.office.AppResources;

public class GDocsAccount extends BaseAccount
{

	@Override
	public String getType()
	{
		return "com.google";
	}
	
	@Override
	public String getEntryName()
	{
		return "Google Drive";
	}

	@Override
	public int getEntryType()
	{
		return AppResources.StringIds.google_account_type;
	}
	
	public static final String GDOCS_TITLE = "Google Drive";
	private static final long serialVersionUID = 1L;

	protected String _docsAuthToken;
	protected String _spreadsheetAuthToken;

	public GDocsAccount(String name)
	{
		super(name);
	}

	public void setName(String name)
	{
		this._name = name;
	}
	
	@Override
	public Drawable getIcon(Context context)
	{	
		return context.getResources().getDrawable(AppResources.DrawableIds.google);
	}
	
	public void setTokens(String docsToken, String spreadsheetToken)
	{
		_docsAuthToken = docsToken;
		_spreadsheetAuthToken = spreadsheetToken;
	}	
	
	public String getDocsAuthToken()
	{
		return _docsAuthToken;
	}
	
	public String getSpreadsheetAuthToken()
	{
		return _spreadsheetAuthToken;
	}
}
