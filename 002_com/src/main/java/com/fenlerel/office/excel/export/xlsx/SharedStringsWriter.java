/*
 * Writes the workbook's shared-string table as the SpreadsheetML sst part, with one si entry for
 * each unique string, and reports progress as it goes. write opens the sst root with count and
 * uniqueCount. It then fetches each record by index and passes it to writeRichString, which splits
 * the text into formatted r runs with rPr font properties, or to writePlainString, which writes a
 * single t element. The progress offset and span given to the constructor map this part's work
 * onto a slice of the listener's overall range.
 */
package com.fenlerel.office.excel.export.xlsx;

import com.fenlerel.office.excel.export.WorkbookExporter;

import org.apache.poi.hssf.record.h;
import org.apache.poi.hssf.usermodel.ab;
import org.apache.poi.hssf.usermodel.at;

public class SharedStringsWriter extends PartWriter {
    private at _workBook = null;
    /**
     * Receives setProgress calls during write; each value is progressOffset plus a share of
     * progressSpan in proportion to how far the loop has got.
     */
    private WorkbookExporter.ProgressListener2 progressListener = null;
    private int progressOffset = 0;
    private int progressSpan = 0;
    private final String underlineSingle = "single";
    private final String underlineSingleAccounting = "singleAccounting";
    private final String underlineDouble = "double";
    private final String underlineDoubleAccounting = "doubleAccounting";

    public SharedStringsWriter(WriterContext ws, at wb, WorkbookExporter.ProgressListener2 pl, int progressOffset, int progressSpan) {
        super(ws);
        this._workBook = wb;
        this.progressListener = pl;
        this.progressOffset = progressOffset;
        this.progressSpan = progressSpan;
    }

    @Override
    void write(XmlWriter xmlWriter) {
        int numOfStrings = this._workBook.byq();
        int numOfUniqueStrings = this._workBook.byp();
        xmlWriter.writeStartDocument();
        xmlWriter.startElement("sst", null);
        xmlWriter.declareNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main", null);
        // When numOfStrings is zero or negative, the sst element is written without the count and
        // uniqueCount attributes.
        if (numOfStrings > 0) {
            xmlWriter.addAttribute2("count", null, numOfStrings);
            assert numOfUniqueStrings > 0;
            xmlWriter.addAttribute2("uniqueCount", null, numOfUniqueStrings);
        }
        xmlWriter.closeStartTag();
        // Records are read by index from 0 to numOfUniqueStrings - 1, so the si entries follow the
        // record index order.
        for (int i = 0; i < numOfUniqueStrings; i++) {
            h sstRecord = this._workBook.LD(i);
            if (sstRecord.bJW()) {
                writeRichString(xmlWriter, sstRecord);
            } else {
                writePlainString(xmlWriter, sstRecord.getString());
            }
            // Progress is reported every 20 strings. With progressSpan 30 and 200 unique strings,
            // i = 20 gives 30 * 20 / 200 = 3, and the listener gets progressOffset + 3; i = 0
            // always gives 0 and is skipped by the check below.
            if (i % 20 == 0) {
                int progressValue = (this.progressSpan * i) / numOfUniqueStrings;
                if (progressValue > 0) {
                    this.progressListener.setProgress(this.progressOffset + progressValue);
                }
            }
        }
        xmlWriter.endElement();
    }

