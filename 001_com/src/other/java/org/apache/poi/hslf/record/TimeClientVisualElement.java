/*
 * Wraps a single dp child record, found among parsed children or supplied directly, and reports it
 * through getClientVisualElement.
 */
package org.apache.poi.hslf.record;

import java.io.OutputStream;

public class TimeClientVisualElement extends bm {
    private byte[] header;
    private dp visualElement;
    
    public TimeClientVisualElement() {
        this.header = ac(15, 0, (int)bqu());
    }
    
    public TimeClientVisualElement(dp ce) {
        // Runs the no-argument constructor first so the header is built before the element is
        // stored.
        this();
        this.visualElement = ce;
    }
    
    protected TimeClientVisualElement(byte[] source, int start, int len) {
        // Get the header
        this.header = new byte[8];
        System.arraycopy(source,start,this.header,0,8);
        
        // Get the children
        this.fcB = bk.K(source, start+8, len-8);
        indexChildren();
    }
    
    private void indexChildren() {
        for (bk r : fcB) {
            // If several children are dp, the last one wins; the others stay in fcB only.
            if (r instanceof dp) {
                visualElement = (dp)r;
            }
        }
    }
    
    @Override
    public long bqu() {
        return bn.TimeClientVisualElement.fcF;
    }

    public dp getClientVisualElement() {
        return visualElement;
    }
    
    @Override
    public void m(OutputStream out) {
        a(header[0], header[1], bqu(), fcB, out);
    }

    @Override
    public int getSize() {
        if (fcB == null) {
            g(visualElement);
        }
        return b(fcB);
    }

    public void setClientVisualElement(dp visualElement) {
        // Only the field changes; fcB is not touched here.
        this.visualElement = visualElement;
    }
}
