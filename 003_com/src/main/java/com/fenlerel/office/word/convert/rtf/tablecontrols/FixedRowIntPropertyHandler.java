/*
 * Row counterpart of FixedIntPropertyHandler: writes a constant row property whatever the
 * parameter is, reusing only the constructor and propertyId of IntPropertyGlobalHandler and
 * replacing its handle entirely.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

public class FixedRowIntPropertyHandler extends IntPropertyGlobalHandler
{
    protected int _value;

    public FixedRowIntPropertyHandler(TableSink sink, int propertyId, int value)
    {
        super(sink, propertyId);
        _value = value;
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        sink.setRowProperty(propertyId, IntProperty.valueOf(_value));
    }

}
