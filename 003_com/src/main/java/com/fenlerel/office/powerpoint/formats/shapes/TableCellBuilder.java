/*
 * Builds a table cell shape on top of ShapeConverter. When the cell has no fill of its own it
 * takes the fill of the parent TableCellStyle, and it uses the parent's text style as its override
 * style. It then gets up to four border lines. Each border slot falls back from the cell's own
 * LineStyle to the parent's, and each line shape is made by the factory and styled with
 * applyBorderStyle.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import com.fenlerel.office.OOXML.shape.api.text.TextStyle;
import com.fenlerel.office.OOXML.theme.TableCellStyle;
import com.fenlerel.office.OOXML.theme.LineStyle;

import org.apache.poi.hslf.b.ak;
import org.apache.poi.hslf.b.al;
import org.apache.poi.hslf.b.n;
import org.apache.poi.hslf.b.w;

public class TableCellBuilder extends ShapeConverter {

    TableCellStyle parent;
    ak factory;
    /**
     * There are eight slots, filled by setBorder, and buildCell reads only slots 0 to 3. An index
     * outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    public LineStyle[] borders = new LineStyle[8];
    /**
     * Starts at 1 and changes only through setLevel.
     */
    int level = 1;

    private n createLine(LineStyle line) {
        n lineShape = factory.aKE();
        applyBorderStyle(lineShape, line);
        return lineShape;
    }

    /**
     * A cell's own border wins over the parent's. For example, slot 2 unset here but set on the
     * parent gives the parent's line, and slot 2 unset on both gives null, so no line is added.
     */
    private LineStyle getEffectiveBorder(int index) {
        if (borders[index] != null) {
            return borders[index];
        }
        if (parent != null && parent.borders[index] != null) {
            return parent.borders[index];
        }
        return null;
    }

    @Override
    protected TextStyle getOverrideStyle() {
        return parent != null ? parent.textStyle : null;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public w convertShape(SlideShowContext showContext) {
        return buildCell(showContext);
    }

    /**
     * This must be called before buildCell whenever any line is present, since every line node
     * is created by the factory.
     */
    public void setContext(TableCellStyle parent, ak tableFactory) {
        this.parent = parent;
        factory = tableFactory;
    }

    public void setBorder(int index, LineStyle line) {
        borders[index] = line;
    }

    public al buildCell(SlideShowContext showContext) {
        // The inherited fill is written into the field, so it stays in place after this call.
        if (fill == null && parent != null) {
            fill = parent.fill;
        }
        originX = 21;
        al table = (al) super.convertShape(showContext);
        LineStyle border;

        // Slots 0, 1, 2 and 3 go to a, b, c and d of the cell, and each line is a new factory
        // shape.
        border = getEffectiveBorder(0);
        if (border != null) {
            table.a(createLine(border));
        }

        border = getEffectiveBorder(1);
        if (border != null) {
            table.b(createLine(border));
        }

        border = getEffectiveBorder(2);
        if (border != null) {
            table.c(createLine(border));
        }

        border = getEffectiveBorder(3);
        if (border != null) {
            table.d(createLine(border));
        }

        return table;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
