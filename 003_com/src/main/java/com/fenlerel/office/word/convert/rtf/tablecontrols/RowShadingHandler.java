/*
 * Row counterpart of CellShadingHandler: maps a shading amount to a ShadingPatterns.patterns entry
 * and stores it as row property 1016.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.controlwords.ShadingPatterns;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

public class RowShadingHandler extends AbstractControlHandler
{
    public RowShadingHandler(TableSink sink)
    {
        super(sink);
    }

    @Override
    public void handle(String control, Long value, DecoderState state)
    {
        if (value != null)
        {
            int i = value.intValue();
            // shading is given in hundredths of a percent, mapped in steps of 2.5%
            if (i >= 0 && i <= 10000)
                sink.setRowProperty(1016, IntProperty.valueOf(ShadingPatterns.patterns[i / 250]));
        }
    }
}
