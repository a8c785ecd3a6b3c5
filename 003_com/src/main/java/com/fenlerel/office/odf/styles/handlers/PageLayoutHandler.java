/*
 * Builds a PageLayout from a style:page-layout and adds it to the style sheet under its name once
 * the element ends. The inner handlers share the outer pageLayout field: page-layout-properties
 * gives the layout its PageLayoutProperties, a columns child sets ColumnProperties there, each
 * column and column-sep hands its set to those columns, and header-style or footer-style set the
 * header or footer properties. Each of these writes into objects an enclosing element created, so
 * they rely on that element having begun first.
 */
package com.fenlerel.office.odf.styles.handlers;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.odf.styles.ColumnProperties;
import com.fenlerel.office.odf.styles.HeaderFooterProperties;
import com.fenlerel.office.odf.styles.PageLayout;
import com.fenlerel.office.odf.styles.PageLayoutProperties;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleSheet;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * A style:page-layout: its page properties with their columns, and the properties of its header
 * and footer. The layout is added to the style sheet under its style:name when it ends.
 */
public class PageLayoutHandler extends MappedElementHandler {
    /**
     * The layout being read; replaced at every style:page-layout, so inner handlers always write
     * into the latest one.
     */
    protected PageLayout pageLayout;

    public PageLayoutHandler() {
        super("page-layout");
        HashMap<String, MappedElementHandler> elements = new HashMap<String, MappedElementHandler>();
        elements.put("page-layout-properties", new PagePropertiesHandler());
        elements.put("header-style", new HeaderFooterStyleHandler("header-style", true));
        elements.put("footer-style", new HeaderFooterStyleHandler("footer-style", false));
        childHandlers.put(-200, elements);
    }

    @Override
    public void beginElement(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException {
        super.beginElement(qname, attributes, parser);
        pageLayout = new PageLayout();
        // The name is kept even when null; endElement decides from it whether the layout is added.
        pageLayout.setName(getAttributeValue(attributes, "name", -200, parser));
    }

    @Override
    protected void endElement(BaseOoxmlHandler parser) throws OOXMLException {
        // A nameless layout is read fully but never added, so getPageLayout cannot return it.
        if (pageLayout.getName() != null) {
            PropertyElementHandler.getStyleSheet(parser).addPageLayout(pageLayout);
        }
        super.endElement(parser);
    }

    protected class PagePropertiesHandler extends PropertyElementHandler {
        public PagePropertiesHandler() {
            super("page-layout-properties");
            HashMap<String, MappedElementHandler> elements = new HashMap<String, MappedElementHandler>();
            elements.put("columns", new PageColumnsHandler());
            childHandlers.put(-200, elements);
        }

        @Override
        protected PropertySet createProperties(StyleSheet styleSheet) {
            PageLayoutProperties properties = new PageLayoutProperties();
            // Each page-layout-properties element replaces the properties set on the layout.
            pageLayout.setPageLayoutProperties(properties);
            return properties;
        }
    }

    protected class PageColumnsHandler extends ColumnsStyleBase {
        @Override
        protected void registerChildHandlers() {
            HashMap<String, MappedElementHandler> elements = new HashMap<String, MappedElementHandler>();
            elements.put("column", new ColumnStyleBase() {
                @Override
                protected PropertySet createProperties(StyleSheet styleSheet) {
                    PropertySet column = new PropertySet();
                    // Relies on the enclosing style:columns having already set a ColumnProperties
                    // on the layout's page properties.
                    pageLayout.getPageLayoutProperties().getColumns().fillColumns(column);
                    return column;
                }
            });
            elements.put("column-sep", new ColumnSepStyleBase() {
                @Override
                protected PropertySet createProperties(StyleSheet styleSheet) {
                    PropertySet columnSep = new PropertySet();
                    // Like a column, the separator's set is handed to the ColumnProperties of the
                    // enclosing style:columns.
                    pageLayout.getPageLayoutProperties().getColumns().fillColumnSep(columnSep);
                    return columnSep;
                }
            });
            childHandlers.put(-200, elements);
        }

        @Override
        protected PropertySet createProperties(StyleSheet styleSheet) {
            ColumnProperties columns = new ColumnProperties();
            // A new ColumnProperties per style:columns, replacing any earlier one, so columns read
            // before do not carry over.
            pageLayout.getPageLayoutProperties().setColumns(columns);
            return columns;
        }
    }

    /**
     * style:header-style or style:footer-style, whose style:header-footer-properties child holds
     * the properties.
     */
    protected class HeaderFooterStyleHandler extends MappedElementHandler {
        /**
         * The header flag is fixed when the handler is built: header-style is built with true, so
         * its header-footer-properties go to setHeaderProperties, and footer-style with false, so
         * they go to setFooterProperties.
         */
        public HeaderFooterStyleHandler(String elementName, final boolean header) {
            super(elementName);
            HashMap<String, MappedElementHandler> elements = new HashMap<String, MappedElementHandler>();
            elements.put("header-footer-properties", new PropertyElementHandler("header-footer-properties") {
                @Override
                protected PropertySet createProperties(StyleSheet styleSheet) {
                    HeaderFooterProperties properties = new HeaderFooterProperties();
                    // A later element of the same kind replaces the properties an earlier one set.
                    if (header) {
                        pageLayout.setHeaderProperties(properties);
                    } else {
                        pageLayout.setFooterProperties(properties);
                    }
                    return properties;
                }
            });
            childHandlers.put(-200, elements);
        }
    }
}
