/*
 * Stores a cell padding as a WidthProperty of type 2 built from the narrowed parameter, under the
 * id chosen by the registry (504 to 507).
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

public class CellPaddingHandler extends AbstractControlHandler
{
    protected int propertyId;

    public CellPaddingHandler(TableSink sink, int propertyId)
    {
        super(sink);
        this.propertyId = propertyId;
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        // A control without a parameter sets nothing.
        if (value != null)
            sink.setCellProperty(propertyId, new WidthProperty(2, value.intValue()));
    }


}
