package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

public class RowSpacingHandler extends AbstractControlHandler
{
    protected int propertyId;

    public RowSpacingHandler(TableSink sink, int propertyId)
    {
        super(sink);
        this.propertyId = propertyId;
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        // A missing parameter sets nothing. Values are wrapped as WidthProperty type 2, the same
        // type that cell padding uses; the spacing and padding ids are table properties.
        if (value != null)
            sink.setTableProperty(propertyId, new WidthProperty(2, value.intValue()));
    }

}
