/*
 * Reports the table layout from a tblLayout element's type attribute to a weakly held listener; if
 * the listener has been collected, nothing is reported.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TableLayoutHandler extends ElementHandler
{
    public static interface TableLayoutListener
    {
        void setTableLayout(IntProperty value);
    }

    protected WeakReference<TableLayoutListener> lref;

    public TableLayoutHandler(TableLayoutListener listener)
    {
        super("tblLayout");

        lref = new WeakReference<TableLayoutListener>(listener);
    }

    public void startElement(String tagName, Attributes attrs, BaseOoxmlHandler handler)
        throws OOXMLException
    {
        super.startElement(tagName, attrs, handler);

        TableLayoutListener listener = lref.get();

        if (listener != null)
        {
            // A missing type attribute and any value other than fixed both give 0.
            String type = getAttribute(attrs, "type", handler);

            // 1 is a fixed layout, 0 an autofit one
            if (type != null && type.compareTo("fixed") == 0)
                listener.setTableLayout(IntProperty.valueOf(1));
            else
                listener.setTableLayout(IntProperty.valueOf(0));
        }
    }
}
