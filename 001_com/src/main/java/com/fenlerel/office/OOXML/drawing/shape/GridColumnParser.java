/*
 * Appends one column width to the table model for each grid column element, converting the w
 * attribute with UnitConverter.convertEmu.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.TableLayout2;
import com.fenlerel.office.util.UnitConverter;

import org.xml.sax.Attributes;

/***************************************
 * <p> Title: GridColumnParser </p>
 * <p> Description: Parses grid columns of a table </p>
 **************************************/
public class GridColumnParser extends ElementHandler {

    public GridColumnParser(TableLayout2 table) {
        super(-1000, "gridCol");
        tableModel = table;
    }

    @Override
    public void startElement(String itemName, Attributes atts, BaseOoxmlHandler ctx) {
        // A column without w adds nothing, so the model can hold fewer widths than there are grid
        // columns. A non-integer w throws NumberFormatException.
        String wstr = atts.getValue("w");
        if (wstr!=null) {
            int w = Integer.parseInt(wstr);
            w = UnitConverter.convertEmu(w);
            tableModel.addColumnWidth(w);
        }
        super.startElement(itemName, atts, ctx);
    }

    TableLayout2    tableModel;
}
