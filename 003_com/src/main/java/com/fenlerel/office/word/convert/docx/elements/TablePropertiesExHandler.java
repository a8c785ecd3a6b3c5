/*
 * Builds a TableProperties object for a table-level property element, tblPrEx by default, and
 * passes it to a listener when that element ends. The constructor registers one handler per known
 * child. Width children are routed through three small scoped handlers, so the cell spacing, the
 * indent and the per-side default cell margins each land under their own key. The table width,
 * borders, shading, justification, layout and look call back into this class directly.
 * startElement must run before any child callback, since every setter writes into the object it
 * creates.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.word.convert.docx.DocxIdResolver;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TablePropertiesExHandler extends SequentialElementHandler implements JustificationHandler.JustificationListener, ShadingParser.ShadingSink, TableLayoutHandler.TableLayoutListener, TableLookHandler.TableLookListener, TableWidthHandler.WidthListener, BorderHandler.BorderListener
{
    /**
     * Separate listener objects let several TableWidthHandler children share the onWidth signature
     * while writing different keys.
     */
    protected CellSpacingWidthHandler cellSpacingHandler;
    protected TableCellMarginHandler cellMarginHandler;
    protected WeakReference<DocxIdResolver> idResolver;
    protected WeakReference<TablePropertiesListener> listener;
    protected TableProperties tableProperties;
    protected IndentWidthHandler indentHandler;

    public interface TablePropertiesListener
    {
        void onTableProperties(TableProperties tableProperties);
    }

    static class TableCellMarginHandler extends ScopedHandler<TablePropertiesExHandler> implements TableWidthHandler.WidthListener
    {
        public TableCellMarginHandler(TablePropertiesExHandler parent) {
            super(parent);
        }

        @Override
        public void onWidth(WidthProperty width, String elementName) {
            // Per-side default cell margins from tblCellMar go to keys 1003 to 1006; "right", for
            // instance, goes to 1006.
            int key;
            if (elementName.compareTo("top") == 0) {
                key = 1003;
            } else if (elementName.compareTo("bottom") == 0) {
                key = 1004;
            } else if (elementName.compareTo("left") == 0) {
                key = 1005;
            } else if (elementName.compareTo("right") == 0) {
                key = 1006;
            } else {
                assert false;
                return;
            }
            this.parent.get().tableProperties.setProperty(key, width);
        }
    }

    static class CellSpacingWidthHandler extends ScopedHandler<TablePropertiesExHandler> implements TableWidthHandler.WidthListener
    {
        public CellSpacingWidthHandler(TablePropertiesExHandler parent) {
            super(parent);
        }

        @Override
        public void onWidth(WidthProperty width, String elementName) {
            // tblCellSpacing carries one width, stored under 1001 whatever the element name.
            this.parent.get().tableProperties.setProperty(1001, width);
        }
    }

    static class IndentWidthHandler extends ScopedHandler<TablePropertiesExHandler> implements TableWidthHandler.WidthListener
    {
        public IndentWidthHandler(TablePropertiesExHandler parent) {
            super(parent);
        }

        @Override
        public void onWidth(WidthProperty width, String elementName) {
            // tblInd is stored under 1002 whatever the element name.
            this.parent.get().tableProperties.setProperty(1002, width);
        }
    }

    public TablePropertiesExHandler(TablePropertiesListener listener, DocxIdResolver idResolver) {
        // The two-argument form reads tblPrEx. TablePropertiesHandler uses the three-argument form
        // with tblPr and reuses every rule built there.
        this("tblPrEx", listener, idResolver);
        assert listener != null;
    }

    public TablePropertiesExHandler(String elementName, TablePropertiesListener listener, DocxIdResolver idResolver) {
        super(elementName);
        assert listener != null;
        this.listener = new WeakReference<>(listener);
        assert idResolver != null;
        this.idResolver = new WeakReference<>(idResolver);
        this.cellSpacingHandler = new CellSpacingWidthHandler(this);
        this.indentHandler = new IndentWidthHandler(this);
        this.cellMarginHandler = new TableCellMarginHandler(this);
        // The host is read through the weak reference assigned just above, so the resolver must be
        // non-null here. tblW is the only rule wired to this object's own onWidth.
        this.rules = new ElementRule[]{new ElementRule("tblW", new TableWidthHandler(this)), new ElementRule("jc", new JustificationHandler(this)), new ElementRule("tblCellSpacing", new TableWidthHandler(this.cellSpacingHandler)), new ElementRule("tblInd", new TableWidthHandler(this.indentHandler)), new ElementRule("tblBorders", new TableBordersHandler(this, this.idResolver.get().getHost())), new ElementRule("shd", new ShadingParser(this, this.idResolver.get().getHost())), new ElementRule("tblLayout", new TableLayoutHandler(this)), new ElementRule("tblCellMar", new CellBordersHandler(this.cellMarginHandler, "tblCellMar")), new ElementRule("tblLook", new TableLookHandler(this))};
    }

    @Override
    public void setColor4(ColorProperty color) {
        this.tableProperties.setProperty(1014, color);
    }

    @Override
    public void onWidth(WidthProperty width, String elementName) {
        // Reached only from the tblW rule; stores the table width under 1000.
        this.tableProperties.setProperty(1000, width);
    }

    @Override
    public void addBorder(String name, BorderProperty border) {
        // Six names map to 1007 to 1012; any other border name is ignored without an assertion.
        if (name.compareTo("top") == 0) {
            this.tableProperties.setProperty(1007, border);
        } else if (name.compareTo("bottom") == 0) {
            this.tableProperties.setProperty(1008, border);
        } else if (name.compareTo("left") == 0) {
            this.tableProperties.setProperty(1009, border);
        } else if (name.compareTo("right") == 0) {
            this.tableProperties.setProperty(1010, border);
        } else if (name.compareTo("insideH") == 0) {
            this.tableProperties.setProperty(1011, border);
        } else if (name.compareTo("insideV") == 0) {
            this.tableProperties.setProperty(1012, border);
        }
    }

    @Override
    public void startElement(String elementName, Attributes atts, BaseOoxmlHandler parser) throws OOXMLException {
        super.startElement(elementName, atts, parser);
        // A fresh TableProperties for each element, so nothing leaks from the previous one.
        this.tableProperties = new TableProperties();
    }

    @Override
    protected void endElement(BaseOoxmlHandler parser) {
        // Passes the object built since the matching start tag; the listener may keep it, since
        // the next start tag replaces the field.
        this.listener.get().onTableProperties(this.tableProperties);
    }

    @Override
    public void setThemeFill(ColorProperty color) {
        this.tableProperties.setProperty(1015, color);
    }

    @Override
    public void setJustification(IntProperty justification) {
        this.tableProperties.setProperty(1013, justification);
    }

    @Override
    public void setPattern(IntProperty pattern) {
        this.tableProperties.setProperty(1016, pattern);
    }

    @Override
    public void setTableLayout(IntProperty tableLayout) {
        this.tableProperties.setProperty(1018, tableLayout);
    }

    @Override
    public void setLook(int look) {
        // The tblLook bits arrive as a plain int and are wrapped under 1019.
        this.tableProperties.setProperty(1019, IntProperty.valueOf(look));
    }
}
