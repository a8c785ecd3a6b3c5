/*
 * Callbacks through which run-level element handlers report content; BreakHandler,
 * AnnotationRefHandler and CommentReferenceHandler each call one of these methods per element they
 * meet.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.word.documentModel.graphics.GraphicElement;

public interface RunListener {
    void addCommentReference(String id);

    void addGraphic(GraphicElement graphicElement);

    void onAnnotationRef();

    void onColumnBreak();

    void onFieldBegin();

    void onFieldEnd();

    void onLineBreak();

    void onPageBreak();

    void onTabChar();

    void setBooleanOption(String name, boolean value);

    void setBooleanProperty(String name, boolean value);

    void setIntProperty(String name, int value);
}
