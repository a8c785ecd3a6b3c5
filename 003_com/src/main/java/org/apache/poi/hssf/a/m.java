/*
 * Keeps one worksheet as an ordered list RJ of records and record aggregates, built either from a
 * k record source or from built-in defaults, and writes that list back out. While reading, each
 * embedded or top-level chart substream is walked by a set of nested Begin/End walkers that fill
 * the h object in bOE and copy every raw record to the esR file; when a substream ends, c hands
 * the finished h to the eso list. Helpers such as ao, av and aSG find records in RJ by sid or
 * type, and BE and aSI choose where charts and new drawing records belong. Column widths are
 * cached in esV, so column-info changes clear it. The writers walk RJ in order, emitting charts at
 * the positions BE picks and, for ordinary sheets, the autofilter records just before the
 * DimensionsRecord.
 */
package org.apache.poi.hssf.a;

import android.util.SparseArray;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.record.AIRecord;
import org.apache.poi.hssf.record.AreaFormatRecord;
import org.apache.poi.hssf.record.AutoFilter12Record;
import org.apache.poi.hssf.record.AutoFilterInfoRecord;
import org.apache.poi.hssf.record.AutoFilterRecord;
import org.apache.poi.hssf.record.AxisLineFormatRecord;
import org.apache.poi.hssf.record.AxisParentRecord;
import org.apache.poi.hssf.record.AxisRecord;
import org.apache.poi.hssf.record.BeginRecord;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.CalcCountRecord;
import org.apache.poi.hssf.record.CalcModeRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.ChartFormatRecord;
import org.apache.poi.hssf.record.ChartRecord;
import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.CommonObjectDataSubRecord;
import org.apache.poi.hssf.record.ContinueRecord;
import org.apache.poi.hssf.record.DataFormatRecord;
import org.apache.poi.hssf.record.DBCellRecord;
import org.apache.poi.hssf.record.DefaultColWidthRecord;
import org.apache.poi.hssf.record.DefaultRowHeightRecord;
import org.apache.poi.hssf.record.DeltaRecord;
import org.apache.poi.hssf.record.DimensionsRecord;
import org.apache.poi.hssf.record.DrawingGroupRecord;
import org.apache.poi.hssf.record.DrawingRecord;
import org.apache.poi.hssf.record.EndRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.EndSubRecord;
import org.apache.poi.hssf.record.EscherAggregate;
import org.apache.poi.hssf.record.FilterModeRecord;
import org.apache.poi.hssf.record.FrameRecord;
import org.apache.poi.hssf.record.GridsetRecord;
import org.apache.poi.hssf.record.GroupMarkerSubRecord;
import org.apache.poi.hssf.record.GutsRecord;
import org.apache.poi.hssf.record.IterationRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.MergeCellsRecord;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.NumberFormatIndexRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.ObjRecord;
import org.apache.poi.hssf.record.ObjectLinkRecord;
import org.apache.poi.hssf.record.ObjectProtectRecord;
import org.apache.poi.hssf.record.PaneRecord;
import org.apache.poi.hssf.record.PasswordRecord;
import org.apache.poi.hssf.record.PictFlagsSubRecord;
import org.apache.poi.hssf.record.PictFormatSubRecord;
import org.apache.poi.hssf.record.PrintGridlinesRecord;
import org.apache.poi.hssf.record.PrintHeadersRecord;
import org.apache.poi.hssf.record.ProtectRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.RefModeRecord;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SaveRecalcRecord;
import org.apache.poi.hssf.record.ScenarioProtectRecord;
import org.apache.poi.hssf.record.SelectionRecord;
import org.apache.poi.hssf.record.SeriesChartGroupIndexRecord;
import org.apache.poi.hssf.record.SeriesIndexRecord;
import org.apache.poi.hssf.record.SeriesLineFormatRecord;
import org.apache.poi.hssf.record.SeriesRecord;
import org.apache.poi.hssf.record.SeriesTextRecord;
import org.apache.poi.hssf.record.TextObjectRecord;
import org.apache.poi.hssf.record.TextRecord;
import org.apache.poi.hssf.record.UnknownRecord;
import org.apache.poi.hssf.record.ValueRangeRecord;
import org.apache.poi.hssf.record.WSBoolRecord;
import org.apache.poi.hssf.record.WindowTwoRecord;
import org.apache.poi.hssf.record.aggregates.ColumnInfoRecordsAggregate;
import org.apache.poi.hssf.record.aggregates.ConditionalFormattingTable;
import org.apache.poi.hssf.record.aggregates.DataValidityTable;
import org.apache.poi.hssf.record.aggregates.MergedCellsTable;
import org.apache.poi.hssf.record.aggregates.PageSettingsBlock;
import org.apache.poi.hssf.record.aggregates.RecordAggregate;
import org.apache.poi.hssf.record.aggregates.RowRecordsAggregate;
import org.apache.poi.hssf.record.formula.as;
import org.apache.poi.hssf.record.formula.v;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.w;
import org.apache.poi.util.LittleEndian;
import com.fenlerel.office.excel.drawing.SheetObjectView;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.excel.drawing.escher.DrawingWriter;
import com.fenlerel.office.excel.drawing.escher.ShapeParser;
import com.fenlerel.office.excel.chart2.ChartWriter;
import com.fenlerel.office.excel.chart2.OleExporter;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.util.ColorUtils;

public final class m
{
    private static org.apache.poi.util.m cTq = org.apache.poi.util.l.i(m.class);

    /**
     * h objects collected from chart substreams by c, or added through s and b; the list stays
     * null until the first one is added, so readers in this class check for null. Its indexes are
     * the chart indexes used by BE, Bu, fy and both writers.
     */
    protected ArrayList<org.apache.poi.hssf.usermodel.h> eso = null;
    /**
     * RJ size recorded at the start of each chart substream found while reading, one entry per
     * chart.
     */
    protected ArrayList<Integer> esp = new ArrayList<Integer>();
    /**
     * Standalone flag returned by Bq: true when a ChartRecord appears outside an embedded chart
     * object, or when the sheet is created or switched as standalone. It decides whether a missing
     * WindowTwoRecord is an error, whether default selection and row records go into RJ, and which
     * writer a(an, ...) uses.
     */
    private boolean bPQ = false;
    /**
     * Records and aggregates of the sheet in output order; the writers serialize them exactly in
     * this order, so every insertion must respect it. Indexes returned by the position helpers in
     * this class point into this list and go stale after any insert or remove.
     */
    protected ArrayList<RecordBase> RJ = null;
    protected PrintGridlinesRecord esq = null;
    protected GridsetRecord esr = null;
    protected DefaultColWidthRecord est = null;
    protected DefaultRowHeightRecord esu = null;
    protected ProtectRecord esw = null;
    protected ObjectProtectRecord esx = null;
    protected ScenarioProtectRecord esy = null;
    protected PasswordRecord esz = null;
    protected WindowTwoRecord esA = null;
    protected SelectionRecord esB = null;
    private DataValidityTable esG = null;
    /**
     * Row iterator opened lazily by aSg and never reset, so successive aSg calls walk the rows
     * only once.
     */
    private Iterator<RowRecord> esI = null;
    /**
     * Pane information built by aSL from esK and the WindowTwoRecord; B and aSK clear it whenever
     * the pane record changes.
     */
    private org.apache.poi.hssf.b.j esJ = null;
    /**
     * PaneRecord found by aSL; esL records that the lookup already ran, so a missing pane is not
     * searched for again until B or aSK clears both.
     */
    private PaneRecord esK = null;
    private boolean esL = false;
    protected boolean esM = false;
    /**
     * h being filled for the chart substream currently being parsed; null outside one, and c sets
     * it back to null after storing it in eso.
     */
    protected org.apache.poi.hssf.usermodel.h bOE = null;
    /**
     * Position in the esR file where the current chart's copied records start, or -1 when there is
     * no file; passed with esR to bOE.a.
     */
    protected int esO = -1;
    /**
     * Shape parser and parsed drawing records for drawings met inside the current embedded chart
     * substream; c passes the parser's shape manager and each record in esQ to the h, then clears
     * esQ.
     */
    protected ShapeParser esP = null;
    protected ArrayList<MSODrawingRecord> esQ = null;
    /**
     * Dirty flag read by aRY and set by fz; starts true.
     */
    protected boolean esT = true;

    private Record esU = null;

    /**
     * Highest object id seen in any ObjRecord while reading; each new comment, image or group
     * object pre-increments it to get its id, and both writers set OleExporter.counter to one more
     * than it.
     */
    protected int bub = -1;

    // column width cache, keyed by column index
    private SparseArray<Integer> esV = new SparseArray<Integer>();

    /**
     * bOS, esW and esX count the ChartFormatRecord, SeriesRecord and AxisParentRecord blocks of
     * the current chart; a(Record, k, ...) resets all three to -1 for each record of an embedded
     * chart object, and i, c and f pre-increment them, so the first block of each kind gets index
     * 0.
     */
    protected int bOS = -1;

    protected int esW = -1;

    protected int esX = -1;

    /**
     * Autofilter model; d creates it, aSP drops it, and while it is null no filter records are
     * turned into filters or written.
     */
    protected w esY = null;

    /**
     * Shape manager for the sheet's drawings, taken from the first parser that yields one in b or
     * a(h, ImageCache, ShapeParser), or created empty by aSQ. When it is null, BE and aSI fall
     * back to row-based positions and the writers skip MSODrawingRecords.
     */
    protected ShapeSelector esZ = null;

    /**
     * File receiving a copy of every record read inside chart substreams, and a 4096-byte buffer
     * reused for each record that fits; the reading constructor sets both to null when it ends,
     * after which a(Record) writes nothing.
     */
    protected RandomAccessFile esR;
    protected byte[] esS;

    /**
     * Merged regions, filled from MergeCellsRecord blocks and from merged cells found loose among
     * the row records.
     */
    private final MergedCellsTable esC;
    /**
     * True between the BOF and EOF of a chart substream; the walkers set it to false when they
     * consume the EOF, which is how a(Record, k, ...) ends a chart object.
     */
    protected boolean esN;
    /**
     * Column info aggregate; package-visible, and placed in RJ either when read or when a
     * DimensionsRecord arrives before any column info.
     */
    ColumnInfoRecordsAggregate esD;
    /**
     * Sheet dimensions; the add methods keep the last row and last column one past the highest
     * index used, so a cell added at column 5 with last column 3 sets the last column to 6.
     */
    private DimensionsRecord esE;
    private ConditionalFormattingTable esH;
    private PageSettingsBlock esv;
    private GutsRecord ess;
    /**
     * Row and cell aggregate, either the one read from the stream or a new empty one; final and
     * returned by aSb.
     */
    protected final RowRecordsAggregate esF;

    /**
     * Reading factory: parses a sheet from rs, with raFile as the file that receives chart
     * substream records, workbookEnhancedFilter as the filter range and imageCache for drawing
     * images.
     */
    public static m a(k rs, RandomAccessFile raFile, NameRecord workbookEnhancedFilter, ImageCache imageCache)
    {
        return new m(rs, raFile, workbookEnhancedFilter, imageCache);
    }

