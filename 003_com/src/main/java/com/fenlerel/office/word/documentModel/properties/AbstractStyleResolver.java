/*
 * Resolves formatting properties through style inheritance: each lookup starts at a style and
 * follows getBaseId through the document's Styles table until a style supplies the property or the
 * chain ends. The static helpers take the DocumentModel as an argument. The protected instance
 * helpers read the model field, so a subclass must assign it before calling them. Span lookups can
 * fall back to document defaults. applySpanProperties copies a whole chain into a destination map
 * instead of looking up one id.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;

import java.util.ArrayList;

public abstract class AbstractStyleResolver extends PropertySource 
{
    protected DocumentModel model;
    /**
     * Scratch list reused by applySpanProperties; it is emptied at the end of each call, so calls
     * on one instance must not overlap.
     */
    private ArrayList<ElementProperties> pendingProperties = new ArrayList<ElementProperties>();
    
    /**
     * Returns the first value for propertyId found walking from spanStyle through its bases, or
     * null when no style sets it or spanStyle is null. Styles that are not SpanStyle, or that have
     * no span properties, are passed over, but their base is still followed. For A based on B,
     * where only B sets the id, A is checked and then B's value is returned.
     */
    public static Property findSpanProperty( DocumentModel model, Style spanStyle, int propertyId )
    {
        Property result = null;
        Styles styles = model.getStyles();
        
        Style style = spanStyle;
        while( style != null )
        {
            if( style instanceof SpanStyle )
            {
                ElementProperties spanProperties = ((SpanStyle)style).getSpanProperties();  
                if( spanProperties != null )
                {
                    result = spanProperties.getProperty( propertyId );
                    if( result != null )
                        break;
                }
            }
            
            style = styles.getStyle( style.getBaseId() );
        }
        return result;
    }
    
    /**
     * Ignores styles entirely. The document-wide default span properties are checked first, and
     * SpanProperties.DEFAULT_PROPERTIES only when those lack the id or are absent. The result is
     * null only if both lack it.
     */
    public static Property findDefaultProperty( DocumentModel model, int propertyId )
    {
        Property result = null;
        ElementProperties spanProperties = model.getStyles().getDefaultSpanProperties();
        if( spanProperties != null )
        {
            result = spanProperties.getProperty( propertyId );
            if( result == null )
                result = SpanProperties.DEFAULT_PROPERTIES.getProperty( propertyId );
        }
        else
        {
            result = SpanProperties.DEFAULT_PROPERTIES.getProperty( propertyId );
        }  
        return result;
    }
    
    @Override
    public abstract Property getProperty( int propertyId );

    /**
     * Collects span properties from spanStyle up to its root, derived first, then applies them to
     * properties in reverse order. The root's properties are therefore applied first, and each
     * derived style's after its base's.
     */
    protected void applySpanProperties( Style spanStyle, HashMapElementProperties properties )
    {
        Styles styles = model.getStyles();

        // calculate style list for destination
        ArrayList<ElementProperties> pendingProperties = this.pendingProperties;
        Style style = spanStyle;
        while( style != null )
        {
            if( style instanceof SpanStyle )
            {
                ElementProperties spanProperties = ((SpanStyle)style).getSpanProperties();  
                if( spanProperties != null )
                    pendingProperties.add( spanProperties );
            }

            style = styles.getStyle( style.getBaseId() );
        }       
        
        // apply styles to destination, base styles first
        for( int i = pendingProperties.size() - 1; i >= 0; --i )
        {
            ElementProperties spanProperties = pendingProperties.get(i);
            spanProperties.applyTo( properties );
        }
        pendingProperties.clear();
    }
        
    /**
     * Same chain walk as findSpanProperty, but it reads the paragraph properties of ParagraphStyle
     * entries and returns null when nothing in the chain sets the id.
     */
    protected final Property findParagraphProperty( Style style, int propertyId )
    {
        Property result = null;
        Styles styles = model.getStyles();
        while( style != null )
        {
            if( style instanceof ParagraphStyle )
            {
                ElementProperties paragraphProperties = ((ParagraphStyle)style).getParagraphProperties();
                if( paragraphProperties != null )
                {
                    result = paragraphProperties.getProperty( propertyId );
                    if( result != null )
                        break;
                }
            }
            style = styles.getStyle( style.getBaseId() );
        }        
        return result;        
    }
        
    protected final Property findSpanStyleProperty( Style style, int propertyId )
    {
        return findSpanProperty( model, style, propertyId );        
    }    
    
    protected final Property findDefaultSpanProperty( int propertyId )
    {
        return findDefaultProperty( model, propertyId );        
    }    
}
