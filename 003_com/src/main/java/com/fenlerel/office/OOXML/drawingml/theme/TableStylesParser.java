/*
 * Parses one table-styles entry of a zip package through a stack of parse states. StyleListState
 * makes a TableStyle for each tblStyle with a styleId. StyleState routes known part names and
 * tblBg, PartState reads tcStyle and tcTxStyle, and TextStyleState fills the part's TextStyle.
 * Each state writes into objects its parent created and already attached, so results land in
 * tableStyles as parsing proceeds. The theme from the constructor is both the parser's consumer
 * and the source of scheme colors and font names. Call parse before getTableStyles, because the
 * map is empty until then.
 */
package com.fenlerel.office.OOXML.drawingml.theme;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.NamespaceMapping;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.ZipReaderBase;
import com.fenlerel.office.OOXML.shape.api.text.TextStyle;
import com.fenlerel.office.OOXML.shape.base.FillRefHandler;
import com.fenlerel.office.OOXML.shape.handlers.ColorElementHandler;
import com.fenlerel.office.OOXML.shape.theme.TableStyle;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.FillHandler;
import com.fenlerel.office.OOXML.theme.FillStyle;
import com.fenlerel.office.OOXML.theme.TableCellStyle;
import com.fenlerel.office.OOXML.theme.LineStyle;
import com.fenlerel.office.OOXML.theme.TcStyle;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.util.optionalProperties.OptionalBool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the table styles part (a:tblStyleLst) of a presentation into table styles by their id
 * (a:tblStyle styleId): for each part (wholeTbl, band1H, firstRow...) the text style of
 * tcTxStyle (bold, italic, font, color) and the borders and fill of tcStyle, and the fill behind
 * the table (tblBg). Colors and style references resolve in the presentation's theme.
 */
public class TableStylesParser extends ZipReaderBase {
    /**
     * DrawingML main is id -1, which createRootNamespace looks up, and relationships is -200. The
     * last mapping has a null URI, as setNamespaces requires.
     */
    protected static final NamespaceMapping[] namespaces = { new NamespaceMapping("http://schemas.openxmlformats.org/drawingml/2006/main", -1), new NamespaceMapping("http://schemas.openxmlformats.org/officeDocument/2006/relationships", -200), new NamespaceMapping(null, 0) };

    protected ThemeBase theme;
    /**
     * Keyed by styleId. A later tblStyle with an id already present replaces the earlier entry,
     * and repeated parse calls add to the same map.
     */
    protected Map<String, TableStyle> tableStyles = new HashMap<String, TableStyle>();

    public TableStylesParser(ZipFile zipFile, ThemeBase theme) {
        super(zipFile, theme);
        this.theme = theme;
        setNamespaces(namespaces);
    }

    /**
     * fileName is the entry path inside the zip, and openEntry throws OOXMLStreamMissing when it
     * is absent. parseStream closes the stream even when parsing fails, and no progress listener
     * is given.
     */
    public void parse(String fileName) throws IOException, ParserConfigurationException, SAXException
    {
        parseStream(openEntry(fileName), null);
    }

    public Map<String, TableStyle> getTableStyles()
    {
        // The field itself is returned, so the caller sees any entries added by later parse calls.
        return tableStyles;
    }

    @Override
    public Namespace createRootNamespace()
    {
        return getNamespace(-1);
    }

    @Override
    public ParseState createRootState()
    {
        return new StyleListState();
    }

    /**
     * Text after the last colon, for example "a:tblStyle" gives "tblStyle". A name without a colon
     * comes back whole, because lastIndexOf returns -1.
     */
    static String plainName(String qname) {
        return qname.substring(qname.lastIndexOf(':') + 1);
    }

