/*
 * Collects the properties of one table cell into a CellProperties object and passes it to a
 * listener when the cell's property element closes. startElement creates the object. The child
 * handlers registered in the constructor each parse one child element and call back either into
 * this class or into one of its nested scoped handlers, and each callback stores a value under a
 * numeric key. endElement hands the finished object on. Every setter writes into the object made
 * by the latest startElement, so none of them may run before it.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementRule;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.OOXML.properties.StringProperty2;
import com.fenlerel.office.word.convert.docx.DocxIdResolver;
import com.fenlerel.office.word.convert.docx.values.IntValueHandler;
import com.fenlerel.office.word.convert.docx.handlers.ScopedHandler;
import com.fenlerel.office.word.convert.docx.values.StringValueHandler;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TableCellPropertiesHandler extends SequentialElementHandler implements CnfStyleHandler.CnfStyleListener, ShadingParser.ShadingSink, TableWidthHandler.WidthListener, BorderHandler.BorderListener
{
    protected CellProperties cellProperties;
    protected CellMarginHandler cellMarginHandler;
    protected WeakReference<DocxIdResolver> idResolver;
    /**
     * Both references are weak; whoever builds this handler must keep the listener and resolver
     * alive for as long as cells are parsed, or get() returns null and the next callback throws
     * NullPointerException.
     */
    protected WeakReference<TableCellPropertiesListener> listener;

    public interface TableCellPropertiesListener
    {
        void onCellProperties(CellProperties cellProperties);
    }

    static class VerticalMergeHandler extends ScopedHandler<TableCellPropertiesHandler> implements StringValueHandler.StringValueListener
    {
        public VerticalMergeHandler(TableCellPropertiesHandler parent) {
            super(parent);
        }

        @Override
        public void onStringValue(StringProperty2 property) {
            IntProperty value;
            // An absent value or "continue" stores 1 under key 519; any other value, for example
            // "restart", stores 0.
            if (!property.isNull() && property.getValue().compareTo("continue") != 0) {
                value = IntProperty.valueOf(0);
            } else {
                value = IntProperty.valueOf(1);
            }
            this.parent.get().cellProperties.setProperty(519, value);
        }
    }

    static class VerticalAlignHandler extends ScopedHandler<TableCellPropertiesHandler> implements StringValueHandler.StringValueListener
    {
        public VerticalAlignHandler(TableCellPropertiesHandler parent) {
            super(parent);
        }

        @Override
        public void onStringValue(StringProperty2 property) throws OOXMLException {
            // A vAlign without a value aborts the parse with OOXMLException; an unrecognised value
            // only trips the assertion and stores nothing.
            if (property.isNull()) {
                throw new OOXMLException();
            }
            String alignValue = property.getValue();
            int v = 0;
            if (alignValue.compareTo("top") == 0) {
                v = 0;
            } else if (alignValue.compareTo("center") == 0) {
                v = 1;
            } else if (alignValue.compareTo("both") == 0) {
                v = 2;
            } else if (alignValue.compareTo("bottom") == 0) {
                v = 3;
            } else {
                assert false;
                return;
            }
            TableCellPropertiesHandler sink = this.parent.get();
            IntProperty value = IntProperty.valueOf(v);
            sink.cellProperties.setProperty(514, value);
        }
    }

    static class GridSpanHandler extends ScopedHandler<TableCellPropertiesHandler> implements IntValueHandler.IntValueListener
    {
        public GridSpanHandler(TableCellPropertiesHandler parent) {
            super(parent);
        }

        @Override
        public void onIntValue(IntegerProperty property) {
            IntProperty value;
            // The parsed integer is copied into the document model's IntProperty, so a gridSpan of
            // 3 is stored as 3 under key 501.
            value = IntProperty.valueOf(property.getValue().intValue());
            this.parent.get().cellProperties.setProperty(501, value);
        }
    }

    /**
     * Receives the widths of the tcMar children through CellBordersHandler and picks the key from
     * the side name: a "left" margin goes to 506. Other names store nothing once the assertion is
     * passed.
     */
    static class CellMarginHandler extends ScopedHandler<TableCellPropertiesHandler> implements TableWidthHandler.WidthListener
    {
        public CellMarginHandler(TableCellPropertiesHandler parent) {
            super(parent);
        }

        @Override
        public void onWidth(WidthProperty width, String elementName) {
            int key;
            if (elementName.compareTo("top") == 0) {
                key = 504;
            } else if (elementName.compareTo("bottom") == 0) {
                key = 505;
            } else if (elementName.compareTo("left") == 0) {
                key = 506;
            } else if (elementName.compareTo("right") == 0) {
                key = 507;
            } else {
                assert false;
                return;
            }
            this.parent.get().cellProperties.setProperty(key, width);
        }
    }

    public TableCellPropertiesHandler(TableCellPropertiesListener listener, DocxIdResolver idResolver) {
        super("tcPr");
        assert idResolver != null;
        this.idResolver = new WeakReference<>(idResolver);
        assert idResolver != listener;
        this.listener = new WeakReference<>(listener);
        this.cellMarginHandler = new CellMarginHandler(this);
        // Each rule pairs a child element name with the handler that parses it. tcW is routed to
        // this object's own onWidth, while tcMar goes through the separate cellMarginHandler, so
        // margin widths get per-side keys instead of the single cell width key. The tcBorders and
        // shd parsers receive the resolver's host, read once here, so idResolver must be non-null
        // at construction.
        this.rules = new ElementRule[]{new ElementRule("cnfStyle", new CnfStyleHandler(this)), new ElementRule("tcW", new TableWidthHandler(this, "tcW")), new ElementRule("gridSpan", new IntValueHandler("gridSpan", new GridSpanHandler(this))), new ElementRule("vMerge", new StringValueHandler("vMerge", new VerticalMergeHandler(this))), new ElementRule("tcBorders", new TableBordersHandler(this, idResolver.getHost())), new ElementRule("shd", new ShadingParser(this, idResolver.getHost())), new ElementRule("tcMar", new CellBordersHandler(this.cellMarginHandler, "tcMar")), new ElementRule("vAlign", new StringValueHandler("vAlign", new VerticalAlignHandler(this)))};
    }

    @Override
    public void setColor4(ColorProperty color) {
        this.cellProperties.setProperty(515, color);
    }

    @Override
    public void onWidth(WidthProperty width, String elementName) {
        // Only the tcW rule passes this object to a TableWidthHandler, so elementName is not
        // consulted and every call stores the cell width under key 503.
        this.cellProperties.setProperty(503, width);
    }

    @Override
    public void addBorder(String name, BorderProperty border) {
        int key;
        // Maps the eight border names to keys 508 to 513, 520 and 521; for example insideV goes to
        // 513. Unknown names store nothing.
        if (name.compareTo("top") == 0) {
            key = 508;
        } else if (name.compareTo("bottom") == 0) {
            key = 509;
        } else if (name.compareTo("left") == 0) {
            key = 510;
        } else if (name.compareTo("right") == 0) {
            key = 511;
        } else if (name.compareTo("insideH") == 0) {
            key = 512;
        } else if (name.compareTo("insideV") == 0) {
            key = 513;
        } else if (name.compareTo("tl2br") == 0) {
            key = 520;
        } else if (name.compareTo("tr2bl") == 0) {
            key = 521;
        } else {
            assert false;
            return;
        }
        this.cellProperties.setProperty(key, border);
    }

    @Override
    public void startElement(String elementName, Attributes atts, BaseOoxmlHandler parser) throws OOXMLException {
        super.startElement(elementName, atts, parser);
        // A new object for each tcPr, so values from the previous cell never carry over; it exists
        // before any child element of this cell is parsed.
        this.cellProperties = new CellProperties();
    }

    @Override
    protected void endElement(BaseOoxmlHandler parser) {
        // Hands over the object itself; the next start tag replaces the field rather than clearing
        // it, so the listener may keep what it receives.
        this.listener.get().onCellProperties(this.cellProperties);
    }

    @Override
    public void setThemeFill(ColorProperty color) {
        this.cellProperties.setProperty(516, color);
    }

    @Override
    public void setPattern(IntProperty pattern) {
        this.cellProperties.setProperty(517, pattern);
    }

    @Override
    public void setCnfStyle(int cnfStyle) {
        // The cnfStyle bits arrive as a plain int and are wrapped in an IntProperty under 518.
        this.cellProperties.setProperty(518, IntProperty.valueOf(cnfStyle));
    }
}
