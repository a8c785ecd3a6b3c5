/*
 * Holds the mutable state of one table during conversion: collected element properties, the
 * current table and row properties, row and cell depths, nesting level and rows written. All
 * fields are public and are set by callers.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;

import java.util.ArrayList;

public class TableState
{
    public ArrayList<ElementProperties> properties;
    public ElementProperties _tableProps;
    public ElementProperties _rowProps;
    public int rowDepth;
    public int cellDepth;
    public int nestingLevel;
    /** The rows of the table written so far. */
    public int rowsWritten;

    public TableState()
    {
        properties = new ArrayList<ElementProperties>();
    }

    public void clearProperties()
    {
        properties.clear();
    }

    public void addProperties(ElementProperties props)
    {
        properties.add(props);
    }
}
