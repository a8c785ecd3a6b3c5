/*
 * Parses a width element from its w and type attributes on the start tag and reports a
 * WidthProperty together with the element's local name to a listener. The local name lets a single
 * listener, such as a cell margin handler, tell sibling elements like top and left apart.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class TableWidthHandler extends ElementHandler
{
    protected WeakReference<WidthListener> listener;
    /**
     * Local name of the element being read, passed on with its width.
     */
    protected String localName;

    public interface WidthListener
    {
        void onWidth(WidthProperty width, String elementName);
    }

    public TableWidthHandler(WidthListener listener) {
        // Passes null as the element name; the local name is still read from each start tag.
        super(null);
        assert listener != null;
        this.listener = new WeakReference<>(listener);
    }

    public TableWidthHandler(WidthListener listener, String elementName) {
        super(elementName);
        assert listener != null;
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void startElement(String elementName, Attributes atts, BaseOoxmlHandler parser) throws OOXMLException {
        int w;
        super.startElement(elementName, atts, parser);
        // Attribute names are built from the prefix of the namespace the parser returns for id -1,
        // so w is read as that prefix plus "w".
        String wordml = parser.findNamespaceById(-1).getPrefix();
        this.localName = getLocalName(elementName, parser);
        String vw = atts.getValue(wordml + "w");
        // A missing w gives a width of 0.
        if (vw != null) {
            IntegerProperty property = new IntegerProperty(vw);
            w = property.getValue().intValue();
        } else {
            w = 0;
        }
        String vtype = atts.getValue(wordml + "type");
        int type = 0;
        // A missing or unknown type is treated like "auto"; "nil" keeps 0
        if (vtype == null) {
            type = 3;
        } else if (vtype.compareTo("auto") == 0) {
            type = 3;
        } else if (vtype.compareTo("dxa") == 0) {
            type = 2;
        } else if (vtype.compareTo("nil") != 0) {
            if (vtype.compareTo("pct") == 0) {
                type = 1;
            } else {
                type = 3;
            }
        }
        // w="5000" type="pct" reports WidthProperty(1, 5000); type="dxa" with no w reports
        // WidthProperty(2, 0).
        this.listener.get().onWidth(new WidthProperty(type, w), this.localName);
    }
}
