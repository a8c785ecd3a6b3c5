/*
 * Writes the workbook's shared-string table as a SpreadsheetML "sst" part, one "si" entry per
 * unique string, in the table's own index order. writeXml drives the output and sends each entry
 * to writeRichString or writePlainString depending on whether it has formatting runs. The rich
 * path splits the text at run boundaries and writes a run-properties block from each run's font.
 * While writing, progress is reported to the listener as a share of the span that the caller set
 * aside for this part.
 */
package com.fenlerel.office.excel.chart3;

import com.fenlerel.office.excel.export.ExportJob;

import java.io.IOException;

import org.apache.poi.hssf.usermodel.an;

import org.apache.poi.hssf.record.h;
import org.apache.poi.hssf.usermodel.x;

public class SharedStringsWriter
    extends PartWriter
{
    private an workbook;
    private final String singleValue;
    private final String singleAccountingValue;
    private final String doubleValue;
    private final String doubleAccountingValue;
    private ExportJob.ExportListener progressListener;

    /**
     * Progress values reported from this part run from progressOffset up to progressOffset plus
     * progressSpan, scaled by how many entries have been written.
     */
    private int progressOffset;
    private int progressSpan;

    public SharedStringsWriter(ExportContext context, an workbook, ExportJob.ExportListener progressListener, int progressOffset, int progressSpan)
    {
        super(context);
        singleValue = "single";
        singleAccountingValue = "singleAccounting";
        doubleValue = "double";
        doubleAccountingValue = "doubleAccounting";
        this.workbook = null;
        this.progressListener = null;
        this.progressOffset = 0;
        this.progressSpan = 0;
        this.workbook = workbook;
        this.progressListener = progressListener;
        this.progressOffset = progressOffset;
        this.progressSpan = progressSpan;
    }

    @Override
    void writeXml(XmlWriter writer)
        throws IOException
    {
        int count = workbook.aTi();
        int uniqueCount = workbook.aTh();
        writer.startDocument();
        writer.startElement("sst", null);
        writer.declareNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main", null);
        // When count is zero, both count and uniqueCount attributes are left out, so an empty
        // table is written as a bare sst element.
        if (count > 0)
        {
            writer.addLongAttribute("count", null, count);
            assert uniqueCount > 0;
            writer.addLongAttribute("uniqueCount", null, uniqueCount);
        }
        writer.closeStartTag();
        for (int j = 0; j < uniqueCount; j++)
        {
            h unicodeString = workbook.FR(j);
            if (unicodeString.beq())
                writeRichString(writer, unicodeString);
            else
                writePlainString(writer, unicodeString.getString());
            // report progress every 20 strings
            if (j % 20 == 0)
            {
                // For example, with a span of 50 and 200 unique strings, j = 40 gives 10 and
                // reports progressOffset + 10; j = 0 always gives 0, so nothing is sent for the
                // first entry.
                int offset = (progressSpan * j) / uniqueCount;
                if (offset > 0)
                    progressListener.onPageProgress(progressOffset + offset);
            }
        }

        writer.endElement();
    }

    void writeRichString(XmlWriter writer, h unicodeString)
        throws IOException
    {
        writer.startElement("si", null);
        String str = unicodeString.getString();
        // index -1 stands for the text before the first format run
        for (int i = -1; i < unicodeString.bel(); i++)
        {
            h.a run = null;
            if (i >= 0)
                run = unicodeString.Dt(i);
            short start = (i < 0 ? 0 : run.bet());
            short str_end = ((short) (i != unicodeString.bel() - 1 ? unicodeString.Dt(i + 1).bet() : str.length()));
            // Empty slices are skipped, such as a run that starts at the same offset as the next
            // one.
            if (start < str_end)
            {
                writer.startElement("r", null);
                // The leading slice (i = -1) has no run, so it is written without rPr and takes
                // the cell's default formatting.
                if (run != null)
                {
                    x font = workbook.dK(run.aWB());
                    writer.startElement("rPr", null);
                    // A weight of 700 is the bold weight; any other weight writes no b element.
                    if (font.bkS() == 700)
                    {
                        writer.startElement("b", null);
                        writer.endEmptyElement();
                    }
                    if (font.bkP())
                    {
                        writer.startElement("i", null);
                        writer.endEmptyElement();
                    }
                    if (font.bkQ())
                    {
                        writer.startElement("strike", null);
                        writer.endEmptyElement();
                    }
                    writer.startElement("sz", null);
                    writer.addDoubleAttribute("val", null, font.bkO());
                    writer.endEmptyElement();
                    // Only codes 1, 33, 2 and 34 get a val attribute. Any other nonzero code
                    // writes a bare u element, which SpreadsheetML reads as single underline.
                    if (font.aYY() != 0)
                    {
                        writer.startElement("u", null);
                        switch (font.aYY())
                        {
                        case 1:
                            writer.addAttribute("val", null, singleValue);
                            break;

                        case 33:
                            writer.addAttribute("val", null, singleAccountingValue);
                            break;

                        case 2:
                            writer.addAttribute("val", null, doubleValue);
                            break;

                        case 34:
                            writer.addAttribute("val", null, doubleAccountingValue);
                            break;
                        }
                        writer.endEmptyElement();
                    }
                    org.apache.poi.hssf.b.i color = workbook.bmt().dE(font.bkR());
                    writer.startElement("color", null);
                    // If the color cannot be resolved, opaque black is written in ARGB form, so
                    // every run still has a color element.
                    if (color == null)
                        writer.addAttribute("rgb", null, "FF000000");
                    else
                        writer.addAttribute("rgb", null, org.apache.poi.hssf.b.i.c(color));
                    writer.endEmptyElement();
                    writer.startElement("rFont", null);
                    writer.addAttribute("val", null, font.oQ());
                    writer.endEmptyElement();
                    writer.endElement();
                }
                String text = str.subSequence(start, str_end).toString();
                // trim() changes the string only if there is leading or trailing whitespace or
                // control characters. Only then is xml:space="preserve" added, so XML readers keep
                // those characters.
                if (text.trim().compareTo(text) != 0)
                {
                    writer.startElement("t", null);
                    writer.addAttribute("space", "xml", "preserve");
                    writer.closeStartTag();
                } else
                {
                    writer.startElementClosed("t", null);
                }
                writer.writeText(text);
                writer.endElement();
                writer.endElement();
            }
        }

        writer.endElement();
    }

    void writePlainString(XmlWriter writer, String str)
        throws IOException
    {
        writer.startElement("si", null);
        // This uses the same whitespace test as the rich path, applied to the whole string, which
        // goes into a single t element directly inside si.
        if (str.trim().compareTo(str) != 0)
        {
            writer.startElement("t", null);
            writer.addAttribute("space", "xml", "preserve");
            writer.closeStartTag();
        } else
        {
            writer.startElementClosed("t", null);
        }
        writer.writeText(str);
        writer.endElement();
        writer.endElement();
    }
}
