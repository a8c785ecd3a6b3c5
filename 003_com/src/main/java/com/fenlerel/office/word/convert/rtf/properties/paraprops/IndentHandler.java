package com.fenlerel.office.word.convert.rtf.properties.paraprops;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.ControlWordHandler;
import com.fenlerel.office.word.convert.rtf.handlers.paragraph.ParagraphSink;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

/**
 * Stores the control's parameter (in twips) as a paragraph property, e.g. li as 200 and fi as
 * 202; a bare control is ignored.
 */
public class IndentHandler implements ControlWordHandler
{
    private ParagraphSink target;
    private int propertyId;

    public IndentHandler(ParagraphSink target, int propertyId)
    {
        this.target = target;
        this.propertyId = propertyId;
    }

    @Override
    public void handle(String controlName, Long parameter, DecoderState state)
    {
        if (parameter != null)
            target.setParagraphProperty(propertyId, IntProperty.valueOf(parameter.intValue()));
    }
}
