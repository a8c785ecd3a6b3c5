/*
 * Reads a table cell's properties into the BorderedShapeBuilder given at construction. The start
 * tag supplies the four margins and the vertical anchor. Child elements go through the rule table:
 * each of the four border lines passes through a LineHandler into a BorderLineSetter that stores
 * it under its index, and each fill kind goes to its own fill parser. All of these write into the
 * same builder, and TableCellParser creates a new instance for each cell.
 */
package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ListState;
import com.fenlerel.office.OOXML.drawing.model.LineStyle;
import com.fenlerel.office.OOXML.drawing.model.XmlContextSource;
import com.fenlerel.office.OOXML.drawing.model.XmlParseContext;
import com.fenlerel.office.OOXML.drawing.shape.fill.BlipFillParser;
import com.fenlerel.office.OOXML.drawing.shape.fill.GradientFillParser;
import com.fenlerel.office.OOXML.drawing.shape.fill.NoFillParser;
import com.fenlerel.office.OOXML.drawing.shape.fill.PatternFillParser;
import com.fenlerel.office.OOXML.drawing.shape.fill.SolidFillParser;
import com.fenlerel.office.powerpoint.formats.loader.BorderedShapeBuilder;

import org.xml.sax.Attributes;

/***************************************
 * <p> Title: CellPropertiesParser </p>
 * <p> Description: Parses the properties of a table cell: margins, anchor, borders and fill </p>
 **************************************/
public class CellPropertiesParser extends MappedElementHandler {

    /**
     * The builder is stored before the rule table is built because the fill parsers take cellProps
     * at construction and would otherwise receive null.
     */
    public CellPropertiesParser(BorderedShapeBuilder cell) {
        super("tcPr");
        this.cellProps = cell;
        // border indexes: 0 = left, 1 = right, 2 = top, 3 = bottom
        ElementRule[] elements = {
            new ElementRule(-1000, "lnL", new LineHandler(new BorderLineSetter(0))),
            new ElementRule(-1000, "lnR", new LineHandler(new BorderLineSetter(1))),
            new ElementRule(-1000, "lnT", new LineHandler(new BorderLineSetter(2))),
            new ElementRule(-1000, "lnB", new LineHandler(new BorderLineSetter(3))),
            new ElementRule(-1000, "noFill", new NoFillParser(cellProps)),
            new ElementRule(-1000, "solidFill", new SolidFillParser(cellProps)),
            new ElementRule(-1000, "gradFill", new GradientFillParser(cellProps)),
            new ElementRule(-1000, "blipFill", new BlipFillParser(cellProps)),
            new ElementRule(-1000, "pattFill", new PatternFillParser(cellProps))
        };
        childElements = elements;
    }

    @Override
    public void startElement(String itemName, Attributes atts, BaseOoxmlHandler ctx) {
        // Each margin is parsed as a plain integer with no unit conversion, and an absent one
        // becomes -1. A non-integer value throws NumberFormatException.
        String marLstr = getAttribute(atts, "marL", ctx);
        int marL = marLstr!=null ? Integer.parseInt(marLstr) : -1;
        String marRstr = getAttribute(atts, "marR", ctx);
        int marR = marRstr!=null ? Integer.parseInt(marRstr) : -1;
        String marTstr = getAttribute(atts, "marT", ctx);
        int marT = marTstr!=null ? Integer.parseInt(marTstr) : -1;
        String marBstr = getAttribute(atts, "marB", ctx);
        int marB = marBstr!=null ? Integer.parseInt(marBstr) : -1;
        // setMargins takes left, top, right, bottom, which is not the order of the reads above:
        // marL=91440 with no marT gives setMargins(91440, -1, ...).
        cellProps.setMargins(marL, marT, marR, marB);
        ListState state = cellProps.getTextState();
        // The anchor already on the cell's text state is the default, so a missing anchor
        // attribute leaves it unchanged.
        int vert = state.getVerticalAnchor();
        String vertStr = getAttribute(atts, "anchor", ctx);
        if (vertStr!=null) {
            // Maps t to 0, ctr to 1 and b to 2; any other string matches none of the tests and
            // keeps the default.
            if (vertStr.equals("t"))
                vert = 0;
            if (vertStr.equals("ctr"))
                vert = 1;
            else if (vertStr.equals("b"))
                vert = 2;
        }
        state.setVerticalAnchor(vert);
        super.startElement(itemName, atts, ctx);
    }

    /**
     * Builder for the single cell being parsed, shared by the fill parsers and by every
     * BorderLineSetter.
     */
    BorderedShapeBuilder    cellProps;

    /**
     * Binds one border index to the enclosing parser's builder, so the LineHandler delivers a
     * parsed line without knowing which side of the cell it belongs to.
     */
    class BorderLineSetter implements BorderLineTarget
    {
        int borderIndex;
        public BorderLineSetter(int i) {
            borderIndex = i;
        }

        public void setBorder(LineStyle line) {
            cellProps.setBorderStyle(borderIndex, line);
        }

        public XmlParseContext getCellProps() {
            return CellPropertiesParser.this.cellProps.getDrawingContext();
        }

        /**
         * Border lines are read against the cell's drawing context, the same object getCellProps
         * returns.
         */
        @Override
        public XmlContextSource getBorderProps() {
            return getCellProps();
        }

    }
}
