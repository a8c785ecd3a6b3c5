/*
 * Holds the drawing-group container, creating or accepting children by record id and keeping the
 * FDGG block and the picture store among them. The data stream passed in goes to the picture store
 * so its FBSE entries can reach blip data held outside the document stream. getBlipRecord looks
 * pictures up by index in that store. On output, writeChildren writes each child's header and body
 * in order, routing the store through its own writeChildren so blip data can go to the second
 * output stream.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherContainerRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherBlip;
import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class OfficeArtDggContainer extends EscherContainerRecord {

    public static final short RECORD_ID = (short) 0xF000;
    
    protected OfficeArtBStoreContainer _bStore;
    protected OfficeArtFDGGBlock _dggBlock;
    
    /**
     * Transient, so it is null after deserialization.
     */
    protected transient DocumentStream dataStream;
    
    public OfficeArtDggContainer() {
        super(new EscherHeader((byte) 15, (short) 0, RECORD_ID, 0));
    }
    
    public OfficeArtDggContainer(EscherHeader header, DocumentStream dataStream) {
        super(header);
        assert(header.getRecordId() == RECORD_ID);
        assert(dataStream != null);
        this.dataStream = dataStream;
    }
    
    public static OfficeArtDggContainer readContainer(DocumentStream stream, DocumentStream dataStream) {
        OfficeArtDggContainer result;
        EscherHeader header = new EscherHeader(stream);
        // The same bounded read as the drawing container: the limit keeps child parsing inside
        // this container, and the finally restores it whether reading succeeds or throws.
        long oldLimit = stream.setLimit(stream.position() + header.getSize());
        try {
            result = new OfficeArtDggContainer(header, dataStream);
            result.read(stream);
            assert(stream.readBoolean());
        } finally {
            stream.setLimit(oldLimit);
        }
        return result;
    }

    public void addChild(EscherRecord child) {
        switch (child.getRecordId()) {
        // The block and the store are also kept in fields for later lookup, and every accepted
        // child adds its total size to the header size. A later child with the same id replaces
        // the field, but all children stay in _childs.
        case (short) 0xF006: // OfficeArtFDGGBlock
            _dggBlock = (OfficeArtFDGGBlock) child;
            _childs.add(child);
            _header.setSize(_header.getSize()+child.getTotalSize());
            break;
		case (short) 0xF00B: // OfficeArtFOPT
		case (short) 0xF122: // OfficeArtTertiaryFOPT
		case (short) 0xF11A: // OfficeArtColorMRUContainer
		case (short) 0xF11E: // OfficeArtSplitMenuColorContainer
            _childs.add(child);
            _header.setSize(_header.getSize()+child.getTotalSize());
            break;
        case OfficeArtBStoreContainer.RECORD_ID:
            _bStore = (OfficeArtBStoreContainer) child;
            _childs.add(child);
            _header.setSize(_header.getSize()+child.getTotalSize());
            break;
        default:
            assert(false);
        }
    }

    @Override
    protected EscherRecord createChild(EscherHeader header) {
        EscherRecord result;
        switch (header.getRecordId()) {
        case (short) 0xF006:
            result = _dggBlock = new OfficeArtFDGGBlock(header);
            break;
        // The store gets this container's data stream, which it passes on to every FBSE entry it
        // creates.
        case OfficeArtBStoreContainer.RECORD_ID:
            result = _bStore = new OfficeArtBStoreContainer(header, dataStream);
            break;
        case (short) 0xF00B:
            result = new OfficeArtFOPT(header);
            break;
        case (short) 0xF122:
            result = new OfficeArtTertiaryFOPT(header);
            break;
        case (short) 0xF11E:
            result = new OfficeArtSplitMenuColorContainer(header);
            break;
        case (short) 0xF11A:
            result = new OfficeArtColorMRUContainer(header);
            break;
        default:
            assert(false);
            result = super.createChild(header);
        }
        return result;
    }

    /**
     * Returns the blip record from this drawing group.
     */
    public EscherBlip getBlipRecord(int index) {
        // The index counts all children of the store. null comes back when there is no store or
        // when the child at that index is not an EscherBlip.
        EscherBlip result = null;
        if (_bStore != null) {
            EscherRecord child = _bStore.getChild(index);
            if (child instanceof EscherBlip) {
                result = (EscherBlip) child;
            }
        }
        return result;
    }
    
    /**
     * The value returned is the FDGG block's spidMax, or 0 when no block has been read or added.
     */
    public int getIdClusterCount() {
        int result;
        if (_dggBlock != null) {
            result = _dggBlock.getSpidMax();
        } else {
            result = 0;
        }
        return result;
    }
    
    public void writeChildren(OLEOutputStream2 os, OLEOutputStream2 dataOutputStream) {
        for (EscherRecord child : _childs) {
            child.writeHeader(os);
            // The identity check picks out the store instance. Its header is already written
            // above, so only its children follow, with blip data going to dataOutputStream.
            if (child == _bStore) {
                _bStore.writeChildren(os, dataOutputStream);
            } else {
                child.write(os);
            }
        }
    }
    
    private static final long serialVersionUID = 1353025587247599917L;

}
