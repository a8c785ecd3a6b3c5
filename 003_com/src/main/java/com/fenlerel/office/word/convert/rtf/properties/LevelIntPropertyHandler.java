/*
 * Passes the control's parameter, as an int, to the level sink under the property id fixed at
 * construction.
 */
package com.fenlerel.office.word.convert.rtf.properties;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.ControlWordHandler;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

/**
 * Stores the control's parameter as a list level property; a bare control is ignored.
 */
public class LevelIntPropertyHandler implements ControlWordHandler
{
    private LevelPropertySink target;
    private int propertyId;

    public LevelIntPropertyHandler(LevelPropertySink target, int propertyId)
    {
        this.target = target;
        this.propertyId = propertyId;
    }

    @Override
    public void handle(String controlName, Long parameter, DecoderState state)
    {
        if (parameter != null)
            target.setLevelProperty(propertyId, IntProperty.valueOf(parameter.intValue()));
    }
}
