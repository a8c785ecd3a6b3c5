/*
 * Serializes one sheet of a binary-format workbook into a SpreadsheetML worksheet or chartsheet
 * XML part, started by write() from the PartWriter base. write picks the root element from the
 * sheet entry's type. A fixed series of section writers then each read from _sheet and stream
 * elements through the XmlWriter passed down to them. writeDimension scans the rows first and
 * stores the used range in _top, _left and _right, which the selection and the row spans read
 * later. Relationship ids for drawings, tables and hyperlinks come from positions in the entry's
 * relationships part, and row writing reports progress to a listener.
 */
package com.fenlerel.office.excel.export.xlsx;

import com.fenlerel.office.excel.export.WorkbookExporter;

import java.util.ArrayList;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

/**
 * One instance writes one sheet part. The constructor sets the entry, sheet and progress fields
 * for good, while _top, _left and _right are filled in during write.
 */
public class WorksheetWriter extends PartWriter
{
	
    /**
     * Entry for this part. getType() chooses worksheet or chartsheet, getSheetIndex() selects the
     * sheet, and getRelationships() supplies the ordered list whose positions become rId values.
     */
    private SheetNode sheetEntry;
    /**
     * Sheet being written, looked up once in the constructor. Every section writer reads its data
     * from it.
     */
    private am _sheet;
    private final String relPrefix = "r";
    /**
     * First used row, set by writeDimension to bSb(). It stays 0 when no row is present and,
     * together with _left, gives the selection's active cell.
     */
    private int _top;
    /**
     * Smallest bRI() over all present rows, zero-based. For example, _top 4 and _left 2 make the
     * active cell the one at row index 4, column index 2.
     */
    private int _left;
    /**
     * Largest bRJ() - 1 over all present rows, zero-based. Together with _left it forms the spans
     * text shared by every row.
     */
    private int _right;
    /**
     * Receives the progress values computed in writeSheetData.
     */
    private WorkbookExporter.ProgressListener2 progress;
    /**
     * Offset added to every value this sheet reports.
     */
    private int progressBase;
    /**
     * Width of the progress range given to this sheet. Reports run from progressBase up to about
     * progressBase + progressSpan.
     */
    private int progressSpan;
    
    /**
     * Looks up the sheet by the entry's sheet index when the writer is built, so the workbook must
     * already hold that sheet. The XML itself is produced later, in write.
     */
    public WorksheetWriter(WriterContext context, SheetNode path,
                           at book,
                           WorkbookExporter.ProgressListener2	progress,
                           int	progressBase,
                           int progressSpan)
    {
        super(context);
        
        // Fields are cleared here and then assigned below. The end state is the same as assigning
        // them directly.
        sheetEntry = null;
        _sheet = null;
        _top = 0;
        _left = 0;
        _right = 0;
        this.progress = null;
        this.progressBase = 0;
        this.progressSpan = 0;
        
        sheetEntry = path;
        _sheet = book.LB(sheetEntry.getSheetIndex());

        this.progress = progress;
        this.progressBase = progressBase;
        this.progressSpan = progressSpan;
    }

    @Override
    protected void write(XmlWriter xmlWriter)
    {
        // Entries of type 12 get the chartsheet root, which carries only views and drawing. Every
        // other type gets the full worksheet layout.
        if (sheetEntry.getType() == 12)
            writeChartsheet(xmlWriter);
        else
            writeWorksheet(xmlWriter);
    }
    
    private void writeWorksheet(XmlWriter xmlWriter)
    {

        xmlWriter.writeStartDocument();
        // The root declares the main namespace as default and the relationships namespace under
        // prefix r. The r:id attributes of drawing, legacyDrawing, tablePart and hyperlink rely on
        // that prefix.
        xmlWriter.startElement("worksheet", "");
        xmlWriter.declareNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "");
        xmlWriter.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r");
        xmlWriter.closeStartTag();
        // SpreadsheetML defines the worksheet children as an ordered sequence, so these calls must
        // keep this order. writeDimension must also come before writeSheetViews and
        // writeSheetData, because they read the _top, _left and _right values it fills in.
        writeDimension(xmlWriter);
        writeSheetViews(xmlWriter);
        writeSheetFormatPr(xmlWriter);
        writeCols(xmlWriter);
        writeSheetData(xmlWriter);
        writeAutoFilter(xmlWriter);
        writeMergeCells(xmlWriter);
        writeConditionalFormattings(xmlWriter);
        writeHyperlinks(xmlWriter);
        writeDrawing(xmlWriter);
        writeLegacyDrawing(xmlWriter);
        writeTableParts(xmlWriter);
        
