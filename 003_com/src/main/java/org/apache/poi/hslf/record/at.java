package org.apache.poi.hslf.record;

/**
 * The record of a notes page or of the notes master.
 */
public class at extends bq {

    private NotesAtom eqt;

    /**
     * An empty notes page; followMaster tells whether it uses the notes master.
     */
    public at(k document, boolean followMaster) {
        this.header = createContainerHeader(15, 0, RecordTypes.Notes.typeID);
        this.eqt = new NotesAtom();
        if (!followMaster) {
            this.eqt.setFlags(0);
        }
        a(this.eqt, document);
    }

    protected at(byte[] source, int start, int len) {
        super(source, start, len);
        for (Record child : this.children) {
            if (child instanceof NotesAtom) {
                this.eqt = (NotesAtom) child;
            }
        }
    }

    @Override
    public long getRecordType() {
        return RecordTypes.Notes.typeID;
    }

    public NotesAtom aMU() {
        return this.eqt;
    }

    /**
     * Sets the slide the notes belong to.
     */
    public void jV(int slideId) {
        this.eqt.zC(slideId);
    }
}
