/*
 * Groups a behavior atom with an optional variant list, property list and client visual element,
 * taking them from parsed children by record type or building them through the add and set
 * methods. The parsing constructor fills fcB and then indexes it, while getSize hands the parts to
 * g only when fcB is null. addVariant also raises the atom's accumulate flag, and toString(int)
 * prints the parts indented one level deeper.
 */
package org.apache.poi.hslf.record;

import java.io.OutputStream;

public class TimeBehaviorContainer extends bm {
    private byte[] header;
    private TimeBehaviorAtom behaviorAtom;
    private TimeVariantList variantList;
    private TimePropertyList propertyList;
    private TimeClientVisualElement visualElement;
    
    public TimeBehaviorContainer() {
        header = ac(15, 0,(int)bqu());
        // Only the atom is made up front; the lists and visual element stay null until an add or
        // set method supplies them.
        behaviorAtom = new TimeBehaviorAtom();
    }
    
    protected TimeBehaviorContainer(byte[] source, int start, int len) {
        // Grab the header
        header = new byte[8];
        System.arraycopy(source,start,header,0,8);
        
        // Grab the children
        fcB = bk.K(source, start+8, len-8);
        indexChildren();
    }
    
    private void indexChildren() {
        // A child of a type seen twice replaces the earlier one, and children of other types are
        // kept in fcB but not indexed.
        for (bk r : fcB) {
            if (bn.TimeBehaviorAtom.fcF == r.bqu()) {
                behaviorAtom = (TimeBehaviorAtom)r;
            } else if (bn.TimeVariantList.fcF == r.bqu()) {
                variantList = (TimeVariantList)r;
            } else if (bn.TimePropertyList.fcF == r.bqu()) {
                propertyList = (TimePropertyList)r;
            } else if (bn.TimeClientVisualElement.fcF == r.bqu()) {
                visualElement = (TimeClientVisualElement)r;
            }
        }
    }
    
    @Override
    public long bqu() {
        return bn.TimeBehaviorContainer.fcF;
    }

    @Override
    public void m(OutputStream out) {
        a(header[0], header[1], bqu(), fcB, out);
    }
    
    @Override
    public int getSize() {
        if (fcB == null) {
            // Parts go to g in the order atom, variants, properties, visual element, skipping null
            // ones.
            g(behaviorAtom);
            if (variantList != null) g(variantList);
            if (propertyList != null) g(propertyList);
            if (visualElement != null) g(visualElement);
        }
        return b(fcB);
    }
    
    public TimePropertyList getPropertyList() {
        return propertyList;
    }
    
    public TimeClientVisualElement getVisualElement() {
        return visualElement;
    }
    
    public void setVisualElement(TimeClientVisualElement visualElement) {
        this.visualElement = visualElement;
    }

    public void addVariant(TimeVariantAtom atom) {
        if (variantList == null) variantList = new TimeVariantList();
        variantList.n(atom);
        // Every added variant sets the accumulate flag, even when the list already existed;
        // addProperty touches no flag.
        behaviorAtom.setAccumulateFlag(true);
    }
    
    public void addProperty(TimeVariantAtom atom) {
        if (propertyList == null) propertyList = new TimePropertyList();
        propertyList.h(atom);
    }
    
    public TimeVariantList getVariantList() {
        return variantList;
    }
    
    public String toString(int indent) {
        String ret = CQ(indent) + getClass().getSimpleName() + "\n";
        
        if (variantList != null) ret += variantList.toString(indent+1);
        if (propertyList != null) ret += propertyList.toString(indent+1, 1);
        if (behaviorAtom != null) ret += behaviorAtom.toString(indent+1);
        if (visualElement != null) {
            dp ce = visualElement.getClientVisualElement();
            ret += ce.toString(indent+1);
        }
        
        return ret;
    }
}
