/*
 * Wraps a document-model style and keeps it in step with the ODF properties set on this style.
 * applyProperties turns a property set into span or paragraph properties through OdtStyleConverter
 * and either installs them or copies them into the properties already there. It then names the
 * wrapped style and marks it hidden or not. Paragraph property containers get a listener, so later
 * changes are applied again. registerWithWriter stores the writer's id, and setParent passes the
 * parent's id down as the wrapped style's base id.
 */
package com.fenlerel.office.word.convert.odt;

import com.fenlerel.office.odf.styles.ParagraphProperties2;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.TableCellProperties;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.odt.elements.OdtStyleConverter;
import com.fenlerel.office.word.convert.odt.elements.ParagraphPropertiesExt;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.util.ObjectCloner;

import java.util.Map;

public class OdtStyle extends Style 
{	
    /**
     * Either set directly by a subclass such as OdtFlaggedStyle, or created lazily by resolveStyle
     * from the style family.
     */
    protected com.fenlerel.office.word.documentModel.styles.Style wrappedStyle = null;
    private String styleFamily = null;
    /**
     * Stays -1 until registerWithWriter runs with a wrapped style. setParent forwards this value,
     * so a parent that is not yet registered gives a base id of -1.
     */
    protected int styleId = -1;
    protected OdtDocumentWriter writer = null;
    protected NoteStyle activeContext = null;
    
    
    /**
     * Null until setPropertyContainer runs. refreshProperties and getTableCellProperties() use it
     * without a null check, so setPropertyContainer must be called first.
     */
    private ParagraphPropertiesExt propertyContainer;
    
    /**
     * Leaves writer null. The subclass constructor fills in styleId and wrappedStyle itself.
     */
    protected OdtStyle() 
    {
        
    }
    
    public OdtStyle(OdtDocumentWriter writer)
    {
        this.writer = writer;
    }
    
    /**
     * Registers the wrapped style with the writer and stores its identifier.
     * An "Internet link" style is registered as a "Hyperlink" copy and the
     * original is registered hidden.
     */
    public void registerWithWriter()
    {
        // Does nothing when there is no wrapped style, and styleId then stays -1.
        if (wrappedStyle != null) 
        {
            if ("Internet link".equals(wrappedStyle.getName()))
            {
                // The copy is renamed, so the original keeps its name. The stored id is the
                // copy's. The original is registered hidden, and its id is not kept.
                com.fenlerel.office.word.documentModel.styles.Style newlink = (com.fenlerel.office.word.documentModel.styles.Style)ObjectCloner.clone(wrappedStyle);
                newlink.setName("Hyperlink");
                styleId = writer.registerStyle(newlink);
                wrappedStyle.setHidden(true);
                writer.registerStyle(wrappedStyle);
            }
            else
            {
                styleId = writer.registerStyle(wrappedStyle);
            }    
        }
    }
    
    private void resolveStyle()
    {
        // Runs only while no style exists, so the first family seen decides the kind. "text" gives
        // a SpanStyle, "paragraph" and "graphic" give a ParagraphStyle, and any other value or
        // null leaves it null, which makes applyProperties do nothing.
        if (wrappedStyle == null) 
        {
            if ("text".equals(styleFamily)) 
            {
                wrappedStyle = new com.fenlerel.office.word.documentModel.styles.SpanStyle();
            }   
            else if ("paragraph".equals(styleFamily)) 
            {
                wrappedStyle = new ParagraphStyle();
            }
            else if ("graphic".equals(styleFamily)) 
            {
                wrappedStyle = new ParagraphStyle();
            }
            else
            {
                wrappedStyle = null;
            }
        }
    }
    
    private void applyProperties(PropertySet props)
    {
        resolveStyle();
        
        if (wrappedStyle != null) 
        {
            if (wrappedStyle instanceof com.fenlerel.office.word.documentModel.styles.SpanStyle) 
            {
                com.fenlerel.office.word.documentModel.styles.SpanStyle spstyle = (com.fenlerel.office.word.documentModel.styles.SpanStyle)wrappedStyle;
                SpanProperties spanProperties = new SpanProperties();
                
                
                
                // The conversion always fills a new SpanProperties. Lines below decide whether it
                // becomes the style's properties or is copied into existing ones.
                OdtStyleConverter.applyTextStyle(new OdtPropertyReader(props), spanProperties, writer);
                
                ElementProperties eprops = spstyle.getSpanProps();
                
                try
                {
                    // On the first application the new properties are installed. On later ones
                    // they are copied into the existing properties, which must be a
                    // HashMapElementProperties. A failed cast is caught and only printed in debug
                    // mode.
                    if (eprops == null) 
                    {
                        spstyle.setSpanProperties(spanProperties);
                    }
                    else
                    {
                        spanProperties.copyTo((HashMapElementProperties)eprops);
                    }
                }
                catch (Exception e) 
                {
                    if (DebugFlags.DEBUG) e.printStackTrace();
                }
            }
            if (wrappedStyle instanceof com.fenlerel.office.word.documentModel.styles.ParagraphStyle) 
            {
                com.fenlerel.office.word.documentModel.styles.ParagraphStyle pstyle = (com.fenlerel.office.word.documentModel.styles.ParagraphStyle)wrappedStyle;
                ParagraphProperties parProperties = new ParagraphProperties();
                // Works like the span branch, but for paragraph properties and the
                // ParagraphStyle's paragraph props.
                OdtStyleConverter.applyParagraphStyle(new OdtPropertyReader(props), parProperties, writer);
                
                ElementProperties eprops = pstyle.getParagraphProps();
                
                try
                {
                    if (eprops == null) 
                    {
                        pstyle.setParagraphProperties(parProperties);
                    }
                    else
                    {
                        parProperties.copyTo((HashMapElementProperties)eprops);
                    }
                }
                catch (Exception e) 
                {
                    if (DebugFlags.DEBUG) e.printStackTrace();
                }
            }
                
            String name = props.getProperty(StyleProperty.STYLE_NAME);
            String family = props.getProperty(StyleProperty.STYLE_FAMILY);
            String defaultName = props.getProperty(StyleProperty.STYLE_DEFAULT_NAME);
            
            // Naming takes the first one that is present: a style name (visible), then a default
            // name (hidden), then the family plus a timestamp (hidden). Example: a set with only
            // family "paragraph" gives the name "paragraph-default-" followed by the current
            // milliseconds. If none is present, the name and hidden flag stay as they were.
            if (name != null)    
            {
                wrappedStyle.setHidden(false);
                wrappedStyle.setName(name);
            }
            else if (defaultName != null)
            {
                wrappedStyle.setHidden(true);
                wrappedStyle.setName(defaultName);
            }
            else if (family != null)
            {
                wrappedStyle.setHidden(true);
                wrappedStyle.setName(family + "-default-" + System.currentTimeMillis());
            }
        }        
    }
    
    
    /**
     * Adds the given properties, remembers the style family if present and
     * reapplies the properties to the wrapped style.
     */
    @Override
    public void addProperties(Map<StyleProperty,String> props)
    {   
        // Stores the new values first, so applyProperties(this) below sees the whole accumulated
        // set and not just this map.
        super.addProperties(props);
        String family = props.get(StyleProperty.STYLE_FAMILY);
        
        // A later call without a family keeps the earlier one. The family must be stored before
        // applyProperties so that resolveStyle can pick the style kind.
        if (family != null) 
        {
            styleFamily = family;    
        }
        
        applyProperties(this);
    }
    
