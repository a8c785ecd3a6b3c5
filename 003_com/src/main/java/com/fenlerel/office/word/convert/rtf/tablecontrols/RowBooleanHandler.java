/*
 * Stores a boolean row property under the constructor's id; the registry uses 1100 and
 * TableRowProperties.HEADER_ROW.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;

/**
 * Sets the flag for current table row.
 */
public class RowBooleanHandler extends AbstractControlHandler
{
    private int propertyId;

    public RowBooleanHandler(TableSink sink, int propertyId)
    {
        super(sink);
        this.propertyId = propertyId;
    }

    @Override
    public void handle(String control, final Long value, DecoderState state)
    {
        // Only an explicit 0 gives false; a missing parameter or any nonzero number gives true, so
        // a bare control word sets the flag.
        if ((value!= null) && (value.intValue() == 0))
        {
            sink.setRowProperty(propertyId, BooleanProperty.falseValue);
        }
        else
            sink.setRowProperty(propertyId, BooleanProperty.trueValue);
    }
}
