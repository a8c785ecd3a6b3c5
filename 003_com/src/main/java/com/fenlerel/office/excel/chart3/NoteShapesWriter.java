/*
 * Builds the VML drawing part that holds one hidden comment box for each note of a sheet. The
 * constructor takes the sheet and its index from the node and derives the shape id prefix once.
 * writeXml then emits the shape layout, one shared shape type and a shape for each note, in that
 * order, and every shape refers back to that shape type through the same prefix. Note positions
 * are computed from the sheet's sizes, scaled by a text measurement that is cached on first use.
 */
package com.fenlerel.office.excel.chart3;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.IOException;

import org.apache.poi.hssf.usermodel.aj;

public class NoteShapesWriter extends PartWriter {

    private aj _sheet = null;
    private int sheetIndex = 0;
    private String shapeIdPrefix = null;
    /**
     * Holds -1 until getCharWidth first measures the digit, so the Paint object is built at most
     * once per writer.
     */
    private int charWidth = -1;
    
    // constructor
    public NoteShapesWriter(ExportContext _helper, VmlDrawingNode _node) {

        super(_helper);

        _sheet = _node.getSheet();
        sheetIndex = _node.getIndex();
        // Must run after sheetIndex is set, because the prefix depends on it; writeNote and
        // writeShapeType both reuse the result.
        shapeIdPrefix = buildShapeIdPrefix();
    }

    private String buildShapeIdPrefix() {

        String index = new String() + sheetIndex;

        // Left-pads the index with zeros to four digits, so sheetIndex 3 gives _x0003; an index of
        // five or more digits is kept unpadded.
        for(int i = index.length(); i < 4; i++) {
            index = "0" + index;
        }

        return "_x" + index;
    }

    /** 
     * Returns half the width of the digit '0' in the default typeface,
     * used for column width scaling.
     */
    private int getCharWidth() {

        if(charWidth == -1) {

            Paint paint = new Paint();

            paint.setShader(null);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(20.0f);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);

            float result = paint.measureText("0");

            // Rounds to the nearest whole value before halving: a measurement of 11.1 becomes 11
            // and then 5.
            charWidth = (int)(result + 0.5);
            charWidth = charWidth >> 1;
        }

