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
    
    public String getTextProperty(StyleProperty key)
    {
        // With a plain property set, all five lookup kinds return the same getProperty value.
        // They differ only when reading from a style stack, where each reads its property group.
        return altSource != null ? altSource.getTextProperty(key) : (propertySet != null ? propertySet.getProperty(key) : null);
    }
    
    public String getParagraphProperty(StyleProperty key)
    {
        return altSource != null ? altSource.getParagraphProperty(key) : (propertySet != null ? propertySet.getProperty(key) : null);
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
    
    public String getTableCellProperty(StyleProperty key)
    {
        return altSource != null ? altSource.getTableCellProperty(key) : (propertySet != null ? propertySet.getProperty(key) : null);
    }
    
    public String getTableRowProperty(StyleProperty key)
    {
        return altSource != null ? altSource.getTableRowProperty(key) : (propertySet != null ? propertySet.getProperty(key) : null);
    }

    public String getTableProperty(StyleProperty key)
    {
        return altSource != null ? altSource.getTableProperty(key) : (propertySet != null ? propertySet.getProperty(key) : null);
    }
}
