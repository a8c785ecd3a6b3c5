/*
 * Holds one document style: a name, a family and several groups of formatting properties, each
 * group in its own property set. Each lookup first checks this style's own set and, when that
 * yields null, repeats the same lookup on the parent, so values are inherited up the chain to a
 * root. The family is read from the style-family property and cached once found. Shared styles
 * also keep an indexed list of derived child styles, which addChild fills and getChild reads.
 */
package com.fenlerel.office.odf.styles;

import com.fenlerel.office.util.DebugFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Style extends PropertySet {

    /**
     * The constant names are the attribute names upper-cased with hyphens turned into underscores,
     * and fromName depends on that pattern.
     */
    public enum Family {
        CHART("chart"),
        DRAWING_PAGE("drawing-page"),
        GRAPHIC("graphic"),
        PARAGRAPH("paragraph"),
        PRESENTATION("presentation"),
        RUBY("ruby"),
        TABLE("table"),
        TABLE_CELL("table-cell"),
        TABLE_COLUMN("table-column"),
        TABLE_ROW("table-row"),
        TEXT("text"),
        SECTION("section"),
        DEFAULT("default"),
        LIST("list");

        private String _name;

        Family(String name) {
            _name = name;
        }

        public static Family fromName(String name) {
            Family value = null;

            if (name != null) {
                try {
                    // Example: "table-cell" becomes "TABLE_CELL" and resolves to TABLE_CELL.
                    // Locale.ROOT keeps upper-casing independent of the device locale. An unknown
                    // name makes valueOf throw, which is caught, so the result is null, just as
                    // for null input.
                    value = Family.valueOf(name.toUpperCase(Locale.ROOT).replace('-', '_'));
                } catch (IllegalArgumentException e) {
                    if (DebugFlags.debugEnabled)
                        e.printStackTrace();
                }
            }

            return (value);
        }

        public final boolean equalsFamily(Family family) {
            // Compares by attribute name; a null family gives false.
            return (family != null && _name.equals(family._name));
        }

        public final boolean matchesName(String name) {
            return (name != null && _name.equals(name));
        }
    }
    
    private String _name;
    private boolean _default;
    protected Style parent;
    private Family family;
    private GraphicProperties textProperties;
    private TableCellProperties tableCellProperties;
    private PropertySet paragraphProperties;
    private boolean hidden;
    private boolean shared;
    private int outlineLevel;
    private PropertySet graphicProperties;
    private TableProperties tableProperties;

    private PropertySet drawingPageProperties;
    private ListPropertySet listProperties;
    private PropertySet chartProperties;
    private PropertySet sectionProperties;

    /**
     * Index 0 holds the style that owns the list; styles added through addChild follow from index
     * 1.
     */
    private List<Style> children;

    public void setName(String name){
    	_name = name;
    }
    
    public String getName(){
    	return _name;
    }
    
    
    
    /**
     * Set the properties to the style, sets the reference.
     * @param properties
     */
    @Override
    public void setProperties(Map<StyleProperty, String> properties) {
        _properties = properties;
    }
    
    public void setParent(Style parent){
    	this.parent = parent;
    }
    
    
    @Override
    public String getProperty(StyleProperty property){
    	String result = super.getProperty(property);
    	// The recursion returns the first non-null value found walking up the parents, or null
    	// when no style in the chain sets the property.
    	if(result == null && this.parent != null){
    		result = parent.getProperty(property);
    	}
    	return result;
    }
    
    public void setDefault(boolean isDefault){
    	this._default = isDefault;
    }
    
    public boolean isDefault(){
    	return _default;
    }
    
    
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
    
    @Override
    public String toString(){
    	return _name == null ? "default" : _name;  
    }

    public void setTextProperties(GraphicProperties textProperties) {
        this.textProperties = textProperties;
    }

    public GraphicProperties getTextProperties() {
        return textProperties;
    }

    public void setTableCellProperties(TableCellProperties tableCellProperties) {
        this.tableCellProperties = tableCellProperties;
    }

    public TableCellProperties getTableCellProperties() {
        return tableCellProperties;
    }

    public void setParagraphProperties(PropertySet paragraphProperties) {
        this.paragraphProperties = paragraphProperties;
    }
    
    /**
     * Same own-then-parent lookup as getProperty, but limited to the text group at each level; the
     * general properties map is not consulted.
     */
    public String getTextProperty(StyleProperty property) {
    	String result = null;
    	if (textProperties != null) {
    		result = textProperties.getProperty(property);
    	}
    	if (result == null && this.parent != null){
    		result = parent.getTextProperty(property);
    	}
        return result;
    }

    /**
     * A style with no paragraph set of its own still answers from its parent's paragraph set.
     */
    public String getParagraphProperty(StyleProperty property) {
    	String result = null;
    	if (paragraphProperties != null) {
    		result = paragraphProperties.getProperty(property);
    	}
    	if (result == null && this.parent != null){
    		result = parent.getParagraphProperty(property);
    	}
        return result;
    }

    public String getTableCellProperty(StyleProperty property) {
    	String result = null;
    	if (tableCellProperties != null) {
    		result = tableCellProperties.getProperty(property);
    	}
    	if (result == null && this.parent != null){
    		result = parent.getTableCellProperty(property);
    	}
        return result;
    }


    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean isShared() {
        return shared;
    }
    
    public void setOutlineLevel(int outlineLevel) {
        this.outlineLevel = outlineLevel;
    }
    
    public int getOutlineLevel() {
        return outlineLevel;
    }

    public Style getChild(int originalStyleId) {
        // Only a shared style answers from its own list. Otherwise, or when the index is past the
        // end of the list, the request goes to the parent. Example: shared S with children [S, A]
        // returns A for getChild(1) and asks S's parent for getChild(2).
        if (isShared() && children != null && originalStyleId < children.size())
            return children.get(originalStyleId);

        if (parent != null)
            return parent.getChild(originalStyleId);

        return null;
    }

    public void addChild(Style style) {
        // Children are collected on a shared parent rather than on this style, so styles derived
        // from the same shared style share one index space.
        if (parent != null && parent.isShared()) {
            parent.addChild(style);
        } else {
            // The first insertion puts this style at index 0, so the first added child gets index
            // 1.
            if (children == null) {
                children = new ArrayList<Style>();
                children.add(this);
            }

            children.add(style);
        }
    }

    public Family getFamily() {
        // The family comes through getProperty, so it may be inherited from a parent. A null
        // result is not cached, so the lookup repeats on every call until it finds a family.
        if (family == null)
            family = Family.fromName(getProperty(StyleProperty.STYLE_FAMILY));

        return family;
    }

    /**
     * Same inheritance as the other group lookups: a missing graphic set or value defers to the
     * parent's graphic set.
     */
    public String getGraphicProperty(StyleProperty property) {
    	String result = null;
    	if (graphicProperties != null) {
    		result = graphicProperties.getProperty(property);
    	}
    	if (result == null && this.parent != null){
    		result = parent.getGraphicProperty(property);
    	}
        return result;

    }

    public void setGraphicProperties(PropertySet properties) {
        graphicProperties = properties;
    }

    public String getTableProperty(StyleProperty property) {
    	String result = null;
    	if (tableProperties != null) {
    		result = tableProperties.getProperty(property);
    	}
    	if (result == null && this.parent != null){
    		result = parent.getTableProperty(property);
    	}
        return result;
    }

    public void setTableProperties(TableProperties properties) {
        tableProperties = properties;
    }

    public String getDrawingPageProperty(StyleProperty property) {
    	String result = null;
    	if (drawingPageProperties != null) {
    		result = drawingPageProperties.getProperty(property);
    	}
    	if (result == null && this.parent != null){
    		result = parent.getDrawingPageProperty(property);
    	}
        return result;
    	
    }

    public void setDrawingPageProperties(PropertySet properties) {
        drawingPageProperties = properties;
    }

    /**
     * Only the list group is searched at each level of the parent chain.
     */
    public String getListProperty(StyleProperty property) {
    	String result = null;
    	if (listProperties != null) {
    		result = listProperties.getProperty(property);
    	}
    	if (result == null && this.parent != null){
    		result = parent.getListProperty(property);
    	}
        return result;
    }

    public void setListProperties(ListPropertySet properties) {
        listProperties = properties;
    }

    public void setChartProperties(PropertySet properties) {
        chartProperties = properties;
    }

    public String getChartProperty(StyleProperty property) {
        String result = null;
        if (chartProperties != null) {
            result = chartProperties.getProperty(property);
        }
        if (result == null && this.parent != null){
            result = parent.getChartProperty(property);
        }
        return result;
    }

    public void setSectionProperties(PropertySet properties) {
        sectionProperties = properties;
    }

    /**
     * As with the other groups, a value set on a nearer style hides the same property on any
     * ancestor.
     */
    public String getSectionProperty(StyleProperty property) {
        String result = null;
        if (sectionProperties != null) {
            result = sectionProperties.getProperty(property);
        }
        if (result == null && this.parent != null){
            result = parent.getSectionProperty(property);
        }
        return result;
    }

}
