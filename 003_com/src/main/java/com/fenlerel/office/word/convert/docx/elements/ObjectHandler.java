package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.word.convert.docx.DocxWriterContext;

/**
 * Handles an embedded object element (w:object): its VML shapes are read as those of a pict
 * element.
 */
public class ObjectHandler extends PictHandler
{
    public ObjectHandler(InlineContentListener drawingTarget, DocxWriterContext ctx)
    {
        super("object", drawingTarget, ctx);
    }
}
