/*
 * Box account that keeps an access token alongside the inherited name and is serialized with it;
 * its type "net.box" makes it equal only to accounts of that type with the same name.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.fenlerel.office.AppResources;

public class BoxNetAccount extends BaseAccount {

    private static final long serialVersionUID = 1L;

    private String _token;

    public BoxNetAccount(String name, String token) {
        super(name);

        // Checked only when Java assertions are enabled.
        assert (token != null);

        _token = token;
    }

    public String getToken() {
        return _token;
    }

    @Override
    public String getType() {
        return "net.box";
    }

    @Override
    public Drawable getIcon(Context context) {
        return context.getResources().getDrawable(AppResources.AppDrawables.box_icon);
    }

    @Override
    public String getEntryName() {
        return "Box";
    }

    @Override
    public int getTitleResId() {
        return AppResources.AppStrings.box_title;
    }
}
