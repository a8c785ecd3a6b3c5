package com.fenlerel.office.word.convert.docx.values;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.properties.BooleanProperty2;
import com.fenlerel.office.OOXML.values.ValueHandler;

/**
 * A leaf on/off element (b, hidden, cantSplit...); with no val attribute the property is null
 * and holds true, as an element written without a value turns the setting on.
 */
public class BooleanValueHandler extends ValueHandler
{
    public interface BooleanValueListener
    {
        void onBooleanValue(BooleanProperty2 prop) throws OOXMLException;
    }

    protected BooleanValueListener listener;

    public BooleanValueHandler(String name, BooleanValueListener listener)
    {
        super(name, null);
        this.listener = listener;
    }

    @Override
    protected void onValue(String v) throws OOXMLException
    {
        if (listener != null)
        {
            BooleanProperty2 prop = new BooleanProperty2();
            prop.parseString(v);
            listener.onBooleanValue(prop);
        }
    }
}
