/*
 * Base for stored online-storage accounts. Each subclass supplies a type string and its display
 * data. The name given at construction, together with that type, decides equality, the hash and
 * the URI-style string form used to address files in the account.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.Serializable;

public abstract class BaseAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String _name;

    protected BaseAccount(String name) {
        assert (name != null);
        _name = name;
    }

    public abstract String getType();

    public abstract String getEntryName();

    public abstract int getEntryType();

    public Drawable getIcon(Context context) {
        return null;
    }

    public String getName() {
        return _name;
    }

    public boolean isSystemAccount() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof BaseAccount))
            return false;

        BaseAccount acc = (BaseAccount) o;

        if (!getType().equals(acc.getType()))
            return false;

        if (!_name.equals(acc._name))
            return false;

        return true;
    }

    @Override
    public String toString() {
        return "account://" + Uri.encode(getType()) + '/'
                + Uri.encode(_name) + '/';
    }

    @Override
    public int hashCode() {
        return _name.hashCode()
                ^ getType().hashCode();
    }
}
