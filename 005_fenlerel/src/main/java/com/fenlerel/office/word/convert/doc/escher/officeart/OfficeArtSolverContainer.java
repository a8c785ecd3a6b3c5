/*
 * Parses a container whose children are built by record id. Three known ids become
 * EscherUnknownRecord objects, and anything else trips the assert and falls back to the base
 * container's choice.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import com.fenlerel.office.word.convert.doc.escher.EscherContainerRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherUnknownRecord;

public class OfficeArtSolverContainer extends EscherContainerRecord {

    public final static short RECORD_ID = (short)0xF005;
    private static final long serialVersionUID = 7638737712115230552L;

    public OfficeArtSolverContainer(EscherHeader header) {
        super(header);
    }

    @Override
    protected EscherRecord createChildRecord(EscherHeader h) {

        EscherRecord rec;
        switch ( h.getRecordId() ) {
        // These three ids are kept as EscherUnknownRecord rather than given their own types.
        case (short)0xF012:
        case (short)0xF014:
        case (short)0xF017:
            rec = new EscherUnknownRecord(h);
            break;
        default:
            // With assertions off, an unexpected id still gets a record from the base class
            // instead of failing.
            assert false;
            rec = super.createChildRecord(h);
            break;
        }

        return rec;
    }
}
