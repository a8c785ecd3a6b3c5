package com.fenlerel.office.odf.styles.handlers;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.odf.PropertyBase;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.StyleSheet;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * An element of a style whose attributes are style properties (style:style itself and its
 * property elements). At the start of the element createProperties gives the set the attributes
 * go into, usually attached to the style being read; its children are looked up in
 * childHandlers.
 */
public abstract class PropertyElementHandler extends MappedElementHandler {
    public PropertyElementHandler(String elementName) {
        super(elementName);
    }

    public PropertyElementHandler(int namespaceId, String elementName) {
        super(namespaceId, elementName);
    }

    /**
     * The set that takes this element's attributes, or null to drop them.
     */
    protected abstract PropertySet createProperties(StyleSheet styleSheet);

    @Override
    public void beginElement(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException {
        super.beginElement(qname, attributes, parser);
        PropertySet properties = createProperties(getStyleSheet(parser));
        if (properties != null) {
            properties.addProperties(readProperties(attributes, parser));
        }
    }

    /**
     * The styles of the document that parser reads for its consumer.
     */
    public static StyleSheet getStyleSheet(BaseOoxmlHandler parser) {
        return ((PropertyBase<?>) parser.getConsumer()).getOdfStyles();
    }

    /**
     * The attributes that name a style property, by property. Attributes that no reader uses are
     * left out.
     */
    public static Map<StyleProperty, String> readProperties(Attributes attributes, BaseOoxmlHandler parser) {
        Map<StyleProperty, String> properties = new HashMap<StyleProperty, String>();
        for (int i = 0; i < attributes.getLength(); i++) {
            String qname = attributes.getQName(i);
            int colon = qname.indexOf(':');
            if (colon < 0) {
                continue;
            }
            Namespace namespace = parser.resolvePrefix(qname);
            if (namespace == null) {
                continue;
            }
            StyleProperty property = StyleProperty.find(namespace.getId(), qname.substring(colon + 1));
            if (property != null) {
                properties.put(property, attributes.getValue(i));
            }
        }
        return properties;
    }
}