    /**
     * Reads records from rs until the EOF that closes the sheet's own BOF, sorting each into RJ, a
     * field, an aggregate that consumes its own block of records, or a chart walker. Afterwards it
     * supplies defaults for records the stream lacked and parses the drawing records. Throws
     * RuntimeException when row records appear twice at the outer level or when a non-standalone
     * sheet has no WindowTwoRecord.
     */
    private m(k rs, RandomAccessFile raFile, NameRecord workbookEnhancedFilter, ImageCache imageCache)
    {
        this.esR = raFile;
        // A buffer is only needed when chart records are copied to a file; a(Record) reuses it for
        // any record up to 4096 bytes.
        if (raFile != null)
            esS = new byte[4096];

        esC = new MergedCellsTable();
        eso = null;
        bPQ = false;
        RJ = new ArrayList<RecordBase>(128);
        int dimensionsIndex = -1;
        esN = false;
        int preceedingRecordIndex = -1;
        int bofEofNestingLevel = 0;
        RowRecordsAggregate rowRecs = null;
        boolean inChartObject = false;
        int drawingRecordsCount = 0;
        int startChartRecordIndex = -1;
        Record preChartObjectRecord = null;

        // Aggregate starters are checked with peekNextSid before anything is read, because those
        // constructors consume their whole block from rs themselves; every other record is read
        // singly further down.
        while (rs.hasNext())
        {
            int sid = rs.peekNextSid();

            // Inside an embedded chart object every record is copied to the esR file, and only a
            // WindowTwoRecord is also kept in RJ; the per-record state machine in a(Record, k,
            // ...) decides when the chart object ends.
            if (inChartObject)
            {
                Record record = rs.getNext();

                if (sid == DimensionsRecord.sid)
                {
                    a(record);

                    // Only a standalone sheet takes the chart's DimensionsRecord as its own
                    // dimensions and points dimensionsIndex at the current end of RJ; nothing is
                    // added to RJ here.
                    if (bPQ)
                    {
                        if (esD == null) esD = new ColumnInfoRecordsAggregate();
                        esE = (DimensionsRecord) record;
                        dimensionsIndex = RJ.size();
                    }
                }
                else if (sid == WindowTwoRecord.sid)
                {
                    esA = (WindowTwoRecord) record;
                    RJ.add(record);
                }
                else
                    a(record);

                // Once the state machine reports the end, the h built from the substream gets the
                // chart count and the standalone flag, and c moves it into eso.
                inChartObject = a(preChartObjectRecord, rs, sid, record, imageCache);
                if (!inChartObject)
                {
                    if (bOE != null)
                        bOE.Z(aRZ(), Bq());

                    c(imageCache);
                    preChartObjectRecord = null;
                }

                continue;
            }

            // A record with sid 432 starts a ConditionalFormattingTable that reads its own records
            // from rs.
            if (sid == 432)
            {
                esH = new ConditionalFormattingTable(rs);
                RJ.add(esH);
                continue;
            }

            if (sid == ColumnInfoRecord.sid)
            {
                esD = new ColumnInfoRecordsAggregate(rs);
                RJ.add(esD);
                continue;
            }

            if (sid == 434)
            {
                esG = new DataValidityTable(rs);
                RJ.add(esG);
                continue;
            }

            // Row and cell records at nesting level 1 are gathered by an l in one pass; they may
            // occur only once, and loose merged cells found among them join esC. Records j.Bs
            // accepts at deeper levels fall through to single reads.
            if (j.Bs(sid) && (bofEofNestingLevel == 1))
            {
                if (rowRecs != null)
                    throw new RuntimeException("row/cell records found in the wrong place");

                l rowsAggregate = new l(rs);
                esC.a(rowsAggregate.getLooseMergedCells());
                rowRecs = new RowRecordsAggregate(rowsAggregate.getPlainRecordStream(), rowsAggregate.getSharedFormulaManager());
                RJ.add(rowRecs);
                continue;
            }

            if (PageSettingsBlock.DJ(sid))
            {
                PageSettingsBlock psb = new PageSettingsBlock(rs);
                // Only the first page settings block at the sheet's own level becomes esv; later
                // or nested blocks are kept in RJ only.
                if (bofEofNestingLevel == 1 && esv == null) esv = psb;
                RJ.add(psb);
                continue;
            }

            // Merge records go into esC, not into RJ.
            if (sid == MergeCellsRecord.sid)
            {
                esC.c(rs);
                continue;
            }

            // From here each record is read on its own; a branch that continues keeps it out of
            // RJ, and the others fall through to the add at the end of the loop.
            Record record = rs.getNext();

            // Sids 155 and AutoFilterInfoRecord only make sure the filter model exists, built from
            // the workbook-level filter range; the records themselves are dropped, and the filter
            // writer emits new FilterModeRecord and AutoFilterInfoRecord records.
            if (sid == 155)
            {
                d(workbookEnhancedFilter);
                continue;
            }
            if (sid == AutoFilterInfoRecord.sid)
            {
                d(workbookEnhancedFilter);
                continue;
            }
            // Any failure while turning a filter record into the model discards the whole model
            // through aSP instead of leaving it partly built.
            if (sid == 158)
            {
                try
                {
                    a((AutoFilterRecord) record);
                }
                catch (Throwable e)
                {
                    aSP();
                }
                continue;
            }
            if (sid == 2174)
            {
                try
                {
                    a((AutoFilter12Record) record);
                }
                catch (Throwable e)
                {
                    aSP();
                }
                continue;
            }
            // this record is dropped from the sheet
            if (sid == 523)
                continue;

            // Sid 94 only sets esM and is kept out of RJ.
            if (sid == 94)
            {
                esM = true;
                continue;
            }
            else if (sid == BOFRecord.sid)
            {
                // The nesting counter tracks BOF/EOF pairs; the sheet's own BOF brings it to 1,
                // and row blocks and the main page settings block are only taken at that level.
                bofEofNestingLevel++;
                if (cTq.Gv(1))
                    cTq.f(1, "Hit BOF record. Nesting increased to " + bofEofNestingLevel);
            }
            else if (sid == EOFRecord.sid)
            {
                bofEofNestingLevel--;
                if (cTq.Gv(1))
                    cTq.f(1, "Hit EOF record. Nesting decreased to " + bofEofNestingLevel);

                // The EOF that closes the sheet's own BOF is kept and ends reading; any later
                // records in rs are left unread.
                if (bofEofNestingLevel == 0)
                {
                    RJ.add(record);
                    break;
                }
            }
            else if (sid == DimensionsRecord.sid)
            {
                // If no column info block was read before the dimensions, an empty one goes into
                // RJ ahead of the DimensionsRecord, which the final add then places at
                // dimensionsIndex.
                if (esD == null)
                {
                    esD = new ColumnInfoRecordsAggregate();
                    RJ.add(esD);
                }
                esE = (DimensionsRecord) record;
                dimensionsIndex = RJ.size();
            }
            else if (sid == DefaultColWidthRecord.sid)
                est = (DefaultColWidthRecord) record;
            else if (sid == DefaultRowHeightRecord.sid)
                esu = (DefaultRowHeightRecord) record;
            else if (sid == PrintGridlinesRecord.sid)
                esq = (PrintGridlinesRecord) record;
            else if (sid == GridsetRecord.sid)
                esr = (GridsetRecord) record;
            else if (sid == SelectionRecord.sid)
                esB = (SelectionRecord) record;
            else if (sid == WindowTwoRecord.sid)
            {
                esA = (WindowTwoRecord) record;
                // Index the WindowTwoRecord will get from the add at the end of the loop; a
                // default SelectionRecord is inserted after it later if none is read.
                preceedingRecordIndex = RJ.size();
            }
            else if (sid == ProtectRecord.sid)
                esw = (ProtectRecord) record;
            else if (sid == ObjectProtectRecord.sid)
                esx = (ObjectProtectRecord) record;
            else if (sid == ScenarioProtectRecord.sid)
                esy = (ScenarioProtectRecord) record;
            else if (sid == PasswordRecord.sid)
                esz = (PasswordRecord) record;
            else if (sid == 236)
                ++drawingRecordsCount;
            else if (sid == ObjRecord.sid)
            {
                ObjRecord objRecord = (ObjRecord) record;

                // bub tracks the largest object id so that new objects get unused ids.
                int objectId = objRecord.aMt();
                if (objectId > bub)
                    bub = objectId;

                // an embedded chart object: the chart substream follows
                if (objRecord.bbb() == 5)
                {
                    // The ObjRecord of a chart object is not kept in RJ; a new parser and drawing
                    // list are prepared for drawings inside the chart substream, and esN stays
                    // false until the substream's BOF arrives.
                    esP = new ShapeParser(null);
                    esQ = new ArrayList<MSODrawingRecord>();
                    inChartObject = true;
                    esN = false;
                    bOE = null;
                    startChartRecordIndex = startChartRecordIndex < 0 ? RJ.size() : startChartRecordIndex;

                    // When the record just before the chart object has sid 236, it is remembered
                    // and given to the chart's h through j when its ChartRecord arrives.
                    RecordBase lastRecord = RJ.get(RJ.size() - 1);
                    if (lastRecord instanceof Record
                        && ((Record) lastRecord).aUi() == 236)
                    {
                        preChartObjectRecord = (Record) lastRecord;
                    }

                    // esO is the esR position where this chart's copied records start; esp stores
                    // the RJ index the chart belongs at.
                    esO = aRX();
                    int size = RJ.size();
                    esp.add(new Integer(size));
                    continue;
                }
            }
            else if (sid == ChartRecord.sid)
            {
                // A ChartRecord outside an embedded chart object makes this a standalone chart
                // sheet: the h is created at once, the ChartRecord is copied to the file and its
                // rectangle applied before b walks the chart body.
                esP = new ShapeParser(null);
                esQ = new ArrayList<MSODrawingRecord>();
                esN = true;
                bOE = new org.apache.poi.hssf.usermodel.h();
                esO = aRX();
                int size = RJ.size();
                esp.add(new Integer(size));

                if (esO >= 0)
                    bOE.a(this.esR, esO);

                a(record);
                bOE.j(preChartObjectRecord);
                b(record);
                bPQ = true;

                // b returns true only while records remain and the body was walked without a
                // failure; the remaining records then go through the chart branch at the top of
                // the loop until an EOF clears esN.
                inChartObject = b(rs, sid, record);
                if (!inChartObject)
                {
                    if (bOE != null)
                        bOE.Z(aRZ(), Bq());

                    c(imageCache);
                    preChartObjectRecord = null;
                    inChartObject = false;
                }

                continue;
            }
            // Records not consumed above are kept in RJ in stream order, including BOF, EOF,
            // DimensionsRecord, WindowTwoRecord and the singly read records also stored in fields.
            RJ.add(record);
        }

        // The esR file is no longer written once construction ends.
        this.esR = null;
        esS = null;

        // Defaults are filled in for records the stream lacked, so these fields are non-null for
        // later callers.
        boolean standaloneChart = Bq();

        if (esE == null)
            esE = aSA();

        if (esA == null)
        {
            // An ordinary sheet must have a WindowTwoRecord; a chart sheet gets a default one
            // appended.
            if (!bPQ)
                throw new RuntimeException("WINDOW2 was not found");

            esA = aSB();
            RJ.add(esA);
        }

        // preceedingRecordIndex is above 0 only when a WindowTwoRecord was read after index 0; the
        // default selection goes right after it, or one further when the next record has sid 2187.
        // E.g. WindowTwoRecord at 40 followed by a sid 2187 record puts the selection at 42.
        if ((esB == null) && (preceedingRecordIndex > 0))
        {
            esB = aSC();
            if (!standaloneChart)
            {
                Record nextRec = (Record) RJ.get(preceedingRecordIndex + 1);
                int index = nextRec != null && nextRec.aUi() == 2187 ? preceedingRecordIndex + 1 : preceedingRecordIndex;
                RJ.add(index + 1, esB);
            }
        }

        // A sheet without row records gets an empty aggregate right after the DimensionsRecord;
        // with dimensionsIndex still -1 it lands at index 0. A chart sheet keeps it out of RJ.
        if (rowRecs == null)
        {
            rowRecs = new RowRecordsAggregate();
            if (!standaloneChart)
                RJ.add(dimensionsIndex + 1, rowRecs);
        }

        if (est == null)
            est = aSt();

        if (ess == null)
            ess = aSq();

        if (esu == null)
            esu = aSr();

        if (esD == null)
            esD = new ColumnInfoRecordsAggregate();

        // Drawing records stay raw in RJ while reading; b replaces them with parsed records now
        // that the chart list is complete, so drawings that belong to charts can be matched by
        // identity.
        if (drawingRecordsCount > 0)
            b(imageCache);

        esF = rowRecs;
        j.a(RJ, esC);

        if (cTq.Gv(1))
            cTq.f(1, "sheet createSheet (existing file) exited");
    }

    /**
     * Adds a column info range for firstCol..lastCol with the given format index; a negative width
     * leaves the record's default width. Unlike a(int, int, g, int, boolean), it neither checks
     * the range nor widens the dimensions.
     */
    public void A(int firstCol, int lastCol, int xfIndex, int width)
    {
        ColumnInfoRecord ci = new ColumnInfoRecord();

        ci.Ct(firstCol);
        ci.Cu(lastCol);

        if (width >= 0)
            ci.setColumnWidth(width);

        ci.Cv(xfIndex);

        esD.g(ci);
    }

    /**
     * Builds a new sheet from defaults. An ordinary sheet gets the full default record list in
     * output order, ending with the merged cells table and EOF; a standalone chart sheet keeps
     * only BOF, ProtectRecord, WindowTwoRecord and EOF in RJ, with the other defaults held in
     * fields.
     */
    private m(boolean standalone)
    {
        esC = new MergedCellsTable();
        RJ = new ArrayList<RecordBase>(32);

        if (cTq.Gv(1))
            cTq.f(1, "Sheet createsheet from scratch called");

        // The order of these adds is the sheet's output order: the BOF with document type 16
        // first, the position-dependent aggregates in the middle and EOF last.
        if (!standalone)
        {
            bPQ = false;

            RJ.add(aq((short) 16));
            RJ.add(aSh());
            RJ.add(aSi());
            RJ.add(aSj());
            RJ.add(aSk());
            RJ.add(aSl());
            RJ.add(aSm());
            RJ.add(aSn());
            esq = aSo();
            RJ.add(esq);
            esr = aSp();
            RJ.add(esr);
            ess = aSq();
            RJ.add(ess);
            esu = aSr();
            RJ.add(esu);
            RJ.add(aSs());

            esv = new PageSettingsBlock();
            RJ.add(esv);

            est = aSt();
            RJ.add(est);

            ColumnInfoRecordsAggregate columnInfoRecordsAggregate = new ColumnInfoRecordsAggregate();
            RJ.add(columnInfoRecordsAggregate);
            esD = columnInfoRecordsAggregate;

            esE = aSA();
            RJ.add(esE);

            esF = new RowRecordsAggregate();
            RJ.add(esF);

            RJ.add(esA = aSB());
            esB = aSC();
            RJ.add(esB);
            RJ.add(esC);
            RJ.add(EOFRecord.evJ);
        }
        else
        {
            bPQ = true;

            RJ.add(aq((short) 32));
            aSh();
            aSi();
            aSj();
            aSk();
            aSl();
            aSm();
            aSn();
            esq = aSo();
            esr = aSp();
            ess = aSq();
            esu = aSr();
            aSs();
            esv = new PageSettingsBlock();
            RJ.add(new ProtectRecord());
            est = aSt();

            esD = new ColumnInfoRecordsAggregate();

            esE = aSA();

            esF = new RowRecordsAggregate();

            RJ.add(esA = aSB());
            esB = aSC();
            RJ.add(EOFRecord.evJ);
        }
        if (cTq.Gv(1))
            cTq.f(1, "Sheet createsheet from scratch exit");
    }

    /**
     * Creation factory for an empty sheet; the standalone flag selects the record layout built by
     * the private constructor.
     */
    public static m fB(boolean standalone)
    {
        return new m(standalone);
    }

    public ShapeSelector AN()
    {
        return esZ;
    }

