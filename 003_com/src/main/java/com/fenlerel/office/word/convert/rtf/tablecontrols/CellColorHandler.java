/*
 * Looks up a color-table index through the converter's getColor and stores the result as a cell
 * property under the id fixed at construction, which the registry sets to 515 or 516.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;

public class CellColorHandler extends AbstractControlHandler
{
    protected RtfDocumentConverter colorMap;
    protected int propertyId;

    public CellColorHandler(TableSink sink, RtfDocumentConverter colorMap, int propertyId)
    {
        super(sink);
        this.colorMap = colorMap;
        this.propertyId = propertyId;
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        if (value != null)
        {
            ColorProperty color = colorMap.getColor(value.intValue());
            // A missing parameter, or an index for which getColor returns null, sets nothing, so
            // no property reaches the sink.
            if (color != null)
                sink.setCellProperty(propertyId, color);
        }
    }
}
