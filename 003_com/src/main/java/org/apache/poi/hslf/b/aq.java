/*
 * Holds attributes by int key in two SparseArrays, each created on first write. Key 16 goes to the
 * separate extra store through both setAttribute and getAttribute, while clear empties only the
 * regular store, so key 16 and other extra attributes survive it.
 */
package org.apache.poi.hslf.b;

import android.util.SparseArray;

public class aq
{
    private SparseArray<Object> attributes;
    private SparseArray<Object> extraAttributes;
    
    /**
     * Attribute 0 as a float; unboxing throws when it is missing or not a Float.
     */
    public float aKM() {
        return (Float)this.getAttribute(0);
    }
    
    public void clear() {
        if (this.attributes != null) {
            this.attributes.clear();
        }
    }
    
    public void setExtraAttribute(final int i, final Object o) {
        if (this.extraAttributes == null) {
            this.extraAttributes = new SparseArray<Object>();
        }
        this.extraAttributes.put(i, o);
    }
    
    public void setAttribute(final int i, final Object o) {
        // key 16 is kept apart from the regular attributes
        if (i == 16) {
            this.setExtraAttribute(i, o);
            return;
        }
        if (this.attributes == null) {
            this.attributes = new SparseArray<Object>();
        }
        this.attributes.put(i, o);
    }
    
    public Object getExtraAttribute(final int i) {
        if (this.extraAttributes == null) {
            return null;
        }
        return this.extraAttributes.get(i);
    }
    
    public Object getAttribute(final int i) {
        if (i == 16) {
            return this.getExtraAttribute(i);
        }
        if (this.attributes == null) {
            return null;
        }
        return this.attributes.get(i);
    }
}
