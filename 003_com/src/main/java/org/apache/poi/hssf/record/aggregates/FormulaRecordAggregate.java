package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.StringRecord;

/**
 * A formula cell: its FORMULA record, the STRING record that holds a text result, and the ARRAY
 * or TABLE record that follows the first cell of an array formula or a data table.
 */
public final class FormulaRecordAggregate extends RecordAggregate implements CellValueRecordInterface {

    private final FormulaRecord formulaRecord;
    private StringRecord stringRecord;
    private final List<Record> attachedRecords = new ArrayList<Record>(1);

    public FormulaRecordAggregate(FormulaRecord formulaRecord, StringRecord stringRecord, a svm) {
        this.formulaRecord = formulaRecord;
        if (formulaRecord.isSharedFormula())
            svm.a(formulaRecord);
        // a STRING record is kept only while the cached result is text
        this.stringRecord = formulaRecord.aZl() == 1 ? stringRecord : null;
    }

    /** Keeps an ARRAY or TABLE record that belongs to this cell. */
    public void attachRecord(Record rec) {
        attachedRecords.add(rec);
    }

    /** The FORMULA record. */
    public FormulaRecord bfD() {
        return formulaRecord;
    }

    /** The cached text result, or null. */
    public String bfF() {
        return stringRecord == null ? null : stringRecord.getString();
    }

    /** Stores a text result: the STRING record follows the formula when it is written. */
    public void setCachedStringResult(String value) {
        if (stringRecord == null)
            stringRecord = new StringRecord();
        stringRecord.setString(value);
        formulaRecord.setCachedResultTypeString(value.length() == 0);
    }

    /** Drops the text result, when the result is no longer text. */
    public void clearCachedStringResult() {
        stringRecord = null;
    }

    @Override
    public void visitContainedRecords(RecordVisitor rv) {
        rv.visitRecord(formulaRecord);
        for (Record r : attachedRecords)
            rv.visitRecord(r);
        if (stringRecord != null)
            rv.visitRecord(stringRecord);
    }

    public int getRow() {
        return formulaRecord.getRow();
    }

    public short aVU() {
        return formulaRecord.aVU();
    }

    public void hR(int row) {
        formulaRecord.hR(row);
    }

    public void aA(short col) {
        formulaRecord.aA(col);
    }

    public void aQ(short xf) {
        formulaRecord.aQ(xf);
    }

    public short aVV() {
        return formulaRecord.aVV();
    }

    /** A copy with copies of the records. */
    public FormulaRecordAggregate aVX() {
        StringRecord sr = null;
        if (stringRecord != null) {
            sr = new StringRecord();
            sr.setString(stringRecord.getString());
        }
        FormulaRecordAggregate copy = new FormulaRecordAggregate(formulaRecord.aVX(), sr, a.ezb);
        for (Record r : attachedRecords)
            copy.attachedRecords.add(r.aUk());
        return copy;
    }

    @Override
    public String toString() {
        return formulaRecord.toString();
    }
}