    /**
     * Emits one si with an r element for each non-empty span between run starts, and the span
     * before the first run gets no rPr. Boundaries come from each run's bJZ() value and from the
     * string length. For "Hello world" (length 11) with runs starting at 0 and 6, index -1 covers
     * 0..0 and is skipped, run 0 covers 0..6 ("Hello ") and run 1 covers 6..11 ("world"). With no
     * runs at all, index -1 is also the last index, so the whole string is written as one
     * unformatted r.
     */
    void writeRichString(XmlWriter xmlWriter, h sstRecord) {
        xmlWriter.writeOpenElement("si", null);
        String plainString = sstRecord.getString();
        // Index -1 covers the text before the first formatting run
        for (int i = -1; i < sstRecord.bJR(); i++) {
            h.a run = null;
            if (i >= 0) {
                run = sstRecord.IT(i);
            }
            short curRunStart;
            if (i >= 0) {
                curRunStart = run.bJZ();
            } else {
                curRunStart = 0;
            }
            short curRunEnd;
            if (i == sstRecord.bJR() - 1) {
                curRunEnd = (short) plainString.length();
            } else {
                curRunEnd = sstRecord.IT(i + 1).bJZ();
            }
            // Empty spans, such as the one before a first run that starts at 0, are skipped so no
            // empty r elements are written.
            if (curRunStart < curRunEnd) {
                xmlWriter.writeOpenElement("r", null);
                if (run != null) {
                    ab font = this._workBook.dO(run.bCb());
                    xmlWriter.writeOpenElement("rPr", null);
                    // Only a bRe() value of exactly 700 produces a b element; the properties are
                    // written in the order b, i, strike, sz, u, color, rFont.
                    if (font.bRe() == 700) {
                        xmlWriter.startElement("b", null);
                        xmlWriter.endEmptyElement();
                    }
                    if (font.bRb()) {
                        xmlWriter.startElement("i", null);
                        xmlWriter.endEmptyElement();
                    }
                    if (font.bRc()) {
                        xmlWriter.startElement("strike", null);
                        xmlWriter.endEmptyElement();
                    }
                    xmlWriter.startElement("sz", null);
                    xmlWriter.addAttribute2("val", null, font.bRa());
                    xmlWriter.endEmptyElement();
                    if (font.bEB() != 0) {
                        xmlWriter.startElement("u", null);
                        // bEB() values other than 1, 2, 33 and 34 still produce a u element, but
                        // one without a val attribute.
                        switch (font.bEB()) {
                            case 1:
                                xmlWriter.addAttribute("val", null, "single");
                                break;
                            case 2:
                                xmlWriter.addAttribute("val", null, "double");
                                break;
                            case 33:
                                xmlWriter.addAttribute("val", null, "singleAccounting");
                                break;
                            case 34:
                                xmlWriter.addAttribute("val", null, "doubleAccounting");
                                break;
                        }
                        xmlWriter.endEmptyElement();
                    }
                    org.apache.poi.hssf.b.i color = this._workBook.bSK().dI(font.bRd());
                    xmlWriter.startElement("color", null);
                    // When no colour is found, opaque black is written in ARGB hex.
                    if (color == null) {
                        xmlWriter.addAttribute("rgb", null, "FF000000");
                    } else {
                        xmlWriter.addAttribute("rgb", null, org.apache.poi.hssf.b.i.c(color));
                    }
                    xmlWriter.endEmptyElement();
                    xmlWriter.startElement("rFont", null);
                    xmlWriter.addAttribute("val", null, font.BD());
                    xmlWriter.endEmptyElement();
                    xmlWriter.endElement();
                }
                String text = plainString.subSequence(curRunStart, curRunEnd).toString();
                // trim() strips leading and trailing characters up to the space character, so text
                // that starts or ends with whitespace gets xml:space="preserve" and keeps those
                // characters when read back.
                if (text.trim().compareTo(text) != 0) {
                    // startElement leaves the tag open so the attribute can be added before
                    // closeStartTag.
                    xmlWriter.startElement("t", null);
                    xmlWriter.addAttribute("space", "xml", "preserve");
                    xmlWriter.closeStartTag();
                } else {
                    xmlWriter.writeOpenElement("t", null);
                }
                xmlWriter.writeEscapedText(text);
                xmlWriter.endElement();
                xmlWriter.endElement();
            }
        }
        xmlWriter.endElement();
    }

    /**
     * Writes an si holding a single t with the whole string, using the same whitespace rule as the
     * rich runs.
     */
    void writePlainString(XmlWriter xmlWriter, String text) {
        xmlWriter.writeOpenElement("si", null);
        if (text.trim().compareTo(text) != 0) {
            xmlWriter.startElement("t", null);
            xmlWriter.addAttribute("space", "xml", "preserve");
            xmlWriter.closeStartTag();
        } else {
            xmlWriter.writeOpenElement("t", null);
        }
        xmlWriter.writeEscapedText(text);
        xmlWriter.endElement();
        xmlWriter.endElement();
    }
}
