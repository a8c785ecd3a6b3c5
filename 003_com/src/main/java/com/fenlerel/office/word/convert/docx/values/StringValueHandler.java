package com.fenlerel.office.word.convert.docx.values;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.properties.StringProperty2;
import com.fenlerel.office.OOXML.values.ValueHandler;

/**
 * A leaf element whose val attribute is a string; the listener gets a null property when the
 * element has no value.
 */
public class StringValueHandler extends ValueHandler
{
    public interface StringValueListener
    {
        void onStringValue(StringProperty2 prop) throws OOXMLException;
    }

    protected StringValueListener listener;

    public StringValueHandler(String name, StringValueListener listener)
    {
        super(name, null);
        this.listener = listener;
    }

    @Override
    protected void onValue(String v) throws OOXMLException
    {
        if (listener != null)
            listener.onStringValue(new StringProperty2(v));
    }
}
