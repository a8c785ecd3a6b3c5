/*
 * Account entry for an account registered with the system, shown in the list as Google Drive with
 * the Google icon and type string. The type is whatever the caller passes in, and isSystemAccount
 * always reports true.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fenlerel.office.AppResources.DrawableIds;
import com.fenlerel.office.AppResources.StringIds;

public class SystemAccount extends BaseAccount {

	private static final long serialVersionUID = 1l;

	private String _type;

	public SystemAccount(String name, String type) {
		super(name);

		_type = type;

	}

	@Override
	public boolean isSystemAccount() {
		return true;
	}

	@Override
	public String getType() {
		return _type;
	}

	@Override
	public String getEntryName() {
		return "Google Drive";
	}

	@Override
	public int getEntryType() {
		return StringIds.google_account_type;
	}

    @Override
    public Drawable getIcon(final Context context) {
        return context.getResources().getDrawable(DrawableIds.google);
    }

}
