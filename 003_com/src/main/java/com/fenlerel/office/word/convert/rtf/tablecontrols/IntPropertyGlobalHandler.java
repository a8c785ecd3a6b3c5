/*
 * Stores the narrowed parameter as an IntProperty row property under the id given at construction;
 * a control without a parameter sets nothing. FixedRowIntPropertyHandler extends it and replaces
 * handle with a constant.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

public class IntPropertyGlobalHandler extends AbstractControlHandler
{
    protected int propertyId;

    public IntPropertyGlobalHandler(TableSink sink, int propertyId)
    {
        super(sink);
        this.propertyId = propertyId;
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        if (value != null)
            sink.setRowProperty(propertyId, IntProperty.valueOf(value.intValue()));
    }
}
