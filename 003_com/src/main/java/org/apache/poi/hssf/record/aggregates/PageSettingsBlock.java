package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.BottomMarginRecord;
import org.apache.poi.hssf.record.FooterRecord;
import org.apache.poi.hssf.record.HCenterRecord;
import org.apache.poi.hssf.record.HeaderRecord;
import org.apache.poi.hssf.record.LeftMarginRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RightMarginRecord;
import org.apache.poi.hssf.record.TopMarginRecord;
import org.apache.poi.hssf.record.VCenterRecord;

/**
 * The page setup of a sheet: page breaks, header and footer, centering, margins and the print
 * setup, kept in file order.
 */
public final class PageSettingsBlock extends RecordAggregate {

    private final List<Record> records = new ArrayList<Record>();

    /** Default page settings: empty header and footer, no centering. */
    public PageSettingsBlock() {
        records.add(new HeaderRecord());
        records.add(new FooterRecord());
        records.add(new HCenterRecord());
        records.add(new VCenterRecord());
    }

    /** Reads the page setting records that come next in the stream. */
    public PageSettingsBlock(org.apache.poi.hssf.a.k rs) {
        while (DJ(rs.peekNextSid()))
            records.add(rs.getNext());
    }

    /** Whether records of this type belong to the page settings. */
    public static boolean DJ(int sid) {
        switch (sid) {
            case 0x1B: // HORIZONTALPAGEBREAK
            case 0x1A: // VERTICALPAGEBREAK
            case 0x14: // HEADER
            case 0x15: // FOOTER
            case 0x83: // HCENTER
            case 0x84: // VCENTER
            case 0x26: // LEFTMARGIN
            case 0x27: // RIGHTMARGIN
            case 0x28: // TOPMARGIN
            case 0x29: // BOTTOMMARGIN
            case 0x4D: // PLS
            case 0xA1: // PRINTSETUP
            case 0xE9: // BITMAP
                return true;
        }
        return false;
    }

    @Override
    public void visitContainedRecords(RecordVisitor rv) {
        for (Record r : records)
            rv.visitRecord(r);
    }

    /** The record of the given type, or null. */
    public Record findRecord(int sid) {
        for (Record r : records) {
            if (r.aUi() == sid)
                return r;
        }
        return null;
    }
}
