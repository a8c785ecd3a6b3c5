/*
 * Persists printers with a fileCount of 1. During load, it drops any printer whose account
 * AccountUtils.hasAccount no longer reports for the context.
 */
package com.fenlerel.gcp.storage;

import android.content.Context;

import com.fenlerel.gcp.model.impl.Printer;
import com.fenlerel.office.onlineDocs.AccountUtils;

public class PrinterList extends PersistentList<Printer>
{
    public PrinterList(Context context, String fileName)
    {
        super(context, fileName, 1);
    }

    protected boolean addIfAccessible(Printer p)
    {
        if (AccountUtils.hasAccount(context, p.getAccount()))
            return super.add(p);
        return false;
    }

    @Override
    protected boolean add(Printer p)
    {
        return addIfAccessible(p);
    }

    public Printer findById(String id)
    {
    	// Linear scan that returns the first printer with an equal id, or null; id must not be
    	// null.
    	for (Printer p : _list)
    		if (id.equals(p.getId()))
    			return p;
    	
    	return null;
    }
}
