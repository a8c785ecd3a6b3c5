package com.fenlerel.office.odf.styles;

import java.util.HashMap;

/**
 * The styles of an OpenDocument file while it is read: the common styles (office:styles), the
 * automatic styles (office:automatic-styles), list styles, page layouts and the named fills. A
 * style is looked up among the automatic styles first, then among the common ones.
 */
public class StyleSheet {
    protected final HashMap<String, Style> styles = new HashMap<String, Style>();
    protected final HashMap<String, Style> automaticStyles = new HashMap<String, Style>();
    protected final HashMap<String, ListStyle> listStyles = new HashMap<String, ListStyle>();
    protected final HashMap<String, PageLayout> pageLayouts = new HashMap<String, PageLayout>();
    protected final FillStyle fillStyle = new FillStyle();
    protected final HashMap<String, StyleComponent> masterPages = new HashMap<String, StyleComponent>();
    /** The first master page, which the text uses unless a style asks for another. */
    protected StyleComponent rootElement;

    /** Where addStyle puts styles: the common or the automatic ones. */
    protected HashMap<String, Style> target = styles;
    protected Style currentStyle;
    protected ListStyle currentListStyle;

    /**
     * Styles added from now on are common styles.
     */
    public void beginStyles() {
        target = styles;
    }

    /**
     * Styles added from now on are automatic styles.
     */
    public void beginAutomaticStyles() {
        target = automaticStyles;
    }

    /**
     * Adds style under its name, as a child of parent when parent is not null; it becomes the
     * current style, which the property elements that follow fill in.
     */
    public void addStyle(Style style, Style parent) {
        if (parent != null) {
            style.setParent(parent);
        }
        if (style.getName() != null) {
            target.put(style.getName(), style);
        }
        currentStyle = style;
    }

    /**
     * Adds style as a child of the style named parentName, if there is one.
     */
    public void addStyle(Style style, String parentName) {
        addStyle(style, parentName == null ? null : findStyle(parentName));
    }

    /**
     * The style named name, automatic styles first, or null.
     */
    public Style findStyle(String name) {
        if (name == null) {
            return null;
        }
        Style style = automaticStyles.get(name);
        return style != null ? style : styles.get(name);
    }

    public Style getStyle(String name) {
        return findStyle(name);
    }

    /**
     * The style being read, which the property elements fill in: the one added last.
     */
    public Style getCurrentStyle() {
        return currentStyle;
    }

    public void addListStyle(ListStyle listStyle) {
        if (listStyle.getName() != null) {
            listStyles.put(listStyle.getName(), listStyle);
        }
        currentListStyle = listStyle;
    }

    public ListStyle getListStyle(String name) {
        return name == null ? null : listStyles.get(name);
    }

    /**
     * The list style being read, which its level styles are added to.
     */
    public ListStyle getCurrentListStyle() {
        return currentListStyle;
    }

    public void addPageLayout(PageLayout pageLayout) {
        pageLayouts.put(pageLayout.getName(), pageLayout);
    }

    public PageLayout getPageLayout(String name) {
        return name == null ? null : pageLayouts.get(name);
    }

    /**
     * Master pages are read in the office:master-styles element after this call.
     */
    public void beginMasterStyles() {
        target = styles;
    }

    /**
     * Adds a master page; the first one added becomes the root element.
     */
    public void addMasterPage(StyleComponent masterPage) {
        if (masterPage.getName() != null) {
            masterPages.put(masterPage.getName(), masterPage);
        }
        if (rootElement == null) {
            rootElement = masterPage;
        }
    }

    public StyleComponent getMasterPage(String name) {
        return name == null ? null : masterPages.get(name);
    }

    /**
     * The first master page, or null when the document has none.
     */
    public StyleComponent getRootElement() {
        return rootElement;
    }

    public FillStyle getFillStyle() {
        return fillStyle;
    }

    public FillImage getFillImage(String name) {
        return fillStyle.getFillImage(name);
    }

    public PropertySet getGradient(String name) {
        return fillStyle.getGradient(name);
    }

    public PropertySet getStrokeDash(String name) {
        return fillStyle.getStrokeDash(name);
    }

    /**
     * A new set for the properties of an element; subclasses give their own kind.
     */
    public PropertySet createPropertySet() {
        return createContainer();
    }

    protected PropertySet createContainer() {
        return new PropertySet();
    }
}
