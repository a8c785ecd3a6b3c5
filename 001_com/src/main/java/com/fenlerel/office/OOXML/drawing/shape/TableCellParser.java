/*
 * Builds one BorderedShapeBuilder per table cell and adds it to the shared table model when the
 * cell ends. For a normal cell, startElement creates the builder and installs fresh text-body and
 * cell-property handlers bound to it. For a cell with a true hMerge, the handlers are removed, no
 * builder is made and nothing is added.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.TableLayout2;
import com.fenlerel.office.powerpoint.formats.SlideShowState;
import com.fenlerel.office.powerpoint.formats.loader.BorderedShapeBuilder;

import java.util.HashMap;

import org.xml.sax.Attributes;

/***************************************
 * <p> Title: TableCellParser </p>
 * <p> Description: Parses a table cell and adds it to the table model </p>
 **************************************/
public class TableCellParser extends MappedElementHandler {

    public TableCellParser(TableLayout2 model) {
        super("tc");
        this.tableModel = model;
    }

    @Override
    public void startElement(String who, Attributes attlist, BaseOoxmlHandler context) {
        SlideShowState state = (SlideShowState)context.getState();
        String hMerge = attlist.getValue("hMerge");
        // Merged cells should be ignored
        if (hMerge!=null && com.fenlerel.office.OOXML.values.ValueParser.parseBoolean(hMerge)) {
            // Clearing removes the previous cell's handlers, so they cannot write into a builder
            // that was already added to the table.
            childHandlers.clear();
        } else {
            cell = new BorderedShapeBuilder();
            cell.setBase(state.getXmlContext(), state);
            // When gridSpan is present, the parsed count is the cell's column span; without it
            // the span stays 1.
            String gridSpan = attlist.getValue("gridSpan");
            if (gridSpan!=null) {
                int colSpan = Integer.parseInt(gridSpan);
                cell.setColumnSpan(colSpan);
            }
            // New handlers are made for each cell because each one is bound to that cell's
            // builder.
            HashMap<String, Object> children = new HashMap<String, Object>();
            children.put("txBody", new com.fenlerel.office.OOXML.drawing.shape.text.BodyHandler(cell.getTextState()));
            children.put("tcPr", new CellPropertiesParser(cell));
            childHandlers.put(-1000, children);
            cell.setInTable(true);
            cell.setCellShapeType(208);
        }
        super.startElement(who, attlist, context);
    }

    @Override
    protected void endElement(BaseOoxmlHandler pxlr) {
        super.endElement(pxlr);
        // cell is null for a merged cell. It is reset after adding so that a following merged cell
        // cannot add this builder a second time.
        if (cell!=null) {
            tableModel.addCell(cell);
            cell = null;
        }
    }

    TableLayout2    tableModel;
    BorderedShapeBuilder   cell;
}
