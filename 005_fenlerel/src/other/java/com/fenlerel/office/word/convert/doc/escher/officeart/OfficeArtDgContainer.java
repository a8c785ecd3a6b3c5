/*
 * Holds one drawing container and sorts its children by record id as they are read or added. Shape
 * containers are also kept in a separate list, and the group container with id 0xF003 is
 * remembered as the patriarch. After a read, the patriarch's direct children are scanned to map
 * shape ids to picture indexes. readContainer is the entry point for reading: it takes the header,
 * bounds the stream to the body and reads the children within that bound.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherContainerRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.util.SerializableSparseIntArray;

import java.util.ArrayList;

public class OfficeArtDgContainer extends EscherContainerRecord {

    public static final short RECORD_ID = (short) 0xF002;
    
	protected OfficeArtSpgrContainer _patriarchSpgrContainer;
	protected ArrayList<OfficeArtSpContainer> _spContainers = new ArrayList<OfficeArtSpContainer>();
	
    /**
     * Filled only by read, through updateShapeBlipMap; children given to addChild never reach it.
     */
    protected SerializableSparseIntArray _shapeToBlipID = new SerializableSparseIntArray();
    
    public OfficeArtDgContainer() {
        super(new EscherHeader((byte) 15, (short) 0, RECORD_ID, 0));
    }
    
    public OfficeArtDgContainer(EscherHeader header) {
        super(header);
        assert(header.getRecordId() == RECORD_ID);
    }

    public static OfficeArtDgContainer readContainer(DocumentStream stream) {
        OfficeArtDgContainer result;
        EscherHeader header = new EscherHeader(stream);
        // The limit stops child parsing at the end of this container's body. The finally restores
        // the caller's limit even when reading fails, so later reads see the whole stream again.
        long oldLimit = stream.setLimit(stream.position() + header.getSize());
        try {
            result = new OfficeArtDgContainer(header);
            result.read(stream);
        } finally {
            stream.setLimit(oldLimit);
        }
        return result;
    }
    
    public void addChild(EscherRecord child) {
        switch (child.getRecordId()) {
		// A shape container joins the shape list and then falls through to the common path, which
		// stores it and grows the header size.
		case (short) 0xF004: // OfficeArtSpContainer
		    _spContainers.add((OfficeArtSpContainer) child);
		    // fall through
		case (short) 0xF005: // OfficeArtSolverContainer
		case OfficeArtFDG.RECORD_ID:
		case (short) 0xF118: // OfficeArtFRITContainer
            _childs.add(child);
            _header.setSize(_header.getSize()+child.getTotalSize());
            break;
        // The patriarch field keeps only the last group container added.
        case (short) 0xF003: // OfficeArtSpgrContainer
            _patriarchSpgrContainer = (OfficeArtSpgrContainer) child;
            _childs.add(child);
            _header.setSize(_header.getSize()+child.getTotalSize());
            break;
        default:
            assert(false);
        }
    }

    /**
     * Builds the child for a header read from the stream. The header size already came from the
     * stream, so unlike addChild this leaves _header alone. Shape containers and the group
     * container are recorded here too, which updateShapeBlipMap relies on after read.
     */
    @Override
    protected EscherRecord createChild(EscherHeader header) {
        EscherRecord result;
        switch (header.getRecordId()) {
        case (short) 0xF004:
            result = new OfficeArtSpContainer(header);
            _spContainers.add((OfficeArtSpContainer) result);
            break;
        case (short) 0xF003:
            result = _patriarchSpgrContainer = new OfficeArtSpgrContainer(header);
            break;
        case (short) 0xF005:
            result = new OfficeArtSolverContainer(header);
            break;
        case (short) 0xF118:
            result = new OfficeArtFRITContainer(header);
            break;
        case OfficeArtFDG.RECORD_ID:
            result = new OfficeArtFDG(header);
            break;
        default:
            assert(false);
            result = super.createChild(header);
        }
        return result;
    }
    
    private void updateShapeBlipMap() {
        if (_patriarchSpgrContainer != null) {
            // Only direct children of the patriarch are scanned, so shapes nested in inner groups
            // are not visited. For an inner group, the map key is its first shape id.
            for (int i=0; i<_patriarchSpgrContainer.getChildCount(); i++) {
                EscherRecord obj = _patriarchSpgrContainer.getChild(i);
                if (obj instanceof OfficeArtSpContainer) {
                    OfficeArtSpContainer sp = (OfficeArtSpContainer) obj;
                    int blipID = sp.getPictureIndex();
                    // A value of -1 from either getter skips the entry. Example: a shape with
                    // picture index 3 and shape id 1025 stores 1025 mapped to 3.
                    if (blipID != -1) {
                        int msoSPID = sp.getShapeId();
                        if (msoSPID != -1) {
                            _shapeToBlipID.put(msoSPID, blipID);
                        }
                    }
                } else
                if (obj instanceof OfficeArtSpgrContainer) {
                    OfficeArtSpgrContainer spg = (OfficeArtSpgrContainer) obj;
                    int blipID = spg.getPictureIndex();
                    if (blipID != -1) {
                        int msoSPID = spg.getFirstShapeId();
                        if (msoSPID != -1) {
                            _shapeToBlipID.put(msoSPID, blipID);
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public void read(DocumentStream stream) {
		// The map can only be built after super.read, because the patriarch field is set while the
		// children are created.
		super.read(stream);
		updateShapeBlipMap();
    }

    public OfficeArtSpgrContainer getPatriarchSpgrContainer() {
        return _patriarchSpgrContainer;
    }
    
	/**
	 * Returns the internal list, not a copy, so changes a caller makes appear in this container.
	 */
	public ArrayList<OfficeArtSpContainer> getSpContainers() {
		return _spContainers;
	}
	
    private static final long serialVersionUID = 256476955024056740L;

}
