/*
 * Resolves property values through style inheritance. Paragraph and span lookups walk from a style
 * through its bases and return the first value set. collectSpanProperties merges a whole span
 * chain into one target. Document-level lookups fall back from the model's default span properties
 * to the static SpanProperties defaults. Every helper reads the styles from a model, and the
 * instance helpers use the model field, so it must be assigned before they run.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;

import java.util.ArrayList;

abstract public class StyleAwarePropertyLookup extends PropertySource {
    protected DocumentModel model;
    /**
     * Scratch list reused by collectSpanProperties instead of allocating one per call; it is
     * emptied at the end of each call.
     */
    private ArrayList<ElementProperties> pendingProperties;
    @Override
    abstract public Property getProperty(int propertyId);

    public StyleAwarePropertyLookup() {
        pendingProperties = new ArrayList<ElementProperties>();
    }
    
    /**
     * Returns null when no style in the chain sets the id. Styles that are not ParagraphStyle are
     * skipped, but their base is still followed.
     */
    protected final Property findParagraphProperty(Style style, int id) {
        Property property = null;
        Styles styles = model.getStyles();
        Style s = style;
        while (s != null) {
            if ((s instanceof ParagraphStyle)) {
                ParagraphStyle ps = (ParagraphStyle)s;
                ElementProperties props = ps.getParagraphProps();
                if (props != null) {
                    property = props.getPropertyIfSet(id);
                    if (property != null)
                        break;
                }
            }
            // lets use base styles
            s = styles.getStyle(s.getBaseID());
        }
        return property;
    }

    protected final Property findSpanProperty(Style style, int id) {
    	return findSpanPropertyIn(model, style, id);
    }
    /**
     * Static, using only the model passed in rather than the instance's model field. It stops at
     * the first span style in the chain that sets the id, or returns null.
     */
    public static Property findSpanPropertyIn(DocumentModel model, Style style, int id) {
        Property property = null;
        Styles styles = model.getStyles();
        Style s = style;
        while (s != null) {
            if ((s instanceof SpanStyle)) {
                SpanStyle ps = (SpanStyle)s;
                ElementProperties props = ps.getSpanProps();
                if (props != null) {
                    property = props.getPropertyIfSet(id);
                    if (property != null)
                        break;
                }
            }
            // lets use base styles
            s = styles.getStyle(s.getBaseID());
        }
        return property;
    }
    
    protected void collectSpanProperties(Style style, HashMapElementProperties target) {
        Styles styles = model.getStyles();
        Style s = style;
        ArrayList<ElementProperties> propertiesList = pendingProperties;
        while (s != null) {
            if ((s instanceof SpanStyle)) {
                SpanStyle ps = (SpanStyle)s;
                ElementProperties props = ps.getSpanProps();
                if (props != null) {
                	propertiesList.add(props);
                }
            }
            // lets use base styles
            s = styles.getStyle(s.getBaseID());
        }
        
        // copy properties to target
        for(int i = propertiesList.size() - 1; i >= 0; i--) {
        	propertiesList.get(i).copyTo(target);
        }
        
        propertiesList.clear();
    }

    protected final Property findDocumentProperty(int propertyId) {
    	return findDefaultSpanProperty(model, propertyId);
    }
    public static Property findDefaultSpanProperty(DocumentModel model, int propertyId) {
    	Property p = null;
        Styles styles = model.getStyles();
        ElementProperties props = styles.getDefaultSpanProperties();
        if (props != null) {
        	p = props.getPropertyIfSet(propertyId);
        }
        // Falls back to the static span defaults when the model has no default span properties or
        // they lack the id; null is returned if both miss.
        if (p == null) {
        	p = SpanProperties.defaultSpanProperties.getPropertyIfSet(propertyId);
        }
        return p;
    }

}