        return charWidth;
    }

    // writes data specific for each note.
    private void writeNote(XmlWriter _writer, int _index, 
            org.apache.poi.hssf.usermodel.p _note) throws IOException {

        if(_note != null) {

            // Ids start at (sheetIndex + 1) * 1024 + 1, inside the block written as idmap data;
            // for sheet 0 and the third note this is 1024 + 3 = 1027, giving _x0000_s1027. Ids
            // stay inside the sheet's block of 1024 only while _index is below 1023.
            int shapeId = (sheetIndex + 1) * 1024 + _index + 1;

            String id = shapeIdPrefix + "_s" + shapeId;
            String type = "#" + shapeIdPrefix + "_t202";
            int x = getColumnLeft(_note.aVU());
            int y = getRowTop(_note.getRow());

            String style = new String() + "position:absolute;\n";
            style += "  margin-left:" + x;
            style += "pt;margin-top:" + y;
            // Size and stacking are the same for every note; only the two margins depend on the
            // note's position.
            style += "pt;width:96pt;height:55.5pt;";
            style += "z-index:1;\n  visibility:hidden";

            _writer.startElement("shape", "v");

            _writer.addAttribute("id", null, id);
            _writer.addAttribute("type", null, type);
            _writer.addAttribute("style", null, style);
            _writer.addAttribute("fillcolor", null, "#ffffe1");
            _writer.addAttribute("insetmode", "o", "auto");
            
            _writer.closeStartTag();

            _writer.startElement("fill", "v");
            _writer.addAttribute("color2", null, "#ffffe1");
            _writer.endEmptyElement();

            _writer.startElement("shadow", "v");
            _writer.addAttribute("on", null, "t");
            _writer.addAttribute("color", null, "black");
            _writer.addAttribute("obscured", null, "t");
            _writer.endEmptyElement();

            _writer.startElement("path", "v");
            _writer.addAttribute("connecttype", "o", "none");
            _writer.endEmptyElement();

            _writer.startElement("textbox", "v");
            _writer.addAttribute("style", null, "mso-direction-alt:auto");
            _writer.closeStartTag();

            _writer.startElement("div", null);
            _writer.addAttribute("style", null, "text-align:left");
            _writer.endEmptyElement();

            // Closes textbox; the div above is written as an empty element, so the box carries no
            // text.
            _writer.endElement();

            _writer.startElement("ClientData", "x");
            _writer.addAttribute("ObjectType", null, "Note");
            _writer.closeStartTag();

            _writer.startElement("MoveWithCells", "x");
            _writer.endEmptyElement();

            _writer.startElement("SizeWithCells", "x");
            _writer.endEmptyElement();

            _writer.startElement("Anchor", "x");
            _writer.closeStartTag();

            String anchor = new String();
            // With 2 passed as the column and row 5, the anchor reads 3, 15, 5, 0, 5, 15, 9, 4.
            anchor += (_note.aVU() + 1) + ", 15, ";
            anchor += _note.getRow() + ", 0, ";
            anchor += (_note.aVU() + 3) + ", 15, ";
            anchor += (_note.getRow() + 4) + ", 4";

            _writer.writeText(anchor);

            _writer.endElement();

            _writer.startElement("AutoFill", "x");
            _writer.closeStartTag();
            _writer.writeText("False");
            _writer.endElement();

            _writer.startElement("Row", "x");
            _writer.closeStartTag();
            _writer.writeLong(_note.getRow());
            _writer.endElement();

            _writer.startElement("Column", "x");
            _writer.closeStartTag();
            _writer.writeLong(_note.aVU());
            _writer.endElement();

            // These two closes end ClientData and then shape, balancing the start tags opened
            // earlier in this method.
            _writer.endElement();
            _writer.endElement();
        }
    }

    private int getColumnWidth(int _column, boolean _widthHeader) {

        org.apache.poi.hssf.usermodel.af row = _sheet.FJ(_column);
        int width;

        if(row != null) {

            // A null entry falls back to the sheet-wide value from _sheet.aSw(); when _widthHeader
            // is set and bcz() is true, the size counts as zero.
            if(_widthHeader && row.bcz()) {
                width = 0;
            } else {
                width = (int)row.bcv();
            }
        } else {
            width = (int)_sheet.aSw();
        }

        return width;
    }

    private int getColumnLeft(int _column) {

        int result = 0;

        // The loop is inclusive, so the note's own column is added too; with a sum of 4096 and a
        // char width of 5, (20480 + 128) / 256 = 80, and the fixed 10 gives a margin of 90pt.
        for(int i = 0; i <= _column; i++) {

            result += _sheet.h(i, true);
        }

        result = (result * getCharWidth() + 128) / 256;
        result += 10;

        return result;
    }

    private int getRowTop(int _row) {

        int result = 0;
        boolean widthHeader = true;

        // Sums getColumnWidth for each index before _row, then divides by 20 with truncation;
        // three entries of 300 give 900 / 20 = 45.
        for(int i = 0; i < _row; i++) {

            result += getColumnWidth(i, widthHeader);
        }

        result = result / 20;

        return result;
    }

    // writes xml header content.
    private void writeShapeLayout(XmlWriter _writer) throws IOException {

        _writer.startElement("shapelayout", "o");
        _writer.addAttribute("ext", "v", "edit");

        _writer.closeStartTag();

        // writes shapelayout's child element
        _writer.startElement("idmap", "o");
        _writer.addAttribute("ext", "v", "edit");
        // The data value is the id block of this drawing's shapes, sheetIndex + 1.
        _writer.addLongAttribute("data", null, sheetIndex + 1);
        _writer.endEmptyElement();

        _writer.endElement();
    }

    // writes a default shapetype settings for the first header element.
    private void writeShapeType(XmlWriter _writer) throws IOException {

        _writer.startElement("shapetype", "v");

        // shape id
        String idPrefix = shapeIdPrefix + "_t202";
        _writer.addAttribute("id", null, idPrefix);

        _writer.addAttribute("coordsize", null, "21600,21600");
        _writer.addAttribute("spt", "o", "202");
        _writer.addAttribute("path", null, "m,l,21600r21600,l21600,xe");

        _writer.closeStartTag();

        _writer.startElement("stroke", "v");
        _writer.addAttribute("joinstyle", null, "miter");
        _writer.endEmptyElement();

        _writer.startElement("path", "v");
        _writer.addAttribute("gradientshapeok", null, "t");
        _writer.addAttribute("connecttype", "o", "rect");
        _writer.endEmptyElement();

        _writer.endElement();
    }

    // writes shape element for each note.
    private void writeShapes(XmlWriter _writer) throws IOException {

        if(_sheet != null) {

            // A null sheet produces no shapes, but writeXml still writes the layout and shape
            // type.
            int size = _sheet.blZ();

            for(int i = 0; i < size; i++) {
                writeNote(_writer, i, _sheet.gc(i));
            }
        }
    }

    // writes a main xml method
    @Override
    void writeXml(XmlWriter _writer) throws IOException {

        _writer.startElement("xml", null);

        // declare namespaces
        _writer.declareNamespace("urn:schemas-microsoft-com:vml", "v");
        _writer.declareNamespace("urn:schemas-microsoft-com:office:office", "o");
        _writer.declareNamespace("urn:schemas-microsoft-com:office:excel", "x");

        _writer.closeStartTag();

        writeShapeLayout(_writer);
        // The shape type must come before the shapes, whose type attribute points to its id
        // #prefix_t202.
        writeShapeType(_writer);
        writeShapes(_writer);

        _writer.endElement();
    }
}
