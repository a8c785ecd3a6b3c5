package com.fenlerel.office.powerpoint.formats.shapes;

import com.fenlerel.office.OOXML.shape.api.text.TextStyle;
import com.fenlerel.office.OOXML.theme.TableCellStyle;
import com.fenlerel.office.OOXML.theme.Segment;

import org.apache.poi.hslf.b.ak;
import org.apache.poi.hslf.b.al;
import org.apache.poi.hslf.b.n;
import org.apache.poi.hslf.b.w;

public class TableCellBuilder extends ShapeConverter {

    TableCellStyle parent;
    ak factory;
    /**
     * There are eight slots, filled by setAttr, and buildTiming reads only slots 0 to 3. An index
     * outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    public Segment[] attrs = new Segment[8];
    int level = 1;

    private n createNodeWith(Segment line) {
        n lineShape = factory.aKE();
        applyBorderStyle(lineShape, line);
        return lineShape;
    }

    /**
     * The builder's own entry wins, then the parent's; otherwise the result is null.
     */
    private Segment getEffectiveAttr(int attr) {
        if (attrs[attr] != null) {
            return attrs[attr];
        }
        if (parent != null && parent.borders[attr] != null) {
            return parent.borders[attr];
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
        return buildTiming(showContext);
    }

    /**
     * This must be called before buildTiming whenever any line is present, since every line node
     * is created by the factory.
     */
    public void setContext(TableCellStyle parent, ak tableFactory) {
        this.parent = parent;
        factory = tableFactory;
    }

    public void setAttr(int index, Segment line) {
        attrs[index] = line;
    }

    public al buildTiming(SlideShowContext showContext) {
        // Fill is inherited from the parent only when none was set on this builder.
        if (fill == null && parent != null) {
            fill = parent.fill;
        }
        originX = 21;
        al table = (al) super.convertShape(showContext);
        Segment attr;

        attr = getEffectiveAttr(0);
        if (attr != null) {
            table.a(createNodeWith(attr));
        }

        attr = getEffectiveAttr(1);
        if (attr != null) {
            table.b(createNodeWith(attr));
        }

        attr = getEffectiveAttr(2);
        if (attr != null) {
            table.c(createNodeWith(attr));
        }

        attr = getEffectiveAttr(3);
        if (attr != null) {
            table.d(createNodeWith(attr));
        }

        return table;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
