package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.word.documentModel.graphics.Group;

/**
 * Receives a finished VML group (with its nested shapes) from ShapeHandler.
 */
public interface ShapeContainer
{
    void addGroup(Group group);
}
