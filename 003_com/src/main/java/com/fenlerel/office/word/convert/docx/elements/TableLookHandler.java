/*
 * Reads a tblLook element's val attribute as a hexadecimal number and passes it to the listener
 * through setLook on every start. The value 0 is used whenever val is missing, empty or not valid
 * hex.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TableLookHandler extends ElementHandler
{
    public static interface TableLookListener
    {
        void setLook(int value);
    }

    protected WeakReference<TableLookListener> lref;

    public TableLookHandler(TableLookListener listener)
    {
        super("tblLook");

        assert listener != null;
        lref = new WeakReference<TableLookListener>(listener);
    }

    public void startElement(String tagName, Attributes attrs, BaseOoxmlHandler handler)
        throws OOXMLException
    {
        super.startElement(tagName, attrs, handler);

        String v = getAttribute(attrs, "val", handler);
        int val = 0;

        if (v != null && v.length() != 0)
        {
            try
            {
                // For example, "04A0" gives 1184. On a parse failure the exception is swallowed
                // and val keeps its initial 0, so "zz" reports 0.
                val = Integer.parseInt(v, 16);
            }
            catch (Exception e)
            {
            }

            TableLookListener listener = lref.get();
            listener.setLook(val);
        }
        else
        {
            TableLookListener listener = lref.get();
            listener.setLook(0);
        }
    }

    /**
     * Only delegates to the base class; no state is kept between start and end.
     */
    protected void endElement(BaseOoxmlHandler handler)
        throws OOXMLException
    {
        super.endElement(handler);
    }
}