    /** a:tblStyleLst: its table styles. */
    class StyleListState extends ParseState {
        @Override
        public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
            String id = attrs.getValue("styleId");
            // A tblStyle without a styleId is skipped with its subtree, since it has no key to be
            // stored under.
            if (plainName(qname).equals("tblStyle") && id != null) {
                TableStyle style = new TableStyle();
                // The style is put in the map before its children are read, so it stays there even
                // if parsing fails partway through.
                tableStyles.put(id, style);
                startChild(new StyleState(style), parser, qname, attrs);
            } else {
                parser.redirectToSkip();
            }
        }
    }

    /** a:tblStyle: its background and parts. */
    class StyleState extends ParseState {
        TableStyle style;

        StyleState(TableStyle style) {
            this.style = style;
        }

        @Override
        public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
            String name = plainName(qname);
            // tblBg is checked only when getPartIndex returns -1 for the name.
            int part = TableStyle.getPartIndex(name);
            if (part != -1) {
                TableCellStyle settings = new TableCellStyle();
                // The new settings object is attached first, and PartState then fills it in place.
                style.setTableStyleCellStyle(part, settings);
                startChild(new PartState(settings), parser, qname, attrs);
            } else if (name.equals("tblBg")) {
                startChild(new BackgroundState(style), parser, qname, attrs);
            } else {
                parser.redirectToSkip();
            }
        }
    }

    /** a:tblBg: the fill behind the table. */
    class BackgroundState extends ParseState implements com.fenlerel.office.OOXML.drawingml.handlers.fill.FillListener {
        TableStyle style;

        BackgroundState(TableStyle style) {
            this.style = style;
        }

        @Override
        public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
            String name = plainName(qname);
            if (name.equals("fill")) {
                // Both handlers get this state as their listener, with the theme as their BoxHost.
                startChild(new FillHandler(this), parser, qname, attrs);
            } else if (name.equals("fillRef")) {
                startChild(new FillRefHandler(this), parser, qname, attrs);
            } else {
                parser.redirectToSkip();
            }
        }

        @Override
        public void applyFill(FillStyle fill) {
            style.setBackgroundFill(fill);
        }

        @Override
        public BoxHost getBoxHost() {
            return theme;
        }
    }

    /** One part: its text style (tcTxStyle) and cell style (tcStyle). */
    class PartState extends ParseState implements TcStyle.TcStyleListener {
        TableCellStyle settings;

        PartState(TableCellStyle settings) {
            this.settings = settings;
        }

        @Override
        public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
            String name = plainName(qname);
            if (name.equals("tcStyle")) {
                startChild(new TcStyle(this), parser, qname, attrs);
            } else if (name.equals("tcTxStyle")) {
                TextStyle text = new TextStyle();
                String val = attrs.getValue("b");
                // An absent b or b="def" leaves the TextStyle's default. Only "on" gives TRUE, so
                // b="off" gives FALSE, and so does any other value.
                if (val != null && !val.equals("def")) {
                    text.bold = val.equals("on") ? OptionalBool.TRUE : OptionalBool.FALSE;
                }
                val = attrs.getValue("i");
                if (val != null && !val.equals("def")) {
                    text.italic = val.equals("on") ? OptionalBool.TRUE : OptionalBool.FALSE;
                }
                // Attached before its children are parsed, so TextStyleState fills font and color
                // into this same object.
                settings.textStyle = text;
                startChild(new TextStyleState(text), parser, qname, attrs);
            } else {
                parser.redirectToSkip();
            }
        }

        @Override
        public void applyFill(FillStyle fill) {
            settings.fill = fill;
        }

        @Override
        public BoxHost getBoxHost() {
            return theme;
        }

        @Override
        public BoxHost getHost() {
            return theme;
        }

        @Override
        public void applyBorder(int index, LineStyle border) {
            // index is used as given, so it must lie within the borders array.
            settings.borders[index] = border;
        }
    }

    /** a:tcTxStyle: the font (fontRef major/minor, or font's latin typeface) and the color. */
    class TextStyleState extends ColorElementHandler {
        TextStyle text;

        TextStyleState(final TextStyle text) {
            // The anonymous listener reaches theme through this state's enclosing parser, which
            // the super call can't refer to. So null is passed to super and listener is assigned
            // right after.
            super(null);
            this.text = text;
            this.listener = new ColorListener() {
                @Override
                public void setColor(String id, ArgbColor color) {
                    // Every color reported, whatever its id, becomes the text color. A later color
                    // element overwrites an earlier one.
                    text.color = color;
                }

                @Override
                public ArgbColor resolveColor(String id) {
                    // Scheme color names are looked up in the theme.
                    return theme.findColor(id);
                }

                @Override
                public BoxHost getShape() {
                    return theme;
                }
            };
        }

        @Override
        public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
            String name = plainName(qname);
            if (name.equals("fontRef")) {
                // The idx value goes to theme.getVersion as it stands, so a missing idx passes
                // null.
                text.latinFont = theme.getVersion(attrs.getValue("idx"));
                // its color, if any, is the text's
                startChild(new ColorElementHandler(listener), parser, qname, attrs);
            } else if (name.equals("font")) {
                // Only the latin child's typeface is kept. ea, cs and any other child of font are
                // skipped along with their subtrees.
                startChild(new ParseState() {
                    @Override
                    public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
                        if (plainName(qname).equals("latin")) {
                            text.latinFont = attrs.getValue("typeface");
                        }
                        parser.redirectToSkip();
                    }
                }, parser, qname, attrs);
            } else {
                // Other children, such as a color element, are handled by ColorElementHandler with
                // the listener set in the constructor.
                super.handleElement(parser, qname, attrs);
            }
        }
    }
}
