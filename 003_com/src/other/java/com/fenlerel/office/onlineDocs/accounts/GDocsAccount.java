/*
 * Google Drive account identified by type "com.google" and its name; its two token fields are
 * serialized with the account, and the icon and title come from app resources.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fenlerel.office.AppResources;

public class GDocsAccount extends BaseAccount {

    private static final long serialVersionUID = 1L;

    protected String _docsAuthToken;
    protected String _spreadsheetAuthToken;

    public GDocsAccount(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "com.google";
    }

    @Override
    public Drawable getIcon(Context context) {
        return context.getResources().getDrawable(AppResources.AppDrawables.gdrive_icon);
    }

    @Override
    public String getEntryName() {
        return "Google Drive";
    }

    @Override
    public int getTitleResId() {
        return AppResources.AppStrings.gdrive_title;
    }
}