    /**
     * Finds the record index before which the chart with the given index is written.
     */
    private int BE(int chartIndex)
    {
        // A result of -1 tells the writers to emit the chart when they reach the WindowTwoRecord
        // instead of at a fixed index.
        int index = -1;

        search:
        {
            int afterRows;
            try
            {
                // Without a shape manager the chart is placed by the fallback at the end of the
                // method.
                if (esZ == null)
                {
                    index = -1;
                    break search;
                }

                // Default position is just after the last row aggregate; if there is none this is
                // 0, which also triggers the fallback.
                afterRows = aSG() + 1;
            }
            catch (Throwable e)
            {
                return index;
            }

            try
            {
                index = afterRows;

                if (aRZ() > 0)
                {
                    org.apache.poi.hssf.usermodel.h chart = Bu(chartIndex);
                    if (chart != null)
                    {
                        DrawingObject drawingObject = esZ.findDrawingObject(chart);

                        // With drawing records present, a chart that has no drawing object goes
                        // before the first one, except a standalone chart whose bjt() is null,
                        // which gets -1; a chart with a drawing object goes after its
                        // MSODrawingRecord and the run of ObjRecord and ContinueRecord records
                        // that follows it.
                        int first = ao((short) 236);
                        if (first >= 0)
                        {
                            if (drawingObject == null)
                            {
                                index = Bq() && chart.bjt() == null ? -1 : first;
                            }
                            else
                            {
                                boolean found = false;
                                int recordCount = RJ.size();

                                for (int i = first; i < recordCount; ++i)
                                {
                                    RecordBase record = RJ.get(i);
                                    if (found)
                                    {
                                        if (!(record instanceof ObjRecord) && !(record instanceof ContinueRecord))
                                        {
                                            index = i;
                                            break search;
                                        }
                                    }
                                    else if (record instanceof MSODrawingRecord
                                            && ((MSODrawingRecord) record).s(drawingObject))
                                    {
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                // Any failure while matching drawings falls back to the position after the rows.
                return afterRows;
            }
        }

        // Fallback: find the last record with sid 574 and return the position after the nearest
        // EOF, DBCellRecord or DimensionsRecord before it, or the sid 574 index itself when none
        // precedes it. E.g. a DBCellRecord at 30 and the sid 574 record at 35 give 31.
        if (index <= 0)
        {
            try
            {
                index = av((short) 574);
                for (int i = index - 1; i >= 0; --i)
                {
                    RecordBase record = RJ.get(i);
                    if (record instanceof EOFRecord)
                        return i + 1;
                    if (record instanceof DBCellRecord)
                        return i + 1;
                    if (record instanceof DimensionsRecord)
                        return i + 1;
                }
                return index;
            }
            catch (Throwable e)
            {
            }
        }

        return index;
    }

    /**
     * Decodes an RK value stored at the given offset.
     */
    private double H(byte[] bytes, int offset)
    {
        // Bit 0 asks for division by 100 and bit 1 marks an integer; the 30 bits above them hold
        // the value. E.g. bytes 0B 01 00 00 have both flags set, 0x10B >> 2 = 66, giving 0.66.
        boolean div100 = ((bytes[offset] & 1) != 0);
        boolean isInteger = ((bytes[offset] & 2) != 0);
        long value = 0;

        // The top byte keeps its sign, so a negative integer stays negative.
        value |= bytes[offset + 3];
        value <<= 8;
        value |= ((long) bytes[offset + 2] & 0xff);
        value <<= 8;
        value |= ((long) bytes[offset + 1] & 0xff);
        value <<= 8;
        value |= ((long) bytes[offset] & 0xff);

        value >>= 2;

        double result;
        if (isInteger)
        {
            result = (double) value;
        }
        else
        {
            // A non-integer keeps only the top 30 bits of a double; shifting the 30 value bits
            // left by 34 puts them back in place with the lower mantissa bits zero.
            result = Double.longBitsToDouble(value << 34);
        }
        if (div100)
            result /= 100.0;

        return result;
    }

    /**
     * Reads the fill color of a series from its property record.
     * @param sid id of the record
     * @param continueRecord the record holding the properties
     * @return value of the color, or '-1' if not found
     */
    private int a(int sid, Record continueRecord)
    {
        if (sid != 4198)
            return -1;

        if (continueRecord == null)
            return -1;

        byte[] data = ((UnknownRecord) continueRecord).getData();
        int len = data.length;

        int color = 0;
        short propertyId = 0;
        int pos = 0;
        boolean complex = false;

        // Property entries start at byte 8 and are walked byte by byte, with pos as the place
        // within a 6-byte entry: two bytes of id, then four bytes of value.
        for (int i = 8; i < len; i++)
        {
            if (pos == 0)
            {
                propertyId = (short) (data[i] & 0xff);
                pos++;
                complex = false;
            }
            else if (pos == 1)
            {
                // The id keeps its low 14 bits; the top bit of the second id byte marks a complex
                // property, whose value is read but never returned.
                propertyId = (short) ((propertyId | (data[i] & 0xff) << 8) & 0x3FFF);
                pos++;
                if ((data[i] & 0x80) != 0)
                    complex = true;
            }
            else if (pos == 2)
            {
                color = data[i] & 0xff;
                pos++;
            }
            else if (pos == 3)
            {
                color |= (data[i] & 0xff) << 8;
                pos++;
            }
            else if (pos == 4)
            {
                color |= (data[i] & 0xff) << 16;
                pos++;
            }
            else if (pos == 5)
            {
                color |= (data[i] & 0xff) << 24;
                if (!complex)
                {
                    // For property 0x181 the low and high colour bytes are swapped and the top
                    // byte kept. E.g. value 0x00112233 gives 0x00332211.
                    if (propertyId == 0x181)
                    {
                        int red = (color & 0x0000ff) << 16;
                        int green = color & 0x00ff00;
                        int blue = (color & 0xff0000) >> 16;
                        return red | green | blue | (color & 0xff000000);
                    }
                    pos = 0;
                }
                else
                    pos = 0;
            }
            else if (!complex)
            {
                if (pos - 2 < color)
                    pos++;
                else
                    pos = 0;
            }
        }

        return -1;
    }

    /**
     * Writes a record to the chart cache file.
     */
    private void a(Record record)
    {
        // Nothing is written while esR is null, as it is after the reading constructor has
        // finished; write errors are swallowed and printed only when DebugFlags.debug is set.
        if (esR != null)
        {
            try
            {
                final int recSize = record.afG();
                // A record larger than the shared 4096-byte buffer gets a buffer of its own size.
                byte[] writeBuf = recSize <= esS.length ? esS : new byte[recSize];

                record.g(0, writeBuf);
                esR.write(writeBuf, 0, recSize);
            }
            catch (IOException e)
            {
                if (DebugFlags.debug)
                    e.printStackTrace();
            }
        }
    }

    /**
     * Current offset of the esR file, or -1 when there is no file or the offset cannot be read;
     * marks where a chart's copied records start and end.
     */
    private int aRX()
    {
        if (esR != null)
        {
            try
            {
                return (int) esR.getFilePointer();
            }
            catch (Throwable e)
            {
            }
        }

        return -1;
    }

    public boolean Bq()
    {
        return bPQ;
    }

    /**
     * Walks a chart body after its ChartRecord: records outside the Begin/End nesting are only
     * copied, and the matching EndRecord ends the walk. Text, axis parent, series, area format,
     * sid 4164 and DataFormat blocks go to their own walkers or to the h, and the walkers consume
     * their nested records from rs. Returns false on EOF (clearing esN), at the end of the stream
     * or when a DataFormat block fails; otherwise it returns the result of the last text, axis
     * parent or series walker.
     */
    private boolean b(k rs, int sid, Record bof)
    {
        boolean res = false;
        boolean ok = true;

        int level = 0;

        while (rs.hasNext())
        {
            sid = rs.peekNextSid();
            Record record = rs.getNext();
            a(record);

            if (sid == EOFRecord.sid)
            {
                esN = false;
                return res;
            }

            if (sid == BeginRecord.sid)
            {
                ++level;
                continue;
            }

            if (sid == EndRecord.sid && --level <= 0)
                break;

            if (level < 1)
                continue;

            if (sid == TextRecord.sid)
                ok = a(rs, sid, record, ((TextRecord) record).isAutoColor() ? 0xFF000000 : ((TextRecord) record).bcV());
            else if (sid == AxisParentRecord.sid)
                ok = f(rs, sid, record);
            else if (sid == SeriesRecord.sid)
                ok = c(rs, sid, record);
            else if (sid == AreaFormatRecord.sid)
            {
                // Area format colours have their low and high bytes swapped and an opaque top byte
                // added. E.g. 0x123456 becomes 0xFF563412.
                int color = ((AreaFormatRecord) record).getForegroundColor();
                if (bOE != null)
                    bOE.ED(0xFF000000 | (color & 0xFF0000) >> 16 | color & 0xFF00 | (color & 0xFF) << 16);
            }
            else if (sid == 4164)
            {
                if (bOE != null)
                    bOE.f(record);
            }
            else if (sid == DataFormatRecord.sid && !e(rs, sid, record))
            {
                ok = false;
                break;
            }
        }

        if (rs.hasNext())
            res = ok;

        return res;
    }

    /**
     * Walks the data sheet that follows a DimensionsRecord inside a chart substream, copying each
     * record to the esR file. A SeriesIndexRecord of type 2 routes the following number, label,
     * SST label and blank cells to the h by row, type 1 routes number and blank cells by column
     * and row, and any other type stops routing; blank cells count as 0.0, and cells past aXA() or
     * getLastCol() are ignored. Every exit returns false, so the caller finishes the chart object,
     * and each exit first passes the biW value from entry back through Ey.
     */
    private boolean a(k rs, int sid, Record bof)
    {
        boolean res;
        boolean inSeries = false;
        boolean inSeriesId = false;
        int bofNesting = 0;

        DimensionsRecord dims = (DimensionsRecord) bof;

        int maxRow = dims.aXA();
        short maxCol = dims.getLastCol();
        int groupIndex = bOE != null ? bOE.biW() : -1;

        while (true)
        {
            if (!rs.hasNext())
            {
                res = true;
                break;
            }

            sid = rs.peekNextSid();
            Record record = rs.getNext();

            if (sid == BOFRecord.sid)
            {
                ++bofNesting;
                a(record);
            }
            else if (sid == EOFRecord.sid)
            {
                --bofNesting;
                // In a standalone chart sheet the closing EOF belongs to the sheet itself, so it
                // goes into RJ rather than the file.
                if (bofNesting < 0)
                {
                    esN = false;
                    res = false;

                    if (bPQ)
                    {
                        RJ.add(record);
                        break;
                    }

                    a(record);
                    break;
                }
                a(record);
            }

            else if (sid == NumberRecord.sid)
            {
                NumberRecord row = (NumberRecord) record;

                a(record);

                if (bOE != null)
                {
                    if (inSeriesId)
                    {
                        if (row.getRow() <= maxRow)
                            bOE.e(row.getRow(), row.asG());
                    }
                    else if (inSeries && row.getRow() <= maxRow
                             && row.aVU() <= maxCol)
                    {
                        bOE.f(row.aVU(), row.getRow(), row.asG());
                    }
                }
            }
            else if (sid == LabelRecord.sid)
            {
                a(record);
                if (bOE != null)
                {
                    LabelRecord label = (LabelRecord) record;

                    if (inSeriesId && label.getRow() <= maxRow)
                        bOE.y(label.getRow(), label.getValue());
                }
            }
            else if (sid == LabelSSTRecord.sid)
            {
                a(record);
                if (bOE != null)
                {
                    LabelSSTRecord label = (LabelSSTRecord) record;
                    if (inSeriesId && label.getRow() <= maxRow)
                        bOE.fv(label.getRow(), label.bae());
                }
            }
            else if (sid == BlankRecord.sid)
            {
                a(record);
                BlankRecord blank = (BlankRecord) record;

                if (bOE != null)
                {
                    if (inSeriesId)
                    {
                        if (blank.getRow() <= maxRow)
                            bOE.e(blank.getRow(), 0.0);
                    }
                    else if (inSeries && blank.getRow() <= maxRow
                             && blank.aVU() <= maxCol)
                    {
                        bOE.f(blank.aVU(), blank.getRow(), 0.0);
                    }
                }
            }
            else if (sid == SeriesIndexRecord.sid)
            {
                a(record);
                short type = ((SeriesIndexRecord) record).bcU();

                if (type == 2)
                {
                    inSeriesId = true;
                    inSeries = false;
                }
                else if (type == 1)
                {
                    inSeriesId = false;
                    inSeries = true;
                }
                else
                {
                    inSeriesId = false;
                    inSeries = false;
                }
            }
            else if (sid == WindowTwoRecord.sid)
            {
                // In a standalone chart sheet the WindowTwoRecord belongs to the sheet: it is kept
                // in RJ and ends the data walk.
                esA = (WindowTwoRecord) record;
                if (bPQ)
                {
                    RJ.add(record);
                    res = false;
                    break;
                }
            }
            else
                a(record);
        }

        if (bOE != null)
            bOE.Ey(groupIndex);

        if (!rs.hasNext())
            res = false;

        return res;
    }

    /**
     * Handles one record of an embedded chart object and returns whether the object continues.
     * Before the substream's BOF any other record ends the object; inside it, drawing records are
     * parsed into esQ, a ChartRecord starts a new h and walks the chart body, a DimensionsRecord
     * walks the data sheet, and EOF ends the object.
     */
    private boolean a(Record preChartRecord, k rs, int sid,
            Record record, ImageCache imageCache)
    {
        boolean res = false;

        bOS = -1;
        esW = -1;
        esX = -1;

        if (!esN)
        {
            if (sid == BOFRecord.sid)
            {
                esN = true;
                res = true;
            }
        }
        else if (sid == EOFRecord.sid)
            esN = false;
        else
        {
            if (sid == 236)
            {
                // Drawings inside the chart substream are parsed with the chart's own parser and
                // kept for c to attach to the h.
                MSODrawingRecord drawingRecord = esP.parseShapes((DrawingRecord) record, imageCache);

                if (drawingRecord != null)
                    esQ.add(drawingRecord);
            }

            if (sid == ChartRecord.sid)
            {
                bOE = new org.apache.poi.hssf.usermodel.h();
                bOE.j(preChartRecord);
                if (esO >= 0)
                    bOE.a(esR, esO);
                if (esU != null)
                    bOE.k(esU);
                b(record);
                res = b(rs, sid, record);
            }
            else if (sid == DimensionsRecord.sid)
            {
                res = a(rs, sid, record);
            }
            else
                res = true;
        }

        return res;
    }

    /**
     * Sets the h's rectangle from the ChartRecord, with right as x plus width and bottom as y plus
     * height, each value converted by Cs first; anything that is not a ChartRecord is ignored.
     */
    private void b(Record sr)
    {
        if (sr != null && sr instanceof ChartRecord)
        {
            ChartRecord record = (ChartRecord) sr;
            float x = record.Cs(record.getX());
            float y = record.Cs(record.getY());
            float right = record.Cs(record.getWidth()) + x;
            float bottom = record.Cs(record.getHeight()) + y;

            bOE.o(x, y, right, bottom);
        }
    }

    /**
     * Walks one series block, counting it in esW and announcing it through biX. The chart group
     * index is recorded with the series number, AI links go to a(AIRecord), the series title to
     * mS, DataFormat blocks to d and sid 4171 to biY. Returns true only when the closing EndRecord
     * is reached and records remain; false on EOF, at the end of the stream or when a DataFormat
     * block fails.
     */
    private boolean c(k rs, int sid, Record sr)
    {
        boolean res = false;
        boolean ok;

        ++esW;

        if (bOE != null)
            bOE.biX();

        int level = 0;

        while (true)
        {
            if (!rs.hasNext())
            {
                ok = true;
                break;
            }

            sid = rs.peekNextSid();
            Record record = rs.getNext();
            a(record);

            if (sid == EOFRecord.sid)
            {
                esN = false;
                return res;
            }

            if (sid == BeginRecord.sid)
            {
                ++level;
                continue;
            }

            if (sid == EndRecord.sid && --level <= 0)
            {
                ok = true;
                break;
            }

            if (level < 1)
                continue;

            if (sid == SeriesChartGroupIndexRecord.sid)
            {
                short type = ((SeriesChartGroupIndexRecord) record).getChartGroupIndex();
                bOE.EQ(type);
                bOE.fB(type, esW);
            }
            else if (sid == 4177)
                a((AIRecord) record);
            else if (sid == SeriesTextRecord.sid)
            {
                if (bOE != null)
                {
                    SeriesTextRecord text = (SeriesTextRecord) record;
                    bOE.mS(text.getText());
                }
            }
            else if (sid == DataFormatRecord.sid)
            {
                if (!d(rs, sid, record))
                {
                    ok = false;
                    break;
                }
            }
            else if (sid == 4171)
            {
                bOE.biY();
            }
        }

        if (rs.hasNext())
            res = ok;

        return res;
    }

    /**
     * Takes a series link that refers to cells (reference type 2): the series name (link 0), its
     * values (1) or its categories (2), with the formula's sheet index as written.
     */
    private void a(AIRecord record)
    {
        if (bOE != null && record.getRefType() == 2)
        {
            org.apache.poi.hssf.b.b range = org.apache.poi.hssf.b.l.L(record.getRpn(), record.getRpnLen());
            if (record.getLinkType() == 0)
                bOE.addItemToGroup(range);
            else if (record.getLinkType() == 1)
                bOE.addItem(range);
            else if (record.getLinkType() == 2)
                bOE.attachItem(range);
        }
    }

    /**
     * Walks the text block after a TextRecord, passing the text record and every record from the
     * first BeginRecord to its EndRecord to the h through m. It keeps the last non-null series
     * text, the ObjectLinkRecord flags and any area format colour. When records remain, flags 1, 2
     * and 3 send the text and colorIndex to different setters, and for flags 1 an area colour is
     * also set with its low and high bytes swapped; only then does it return true.
     */
    private boolean a(k rs, int sid, Record sr, int colorIndex)
    {
        boolean res = false;
        String value = null;

        bOE.bjv();
        bOE.m(sr);

        boolean customColor = false;
        int overrideColor = 0;
        int level = 0;
        short flags = 0;

        while (rs.hasNext())
        {
            sid = rs.peekNextSid();
            Record record = rs.getNext();
            a(record);

            if (sid == EOFRecord.sid)
            {
                esN = false;
                return res;
            }

            if (sid == BeginRecord.sid)
            {
                level++;
                bOE.m(record);
                continue;
            }

            if (sid == EndRecord.sid && --level <= 0)
            {
                bOE.m(record);
                break;
            }

            if (level >= 1)
            {
                bOE.m(record);
                if (sid == SeriesTextRecord.sid)
                {
                    SeriesTextRecord text = (SeriesTextRecord) record;
                    value = text.getText() != null ? text.getText() : value;
                }
                else if (sid == ObjectLinkRecord.sid)
                    flags = ((ObjectLinkRecord) record).bbg();
                else if (sid == AreaFormatRecord.sid)
                {
                    overrideColor = ((AreaFormatRecord) record).getForegroundColor();
                    customColor = true;
                }
            }
        }

        bOE.EI(flags);

        if (rs.hasNext())
        {
            if (bOE != null)
            {
                switch (flags)
                {
                    case 1:
                        bOE.fA(value);
                        bOE.EE(colorIndex);
                        if (customColor)
                            bOE.EF(0xFF000000 | (overrideColor & 0xFF0000) >> 16 | overrideColor & 0xFF00 | (overrideColor & 0xFF) << 16);
                        break;
                    case 2:
                        bOE.fC(value);
                        bOE.ez(colorIndex);
                        break;
                    case 3:
                        bOE.fB(value);
                        bOE.ez(colorIndex);
                        break;
                    default:
                        break;
                }
            }

            res = true;
        }

        return res;
    }

    /**
     * Walks a DataFormat block whose first two data bytes give a signed little-endian index: FF FF
     * gives -1, which sends colours and the sid 4105 flag to X, Y, Ez and hw, while another index,
     * e.g. 03 00 giving 3, sends area and sid 4198 colours to fw with that index. Line colours
     * count only when bit 0 of the line flags is clear, area colours only when not automatic, and
     * sid 4198 colours only with a bit of 0x06000000 set. Returns true only when records remain
     * after the block.
     */
    private boolean d(k rs, int sid, Record sr)
    {
        boolean res = false;

        assert sid == DataFormatRecord.sid;

        byte[] bytes = ((UnknownRecord) sr).getData();
        short index = (short) ((bytes[1] << 8) | (bytes[0] & 0xff));

        int level = 0;

        while (rs.hasNext())
        {
            sid = rs.peekNextSid();
            Record record = rs.getNext();
            a(record);

            if (sid == EOFRecord.sid)
            {
                esN = false;
                return res;
            }

            if (sid == BeginRecord.sid)
            {
                ++level;
                continue;
            }

            if (sid == EndRecord.sid && --level <= 0)
                break;

            if (level < 1)
                continue;

            if (sid == 4105)
            {
                if (bOE != null && index == -1)
                {
                    byte[] bytes2 = ((UnknownRecord) record).getData();
                    short val = (short) (bytes2[4] | (short) (bytes2[5] << 8));
                    if (val != 0)
                        bOE.hw(true);
                    else
                        bOE.hw(false);
                }
            }
            else if (sid == 4103)
            {
                SeriesLineFormatRecord line = (SeriesLineFormatRecord) record;
                if ((line.m_flags & 1) == 0 && bOE != null)
                {
                    int color = ColorUtils.toColor(line.bcV());
                    if (index == -1)
                        bOE.X(color, true);
                }
            }
            else if (sid == AreaFormatRecord.sid)
            {
                AreaFormatRecord area = (AreaFormatRecord) record;
                if (!area.isAutomatic() && bOE != null)
                {
                    int color = area.getForegroundColor();
                    color = 0xFF000000 | (color & 0xFF0000) >> 16 | color & 0xFF00 | (color & 0xFF) << 16;
                    if (index == -1)
                    {
                        bOE.Y(color, true);
                        bOE.Ez(area.getPattern());
                    }
                    else
                        bOE.fw(index, color);
                }
            }
            else if (sid == 4198)
            {
                int color = a(sid, record);
                if (color != -1 && (color & 0x06000000) != 0)
                {
                    color |= 0xFF000000;
                    if (index == -1)
                    {
                        bOE.Y(color, true);
                    }
                    else
                    {
                        bOE.fw(index, color);
                    }
                }
            }
        }

        if (rs.hasNext())
            res = true;

        return res;
    }

    /**
     * Walks an axis parent block, numbered by esX and announced through ES. Sid 4175 records
     * directly inside the block go to bOE.g; text, axis and chart format blocks go to their
     * walkers, and a FrameRecord right after a sid 4149 record goes to h. A failed walker ends the
     * walk with false; otherwise it returns true only when records remain.
     */
    private boolean f(k rs, int sid, Record sr)
    {
        boolean ok = true;
        boolean res = false;

        ++esX;

        bOE.ES(esX);

        boolean afterFrame = false;
        int level = 0;

        while (rs.hasNext())
        {
            sid = rs.peekNextSid();
            Record record = rs.getNext();
            a(record);

            if (sid == EOFRecord.sid)
            {
                esN = false;
                return res;
            }

            if (sid == BeginRecord.sid)
            {
                ++level;
                afterFrame = false;
                continue;
            }

            if (sid == EndRecord.sid && --level <= 0)
                break;

            if (level < 1)
                continue;

            if (level == 1 && sid == 4175)
            {
                if (bOE != null)
                    bOE.g(record);
                continue;
            }

            if (sid == TextRecord.sid)
            {
                if (!a(rs, sid, record, ((TextRecord) record).isAutoColor() ? 0xFF000000 : ((TextRecord) record).bcV()))
                {
                    ok = false;
                    break;
                }
            }
            else if (sid == AxisRecord.sid)
            {
                if (!g(rs, sid, record))
                {
                    ok = false;
                    break;
                }
            }
            else if (sid == ChartFormatRecord.sid)
            {
                if (!i(rs, sid, record))
                {
                    ok = false;
                    break;
                }
            }
            else if (sid == 4149)
            {
                // afterFrame survives only until the next record: a BeginRecord or any other
                // record clears it.
                afterFrame = true;
                continue;
            }
            else if (afterFrame && sid == FrameRecord.sid)
            {
                if (!h(rs, sid, record))
                {
                    ok = false;
                    break;
                }
            }

            afterFrame = false;
        }

        if (rs.hasNext())
            res = ok;

        return res;
    }

    /**
     * Walks an axis block whose type comes from aVj. Sid 4128 and value range records go to bOE.h
     * and bOE.i, and only the first line format colour is passed to eJ. Area colours go to EC only
     * after an AxisLineFormatRecord of type 3 on axes of type 0 or 2, and when the block closes
     * with records remaining the number format index goes to EA for type 0 or EB for type 1.
     */
    private boolean g(k rs, int sid, Record sr)
    {
        boolean res = false;

        short type;

        if (sid == AxisRecord.sid)
            type = ((AxisRecord) sr).aVj();
        else
            type = 0;

        int level = 0;
        boolean lineFormatFill = false;
        short lineType = 0;
        short numberFormatIndex = -1;

        while (rs.hasNext())
        {
            sid = rs.peekNextSid();
            Record record = rs.getNext();
            a(record);

            if (sid == EOFRecord.sid)
            {
                esN = false;
                return res;
            }

            if (sid == BeginRecord.sid)
            {
                ++level;
                continue;
            }

            if (sid == EndRecord.sid && --level <= 0)
                break;

            if (level < 1)
                continue;

            if (sid == 4128)
            {
                if (bOE != null)
                    bOE.h(record);
            }
            else if (sid == ValueRangeRecord.sid)
            {
                if (bOE != null)
                    bOE.i(record);
            }
            else if (sid == NumberFormatIndexRecord.sid)
            {
                NumberFormatIndexRecord nfi = (NumberFormatIndexRecord) record;
                numberFormatIndex = nfi.aXO();
            }
            else if (sid == AxisLineFormatRecord.sid)
                lineType = ((AxisLineFormatRecord) record).aVj();
            else if (sid == 4103)
            {
                if (!lineFormatFill)
                {
                    SeriesLineFormatRecord line = (SeriesLineFormatRecord) record;
                    bOE.eJ(line.bcV());
                    lineFormatFill = true;
                }
            }
            else if (sid == AreaFormatRecord.sid)
            {
                if (lineType == 3 && (type == 0 || type == 2))
                {
                    int color = ((AreaFormatRecord) record).getForegroundColor();
                    if (bOE != null)
                        bOE.EC(0xFF000000 | (color & 0xFF0000) >> 16 | color & 0xFF00 | (color & 0xFF) << 16);
                }
            }
        }

        if (rs.hasNext())
        {
            if (bOE != null && numberFormatIndex >= 0)
            {
                if (type == 0)
                    bOE.EA(numberFormatIndex);
                else if (type == 1)
                    bOE.EB(numberFormatIndex);
            }

            res = true;
        }

        return res;
    }

    /**
     * Walks a frame block, passing every record inside the nesting to bOE.l and area colours to EC
     * with their low and high bytes swapped; returns true only when records remain.
     */
    private boolean h(k rs, int sid, Record sr)
    {
        boolean res = false;

        int level = 0;

        while (rs.hasNext())
        {
            sid = rs.peekNextSid();
            Record record = rs.getNext();
            a(record);

            if (sid == EOFRecord.sid)
            {
                esN = false;
                return res;
            }

            if (sid == BeginRecord.sid)
            {
                ++level;
                continue;
            }

            if (sid == EndRecord.sid && --level <= 0)
                break;

            if (level < 1)
                continue;

            bOE.l(record);

            if (sid == AreaFormatRecord.sid && bOE != null)
            {
                int color = ((AreaFormatRecord) record).getForegroundColor();
                bOE.EC(0xFF000000 | (color & 0xFF0000) >> 16 | color & 0xFF00 | (color & 0xFF) << 16);
            }
        }

        if (rs.hasNext())
            res = true;

        return res;
    }

    /**
     * Walks a chart format block, numbered by bOS. The first chart-type record sets seriesType,
     * which starts at 6, and flag bytes in some of them set stacked and percentStacked; sid 4154
     * sets varyColors and sid 4133 passes a text colour. When records remain, the h gets the type,
     * the format index from the record or bOS when negative, and the stacking flags keyed by that
     * index and by esX. Returns false on EOF or at the end of the stream.
     */
    private boolean i(k rs, int sid, Record sr)
    {
        ++bOS;

        int formatIndex = -1;
        if (sr != null && sr instanceof ChartFormatRecord)
        {
            ChartFormatRecord cf = (ChartFormatRecord) sr;
            formatIndex = cf.aWy();
        }

        boolean stacked = false;
        boolean percentStacked = false;
        boolean varyColors = false;
        boolean typeFound = false;
        int seriesType = 6;

        int level = 0;

        while (rs.hasNext())
        {
            sid = rs.peekNextSid();
            Record record = rs.getNext();
            a(record);

            if (sid == EOFRecord.sid)
            {
                esN = false;
                return false;
            }

            if (sid == BeginRecord.sid)
            {
                ++level;
                continue;
            }

            if (sid == EndRecord.sid && --level <= 0)
                break;

            if (level < 1)
                continue;

            switch (sid)
            {
                case 4119:
                {
                    if (!typeFound)
                    {
                        typeFound = true;
                        seriesType = 4;
                    }
                    // For sid 4119, bit 1 of byte 4 sets stacked, bit 2 sets percentStacked, and a
                    // clear bit 0 sets seriesType to 6 even after another type was found. E.g.
                    // 0x06 gives type 6, stacked and percent stacked.
                    byte[] bytes2 = ((UnknownRecord) record).getData();
                    if ((bytes2[4] & 2) != 0)
                        stacked = true;
                    if ((bytes2[4] & 1) == 0)
                        seriesType = 6;
                    if ((bytes2[4] & 4) != 0)
                        percentStacked = true;
                    break;
                }
                case 4120:
                {
                    if (!typeFound)
                    {
                        typeFound = true;
                        seriesType = 0;
                    }
                    byte[] bytes2 = ((UnknownRecord) record).getData();
                    if ((bytes2[0] & 1) != 0)
                        stacked = true;
                    if ((bytes2[0] & 2) != 0)
                        percentStacked = true;
                    break;
                }
                case 4121:
                case 4193:
                    if (!typeFound)
                    {
                        typeFound = true;
                        seriesType = 3;
                    }
                    break;
                case 4122:
                {
                    if (!typeFound)
                    {
                        typeFound = true;
                        seriesType = 5;
                    }
                    byte[] bytes2 = ((UnknownRecord) record).getData();
                    if ((bytes2[0] & 1) != 0)
                        stacked = true;
                    if ((bytes2[0] & 2) != 0)
                        percentStacked = true;
                    break;
                }
                case 4123:
                    if (!typeFound)
                    {
                        typeFound = true;
                        seriesType = 0;
                    }
                    break;
                case 4124:
                {
                    if (!typeFound)
                    {
                        typeFound = true;
                        seriesType = 0;
                    }
                    byte[] bytes2 = ((UnknownRecord) record).getData();
                    short val = (short) (bytes2[0] | (short) (bytes2[1] << 8));
                    if (val == 2)
                        stacked = true;
                    break;
                }
                case 4133:
                    if (bOE != null)
                    {
                        int colorIndex = ((TextRecord) record).isAutoColor() ? 0xFF000000 : ((TextRecord) record).bcV();
                        bOE.ez(colorIndex);
                    }
                    break;
                case 4154:
                    varyColors = true;
                    break;
                case 4157:
                    if (!typeFound)
                    {
                        typeFound = true;
                        seriesType = 1;
                    }
                    break;
                default:
                    break;
            }
        }

        if (!rs.hasNext())
            return false;
        if (bOE == null)
            return true;

        bOE.hx(varyColors);

        // Only the first chart format block of the chart reports its own type; later blocks report
        // 7.
        if (bOS > 0)
            bOE.dv((short) 7);
        else
            bOE.dv((short) seriesType);

        if (formatIndex < 0)
        {
            bOE.EQ(bOS);
            formatIndex = bOS;
        }
        else
            bOE.EQ(formatIndex);

        bOE.fy(formatIndex, seriesType);
        bOE.e(formatIndex, stacked, percentStacked);
        bOE.fz(formatIndex, esX);

        bOE.hu(stacked);
        if (stacked)
            bOE.hv(percentStacked);

        return true;
    }

    /**
     * Skips a DataFormat block at chart level, copying its records to the file without reading
     * them; returns true only when records remain.
     */
    private boolean e(k rs, int sid, Record sr)
    {
        boolean res = false;

        assert sid == DataFormatRecord.sid;

        int level = 0;

        while (rs.hasNext())
        {
            sid = rs.peekNextSid();
            a(rs.getNext());

            if (sid == EOFRecord.sid)
            {
                esN = false;
                return res;
            }

            if (sid == BeginRecord.sid)
            {
                ++level;
                continue;
            }

            if (sid == EndRecord.sid && --level <= 0)
                break;
        }

        if (rs.hasNext())
            res = true;

        return res;
    }

    /**
     * Finishes the current chart: the esR end position is recorded on the h when positive, the
     * substream's shape manager and drawing records are attached, and the h is appended to eso
     * through s before the per-chart state is cleared.
     */
    private void c(ImageCache imageCache)
    {
        esU = null;

        if (bOE != null)
        {
            int offset = aRX();
            if (offset > 0)
                bOE.EJ(offset);

            esO = -1;

            if (esP != null)
            {
                ShapeSelector manager = esP.getShapesManager();
                if (manager != null)
                {
                    bOE.c(manager);
                    if (esQ != null)
                    {
                        int size = esQ.size();
                        for (int i = 0; i < size; i++)
                            bOE.b(esQ.get(i));
                    }
                }
            }

            s(bOE);
            bOE = null;
            esQ = null;
        }
    }

    public CellValueRecordInterface[] getValueRecords()
    {
        return esF.getValueRecords();
    }

    /**
     * Adds a cell record, first widening the dimensions' columns: a column past getLastCol sets it
     * to column + 1, and one before getFirstCol becomes the first column; rowIndex is only logged.
     */
    public void a(int rowIndex, CellValueRecordInterface record)
    {
        if (cTq.Gv(1))
            cTq.f(1, "add value record  row" + rowIndex);
        DimensionsRecord dims = this.esE;
        if (record.aVU() > dims.getLastCol())
        {
            dims.bk((short) (record.aVU() + 1));
        }
        if (record.aVU() < dims.getFirstCol())
        {
            dims.bj(record.aVU());
        }
        esF.b(record);
    }

    /**
     * Removes the record from the row aggregate and adds it back.
     */
    public void a(CellValueRecordInterface record)
    {
        if (cTq.Gv(1))
            cTq.f(1, "replaceValueRecord ");
        esF.c(record);
        esF.b(record);
    }

    public void a(CellValueRecordInterface oldRecord, CellValueRecordInterface newRecord)
    {
        if (cTq.Gv(1))
            cTq.f(1, "replaceValueRecord ");
        esF.c(oldRecord);
        esF.b(newRecord);
    }

    /**
     * Returns rows one at a time from a single iterator; null once it is exhausted, and every
     * later call also returns null.
     */
    public RowRecord aSg()
    {
        if (esI == null)
        {
            esI = esF.getIterator();
        }
        if (!esI.hasNext())
        {
            return null;
        }
        return esI.next();
    }

    /**
     * BOF for a new sheet; docType is the only field callers choose, 16 for an ordinary sheet and
     * 32 for a standalone one in this class.
     */
    static BOFRecord aq(short docType)
    {
        BOFRecord retval = new BOFRecord();

        retval.aJ((short) 0x0600);
        retval.aK(docType);
        retval.aL((short) 0x0DBB);
        retval.aM((short) 1996);
        retval.Co(0x000000C1);
        retval.Cp(0x00000006);
        return retval;
    }

    private static CalcModeRecord aSh()
    {
        CalcModeRecord retval = new CalcModeRecord();

        retval.aT((short) 1);
        return retval;
    }

    private static CalcCountRecord aSi()
    {
        CalcCountRecord retval = new CalcCountRecord();

        retval.aS((short) 0x64);
        return retval;
    }

    private static RefModeRecord aSj()
    {
        RefModeRecord retval = new RefModeRecord();

        retval.cz((short) 1);
        return retval;
    }

    private static IterationRecord aSk()
    {
        IterationRecord retval = new IterationRecord();

        retval.gl(false);
        return retval;
    }

    private static DeltaRecord aSl()
    {
        DeltaRecord retval = new DeltaRecord();

        retval.D(0.001);
        return retval;
    }

    private static SaveRecalcRecord aSm()
    {
        SaveRecalcRecord retval = new SaveRecalcRecord();

        retval.gA(true);
        return retval;
    }

    private static PrintHeadersRecord aSn()
    {
        PrintHeadersRecord retval = new PrintHeadersRecord();

        retval.gt(false);
        return retval;
    }

    private static PrintGridlinesRecord aSo()
    {
        PrintGridlinesRecord retval = new PrintGridlinesRecord();

        retval.gs(false);
        return retval;
    }

    private static GridsetRecord aSp()
    {
        GridsetRecord retval = new GridsetRecord();

        retval.gj(true);
        return retval;
    }

    private static GutsRecord aSq()
    {
        GutsRecord retval = new GutsRecord();

        retval.bY((short) 0);
        retval.bZ((short) 0);
        retval.ca((short) 0);
        retval.cb((short) 0);
        return retval;
    }

    private static DefaultRowHeightRecord aSr()
    {
        DefaultRowHeightRecord retval = new DefaultRowHeightRecord();

        retval.bh((short) 0x00);
        retval.bi((short) 0xFF);
        return retval;
    }

    private static WSBoolRecord aSs()
    {
        WSBoolRecord retval = new WSBoolRecord();

        retval.ad((byte) 0x04);
        retval.ae((byte) 0xC1);
        return retval;
    }

    private static DefaultColWidthRecord aSt()
    {
        DefaultColWidthRecord retval = new DefaultColWidthRecord();

        retval.CD(8);
        return retval;
    }

    /**
     * Default dimensions cover rows 0 to 1 and columns 0 to 1, with the last row and column one
     * past the highest index, as a(RowRecord) and a(int, CellValueRecordInterface) keep them.
     */
    private static DimensionsRecord aSA()
    {
        DimensionsRecord retval = new DimensionsRecord();

        retval.bj((short) 0x0);
        retval.CF(1);
        retval.CE(0);
        retval.bk((short) 1);
        return retval;
    }

    private static WindowTwoRecord aSB()
    {
        WindowTwoRecord retval = new WindowTwoRecord();

        retval.W((short) 0x6B6);
        retval.as((short) 0);
        retval.at((short) 0);
        retval.Dz(64);
        retval.cY((short) 0);
        retval.cZ((short) 0);
        return retval;
    }

    private static SelectionRecord aSC()
    {
        return new SelectionRecord(0, 0);
    }

    /**
     * Index of the last RowRecordsAggregate in RJ, or -1; each call scans the whole list.
     */
    private int aSG()
    {
        int index = -1;

        int recordCount = RJ.size();
        for (int i = 0; i < recordCount; ++i)
        {
            RecordBase object = RJ.get(i);
            if (object instanceof RowRecordsAggregate)
                index = i;
        }

        return index;
    }

    /**
     * Replaces the raw drawing records by parsed ones and attaches drawings to their charts.
     */
    private void b(ImageCache imageCache)
    {
        ShapeParser shapeParser = new ShapeParser(esZ);

        int count = RJ.size();
        int i = 0;
        while (i < count)
        {
            RecordBase record = RJ.get(i);
            if (record instanceof Record && ((Record) record).aUi() == 236)
            {
                // A drawing record that belongs to a chart in eso is parsed together with that
                // chart and removed from RJ; count shrinks and i stays, so the next record is not
                // skipped.
                org.apache.poi.hssf.usermodel.h chart = a((DrawingRecord) record);
                if (chart != null)
                {
                    a(chart, imageCache, shapeParser);
                    RJ.remove(i);
                    --count;
                }
                else
                {
                    // Other drawing records are replaced in place by their parsed form and i moves
                    // past it; when parsing yields nothing the record is only removed.
                    MSODrawingRecord shapeRecord = shapeParser.parseShapes((DrawingRecord) record, imageCache);
                    RJ.remove(i);
                    if (shapeRecord != null)
                    {
                        RJ.add(i, shapeRecord);
                        ++i;
                    }
                    else
                    {
                        --count;
                    }
                }
                continue;
            }
            ++i;
        }

        // The manager comes from this parser unless a chart's parse already set esZ.
        if (esZ == null)
        {
            esZ = shapeParser.getShapesManager();
        }
    }

    /**
     * Finds the chart in eso whose drawing record is this very object, compared by identity; null
     * without charts or a match.
     */
    private org.apache.poi.hssf.usermodel.h a(DrawingRecord drawingRecord)
    {
        if (drawingRecord == null)
            return null;
        if (eso == null)
            return null;

        int count = eso.size();
        if (count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                org.apache.poi.hssf.usermodel.h chart = eso.get(i);
                if (chart != null && chart.bju() == drawingRecord)
                    return chart;
            }
        }
        return null;
    }

    /**
     * Parses the chart's own drawing record with the chart attached; the first successful parse
     * also supplies the sheet's shape manager, and a failed parse clears the chart's drawing
     * record.
     */
    private void a(org.apache.poi.hssf.usermodel.h chart, ImageCache imageCache, ShapeParser shapeParser)
    {
        if (chart == null)
            return;

        DrawingRecord drawingRecord = chart.bju();
        if (drawingRecord != null)
        {
            MSODrawingRecord shapeRecord = shapeParser.parseShapesWithChart(drawingRecord, imageCache, chart);
            if (shapeRecord != null)
            {
                if (esZ == null)
                {
                    esZ = shapeParser.getShapesManager();
                }

                chart.a(shapeRecord);
            }
            else
            {
                chart.a((MSODrawingRecord) null);
            }
        }
    }

    private MergedCellsTable aSc()
    {
        return esC;
    }

    /**
     * Creates an empty page settings block on first use when none was read at the sheet's level,
     * and hands it to j.a with RJ.
     */
    public PageSettingsBlock aSO()
    {
        if (esv == null)
        {
            esv = new PageSettingsBlock();
            j.a(RJ, esv);
        }
        return esv;
    }

    /**
     * Position after the last row aggregate, or after the first record with sid 512 when there is
     * none, or -1.
     */
    public int aSH()
    {
        int index = aSG();
        if (index < 0)
        {
            index = ao((short) 512);
            if (index < 0)
            {
                return -1;
            }
        }
        ++index;
        return index;
    }

    /**
     * Finds where new drawing records go. It walks back from the last sid 236 record over other
     * records and over MSODrawingRecords whose baB() is true, and stops at the first whose baB()
     * is false; the result is the first record after that drawing's run of ObjRecord and
     * ContinueRecord records. With no such drawing the earliest baB() drawing is used, and a
     * result of 0 or less falls back to after the last row aggregate, or after the last
     * DBCellRecord or DimensionsRecord before the last sid 574 record.
     */
    public int aSI()
    {
        int index = -1;

        try
        {
            if (esZ != null)
            {
                int last = av((short) 236);
                if (last >= 0)
                {
                    int foundIndex = -1;

                    // walk back over the group start drawings
                    while (last >= 0)
                    {
                        RecordBase record = RJ.get(last);
                        if (record instanceof MSODrawingRecord)
                        {
                            if (!((MSODrawingRecord) record).baB())
                                break;
                            foundIndex = last;
                        }

                        --last;
                    }

                    if (last < 0)
                    {
                        index = foundIndex;
                    }
                    else
                    {
                        int shapeIndex = last + 1;
                        int recordCount = RJ.size();

                        index = shapeIndex;
                        try
                        {
                            for (int i = shapeIndex; i < recordCount; ++i)
                            {
                                RecordBase record = RJ.get(i);
                                if (!(record instanceof ObjRecord) && !(record instanceof ContinueRecord))
                                {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        catch (Throwable e)
                        {
                            return shapeIndex;
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            return -1;
        }

        if (index <= 0)
        {
            try
            {
                int rowsIndex = aSG();
                if (rowsIndex >= 0)
                    return rowsIndex + 1;

                index = av((short) 574);
                for (int i = index - 1; i >= 0; --i)
                {
                    RecordBase record = RJ.get(i);
                    if (record instanceof DBCellRecord)
                        return i + 1;
                    if (record instanceof DimensionsRecord)
                        return i + 1;
                }
            }
            catch (Throwable e)
            {
                return index;
            }
        }

        return index;
    }

    public WindowTwoRecord aSJ()
    {
        return esA;
    }

    /**
     * 0 when there is no column info block.
     */
    public int aSz()
    {
        return esD != null ? esD.getNumColumns() : 0;
    }

    /**
     * Creates a pane: any record with sid 65 is removed and the new PaneRecord goes right after
     * the last sid 574 record. ySplitPos 0 forces top row 0 and active pane 1, otherwise xSplitPos
     * 0 forces left column 0 and pane 2, and two splits give pane 0. The WindowTwoRecord flags are
     * set through gN and gO, and the first sid 29 record gets the active pane.
     */
    public void B(int xSplitPos, int ySplitPos, int topRow, int leftColumn)
    {
        esL = false;
        esK = null;

        esJ = null;

        int idx = ao((short) 65);

        if (idx != -1)
            RJ.remove(idx);

        int loc = av((short) 574);

        PaneRecord rec = new PaneRecord();
        rec.cn((short) xSplitPos);
        rec.co((short) ySplitPos);
        rec.as((short) topRow);
        rec.cp((short) leftColumn);

        if (ySplitPos == 0)
        {
            rec.as((short) 0);
            rec.cq((short) 1);
        }
        else if (xSplitPos == 0)
        {
            rec.cp((short) 0);
            rec.cq((short) 2);
        }
        else
        {
            rec.cq((short) 0);
        }

        RJ.add(loc + 1, rec);
        esA.gN(true);
        esA.gO(true);

        SelectionRecord sel = (SelectionRecord) au((short) 29);
        sel.R((byte) rec.bbs());
    }

    /**
     * Inserts a comment's records as built by a(p): the last must be a NoteRecord, which goes in
     * front of the last sid 574 record, and the others go in order starting at the first sid 28
     * record found afterwards. Returns true for a null or empty list and false when the last
     * record is not a NoteRecord, a position is missing or an exception is thrown; a missing
     * second position leaves the note inserted.
     */
    public boolean B(ArrayList<Record> recs)
    {
        if (recs == null)
            return true;

        try
        {
            int last = recs.size() - 1;
            if (last < 0)
                return true;

            Record record = recs.get(last);

            if (record instanceof NoteRecord)
            {
                int loc = av((short) 574);
                if (loc < 0)
                    return false;

                RJ.add(loc, record);

                loc = ao((short) 28);
                if (loc < 0)
                    return false;

                for (int i = 0; i != last; ++i)
                {
                    Record rec = recs.get(i);
                    RJ.add(loc + i, rec);
                }
                return true;
            }
            return false;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the records for a new cell comment in the order B(ArrayList) expects:
     * MSODrawingRecord, ObjRecord, TextObjectRecord with the comment text, and NoteRecord, the
     * last two tied to the comment. The drawing spans from the comment's column to the next and
     * from the row below to five rows further; e.g. a comment at row 2, column 3 anchors columns 3
     * to 4 and rows 3 to 8. The ObjRecord and NoteRecord share the next bub value as object id;
     * any failure returns null.
     */
    public ArrayList<Record> a(org.apache.poi.hssf.usermodel.p comment)
    {
        if (comment == null)
            return null;

        ArrayList<Record> result = null;

        try
        {
            DrawingObject drawingObject = new DrawingObject();

            short col = comment.aVU();
            int row = comment.getRow();

            drawingObject.setLeftCell(col);
            drawingObject.setLeftScale(0);
            drawingObject.setTopCell(row + 1);
            drawingObject.setTopScale(0);
            drawingObject.setRightCell(col + 1);
            drawingObject.setRightScale(1024);
            drawingObject.setBottomCell(row + 6);
            drawingObject.setBottomScale(256);

            drawingObject.addProperty(DrawingObject.Property2.create(0x0080, 0, false, false, (byte) 1));
            drawingObject.addProperty(DrawingObject.Property2.create(0x008B, 2, false, false, (byte) 1));
            drawingObject.addProperty(DrawingObject.Property2.create(0x00BF, 0x80008, false, false, (byte) 1));
            drawingObject.addProperty(DrawingObject.Property2.create(0x0158, 0, false, false, (byte) 1));
            drawingObject.addProperty(DrawingObject.Property2.create(0x0181, 0xE1FFFF, false, false, (byte) 1));
            drawingObject.addProperty(DrawingObject.Property2.create(0x0183, 0xE1FFFF, false, false, (byte) 1));
            drawingObject.addProperty(DrawingObject.Property2.create(0x0185, 0x100000F4, false, false, (byte) 1));
            drawingObject.addProperty(DrawingObject.Property2.create(0x01BF, 0x100010, false, false, (byte) 1));
            drawingObject.addProperty(DrawingObject.Property2.create(0x01C3, 0x100000F4, false, false, (byte) 1));
            drawingObject.addProperty(DrawingObject.Property2.create(0x0201, 0, false, false, (byte) 1));
            drawingObject.addProperty(DrawingObject.Property2.create(0x0203, 0x100000F4, false, false, (byte) 1));
            drawingObject.addProperty(DrawingObject.Property2.create(0x023F, 0x30003, false, false, (byte) 1));
            drawingObject.addProperty(DrawingObject.Property2.create(0x03BF, 0x20002, false, false, (byte) 1));
            drawingObject.setSelected(true);
            drawingObject.setGroup(true);
            drawingObject.setFlags((short) 0xca);

            ArrayList<DrawingObject> shapes = new ArrayList<DrawingObject>();
            shapes.add(drawingObject);

            // A shape manager must exist before the drawing is registered with it.
            aSQ();

            esZ.addDrawingObject(drawingObject);

            MSODrawingRecord shapeRecord = new MSODrawingRecord(shapes);

            ArrayList<Record> recs = new ArrayList<Record>();
            recs.add(shapeRecord);

            ObjRecord objRecord = new ObjRecord();
            CommonObjectDataSubRecord cmo = new CommonObjectDataSubRecord();

            // Pre-incrementing the highest seen id keeps the new object id apart from ids read
            // from the file.
            ++bub;
            cmo.aX((short) bub);

            cmo.aW((short) 25);
            cmo.aY((short) 0x4011);

            cmo.Cy(0);
            cmo.Cz(0);
            cmo.CA(0);

            objRecord.c(cmo);
            objRecord.c(new EndSubRecord());
            recs.add(objRecord);

            TextObjectRecord txo = new TextObjectRecord();

            txo.Do(1);
            txo.Dp(1);
            txo.gB(true);
            txo.Dq(0);

            // Fill in text object string //
            txo.b(comment.bma());
            recs.add(txo);

            // Tie a txo with the comment //
            comment.a(txo);

            NoteRecord noteRecord = new NoteRecord();

            noteRecord.aA(col);
            noteRecord.ch((short) row);
            noteRecord.aB((short) 0);
            noteRecord.ci((short) bub);

            String noteText = comment.baW();
            if (noteText != null && noteText.length() > 0)
                noteRecord.mo(noteText);
            recs.add(noteRecord);

            // Tie the note record with the comment //
            comment.a(noteRecord);

            result = recs;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the MSODrawingRecord and ObjRecord pair for an image cell, with picture sub records
     * and the next object id; null for a null cell or on failure.
     */
    public ArrayList<Record> b(ImageCell imageCell)
    {
        if (imageCell == null)
            return null;

        ArrayList<Record> result = null;

        try
        {
            ArrayList<DrawingObject> shapes = new ArrayList<DrawingObject>();
            shapes.add(imageCell);

            MSODrawingRecord shapeRecord = new MSODrawingRecord(shapes);

            ArrayList<Record> recs = new ArrayList<Record>();
            recs.add(shapeRecord);

            ObjRecord objRecord = new ObjRecord();
            CommonObjectDataSubRecord cmo = new CommonObjectDataSubRecord();

            ++bub;
            cmo.aX((short) bub);

            cmo.aW((short) 8);
            cmo.aY((short) 0x6011);

            cmo.Cy(0);
            cmo.Cz(0);
            cmo.CA(0);

            objRecord.c(cmo);
            objRecord.c(new PictFormatSubRecord());
            objRecord.c(new PictFlagsSubRecord());
            objRecord.c(new EndSubRecord());

            recs.add(objRecord);
            result = recs;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the same pair for a group drawing, with a group marker sub record; null for a null
     * drawing or on failure.
     */
    public ArrayList<Record> q(DrawingObject drawing)
    {
        if (drawing == null)
            return null;

        ArrayList<Record> result = null;

        try
        {
            ArrayList<DrawingObject> shapes = new ArrayList<DrawingObject>();
            shapes.add(drawing);

            MSODrawingRecord shapeRecord = new MSODrawingRecord(shapes);

            ArrayList<Record> recs = new ArrayList<Record>();
            recs.add(shapeRecord);

            ObjRecord objRecord = new ObjRecord();
            CommonObjectDataSubRecord cmo = new CommonObjectDataSubRecord();

            ++bub;
            cmo.aX((short) bub);

            cmo.aW((short) 0);
            cmo.aY((short) 0x6011);

            cmo.Cy(0);
            cmo.Cz(0);
            cmo.CA(0);

            objRecord.c(cmo);
            objRecord.c(new GroupMarkerSubRecord());
            objRecord.c(new EndSubRecord());

            recs.add(objRecord);
            result = recs;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        return result;
    }

    /**
     * Adds a row, widening the dimensions' rows (last row to row + 1, first row down to the row)
     * and removing any existing row record with the same number first.
     */
    public void a(RowRecord row)
    {
        if (cTq.Gv(1))
            cTq.f(1, "addRow ");
        DimensionsRecord dims = this.esE;
        if (row.bcu() >= dims.aXA())
        {
            dims.CF(row.bcu() + 1);
        }
        if (row.bcu() < dims.aXz())
        {
            dims.CE(row.bcu());
        }

        RowRecord previousRow = esF.Bx(row.bcu());
        if (previousRow != null) //row with same number exists
        {
            esF.b(previousRow);
        }

        esF.c(row);
        if (cTq.Gv(1))
            cTq.f(1, "exit addRow");
    }

    public RowRecord Bx(int rowIndex)
    {
        return esF.Bx(rowIndex);
    }

    public void b(RowRecord row)
    {
        esF.b(row);
    }

    public void a(SelectionRecord selection)
    {
        if (this.esB == null)
        {
            this.esB = aSC();
        }

        this.esB.b(selection);
    }

    /**
     * Passes the format and index to both the row aggregate and the conditional formatting table,
     * creating the latter if needed.
     */
    public void a(v format, int index)
    {
        aSb().c(format, index);
        aSe().a(format, index);
    }

    /**
     * Gives orig a fresh shape manager and a drawing record holding only image; null arguments do
     * nothing.
     */
    public void a(org.apache.poi.hssf.usermodel.h orig, SheetObjectView image)
    {
        if (orig != null && image != null)
        {
            orig.c(new ShapeSelector());

            ArrayList<DrawingObject> shapes = new ArrayList<DrawingObject>();
            shapes.add(image);
            orig.a(new MSODrawingRecord(shapes));
        }
    }

    /**
     * Puts changed at orig's index in eso; nothing happens when orig is not listed.
     */
    public void a(org.apache.poi.hssf.usermodel.h orig, org.apache.poi.hssf.usermodel.h changed)
    {
        if (eso != null)
        {
            int index = r(orig);
            if (index >= 0 && index < eso.size())
            {
                eso.set(index, changed);
            }
        }
    }

    public boolean aRY()
    {
        return esT;
    }

    public int aRZ()
    {
        return eso == null ? 0 : eso.size();
    }

    public short aSD()
    {
        if (esA != null)
            return esA.aSD();
        return 0;
    }

    public short aSE()
    {
        if (esA != null)
            return esA.aSE();
        return 0;
    }

    public List<RecordBase> aSF()
    {
        return RJ;
    }

    /**
     * Returns the MSODrawingRecord at the index together with the ObjRecord and ContinueRecord
     * records that follow it; null when the index is out of range or holds no drawing.
     */
    public ArrayList<Record> BC(int drawingRecordIndex)
    {
        if (drawingRecordIndex < 0 || drawingRecordIndex >= RJ.size())
            return null;

        try
        {
            if (drawingRecordIndex < 0 || drawingRecordIndex >= RJ.size())
                return null;

            RecordBase record = RJ.get(drawingRecordIndex);
            if (!(record instanceof MSODrawingRecord))
                return null;

            ArrayList<Record> recs = new ArrayList<Record>();

            recs.add((Record) record);

            int index = drawingRecordIndex + 1;
            while (index >= 0)
            {
                record = RJ.get(index);
                if (record instanceof ObjRecord || record instanceof ContinueRecord)
                {
                    recs.add((Record) record);
                    ++index;
                    continue;
                }

                break;
            }

            return recs.size() > 0 ? recs : null;
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Removes the MSODrawingRecord at the index and the ObjRecord and ContinueRecord run after it;
     * an index that holds no drawing is ignored.
     */
    public void BD(int drawingRecordIndex)
    {
        if ((drawingRecordIndex < 0 || drawingRecordIndex >= RJ.size())
                || (drawingRecordIndex < 0 || drawingRecordIndex >= RJ.size())
                || !(RJ.get(drawingRecordIndex) instanceof MSODrawingRecord))
        {
            return;
        }

        RJ.remove(drawingRecordIndex);

        int i = drawingRecordIndex;
        while (i < RJ.size())
        {
            RecordBase record = RJ.get(i);
            if (record instanceof ObjRecord || record instanceof ContinueRecord)
            {
                RJ.remove(i);
            }
            else
                break;
        }
    }

    /**
     * First index in RJ of a plain Record with the sid, or -1; aggregates are skipped.
     */
    public int ao(short sid)
    {
        int recordCount = RJ.size();
        for (int i = 0; i < recordCount; ++i)
        {
            Object object = RJ.get(i);
            if ((object instanceof Record) && (((Record) object).aUi() == sid))
                return i;
        }
        return -1;
    }

    /**
     * Returns a column width, cached per column in esV. Without column info the default width
     * times 256 is used, e.g. 8 gives 2048; with useHidden a hidden column reads as 0. Any change
     * to column info or to the default width must clear esV.
     */
    public short h(int colnum, boolean useHidden)
    {
        int width;

        Integer val = esV.get(colnum);
        if (val != null)
            width = val;
        else
        {
            esV.delete(colnum);
            ColumnInfoRecord ci = esD.DF(colnum);
            if (ci != null)
            {
                // A hidden column's width depends on useHidden, so it is not cached.
                if (useHidden && ci.aWG())
                {
                    width = 0;
                }
                else
                {
                    width = ci.getColumnWidth();
                    if (!ci.aWG())
                        esV.put(colnum, width);
                }
            }
            else
            {
                width = est.getColWidth() * 256;
                esV.put(colnum, width);
            }
        }

        return (short) width;
    }

    /**
     * Format index from the column's info record, or 15 when the column has none.
     */
    public short ar(short column)
    {
        ColumnInfoRecord ci = esD.DF(column);

        return ci != null ? (short) ci.aWF() : (short) 15;
    }

    public int aSu()
    {
        return est.getColWidth();
    }

    /**
     * Cached widths may come from the default width, so the cache is emptied.
     */
    public void setDefaultColumnWidth(int width)
    {
        est.CD(width);
        esV.clear();
    }

    /**
     * Default width times 256, e.g. 8 gives 2048, matching what h returns for columns without
     * info.
     */
    public int aSv()
    {
        return est.getColWidth() * 256;
    }

    public short aSw()
    {
        return esu.getRowHeight();
    }

    /**
     * Removes the given records from RJ by identity, matching the list from its last element
     * backwards while scanning RJ from the end, so the records must lie in RJ in list order.
     * Returns true when all are found and false otherwise or on an exception; records already
     * matched stay removed.
     */
    public boolean C(ArrayList<Record> records)
    {
        if (records == null)
            return true;

        try
        {
            int count = records.size() - 1;
            if (count < 0)
                return true;

            Record record = records.get(count);

            for (int i = RJ.size() - 1; i >= 0; --i)
            {
                if (RJ.get(i) == record)
                {
                    RJ.remove(i);
                    --count;
                    if (count < 0)
                        return true;
                    record = records.get(count);
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return false;
        }

        return false;
    }

    public void b(int rowIndex, CellValueRecordInterface record)
    {
        cTq.a(1, "remove value record row %", new int[]{rowIndex});
        esF.c(record);
    }

    public ColumnInfoRecord.a BA(int columnIndex)
    {
        return esD != null ? esD.DD(columnIndex) : null;
    }

    public ColumnInfoRecord BB(int column)
    {
        return esD != null ? esD.DC(column) : null;
    }

    public w Dv()
    {
        return esY;
    }

    public void T(int column, boolean hidden)
    {
        a(column, null, null, null, Boolean.valueOf(hidden), null);
    }

    /**
     * Adds a column info range with optional format, width and collapsed flag. The last column is
     * capped at 255 and the range kept only when 0 <= first <= last; it then widens the
     * dimensions' columns, e.g. columns 2 to 300 become 2 to 255 and the last column becomes 256
     * unless already larger.
     */
    public void a(int firstCol, int lastCol, org.apache.poi.hssf.usermodel.g xf, int width, boolean collapsed)
    {
        ColumnInfoRecord ci = new ColumnInfoRecord();

        ci.Ct(firstCol);
        ci.Cu(lastCol);

        if (width >= 0)
            ci.setColumnWidth(width);

        if (xf != null)
            ci.Cv(xf.bcU());

        if (collapsed)
            ci.dY(collapsed);

        if (ci.aWE() > 255)
            ci.Cu(255);
        if (ci.aWD() <= 255
                && ci.aWE() >= 0
                && ci.aWD() >= 0
                && ci.aWD() <= ci.aWE())
        {
            DimensionsRecord dims = this.esE;
            if (ci.aWE() > dims.getLastCol())
                dims.bk((short) (ci.aWE() + 1));
            if (ci.aWD() < dims.getFirstCol())
                dims.bj((short) ci.aWD());

            esD.g(ci);
        }
    }

    /**
     * Builds the filter for one AutoFilter12Record: first column, type, inactive and custom flags,
     * and one criterion per criteria entry decoded by e, stored under the record's first column.
     */
    private void a(AutoFilter12Record autoFilterRecord)
    {
        if (autoFilterRecord == null || esY == null)
            return;

        w.b filter = new w.b();

        filter.hQ(autoFilterRecord.getFirstColumn());
        filter.b(autoFilterRecord);
        filter.setType(autoFilterRecord.getFilterType());
        filter.hB(autoFilterRecord.isInactive());
        filter.Fu(autoFilterRecord.getCustomFilter());
        int numCriteria = autoFilterRecord.getCriteriaCount();
        for (int n = 0; n < numCriteria; n++)
        {
            w.c criteria = e(autoFilterRecord.getCriteriaData(n), autoFilterRecord.getCriteriaText(n));
            if (criteria != null)
                filter.c(criteria);
        }
        esY.a(filter.bkA(), filter);
    }

    /**
     * Builds a filter for an AutoFilterRecord, whose column index is relative to the filter
     * range's first column: a range starting at column 4 with column index 2 gives column 6. Top-N
     * records become a w.e, others a w.a with up to two conditions.
     */
    private void a(AutoFilterRecord autoFilterRecord)
    {
        if (autoFilterRecord == null || esY == null)
        {
            return;
        }

        int offset = esY.bkv();
        if (offset < 0)
        {
            offset = 0;
        }

        int colIndex = offset + autoFilterRecord.getColIndex();
        if (autoFilterRecord.isTop10Filter())
        {
            a(autoFilterRecord, colIndex);
        }
        else
        {
            w.a filter = new w.a();
            filter.b(autoFilterRecord);
            filter.hQ(colIndex);
            filter.hA(autoFilterRecord.isOrCondition());

            byte[] data = autoFilterRecord.getDoper1();
            String text = autoFilterRecord.getDoper1Str();
            if (data != null)
            {
                filter.a(e(data, text));
            }

            data = autoFilterRecord.getDoper2();
            text = autoFilterRecord.getDoper2Str();
            if (data != null)
            {
                filter.b(e(data, text));
            }

            esY.a(colIndex, filter);
        }
    }

    private void a(AutoFilterRecord autoFilterRecord, int columnIndex)
    {
        w.e simpleFilter = new w.e();
        simpleFilter.hQ(columnIndex);
        simpleFilter.hD(autoFilterRecord.isTopFilter());
        simpleFilter.hC(autoFilterRecord.isPercentFilter());
        simpleFilter.Fw(autoFilterRecord.getTopN());
        esY.a(columnIndex, simpleFilter);
    }

    /**
     * Decodes one condition: byte 0 is the value type and byte 1 the operator, copied only for
     * operators 1 to 6. Type 2 is an RK value read by H, type 4 the value LittleEndian.U reads at
     * offset 2, type 6 takes the separate text and type 8 the single byte at offset 2; other types
     * carry no value. Returns null only for null data.
     */
    private w.c e(byte[] data, String text)
    {
        if (data == null)
            return null;

        byte type = data[0];
        byte op = data[1];

        w.c filter = new w.c();
        filter.setType(type);

        switch (op)
        {
            case 1:
                filter.Fv(1);
                break;
            case 2:
                filter.Fv(2);
                break;
            case 3:
                filter.Fv(3);
                break;
            case 4:
                filter.Fv(4);
                break;
            case 5:
                filter.Fv(5);
                break;
            case 6:
                filter.Fv(6);
                break;
            default:
                break;
        }

        switch (type)
        {
            case 2:
                filter.ag(H(data, 2));
                break;
            case 4:
                filter.ag(LittleEndian.U(data, 2));
                break;
            case 6:
                filter.nb(text);
                break;
            case 8:
                filter.ag(data[2]);
                break;
            default:
                break;
        }

        return filter;
    }

    /**
     * Column info changes go through here so that the width cache is cleared with them.
     */
    private void a(int index, Short xf, Integer outLevel, Integer maxColumn, Boolean hidden, Boolean autofilter)
    {
        esD.a(index, xf, outLevel, maxColumn, hidden, autofilter);
        esV.clear();
    }

    /**
     * Writes the filter records when a filter model exists: a FilterModeRecord, an
     * AutoFilterInfoRecord with the filter count, then one record per filter. Filters read from
     * the file are written from their kept record, and new ones get a record built from the model
     * with columns made relative to the range's first column. Returns the bytes written, 0 without
     * a model.
     */
    public int a(OutputStream out, int offset, byte[] buffer) throws IOException
    {
        if (esY == null)
            return 0;

        int num = new FilterModeRecord().g(0, buffer);
        out.write(buffer, 0, num);

        int count = esY.bku();
        AutoFilterInfoRecord autoFilterInfoRecord = new AutoFilterInfoRecord();
        autoFilterInfoRecord.Cm(count);

        int infoSize = autoFilterInfoRecord.g(0, buffer);
        out.write(buffer, 0, infoSize);

        int result = num + infoSize;

        int offset2 = esY.bkv();
        for (int i = 0; i < count; ++i)
        {
            w.d f = esY.Fl(i);
            if (f == null)
                continue;
            if (f instanceof w.a)
            {
                w.a filter = (w.a) f;
                AutoFilterRecord autoFilter = filter.bkw();
                if (autoFilter == null)
                {
                    autoFilter = new AutoFilterRecord();
                    autoFilter.setColIndex((short) (filter.bkA() - offset2));
                    // Flags are 1 when bkx() is false and 0 otherwise.
                    short flags = 0;
                    if (!filter.bkx())
                        flags = 1;

                    autoFilter.setFlags(flags);

                    byte[] data = new byte[10];

                    String text = null;
                    w.c first = filter.bky();
                    if (first != null)
                        text = first.bkI();

                    a(first, data, false);

                    autoFilter.setDoper1(data);

                    autoFilter.setDoper1Str(text);

                    w.c second = filter.bkz();
                    String text2 = second != null ? second.bkI() : null;

                    a(second, data, false);

                    autoFilter.setDoper2(data);

                    autoFilter.setDoper2Str(text2);
                }

                num = autoFilter.g(0, buffer);

                out.write(buffer, 0, num);

                result += num;
            }
            else if (f instanceof w.b)
            {
                AutoFilter12Record autoFilter = ((w.b) f).bkD();
                w.b filter = (w.b) f;
                if (autoFilter == null)
                {
                    autoFilter = new AutoFilter12Record();
                    short row1 = (short) esY.aXz();
                    short row2 = (short) esY.aXA();
                    short col1 = (short) esY.bkv();
                    autoFilter.setRange(row1, row2, col1, (short) esY.bfA());
                    autoFilter.setStartCol((short) (filter.bkA() - col1));
                    autoFilter.setFilterType(0);
                    autoFilter.setCustomFilter(filter.bkE());
                    autoFilter.setCriteriaItemsNum(filter.bku());
                    autoFilter.calculateSize();

                    byte[] data = new byte[10];
                    int criteriaCount = filter.bku();
                    for (int n = 0; n < criteriaCount; n++)
                    {
                        w.c criterion = filter.Ft(n);
                        if (criterion != null)
                        {
                            a(criterion, data, true);
                            autoFilter.addCriteria(data, criterion.bkI());
                        }
                    }
                }

                num = autoFilter.g(0, buffer);

                out.write(buffer, 0, num);

                result += num;
            }
            else if (f instanceof w.e)
            {
                w.e filter = (w.e) f;
                AutoFilterRecord autoFilter = new AutoFilterRecord();
                autoFilter.setColIndex((short) (filter.bkA() - offset2));
                // Top-N flags are bkJ() shifted left by 7 with 0x10 set, plus 0x20 when bkL() and
                // 0x40 when bkK(); e.g. bkJ() of 10 with only bkL() gives 0x530.
                short flags = (short) ((short) ((short) filter.bkJ() << 7) | 0x10);
                if (filter.bkL())
                    flags |= 0x20;

                if (filter.bkK())
                    flags |= 0x40;

                autoFilter.setFlags(flags);

                byte[] data = new byte[10];
                a(filter, data);

                autoFilter.setDoper1(data);

                num = autoFilter.g(0, buffer);

                out.write(buffer, 0, num);

                result += num;
            }
        }

        return result;
    }

    /**
     * Passes the region and index to the merged cells table and returns its result.
     */
    public int a(org.apache.poi.hssf.b.b region, int index)
    {
        return esC.a(region, index);
    }

    /**
     * Writes the sheet; standalone chart sheets use the simpler writer below. Otherwise every
     * record but the last is written in order, each chart from eso just before the record index BE
     * gives for it or at the WindowTwoRecord when BE gives -1; MSODrawingRecords go through a
     * DrawingWriter only when a shape manager exists, and filter records precede the
     * DimensionsRecord. Progress is reported to exporter from 40 upward, and max must not be 0.
     */
    public int a(an aBook, OutputStream out, int offset, byte[] buffer, OleExporter exporter, int shares, int max,
            TempFileManager manager) throws IOException
    {
        // E.g. max 3 and shares 1 give step 2000 and base 60; halfway through 1000 records
        // progress is 500 * 2000 / 100000 + 60 = 70, and the end reports 2 * 2000 / 100 + 40 = 80.
        int step = 6000 / max;
        int lastRecordIndex = 0;
        int progressBase = step * shares / 100 + 40;
        int bytesWritten;

        if (Bq())
        {
            bytesWritten = a(aBook, out, offset, buffer, manager);
            exporter.reportProgress((shares + 1) * step / 100 + 40);
        }
        else
        {
            int written = 0;
            boolean mergedTableWritten = false;
            int recordsCount = RJ.size();

            // OleExporter.counter starts one past the highest object id read or created in this
            // sheet.
            OleExporter.counter = bub + 1;

            int chartsCount = 0;
            int recordIndexToWriteChart = -1;
            int chartIndex = 0;

            if (eso != null)
            {
                chartsCount = eso.size();

                recordIndexToWriteChart = BE(0);
            }

            DrawingWriter writer = null;
            ShapeSelector drawingGroup = AN();
            int counter = aBook.bmF();

            if (drawingGroup != null)
            {
                writer = new DrawingWriter();
                writer.addShapeAnchor(drawingGroup, this);
                aBook.bmG();
            }

            boolean bChartObj = false;
            boolean firstChart = true;

            for (int i = 0; i < recordsCount - 1; i++)
            {
                RecordBase record = RJ.get(i);

                if (chartsCount > 0)
                {
                    // Several charts can share one position, so the loop keeps writing while the
                    // next chart's index matches; chartIndex becomes -1 after the last chart.
                    while (chartIndex >= 0 && chartIndex < chartsCount
                        && (recordIndexToWriteChart == i || (recordIndexToWriteChart < 0 && record instanceof WindowTwoRecord)))
                    {
                        org.apache.poi.hssf.usermodel.h chart = eso.get(chartIndex);
                        if (chart != null)
                        {
                            written += ChartWriter.writeChart(this, chartIndex, chartsCount, aBook, chart, out, buffer,
                                Bq(), manager, writer, drawingGroup, counter, firstChart);
                            firstChart = false;
                        }

                        chartIndex++;

                        if (chartIndex < chartsCount)
                        {
                            recordIndexToWriteChart = BE(chartIndex);
                        }
                        else
                        {
                            chartIndex = -1;
                        }
                    }
                }

                // After a group drawing or an ObjRecord with bbd() set, the DrawingWriter's header
                // goes out before the next TextObjectRecord; the state ends at the first record
                // that is neither ObjRecord nor ContinueRecord.
                if (bChartObj)
                {
                    if (record instanceof TextObjectRecord && writer != null)
                        written += writer.writeDggHeader(out);

                    if (!(record instanceof ObjRecord) && !(record instanceof ContinueRecord))
                        bChartObj = false;
                }

                if (record instanceof MergedCellsTable)
                {
                    mergedTableWritten = true;
                    written += esC.b(out, offset, buffer);
                }
                else if (record instanceof RecordAggregate)
                {
                    written += ((RecordAggregate) record).b(out, offset + written, buffer);
                }
                else if (record instanceof MSODrawingRecord)
                {
                    if (writer != null)
                    {
                        ArrayList<DrawingObject> shapes = ((MSODrawingRecord) record).baA();
                        if (shapes != null)
                        {
                            written += writer.writeDrawing(out, aBook.bmE(), drawingGroup, shapes, (short) counter, firstChart);
                            firstChart = false;
                            int size = shapes.size();
                            if (size > 0)
                            {
                                DrawingObject last = shapes.get(size - 1);
                                if (last != null && last.isGroup())
                                    bChartObj = true;
                            }
                            else
                            {
                                bChartObj = false;
                            }
                        }
                    }
                }
                else if (record instanceof ObjRecord)
                {
                    int size = record.g(0, buffer);

                    out.write(buffer, 0, size);

                    written += size;
                    if (((ObjRecord) record).bbd())
                        bChartObj = true;
                }
                else if (record instanceof DrawingGroupRecord)
                {
                    assert (false);
                }
                else if (record instanceof DimensionsRecord)
                {
                    written += a(out, offset, buffer);

                    int size = record.g(0, buffer);

                    out.write(buffer, 0, size);

                    written += size;
                }
                else
                {
                    int size = record.g(0, buffer);

                    out.write(buffer, 0, size);

                    written += size;
                }

                if (i - lastRecordIndex >= 50)
                {
                    exporter.reportProgress(i * step / (recordsCount * 100) + progressBase);
                    lastRecordIndex = i;
                }
            }
            // A sheet whose RJ lacks the merged cells table still gets it, just before the final
            // record.
            if (!mergedTableWritten)
                written += esC.b(out, offset, buffer);

            // The last record, EOF in sheets built by this class's constructors, is written after
            // the merged cells.
            RecordBase record = RJ.get(recordsCount - 1);

            if (record instanceof RecordAggregate)
                bytesWritten = ((RecordAggregate) record).b(out, offset + written, buffer) + written;
            else
            {
                int size = record.g(0, buffer);

                out.write(buffer, 0, size);
                bytesWritten = size + written;
            }

            exporter.reportProgress((shares + 1) * step / 100 + 40);
        }

        return bytesWritten;
    }

    /**
     * Writer for standalone chart sheets: like the one above, but every record is written in turn,
     * with no merged cells or filter records and no progress reports.
     */
    public int a(an aBook, OutputStream out, int offset, byte[] buffer, TempFileManager manager) throws IOException
    {
        int written = 0;
        int recordsCount = RJ.size();

        OleExporter.counter = bub + 1;

        int chartsCount = 0;
        int recordIndexToWriteChart = -1;

        if (eso != null)
        {
            chartsCount = eso.size();

            recordIndexToWriteChart = BE(0);
        }

        DrawingWriter writer = null;
        ShapeSelector drawingGroup = AN();
        int counter = aBook.bmF();

        if (drawingGroup != null)
        {
            writer = new DrawingWriter();
            writer.addShapeAnchor(drawingGroup, this);
            aBook.bmG();
        }

        boolean bChartObj = false;
        boolean firstChart = true;
        int chartIndex = 0;

        for (int i = 0; i < recordsCount; i++)
        {
            RecordBase record = RJ.get(i);

            if (chartsCount > 0)
            {
                while (chartIndex >= 0 && chartIndex < chartsCount
                    && (recordIndexToWriteChart == i || (recordIndexToWriteChart < 0 && record instanceof WindowTwoRecord)))
                {
                    //writing charts
                    org.apache.poi.hssf.usermodel.h chart = eso.get(chartIndex);
                    if (chart != null)
                    {
                        written += ChartWriter.writeChart(this, chartIndex, chartsCount, aBook, chart, out, buffer,
                            Bq(), manager, writer, drawingGroup, counter, firstChart);
                        firstChart = false;
                    }

                    chartIndex++;

                    if (chartIndex < chartsCount)
                    {
                        recordIndexToWriteChart = BE(chartIndex);
                    }
                    else
                    {
                        chartIndex = -1;
                    }
                }
            }

            if (bChartObj)
            {
                if (record instanceof TextObjectRecord && writer != null)
                    written += writer.writeDggHeader(out);

                if (!(record instanceof ObjRecord) && !(record instanceof ContinueRecord))
                    bChartObj = false;
            }

            if (record instanceof RecordAggregate)
                written += ((RecordAggregate) record).b(out, offset + written, buffer);
            else if (record instanceof MSODrawingRecord)
            {
                if (writer != null)
                {
                    ArrayList<DrawingObject> shapes = ((MSODrawingRecord) record).baA();
                    if (shapes != null)
                    {
                        written += writer.writeDrawing(out, aBook.bmE(), drawingGroup, shapes, (short) counter, firstChart);
                        firstChart = false;
                        int size = shapes.size();
                        if (size > 0)
                        {
                            DrawingObject last = shapes.get(size - 1);
                            if (last != null && last.isGroup())
                                bChartObj = true;
                        }
                        else
                        {
                            bChartObj = false;
                        }
                    }
                }
            }
            else if (record instanceof ObjRecord)
            {
                int size = record.g(0, buffer);

                out.write(buffer, 0, size);

                written += size;
                if (((ObjRecord) record).bbd())
                    bChartObj = true;
            }
            else
            {
                int size = record.g(0, buffer);

                out.write(buffer, 0, size);

                written += size;
            }
        }

        return written;
    }

    /**
     * Adds a merged region after checking the corners are ordered and returns its index, the last
     * in the table.
     */
    public int z(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        if (lastRow < firstRow)
        {
            throw new IllegalArgumentException("The 'to' row (" + lastRow + ") must not be less than the 'from' row (" + firstRow + ")");
        }
        if (lastCol < firstCol)
        {
            throw new IllegalArgumentException("The 'to' col (" + lastCol + ") must not be less than the 'from' col (" + firstCol + ")");
        }
        MergedCellsTable mct = aSc();
        mct.C(firstRow, firstCol, lastRow, lastCol);
        return mct.getNumberOfMergedRegions() - 1;
    }

    /**
     * Collects a comment's records: a drawing record before its object when the walk back reaches
     * one, the sid 93 record and the sid 60 records after it, the TextObjectRecord and the
     * NoteRecord. Returns null when the comment has no text object or note, the text object is not
     * in RJ, no start is found or an exception occurs.
     */
    public ArrayList<Record> b(org.apache.poi.hssf.usermodel.p comment)
    {
        if (comment == null)
            return null;

        try
        {
            TextObjectRecord txo = comment.aSS();
            if (txo == null)
                return null;

            NoteRecord noteRecord = comment.bkl();
            if (noteRecord == null)
                return null;

            int i = RJ.size() - 1;
            for (; i >= 0; --i)
                if (RJ.get(i) == txo)
                    break;

            if (i < 0)
                return null;

            // walk back from the TXO over the OBJ and CONTINUE records to the drawing
            int objIndex = -1;
            boolean objFound = false;
            // Walking back from the text object, sid 60 records are passed, the first sid 93
            // record marks the start, and a sid 236 record moves the start to itself. Any other
            // record, or running past index 0, sets the start at the sid 93 record, or -1 when
            // none was seen.
            int first = i - 1;
            while (true)
            {
                if (first < 0)
                {
                    first = objIndex;
                    break;
                }
                RecordBase record = RJ.get(first);
                if (record instanceof Record)
                {
                    short type = ((Record) record).aUi();
                    if (type == 236)
                        break;
                    if (objFound)
                    {
                        if (type != 60)
                        {
                            first = objIndex;
                            break;
                        }
                    }
                    else if (type == 93)
                    {
                        objFound = true;
                        objIndex = first;
                    }
                    else if (type != 60)
                    {
                        first = objIndex;
                        break;
                    }
                }
                --first;
            }

            if (first < 0)
                return null;

            ArrayList<Record> recs = new ArrayList<Record>();
            for (; first < i; ++first)
            {
                RecordBase record = RJ.get(first);
                if (record instanceof Record)
                    recs.add((Record) record);
            }

            recs.add(txo);
            recs.add(noteRecord);
            return recs;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Sets a column's outline level and clears the width cache.
     */
    public void t(int column, int outLevel, boolean hidden)
    {
        esV.clear();

        if (!hidden)
            a(column, null, Integer.valueOf(outLevel), null, null, null);
        else
            a(column, null, Integer.valueOf(outLevel), null, Boolean.valueOf(false), null);
    }

    /**
     * Last index in RJ of a plain Record with the sid, or -1; aggregates are skipped.
     */
    public int av(short sid)
    {
        int lastIndex = -1;
        int recordCount = RJ.size();

        for (int i = 0; i < recordCount; ++i)
        {
            Object object = RJ.get(i);
            if (!(object instanceof Record))
                continue;
            if (((Record) object).aUi() != sid)
                continue;

            lastIndex = i;
        }

        return lastIndex;
    }

    /**
     * Creates the conditional formatting table on first use and hands it to j.a with RJ.
     */
    public ConditionalFormattingTable aSe()
    {
        if (esH == null)
        {
            esH = new ConditionalFormattingTable();

            j.a(RJ, esH);
        }
        return esH;
    }

    public int aSd()
    {
        return aSc().getNumberOfMergedRegions();
    }

    /**
     * Drops the filter model, so no filter records are written, and requests a garbage collection.
     */
    public void aSP()
    {
        esY = null;

        System.gc();
    }

    public void c(ShapeSelector drawingGroup)
    {
        this.esZ = drawingGroup;
    }

    public void c(w filters)
    {
        this.esY = filters;
    }

    /**
     * Creates the filter model once, taking its bounds from the area tokens of filterRange, the
     * last area token winning; later calls keep the existing model.
     */
    public void d(NameRecord filterRange)
    {
        if (esY == null)
        {
            esY = new w();
            if (filterRange != null)
            {
                as[] tokens = filterRange.getNameDefinition();
                if (tokens != null)
                {
                    int tokensCount = tokens.length;
                    for (int i = 0; i < tokensCount; i++)
                    {
                        if (tokens[i] instanceof org.apache.poi.hssf.record.formula.i)
                        {
                            org.apache.poi.hssf.record.formula.i area = (org.apache.poi.hssf.record.formula.i) tokens[i];
                            esY.Fo(area.aWD());
                            esY.Fp(area.aWE());
                            esY.CE(area.aXz());
                            esY.CF(area.aXA());
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates an empty shape manager when none exists; a failure leaves esZ null.
     */
    public void aSQ()
    {
        try
        {
            if (esZ == null)
                esZ = new ShapeSelector();
        }
        catch (Throwable e)
        {
            esZ = null;
        }
    }

    /**
     * Switching to standalone throws away every record in RJ and starts again from aSa's minimal
     * list; switching back does not restore them.
     */
    public void fA(boolean standalone)
    {
        if (this.bPQ != standalone && standalone)
        {
            aSa();
        }

        this.bPQ = standalone;
    }

    /**
     * A missing gridlines record is created and inserted at the first record with sid 10.
     */
    public void fC(boolean printGridlines)
    {
        if (esq == null)
        {
            esq = aSo();

            int index = ao((short) 10);
            RJ.add(index, esq);
        }

        esq.gs(printGridlines);
    }

    /**
     * Name of a chart, or "Chart " and its index, e.g. "Chart 2", when it has none; null for an
     * index out of range.
     */
    public String fy(int index)
    {
        if (eso == null)
            return null;

        if (index < 0 || index >= aRZ())
            return null;

        org.apache.poi.hssf.usermodel.h chart = eso.get(index);
        if (chart == null)
            return null;

        return chart.bjj() != null ? chart.bjj() : "Chart " + index;
    }

    public void fz(boolean dirty)
    {
        this.esT = dirty;
    }

    public boolean gg(int column)
    {
        ColumnInfoRecord ci = esD.DF(column);
        if (ci == null)
            return false;

        return ci.aWG();
    }

    /**
     * Encodes a condition into the 10-byte buffer, the reverse of e: the buffer is zeroed, byte 0
     * gets the type and byte 1 the operator when it is 1 to 6. Type 4 stores the double at offset
     * 2, type 8 the value as one byte with byte 3 set to 1 when asz() is false, and type 6 only a
     * length byte, the text length capped at 252 or 1 without text, at offset 6 when isFilter12 is
     * false and offset 2 when it is true. A null filter leaves the buffer zero.
     */
    private void a(w.c filter, byte[] data, boolean isFilter12)
    {
        int textPos = 4;

        Arrays.fill(data, (byte) 0);

        if (filter == null)
            return;

        data[0] = (byte) filter.getType();
        switch (filter.bkH())
        {
            case 1:
                data[1] = 1;
                break;
            case 2:
                data[1] = 2;
                break;
            case 3:
                data[1] = 3;
                break;
            case 4:
                data[1] = 4;
                break;
            case 5:
                data[1] = 5;
                break;
            case 6:
                data[1] = 6;
                break;
            default:
                break;
        }

        switch (data[0])
        {
            case 2:
            {
                // RK value: integer form when exact, otherwise the upper 30 bits of the double
                double val = filter.bkG();
                int ival = (int) val;

                // E.g. 5.0 is exact and becomes 5 << 2 | 2 = 22, which H reads back as 5.
                ival = ival == val ?
                        (ival << 2) | 0x02 :
                        ((int) (Double.doubleToLongBits(val) >> 34) & ~0) << 2;

                LittleEndian.r(data, 2, ival);
                break;
            }
            case 4:
                LittleEndian.a(data, 2, filter.bkG());
                break;
            case 6:
            {
                if (isFilter12)
                    textPos = 0;
                String text = filter.bkI();
                int len;
                if (text != null)
                {
                    len = text.length();
                    if (len > 252)
                        len = 252;
                }
                else
                    len = 1;

                textPos += 2;
                data[textPos] = (byte) len;

                break;
            }
            case 8:
            {
                double val = filter.bkG();
                boolean flag = filter.asz();
                data[2] = (byte) (int) val;
                if (!flag)
                    data[3] = 1;

                break;
            }
            default:
                break;
        }
    }

    /**
     * Encodes a top-N filter value as type 4 with operator 6 when bkL() and 3 otherwise, and the
     * double at offset 2; a NaN value leaves the buffer zero.
     */
    private void a(w.e filter, byte[] data)
    {
        Arrays.fill(data, (byte) 0);

        if (filter == null)
            return;

        double val = filter.bkM();
        if (Double.isNaN(val))
            return;

        data[0] = 4;
        if (filter.bkL())
            data[1] = 6;
        else
            data[1] = 3;

        LittleEndian.a(data, 2, val);
    }

    /**
     * Removes the sid 65 record, clears the WindowTwoRecord flags that B sets and drops the cached
     * pane info.
     */
    public void aSK()
    {
        esL = false;
        esK = null;

        esJ = null;

        int idx = ao((short) 65);

        if (idx != -1)
            RJ.remove(idx);

        esA.gN(false);
        esA.gO(false);
    }

    /**
     * Pane info built once from the first sid 65 record and the WindowTwoRecord; a missing pane
     * gives null, and that result is remembered until B or aSK runs.
     */
    public org.apache.poi.hssf.b.j aSL()
    {
        if (esJ != null)
            return esJ;

        if (!esL)
        {
            esK = (PaneRecord) au((short) 65);
            esL = true;
        }
        if (esK == null)
        {
            return null;
        }
        esJ = new org.apache.poi.hssf.b.j(esK.bbp(), esK.bbq(), esK.aSD(),
                esK.bbr(), (byte) esK.bbs(), esA.bfm());

        return esJ;
    }

    public SelectionRecord aSM()
    {
        return esB;
    }

    public void aSN()
    {
        for (RecordBase record : aSF())
        {
            if (record instanceof EscherAggregate)
            {
                record.afG();
            }
        }
    }

    /**
     * Format index from the column's info record, or -1 when the column has none.
     */
    public int Bz(int column)
    {
        int xfIndex = -1;
        ColumnInfoRecord columnInfo = esD.DF(column);
        if (columnInfo != null)
        {
            xfIndex = columnInfo.aWF();
        }
        return xfIndex;
    }

    /**
     * Removes a merged region; an index at or past the region count is ignored.
     */
    public void Bv(int index)
    {
        MergedCellsTable mct = aSc();
        if (index >= mct.getNumberOfMergedRegions())
        {
            return;
        }
        mct.remove(index);
    }

    public org.apache.poi.hssf.b.b Bw(int index)
    {
        if (index < 0)
        {
            return null;
        }

        MergedCellsTable mct = aSc();
        if (index >= mct.getNumberOfMergedRegions())
        {
            return null;
        }
        return mct.DH(index);
    }

    /**
     * Height from the row record, 0 when bcz() is true, or the default row height when the row
     * does not exist, divided by 20 with integer division: 300 and 310 both give 15.
     */
    public int By(int rowIndex)
    {
        RowRecord row = Bx(rowIndex);
        int height;
        if (row == null)
        {
            height = aSw();
        }
        else
        {
            height = (row.bcz()) ? 0 : row.bcv();
        }
        return height / 20;
    }

    /**
     * Without a row aggregate the static a.ezb is returned.
     */
    public org.apache.poi.hssf.record.aggregates.a getSharedFormulaManager()
    {
        return esF == null ? org.apache.poi.hssf.record.aggregates.a.ezb : esF.getSharedFormulaManager();
    }

    /**
     * Replaces the record list with a BOF of type 32, a ProtectRecord, a new WindowTwoRecord and
     * EOF; fields such as esE, esD and esF are not reset.
     */
    public void aSa()
    {
        RJ.clear();
        RJ.add(aq((short) 32));
        RJ.add(new ProtectRecord());
        RJ.add(esA = aSB());
        RJ.add(EOFRecord.evJ);
    }

    public RowRecordsAggregate aSb()
    {
        return esF;
    }

    public Record au(short sid)
    {
        int index = ao(sid);

        if (index < 0)
            return null;

        return (Record) RJ.get(index);
    }

    public void as(short topRow)
    {
        if (esA != null)
            esA.as(topRow);
    }

    public void at(short leftCol)
    {
        if (esA != null)
            esA.at(leftCol);
    }

    public int aSx()
    {
        return esD.bfA();
    }

    public void aSy()
    {
        esV.clear();
    }

    /**
     * Removes a chart by index; an index out of range is ignored.
     */
    public void Bt(int index)
    {
        if (eso != null && index >= 0 && index < aRZ())
        {
            eso.remove(index);
        }
    }

    public org.apache.poi.hssf.usermodel.h Bu(int index)
    {
        return eso != null && index >= 0 && index < aRZ() ? eso.get(index) : null;
    }

    /**
     * Appends a chart, creating the list on first use; null is ignored.
     */
    public void s(org.apache.poi.hssf.usermodel.h chart)
    {
        if (chart != null)
        {
            if (eso == null)
            {
                eso = new ArrayList<org.apache.poi.hssf.usermodel.h>();
            }
            eso.add(chart);
        }
    }

    public boolean t(org.apache.poi.hssf.usermodel.h chart)
    {
        return eso == null ? false : eso.remove(chart);
    }

    /**
     * Inserts at the index when it is within the list, otherwise appends; null is ignored.
     */
    public void b(org.apache.poi.hssf.usermodel.h chart, int index)
    {
        if (chart != null)
        {
            if (eso == null)
            {
                eso = new ArrayList<org.apache.poi.hssf.usermodel.h>();
            }
            if (index < eso.size() && index >= 0)
            {
                eso.add(index, chart);
            }
            else
            {
                eso.add(chart);
            }
        }
    }

    public int r(org.apache.poi.hssf.usermodel.h chart)
    {
        return eso != null ? eso.indexOf(chart) : -1;
    }

    /**
     * Inserts each non-null record at index plus its position in the list; returns false only for
     * a null list or a negative index.
     */
    public boolean b(ArrayList<Record> recs, int index)
    {
        if (recs == null || index < 0)
            return false;

        int count = recs.size();
        for (int i = 0; i < count; i++)
        {
            Record record = recs.get(i);
            if (record != null)
            {
                RJ.add(index + i, record);
            }
        }
        return true;
    }

    /**
     * Removes the MSODrawingRecord holding drawingObject, found by scanning back from the last sid
     * 236 record, together with the MSODrawingRecord, ObjRecord and ContinueRecord records that
     * directly follow it; nothing happens when it is not found.
     */
    public void p(DrawingObject drawingObject)
    {
        int index;
        for (index = av((short) 236); index >= 0; index--)
        {
            RecordBase record = RJ.get(index);
            if (record instanceof MSODrawingRecord && ((MSODrawingRecord) record).s(drawingObject))
            {
                break;
            }
        }

        if (index < 0)
            return;

        while (index < RJ.size())
        {
            RecordBase record = RJ.get(index);
            if (!(record instanceof MSODrawingRecord) && !(record instanceof ObjRecord)
                    && !(record instanceof ContinueRecord))
            {
                return;
            }
            RJ.remove(index);
        }
    }

    /**
     * Index of the first MSODrawingRecord that contains drawingObject, or -1; any exception also
     * gives -1.
     */
    public int r(DrawingObject drawingObject)
    {
        try
        {
            int recordCount = RJ.size();
            for (int i = 0; i < recordCount; i++)
            {
                Object object = RJ.get(i);
                if ((object == null || object instanceof MSODrawingRecord) && ((MSODrawingRecord) object).t(drawingObject))
                {
                    return i;
                }
            }
            return -1;
        }
        catch (Throwable e)
        {
            return -1;
        }
    }
}