        //end of root node
        xmlWriter.endElement();
    }

    /**
     * The chartsheet path skips writeDimension, so any selection written here uses _top and _left
     * as they stand, which is 0 on a fresh writer.
     */
    private void writeChartsheet(XmlWriter xmlWriter)
    {
        xmlWriter.writeStartDocument();
        xmlWriter.startElement("chartsheet", "");
        xmlWriter.declareNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "");
        xmlWriter.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r");
        xmlWriter.closeStartTag();

        writeSheetViews(xmlWriter);
        writeDrawing(xmlWriter);
        //end of root node
        xmlWriter.endElement();
    }

    /**
     * Computes the used range: rows bSb() through bSc(), and columns from the smallest bRI() to
     * the largest bRJ() - 1 among present rows. For example, rows with bRI/bRJ of 2/5 and 0/3 give
     * left 0 and right 4.
     */
    private void writeDimension(XmlWriter xmlWriter)
    {
        int top = _sheet.bSb();
        int bottom = _sheet.bSc();
        // -1 marks a bound as not yet found, so the first present row always sets left.
        int left = -1;
        int right = -1;
        
        // Rows run from top through bottom inclusively, the same as writeSheetData.
        for (int row = top; row <= bottom; ++row)
        {
            ai row2 = _sheet.Lr(row);
            if (row2 != null)
            {
                int first = row2.bRI();
                if (left < 0 || first < left)
                    left = first;
                
                // bRJ() is one past the last column, so subtracting 1 gives the inclusive last
                // index.
                int last = row2.bRJ() - 1;
                if (last > right)
                    right = last;
            }
        }

        // When no row is present, no dimension element is written and the fields keep their
        // current values. On a new writer the spans text then becomes "1:1" and the selection
        // points at column 0.
        if (left < 0 || right < 0)
        {
            return;
        }

        // Saved for writeSelection and writeSheetData, which both run after this method.
        _top = top;
        _left = left;
        _right = right;

        // bottom is bSc() even when the last rows are absent; only the column bounds depend on the
        // scan.
        String ref = b.u(new b(top, bottom, left, right));
        xmlWriter.startElement("dimension", "");
        xmlWriter.addAttribute("ref", "", ref);
        xmlWriter.endEmptyElement();
    }

    /**
     * sheetViews always wraps exactly one sheetView.
     */
    private void writeSheetViews(XmlWriter xmlWriter)
    {
        xmlWriter.startElement("sheetViews", "");
        xmlWriter.closeStartTag();
        writeSheetView(xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * All attributes must be added before closeStartTag, which is why the pane and selection
     * children come after it. When UH() is true, only workbookViewId and topLeftCell are written
     * and there are no children.
     */
    private void writeSheetView(XmlWriter xmlWriter)
    {
        xmlWriter.startElement("sheetView", "");
        
        if (!_sheet.UH())
        {
            if (_sheet.bxi())
            {
                // Whenever UH() is false, showGridLines is written explicitly as 1 or 0, following
                // bxi().
                xmlWriter.addAttribute("showGridLines", "", 1L);
            }
            else
            {
                xmlWriter.addAttribute("showGridLines", "", 0L);
            }
            
            at workbook = _sheet.Qb();
            if (workbook != null)
            {
                try
                {
                    // Marks this tab selected when the workbook's active index equals the index r
                    // returns for this sheet. Any Throwable from the lookup just leaves
                    // tabSelected out.
                    if (workbook.getActiveSheetIndex() == workbook.r(_sheet))
                    {
                        xmlWriter.addAttribute("tabSelected", "", 1L);
                    }
                }
                catch (Throwable ex)
                {
                }
            }
        }
        xmlWriter.addAttribute("workbookViewId", "", 0L);
        try
        {
            // bxM() and bxN() are passed plus one. Whatever c.c.a returns becomes topLeftCell, and
            // a Throwable drops the attribute instead of failing the whole sheet.
            String s = org.apache.poi.hssf.record.formula.c.c.a(_sheet.bxM() + 1, (short)(_sheet.bxN() + 1),
                (byte)4, true, null);
            xmlWriter.addAttribute("topLeftCell", "", s);
        }
        catch (Throwable ex)
        {
        }
        xmlWriter.closeStartTag();
        if (!_sheet.UH())
        {
            writePane(xmlWriter);
            writeSelection(xmlWriter);
        }
        xmlWriter.endElement();
    }

    /**
     * Active cell and sqref are the same one cell at (_top, _left), the top-left corner of the
     * range writeDimension found.
     */
    private void writeSelection(XmlWriter xmlWriter)
    {
        xmlWriter.startElement("selection", "");
        String ref = b.u(new b(_top, _top, _left, _left));
        xmlWriter.addAttribute("activeCell", "", ref);
        xmlWriter.addAttribute("sqref", "", ref);
        xmlWriter.endEmptyElement();
    }

    /**
     * Writes nothing when bxU() returns null, so a sheet without a pane object gets no pane
     * element.
     */
    private void writePane(XmlWriter xmlWriter)
    {
        org.apache.poi.hssf.b.j pane = _sheet.bxU();
        if (pane == null)
        {
            return;
        }

        short row = pane.bTH();
        short col = pane.bTI();

        xmlWriter.startElement("pane", "");
        // The pane's topLeftCell is built from bTH() and bTI() as a one-cell range.
        String ref = b.u(new b(row, row, col, col));
        xmlWriter.addAttribute("xSplit", "", pane.bTF());
        xmlWriter.addAttribute("ySplit", "", pane.bTG());
        xmlWriter.addAttribute("topLeftCell", "", ref);

        // Codes 0 to 3 map to pane names. Any other value falls back to bottomRight, the same as
        // code 0.
        switch (pane.bTJ())
        {
        case 2:
            xmlWriter.addAttribute("activePane", "", "bottomLeft");
            break;
        case 0:
            xmlWriter.addAttribute("activePane", "", "bottomRight");
            break;
        case 3:
            xmlWriter.addAttribute("activePane", "", "topLeft");
            break;
        case 1:
            xmlWriter.addAttribute("activePane", "", "topRight");
            break;
        default:
            xmlWriter.addAttribute("activePane", "", "bottomRight");
            break;
        }

        // A true bTK() gives a frozen pane; otherwise the pane is written as a plain split.
        if (pane.bTK())
            xmlWriter.addAttribute("state", "", "frozen");
        else
            xmlWriter.addAttribute("state", "", "split");
        
        xmlWriter.endEmptyElement();
    }

    private void writeSheetFormatPr(XmlWriter xmlWriter)
    {
        // defaultRowHeight is always the fixed text 15. Rows still compare their own height
        // against bxF() when deciding whether to write ht.
        xmlWriter.startElement("sheetFormatPr", "");
        xmlWriter.addAttribute("defaultRowHeight", "", "15");
        xmlWriter.endEmptyElement();
    }

    /**
     * Writes one col element per valid entry from bSg(). When bxI() is 0, the cols element is left
     * out entirely rather than written empty.
     */
    private void writeCols(XmlWriter xmlWriter)
    {
        int cols = _sheet.bSg().bxI();
        if (cols > 0)
        {
            xmlWriter.writeOpenElement("cols", "");

            for (int i = 0; i < cols; ++i)
            {
                ColumnInfoRecord.a info = _sheet.bSg().GQ(i);
                // Entries failing isValid() are skipped, so there can be fewer col elements than
                // bxI().
                if(!info.isValid())
                    continue;
                xmlWriter.startElement("col", "");
                // bCd() and bCe() are zero-based; adding 1 gives the one-based min and max. For
                // example, 0 and 2 become 1 and 3.
                xmlWriter.addAttribute("min", "", info.bCd() + 1);
                xmlWriter.addAttribute("max", "", info.bCe() + 1);
                boolean custom = false;
                // Width is written only when it differs from the sheet default bxD(), and that
                // marks the column custom. Dividing by 256 turns, for example, 2560 into 10.0.
                if (info.getColumnWidth() != _sheet.bxD())
                {
                    custom = true;
                    xmlWriter.addAttribute("width", "", info.getColumnWidth() / 256.0);
                }
                // style is written only when it differs from q.byl(), the same test rows and cells
                // use.
                if (info.bCj() != org.apache.poi.hssf.a.q.byl())
                {
                    xmlWriter.addAttribute("style", "", info.bCj());
                }
                // Hidden columns also set custom, so customWidth is written for them even when
                // their width equals the default.
                if (info.isHidden())
                {
                    custom = true;
                    xmlWriter.addAttribute("hidden", "", 1L);
                }
                if (custom)
                {
                    xmlWriter.addAttribute("customWidth", "", 1L);
                }
                // outlineLevel is written only when nonzero, and collapsed only when bCh() is
                // true.
                if (info.aks() != 0)
                {
                    xmlWriter.addAttribute("outlineLevel", "", info.aks());
                }
                if (info.bCh())
                {
                    xmlWriter.addAttribute("collapsed", "", 1L);
                }
                xmlWriter.endEmptyElement();
            }
            
            xmlWriter.endElement();
        }
    }

    /**
     * Walks every row index from bSb() to bSc(). Absent rows are skipped but still count toward
     * progress.
     */
    private void writeSheetData(XmlWriter xmlWriter)
    {
        xmlWriter.startElement("sheetData", "");
        xmlWriter.closeStartTag();
        
        int top = _sheet.bSb();
        int bottom = _sheet.bSc();
        // Every row gets the same spans text, one-based from the used columns. For example, _left
        // 0 and _right 4 give "1:5".
        String spans = (_left + 1) + ":" + (_right + 1);

        for (int i = top; i <= bottom; ++i)
        {
            ai row = _sheet.Lr(i);
            if (row != null)
                writeRow(xmlWriter, row, i, spans);
            
            // Update progress bar
            if ((i % 20) == 0 && bottom > 0)
            {
                // Progress is reported only on row indices divisible by 20, and only when bottom >
                // 0, using integer math. For example, top 0, bottom 199, span 50 and i 100 give
                // 5000 / 199 = 25, so progressBase + 25 is reported. A result of 0 is not
                // reported.
                int	value = ((i - top) * progressSpan) / bottom;
                if (value > 0)
					progress.setProgress(progressBase + value);
            }
        }
        xmlWriter.endElement();
    }

    /**
     * Writes autoFilter only when the sheet has a filter object and getFilterRange returns a ref.
     * The column loop below must clamp the same way getFilterRange does, or colIds will not line
     * up with the ref.
     */
    private void writeAutoFilter(XmlWriter xmlWriter)
    {
        aa filter = _sheet.getFilterManager();
        if (filter == null)
            return;

        String ref = getFilterRange(filter);
        if (ref == null)
            return;

        xmlWriter.startElement("autoFilter", "");
        xmlWriter.addAttribute("ref", "", ref);
        xmlWriter.closeStartTag();

        // A negative bLe() is treated as open-ended. In both that case and when bLe() is too
        // large, the right edge is capped at left + 255, so at most 256 columns are scanned. For
        // example, left 2 with bLe() -1 scans columns 2 to 257.
        int left = filter.bQI();
        int right = filter.bLe();
        if (right < 0)
        {
            right = left + 255;
        }
        if (right > left + 255)
        {
            right = left + 255;
        }

        // colId is relative to the filter's first column: left 3 and column 5 give colId 2.
        // Columns for which KU returns null get no filterColumn.
        for (int i = left; i <= right; ++i)
        {
            ArrayList<aa.d> list = filter.KU(i);
            if (list != null)
                writeFilterColumn(xmlWriter, list, i - left);
        }

        xmlWriter.endElement();
    }

    /**
     * A null or empty list writes nothing, so no empty filterColumn appears. Null entries inside
     * the list are skipped.
     */
    private void writeFilterColumn(XmlWriter xmlWriter,
                                   ArrayList<aa.d> list,
                                   int colId)
    {
        if (list == null)
            return;

        int size = list.size();
        if (size <= 0)
            return;
        
        xmlWriter.startElement("filterColumn", "");
        xmlWriter.addAttribute("colId", "", colId);
        xmlWriter.closeStartTag();

        for (int i = 0; i < size; ++i)
        {
            aa.d flt = list.get(i);
            if (flt != null)
                writeFilter(xmlWriter, flt);
        }

        xmlWriter.endElement();
    }

    private void writeFilter(XmlWriter xmlWriter, aa.d flt)
    {
        if (flt == null)
            return;
        // Dispatches on bzM(): 1 goes to writeTop10Filter, 2 to writeFilterByType and 3 to
        // writeCustomFilters. Any other code writes nothing.
        switch(flt.bzM())
        {
        case 1:
            writeTop10Filter(xmlWriter, flt);
            break;
        case 2:
            writeFilterByType(xmlWriter, flt);
            break;
        case 3:
            writeCustomFilters(xmlWriter, flt);
            break;
        }
    }

    private void writeTop10Filter(XmlWriter xmlWriter,
                                  aa.d flt)
    {
        // The cast relies on bzM() being 1 only for aa.e objects; any other subtype would throw
        // ClassCastException here.
        aa.e f10 = (aa.e)flt;
        xmlWriter.startElement("top10", "");
        // top and percent are always written explicitly as 1 or 0. val comes from bQV() and
        // filterVal from bQY().
        if (f10.bQX())
            xmlWriter.addAttribute("top", "", 1L);
        else
            xmlWriter.addAttribute("top", "", 0L);
            
        if (f10.bQW())
            xmlWriter.addAttribute("percent", "", 1L);
        else
            xmlWriter.addAttribute("percent", "", 0L);
            
        xmlWriter.addAttribute("val", "", f10.bQV());
        xmlWriter.addAttribute("filterVal", "", f10.bQY());
        xmlWriter.endEmptyElement();
    }

    private void writeFilterByType(XmlWriter xmlWriter,
                                   aa.d flt)
    {
        // Only getType() 0 is written. After that, bQR() chooses a value list (0) or a dynamic
        // filter (1 or 2), and other codes write nothing.
        aa.b mcf = (aa.b)flt;
        if (mcf.getType() != 0)
        {
            return;
        }

        int type = mcf.bQR();
        switch (type)
        {
        case 0:
            writeFilters(xmlWriter, mcf);
            break;
        case 1:
        case 2:
            writeDynamicFilter(xmlWriter, mcf);
            break;
        }
    }

    /**
     * Makes two passes over the bQH() criteria. The first pass only decides the blank attribute;
     * the second writes one filter element per value. A size of 0 or less writes nothing.
     */
    private void writeFilters(XmlWriter xmlWriter,
                              aa.b mcf)
    {
        int size = mcf.bQH();
        if (size <= 0)
            return;

        boolean blanks = false;
        for (int i = 0; i < size; ++i)
        {
            aa.c filter = mcf.Lb(i);
            if (filter == null)
                continue;
            int type = filter.getType();
            // A criterion with type 12 and bfq() 2 sets blank. The loop stops at the first one,
            // since one is enough.
            if (type == 12 && filter.bfq() == 2)
            {
                blanks = true;
                break;
            }
        }
        
        xmlWriter.startElement("filters", "");
        if (blanks)
            xmlWriter.addAttribute("blank", "", 1L);
        else
            xmlWriter.addAttribute("blank", "", 0L);
        xmlWriter.closeStartTag();
        
        // writeFilterValue drops type-12 entries and any with bfq() other than 2, so blanks appear
        // only through the blank attribute.
        for (int i = 0; i < size; ++i)
        {
            aa.c flt = mcf.Lb(i);
            if (flt != null)
                writeFilterValue(xmlWriter, flt);
        }
        
        xmlWriter.endElement();
    }

    /**
     * Writes a filters element with no children. Its blank attribute is 1 only when this one
     * criterion has type 12 and bfq() 2, so a type-14 criterion passed in from writeCustomFilters
     * gets blank 0.
     */
    private void writeBlankFilter(XmlWriter xmlWriter,
                                  aa.c flt)
    {
        if (flt == null)
            return;

        boolean blank = false;
        int type = flt.getType();
        if (type == 12 && flt.bfq() == 2)
        {
            blank = true;
        }
        
        xmlWriter.startElement("filters", "");
        if (blank)
            xmlWriter.addAttribute("blank", "", 1L);
        else
            xmlWriter.addAttribute("blank", "", 0L);
        xmlWriter.endEmptyElement();
    }

    private void writeFilterValue(XmlWriter xmlWriter,
                                  aa.c flt)
    {
        // Only criteria with bfq() 2 become filter values. The others return before any element is
        // started, so the output stays balanced.
        if (flt.bfq() != 2)
            return;

        int type = flt.getType();
        if (type == 12)
            return;

        xmlWriter.startElement("filter", "");
        String value = "";
        // Type 6 uses the string from bQU(). Types 2 and 4 print whole numbers without a fraction,
        // so 3.0 gives "3" and 2.5 gives "2.5". Type 8 turns integral 0 and 1 into words and
        // prints other numbers the same way. Any other type leaves val as the empty string.
        switch (type)
        {
        case 6:
            value = flt.bQU();
            break;
        case 8:
            {
                double num = flt.bQT();
                int val = (int)num;
                if (val == num)
                {
                    if (val == 0)
                        value = "TRUE";
                    else if (val == 1)
                        value = "FALSE";
                    else
                        value = "" + val;
                }
                else
                    value = "" + num;
            }
            break;
        case 2:
        case 4:
            {
                double num = flt.bQT();
                int val = (int)num;
                if (val == num)
                    value = "" + val;
                else
                    value = "" + num;
            }
            break;
        }

        // A null from bQU() is written as a single space.
        if (value == null)
            value = " ";
        xmlWriter.addAttribute("val", "", value);
        xmlWriter.endEmptyElement();
    }

    private void writeDynamicFilter(XmlWriter xmlWriter,
                                    aa.b mcf)
    {
        // bQR() 1 writes aboveAverage and 2 writes belowAverage. Any other code returns before an
        // element is started.
        int type = mcf.bQR();
        if (type != 1 && type != 2)
            return;

        xmlWriter.startElement("dynamicFilter", "");
        if (type == 1)
            xmlWriter.addAttribute("type", "", "aboveAverage");
        else
            xmlWriter.addAttribute("type", "", "belowAverage");
        xmlWriter.endEmptyElement();
    }

    private void writeCustomFilters(XmlWriter xmlWriter,
                                    aa.d flt)
    {
        // The cast relies on bzM() being 3 only for aa.a pairs. Nothing is written when both
        // criteria are null, when a lone first criterion has type 0, or when both have type 0.
        aa.a pair = (aa.a)flt;
        aa.c flt1 = pair.bQL();
        aa.c flt2 = pair.bQM();

        if (flt1 == null && flt2 == null)
            return;
        if (flt1 != null && flt2 == null)
        {
            int t1 = flt1.getType();
            if (t1 == 0)
                return;
        }
        if (flt1 != null && flt2 != null)
        {
            int t1 = flt1.getType();
            int t2 = flt2.getType();
            if (t1 == 0 && t2 == 0)
                return;
        }

        boolean and = pair.bQK();

        // empty records that a blank criterion was already written as filters, so customFilters is
        // skipped. both means two criteria of nonzero type, and only that case gets an and
        // attribute.
        boolean empty = false;
        boolean both = false;
        if (flt1 != null && flt2 != null)
        {
            int t1 = flt1.getType();
            int t2 = flt2.getType();
            if (t1 != 0 && t2 != 0)
                both = true;
        }
        // a single blank criterion is written as a filters element instead
        if (!both)
        {
            // For example, flt1 of type 12 with flt2 null leaves both false, so writeBlankFilter
            // runs for flt1 and the method returns without customFilters.
            if (flt1 != null)
            {
                int t1 = flt1.getType();
                if (flt2 == null || (flt2 != null && flt2.getType() == 0))
                {
                    if (t1 == 12 ||
                        t1 == 14)
                    {
                        empty = true;
                        writeBlankFilter(xmlWriter, flt1);
                    }
                }
            }
            if (flt2 != null)
            {
                int t2 = flt2.getType();
                if (flt1 == null || (flt1 != null && flt1.getType() == 0))
                {
                    if (t2 == 12 ||
                        t2 == 14)
                    {
                        empty = true;
                        writeBlankFilter(xmlWriter, flt2);
                    }
                }
            }
        }
        
        if (empty)
            return;
        xmlWriter.startElement("customFilters", "");
        if (both)
        {
            if (and)
                xmlWriter.addAttribute("and", "", 1L);
            else
                xmlWriter.addAttribute("and", "", 0L);
        }
        xmlWriter.closeStartTag();
        // Each present criterion goes through writeCustomFilter, which itself skips types 0, 12
        // and 14.
        if (flt1 != null)
            writeCustomFilter(xmlWriter, flt1);
        if (flt2 != null)
            writeCustomFilter(xmlWriter, flt2);
        xmlWriter.endElement();
    }

    private void writeCustomFilter(XmlWriter xmlWriter, aa.c flt)
    {
        if (flt == null)
            return;
        String value = "";
        int type = flt.getType();
        
        // Types 0, 12 and 14, and any bfq() outside 1 to 6, return before startElement. Each case
        // starts the element itself so that these early returns leave nothing half-written.
        if (type == 0 ||
            type == 12 ||
            type == 14)
            return;
        
        switch (flt.bfq())
        {
        case 1:
            xmlWriter.startElement("customFilter", "");
            xmlWriter.addAttribute("operator", "", "lessThan");
            break;
        case 3:
            xmlWriter.startElement("customFilter", "");
            xmlWriter.addAttribute("operator", "", "lessThanOrEqual");
            break;
        case 2:
            xmlWriter.startElement("customFilter", "");
            xmlWriter.addAttribute("operator", "", "equal");
            break;
        case 5:
            xmlWriter.startElement("customFilter", "");
            xmlWriter.addAttribute("operator", "", "notEqual");
            break;
        case 6:
            xmlWriter.startElement("customFilter", "");
            xmlWriter.addAttribute("operator", "", "greaterThanOrEqual");
            break;
        case 4:
            xmlWriter.startElement("customFilter", "");
            xmlWriter.addAttribute("operator", "", "greaterThan");
            break;
        default:
            return;
        }
        
        // Value formatting matches writeFilterValue, except that a null string below becomes empty
        // rather than a space.
        switch (type)
        {
        case 6:
            value = flt.bQU();
            break;
        case 2:
        case 4:
            {
                double num = flt.bQT();
                int val = (int)num;
                if (val == num)
                    value = "" + val;
                else
                    value = "" + num;
            }
            break;
        case 8:
            {
                double num = flt.bQT();
                int val = (int)num;
                if (val == num)
                {
                    if (val == 0)
                        value = "TRUE";
                    else if (val == 1)
                        value = "FALSE";
                    else
                        value = "" + val;
                }
                else
                    value = "" + num;
            }
            break;
        }

        if (value == null)
            value = "";
        xmlWriter.addAttribute("val", "", value);
        xmlWriter.endEmptyElement();
    }

    /**
     * Builds the ref from bDa()/bDb() and bQI()/bLe(). The right edge is capped at left + 255,
     * including when bLe() is negative, and a negative bottom becomes the sheet's last row bSc().
     * Any Throwable yields null, which makes writeAutoFilter skip the filter.
     */
    private String getFilterRange(aa filter)
    {
        String ref = null;
        if (filter == null)
            return ref;
        
        int top;
        int bottom;
        int left;
        int right;
        try
        {
            top = filter.bDa();
            bottom = filter.bDb();

            left = filter.bQI();
            right = filter.bLe();
            if (right < 0)
            {
                right = left + 255;
            }
            if (right > left + 255)
            {
                right = left + 255;
            }

            if (bottom < 0)
            {
                bottom = _sheet.bSc();
            }
            ref = b.u(new b(top, bottom, left, right));
        }
        catch (Throwable ex)
        {
        }
        return ref;
    }

    private void writeMergeCells(XmlWriter xmlWriter)
    {
        // Nothing is written when bxn() is 0 or less. Otherwise count equals the number of
        // mergeCell children, one for each index from 0 to bxn() - 1.
        int num = _sheet.bxn();
        if (num <= 0)
        {
            return;
        }

        xmlWriter.startElement("mergeCells", "");
        xmlWriter.addAttribute("count", "", num);
        xmlWriter.closeStartTag();
        for (int i = 0; i < num; ++i)
        {
            String ref = b.u(_sheet.Ls(i));

            xmlWriter.startElement("mergeCell", "");
            xmlWriter.addAttribute("ref", "", ref);
            xmlWriter.endEmptyElement();
        }

        xmlWriter.endElement();
    }

    /**
     * Each relationship of type 9 yields a drawing element. Its r:id comes from its position:
     * entry j becomes rId(j+1), so the third entry is rId3. The relationships part must therefore
     * number its entries in this same order.
     */
    private void writeDrawing(XmlWriter xmlWriter)
    {
        if (sheetEntry.getRelationships() == null)
            return;
        
        RelationshipsPart rParts = sheetEntry.getRelationships();
        for (int j = 0, cnt = rParts.getRelationshipCount(); j < cnt; ++j)
        {
            PartNode part = rParts.getRelationshipPart(j);
            if (part.getType() == 9)
            {
                xmlWriter.startElement("drawing", "");
                xmlWriter.addAttribute("id", "r", "rId" + (j + 1));
                xmlWriter.endEmptyElement();
            }
        }
    }
    
    private void writeLegacyDrawing(XmlWriter xmlWriter)
    {
    	// Works like writeDrawing but for type-13 relationships, and only when UE() is true.
    	if (!_sheet.UE() || sheetEntry.getRelationships() == null)
    		return;
    		
        RelationshipsPart rParts = sheetEntry.getRelationships();
        for (int j = 0, cnt = rParts.getRelationshipCount(); j < cnt; ++j)
        {
            PartNode part = rParts.getRelationshipPart(j);
            if (part.getType() == 13)
            {
                xmlWriter.startElement("legacyDrawing", "");
                xmlWriter.addAttribute("id", "r", "rId" + (j + 1));
                xmlWriter.endEmptyElement();
			}
        }
    }

    /**
     * Counts the type-16 relationships first, because count must be set before any child is
     * written. Nothing is written if agu() is 0 or less or no such relationship exists. rIds
     * follow the same position rule as writeDrawing, and any Throwable is swallowed.
     */
    private void writeTableParts(XmlWriter xmlWriter)
    {
    	try {
    		if (sheetEntry.getRelationships() == null){
    			return;
    		}
    		if (_sheet.agu() <= 0){	
    			return;
    		}		
    		
    		int relCount = 0;
    		for (int j = 0; j < sheetEntry.getRelationships().getRelationshipCount(); ++j){
    			PartNode part = sheetEntry.getRelationships().getRelationshipPart(j);
    			if (part.getType() == 16){
    				relCount++;
    			}
    		}
    		if (relCount <= 0){	
    			return;
    		}	
    		
    		xmlWriter.startElement("tableParts", "");
    		xmlWriter.addAttribute("count", "", relCount);
    		xmlWriter.closeStartTag();

    		for (int j = 0; j < sheetEntry.getRelationships().getRelationshipCount(); ++j) {
    			PartNode part = sheetEntry.getRelationships().getRelationshipPart(j);
    			if (part.getType() == 16) {
    				xmlWriter.startElement("tablePart", "");
    				xmlWriter.addAttribute("id", "r", "rId" + (j + 1));
    				xmlWriter.endEmptyElement();
    			}
    		}

    		xmlWriter.endElement();
    	} catch (Throwable ex) {
    	}
    }

    /**
     * The row number is one-based, so index 4 gives r="5". s and customFormat are written only
     * when bRO() differs from q.byl(); a Throwable while reading it just leaves them out.
     */
    private void writeRow(XmlWriter xmlWriter, ai row, int index,
                          String spans)
    {
        if (row == null)
            return;
        xmlWriter.startElement("row", "");
        xmlWriter.addAttribute("r", "", index + 1);
        if (spans != null)
        {
            xmlWriter.addAttribute("spans", "", spans);
        }
        
        try
        {
	        short style = row.bRO();
	        if (style != org.apache.poi.hssf.a.q.byl())
	        {
	            xmlWriter.addAttribute("s", "", style);
	            xmlWriter.addAttribute("customFormat", "", 1L);
	        }
        }
        catch (Throwable ex)
        {
        }

        // ht is written when the height is non-negative and differs from the sheet default bxF().
        // Dividing by 20 turns, for example, 300 into "15.0".
        short rowHeight = row.bIb();
        short defaultHeight = _sheet.bxF();
        if (rowHeight >= 0 && rowHeight != defaultHeight)
        {
            xmlWriter.addAttribute("ht", "", Double.toString(rowHeight / 20.0));
        }
        if (row.bIf())
        {
            //row should be hidden
            xmlWriter.addAttribute("hidden", "", 1L);
        }
        // customHeight follows bRQ() alone, whether or not ht was written.
        if (row.bRQ())
        {
            xmlWriter.addAttribute("customHeight", "", 1L);
        }
        xmlWriter.closeStartTag();

        // The cell loop runs from bRI() through bRJ() inclusive. writeCell returns on a null cell,
        // so positions without a cell produce no c element.
        int first = row.bRI();
        int last = row.bRJ();

        for (int i = first; i <= last; ++i)
        {
            org.apache.poi.hssf.usermodel.j cell = row.Ln(i);
            writeCell(xmlWriter, i, index, cell);
        }
        
        xmlWriter.endElement();
    }

    /**
     * Writes one c element. The s and t attributes must be added before closeStartTag, and the
     * value children follow after it.
     */
    private void writeCell(XmlWriter xmlWriter, int col, int row,
                           org.apache.poi.hssf.usermodel.j cell)
    {
        if (cell == null)
            return;
        xmlWriter.startElement("c", "");
        String ref = b.u(new b(row, row, col, col));
        xmlWriter.addAttribute("r", "", ref);

        writeCellStyle(xmlWriter, cell);
        writeCellType(xmlWriter, cell);

        xmlWriter.closeStartTag();
        
        writeCellValue(xmlWriter, cell);
        
        xmlWriter.endElement();
    }

    private void writeCellStyle(XmlWriter xmlWriter, org.apache.poi.hssf.usermodel.j cell)
    {
        // s is left out when bOS() equals q.byl(), leaving the cell on the default style.
        short style = cell.bOS();
        if (style != org.apache.poi.hssf.a.q.byl())
        {
            xmlWriter.addAttribute("s", "", style);
        }
    }

    private void writeCellType(XmlWriter xmlWriter, org.apache.poi.hssf.usermodel.j cell)
    {
        // For a formula cell (type 2), the cached result type bEO() replaces the type unless it is
        // 1. A formula with a cached number therefore gets no t, one with a cached boolean gets b,
        // and one with a cached string keeps type 2 and gets str.
        int type = cell.bOE();
        if (type == 2)
        {
            CellValueRecordInterface record = cell.bOT();
            if (record instanceof FormulaRecordAggregate)
            {
                FormulaRecord frec = ((FormulaRecordAggregate) record).bLg();
                int t = frec.bEO();
                if (t != 1)
                    type = t;
            }
        }
        
        // Types other than 0, 1, 2, 4 and 5 also leave t null.
        String t = null;
        switch (type)
        {
        case 1:
            t = "s";
            break;
        case 2:
            t = "str";
            break;
        case 4:
            t = "b";
            break;
        case 5:
            t = "e";
            break;
        case 0:
            break;
        }
        
        // null means no t attribute; a cell without one holds a number
        if(t != null)
        xmlWriter.addAttribute("t", "", t);
    }

    private void writeCellValue(XmlWriter xmlWriter, org.apache.poi.hssf.usermodel.j cell)
    {
        // Nothing is written when bOT() is null. Each value writer checks the record's class and
        // returns quietly on a mismatch, leaving a c element with no v.
        int type = cell.bOE();
        CellValueRecordInterface record = cell.bOT();
        if (record == null)
            return;
        
        switch (type)
        {
        case 4:
            writeBoolean(xmlWriter, record);
            break;
        case 5:
            writeError(xmlWriter, record);
            break;
        case 2:
            writeFormula(xmlWriter, record);
            break;
        case 0:
            writeNumber(xmlWriter, record);
            break;
        case 1:
            writeSharedString(xmlWriter, record);
            break;
        }
    }

    private void writeSharedString(XmlWriter xmlWriter,
                                   CellValueRecordInterface record)
    {
        if (!(record instanceof LabelSSTRecord))
            return;
        LabelSSTRecord label = (LabelSSTRecord)record;
        // v holds the bFJ() index, which pairs with t="s" from writeCellType. A negative index
        // writes nothing.
        int index = label.bFJ();
        if (index < 0)
            return;
        
        xmlWriter.startElement("v", "");
        xmlWriter.closeStartTag();
        xmlWriter.writeLong(index);
        xmlWriter.endElement();
    }

    private void writeNumber(XmlWriter xmlWriter,
                             CellValueRecordInterface record)
    {
        if (!(record instanceof NumberRecord))
            return;
        NumberRecord number = (NumberRecord)record;
        // The number goes out through writeDouble; the cell carries no t attribute, which marks it
        // numeric.
        double value = number.aUw();

        xmlWriter.writeOpenElement("v", "");
        xmlWriter.writeDouble(value);
        xmlWriter.endElement();
    }

    /**
     * The formula text comes from f.b on the bET() tokens. If that throws, the stack trace is
     * printed and "#N/A" is written as the formula. The f element is followed by a v holding the
     * cached result chosen by bEO().
     */
    private void writeFormula(XmlWriter xmlWriter,
                              CellValueRecordInterface record)
    {
        if (!(record instanceof FormulaRecordAggregate))
            return;
        FormulaRecordAggregate fmla = (FormulaRecordAggregate)record;
        FormulaRecord frec = fmla.bLg();
        String formulaValue = "#N/A";
        try
        {
            formulaValue = org.apache.poi.hssf.a.f.b(_sheet.Qb(),
                frec.bET());
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        if (formulaValue != null)
        {
            // If the text contains "[" and the cached result type is 5, and the lowercase text
            // contains ".xls", the formula text is replaced with j.getText of bEQ(). Any Throwable
            // keeps the text rendered above.
            if (formulaValue.contains("["))
            {
                try 
                {
                    if (frec.bEO() == 5)
                    {
                        String lowerValue = formulaValue.toLowerCase();
                        if (lowerValue.contains(".xls") ||
                            lowerValue.contains(".xlsx"))
                        {
                            formulaValue = org.apache.poi.hssf.record.formula.eval.j.getText(frec
                                .bEQ());
                        }
                    }
                }
                catch (Throwable ex2) 
                {                        	
                }
            }
        }

        xmlWriter.startElement("f", "");
        // ca="1" is written only when bES() is true.
        if (frec.bES())
            xmlWriter.addAttribute("ca", "", 1L);
        xmlWriter.closeStartTag();
        xmlWriter.writeEscapedText(formulaValue);
        xmlWriter.endElement();

        xmlWriter.writeOpenElement("v", "");
        // Result 1 writes the bLi() text, 0 the double, 4 a 1 or 0 from bEP(), and 5 the text from
        // w.getText. Any other code, or a failed lookup, leaves v empty.
        switch (frec.bEO())
        {
        case 1:
        {
            xmlWriter.writeEscapedText(fmla.bLi());
        }
            break;
        case 0:
        {
            double dvalue = frec.aUw();
            xmlWriter.writeDouble(dvalue);
        }
            break;
        case 4:
        {
            long value = frec.bEP() ? 1 : 0;
            xmlWriter.writeLong(value);
        }
            break;
        case 5:
        {
            try
            {
                String value = org.apache.poi.hssf.usermodel.w
                    .getText(frec.bEQ());
                xmlWriter.writeEscapedText(value);
            }
            catch (Throwable ex)
            {
            }
        }
            break;
        }
        xmlWriter.endElement();
    }

    private void writeBoolean(XmlWriter xmlWriter,
                              CellValueRecordInterface record)
    {
        if (!(record instanceof BoolErrRecord))
            return;
        BoolErrRecord boolerr = (BoolErrRecord)record;
        // The boolean is written as 1 or 0, matching t="b".
        boolean bvalue = boolerr.aUp();
        
        xmlWriter.writeOpenElement("v", "");

        xmlWriter.writeLong(bvalue ? 1 : 0);
        xmlWriter.endElement();
    }

    private void writeError(XmlWriter xmlWriter,
                            CellValueRecordInterface record)
    {
        if (!(record instanceof BoolErrRecord))
            return;
        BoolErrRecord ber = ((BoolErrRecord)record);

        // v holds the text j.getText returns for bBi(), matching t="e".
        String errorCode = org.apache.poi.hssf.record.formula.eval.j.getText(ber.bBi());

        xmlWriter.writeOpenElement("v", "");

        xmlWriter.writeEscapedText(errorCode);
        xmlWriter.endElement();
    }

    /**
     * Called while the cfRule start tag is still open. If bOt() is null it ends the rule as an
     * empty element; otherwise it closes the tag, writes one formula and ends cfRule. The tokens
     * pass through e.b with the first range's bDa() and bCd(), or 0 and 0 without a range, before
     * f.b renders them.
     */
    private void writeCfExpression(XmlWriter xmlWriter,
                                   org.apache.poi.hssf.usermodel.d.q rule,
                                   b fmrg)
    {
        // convert formula rule...
        org.apache.poi.hssf.record.formula.at[] ptgs = rule.bOt();
        if (ptgs == null)
        {
            xmlWriter.endEmptyElement();
            return;
        }
        xmlWriter.closeStartTag();
        
        xmlWriter.writeOpenElement("formula", "");
        at workbook = _sheet.Qb();
        int row = 0;
        int col = 0;
        if (fmrg != null)
        {
            row = fmrg.bDa();
            col = fmrg.bCd();
        }
        org.apache.poi.hssf.usermodel.e.b(ptgs, row, col);
        String text = org.apache.poi.hssf.a.f.b(workbook, ptgs);

        xmlWriter.writeEscapedText(text);
        xmlWriter.endElement();

        xmlWriter.endElement();
    }

    /**
     * Adds operator while the cfRule tag is open, then writes up to two formula children from
     * bOr() and bOs(). A null first list ends cfRule with no formula; a null second list ends it
     * after one. A Throwable while rendering leaves that formula element empty.
     */
    private void writeCfCellIs(XmlWriter xmlWriter, org.apache.poi.hssf.usermodel.d.j rule)
    {
        int op = rule.bOq();
        String opname = ConditionalFormatStrings.operatorName(op);
        
        xmlWriter.addAttribute("operator", "", opname);
        xmlWriter.closeStartTag();
        
        org.apache.poi.hssf.record.formula.at[] ptgs1 = rule.bOr();
        if (ptgs1 == null)
        {
            xmlWriter.endElement();
            return;
        }

        at workbook = _sheet.Qb();
        xmlWriter.writeOpenElement("formula", "");
        try
        {
            String s1 = org.apache.poi.hssf.a.f.b(workbook, ptgs1);
            xmlWriter.writeEscapedText(s1);
        }
        catch (Throwable ex1)
        {
        }
        xmlWriter.endElement();

        org.apache.poi.hssf.record.formula.at[] ptgs2 = rule.bOs();
        if (ptgs2 == null)
        {
            xmlWriter.endElement();
            return;
        }
        
        xmlWriter.writeOpenElement("formula", "");
        try
        {
            String s2 = org.apache.poi.hssf.a.f.b(workbook, ptgs2);
            xmlWriter.writeEscapedText(s2);
        }
        catch (Throwable ex2)
        {
        }
        
        xmlWriter.endElement();

        xmlWriter.endElement();
    }

    private void writeCfTop10(XmlWriter xmlWriter, org.apache.poi.hssf.usermodel.d.w rule)
    {
        // percent and bottom appear only when true. rank is always written, and the rule ends as
        // an empty cfRule.
        if (rule.bOv())
        {
            xmlWriter.addAttribute("percent", "", 1L);
        }
        if (rule.bOw())
        {
            xmlWriter.addAttribute("bottom", "", 1L);
        }
        xmlWriter.addAttribute("rank", "", rule.bOx());
        xmlWriter.endEmptyElement();
    }

    /**
     * The cfvo bounds are always the fixed min and max. Integer.toHexString gives lowercase hex
     * without leading zeros, so a getColor() of 0xFF638EC6 gives ff638ec6.
     */
    private void writeCfDataBar(XmlWriter xmlWriter, org.apache.poi.hssf.usermodel.d.o rule)
    {
        xmlWriter.closeStartTag();

        xmlWriter.writeOpenElement("dataBar", "");

        xmlWriter.startElement("cfvo", "");
        xmlWriter.addAttribute("type", "", "min");
        xmlWriter.endEmptyElement();
        xmlWriter.startElement("cfvo", "");
        xmlWriter.addAttribute("type", "", "max");
        xmlWriter.endEmptyElement();

        xmlWriter.startElement("color", "");
        String argb = Integer.toHexString(rule.getColor());
        xmlWriter.addAttribute("rgb", "", argb);
        xmlWriter.endEmptyElement();
        
        xmlWriter.endElement();

        xmlWriter.endElement();
    }

    private void writeCfColorScale(XmlWriter xmlWriter, org.apache.poi.hssf.usermodel.d.k rule)
    {
        xmlWriter.closeStartTag();
        xmlWriter.writeOpenElement("colorScale", "");

        // bBt() stops produce a min cfvo, stops - 2 percent cfvo from HM(1) to HM(stops - 2), a
        // max cfvo, and then one color per stop. For example, 3 stops give min, one percent from
        // HM(1), max and three colors; 2 or fewer give only min and max.
        int stops = rule.bBt();
        
        xmlWriter.startElement("cfvo", "");
        xmlWriter.addAttribute("type", "", "min");
        xmlWriter.endEmptyElement();
        if (stops > 2)
        {
            for (int i = 1; i < stops - 1; ++i)
            {
                xmlWriter.startElement("cfvo", "");
                xmlWriter.addAttribute("type", "", "percent");
                xmlWriter.addAttribute("val", "", rule.HM(i));
                xmlWriter.endEmptyElement();
            }
        }
        xmlWriter.startElement("cfvo", "");
        xmlWriter.addAttribute("type", "", "max");
        xmlWriter.endEmptyElement();

        for (int i = 0; i < stops; ++i)
        {
            xmlWriter.startElement("color", "");
            String argb = Integer.toHexString(rule.getColor(i));
            xmlWriter.addAttribute("rgb", "", argb);
            xmlWriter.endEmptyElement();
        }
        
        xmlWriter.endElement();

        xmlWriter.endElement();
    }

    private void writeCfTimePeriod(XmlWriter xmlWriter,
                                   org.apache.poi.hssf.usermodel.d.v rule,
                                   String startRef)
    {
        // The timePeriod name and the formula both come from ConditionalFormatStrings for bOu().
        // When the formula is null, the cfRule closes without a formula child.
        int period = rule.bOu();
        String name = ConditionalFormatStrings.timePeriodName(period);
        xmlWriter.addAttribute("timePeriod", "", name);
        xmlWriter.closeStartTag();
        
        String text = ConditionalFormatStrings.timePeriodFormula(period,
                                                                 startRef);
        if (text != null)
        {
            xmlWriter.writeOpenElement("formula", "");

            xmlWriter.writeEscapedText(text);
            xmlWriter.endElement();
        }
        xmlWriter.endElement();
    }

    private void writeCfContainsText(XmlWriter xmlWriter,
                                     org.apache.poi.hssf.usermodel.d.n rule,
                                     String startRef)
    {
        xmlWriter.addAttribute("operator", "", "containsText");
        String text = rule.getText();
        xmlWriter.addAttribute("text", "", text);
        xmlWriter.closeStartTag();

        xmlWriter.writeOpenElement("formula", "");
        
        // The formula is built around startRef, the first cell of the zone. Text abc with startRef
        // B2 gives NOT(ISERROR(SEARCH("abc",B2))), and the text is placed between the quotes as
        // given.
        text = "NOT(ISERROR(SEARCH(\"" + text + "\"," + startRef + ")))";
        xmlWriter.writeEscapedText(text);
        xmlWriter.endElement();

        xmlWriter.endElement();
    }

    private void writeCfNotContainsText(XmlWriter xmlWriter,
                                        org.apache.poi.hssf.usermodel.d.t rule,
                                        String startRef)
    {
        xmlWriter.addAttribute("operator", "", "notContains");
        String text = rule.getText();
        xmlWriter.addAttribute("text", "", text);
        xmlWriter.closeStartTag();

        xmlWriter.writeOpenElement("formula", "");
        
        // Same shape as the contains rule without NOT. Text abc with B2 gives
        // ISERROR(SEARCH("abc",B2)).
        text = "ISERROR(SEARCH(\"" + text + "\"," + startRef + "))";
        xmlWriter.writeEscapedText(text);
        xmlWriter.endElement();

        xmlWriter.endElement();
    }

    private void writeCfBeginsWith(XmlWriter xmlWriter,
                                   org.apache.poi.hssf.usermodel.d.i rule,
                                   String startRef)
    {
        xmlWriter.addAttribute("operator", "", "beginsWith");
        String text = rule.getText();
        xmlWriter.addAttribute("text", "", text);
        xmlWriter.closeStartTag();

        xmlWriter.writeOpenElement("formula", "");
        
        // Compares the leading characters with the text. Text ab with B2 gives
        // LEFT(B2,LEN("ab"))="ab".
        text = "LEFT(" + startRef + ",LEN(\"" + text + "\"))=\"" +
            text +"\"";
        xmlWriter.writeEscapedText(text);
        xmlWriter.endElement();

        xmlWriter.endElement();
    }

    private void writeCfEndsWith(XmlWriter xmlWriter,
                                 org.apache.poi.hssf.usermodel.d.p rule,
                                 String startRef)
    {
        xmlWriter.addAttribute("operator", "", "endsWith");
        String text = rule.getText();
        xmlWriter.addAttribute("text", "", text);
        xmlWriter.closeStartTag();

        xmlWriter.writeOpenElement("formula", "");
        
        // Mirror of writeCfBeginsWith taken from the right: RIGHT(B2,LEN("ab"))="ab".
        text = "RIGHT(" + startRef + ",LEN(\"" + text + "\"))=\"" +
            text + "\"";
        xmlWriter.writeEscapedText(text);
        xmlWriter.endElement();

        xmlWriter.endElement();
    }

    private void writeCfContainsBlanks(XmlWriter xmlWriter,
                                       org.apache.poi.hssf.usermodel.d.l rule,
                                       String startRef)
    {
        xmlWriter.closeStartTag();
        xmlWriter.writeOpenElement("formula", "");
        // For B2 this gives LEN(TRIM(B2))=0, so a cell holding only spaces also counts as blank.
        String text = "LEN(TRIM(" + startRef + "))=0";
        xmlWriter.writeEscapedText(text);
        xmlWriter.endElement();
        xmlWriter.endElement();
    }

    private void writeCfNotContainsBlanks(XmlWriter xmlWriter,
                                          org.apache.poi.hssf.usermodel.d.r rule,
                                          String startRef)
    {
        xmlWriter.closeStartTag();
        xmlWriter.writeOpenElement("formula", "");
        // Inverse of the blanks test: for B2, LEN(TRIM(B2))>0.
        String text = "LEN(TRIM(" + startRef + "))>0";
        xmlWriter.writeEscapedText(text);
        xmlWriter.endElement();
        xmlWriter.endElement();
    }

    private void writeCfContainsErrors(XmlWriter xmlWriter,
                                       org.apache.poi.hssf.usermodel.d.m rule,
                                       String startRef)
    {
        xmlWriter.closeStartTag();
        xmlWriter.writeOpenElement("formula", "");
        // For startRef B2 the formula is ISERROR(B2).
        String text = "ISERROR(" + startRef + ")";
        xmlWriter.writeEscapedText(text);
        xmlWriter.endElement();
        xmlWriter.endElement();
    }

    private void writeCfNotContainsErrors(XmlWriter xmlWriter,
                                          org.apache.poi.hssf.usermodel.d.s rule,
                                          String startRef)
    {
        xmlWriter.closeStartTag();

        xmlWriter.writeOpenElement("formula", "");
        // For startRef B2 the formula is NOT(ISERROR(B2)).
        String text = "NOT(ISERROR(" + startRef + "))";
        xmlWriter.writeEscapedText(text);
        xmlWriter.endElement();

        xmlWriter.endElement();
    }

    private void writeCfAboveAverage(XmlWriter xmlWriter, org.apache.poi.hssf.usermodel.d.h rule)
    {
        // aboveAverage is written only as 0, when bOn() is false, and is left out otherwise.
        // equalAverage appears only when bOo() is true, and stdDev only when bOp() is positive.
        if (!rule.bOn())
        {
            xmlWriter.addAttribute("aboveAverage", "", 0L);
        }
        if (rule.bOo())
        {
            xmlWriter.addAttribute("equalAverage", "", 1L);
        }
        int stddev = rule.bOp();
        if (stddev > 0)
        {
            xmlWriter.addAttribute("stdDev", "", stddev);
        }
        xmlWriter.endEmptyElement();
    }

    /**
     * Writes the cfRule start tag with type, dxfId and priority, then hands the still-open tag to
     * a type-specific writer. A type that ConditionalFormatStrings.getType cannot name is skipped
     * before anything is written. Types reaching default are closed as an empty element.
     */
    private void writeCfRule(XmlWriter xmlWriter, org.apache.poi.hssf.usermodel.d.g rule, String startRef,
                             b fmrg)
    {
        if (rule == null)
            return;
        int type = rule.getType();
        String name = ConditionalFormatStrings.getType(type);
        if (name == null)
            return;
        
        xmlWriter.startElement("cfRule", "");
        xmlWriter.addAttribute("type", "", name);
        org.apache.poi.hssf.usermodel.f ufcf = _sheet.Qb().bzc();
        if (ufcf != null)
        {
            // dxfId is the index ufcf.m returns for bOm(), written only when it is 0 or more.
            int index = ufcf.m(rule.bOm());
            if (index >= 0)
                xmlWriter.addAttribute("dxfId", "", index);
        }
        int priority = rule.getPriority();
        xmlWriter.addAttribute("priority", "", priority);
        
        // each writer closes the cfRule element itself
        switch (type)
        {
        case 2:
            writeCfCellIs(xmlWriter, (org.apache.poi.hssf.usermodel.d.j)rule);
            break;
        case 5:
            writeCfContainsText(xmlWriter, (org.apache.poi.hssf.usermodel.d.n)rule, startRef);
            break;
        case 12:
            writeCfNotContainsText(xmlWriter, (org.apache.poi.hssf.usermodel.d.t)rule, startRef);
            break;
        case 1:
            writeCfBeginsWith(xmlWriter, (org.apache.poi.hssf.usermodel.d.i)rule, startRef);
            break;
        case 8:
            writeCfEndsWith(xmlWriter, (org.apache.poi.hssf.usermodel.d.p)rule, startRef);
            break;
        case 7:
        case 13:
            break;
        case 9:
            writeCfExpression(xmlWriter, (org.apache.poi.hssf.usermodel.d.q)rule, fmrg);
            break;
        case 16:
            writeCfColorScale(xmlWriter, (org.apache.poi.hssf.usermodel.d.k)rule);
            break;
        case 6:
            writeCfDataBar(xmlWriter, (org.apache.poi.hssf.usermodel.d.o)rule);
            break;
        case 15:
            writeCfTimePeriod(xmlWriter, (org.apache.poi.hssf.usermodel.d.v)rule, startRef);
            break;
        case 14:
            writeCfTop10(xmlWriter, (org.apache.poi.hssf.usermodel.d.w)rule);
            break;
        case 0:
            writeCfAboveAverage(xmlWriter, (org.apache.poi.hssf.usermodel.d.h)rule);
            break;
        case 3:
            writeCfContainsBlanks(xmlWriter, (org.apache.poi.hssf.usermodel.d.l)rule, startRef);
            break;
        case 10:
            writeCfNotContainsBlanks(xmlWriter, (org.apache.poi.hssf.usermodel.d.r)rule, startRef);
            break;
        case 4:
            writeCfContainsErrors(xmlWriter, (org.apache.poi.hssf.usermodel.d.m)rule, startRef);
            break;
        case 11:
            writeCfNotContainsErrors(xmlWriter, (org.apache.poi.hssf.usermodel.d.s)rule, startRef);
            break;
        default:
            xmlWriter.endEmptyElement();
            break;
        }
    }

    /**
     * A null or empty zone writes nothing. sqref lists every range of the zone separated by
     * spaces, for example "B2:D9 F1". startRef is the first range cut at the colon, so B2:D9 gives
     * B2, and fmrg is that first range.
     */
    private void writeConditionalFormatting(XmlWriter xmlWriter,
        org.apache.poi.hssf.usermodel.d.e zone)
    {
        if (zone == null || zone.isEmpty())
            return;

        b fmrg = zone.HY(0);
        String startRef = b.u(fmrg);
        
        StringBuilder sb = new StringBuilder(startRef);
        int rangeCount = zone.anx();
        for (int rc = 1; rc < rangeCount; ++rc)
        {
            String ref = b.u(zone.HY(rc));
            sb.append(' ');
            sb.append(ref);
        }
        String ref = sb.toString();

        int idx = startRef.indexOf(':');
        if (idx != -1)
            startRef = startRef.substring(0, idx);
        
        xmlWriter.startElement("conditionalFormatting", "");
        xmlWriter.addAttribute("sqref", "", ref);
        xmlWriter.closeStartTag();
        
        // Each of the bCt() rules goes through writeCfRule with the same startRef and first range.
        int count = zone.bCt();
        for (int i = 0; i < count; ++i)
        {
            writeCfRule(xmlWriter, zone.JY(i), startRef, fmrg);
        }
        
        xmlWriter.endElement();
    }

    private void writeConditionalFormattings(XmlWriter xmlWriter)
    {
        // Writes one conditionalFormatting per zone index from 0 to bOi() - 1, and nothing when
        // bSl() is null.
        org.apache.poi.hssf.usermodel.d cforms = _sheet.bSl();
        if (cforms == null)
            return;

        int zones = cforms.bOi();
        for (int i = 0; i < zones; ++i)
        {
            writeConditionalFormatting(xmlWriter, cforms.JV(i));
        }
    }

    private void writeHyperlinks(XmlWriter xmlWriter)
    {
        // Nothing is written when the list is null or bwR() is 0 or less. Null links are skipped
        // but keep their index, which findHyperlinkRelIndex matches against.
        org.apache.poi.hssf.a.e hyperlinks = _sheet.bSm();
        if (hyperlinks == null)
            return;

        int count = hyperlinks.bwR();
        if (count <= 0)
            return;

        xmlWriter.writeOpenElement("hyperlinks", "");

        for (int i = 0; i < count; ++i)
        {
            org.apache.poi.hssf.a.e.a link = hyperlinks.Gu(i);
            if (link != null)
                writeHyperlink(xmlWriter, link, i);
        }

        xmlWriter.endElement();
    }

    /**
     * A link with no bwT() range is skipped. Type 2 links get a location from getAddress(); all
     * others look up their relationship by list index and get r:id rId(position + 1). An external
     * link with no matching relationship gets only ref and any tooltip.
     */
    private void writeHyperlink(XmlWriter xmlWriter,
                                org.apache.poi.hssf.a.e.a link,
                                int index)
    {
        if (link == null)
        {
            return;
        }

        String ref;
        String location = null;
        int id = -1;
        
        String tooltip = link.getLabel();
        
        b range = link.bwT();
        if (range == null)
            return;
        ref = b.u(range);
        
        int type = link.getType();
        if (type == 2)
        {
            // internal link
            location = link.getAddress();
        }
        else
        {
            // external link
            id = findHyperlinkRelIndex(index);
        }
        
        xmlWriter.startElement("hyperlink", "");
        xmlWriter.addAttribute("ref", "", ref);
        if (id >= 0)
            xmlWriter.addAttribute("id", "r", "rId" + (id + 1));
        if (location != null)
            xmlWriter.addAttribute("location", "", location);
        if (tooltip != null && tooltip.length() > 0)
            xmlWriter.addAttribute("tooltip", "", tooltip);
        
        xmlWriter.endEmptyElement();
    }

    /**
     * Scans the relationships for type-17 parts and returns the position of the first whose
     * getLinkIndex() equals index, or -1 if there is none. For example, link 1 stored as the fifth
     * relationship returns 4, which is written as rId5.
     */
    private int findHyperlinkRelIndex(int index)
    {
        RelationshipsPart rels = sheetEntry.getRelationships();
        if (rels == null)
        {
            return -1;
        }

        int count = rels.getRelationshipCount();
        for (int i = 0; i < count; ++i)
        {
            PartNode part = rels.getRelationshipPart(i);
            if (part.getType() != 17)
                continue;
            
            // The cast relies on every type-17 part being a HyperlinkNode.
            HyperlinkNode hpart = (HyperlinkNode)part;
            if (hpart.getLinkIndex() != index)
                continue;
            
            return i;
        }
        return -1;
    }
}
