package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

public class TimeBehaviorContainer extends RecordContainer {
    private VariantList variantList;
    private TimePropertyList propertyList;
    private TimeClientVisualElement clientVisualElement;

    private byte[] header;
    private TimeBehaviorAtom behaviorAtom;

    public TimeBehaviorContainer() {
        header = createContainerHeader(0xf, 0x0, (int) getRecordType());
        behaviorAtom = new TimeBehaviorAtom();
    }

    /**
     * Create a new <tt>TimeBehaviorContainer</tt> record
     * @param source the source data as a <tt>byte</tt> array
     * @param start the start offset into the byte array
     * @param len the length of the slice in the byte array
     */
    protected TimeBehaviorContainer(byte[] source, int start, int len) {
        header = new byte[8];
        System.arraycopy(source, start, header, 0, 8);

        // Container - find the children
        children = Record.findChildRecords(source, start+8, len-8);
        assignChildren();
    }

    private void assignChildren() {
        for(Record rec : children) {
            if(RecordTypes.TimeBehaviorAtom.typeID == rec.getRecordType()) {
                behaviorAtom = (TimeBehaviorAtom)rec;
            } else if(RecordTypes.TimeVariantList.typeID == rec.getRecordType()) {
                variantList = (VariantList)rec;
            } else if(RecordTypes.TimePropertyList.typeID == rec.getRecordType()) {
                propertyList = (TimePropertyList)rec;
            } else if(RecordTypes.TimeClientVisualElement.typeID == rec.getRecordType()) {
                clientVisualElement = (TimeClientVisualElement)rec;
            }
        }
    }

    public void setClientVisualElement(TimeClientVisualElement clientVisualElement) {
        this.clientVisualElement = clientVisualElement;
    }

    /**
     * Returns the type of this record
     *
     * @return the type of this record
     */
    @Override
    public long getRecordType() { return RecordTypes.TimeBehaviorContainer.typeID; }

    public TimePropertyList getPropertyList() { return propertyList; }

    public TimeClientVisualElement getClientVisualElement() { return clientVisualElement; }

    public VariantList getVariantList() {
        return variantList;
    }

    public void addVariant(VariantAtom variant) {
        if(variantList == null) {
            variantList = new VariantList();
        }

        variantList.addVariant(variant);
        behaviorAtom.setAccumulateFlag(true);
    }

    /**
     * Return the record size of this record
     */
    @Override
    public int getSize() {
        if (children == null) {
            appendChild(behaviorAtom);
            if(variantList != null) {
                appendChild(variantList);
            }
            if(propertyList != null) {
                appendChild(propertyList);
            }
            if(clientVisualElement != null) {
                appendChild(clientVisualElement);
            }
        }

        return getChildrenSize(children);
    }

    public void addProperty(VariantAtom property) {
        if(propertyList == null) {
            propertyList = new TimePropertyList();
        }
        propertyList.addProperty(property);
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

    public String toString(int indent) {
        String str = xM(indent) + getClass().getSimpleName() + "\n";

        if(variantList != null) {
            str += variantList.toString(indent + 1);
        }
        if(propertyList != null) {
            str += propertyList.toString(indent + 1, 1);
        }
        if(behaviorAtom != null) {
            str += behaviorAtom.toString(indent + 1);
        }
        if(clientVisualElement != null) {
            str += clientVisualElement.getElement().toString(indent + 1);
        }
        return str;
    }
}
