package org.apache.poi.hslf.record;

/**
 * The record of a slide.
 */
public class br extends bt {

    /**
     * An empty slide of the document.
     */
    public br(k document) {
        this.header = createContainerHeader(15, 0, RecordTypes.Slide.typeID);
        this.eqr = new bs();
        a(this.eqr, document);
    }

    protected br(byte[] source, int start, int len) {
        super(source, start, len);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.Slide.typeID;
    }
}
