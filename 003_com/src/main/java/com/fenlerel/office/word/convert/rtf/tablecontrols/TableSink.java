/*
 * Receives every table event the handlers in this package decode. Structural calls start a row
 * definition, end cells and rows (plain and nested) and mark table content, while setters take the
 * nesting level and row, cell and table values. Property ids are plain ints chosen by the
 * registry.
 */
package com.fenlerel.office.word.convert.rtf.tablecontrols;

import com.fenlerel.office.word.documentModel.properties.Property;

public interface TableSink
{
    public void startRowDefinition();

    public void endRow();

    public void endNestedRow();

    public void markInTable();

    public void setCellProperty(int property, Property value);

    public void setRowProperty(int property, Property value);

    public void setTableProperty(int propertyId, Property property);

    public void setNestingLevel(int level);

    public void setRowAlignment(int alignment);

    public void setRowHeight(int height);

    public void endCell();

    public void endNestedCell();
    
    public void setCellWidth(int width);

    public void setCellWidthType(int type);

    public void setCellBoundary(int cellBoundary);

    public void setRowWidth(int width);

    public void setRowWidthType(int type);

    public void setTableIndent(int indent);

    public void setTableIndentType(int type);

    public void setRowAutofit(int autofit);
}
