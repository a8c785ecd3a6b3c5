package com.fenlerel.office.word.convert.docx.values;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.OOXML.values.ValueHandler;

/**
 * A leaf element whose val attribute is a number; the listener gets a null property when the
 * element has no value.
 */
public class IntValueHandler extends ValueHandler
{
    public interface IntValueListener
    {
        void onIntValue(IntegerProperty prop) throws OOXMLException;
    }

    protected IntValueListener listener;

    public IntValueHandler(String name, IntValueListener listener)
    {
        super(name, null);
        this.listener = listener;
    }

    @Override
    protected void onValue(String v) throws OOXMLException
    {
        if (listener != null)
            listener.onIntValue(new IntegerProperty(v));
    }
}
