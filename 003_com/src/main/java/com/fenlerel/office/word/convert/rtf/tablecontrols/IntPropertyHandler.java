/*
 * Cell-level twin of IntPropertyGlobalHandler: the narrowed parameter becomes an IntProperty cell
 * property under the constructor's id, and a missing parameter sets nothing.
 * FixedIntPropertyHandler extends it.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

public class IntPropertyHandler extends AbstractControlHandler
{
    protected int propertyId;

    public IntPropertyHandler(TableSink sink, int propertyId)
    {
        super(sink);
        this.propertyId = propertyId;
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        if (value != null)
            sink.setCellProperty(propertyId, IntProperty.valueOf(value.intValue()));
    }
}
