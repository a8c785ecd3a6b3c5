package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

public class TimeClientVisualElement extends RecordContainer {

    private byte[] header;
    private TimeVisualElement element;

    public TimeClientVisualElement() {
        header = createContainerHeader(0x0f, 0x0, (int) getRecordType());
    }

    public TimeClientVisualElement(TimeVisualElement element) {
        this();
        this.element = element;
    }

    /**
     * Create a new <tt>TimeClientVisualElement</tt> record
     *
     * @param source the source data as a <tt>byte</tt> array
     * @param start  the start offset into the byte array
     * @param len    the length of the slice in the byte array
     */
    protected TimeClientVisualElement(byte[] source, int start, int len) {
        header = new byte[8];
        System.arraycopy(source, start, header, 0, 8);

        // Container - find the children
        children = Record.findChildRecords(source, start+8, len-8);
        assignChildren();
    }

    private void assignChildren() {
        for(Record rec : children) {
            if(rec instanceof TimeVisualElement) {
                element = (TimeVisualElement)rec;
            } 
        }
    }

    public void setElement(TimeVisualElement element) {
        if (children != null) {
            boolean replaced = false;
            for (int i = 0; i < children.length; i++) {
                if (this.element != null && children[i] == this.element) {
                    children[i] = element;
                    replaced = true;
                    break;
                }
            }
            if (!replaced && element != null) {
                appendChild(element);
            }
        }
        this.element = element;
    }

    /**
     * Returns the type of this record
     *
     * @return the type of this record
     */
    @Override
    public long getRecordType() { return RecordTypes.TimeClientVisualElement.typeID; }

    public TimeVisualElement getElement() { return element; }

    /**
     * Return the record size of this record
     */
    @Override
    public int getSize() {
        if (children == null) {
            appendChild(element);
        }

        return getChildrenSize(children);
    }

    /**
     * Write the contents of the record back, so it can be written
     * to disk
     *
     * @param out the stream to write to.
     */
    @Override
    public void writeOut(OutputStream out) throws IOException {
        writeOut(header[0],header[1],getRecordType(),children,out);
    }
}
