/*
 * Stores a boolean cell property under the id given at construction; the registry uses 502 for
 * clFitText.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;

/**
 * Set the 'fit text' value for the current table cell.
 */
public class CellFitTextHandler extends AbstractControlHandler
{
    private int propertyId;

    public CellFitTextHandler(TableSink sink, int propertyId)
    {
        super(sink);
        this.propertyId = propertyId;
    }

    @Override
    public void handle(String control, final Long value, DecoderState state)
    {
        // Only an explicit 0 gives false. No parameter, or any other number such as 1 or -5, gives
        // true, so the bare control word switches the flag on.
        if ((value!= null) && (value.intValue() == 0))
        {
            sink.setCellProperty(propertyId, BooleanProperty.falseValue);
        }
        else
            sink.setCellProperty(propertyId, BooleanProperty.trueValue);
    }
}
