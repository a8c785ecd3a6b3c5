/*
 * Keeps the picture-store container, whose children are FBSE entries or blip records with ids from
 * 0xF018 through 0xF117. Children arrive either from reading, through createChild, or from
 * building, through addChild, which also grows the header size and count. On output, writeChildren
 * sends each child's header to the document stream and lets FBSE entries place blip data in a
 * separate data stream. The data stream given at construction is handed to every FBSE entry
 * created here, so all entries of one store share it.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.escher.EscherBlipRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherBlipFactory;
import com.fenlerel.office.word.convert.doc.escher.EscherContainerRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class OfficeArtBStoreContainer extends EscherContainerRecord {

    public static final short RECORD_ID = (short) 0xF001;
    
     /**
      * Transient, so it is null after deserialization, and FBSE entries created afterwards receive
      * null.
      */
     protected transient DocumentStream dataStream;
    
    public OfficeArtBStoreContainer() {
        super(new EscherHeader((byte) 15, (short) 0, RECORD_ID, 0));
    }
    
    public OfficeArtBStoreContainer(EscherHeader header, DocumentStream dataStream) {
        super(header);
        assert(dataStream != null);
        this.dataStream = dataStream;
    }

    public void addChild(EscherRecord child) {
        short recordID = child.getRecordId();
        // FBSE entries or blip records (0xF018..0xF117)
        if (recordID==OfficeArtFBSE.RECORD_ID || recordID>=(short) 0xF018 && recordID<=(short) 0xF117) {
            _childs.add(child);
            // Each accepted child adds its total size to the header size and raises the header
            // version by one, so the version follows the number of children added this way.
            _header.setSize(_header.getSize()+child.getTotalSize());
            _header.setVersion(((short)(_header.getVersion() + 1)));
        } else {
            assert(false);
        }
    }

    /**
     * Builds the child for a header already read. FBSE entries get the shared data stream so they
     * can later fetch their blips by offset, and ids in the blip range go to EscherBlipFactory.
     */
    @Override
    protected EscherRecord createChild(EscherHeader header) {
        short recordID = header.getRecordId();
        EscherRecord result;
        if (recordID==OfficeArtFBSE.RECORD_ID) {
            result = new OfficeArtFBSE(header, dataStream);
        } else
        if (recordID>=(short) 0xF018 && recordID<=(short) 0xF117) {
            result = EscherBlipFactory.createRecord(header);
        } else {
            assert(false);
            result = super.createChild(header);
        }
        return result;
    }
    
    public void writeChildren(OLEOutputStream2 os, OLEOutputStream2 dataOutputStream) {
        for (EscherRecord child : _childs) {
            // The header goes out first. FBSE entries then write their body to os and may append
            // blip data to dataOutputStream, while blip records write only to os.
            child.writeHeader(os);
            
            if (child instanceof OfficeArtFBSE) {
                OfficeArtFBSE fbse = (OfficeArtFBSE) child;
                fbse.write(os, dataOutputStream);
            } else
            if (child instanceof EscherBlipRecord) {
                EscherBlipRecord embeddedBlip = (EscherBlipRecord) child;
                embeddedBlip.write(os);
            }
        }
    }
    
    private static final long serialVersionUID = -4406672278185490391L;

}
