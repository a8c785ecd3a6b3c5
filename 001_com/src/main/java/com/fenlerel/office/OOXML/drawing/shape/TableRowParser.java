/*
 * Adds a row to the table model at each row start tag and lets TableCellParser add that row's
 * cells. When the row ends, the model recomputes its column count from what was added.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.TableLayout2;
import com.fenlerel.office.util.UnitConverter;

import java.util.HashMap;

import org.xml.sax.Attributes;

/***************************************
 * <p> Title: TableRowParser </p>
 * <p> Description: Parses a table row and its cells </p>
 **************************************/
public class TableRowParser extends MappedElementHandler {

    public TableRowParser(TableLayout2 table) {
        super("tr");
        tableModel = table;
        HashMap<String, Object> children = new HashMap<String, Object>();
        children.put("tc", new TableCellParser(tableModel));
        childHandlers.put(-1000, children);
    }

    @Override
    public void startElement(String who, Attributes attlist, BaseOoxmlHandler ctx) {
        String hstr = attlist.getValue("h");
        // A missing h gives a height of 0. A present h is converted with UnitConverter.convertEmu,
        // and a non-integer h throws NumberFormatException.
        int h = 0;
        if (hstr!=null) {
            h = Integer.parseInt(hstr);
            h = UnitConverter.convertEmu(h);
        }
        tableModel.addRow(h);
        super.startElement(who, attlist, ctx);
    }

    @Override
    protected void endElement(BaseOoxmlHandler pxlr) {
        super.endElement(pxlr);
        // Runs after super, when every cell of the row is already in the model.
        tableModel.updateColumnCount();
    }

    TableLayout2    tableModel;
}
