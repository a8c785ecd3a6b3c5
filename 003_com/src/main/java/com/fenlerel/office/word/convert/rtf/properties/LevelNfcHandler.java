package com.fenlerel.office.word.convert.rtf.properties;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.ControlWordHandler;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

/**
 * levelnfc: the number format of a list level (property 902). RTF writes "no number" as 255, the
 * model keeps it as 60, as the RTF writer maps it back.
 */
public class LevelNfcHandler implements ControlWordHandler
{
    private LevelPropertySink target;

    public LevelNfcHandler(LevelPropertySink target)
    {
        this.target = target;
    }

    @Override
    public void handle(String controlName, Long parameter, DecoderState state)
    {
        if (parameter != null)
        {
            int format = parameter.intValue();
            if (format == 255)
                format = 60;
            target.setLevelProperty(902, IntProperty.valueOf(format));
        }
    }
}
