/*
 * Parses a whole table into one TableLayout2. startElement opens the table with startTable, and
 * the table-properties, grid and row handlers created once in the constructor fill it. endElement
 * builds the result and adds it to the slide context. The model and its handlers are reused for
 * every table this instance parses.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.TableLayout2;
import com.fenlerel.office.powerpoint.formats.loader.ShapeBuilder;
import com.fenlerel.office.powerpoint.formats.loader.SlideContext;

import java.util.HashMap;

import org.apache.poi.hslf.model.al;
import org.xml.sax.Attributes;

/***************************************
 * <p> Title: TableParser </p>
 * <p> Description: Parses a table and adds the built table to the slide </p>
 **************************************/
public class TableParser extends MappedElementHandler {

    public TableParser(ShapeBuilder target) {
        super("tbl");
        tableTarget = target;
        tableModel = new TableLayout2();
        HashMap<String, Object> children = new HashMap<String, Object>();
        children.put("tblPr", new TableStylePropsParser(tableModel));
        children.put("tblGrid", new TableGridParser(tableModel));
        children.put("tr", new TableRowParser(tableModel));
        childHandlers.put(-1000, children);
    }

    protected void endElement(BaseOoxmlHandler pxlr) {
        super.endElement(pxlr);
        // build takes the same ShapeBuilder passed to startTable. The state must be a
        // SlideContext, or the cast throws ClassCastException.
        al table = tableModel.build(tableTarget);
        ((SlideContext)pxlr.getState()).addTable(table);
    }

    public void startElement(String who, Attributes attlist, BaseOoxmlHandler context) {
        // Opened before super so the model is ready before any child handler writes to it.
        tableModel.startTable(tableTarget);
        super.startElement(who, attlist, context);
    }

    ShapeBuilder      tableTarget;
    TableLayout2    tableModel;
}
