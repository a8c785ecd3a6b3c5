/*
 * Writes cell value records to a stream and reads them back from one, closing the stream in both
 * directions. Writing picks a reusable byte buffer, then either lets each aggregate record write
 * itself or serializes a plain record into the buffer and copies it out. Reading parses every
 * record, wraps each formula record in a FormulaRecordAggregate together with a directly following
 * string record, and keeps only cell-value records.
 */
package org.apache.poi.hssf.usermodel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.aggregates.RecordAggregate;
import org.apache.poi.hssf.record.aggregates.a;
import org.apache.poi.hssf.record.b_2;

public class av {

    /**
     * Writes the specified records to a byte stream at once and closes the stream.
     */
    public static void a(OutputStream outputStream, ArrayList<CellValueRecordInterface> recordsList, org.apache.poi.hssf.a.q dataProvider) throws IOException {

        // This return comes before the try, so a null list leaves the stream open; an empty list
        // still closes it.
        if (recordsList == null) {
            return;
        }

        try {
            int totalCount = recordsList.size();
            if (totalCount > 0) {

                // ...allocate the largest buffer that fits in memory.
                byte[] bytes = null;
                // Tries buffers of 25, 20, 15 and 10 times 16448 bytes (411200, 328960, 246720,
                // 164480) and finally 16448. The last attempt has no catch, so if it fails the
                // error reaches the caller, after the finally block has closed the stream.
                try {
                    System.gc();
                    System.gc();
                    bytes = new byte[25 * 16448];

                } catch (Throwable th) {

                    try {
                        System.gc();
                        System.gc();
                        bytes = new byte[20 * 16448];

                    } catch (Throwable th1) {

                        try {
                            System.gc();
                            System.gc();
                            bytes = new byte[15 * 16448];

                        } catch (Throwable th2) {

                            try {
                                System.gc();
                                System.gc();
                                bytes = new byte[10 * 16448];

                            } catch (Throwable th3) {
                                System.gc();
                                System.gc();
                                bytes = new byte[16448];
                            }

                        }

                    }

                }

                // ...dump the records.
                int totalRecords = 0;
                int recordLen;
                for (int i = 0; i < totalCount; i++) {
                    CellValueRecordInterface rvRecord = recordsList.get(i);
                    // Null entries and entries that are not RecordBase are skipped and add nothing
                    // to the running total.
                    if (rvRecord != null && rvRecord instanceof RecordBase) {
                        RecordBase record = (RecordBase)rvRecord;
                        if (record instanceof RecordAggregate) {
                            RecordAggregate aggregate = (RecordAggregate)record;
                            // An aggregate writes straight to the stream; it gets the running byte
                            // total as its offset and returns its own length.
                            recordLen = aggregate.b(outputStream, totalRecords, bytes, dataProvider);
                            totalRecords += recordLen;

                        } else {
                            record.a(0, bytes, dataProvider);
                            // A plain record is serialized at offset 0 of the buffer. The length
                            // this call returns is the number of bytes copied to the stream.
                            recordLen = record.a(0, bytes, dataProvider);
                            totalRecords += recordLen;
                            outputStream.write(bytes, 0, recordLen);
                        }
                    }
                }
            }

        } finally {
            System.gc();
            System.gc();
            // The stream is closed on success and on failure. An error while closing is ignored.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable th1) { }
            }
        }
    }


    /**
     * Reads the cell value records from the stream and closes it. Formula records are
     * combined with a following string record; returns null when nothing is read or on error.
     */
    public static List<CellValueRecordInterface> a(InputStream inputStream, am sheetData) {

        // A null stream gives null, and there is nothing to close.
        if (inputStream == null) {
            return null;
        }

        List<CellValueRecordInterface> cvRecordsList = null;

        try {
            List<Record> recordsList = b_2.a(inputStream, "", null, 0);
            // If parsing yields no list or an empty one, the result stays null. Empty input
            // therefore returns null and not an empty list.
            if (recordsList != null) {
                int totalCount = recordsList.size();
                if (totalCount > 0) {
                    cvRecordsList = new ArrayList<CellValueRecordInterface>();
                    for (int i = 0; i < totalCount; i++) {
                        Record record = recordsList.get(i);

                        if (record instanceof FormulaRecord) {
                            FormulaRecordAggregate fRecord = null;
                            StringRecord strRecord = null;

                            // A null sheetData throws here once a formula record is met, and the
                            // catch below then turns the whole result into null.
                            a aggregate = sheetData.bya();

                            FormulaRecord tempRecord = (FormulaRecord)record;
                            // The formula is added to the aggregate only when bER() is true. Even
                            // when it is not added, the aggregate is still passed to the wrapper.
                            if (tempRecord.bER()) {
                                aggregate.a(tempRecord);
                            }

                            // ...check if the next structure is a string record
                            Record nextRecord = null;
                            // Looks one record ahead. A following StringRecord is taken into the
                            // wrapper and skipped by i++, so [Formula, String, Number] gives two
                            // entries: the combined formula and the number.
                            if (i < totalCount - 1) {
                                nextRecord = recordsList.get(i + 1);
                                if (nextRecord instanceof StringRecord) {
                                    strRecord = (StringRecord)nextRecord;
                                    i++;
                                }
                            }

                            // ..append a formula structure to the resulting list
                            fRecord = new FormulaRecordAggregate(tempRecord, strRecord, aggregate);
                            cvRecordsList.add(fRecord);

                        } else {
                            // Records that are neither formula records nor cell-value records are
                            // dropped.
                            if (record instanceof CellValueRecordInterface) {
                                cvRecordsList.add((CellValueRecordInterface)record);
                            }
                        }
                    }
                }
            }

        } catch (Throwable th) {
            // Any failure throws away the partly built list, so the caller gets null.
            cvRecordsList = null;

        } finally {
            System.gc();
            System.gc();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable th1) { }
            }
        }

        return cvRecordsList;
    }
}