    public void setActiveContext(NoteStyle style)
    {
        activeContext = style;
    }
    
    public NoteStyle getActiveContext()
    {
        return activeContext;
    }
    
    /**
     * Checks this style, then only the direct parent's own context. It calls getActiveContext, not
     * findActiveContext, so it never goes further up than one level.
     */
    public NoteStyle findActiveContext()
    {
        NoteStyle style = null;
        if (activeContext != null)
        {
            style = activeContext;
        }
        if (style == null && parent != null && parent instanceof OdtStyle)
        {
            style = ((OdtStyle)parent).getActiveContext();
        }
        return style;
    }
    
    
    
    @Override
    public void setTableCellProperties(TableCellProperties tableCellProperties)
    {
        super.setTableCellProperties(tableCellProperties);
        // Applies the cell properties just like other properties, but attaches no listener, so
        // later changes to that set are not picked up.
        applyProperties(tableCellProperties);
    }
        
    /**
     * Applies the container right away, then attaches the listener so any later notifyChanged on
     * it applies the container again.
     */
    public void setPropertyContainer(ParagraphPropertiesExt propertyContainer)
    {
        this.propertyContainer = propertyContainer;
        applyProperties(propertyContainer);
        propertyContainer.setStyleListener(listener);
    }
    
    public void refreshProperties()
    {
        // Runs the container's listener, which applies its current properties to the wrapped style
        // again.
        propertyContainer.notifyChanged();
    }
    
    
    /**
     * Shared by every container this style listens to. It applies only the container that changed.
     */
    private StyleChangeListener listener = new StyleChangeListener() 
    {
        
        @Override
        public void onChanged(PropertySet container) 
        {
            applyProperties(container);    
        }
    };
    
    
    public static interface StyleChangeListener 
    {
        public void onChanged(PropertySet container);
    }
    
    
    public com.fenlerel.office.word.documentModel.styles.Style getWrappedStyle()
    {
        return wrappedStyle;
    }
    
    public int getStyleId()
    {
        return styleId;
    }

    
    /**
     * Builds a new ParagraphProperties2 on each call from the container's map and tab stops, not
     * from the table cell properties stored by the setter.
     */
    @Override
    public ParagraphProperties2 getTableCellProperties()
    {
        ParagraphProperties2 paraProperties = new ParagraphProperties2();
        paraProperties.setProperties(propertyContainer.getProperties());
        paraProperties.setTabStops(propertyContainer.getTabStops());
        
        return paraProperties;
    }
    
    @Override
    public String getTableCellProperty(StyleProperty prop) 
    {
        String value = null;
        
        // The container's value comes first. The superclass lookup is used only when the container
        // has no value for that property.
        if (propertyContainer != null) 
        {
            value = propertyContainer.getProperty(prop);
        }
        
        if (value == null) 
        {
            value = super.getTableCellProperty(prop);
        }
        
        return value;
    }
    
    @Override
    public void setParagraphProperties(PropertySet para)
    {
        
        super.setParagraphProperties(para);
        applyProperties(para);
        
        // Only OdtPropertyContainer can notify, so other PropertySets are applied once and not
        // kept in sync.
        if (para instanceof OdtPropertyContainer) 
        {
            ((OdtPropertyContainer)para).setStyleListener(listener);
        }
    }
    
    public void setStyleLevel(int parentStyle)
    {
        // Does nothing without a wrapped style, so a parent set before the style exists gives it
        // no base id.
        if (wrappedStyle != null)
        {
            wrappedStyle.setBaseId(parentStyle);
        }
    }
    
    @Override
    public void setParent(Style style)
    {
        super.setParent(style);
        // Only an OdtStyle parent has an id to pass down. Other parents change the hierarchy but
        // not the base id.
        if (style instanceof OdtStyle)
        {
            setStyleLevel(((OdtStyle)style).getStyleId());
        }
    }
}
