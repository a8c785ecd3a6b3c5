/*
 * Reads the table properties element. Its six boolean attributes switch on the model's first and
 * last row, first and last column, and row and column banding options. The tableStyleId child is
 * routed through a ValueElementHandler to StyleIdHandler, which stores the id as the table style.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.AttributeElementParser;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ValueElementHandler;
import com.fenlerel.office.OOXML.drawing.TableLayout2;

import org.xml.sax.Attributes;

/***************************************
 * <p> Title: TableStylePropsParser </p>
 * <p> Description: Parses the table properties: style id and row/column flags </p>
 **************************************/
public class TableStylePropsParser extends AttributeElementParser {

    public TableStylePropsParser(TableLayout2 model) {
        // StyleIdHandler keeps its own reference to the model, so it does not depend on the field
        // assigned after super returns.
        super(-1000, "tableStyleId", new ValueElementHandler(-1000, "tableStyleId", new StyleIdHandler(model)));
        tableModel = model;
    }

    @Override
    public void startElement(String who, Attributes attList, BaseOoxmlHandler context) {
        // Each flag is only ever set to true here. An absent attribute, or one that parses as
        // false, leaves the model's current value, so nothing in this class clears a flag once it
        // is set.
        String firstRow = attList.getValue("firstRow");
        if (firstRow!=null && com.fenlerel.office.OOXML.values.ValueParser.parseBoolean(firstRow))
            tableModel.setFirstRow(true);
        String lastRow = attList.getValue("lastRow");
        if (lastRow!=null && com.fenlerel.office.OOXML.values.ValueParser.parseBoolean(lastRow))
            tableModel.setLastRow(true);
        String firstCol = attList.getValue("firstCol");
        if (firstCol!=null && com.fenlerel.office.OOXML.values.ValueParser.parseBoolean(firstCol))
            tableModel.setFirstCol(true);
        String lastCol = attList.getValue("lastCol");
        if (lastCol!=null && com.fenlerel.office.OOXML.values.ValueParser.parseBoolean(lastCol))
            tableModel.setLastCol(true);
        String bandRow = attList.getValue("bandRow");
        if (bandRow!=null && com.fenlerel.office.OOXML.values.ValueParser.parseBoolean(bandRow))
            tableModel.setBandRow(true);
        String bandCol = attList.getValue("bandCol");
        if (bandCol!=null && com.fenlerel.office.OOXML.values.ValueParser.parseBoolean(bandCol))
            tableModel.setBandCol(true);
        super.startElement(who, attList, context);
    }

    /**
     * Connects the value of the tableStyleId element to TableLayout2.setTableStyle.
     */
    static class StyleIdHandler implements ValueElementHandler.ValueListener
    {
        public StyleIdHandler(TableLayout2 model) {
            tableModel = model;
        }

        public void onStyleId(String id) {
            tableModel.setTableStyle(id);
        }

        TableLayout2    tableModel;
    }

    TableLayout2    tableModel;
}
