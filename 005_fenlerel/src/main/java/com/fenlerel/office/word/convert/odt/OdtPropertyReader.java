package com.fenlerel.office.word.convert.odt;

import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.word.convert.odt.elements.ParagraphPropertiesExt;

import java.util.List;

/**
 * Reads style properties from a style stack when one is given,
 * otherwise from a property set.
 */
public class OdtPropertyReader 
{
    /**
     * Exactly one source is set by the constructor used. The style stack, when present, is always
     * consulted first.
     */
    private PropertySet propertySet = null;
    private StyleStack altSource = null;
    
    public OdtPropertyReader(PropertySet boss)
    {
        propertySet = boss;
    }
    
    public OdtPropertyReader(StyleStack efsource)
    {
        altSource = efsource;        
    }
    
    public String getStringProperty(StyleProperty key)
    {
        // With a plain property set, all five lookup kinds return the same getProperty value.
        // Inherited, default and local lookups differ only when reading from a style stack.
        return altSource != null ? altSource.getStringProperty(key) : (propertySet != null ? propertySet.getProperty(key) : null);
    }
    
    public String getFallbackProperty(StyleProperty key)
    {
        return altSource != null ? altSource.getFallbackProperty(key) : (propertySet != null ? propertySet.getProperty(key) : null);
    }
    
    /**
     * Returns the tab stop containers of a paragraph property set, or null
     */
    public List<PropertySet> getChildContainers()
    {
        // Always null when reading from a style stack, or when the set is not a
        // ParagraphPropertiesExt.
        return (propertySet != null && propertySet instanceof ParagraphPropertiesExt) ? 
                            ((ParagraphPropertiesExt)propertySet).getTabStops() : null;
    }
    
    public String getInheritedProperty(StyleProperty key)
    {
        return altSource != null ? altSource.getInheritedProperty(key) : (propertySet != null ? propertySet.getProperty(key) : null);
    }
    
    public String getDefaultProperty(StyleProperty key)
    {
        return altSource != null ? altSource.getDefaultProperty(key) : (propertySet != null ? propertySet.getProperty(key) : null);
    }

    public String getLocalProperty(StyleProperty key)
    {
        return altSource != null ? altSource.getLocalProperty(key) : (propertySet != null ? propertySet.getProperty(key) : null);
    }
}
