/*
 * Treats a covered cell like a normal table cell, including taking its slot in the shared
 * TableState, but adds no child handlers of its own.
 */
package com.fenlerel.office.word.convert.odt.elements;

public class CoveredTableCellHandler extends TableCellHandler
{
    public CoveredTableCellHandler(String name, TableState tableState)
    {
        super(name, tableState);
    }
    
    @Override
    protected void registerChildHandlers()
    {
    }
}
