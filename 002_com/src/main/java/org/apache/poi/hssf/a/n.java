/*
 * Holds one worksheet or chart sheet as an ordered list of BIFF records (aDi), together with the
 * models built from them: embedded charts, drawings, auto-filters, conditional formats,
 * hyperlinks, merged regions, column info and rows. The reading constructor pulls records from ofw
 * until the EOF that closes the sheet's own BOF. While it reads an embedded chart, it copies every
 * record into the RandomAccessFile fjj and parses the chart's BEGIN/END blocks with nested readers
 * that share bWM and the counters bXe, fjo and fjp. After reading, missing required records are
 * synthesized and DrawingRecords are turned into MSODrawingRecords bound to the shared
 * ShapeController fjr. The two writers walk aDi again, inserting charts where GU points, drawing
 * containers through a DrawingWriter, and filter, conditional-format and hyperlink records at
 * fixed places, while other methods edit aDi in place for panes, comments, shapes, merges, widths
 * and page breaks.
 */
package org.apache.poi.hssf.a;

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
import org.apache.poi.hssf.record.AxisRecord;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.CF12Record;
import org.apache.poi.hssf.record.CFHeaderRecord;
import org.apache.poi.hssf.record.CFRuleRecord;
import org.apache.poi.hssf.record.CalcCountRecord;
import org.apache.poi.hssf.record.CalcModeRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.ChartFormatRecord;
import org.apache.poi.hssf.record.ChartRecord;
import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.CommonObjectDataSubRecord;
import org.apache.poi.hssf.record.CondFmt12Record;
import org.apache.poi.hssf.record.ContinueRecord;
import org.apache.poi.hssf.record.DBCellRecord;
import org.apache.poi.hssf.record.DefaultColWidthRecord;
import org.apache.poi.hssf.record.DefaultRowHeightRecord;
import org.apache.poi.hssf.record.DeltaRecord;
import org.apache.poi.hssf.record.DimensionsRecord;
import org.apache.poi.hssf.record.DrawingGroupRecord;
import org.apache.poi.hssf.record.DrawingRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.EndSubRecord;
import org.apache.poi.hssf.record.EscherAggregate;
import org.apache.poi.hssf.record.FilterModeRecord;
import org.apache.poi.hssf.record.GridsetRecord;
import org.apache.poi.hssf.record.GroupMarkerSubRecord;
import org.apache.poi.hssf.record.GutsRecord;
import org.apache.poi.hssf.record.HyperlinkRecord;
import org.apache.poi.hssf.record.IterationRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.NumberFormatIndexRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.ObjRecord;
import org.apache.poi.hssf.record.ObjectLinkRecord;
import org.apache.poi.hssf.record.ObjectProtectRecord;
import org.apache.poi.hssf.record.PaletteRecord;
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
import org.apache.poi.hssf.record.SeriesTextRecord;
import org.apache.poi.hssf.record.TextObjectRecord;
import org.apache.poi.hssf.record.TextRecord;
import org.apache.poi.hssf.record.UnknownRecord;
import org.apache.poi.hssf.record.WSBoolRecord;
import org.apache.poi.hssf.record.WindowTwoRecord;
import org.apache.poi.hssf.record.aggregates.ColumnInfoRecordsAggregate;
import org.apache.poi.hssf.record.aggregates.DataValidityTable;
import org.apache.poi.hssf.record.aggregates.MergedCellsTable;
import org.apache.poi.hssf.record.aggregates.PageSettingsBlock;
import org.apache.poi.hssf.record.aggregates.RecordAggregate;
import org.apache.poi.hssf.record.aggregates.RowRecordsAggregate;
import org.apache.poi.hssf.record.formula.w;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.ad;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.au;
import org.apache.poi.hssf.usermodel.t;
import org.apache.poi.util.LittleEndian;

import com.fenlerel.office.excel.chart.biff.ChartBiffWriter;
import com.fenlerel.office.excel.chart.biff.XlsExporter;
import com.fenlerel.office.excel.shapes.ChartDrawable;
import com.fenlerel.office.excel.shapes.DrawingContext;
import com.fenlerel.office.excel.shapes.DrawingObject;
import com.fenlerel.office.excel.shapes.ImageShape;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.excel.shapes.drawing.DrawingBuilder;
import com.fenlerel.office.excel.drawing.DrawingWriter;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.util.ColorUtil;

/**
 * Low level model of a sheet: the binary records from the sheet's BOF to its EOF,
 * plus the charts, drawings, filters, conditional formats and hyperlinks read from them.
 */
public final class n {
    private static org.apache.poi.util.m dwm = org.apache.poi.util.l.n(n.class);
    // charts of this sheet
    protected ArrayList<org.apache.poi.hssf.usermodel.l> fiH = null;
    // record positions where charts were found
    protected ArrayList<Integer> fiI = new ArrayList<>();
    // true for a chart sheet
    private boolean bXU = false;
    /**
     * Records in file order; an entry is either a single Record or an aggregate (rows, column
     * info, page settings, merged cells, data validity) written as one unit. The index helpers an,
     * av, bxP, bxR and GU search this list, so every insertion or removal shifts the positions
     * they return and any index held by a caller.
     */
    protected ArrayList<RecordBase> aDi = null;
    /**
     * Direct references to singleton records; on a worksheet each is normally also an entry of
     * aDi, so a change made through the field reaches the output without a search. On a chart
     * sheet built from scratch several of them exist only as fields.
     */
    protected PrintGridlinesRecord fiJ = null;
    protected GridsetRecord fiK = null;
    protected DefaultColWidthRecord fiM = null;
    protected DefaultRowHeightRecord fiN = null;
    protected ProtectRecord fiP = null;
    protected ObjectProtectRecord fiQ = null;
    protected ScenarioProtectRecord fiR = null;
    protected PasswordRecord fiS = null;
    protected WindowTwoRecord fiT = null;
    protected SelectionRecord fiU = null;
    private DataValidityTable fiZ = null;
    /**
     * Row iterator used by bxp; it is made on the first call and never reset, so bxp hands out
     * each row once and then returns null for good.
     */
    private Iterator<RowRecord> fja = null;
    /**
     * Lazily built pane description returned by bxU; H and bxT clear it together with fjc and fjd
     * after they change the PANE record, so the next bxU looks the record up again.
     */
    private org.apache.poi.hssf.b.j fjb = null;
    /**
     * PANE record (sid 65) found by bxU; fjd records that the lookup was done, so a sheet with no
     * pane is not searched on every call.
     */
    private PaneRecord fjc = null;
    private boolean fjd = false;
    /**
     * Set when a record with sid 94 is met while reading; that record itself is not stored in aDi.
     */
    protected boolean fje = false;
    // chart currently being read
    protected org.apache.poi.hssf.usermodel.l bWM = null;
    // position in the output file where the current chart starts
    protected int fjg = -1;
    /**
     * Builder for the drawings nested inside the chart being read; c() passes its ShapeController
     * to the chart when it made one.
     */
    protected DrawingBuilder fjh = null;
    // drawings defined inside the current chart
    protected ArrayList<MSODrawingRecord> fji = null;
    /**
     * Flag set by gC and read by bxi; it starts true.
     */
    protected boolean fjl = true;
    /**
     * Cleared in c(); when not null it is passed to each chart record met by the chart dispatcher
     * through bWM.j.
     */
    private Record fjm = null;
    // highest object id seen
    protected int byN = -1;
    // column width cache, -1 when not cached
    private int[] fjn = new int[256];
    /**
     * Per-chart counters set back to -1 by the chart dispatcher a(previous, ofw, ...) each time it
     * is called: bXe counts chart-format blocks read by i(), fjo the blocks read by c() that hold
     * series records, fjp the blocks read by f(). Because they start at -1, the first block of
     * each kind gets index 0.
     */
    protected int bXe = -1;
    protected int fjo = -1;
    protected int fjp = -1;
    /**
     * Filters read from the sheet's filter records; null when the sheet has none or when parsing a
     * filter record failed, since bxY then drops the whole set. The filter writer writes nothing
     * while it is null.
     */
    protected aa fjq = null;
    /**
     * ShapeController shared by the sheet's drawings; set by b(dc), by a(chart, dc, builder), by
     * bxZ or by c(manager), and used by GU and bxR to find where drawings and charts sit.
     */
    protected ShapeController fjr = null;
    /**
     * Rules collected from CFHEADER/CFRULE and CONDFMT12/CF12 records; they are written back by
     * a(out, baseOffset, buffer, boss) at the insert index chosen by the sheet writer, not kept as
     * records in aDi.
     */
    public org.apache.poi.hssf.usermodel.d _conditionalFormatting = null;
    /**
     * Collection built from HyperlinkRecords; like the conditional formats it is written at the
     * insert index and its records are not kept in aDi.
     */
    public e fjs = null;
    // priority of the next conditional formatting rule
    private int fjt = 1;
    // print page breaks
    private int[] fju = null;
    /**
     * File into which the records of embedded charts are copied while reading; it is set only
     * during the reading constructor and nulled at its end, so a(Record, q) writes nothing
     * afterwards.
     */
    protected RandomAccessFile fjj;
    /**
     * Reusable 4096-byte buffer for those copies; it exists only when a file was given, and larger
     * records get their own array.
     */
    protected byte[] fjk;
    /**
     * Merged regions, filled from sid 229 records and from the regions found in the row block; the
     * sheet writer writes it once, wherever it appears in aDi or after the loop when it is absent.
     */
    private final MergedCellsTable fiV;
    // true while inside a chart's BOF/EOF block
    protected boolean fjf;
    /**
     * Column info aggregate; both constructors leave it non-null, so the column methods do not
     * check for null except bxI, GQ and GR.
     */
    ColumnInfoRecordsAggregate fiW;
    /**
     * DIMENSIONS record; the cell, row and column-range setters widen it as values are added but
     * never shrink it.
     */
    private DimensionsRecord fiX;
    /**
     * First page settings block met at nesting 1; bxX creates and places one lazily when the sheet
     * had none.
     */
    private PageSettingsBlock fiO;
    private GutsRecord fiL;
    /**
     * Row and cell records of the sheet; on a read sheet it is the same aggregate that sits in
     * aDi, or a fresh empty one.
     */
    protected final RowRecordsAggregate fiY;

    /**
     * Reads one sheet whose records follow in ofw. Each record takes one of three paths: while
     * readingChart is true it goes to the chart dispatcher; some sids are consumed by aggregates
     * or side models and never enter aDi; the rest are appended to aDi, with singletons also kept
     * in fields. The loop ends at the EOF that brings nesting back to 0.
     */
    private n(l ofw, RandomAccessFile raf, NameRecord nm, DrawingContext dc, at boss) {
        fjt = 1;
        this.fjj = raf;
        // With no file, nothing is copied and fjg stays -1, so charts get no file position.
        if (raf != null) {
            fjk = new byte[4096];
        }
        fiV = new MergedCellsTable();
        fiH = null;
        bXU = false;
        // Fills the width cache with -1 before anything is read; Java zero-fills new arrays and 0
        // is a valid cached width, so -1 is the only "not cached" marker.
        bxH();
        aDi = new ArrayList<>(128);
        // Index of the DIMENSIONS record: it is taken before that record is appended, so it ends
        // up pointing at it, and a synthesized row aggregate goes right after it.
        int dimIdx = -1;
        fjf = false;
        q bookContext = boss.bSH();
        // Index of WINDOW2, taken the same way; a default SELECTION is placed after it.
        int wsIdx = -1;
        // BOF/EOF depth; 1 is the sheet's own substream, and row records or page settings only
        // count as the sheet's at that depth.
        int nesting = 0;
        RowRecordsAggregate rowsAggregate = null;
        boolean readingChart = false;
        int drawingCount = 0;
        int firstChartIndex = -1;
        // Record with sid 236 found just before a chart's OBJ record; it is bound to that chart
        // and cleared when the chart ends.
        Record drawingRecord = null;
        while (ofw.hasNext()) {
            int sid = ofw.bxb();
            if (readingChart) {
                Record rec = ofw.bwZ();
                // DIMENSIONS inside a chart is copied to the chart file; on a chart sheet it also
                // becomes the sheet's fiX, but it is not appended to aDi.
                if (sid == 512) {
                    a(rec, bookContext);
                    if (bXU) {
                        if (fiW == null) {
                            fiW = new ColumnInfoRecordsAggregate();
                        }
                        fiX = (DimensionsRecord) rec;
                        dimIdx = aDi.size();
                    }
                } else if (sid == 574) {
                    // WINDOW2 is kept in aDi and not copied, so a chart sheet still gets its own
                    // window record.
                    fiT = (WindowTwoRecord) rec;
                    aDi.add(rec);
                } else {
                    // Every other record met in chart mode is copied before the dispatcher sees
                    // it, including the chart's own BOF.
                    a(rec, bookContext);
                }
                // The dispatcher may consume many further records through the nested readers and
                // returns whether the chart is still open.
                readingChart = a(drawingRecord, ofw, sid, rec, dc, bookContext);
                if (!readingChart) {
                    // a chart has just been read completely
                    if (bWM != null) {
                        // The chart is given the number of charts stored so far and the
                        // chart-sheet flag before c() appends it, so that number matches its
                        // future index in fiH.
                        bWM.ah(bxj(), UH());
                    }
                    // When the record after a chart's OBJ is not a BOF, the chart ends at once
                    // with bWM still null, and c() then only clears fjm.
                    c(dc);
                    drawingRecord = null;
                }
                continue;
            }
            // A conditional-format header reads its own rule records; CFRULE (433), CF12 (2170)
            // and sid 2171 records that turn up on their own here are read and discarded.
            if (sid == 432) {
                a(ofw, ofw.bwZ(), boss);
                continue;
            }
            if (sid == 433) {
                ofw.bwZ();
                continue;
            }
            if (sid == 2170) {
                ofw.bwZ();
                continue;
            }
            if (sid == 2171) {
                ofw.bwZ();
                continue;
            }
            if (sid == 2169) {
                b(ofw, ofw.bwZ(), boss);
                continue;
            }
            // Hyperlinks go into fjs rather than aDi.
            if (sid == 440) {
                a((HyperlinkRecord) ofw.bwZ(), boss);
                continue;
            }
            // Records with sid 2048 are read and discarded.
            if (sid == 2048) {
                ofw.bwZ();
                continue;
            }
            // The aggregate is built from ofw itself, so the column records it takes are not seen
            // by this loop.
            if (sid == 125) {
                fiW = new ColumnInfoRecordsAggregate(ofw);
                aDi.add(fiW);
                continue;
            }
            if (sid == 434) {
                fiZ = new DataValidityTable(ofw);
                aDi.add(fiZ);
                continue;
            }
            // When k.GI accepts the sid at nesting 1, the whole row and cell block is read through
            // m. A second such block throws, since the sheet keeps only one row aggregate, and
            // merged regions found in the block are handed to fiV.
            if (k.GI(sid) && nesting == 1) {
                if (rowsAggregate != null) {
                    throw new RuntimeException("row/cell records found in the wrong place");
                }
                m rowBlock = new m(ofw);
                fiV.a(rowBlock.bxd());
                rowsAggregate = new RowRecordsAggregate(rowBlock.bxf(), rowBlock.bxe());
                aDi.add(rowsAggregate);
                continue;
            }
            // Every page settings run becomes a block in aDi, but only the first one at nesting 1
            // is kept in fiO; runs inside nested substreams are still stored.
            if (PageSettingsBlock.Jh(sid)) {
                PageSettingsBlock psb = new PageSettingsBlock(ofw);
                if (nesting == 1 && fiO == null) {
                    fiO = psb;
                }
                aDi.add(psb);
                continue;
            }
            // Merged cell records are absorbed by fiV and not stored separately.
            if (sid == 229) {
                fiV.b(ofw);
                continue;
            }
            // From here on the record has been taken from ofw, so every branch below must either
            // store it or deliberately drop it.
            Record rec = ofw.bwZ();
            // Sids 155 and 157 only create the filter set from nm; the records themselves are not
            // kept, and e(nm) does nothing once fjq exists, so a second one changes nothing.
            if (sid == 155) {
                e(nm);
                continue;
            }
            if (sid == 157) {
                e(nm);
                continue;
            }
            // A filter record that fails to parse discards the whole filter set; later filter
            // records are then ignored because both readers check that fjq is not null.
            if (sid == 158) {
                try {
                    a((AutoFilterRecord) rec);
                    continue;
                } catch (Throwable t) {
                    bxY();
                    continue;
                }
            }
            if (sid == 2174) {
                try {
                    a((AutoFilter12Record) rec);
                    continue;
                } catch (Throwable t) {
                    bxY();
                    continue;
                }
            }
            // records with sid 523 are dropped
            if (sid != 523) {
                // Sid 94 only sets fje and is not stored; sid 523 never reaches this point.
                if (sid == 94) {
                    fje = true;
                    continue;
                }
                // Nested BOF/EOF pairs raise and lower the depth; the BOF itself falls through to
                // the append below.
                if (sid == 2057) {
                    nesting++;
                    if (dwm.Mf(1)) {
                        dwm.f(1, "Hit BOF record. Nesting increased to " + nesting);
                    }
                } else if (sid == 10) {
                    nesting--;
                    if (dwm.Mf(1)) {
                        dwm.f(1, "Hit EOF record. Nesting decreased to " + nesting);
                    }
                    // The closing EOF is the last entry of aDi; records after it remain unread in
                    // ofw.
                    if (nesting == 0) {
                        aDi.add(rec);
                        break;
                    }
                } else if (sid == 512) {
                    // A column aggregate is created when none was read, so aDi holds one just
                    // before DIMENSIONS, which is appended below.
                    if (fiW == null) {
                        fiW = new ColumnInfoRecordsAggregate();
                        aDi.add(fiW);
                    }
                    fiX = (DimensionsRecord) rec;
                    dimIdx = aDi.size();
                } else if (sid == 85) {
                    fiM = (DefaultColWidthRecord) rec;
                } else if (sid == 549) {
                    fiN = (DefaultRowHeightRecord) rec;
                } else if (sid == 43) {
                    fiJ = (PrintGridlinesRecord) rec;
                } else if (sid == 130) {
                    fiK = (GridsetRecord) rec;
                } else if (sid == 29) {
                    fiU = (SelectionRecord) rec;
                } else if (sid == 574) {
                    fiT = (WindowTwoRecord) rec;
                    wsIdx = aDi.size();
                } else if (sid == 18) {
                    fiP = (ProtectRecord) rec;
                } else if (sid == 99) {
                    fiQ = (ObjectProtectRecord) rec;
                } else if (sid == 221) {
                    fiR = (ScenarioProtectRecord) rec;
                } else if (sid == 19) {
                    fiS = (PasswordRecord) rec;
                } else if (sid == 236) {
                    // Drawing records are only counted here and stay in aDi as read; b(dc)
                    // replaces them after the loop.
                    drawingCount++;
                } else if (sid == 93) {
                    ObjRecord obj = (ObjRecord) rec;
                    int objectId = obj.brc();
                    // Tracks the largest object id, so objects made later by q, b(image) and
                    // a(note) use byN + 1 and do not collide with ids read from the file.
                    if (objectId > byN) {
                        byN = objectId;
                    }
                    // object type 5 is a chart
                    if (obj.jz() == 5) {
                        // A fresh builder and drawing list per chart keep drawings inside this
                        // chart apart from the sheet's own.
                        fjh = new DrawingBuilder(null);
                        fji = new ArrayList<>();
                        readingChart = true;
                        fjf = false;
                        bWM = null;
                        firstChartIndex = firstChartIndex < 0 ? aDi.size() : firstChartIndex;
                        // The chart's anchor is the record stored just before its OBJ when that
                        // record has sid 236; aDi is non-empty here because the BOF was appended
                        // first.
                        RecordBase previous = aDi.get(aDi.size() - 1);
                        if (previous instanceof Record && ((Record) previous).bzs() == 236) {
                            drawingRecord = (Record) previous;
                        }
                        // File offset where this chart's copied records start; fiI keeps the aDi
                        // index where the chart sat, and the chart's OBJ record is not appended to
                        // aDi.
                        fjg = bxh();
                        int recordIndex = aDi.size();
                        fiI.add(new Integer(recordIndex));
                        continue;
                    }
                } else if (sid == 4098) {
                    // chart sheet
                    fjh = new DrawingBuilder(null);
                    fji = new ArrayList<>();
                    fjf = true;
                    // A chart record at sheet level makes the whole sheet a chart: the chart
                    // object is created at once, gets the file offset, its bounds are taken by
                    // a(Record), and its body is read by b(ofw, ...).
                    bWM = new org.apache.poi.hssf.usermodel.l();
                    bWM.iO(false);
                    fjg = bxh();
                    int recordIndex = aDi.size();
                    fiI.add(new Integer(recordIndex));
                    if (fjg >= 0) {
                        bWM.a(this.fjj, fjg);
                    }
                    a(rec, bookContext);
                    bWM.i(drawingRecord);
                    a(rec);
                    bXU = true;
                    // When the body reader returns true the chart is still open, and the records
                    // that follow go through the chart-mode branch at the top of the loop.
                    readingChart = b(ofw, sid, rec, bookContext);
                    if (!readingChart) {
                        if (bWM != null) {
                            bWM.ah(bxj(), UH());
                        }
                        c(dc);
                        drawingRecord = null;
                        readingChart = false;
                    }
                    continue;
                }
                aDi.add(rec);
            }
        }
        // Chart copying only happens while reading; dropping the file and buffer here turns later
        // calls of a(Record, q) into no-ops.
        this.fjj = null;
        fjk = null;
        boolean newSheet = UH();
        // Any record the sheet lacked is synthesized now, so the getters and setters below can use
        // the fields without null checks.
        if (fiX == null) {
            fiX = bxJ();
        }
        // A worksheet without WINDOW2 is rejected; a chart sheet gets a default one appended at
        // the end of aDi.
        if (fiT == null) {
            if (!bXU) {
                throw new RuntimeException("WINDOW2 was not found");
            }
            fiT = bxK();
            aDi.add(fiT);
        }
        // A default SELECTION is added only when WINDOW2 was stored at an index above 0. On a
        // worksheet it goes right after WINDOW2, or one place later when the record after WINDOW2
        // has sid 2187; e.g. WINDOW2 at 30 and sid 2187 at 31 puts SELECTION at 32.
        if (fiU == null && wsIdx > 0) {
            fiU = bxL();
            if (!newSheet) {
                RecordBase next = aDi.get(wsIdx + 1);
                int wsLoc = next instanceof Record && ((Record) next).bzs() == 2187 ? wsIdx + 1 : wsIdx;
                aDi.add(wsLoc + 1, fiU);
            }
        }
        // A sheet without row records gets an empty aggregate placed right after DIMENSIONS, so
        // writing still emits a row block at the usual place.
        if (rowsAggregate == null) {
            rowsAggregate = new RowRecordsAggregate();
            if (!newSheet) {
                aDi.add(dimIdx + 1, rowsAggregate);
            }
        }
        if (fiM == null) {
            fiM = bxC();
        }
        if (fiL == null) {
            fiL = bxz();
        }
        if (fiN == null) {
            fiN = bxA();
        }
        if (fiW == null) {
            fiW = new ColumnInfoRecordsAggregate();
        }
        // Drawing records are resolved only when some were seen, since b(dc) scans the whole list.
        if (drawingCount > 0) {
            b(dc);
        }
        fiY = rowsAggregate;
        k.a(aDi, fiV);
        if (dwm.Mf(1)) {
            dwm.f(1, "sheet createSheet (existing file) exited");
        }
    }

    /**
     * Builds an empty sheet. For a worksheet each default record is appended in BIFF order from
     * BOF to EOF. For a chart sheet the same factories still run and fill the fields, but aDi gets
     * only BOF, PROTECT, WINDOW2 and EOF, and the results of the first factory calls are
     * discarded.
     */
    private n(boolean dedicated) {
        fiV = new MergedCellsTable();
        bxH();
        aDi = new ArrayList<>(32);
        if (dwm.Mf(1)) {
            dwm.f(1, "Sheet createsheet from scratch called");
        }
        if (!dedicated) {
            bXU = false;
            // BOF type 16 is used for worksheets here and 32 for chart sheets in the other branch
            // and in bxk.
            aDi.add(ap((short) 16));
            aDi.add(bxq());
            aDi.add(bxr());
            aDi.add(bxs());
            aDi.add(bxt());
            aDi.add(bxu());
            aDi.add(bxv());
            aDi.add(bxw());
            fiJ = bxx();
            aDi.add(fiJ);
            fiK = bxy();
            aDi.add(fiK);
            fiL = bxz();
            aDi.add(fiL);
            fiN = bxA();
            aDi.add(fiN);
            aDi.add(bxB());
            fiO = new PageSettingsBlock();
            aDi.add(fiO);
            fiM = bxC();
            aDi.add(fiM);
            ColumnInfoRecordsAggregate columns = new ColumnInfoRecordsAggregate();
            aDi.add(columns);
            fiW = columns;
            fiX = bxJ();
            aDi.add(fiX);
            fiY = new RowRecordsAggregate();
            aDi.add(fiY);
            aDi.add(fiT = bxK());
            fiU = bxL();
            aDi.add(fiU);
            // The merged cells table sits just before EOF, where the sheet writers emit it.
            aDi.add(fiV);
            aDi.add(EOFRecord.fmZ);
        } else {
            // chart sheet
            bXU = true;
            aDi.add(ap((short) 32));
            bxq();
            bxr();
            bxs();
            bxt();
            bxu();
            bxv();
            bxw();
            fiJ = bxx();
            fiK = bxy();
            fiL = bxz();
            fiN = bxA();
            bxB();
            fiO = new PageSettingsBlock();
            ProtectRecord protect = new ProtectRecord();
            aDi.add(protect);
            fiM = bxC();
            fiW = new ColumnInfoRecordsAggregate();
            fiX = bxJ();
            fiY = new RowRecordsAggregate();
            aDi.add(fiT = bxK());
            fiU = bxL();
            aDi.add(EOFRecord.fmZ);
        }
        if (dwm.Mf(1)) {
            dwm.f(1, "Sheet createsheet from scratch exit");
        }
    }

    /**
     * Reads a sheet from ofw; raf may be null, in which case chart records are not copied
     * anywhere.
     */
    public static n a(l ofw, RandomAccessFile raf, NameRecord nm, DrawingContext dc, at boss) {
        return new n(ofw, raf, nm, dc, boss);
    }

    /**
     * Creates an empty hyperlink collection when there is none and keeps an existing one.
     */
    public void bxg() {
        if (fjs == null) {
            fjs = new e();
        }
    }

    public void b(e hyperlinks) {
        this.fjs = hyperlinks;
    }

    /**
     * Turns one hyperlink record into a range-based entry: rows bDa..bDb and columns bFw..bFx form
     * the range, with address and label taken from the record.
     */
    private void a(HyperlinkRecord hr, at boss) {
        if (fjs == null) {
            fjs = new e();
        }
        int rowFrom = hr.bDa();
        int rowTo = hr.bDb();
        short colFrom = hr.bFw();
        short colTo = hr.bFx();
        org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(rowFrom, rowTo, colFrom, colTo);
        e.a link = new e.a(range, hr.getAddress(), hr.getLabel(), boss);
        fjs.d(link);
    }

    // Replaces the DrawingRecords read from the file by MSODrawingRecords or binds them to charts.
    private void b(DrawingContext dc) {
        // The builder is given the existing controller, so drawings read here join fjr when it is
        // already set.
        DrawingBuilder builder = new DrawingBuilder(fjr);
        int size = aDi.size();
        int index = 0;
        // Drawings tied to a chart are removed and attached to that chart; the others are replaced
        // in place by the built MSODrawingRecord, or dropped when the build gives null. size drops
        // with each removal and index moves only past an entry that stays, e.g. removing entry 7
        // leaves index at 7 so the former entry 8 is checked next.
        while (index < size) {
            RecordBase rb = aDi.get(index);
            if (rb instanceof Record && ((Record) rb).bzs() == 236) {
                org.apache.poi.hssf.usermodel.l chart = a((DrawingRecord) rb);
                if (chart != null) {
                    a(chart, dc, builder);
                    aDi.remove(index);
                    size--;
                } else {
                    MSODrawingRecord drawing = builder.buildDrawing((DrawingRecord) rb, dc);
                    aDi.remove(index);
                    if (drawing != null) {
                        aDi.add(index, drawing);
                        index++;
                    } else {
                        size--;
                    }
                }
                continue;
            }
            index++;
        }
        // Keeps the builder's controller only when the sheet had none, so a controller set earlier
        // is not replaced.
        if (fjr == null) {
            fjr = builder.getManager();
        }
    }

    // Copies the record to the chart output file, if one is open.
    private void a(Record rec, q bookContext) {
        if (fjj != null) {
            try {
                // Serialises into the shared buffer unless the record is larger, e.g. a 5000-byte
                // record gets its own 5000-byte array; write failures are only printed in debug
                // mode and reading goes on.
                int size = rec.aFJ();
                byte[] buffer;
                if (size <= this.fjk.length) {
                    buffer = this.fjk;
                } else {
                    buffer = new byte[size];
                }
                rec.a(0, buffer, bookContext);
                fjj.write(buffer, 0, size);
            } catch (IOException ex) {
                if (DebugFlags.DEBUG) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Current offset in the chart file, or -1 with no file or when the call fails.
     */
    private int bxh() {
        if (fjj != null) {
            try {
                return (int) fjj.getFilePointer();
            } catch (Throwable t) {
            }
        }
        return -1;
    }

    /**
     * Delegates the range lookup to the merged cells table, starting at startAt.
     */
    public int a(org.apache.poi.hssf.b.b range, int startAt) {
        return fiV.a(range, startAt);
    }

    public void gC(boolean displayDrawings) {
        this.fjl = displayDrawings;
    }

    /**
     * Returns the flag set by gC.
     */
    public boolean bxi() {
        return fjl;
    }

    public boolean UH() {
        return bXU;
    }

    /**
     * Turning a worksheet into a chart sheet rebuilds aDi through bxk; turning it back only clears
     * the flag and leaves the records as they are.
     */
    public void gD(boolean newSheet) {
        if (this.bXU != newSheet && newSheet) {
            bxk();
        }
        this.bXU = newSheet;
    }

    /**
     * -1 when there are no charts or the chart is not in the list.
     */
    public int u(org.apache.poi.hssf.usermodel.l chart) {
        return fiH != null ? fiH.indexOf(chart) : -1;
    }

    // Called when the current chart has been read from the file.
    private void c(DrawingContext dc) {
        // Runs after a chart's last record: stores the chart's end offset when a file is in use,
        // passes the builder's controller and the nested drawings to the chart, appends it with v,
        // and clears bWM so later records are not attached to it.
        fjm = null;
        if (bWM != null) {
            int pos = bxh();
            // pos is 0 or -1 when there is no file, and then the end offset is not passed on.
            if (pos > 0) {
                bWM.Kr(pos);
            }
            fjg = -1;
            if (fjh != null) {
                ShapeController manager = fjh.getManager();
                // The nested drawings are passed on only when the builder produced a controller.
                if (manager != null) {
                    bWM.c(manager);
                    if (fji != null) {
                        int size = fji.size();
                        for (int i = 0; i < size; i++) {
                            bWM.b(fji.get(i));
                        }
                    }
                }
            }
            v(bWM);
            bWM = null;
            fji = null;
        }
    }

    private void a(org.apache.poi.hssf.usermodel.l chart, DrawingContext dc, DrawingBuilder builder) {
        if (chart != null) {
            // Uses the DrawingRecord bound while reading; a chart read without one keeps whatever
            // drawing it had.
            DrawingRecord dr = chart.bPE();
            if (dr != null) {
                MSODrawingRecord drawing = builder.buildDrawingForChart(dr, dc, chart);
                if (drawing != null) {
                    // The builder's controller becomes the sheet's only when the sheet had none.
                    if (fjr == null) {
                        fjr = builder.getManager();
                    }
                    chart.a(drawing);
                } else {
                    // A failed build is passed on as an explicit null.
                    chart.a((MSODrawingRecord) null);
                }
            }
        }
    }

    /**
     * Appends, creating the list on first use; null charts are ignored.
     */
    public void v(org.apache.poi.hssf.usermodel.l chart) {
        if (chart != null) {
            if (fiH == null) {
                fiH = new ArrayList<>();
            }
            fiH.add(chart);
        }
    }

    /**
     * Inserts at index; an index outside 0..size-1 appends instead, e.g. index 5 on a list of 2
     * puts the chart at 2.
     */
    public void b(org.apache.poi.hssf.usermodel.l chart, int index) {
        if (chart != null) {
            if (fiH == null) {
                fiH = new ArrayList<>();
            }
            if (index < fiH.size() && index >= 0) {
                fiH.add(index, chart);
            } else {
                fiH.add(chart);
            }
        }
    }

    /**
     * Indexes outside 0..count-1 are ignored.
     */
    public void GJ(int index) {
        if (fiH != null && index >= 0 && index < bxj()) {
            fiH.remove(index);
        }
    }

    /**
     * Removes the first chart equal to the argument and reports whether one was found.
     */
    public boolean w(org.apache.poi.hssf.usermodel.l chart) {
        return fiH == null ? false : fiH.remove(chart);
    }

    /**
     * Replaces in place so the chart keeps its index.
     */
    public void a(org.apache.poi.hssf.usermodel.l oldChart, org.apache.poi.hssf.usermodel.l newChart) {
        if (fiH != null) {
            int index = u(oldChart);
            if (index >= 0 && index < fiH.size()) {
                fiH.set(index, newChart);
            }
        }
    }

    public int bxj() {
        return fiH == null ? 0 : fiH.size();
    }

    /**
     * null for an index outside 0..count-1.
     */
    public org.apache.poi.hssf.usermodel.l GK(int index) {
        return fiH != null && index >= 0 && index < bxj() ? fiH.get(index) : null;
    }

    /**
     * Display name of the chart at index: null out of range or for a null entry, bPt() when set,
     * else a generated name, e.g. "Chart 2" for index 2.
     */
    public String ji(int index) {
        String result;
        if (fiH == null) {
            result = null;
        } else if (index < 0) {
            result = null;
        } else if (index >= bxj()) {
            result = null;
        } else {
            org.apache.poi.hssf.usermodel.l chart = fiH.get(index);
            result = chart == null ? null : chart.bPt() != null ? chart.bPt() : "Chart " + index;
        }
        return result;
    }

    // Extracts the foreground color (property 385) from an escher property table.
    private int a(int sid, Record rec) {
        int result;
        if (sid != 4198) {
            result = -1;
        } else if (rec == null) {
            result = -1;
        } else {
            // Scans the property table from byte 8 as a small state machine: states 0 and 1 read a
            // 2-byte id, states 2 to 5 a 4-byte little-endian value. A matching simple entry
            // returns at once; a table without one gives -1.
            byte[] data = ((UnknownRecord) rec).getData();
            int length = data.length;
            int value = 0;
            short id = 0;
            int state = 0;
            boolean complex = false;
            for (int i = 8; i < length; i++) {
                if (state == 0) {
                    id = (short) (data[i] & 0xff);
                    state++;
                    complex = false;
                } else if (state == 1) {
                    // Only the low 14 bits are the property id; the top bit of the high byte,
                    // tested next, marks a complex entry.
                    id = (short) ((short) (id | (data[i] & 0xff) << 8) & 0x3fff);
                    state++;
                    if ((data[i] & 0x80) != 0) {
                        complex = true;
                    }
                } else if (state == 2) {
                    value = data[i] & 0xff;
                    state++;
                } else if (state == 3) {
                    value |= (data[i] & 0xff) << 8;
                    state++;
                } else if (state == 4) {
                    value |= (data[i] & 0xff) << 16;
                    state++;
                } else if (state == 5) {
                    value |= (data[i] & 0xff) << 24;
                    if (!complex) {
                        // Only a simple entry with id 385 is returned; e.g. value 0x00112233 comes
                        // back as 0x00332211, and the top byte is kept unchanged.
                        if (id == 385) {
                            // swap the red and blue bytes
                            return (value & 0xff) << 16 | 0xff00 & value | (0xff0000 & value) >> 16 | ~0xffffff & value;
                        }
                        // Any other property resets to state 0, so the next 6 bytes are read as
                        // the next entry.
                        state = 0;
                    } else {
                        state = 0;
                    }
                } else if (!complex) {
                    if (state - 2 < value) {
                        state++;
                    } else {
                        state = 0;
                    }
                }
            }
            result = -1;
        }
        return result;
    }

    /**
     * Handles one record in chart mode and returns whether the chart is still open. Before the
     * chart's own BOF (fjf false) only a BOF opens it and any other record ends chart mode.
     * Inside, drawings are built into fji, a chart record creates the chart model and reads its
     * body with b(ofw, ...), DIMENSIONS starts the cell-data reader, and anything else keeps the
     * chart open.
     */
    private boolean a(Record previous, l ofw, int sid, Record rec, DrawingContext dc, q bookContext) {
        bXe = -1;
        fjo = -1;
        fjp = -1;
        boolean stillInside;
        // fjf tells whether the chart's BOF has been seen; the nested readers clear it when they
        // meet an EOF.
        if (!fjf) {
            if (sid == 2057) {
                fjf = true;
                stillInside = true;
            } else {
                stillInside = false;
            }
        } else if (sid == 10) {
            fjf = false;
            stillInside = false;
        } else {
            // Drawings inside the chart are built with the chart's own builder and kept apart from
            // the sheet's drawings.
            if (sid == 236) {
                MSODrawingRecord drawing = fjh.buildDrawing((DrawingRecord) rec, dc);
                if (drawing != null) {
                    fji.add(drawing);
                }
            }
            if (sid == 4098) {
                bWM = new org.apache.poi.hssf.usermodel.l();
                bWM.iO(false);
                // previous is the sid 236 record bound before the chart's OBJ, which GU and
                // a(DrawingRecord) later match against the chart.
                bWM.i(previous);
                // fjg is 0 or more only when a file was given, so a chart read without one gets no
                // start offset.
                if (fjg >= 0) {
                    bWM.a(fjj, fjg);
                }
                if (fjm != null) {
                    bWM.j(fjm);
                }
                a(rec);
                stillInside = b(ofw, sid, rec, bookContext);
            } else {
                // Only DIMENSIONS hands over to the cell reader; any other record keeps the chart
                // open.
                stillInside = sid == 512 ? a(ofw, sid, rec, bookContext) : true;
            }
        }
        return stillInside;
    }

    // Reads the cell values stored in the chart.
    private boolean a(l ofw, int sid, Record rec, q bookContext) {
        // Reads the chart's cells up to its closing EOF, copying each record and tracking nested
        // BOF/EOF in objects. A SeriesIndexRecord sets the mode for the cells that follow: type 2
        // turns on readStrings (cells keyed by row only), type 1 readValues (keyed by column and
        // row), anything else ignores them. Cells past the DIMENSIONS limits rowMax and colMax are
        // skipped.
        DimensionsRecord dims = (DimensionsRecord) rec;
        int rowMax = dims.bDb();
        short colMax = dims.bDd();
        // The value of bPg() taken before reading is given back to the chart with Kg at the end.
        int savedPos = bWM != null ? bWM.bPg() : -1;
        int objects = 0;
        boolean readValues = false;
        boolean readStrings = false;
        boolean stillInside;
        while (true) {
            // Running out of input ends this loop with stillInside true, but the final return
            // turns that into false.
            if (!ofw.hasNext()) {
                stillInside = true;
                break;
            }
            int xsid = ofw.bxb();
            Record next = ofw.bwZ();
            // A nested BOF raises objects; only the EOF that takes it below 0 closes the chart.
            if (xsid == 2057) {
                objects++;
                a(next, bookContext);
                continue;
            } else if (xsid == 10) {
                objects--;
                if (objects < 0) {
                    // finished reading the chart
                    fjf = false;
                    stillInside = false;
                    // On a chart sheet the closing EOF becomes the sheet's last entry in aDi; for
                    // an embedded chart it is only copied.
                    if (bXU) {
                        aDi.add(next);
                        break;
                    }
                    a(next, bookContext);
                    break;
                }
                a(next, bookContext);
                continue;
            }
            if (xsid == 515) {
                NumberRecord nrec = (NumberRecord) next;
                a(next, bookContext);
                if (bWM != null) {
                    if (readStrings) {
                        // In string mode only the row is checked, so a number in any column
                        // counts.
                        if (nrec.getRow() <= rowMax) {
                            bWM.f(nrec.getRow(), nrec.aUw());
                        }
                    } else if (readValues && nrec.getRow() <= rowMax && nrec.bBd() <= colMax) {
                        bWM.g(nrec.bBd(), nrec.getRow(), nrec.aUw());
                    }
                }
                continue;
            }
            if (xsid == 516) {
                a(next, bookContext);
                if (bWM != null) {
                    LabelRecord lrec = (LabelRecord) next;
                    if (readStrings && lrec.getRow() <= rowMax) {
                        bWM.I(lrec.getRow(), lrec.getValue());
                    }
                }
            } else if (xsid == 253) {
                a(next, bookContext);
                if (bWM != null) {
                    LabelSSTRecord lrec = (LabelSSTRecord) next;
                    if (readStrings && lrec.getRow() <= rowMax) {
                        bWM.gk(lrec.getRow(), lrec.bFJ());
                    }
                }
            } else {
                if (xsid == 513) {
                    a(next, bookContext);
                    BlankRecord brec = (BlankRecord) next;
                    if (bWM != null) {
                        // Blank cells count as 0.0 in the same way as numbers.
                        if (readStrings) {
                            if (brec.getRow() <= rowMax) {
                                bWM.f(brec.getRow(), 0.0);
                            }
                        } else if (readValues && brec.getRow() <= rowMax && brec.bBd() <= colMax) {
                            bWM.g(brec.bBd(), brec.getRow(), 0.0);
                        }
                    }
                    continue;
                }
                if (xsid == 4197) {
                    a(next, bookContext);
                    // type 2 and type 1 set the two modes, and any other type clears both, so the
                    // cells that follow it are not read into the chart.
                    short type = ((SeriesIndexRecord) next).bIA();
                    if (type == 2) {
                        readStrings = true;
                        readValues = false;
                    } else if (type == 1) {
                        readStrings = false;
                        readValues = true;
                    } else {
                        readStrings = false;
                        readValues = false;
                    }
                    continue;
                }
                // Any other record except WINDOW2 is just copied.
                if (xsid != 574) {
                    a(next, bookContext);
                    continue;
                }
                // WINDOW2 is not copied: on a chart sheet it is appended to aDi and ends the
                // chart, while for an embedded chart it only replaces fiT and reading goes on.
                fiT = (WindowTwoRecord) next;
                if (bXU) {
                    aDi.add(next);
                    stillInside = false;
                    break;
                }
            }
        }
        if (bWM != null) {
            bWM.Kg(savedPos);
        }
        // Returns false once input is exhausted, so the constructor leaves chart mode at the end
        // of the stream.
        return !ofw.hasNext() ? false : stillInside;
    }

    /**
     * Reads the chart's top-level BEGIN/END block. Records at depth 1 or more go by sid: 4133 to
     * the text reader, 4161 to f, 4099 to c, 4106 sets the chart background from its area colour,
     * 4164 is passed to the chart, and 4102 blocks are skipped by e. An EOF ends the chart with
     * false; otherwise the result is true only if records remain and no nested reader failed.
     */
    private boolean b(l ofw, int sid, Record rec, q bookContext) {
        boolean result = false;
        boolean returnValue = true;
        int levels = 0;
        while (ofw.hasNext()) {
            int xsid = ofw.bxb();
            Record next = ofw.bwZ();
            a(next, bookContext);
            // An EOF here means the chart ended without its closing END; chart mode ends and false
            // goes back.
            if (xsid == 10) {
                fjf = false;
                return result;
            }
            if (xsid == 4147) {
                levels++;
                continue;
            }
            if (xsid == 4148) {
                levels--;
                // The END that brings depth to 0 closes the block; an END at a deeper level falls
                // through and matches no sid below.
                if (levels <= 0) {
                    break;
                }
            }
            if (levels >= 1) {
                if (xsid == 4133) {
                    // The colour passed to the text reader comes from the TextRecord that opens
                    // the text block.
                    returnValue = a(ofw, xsid, next, ((TextRecord) next).bIB(), bookContext);
                    continue;
                }
                if (xsid == 4161) {
                    returnValue = f(ofw, xsid, next, bookContext);
                    continue;
                }
                if (xsid == 4099) {
                    returnValue = c(ofw, xsid, next, bookContext);
                    continue;
                }
                if (xsid == 4106) {
                    AreaFormatRecord afr = (AreaFormatRecord) next;
                    if (bWM != null) {
                        bWM.Kl(afr.bzC());
                    }
                    continue;
                }
                if (xsid == 4164) {
                    if (bWM != null) {
                        bWM.e(next);
                    }
                } else if (xsid == 4102 && !e(ofw, xsid, next, bookContext)) {
                    // Only a failing e() stops the loop early; a false returned by the text, f or
                    // c readers is only kept in returnValue.
                    returnValue = false;
                    break;
                }
            }
        }
        // With no records left the method returns false whatever returnValue holds.
        if (ofw.hasNext()) {
            result = returnValue;
        }
        return result;
    }

    private boolean c(l ofw, int sid, Record rec, q bookContext) {
        boolean result = false;
        // fjo starts at -1 per chart, so the first series block gets index 0, the second 1, and so
        // on.
        fjo++;
        if (bWM != null) {
            bWM.bPh();
        }
        int levels = 0;
        boolean returnValue;
        while (true) {
            if (!ofw.hasNext()) {
                returnValue = true;
                break;
            }
            int xsid = ofw.bxb();
            Record next = ofw.bwZ();
            a(next, bookContext);
            // An EOF ends chart mode with false; the END that brings depth to 0 ends this block
            // with true.
            if (xsid == 10) {
                fjf = false;
                return result;
            }
            if (xsid == 4147) {
                levels++;
                continue;
            }
            if (xsid == 4148 && --levels <= 0) {
                returnValue = true;
                break;
            }
            // Records before the first BEGIN are copied but otherwise ignored.
            if (levels < 1) {
                continue;
            }
            // The series' chart group index is recorded, and paired with this series' index fjo.
            if (xsid == 4165) {
                short groupIndex = ((SeriesChartGroupIndexRecord) next).bIy();
                bWM.Ky(groupIndex);
                bWM.gq(groupIndex, fjo);
                continue;
            }
            if (xsid == 4177) {
                a((AIRecord) next);
                continue;
            }
            // The series text becomes the series name.
            if (xsid == 4109) {
                if (bWM != null) {
                    SeriesTextRecord str = (SeriesTextRecord) next;
                    bWM.rK(str.getText());
                }
                continue;
            }
            // Only 4102 blocks are read further, by d(); a record with sid 4171 is reported to the
            // chart and any other is copied and ignored.
            if (xsid != 4102) {
                if (xsid == 4171) {
                    bWM.bPi();
                }
                continue;
            }
            if (!d(ofw, xsid, next, bookContext)) {
                returnValue = false;
                break;
            }
        }
        if (ofw.hasNext()) {
            result = returnValue;
        }
        return result;
    }

    /**
     * Reads a 4102 format block of one series: line and area colours, escher fill colours and one
     * more flag are applied to the whole series when facetType is -1, or to that single value
     * otherwise. Like the other readers it stops at the END that brings depth to 0 and returns
     * false on an EOF or when input runs out.
     */
    private boolean d(l ofw, int sid, Record rec, q bookContext) {
        boolean result = false;
        assert sid == 4102;
        byte[] data = ((UnknownRecord) rec).getData();
        // The first two data bytes form a signed little-endian short, e.g. bytes 05 00 give 5 and
        // FF FF give -1.
        short high = (short) ((short) data[1] << 8);
        // -1 means the format applies to the whole series
        short facetType = (short) ((data[0] & 0xff) | high);
        int levels = 0;
        while (ofw.hasNext()) {
            int xsid = ofw.bxb();
            Record next = ofw.bwZ();
            a(next, bookContext);
            if (xsid == 10) {
                fjf = false;
                return result;
            }
            if (xsid == 4147) {
                levels++;
                continue;
            }
            if (xsid == 4148 && --levels <= 0) {
                break;
            }
            if (levels >= 1) {
                // Only whole-series formats use this record; the flag passed to the chart is true
                // when either data byte 4 or 5 is nonzero.
                if (xsid == 4105) {
                    if (bWM != null && facetType == -1) {
                        byte[] data1 = ((UnknownRecord) next).getData();
                        short high1 = (short) ((short) data1[5] << 8);
                        if ((short) (data1[4] | high1) != 0) {
                            bWM.iM(true);
                            continue;
                        }
                        bWM.iM(false);
                    }
                    continue;
                }
                if (xsid == 4103) {
                    SeriesLineFormatRecord lfr = (SeriesLineFormatRecord) next;
                    // A line format is used only when bit 0 of its flags is clear; its colour is
                    // turned into RGB first.
                    if ((lfr.m_flags & 1) == 0 && bWM != null) {
                        int color = ColorUtil.toRgb(lfr.bIB());
                        if (facetType == -1) {
                            bWM.af(color, true);
                        }
                    }
                    continue;
                }
                if (xsid == 4106) {
                    AreaFormatRecord afr = (AreaFormatRecord) next;
                    // An area format is used only when bzH() is false; besides the colour, the
                    // whole-series case also passes bzF().
                    if (!afr.bzH() && bWM != null) {
                        int color = ColorUtil.toRgb(afr.bzC());
                        if (facetType == -1) {
                            bWM.ag(color, true);
                            bWM.Kh(afr.bzF());
                            continue;
                        }
                        bWM.gl(facetType, color);
                    }
                    continue;
                }
                // The escher table is searched for property 385; its colour is used only when it
                // has a bit set in mask 0x6000000, and then the top byte is forced to 0xff.
                if (xsid == 4198) {
                    int fgColor = a(xsid, next);
                    if (fgColor != -1 && (0x6000000 & fgColor) != 0) {
                        int color = fgColor | 0xff000000;
                        if (facetType == -1) {
                            bWM.ag(color, true);
                            continue;
                        }
                        bWM.gl(facetType, color);
                    }
                }
            }
        }
        if (ofw.hasNext()) {
            result = true;
        }
        return result;
    }

    // Skips a BEGIN/END block.
    private boolean e(l ofw, int sid, Record rec, q bookContext) {
        // Copies records until the END that brings depth back to 0, keeping nothing from them; an
        // EOF ends chart mode with false, and the result is true only when records remain after
        // the END.
        boolean result = false;
        assert sid == 4102;
        int levels = 0;
        while (ofw.hasNext()) {
            int xsid = ofw.bxb();
            a(ofw.bwZ(), bookContext);
            if (xsid == 10) {
                fjf = false;
                return result;
            }
            if (xsid == 4147) {
                levels++;
                continue;
            }
            if (xsid == 4148 && --levels <= 0) {
                break;
            }
        }
        if (ofw.hasNext()) {
            result = true;
        }
        return result;
    }

    /**
     * Only references (type 2) carry a range; the record's role from bzo() chooses which of three
     * chart ranges receives it: 0 goes to g, 1 to h, 2 to i. Other types and roles leave the chart
     * unchanged.
     */
    private void a(AIRecord air) {
        if (air != null && bWM != null) {
            org.apache.poi.hssf.b.b range = null;
            // type 2 is a reference
            if (air.bzp() == 2) {
                // The range is built from bzr() and bzq() with l.N.
                range = org.apache.poi.hssf.b.l.N(air.bzr(), air.bzq());
            }
            if (air.bzo() == 0) {
                if (air.bzp() == 2) {
                    bWM.g(range);
                }
            } else if (air.bzo() == 1) {
                if (air.bzp() == 2) {
                    bWM.h(range);
                }
            } else if (air.bzo() == 2 && air.bzp() == 2) {
                bWM.i(range);
            }
        }
    }

    /**
     * Reads a 4161 block: fjp counts these per chart and is given to the chart first. Inside, 4133
     * goes to the text reader, 4125 to g, 4116 to i, and 4146 to h only when it comes right after
     * a 4149. Records with sid 4175 at depth 1 are passed to the chart, and any nested reader that
     * fails stops the block with false.
     */
    private boolean f(l ofw, int sid, Record rec, q bookContext) {
        boolean returnValue = true;
        boolean result = false;
        fjp++;
        bWM.KA(fjp);
        // True only directly after a 4149 record; every other record resets it, so a 4146 further
        // away is skipped.
        boolean afterStart = false;
        int levels = 0;
        while (ofw.hasNext()) {
            int xsid = ofw.bxb();
            Record next = ofw.bwZ();
            a(next, bookContext);
            if (xsid == 10) {
                fjf = false;
                return result;
            }
            if (xsid == 4147) {
                levels++;
                afterStart = false;
                continue;
            }
            if (xsid == 4148) {
                levels--;
                if (levels <= 0) {
                    break;
                }
            }
            if (levels >= 1) {
                // Every record except a 4175 at depth exactly 1 is routed here; that case falls to
                // the end of the loop body and is passed to the chart.
                if (levels != 1 || xsid != 4175) {
                    if (xsid == 4133) {
                        if (!a(ofw, xsid, next, ((TextRecord) next).bIB(), bookContext)) {
                            returnValue = false;
                            break;
                        }
                        afterStart = false;
                        continue;
                    }
                    if (xsid == 4125) {
                        if (!g(ofw, xsid, next, bookContext)) {
                            returnValue = false;
                            break;
                        }
                    } else if (xsid == 4116) {
                        if (!i(ofw, xsid, next, bookContext)) {
                            returnValue = false;
                            break;
                        }
                    } else {
                        if (xsid == 4149) {
                            afterStart = true;
                            continue;
                        }
                        // Apart from 4146 after 4149, other records inside the block are ignored.
                        if (!afterStart || xsid != 4146) {
                            afterStart = false;
                            continue;
                        }
                        if (!h(ofw, xsid, next, bookContext)) {
                            returnValue = false;
                            break;
                        }
                    }
                    afterStart = false;
                    continue;
                }
                if (bWM != null) {
                    bWM.f(next);
                }
            }
        }
        if (ofw.hasNext()) {
            result = returnValue;
        }
        return result;
    }

    /**
     * Reads one axis block. The axis type from AxisRecord decides two things: for types 0 and 2 an
     * area format after a line format of type 3 sets the data-area background, and a number format
     * index is handed to the chart at the end for type 0 or 1 only. Only the first line format
     * colour in the block is used.
     */
    private boolean g(l ofw, int sid, Record rec, q bookContext) {
        boolean result = false;
        short axisType;
        if (sid == 4125) {
            axisType = ((AxisRecord) rec).bAs();
        } else {
            axisType = 0;
        }
        // Guards against later line formats in the same block overwriting the first colour.
        boolean lineColorSet = false;
        short lineFormatType = 0;
        // -1 means no number format record was met, so nothing is handed on at the end.
        short numberFormatIndex = -1;
        int levels = 0;
        while (ofw.hasNext()) {
            int xsid = ofw.bxb();
            Record next = ofw.bwZ();
            a(next, bookContext);
            if (xsid == 10) {
                fjf = false;
                return result;
            }
            if (xsid == 4147) {
                levels++;
                continue;
            }
            if (xsid == 4148 && --levels <= 0) {
                break;
            }
            if (levels >= 1) {
                if (xsid == 4128) {
                    if (bWM != null) {
                        bWM.g(next);
                    }
                    continue;
                }
                if (xsid == 4127) {
                    if (bWM != null) {
                        bWM.h(next);
                    }
                    continue;
                }
                if (xsid == 4174) {
                    numberFormatIndex = ((NumberFormatIndexRecord) next).bDr();
                    continue;
                }
                if (xsid == 4129) {
                    lineFormatType = ((AxisLineFormatRecord) next).bAs();
                    continue;
                }
                if (xsid == 4103) {
                    if (!lineColorSet) {
                        SeriesLineFormatRecord lfr = (SeriesLineFormatRecord) next;
                        bWM.ik(lfr.bIB());
                        lineColorSet = true;
                    }
                    continue;
                }
                // background of the data area
                if (xsid == 4106 && lineFormatType == 3 && (axisType == 0 || axisType == 2)) {
                    // Only the colour of this area format is taken.
                    AreaFormatRecord afr = (AreaFormatRecord) next;
                    if (bWM != null) {
                        bWM.Kk(afr.bzC());
                    }
                }
            }
        }
        // The number format is applied only when input remains, e.g. an axis of type 1 with index
        // 14 passes 14 through Kj, while type 2 ignores the index.
        if (ofw.hasNext()) {
            if (bWM == null) {
                result = true;
            } else {
                if (numberFormatIndex >= 0) {
                    if (axisType == 0) {
                        bWM.Ki(numberFormatIndex);
                    } else if (axisType == 1) {
                        bWM.Kj(numberFormatIndex);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Passes the chart's bounds as left, top, right and bottom, with each raw value first put
     * through cr.HQ; right and bottom are start plus size, e.g. a converted left of 10 and width
     * of 100 give a right of 110.
     */
    private void a(Record rec) {
        if (rec != null && rec instanceof ChartRecord) {
            ChartRecord cr = (ChartRecord) rec;
            float left = cr.HQ(cr.getX());
            float top = cr.HQ(cr.getY());
            float right = cr.HQ(cr.getWidth()) + left;
            float bottom = cr.HQ(cr.getHeight()) + top;
            bWM.o(left, top, right, bottom);
        }
    }

    /**
     * Reads the block after a 4146 that follows a 4149: every record inside, including ones
     * without a meaning here, is passed to the chart, and an area format also sets the data-area
     * colour.
     */
    private boolean h(l ofw, int sid, Record rec, q bookContext) {
        boolean result = false;
        int levels = 0;
        while (ofw.hasNext()) {
            int xsid = ofw.bxb();
            Record next = ofw.bwZ();
            a(next, bookContext);
            if (xsid == 10) {
                fjf = false;
                return result;
            }
            if (xsid == 4147) {
                levels++;
                continue;
            }
            if (xsid == 4148 && --levels <= 0) {
                break;
            }
            if (levels >= 1) {
                bWM.k(next);
                if (xsid == 4106 && bWM != null) {
                    AreaFormatRecord afr = (AreaFormatRecord) next;
                    bWM.Kk(afr.bzC());
                }
            }
        }
        if (ofw.hasNext()) {
            result = true;
        }
        return result;
    }

    /**
     * Reads one chart-format block. The first type record seen fixes facetType, with subState
     * keeping later ones from replacing it, while fill and shadow flags are collected from flag
     * bytes. At the end the type, 3D flag, group index and flags are handed to the chart.
     */
    private boolean i(l ofw, int sid, Record rec, q bookContext) {
        // bXe counts these blocks per chart; any block after the first (bXe above 0) is reported
        // as type 7 instead of its own facetType.
        bXe++;
        int levels = 0;
        // 6 is kept when the block holds no type record.
        int facetType = 6;
        int from;
        boolean subState = false;
        boolean readShadow = false;
        boolean readFill = false;
        boolean is3d = false;
        // The chart group index comes from ChartFormatRecord when rec is one, else -1, and then
        // bXe is used in its place.
        if (rec != null && rec instanceof ChartFormatRecord) {
            from = ((ChartFormatRecord) rec).bBY();
        } else {
            from = -1;
        }
        while (ofw.hasNext()) {
            int xsid = ofw.bxb();
            Record next = ofw.bwZ();
            a(next, bookContext);
            if (xsid == 10) {
                fjf = false;
                return false;
            }
            if (xsid == 4147) {
                levels++;
                continue;
            }
            if (xsid == 4148 && --levels <= 0) {
                break;
            }
            if (levels >= 1) {
                switch (xsid) {
                    case 4117:
                        if (bWM != null) {
                            bWM.iO(true);
                        }
                        break;
                    case 4119: {
                        if (!subState) {
                            subState = true;
                            facetType = 4;
                        }
                        byte[] data = ((UnknownRecord) next).getData();
                        // Data byte 4 holds three flags here: bit 1 sets readFill, bit 2
                        // readShadow, and bit 0 clear forces facetType to 6 even after another
                        // record fixed it. E.g. 0x03 keeps type 4 and sets readFill; 0x04 gives
                        // type 6 and readShadow.
                        if ((data[4] & 2) != 0) {
                            readFill = true;
                        }
                        if ((data[4] & 1) == 0) {
                            facetType = 6;
                        }
                        if ((data[4] & 4) != 0) {
                            readShadow = true;
                        }
                        break;
                    }
                    case 4120: {
                        if (!subState) {
                            subState = true;
                            facetType = 0;
                        }
                        byte[] data = ((UnknownRecord) next).getData();
                        // For this record bit 0 of data byte 0 sets readFill and bit 1 sets
                        // readShadow.
                        if ((data[0] & 1) != 0) {
                            readFill = true;
                        }
                        if ((data[0] & 2) != 0) {
                            readShadow = true;
                        }
                        break;
                    }
                    case 4121:
                    case 4193:
                        if (!subState) {
                            subState = true;
                            facetType = 3;
                        }
                        break;
                    case 4122: {
                        if (!subState) {
                            subState = true;
                            facetType = 5;
                        }
                        byte[] data = ((UnknownRecord) next).getData();
                        if ((data[0] & 1) != 0) {
                            readFill = true;
                        }
                        if ((data[0] & 2) != 0) {
                            readShadow = true;
                        }
                        break;
                    }
                    case 4123:
                        if (!subState) {
                            subState = true;
                            facetType = 0;
                        }
                        break;
                    case 4124: {
                        if (!subState) {
                            subState = true;
                            facetType = 0;
                        }
                        byte[] data = ((UnknownRecord) next).getData();
                        short high = (short) ((short) data[1] << 8);
                        // The test holds only when byte 0 is 2 and byte 1 is 0, i.e. the
                        // little-endian value 2.
                        if ((short) (data[0] | high) == 2) {
                            readFill = true;
                        }
                        break;
                    }
                    // The text colour inside a format block is passed to the chart directly.
                    case 4133:
                        if (bWM != null) {
                            int color = ((TextRecord) next).bIB();
                            bWM.ia(color);
                        }
                        break;
                    case 4154:
                        is3d = true;
                        break;
                    case 4157:
                        if (!subState) {
                            subState = true;
                            facetType = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        boolean result;
        if (!ofw.hasNext()) {
            result = false;
        } else if (bWM == null) {
            result = true;
        } else {
            bWM.iN(is3d);
            // E.g. a second block with facetType 4 is still reported as 7, while its own facetType
            // still goes to gn for its group.
            if (bXe > 0) {
                bWM.dz((short) 7);
            } else {
                bWM.dz((short) facetType);
            }
            // Without an index from the record, the block's counter becomes its group index, so
            // the first block maps to group 0.
            if (from < 0) {
                bWM.Ky(bXe);
                from = bXe;
            } else {
                bWM.Ky(from);
            }
            // Type, fill and shadow flags and the current f() block index fjp are stored against
            // the group index from.
            bWM.gn(from, facetType);
            bWM.e(from, readFill, readShadow);
            bWM.go(from, fjp);
            bWM.iK(readFill);
            // The shadow flag is passed on only when fill is on.
            if (readFill) {
                bWM.iL(readShadow);
            }
            result = true;
        }
        return result;
    }

    /**
     * Reads a text block. Every record in it, from the opening one to the closing END, is passed
     * to the chart through bWM.l. It keeps the latest non-null series text, the ObjectLinkRecord
     * link type and any area fill colour, then uses the link type to route them: 1 is the chart
     * title with its fill, while 2 and 3 go to two other chart texts; other values are ignored.
     */
    private boolean a(l ofw, int initId, Record rec, int color, q bookContext) {
        boolean result = false;
        String dText = null;
        bWM.bPF();
        bWM.l(rec);
        boolean gotColor = false;
        int fillColor = 0;
        int levels = 0;
        short textType = 0;
        while (ofw.hasNext()) {
            int xsid = ofw.bxb();
            Record next = ofw.bwZ();
            a(next, bookContext);
            if (xsid == 10) {
                fjf = false;
                return result;
            }
            if (xsid == 4147) {
                levels++;
                bWM.l(next);
                continue;
            }
            if (xsid == 4148 && --levels <= 0) {
                bWM.l(next);
                break;
            }
            if (levels >= 1) {
                bWM.l(next);
                if (xsid == 4109) {
                    SeriesTextRecord str = (SeriesTextRecord) next;
                    // A later SeriesTextRecord with null text does not erase earlier text.
                    dText = str.getText() != null ? str.getText() : dText;
                    continue;
                }
                if (xsid == 4135) {
                    textType = ((ObjectLinkRecord) next).bGN();
                    continue;
                }
                if (xsid == 4106) {
                    fillColor = ((AreaFormatRecord) next).bzC();
                    gotColor = true;
                }
            }
        }
        // The link type is passed on even when the block ended early.
        bWM.Kq(textType);
        if (ofw.hasNext()) {
            if (bWM == null) {
                result = true;
            } else {
                switch (textType) {
                    case 1:
                        // chart title
                        bWM.gS(dText);
                        // color is the TextRecord colour from the caller; the fill is applied only
                        // when an area format was met.
                        bWM.Km(color);
                        if (gotColor) {
                            bWM.Kn(fillColor);
                        }
                        break;
                    case 2:
                        bWM.gU(dText);
                        bWM.ia(color);
                        break;
                    case 3:
                        bWM.gT(dText);
                        bWM.ia(color);
                        break;
                    default:
                        break;
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds an empty worksheet, or an empty chart sheet when dedicated is true.
     */
    public static n gE(boolean dedicated) {
        return new n(dedicated);
    }

    /**
     * Resets aDi to the minimum for a chart sheet: BOF of type 32, PROTECT, a new default WINDOW2
     * and EOF. Fields such as fiX, fiY and fiW keep their old objects even though their records
     * leave the list.
     */
    public void bxk() {
        aDi.clear();
        aDi.add(ap((short) 32));
        ProtectRecord protect = new ProtectRecord();
        aDi.add(protect);
        aDi.add(fiT = bxK());
        aDi.add(EOFRecord.fmZ);
    }

    public RowRecordsAggregate bxl() {
        return fiY;
    }

    private MergedCellsTable bxm() {
        return fiV;
    }

    /**
     * Hands the cell and row to the row aggregate.
     */
    public void a(w cell, int row) {
        bxl().b(cell, row);
    }

    /**
     * Checks that neither range is reversed, e.g. rows 5 to 3 throws, then passes the region to
     * the merged table and returns bLk() - 1 read afterwards, e.g. 3 when the table then reports
     * 4.
     */
    public int F(int rowFrom, int colFrom, int rowTo, int colTo) {
        if (rowTo < rowFrom) {
            throw new IllegalArgumentException("The 'to' row (" + rowTo + ") must not be less than the 'from' row ("
                    + rowFrom + ")");
        }
        if (colTo < colFrom) {
            throw new IllegalArgumentException("The 'to' col (" + colTo + ") must not be less than the 'from' col ("
                    + colFrom + ")");
        }
        MergedCellsTable mct = bxm();
        mct.I(rowFrom, colFrom, rowTo, colTo);
        return mct.bLk() - 1;
    }

    public void GL(int index) {
        MergedCellsTable mct = bxm();
        // Only an index below the count is removed; no lower bound is checked.
        if (index < mct.bLk()) {
            mct.remove(index);
        }
    }

    /**
     * null for a negative index or one at or past the count.
     */
    public org.apache.poi.hssf.b.b GM(int index) {
        org.apache.poi.hssf.b.b range = null;
        if (index >= 0) {
            MergedCellsTable mct = bxm();
            if (index < mct.bLk()) {
                range = mct.Jf(index);
            }
        }
        return range;
    }

    public int bxn() {
        return bxm().bLk();
    }

    /**
     * Writes every entry of aDi and returns the bytes written; the chart-sheet branch of the
     * progress writer uses it. Charts go before the entry whose index GU gave them, or before
     * WINDOW2 when GU gave a negative value, and several charts may share one position. Drawing
     * containers are written by a DrawingWriter that knows the sheet's controller.
     */
    public int a(at boss, OutputStream out, int baseOffset, byte[] buffer, TempFileManager tempFileManager)
            throws IOException {
        int written = 0;
        int size = aDi.size();
        // Objects created while writing charts are numbered from byN + 1, above every id read from
        // the file.
        XlsExporter.objectCounter = byN + 1;
        int numCharts = 0;
        int insertChartsAt = -1;
        if (fiH != null) {
            numCharts = fiH.size();
            // The position for the first chart; each later chart gets its own from GU once the
            // previous one is written.
            insertChartsAt = GU(0);
        }
        DrawingWriter writer = null;
        ShapeController manager = Ub();
        int dgId = boss.bSZ();
        // No DrawingWriter exists without a controller, and then MSODrawingRecords are skipped
        // entirely.
        if (manager != null) {
            writer = new DrawingWriter();
            writer.addShape(manager, this);
            boss.bTa();
        }
        // True after a drawing whose last shape reports isLocked, or an OBJ with bGK set; while it
        // holds, each TextObjectRecord gets an empty drawing written before it, until a record
        // that is neither OBJ nor CONTINUE ends it.
        boolean grouping = false;
        boolean first = true;
        q bookContext = boss.bSH();
        int chartCounter = 0;
        for (int index = 0; index < size; index++) {
            RecordBase rb = aDi.get(index);
            if (numCharts > 0) {
                // The while lets several charts land before the same record, e.g. if GU gives 12
                // for charts 0 and 1 both are written before entry 12.
                while (chartCounter >= 0 && chartCounter < numCharts
                        && (insertChartsAt == index || insertChartsAt < 0 && rb instanceof WindowTwoRecord)) {
                    org.apache.poi.hssf.usermodel.l chart = fiH.get(chartCounter);
                    if (chart != null) {
                        written += ChartBiffWriter.writeChart(this, chartCounter, numCharts, boss, chart, out, buffer,
                                UH(), tempFileManager, writer, manager, dgId, first);
                        first = false;
                    }
                    chartCounter++;
                    if (chartCounter < numCharts) {
                        insertChartsAt = GU(chartCounter);
                    } else {
                        // -1 stops the chart loop for the rest of the records.
                        chartCounter = -1;
                    }
                }
            }
            if (grouping) {
                if (rb instanceof TextObjectRecord && writer != null) {
                    written += writer.writeEmptyDrawing(out);
                }
                if (!(rb instanceof ObjRecord) && !(rb instanceof ContinueRecord)) {
                    grouping = false;
                }
            }
            // Aggregates write themselves and get the absolute offset, i.e. baseOffset plus what
            // was written so far.
            if (rb instanceof RecordAggregate) {
                written += ((RecordAggregate) rb).b(out, baseOffset + written, buffer, bookContext);
            } else if (rb instanceof MSODrawingRecord) {
                if (writer != null) {
                    ArrayList<DrawingObject> shapes = ((MSODrawingRecord) rb).bGf();
                    if (shapes != null) {
                        written = writer.writeDrawingContainer(out, boss.bSY(), manager, shapes, (short) dgId, first)
                                + written;
                        first = false;
                        int count = shapes.size();
                        if (count > 0) {
                            DrawingObject last = shapes.get(count - 1);
                            // An empty shape list resets grouping, while a last shape that is null
                            // or not locked leaves it as it was.
                            if (last != null && last.isLocked()) {
                                grouping = true;
                            }
                        } else {
                            grouping = false;
                        }
                    }
                }
            } else if (rb instanceof ObjRecord) {
                // An OBJ with bGK set starts grouping for the records after it.
                int len = rb.a(0, buffer, bookContext);
                out.write(buffer, 0, len);
                written += len;
                if (((ObjRecord) rb).bGK()) {
                    grouping = true;
                }
            } else {
                int len = rb.a(0, buffer, boss.bSH());
                out.write(buffer, 0, len);
                written += len;
            }
        }
        return written;
    }

    /**
     * Writes the sheet and reports progress. Each sheet owns range = 6000 / sheetsCount hundredths
     * of progress, starting at range * multiplier / 100 + 40; e.g. with 3 sheets and multiplier 1,
     * range is 2000, progress starts at 60 and ends at 80. Any Throwable, checked or not, is
     * rethrown unchanged.
     */
    public int a(at boss, OutputStream out, int baseOffset, byte[] buffer, XlsExporter exporter, int multiplier,
            int sheetsCount, TempFileManager tempFileManager) {
        try {
            int range = 6000 / sheetsCount;
            int lastProgress = 0;
            int startValue = range * multiplier / 100 + 40;
            int result;
            // Chart sheets take the plain writer and report only the final progress value.
            if (UH()) {
                result = a(boss, out, baseOffset, buffer, tempFileManager);
                exporter.updateProgress((multiplier + 1) * range / 100 + 40);
            } else {
                // Set once the merged cells table has been written from aDi, so the fallback after
                // the loop does not write it twice.
                boolean merged = false;
                int size = aDi.size();
                XlsExporter.objectCounter = byN + 1;
                int numCharts = 0;
                int insertChartsAt = -1;
                int chartCounter = 0;
                if (fiH != null) {
                    numCharts = fiH.size();
                    insertChartsAt = GU(0);
                }
                DrawingWriter writer = null;
                ShapeController manager = Ub();
                int dgId = boss.bSZ();
                if (manager != null) {
                    writer = new DrawingWriter();
                    writer.addShape(manager, this);
                    boss.bTa();
                }
                boolean grouping = false;
                boolean first = true;
                // conditional formats and hyperlinks go here
                int insertIndex = k.Q(aDi);
                q bookContext = boss.bSH();
                int written = 0;
                // The last entry, normally EOF, is held back so the merged cells fallback and late
                // conditional formats and hyperlinks can still go in front of it.
                for (int index = 0; index < size - 1; index++) {
                    // Conditional formats come first, then hyperlinks, both before the entry at
                    // insertIndex.
                    if (index == insertIndex) {
                        written = written + a(out, baseOffset, buffer, boss) + b(out, baseOffset, buffer, boss);
                    }
                    RecordBase rb = aDi.get(index);
                    if (numCharts > 0) {
                        while (chartCounter >= 0 && chartCounter < numCharts
                                && (insertChartsAt == index || insertChartsAt < 0 && rb instanceof WindowTwoRecord)) {
                            org.apache.poi.hssf.usermodel.l chart = fiH.get(chartCounter);
                            if (chart != null) {
                                written += ChartBiffWriter.writeChart(this, chartCounter, numCharts, boss, chart, out,
                                        buffer, UH(), tempFileManager, writer, manager, dgId, first);
                                first = false;
                            }
                            chartCounter++;
                            if (chartCounter < numCharts) {
                                insertChartsAt = GU(chartCounter);
                            } else {
                                chartCounter = -1;
                            }
                        }
                    }
                    if (grouping) {
                        if (rb instanceof TextObjectRecord && writer != null) {
                            written += writer.writeEmptyDrawing(out);
                        }
                        if (!(rb instanceof ObjRecord) && !(rb instanceof ContinueRecord)) {
                            grouping = false;
                        }
                    }
                    // The table is written through fiV, so the merged regions edited through F and
                    // GL are what gets written.
                    if (rb instanceof MergedCellsTable) {
                        merged = true;
                        written += fiV.b(out, baseOffset, buffer, bookContext);
                    } else if (rb instanceof RecordAggregate) {
                        written += ((RecordAggregate) rb).b(out, baseOffset + written, buffer, bookContext);
                    } else if (rb instanceof MSODrawingRecord) {
                        if (writer != null) {
                            ArrayList<DrawingObject> shapes = ((MSODrawingRecord) rb).bGf();
                            if (shapes != null) {
                                written = writer.writeDrawingContainer(out, boss.bSY(), manager, shapes, (short) dgId,
                                        first) + written;
                                first = false;
                                int count = shapes.size();
                                if (count > 0) {
                                    DrawingObject last = shapes.get(count - 1);
                                    if (last != null && last.isLocked()) {
                                        grouping = true;
                                    }
                                } else {
                                    grouping = false;
                                }
                            }
                        }
                    } else if (rb instanceof ObjRecord) {
                        int len = rb.a(0, buffer, bookContext);
                        out.write(buffer, 0, len);
                        written += len;
                        if (((ObjRecord) rb).bGK()) {
                            grouping = true;
                        }
                    } else if (rb instanceof DrawingGroupRecord) {
                        // Nothing is written for such a record.
                        assert false;
                    } else if (rb instanceof DimensionsRecord) {
                        // filters are written before the dimensions
                        int withFilters = written + a(out, baseOffset, buffer, bookContext);
                        int len = rb.a(0, buffer, bookContext);
                        out.write(buffer, 0, len);
                        written = withFilters + len;
                    } else {
                        int len = rb.a(0, buffer, bookContext);
                        out.write(buffer, 0, len);
                        written += len;
                    }
                    // Progress is updated every 50 entries, e.g. entry 500 of 1000 with range 2000
                    // adds 500 * 2000 / 100000 = 10 to a start of 60.
                    if (index - lastProgress >= 50) {
                        exporter.updateProgress(index * range / (size * 100) + startValue);
                        lastProgress = index;
                    }
                }
                // When aDi had no merged cells table, the regions are written here, just before
                // the last entry.
                if (!merged) {
                    written += fiV.b(out, baseOffset, buffer, bookContext);
                }
                // When the insert index is the last entry, conditional formats and hyperlinks go
                // right before it, since the loop stopped one short.
                if (insertIndex > 0 && size - 1 == insertIndex) {
                    written = written + a(out, baseOffset, buffer, boss) + b(out, baseOffset, buffer, boss);
                }
                RecordBase last = aDi.get(size - 1);
                if (last instanceof RecordAggregate) {
                    result = ((RecordAggregate) last).b(out, baseOffset + written, buffer, bookContext) + written;
                } else {
                    int len = last.a(0, buffer, bookContext);
                    out.write(buffer, 0, len);
                    result = len + written;
                }
                exporter.updateProgress((multiplier + 1) * range / 100 + 40);
            }
            return result;
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Widens the column bounds for the new cell, then hands it to the row aggregate. When the
     * column is past bDd(), column + 1 goes to bl, e.g. column 10 against 5 passes 11; a column
     * below bDc() goes to bk. The row bounds are not changed here.
     */
    public void a(int row, CellValueRecordInterface col) {
        if (dwm.Mf(1)) {
            dwm.f(1, "add value record  row" + row);
        }
        DimensionsRecord dims = this.fiX;
        if (col.bBd() > dims.bDd()) {
            dims.bl((short) (col.bBd() + 1));
        }
        if (col.bBd() < dims.bDc()) {
            dims.bk(col.bBd());
        }
        fiY.b(col);
    }

    public void b(int row, CellValueRecordInterface col) {
        dwm.a(1, "remove value record row %", new int[]{row});
        // The dimensions are left as they are, even if this was the outermost cell.
        fiY.c(col);
    }

    public void a(CellValueRecordInterface newValue) {
        if (dwm.Mf(1)) {
            dwm.f(1, "replaceValueRecord ");
        }
        // Removing first and then adding the same record goes through the aggregate's usual insert
        // path.
        fiY.c(newValue);
        fiY.b(newValue);
    }

    public void a(CellValueRecordInterface oldValue, CellValueRecordInterface newValue) {
        if (dwm.Mf(1)) {
            dwm.f(1, "replaceValueRecord ");
        }
        fiY.c(oldValue);
        fiY.b(newValue);
    }

    public void a(RowRecord row) {
        if (dwm.Mf(1)) {
            dwm.f(1, "addRow ");
        }
        DimensionsRecord dims = this.fiX;
        // When the row index reaches bDb(), row + 1 goes to If, e.g. row 20 against 10 passes 21;
        // a row below bDa() goes to Ie.
        if (row.bIa() >= dims.bDb()) {
            dims.If(row.bIa() + 1);
        }
        if (row.bIa() < dims.bDa()) {
            dims.Ie(row.bIa());
        }
        // An existing RowRecord with the same index is handed to fiY.b before the new one goes to
        // fiY.c.
        RowRecord existingRow = fiY.GN(row.bIa());
        if (existingRow != null) {
            fiY.b(existingRow);
        }
        fiY.c(row);
        if (dwm.Mf(1)) {
            dwm.f(1, "exit addRow");
        }
    }

    public void b(RowRecord row) {
        fiY.b(row);
    }

    public CellValueRecordInterface[] bxo() {
        return fiY.bxo();
    }

    /**
     * Each call returns the next row from an iterator made on the first call; once it runs out,
     * null is returned for good.
     */
    public RowRecord bxp() {
        if (fja == null) {
            fja = fiY.bLx();
        }
        return !fja.hasNext() ? null : fja.next();
    }

    public RowRecord GN(int rowIndex) {
        return fiY.GN(rowIndex);
    }

    /**
     * Row height in points: heights are stored in twentieths of a point, so 300 gives 15 and the
     * default 255 gives 12 through integer division. A row whose bIf() is true counts as 0, and a
     * row that does not exist uses the default height.
     */
    public int GO(int rowIndex) {
        RowRecord row = GN(rowIndex);
        return (row != null ? row.bIf() ? (short) 0 : row.bIb() : bxF()) / 20;
    }

    /**
     * type is 16 for worksheets and 32 for chart sheets in the callers; the other fields are fixed
     * values.
     */
    static BOFRecord ap(short type) {
        BOFRecord bof = new BOFRecord();
        bof.aJ((short) 1536);
        bof.aK(type);
        bof.aL((short) 3515);
        bof.aM((short) 1996);
        bof.HJ(193);
        bof.HK(6);
        return bof;
    }

    private static CalcModeRecord bxq() {
        CalcModeRecord calcMode = new CalcModeRecord();
        calcMode.aU((short) 1);
        return calcMode;
    }

    private static CalcCountRecord bxr() {
        CalcCountRecord calcCount = new CalcCountRecord();
        calcCount.aT((short) 100);
        return calcCount;
    }

    private static RefModeRecord bxs() {
        RefModeRecord refMode = new RefModeRecord();
        refMode.cC((short) 1);
        return refMode;
    }

    private static IterationRecord bxt() {
        IterationRecord iteration = new IterationRecord();
        iteration.hw(false);
        return iteration;
    }

    private static DeltaRecord bxu() {
        DeltaRecord delta = new DeltaRecord();
        delta.G(0.001);
        return delta;
    }

    private static SaveRecalcRecord bxv() {
        SaveRecalcRecord saveRecalc = new SaveRecalcRecord();
        saveRecalc.hO(true);
        return saveRecalc;
    }

    private static PrintHeadersRecord bxw() {
        PrintHeadersRecord printHeaders = new PrintHeadersRecord();
        printHeaders.hH(false);
        return printHeaders;
    }

    /**
     * Grid lines are not printed by default.
     */
    private static PrintGridlinesRecord bxx() {
        PrintGridlinesRecord printGridlines = new PrintGridlinesRecord();
        printGridlines.hG(false);
        return printGridlines;
    }

    private static GridsetRecord bxy() {
        GridsetRecord gridset = new GridsetRecord();
        gridset.hu(true);
        return gridset;
    }

    private static GutsRecord bxz() {
        GutsRecord guts = new GutsRecord();
        guts.bZ((short) 0);
        guts.ca((short) 0);
        guts.cb((short) 0);
        guts.cc((short) 0);
        return guts;
    }

    /**
     * Default row height 255 with flags 0; GO reports it as 12 points.
     */
    private static DefaultRowHeightRecord bxA() {
        DefaultRowHeightRecord rowHeight = new DefaultRowHeightRecord();
        rowHeight.bi((short) 0);
        rowHeight.bj((short) 255);
        return rowHeight;
    }

    /**
     * The two option bytes are fixed values copied into every new worksheet.
     */
    private static WSBoolRecord bxB() {
        WSBoolRecord wsBool = new WSBoolRecord();
        wsBool.ai((byte) 4);
        wsBool.aj((byte) -63);
        return wsBool;
    }

    /**
     * Default width 8; bxE and k turn it into 8 * 256 = 2048 in 1/256-character units.
     */
    private static DefaultColWidthRecord bxC() {
        DefaultColWidthRecord colWidth = new DefaultColWidthRecord();
        colWidth.Id(8);
        return colWidth;
    }

    /**
     * Default column width as stored, e.g. 8.
     */
    public int bxD() {
        return fiM.bCR();
    }

    /**
     * Default width in 1/256 of a character, e.g. 8 gives 2048.
     */
    public int bxE() {
        return fiM.bCR() * 256;
    }

    /**
     * Creates a print grid lines record when the sheet has none, inserting it before the first
     * record with sid 10, then applies show.
     */
    public void gF(boolean show) {
        if (fiJ == null) {
            fiJ = bxx();
            int pos = an((short) 10);
            aDi.add(pos, fiJ);
        }
        fiJ.hG(show);
    }

    /**
     * Sets the default row height in twentieths of a point, e.g. 300 for 15 points.
     */
    public void aq(short height) {
        fiN.bj(height);
    }

    public short bxF() {
        return fiN.bCW();
    }

    // Column width in 1/256 of a character, cached for the first columns.
    public int k(int column, boolean hiddenAsZero) {
        // Only the first 256 columns (the length of fjn) are cached; wider columns are looked up
        // each time.
        int width;
        boolean cached;
        if (column < fjn.length) {
            width = fjn[column];
            cached = true;
        } else {
            width = -1;
            cached = false;
        }
        // -1 in the cache means "not yet known", as set by bxH.
        if (width < 0) {
            ColumnInfoRecord ci = fiW.Jd(column);
            if (ci != null) {
                // Columns whose bCg() is true are never cached, so the result follows hiddenAsZero
                // on every call instead of keeping whichever answer came first.
                cached = cached && !ci.bCg();
                if (hiddenAsZero && ci.bCg()) {
                    if (cached) {
                        fjn[column] = 0;
                    }
                    width = 0;
                } else {
                    width = ci.getColumnWidth();
                    if (cached) {
                        fjn[column] = width;
                    }
                }
            } else {
                // Columns without their own info use the default, e.g. 8 * 256 = 2048.
                width = fiM.bCR() * 256;
                if (cached) {
                    fjn[column] = width;
                }
            }
        }
        return width;
    }

    public int bxG() {
        return fiW.bLe();
    }

    /**
     * Marks every cached width unknown; each width or column-info change calls it so k reads fiW
     * again.
     */
    public void bxH() {
        int length = fjn.length;
        for (int i = 0; i < length; i++) {
            fjn[i] = -1;
        }
    }

    /**
     * bCf() of the column's info record, or -1 when the column has none.
     */
    public int GP(int column) {
        ColumnInfoRecord ci = fiW.Jd(column);
        return ci != null ? ci.bCf() : -1;
    }

    /**
     * 0 when there is no column aggregate.
     */
    public int bxI() {
        return fiW != null ? fiW.getNumColumns() : 0;
    }

    public ColumnInfoRecord.a GQ(int index) {
        return fiW != null ? fiW.Jb(index) : null;
    }

    public ColumnInfoRecord GR(int index) {
        return fiW != null ? fiW.Ja(index) : null;
    }

    /**
     * Like GP, but a column without info gives 15 and the result is cast to short.
     */
    public short ar(short column) {
        ColumnInfoRecord ci = fiW.Jd(column);
        return ci != null ? (short) ci.bCf() : (short) 15;
    }

    /**
     * Sets the width and, when unhide is true, also passes hidden = false; the width cache is
     * reset here and again inside a(...).
     */
    public void u(int column, int width, boolean unhide) {
        bxH();
        if (!unhide) {
            a(column, null, Integer.valueOf(width), null, null, null);
        } else {
            a(column, null, Integer.valueOf(width), null, Boolean.valueOf(false), null);
        }
    }

    /**
     * false when the column has no info record.
     */
    public boolean jQ(int column) {
        ColumnInfoRecord ci = fiW.Jd(column);
        return ci == null ? false : ci.bCg();
    }

    public void Z(int column, boolean hidden) {
        a(column, null, null, null, Boolean.valueOf(hidden), null);
    }

    /**
     * Hands the nullable settings to fiW and then clears the width cache so k reads the new
     * values.
     */
    public void a(int column, Short xfIndex, Integer width, Integer level, Boolean hidden, Boolean collapsed) {
        fiW.a(column, xfIndex, width, level, hidden, collapsed);
        bxH();
    }

    /**
     * Adds one column info range after checking it. An end above 255 is clamped to 255, and a
     * range with a negative or reversed start is dropped without notice. For an accepted range, an
     * end past bDd() passes end + 1 to bl, e.g. columns 250 to 300 clamp to 255 and pass 256.
     */
    public void a(int col, int toCol, org.apache.poi.hssf.usermodel.k style, int width, boolean hidden) {
        ColumnInfoRecord ci = new ColumnInfoRecord();
        ci.HR(col);
        ci.HS(toCol);
        // -1 means the width is not set
        if (width >= 0) {
            // A negative width leaves the record's own width in place.
            ci.setColumnWidth(width);
        }
        if (style != null) {
            ci.HT(style.bIA());
        }
        if (hidden) {
            ci.ch(hidden);
        }
        if (ci.bCe() > 255) {
            ci.HS(255);
        }
        if (ci.bCd() <= 255 && ci.bCe() >= 0 && ci.bCd() >= 0 && ci.bCd() <= ci.bCe()) {
            DimensionsRecord dims = this.fiX;
            if (ci.bCe() > dims.bDd()) {
                dims.bl((short) (ci.bCe() + 1));
            }
            if (ci.bCd() < dims.bDc()) {
                dims.bk((short) ci.bCd());
            }
            fiW.g(ci);
        }
    }

    /**
     * Unlike the method above, this adds the range without range checks and without widening the
     * dimensions.
     */
    public void G(int col, int toCol, int style, int width) {
        ColumnInfoRecord ci = new ColumnInfoRecord();
        ci.HR(col);
        ci.HS(toCol);
        if (width >= 0) {
            ci.setColumnWidth(width);
        }
        ci.HT(style);
        fiW.g(ci);
    }

    /**
     * Default bounds for an empty sheet: rows 0 to 1 and columns 0 to 1.
     */
    private static DimensionsRecord bxJ() {
        DimensionsRecord dims = new DimensionsRecord();
        dims.bk((short) 0);
        dims.If(1);
        dims.Ie(0);
        dims.bl((short) 1);
        return dims;
    }

    /**
     * The option word 1718 and the other values are fixed defaults copied into every new WINDOW2.
     */
    private static WindowTwoRecord bxK() {
        WindowTwoRecord window = new WindowTwoRecord();
        window.V((short) 1718);
        window.as((short) 0);
        window.at((short) 0);
        window.IZ(64);
        window.db((short) 0);
        window.dc((short) 0);
        return window;
    }

    private static SelectionRecord bxL() {
        return new SelectionRecord(0, 0);
    }

    /**
     * 0 when the sheet has no WINDOW2.
     */
    public short bxM() {
        return fiT == null ? (short) 0 : fiT.bxM();
    }

    public void as(short flags) {
        if (fiT != null) {
            fiT.as(flags);
        }
    }

    public void at(short mode) {
        if (fiT != null) {
            fiT.at(mode);
        }
    }

    public short bxN() {
        return fiT == null ? (short) 0 : fiT.bxN();
    }

    /**
     * The live list: callers that change it change what is written.
     */
    public List<RecordBase> bxO() {
        return aDi;
    }

    /**
     * First Record with the sid, or null; an only returns indexes of Record entries, so the cast
     * holds.
     */
    public Record au(short sid) {
        int index = an(sid);
        return index < 0 ? null : (Record) aDi.get(index);
    }

    // Index of the first record with the given sid, or -1.
    public int an(short sid) {
        // Aggregates are skipped, so sids held inside aggregates are never found.
        int size = aDi.size();
        for (int i = 0; i < size; i++) {
            Object rb = aDi.get(i);
            if (rb instanceof Record && ((Record) rb).bzs() == sid) {
                return i;
            }
        }
        return -1;
    }

    // Index of the last record with the given sid, or -1.
    public int av(short sid) {
        // Scans the whole list, so the last match wins.
        int size = aDi.size();
        int pos = -1;
        for (int i = 0; i < size; i++) {
            Object rb = aDi.get(i);
            if (rb instanceof Record && ((Record) rb).bzs() == sid) {
                pos = i;
            }
        }
        return pos;
    }

    /**
     * Index of the last row aggregate in aDi, or -1.
     */
    private int bxP() {
        int size = aDi.size();
        int pos = -1;
        for (int i = 0; i < size; i++) {
            if (aDi.get(i) instanceof RowRecordsAggregate) {
                pos = i;
            }
        }
        return pos;
    }

    /**
     * Index just after the rows; without a row aggregate, just after the first DIMENSIONS; -1 when
     * neither exists.
     */
    public int bxQ() {
        int index = bxP();
        if (index < 0) {
            index = an((short) 512);
            if (index < 0) {
                return -1;
            }
        }
        index++;
        return index;
    }

    // Returns the MSODrawingRecord at the index together with the OBJ and CONTINUE records following it.
    public ArrayList<Record> GS(int at) {
        // Collects a drawing and the OBJ and CONTINUE records right after it; null for an index
        // out of range, an entry that is not a drawing, or any failure while reading.
        ArrayList<Record> result;
        if (at < 0) {
            result = null;
        } else {
            result = null;
            try {
                if (at >= aDi.size()) {
                    result = null;
                } else {
                    ArrayList<Record> found = new ArrayList<>();
                    RecordBase rb = aDi.get(at);
                    if (rb instanceof MSODrawingRecord) {
                        found.add((Record) rb);
                        for (int i = at + 1; i >= 0; i++) {
                            RecordBase following = aDi.get(i);
                            if (!(following instanceof ObjRecord) && !(following instanceof ContinueRecord)) {
                                break;
                            }
                            found.add((Record) following);
                        }
                        return found.size() > 0 ? found : null;
                    }
                    result = null;
                }
            } catch (Throwable t) {
            }
        }
        return result;
    }

    /**
     * Removes a drawing and the OBJ/CONTINUE run after it; the loop keeps reading at the same
     * index because each removal moves the next record into it.
     */
    public void GT(int at) {
        if (at >= 0 && at < aDi.size() && aDi.get(at) instanceof MSODrawingRecord) {
            aDi.remove(at);
            while (at < aDi.size()) {
                RecordBase rb = aDi.get(at);
                if (!(rb instanceof ObjRecord) && !(rb instanceof ContinueRecord)) {
                    return;
                }
                aDi.remove(at);
            }
        }
    }

    /**
     * Searches back from the last sid 236 record for the drawing that holds shape, then removes it
     * and every following drawing, OBJ or CONTINUE record, e.g. entries 40 to 43 when 44 is
     * something else. Nothing happens when no drawing holds the shape.
     */
    public void p(DrawingObject shape) {
        int index;
        for (index = av((short) 236); index >= 0; index--) {
            RecordBase rb = aDi.get(index);
            if (rb instanceof MSODrawingRecord && ((MSODrawingRecord) rb).s(shape)) {
                break;
            }
        }
        if (index >= 0) {
            while (index < aDi.size()) {
                RecordBase rb = aDi.get(index);
                if (!(rb instanceof MSODrawingRecord) && !(rb instanceof ObjRecord)
                        && !(rb instanceof ContinueRecord)) {
                    return;
                }
                aDi.remove(index);
            }
        }
    }

    // Determines where new shapes should be inserted.
    public int bxR() {
        // With a controller and drawings, the search walks back from the last drawing while
        // drawings report bGg(), remembering the earliest such one. At the first drawing that does
        // not, the insert point is after its OBJ/CONTINUE run, or right after it when that run
        // reaches the end. When every drawing reported bGg(), the earliest one's index is used.
        int index = -1;
        try {
            if (fjr != null) {
                int last = av((short) 236);
                if (last >= 0) {
                    int grouped = -1;
                    while (last >= 0) {
                        RecordBase rb = aDi.get(last);
                        if (rb instanceof MSODrawingRecord) {
                            if (!((MSODrawingRecord) rb).bGg()) {
                                break;
                            }
                            grouped = last;
                        }
                        last--;
                    }
                    if (last < 0) {
                        index = grouped;
                    } else {
                        int size = aDi.size();
                        int start = last + 1;
                        index = start;
                        try {
                            while (index < size) {
                                RecordBase rb = aDi.get(index);
                                if (!(rb instanceof ObjRecord) && !(rb instanceof ContinueRecord)) {
                                    break;
                                }
                                index++;
                            }
                            // A run that reaches the end of the list falls back to just after the
                            // drawing.
                            if (index >= size) {
                                index = start;
                            }
                        } catch (Throwable t) {
                            return start;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            return -1;
        }
        // Without a usable index (no controller, no drawings, or 0), new shapes go after the rows,
        // or after the last DBCELL or DIMENSIONS before the last WINDOW2, or at WINDOW2 itself.
        if (index <= 0) {
            // no drawing yet: insert after the rows
            int rowsIndex;
            try {
                rowsIndex = bxP();
                if (rowsIndex >= 0) {
                    return rowsIndex + 1;
                }
            } catch (Throwable t) {
                return index;
            }
            int windowIndex;
            try {
                windowIndex = av((short) 574);
            } catch (Throwable t) {
                return rowsIndex;
            }
            try {
                for (int i = windowIndex - 1; i >= 0; i--) {
                    RecordBase rb = aDi.get(i);
                    if (rb instanceof DBCellRecord) {
                        return i + 1;
                    }
                    if (rb instanceof DimensionsRecord) {
                        return i + 1;
                    }
                }
            } catch (Throwable t) {
                return windowIndex;
            }
            return windowIndex;
        }
        return index;
    }

    // Determines where the chart with the given index is written.
    private int GU(int at) {
        // Finds the index before which chart at is written. With a controller, a chart whose shape
        // is known goes after its drawing's OBJ/CONTINUE run, e.g. drawing at 40, OBJ at 41 and
        // another record at 42 give 42. A chart without a shape goes at the first drawing; a
        // failed match or a run that reaches the end goes after the rows.
        int index = -1;
        search: {
            int afterRows;
            try {
                // Without a controller the search is skipped and the fallback at the end decides.
                if (fjr == null) {
                    index = -1;
                    break search;
                }
                afterRows = bxP() + 1;
            } catch (Throwable t) {
                return index;
            }
            try {
                if (bxj() > 0) {
                    org.apache.poi.hssf.usermodel.l chart = GK(at);
                    if (chart != null) {
                        DrawingObject shape = fjr.findElementForChart(chart);
                        index = an((short) 236);
                        if (index >= 0) {
                            if (shape == null) {
                                // A chart sheet chart with no bPD() also falls back to the WINDOW2
                                // rule.
                                if (UH() && chart.bPD() == null) {
                                    index = -1;
                                }
                            } else {
                                int size = aDi.size();
                                boolean found = false;
                                for (; index < size; index++) {
                                    RecordBase rb = aDi.get(index);
                                    if (found) {
                                        if (!(rb instanceof ObjRecord) && !(rb instanceof ContinueRecord)) {
                                            break search;
                                        }
                                    } else if (rb instanceof MSODrawingRecord && ((MSODrawingRecord) rb).s(shape)) {
                                        found = true;
                                    }
                                }
                                index = afterRows;
                            }
                        } else {
                            index = afterRows;
                        }
                    } else {
                        index = afterRows;
                    }
                } else {
                    index = afterRows;
                }
            } catch (Throwable t) {
                return afterRows;
            }
        }
        // Fallback: just after the last EOF, DBCELL or DIMENSIONS before the last WINDOW2, or
        // WINDOW2 itself; with no WINDOW2 this yields -1, which makes the writers place charts
        // before a WindowTwoRecord entry.
        if (index <= 0) {
            try {
                index = av((short) 574);
                for (int i = index - 1; i >= 0; i--) {
                    RecordBase rb = aDi.get(i);
                    if (rb instanceof EOFRecord) {
                        return i + 1;
                    }
                    if (rb instanceof DBCellRecord) {
                        return i + 1;
                    }
                    if (rb instanceof DimensionsRecord) {
                        return i + 1;
                    }
                }
                return index;
            } catch (Throwable t) {
                // keep the index found so far
            }
        }
        return index;
    }

    public WindowTwoRecord bxS() {
        return fiT;
    }

    /**
     * Replaces the pane: any PANE record (sid 65) is removed, a new one is inserted right after
     * the last WINDOW2, two WINDOW2 flags are set, and the cached pane info is cleared. Row 0
     * forces the top value to 0 and passes 1 to ct; split 0 forces left to 0 and passes 2;
     * otherwise 0 is passed. pane.bGZ() is then copied into the SELECTION record.
     */
    public void H(int split, int row, int top, int left) {
        fjd = false;
        fjc = null;
        fjb = null;
        int paneIndex = an((short) 65);
        if (paneIndex != -1) {
            this.aDi.remove(paneIndex);
        }
        // the pane record goes right after the window2 record
        int windowIndex = av((short) 574);
        PaneRecord pane = new PaneRecord();
        pane.cq((short) split);
        pane.cr((short) row);
        pane.as((short) top);
        pane.cs((short) left);
        if (row == 0) {
            pane.as((short) 0);
            pane.ct((short) 1);
        } else if (split == 0) {
            pane.cs((short) 0);
            pane.ct((short) 2);
        } else {
            pane.ct((short) 0);
        }
        // av is taken after the old pane is removed, so the index is current.
        aDi.add(windowIndex + 1, pane);
        fiT.ib(true);
        fiT.ic(true);
        ((SelectionRecord) au((short) 29)).W((byte) pane.bGZ());
    }

    /**
     * Removes the pane record, clears both WINDOW2 flags set by H, and clears the cached pane
     * info.
     */
    public void bxT() {
        fjd = false;
        fjc = null;
        fjb = null;
        int paneIndex = an((short) 65);
        if (paneIndex != -1) {
            aDi.remove(paneIndex);
        }
        fiT.ib(false);
        fiT.ic(false);
    }

    /**
     * Builds the pane info once from the PANE record and WINDOW2 and keeps it until H or bxT
     * clears it; null when the sheet has no pane.
     */
    public org.apache.poi.hssf.b.j bxU() {
        org.apache.poi.hssf.b.j paneInfo;
        if (this.fjb != null) {
            paneInfo = this.fjb;
        } else {
            if (!fjd) {
                fjc = (PaneRecord) au((short) 65);
                fjd = true;
            }
            if (fjc == null) {
                paneInfo = null;
            } else {
                this.fjb = new org.apache.poi.hssf.b.j(fjc.bGW(), fjc.bGX(), fjc.bxM(), fjc.bGY(), (byte) fjc.bGZ(),
                        fiT.bKS());
                paneInfo = this.fjb;
            }
        }
        return paneInfo;
    }

    public SelectionRecord bxV() {
        return fiU;
    }

    /**
     * Creates a default SELECTION when missing, then copies the given selection into it through b,
     * so fiU keeps its identity.
     */
    public void a(SelectionRecord selection) {
        if (fiU == null) {
            fiU = bxL();
        }
        fiU.b(selection);
    }

    /**
     * Calls aFJ on every EscherAggregate in the list and discards the results.
     */
    public void bxW() {
        for (RecordBase rb : bxO()) {
            if (rb instanceof EscherAggregate) {
                rb.aFJ();
            }
        }
    }

    /**
     * Creates a page settings block on first use and places it in aDi through k.a.
     */
    public PageSettingsBlock bxX() {
        if (fiO == null) {
            fiO = new PageSettingsBlock();
            k.a(aDi, fiO);
        }
        return fiO;
    }

    // Creates the filter manager, taking its range from the filter database name.
    public void e(NameRecord nm) {
        // Only the first call has any effect. Each token of type formula.i in the name overwrites
        // the range, so the last one wins; a null name or token list leaves the new set without a
        // range.
        if (fjq == null) {
            fjq = new aa();
            if (nm != null) {
                org.apache.poi.hssf.record.formula.at[] ptgs = nm.bGu();
                if (ptgs != null) {
                    int length = ptgs.length;
                    for (int i = 0; i < length; i++) {
                        if (ptgs[i] instanceof org.apache.poi.hssf.record.formula.i) {
                            fjq.KW(((org.apache.poi.hssf.record.formula.i) ptgs[i]).bCd());
                            fjq.KX(((org.apache.poi.hssf.record.formula.i) ptgs[i]).bCe());
                            fjq.Ie(((org.apache.poi.hssf.record.formula.i) ptgs[i]).bDa());
                            fjq.If(((org.apache.poi.hssf.record.formula.i) ptgs[i]).bDb());
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops every filter read so far; System.gc() is only a request to the runtime.
     */
    public void bxY() {
        fjq = null;
        System.gc();
    }

    /**
     * Converts a top-10 style filter record into an entry for the column.
     */
    private void a(AutoFilterRecord afr, int columnIndex) {
        aa.e top10 = new aa.e();
        top10.lN(columnIndex);
        top10.iU(afr.bAo());
        top10.iT(afr.bAp());
        top10.Ld(afr.bAq());
        fjq.a(columnIndex, top10);
    }

    /**
     * The column is the first filter column plus the record's offset RR(), e.g. first column 3 and
     * offset 2 give 5; a negative first column counts as 0. bAn() chooses between a top-10 entry
     * and a two-criterion entry.
     */
    private void a(AutoFilterRecord afr) {
        if (afr != null && fjq != null) {
            int firstColumn = fjq.bQI();
            int columnIndex = (firstColumn < 0 ? 0 : firstColumn) + afr.RR();
            if (afr.bAn()) {
                a(afr, columnIndex);
            } else {
                aa.a filter = new aa.a();
                filter.b(afr);
                filter.lN(columnIndex);
                filter.iR(afr.bAi());
                // Each criterion is parsed only when its 10-byte block is present; the string
                // belongs to it when the criterion type is 6.
                byte[] criterion1 = afr.bAj();
                String str1 = afr.bAk();
                if (criterion1 != null) {
                    filter.a(h(criterion1, str1));
                }
                byte[] criterion2 = afr.bAl();
                String str2 = afr.bAm();
                if (criterion2 != null) {
                    filter.b(h(criterion2, str2));
                }
                fjq.a(columnIndex, filter);
            }
        }
    }

    /**
     * Unlike the older record, this one holds its own absolute column and any number of criteria;
     * null criteria are skipped, and the entry is stored under the column it reports with bQN().
     */
    private void a(AutoFilter12Record afr) {
        if (afr != null && fjq != null) {
            aa.b filter = new aa.b();
            filter.lN(afr.getFilterCol());
            filter.b(afr);
            filter.setType(afr.bzM());
            filter.iS(afr.bzO());
            filter.Lc(afr.bzN());
            int count = afr.bzP();
            for (int i = 0; i < count; i++) {
                aa.c criterion = h(afr.HC(i), afr.HD(i));
                if (criterion != null) {
                    filter.c(criterion);
                }
            }
            fjq.a(filter.bQN(), filter);
        }
    }

    // Parses a 10 byte filter criterion: type, operator and value.
    private aa.c h(byte[] data, String str) {
        // Operators 1 to 6 are copied and any other leaves the operator unset. The value depends
        // on the type: 2 is an RK value at offset 2, 4 is read at offset 2 with LittleEndian.W, 6
        // takes str, and 8 takes the signed byte at offset 2; other types carry no value.
        aa.c criterion;
        if (data == null) {
            criterion = null;
        } else {
            byte type = data[0];
            byte op = data[1];
            criterion = new aa.c();
            criterion.setType(type);
            switch (op) {
                case 1:
                    criterion.By(1);
                    break;
                case 2:
                    criterion.By(2);
                    break;
                case 3:
                    criterion.By(3);
                    break;
                case 4:
                    criterion.By(4);
                    break;
                case 5:
                    criterion.By(5);
                    break;
                case 6:
                    criterion.By(6);
                    break;
                default:
                    break;
            }
            switch (type) {
                case 2:
                    criterion.an(H(data, 2));
                    break;
                case 4:
                    criterion.an(LittleEndian.W(data, 2));
                    break;
                case 6:
                    criterion.rU(str);
                    break;
                case 8:
                    criterion.an(data[2]);
                    break;
                default:
                    break;
            }
        }
        return criterion;
    }

    // Decodes an RK value stored at the offset.
    private double H(byte[] data, int offset) {
        // Bit 0 divides by 100 and bit 1 marks an integer; the other 30 bits hold the number. E.g.
        // a raw word of 0x16 (22) gives 5, and 0x17 gives 0.05.
        boolean divBy100 = (data[offset] & 1) != 0;
        boolean isInteger = (data[offset] & 2) != 0;
        // The shift is done on an int, so a set top bit stays negative, e.g. raw 0xFFFFFFFE gives
        // -1.
        long number = ((((0 | data[offset + 3] & 0xff) << 8 | data[offset + 2] & 0xff) << 8
                | data[offset + 1] & 0xff) << 8 | data[offset] & 0xff) >> 2;
        double value;
        if (isInteger) {
            value = number;
        } else {
            // Non-integers keep only the top 30 bits of the double, e.g. 0x3FE00000 >> 2 =
            // 0x0FF80000 shifted left 34 gives the bits of 0.5.
            value = Double.longBitsToDouble(number << 34);
        }
        return divBy100 ? value / 100.0 : value;
    }

    // Writes the filter records.
    public int a(OutputStream out, int baseOffset, byte[] buffer, q bookContext) throws IOException {
        // Writes nothing without a filter set. Otherwise it writes a FilterModeRecord, an
        // AutoFilterInfoRecord holding the number of filtered columns, then one record per
        // non-null column filter and returns the total length. Filters read from the file reuse
        // the record they were read from; new ones are rebuilt from their fields.
        int result;
        if (fjq == null) {
            result = 0;
        } else {
            int modeLen = new FilterModeRecord().a(0, buffer, bookContext);
            out.write(buffer, 0, modeLen);
            int filteredColumns = fjq.bQH();
            AutoFilterInfoRecord afi = new AutoFilterInfoRecord();
            afi.HH(filteredColumns);
            int infoLen = afi.a(0, buffer, bookContext);
            out.write(buffer, 0, infoLen);
            result = modeLen + infoLen;
            int start = fjq.bQI();
            for (int i = 0; i < filteredColumns; i++) {
                aa.d filter = fjq.KT(i);
                if (filter != null) {
                    if (filter instanceof aa.a) {
                        aa.a pair = (aa.a) filter;
                        AutoFilterRecord afr = pair.bQJ();
                        if (afr == null) {
                            afr = new AutoFilterRecord();
                            // Columns are written relative to the first filter column, e.g. column
                            // 5 with start 3 is stored as 2.
                            afr.aA((short) (pair.bQN() - start));
                            short flags = 0;
                            // The option word is 1 when bQK() is false and 0 otherwise.
                            if (!pair.bQK()) {
                                flags = (short) 1;
                            }
                            afr.aB(flags);
                            byte[] crit = new byte[10];
                            String str1 = null;
                            aa.c first = pair.bQL();
                            if (first != null) {
                                str1 = first.bQU();
                            }
                            // The same 10-byte buffer is filled for the first criterion, copied in
                            // by ap, then cleared and reused for the second.
                            a(first, crit, false);
                            afr.ap(crit);
                            afr.qY(str1);
                            aa.c second = pair.bQM();
                            String str2 = second != null ? second.bQU() : null;
                            a(second, crit, false);
                            afr.aq(crit);
                            afr.qZ(str2);
                        }
                        int len = afr.a(0, buffer, bookContext);
                        out.write(buffer, 0, len);
                        result = len + result;
                    } else if (filter instanceof aa.b) {
                        AutoFilter12Record af12 = ((aa.b) filter).bQQ();
                        aa.b multi = (aa.b) filter;
                        if (af12 == null) {
                            af12 = new AutoFilter12Record();
                            short row1 = (short) fjq.bDa();
                            short row2 = (short) fjq.bDb();
                            short col1 = (short) fjq.bQI();
                            af12.a(row1, row2, col1, (short) fjq.bLe());
                            // The column is written relative to col1, just like the older records.
                            af12.az((short) (multi.bQN() - col1));
                            af12.HE(0);
                            af12.HF(multi.bQR());
                            af12.HG(multi.bQH());
                            af12.bzQ();
                            // Criteria are serialised with noOffset true, so a string criterion's
                            // length sits at byte 2.
                            byte[] crit = new byte[10];
                            int count = multi.bQH();
                            for (int j = 0; j < count; j++) {
                                aa.c criterion = multi.Lb(j);
                                if (criterion != null) {
                                    a(criterion, crit, true);
                                    af12.i(crit, criterion.bQU());
                                }
                            }
                        }
                        int len = af12.a(0, buffer, bookContext);
                        out.write(buffer, 0, len);
                        result = len + result;
                    } else if (filter instanceof aa.e) {
                        aa.e top10 = (aa.e) filter;
                        AutoFilterRecord afr = new AutoFilterRecord();
                        afr.aA((short) (top10.bQN() - start));
                        // bQV() is shifted left 7 with 0x10 always set, plus 0x20 and 0x40 for the
                        // two flags; e.g. 10 with neither flag gives 0x510.
                        short flags = (short) ((short) ((short) top10.bQV() << 7) | 0x10);
                        if (top10.bQX()) {
                            flags |= 0x20;
                        }
                        if (top10.bQW()) {
                            flags |= 0x40;
                        }
                        afr.aB(flags);
                        byte[] crit = new byte[10];
                        a(top10, crit);
                        afr.ap(crit);
                        int len = afr.a(0, buffer, bookContext);
                        out.write(buffer, 0, len);
                        result = len + result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Serialises a criterion into the 10-byte buffer in the layout h() reads, clearing it first so
     * a null criterion gives all zeros.
     */
    private void a(aa.c criterion, byte[] crit, boolean noOffset) {
        int offset = 4;
        Arrays.fill(crit, (byte) 0);
        if (criterion != null) {
            crit[0] = (byte) criterion.getType();
            switch (criterion.bfq()) {
                case 1:
                    crit[1] = 1;
                    break;
                case 2:
                    crit[1] = 2;
                    break;
                case 3:
                    crit[1] = 3;
                    break;
                case 4:
                    crit[1] = 4;
                    break;
                case 5:
                    crit[1] = 5;
                    break;
                case 6:
                    crit[1] = 6;
                    break;
                default:
                    break;
            }
            switch (crit[0]) {
                case 2: {
                    // RK value
                    double value = criterion.bQT();
                    int intValue = (int) value;
                    LittleEndian.E(crit, 2, intValue == value ? intValue << 2 | 2
                            : (int) (Double.doubleToLongBits(value) >> 34 & ~0L) << 2);
                    break;
                }
                case 4:
                    LittleEndian.putDouble(crit, 2, criterion.bQT());
                    break;
                case 6: {
                    // String criteria store only their length, at byte 6 normally or at byte 2
                    // when noOffset is true; e.g. "abc" puts 3 there.
                    if (noOffset) {
                        offset = 0;
                    }
                    String str = criterion.bQU();
                    int length;
                    if (str != null) {
                        length = str.length();
                        // Lengths are capped at 252, and a null string is given length 1.
                        if (length > 252) {
                            length = 252;
                        }
                    } else {
                        length = 1;
                    }
                    offset += 2;
                    crit[offset] = (byte) length;
                    break;
                }
                case 8: {
                    double value = criterion.bQT();
                    boolean above = criterion.aUp();
                    // Type 8 stores the value as one byte at offset 2, and byte 3 is set to 1 when
                    // aUp() is false.
                    crit[2] = (byte) (int) value;
                    if (!above) {
                        crit[3] = 1;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void a(aa.e top10, byte[] crit) {
        Arrays.fill(crit, (byte) 0);
        if (top10 != null) {
            double value = top10.bQY();
            // A NaN value leaves the buffer all zero; otherwise type 4, operator 6 or 3 depending
            // on bQX(), and the double at offset 2.
            if (!Double.isNaN(value)) {
                crit[0] = 4;
                if (top10.bQX()) {
                    crit[1] = 6;
                } else {
                    crit[1] = 3;
                }
                LittleEndian.putDouble(crit, 2, value);
            }
        }
    }

    public aa getFilterManager() {
        return fjq;
    }

    public void c(aa filterManager) {
        this.fjq = filterManager;
    }

    public ShapeController Ub() {
        return fjr;
    }

    public void c(ShapeController manager) {
        this.fjr = manager;
    }

    /**
     * Creates the controller on first need; if construction throws, fjr is left null.
     */
    public void bxZ() {
        try {
            if (fjr == null) {
                fjr = new ShapeController();
            }
        } catch (Throwable t) {
            fjr = null;
        }
    }

    /**
     * Builds a drawing record for one shape plus an OBJ record with a new object id, ready for
     * insertion with b(records, index); null when shape is null or building fails.
     */
    public ArrayList<Record> q(DrawingObject shape) {
        ArrayList<Record> result = null;
        if (shape != null) {
            try {
                ArrayList<DrawingObject> shapes = new ArrayList<>();
                shapes.add(shape);
                MSODrawingRecord drawing = new MSODrawingRecord(shapes);
                ArrayList<Record> records = new ArrayList<>();
                records.add(drawing);
                ObjRecord obj = new ObjRecord();
                CommonObjectDataSubRecord common = new CommonObjectDataSubRecord();
                // Each call uses up one id, even if the records are never inserted.
                byN++;
                common.aY((short) byN);
                common.aX((short) 0);
                common.aZ((short) 24593);
                common.HV(0);
                common.HW(0);
                common.HX(0);
                obj.b(common);
                obj.b(new GroupMarkerSubRecord());
                obj.b(new EndSubRecord());
                records.add(obj);
                result = records;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same as q but for an image: the OBJ uses object type 8 and carries picture format and flags
     * sub-records.
     */
    public ArrayList<Record> b(ImageShape image) {
        ArrayList<Record> result = null;
        if (image != null) {
            try {
                ArrayList<DrawingObject> shapes = new ArrayList<>();
                shapes.add(image);
                MSODrawingRecord drawing = new MSODrawingRecord(shapes);
                ArrayList<Record> records = new ArrayList<>();
                records.add(drawing);
                ObjRecord obj = new ObjRecord();
                CommonObjectDataSubRecord common = new CommonObjectDataSubRecord();
                byN++;
                common.aY((short) byN);
                common.aX((short) 8);
                common.aZ((short) 24593);
                common.HV(0);
                common.HW(0);
                common.HX(0);
                obj.b(common);
                obj.b(new PictFormatSubRecord());
                obj.b(new PictFlagsSubRecord());
                obj.b(new EndSubRecord());
                records.add(obj);
                result = records;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Index of the first drawing for which t(shape) is true; -1 when none matches or anything
     * fails.
     */
    public int r(DrawingObject shape) {
        try {
            int size = aDi.size();
            for (int i = 0; i < size; i++) {
                Object rb = aDi.get(i);
                if ((rb == null || rb instanceof MSODrawingRecord) && ((MSODrawingRecord) rb).t(shape)) {
                    return i;
                }
            }
            return -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Puts record i at index + i; null entries are skipped. Returns true for any non-null list
     * with a non-negative index.
     */
    public boolean b(ArrayList<Record> records, int index) {
        boolean result = false;
        if (records != null && index >= 0) {
            int size = records.size();
            for (int i = 0; i < size; i++) {
                Record rec = records.get(i);
                if (rec != null) {
                    aDi.add(index + i, rec);
                }
            }
            result = true;
        }
        return result;
    }

    // Creates the drawing, OBJ, TXO and NOTE records of a cell comment.
    public ArrayList<Record> a(t note) {
        // Builds the records of a new cell comment: a shape anchored below and right of the cell,
        // an OBJ with a new id, a TXO holding the text and a NOTE linked by the same id. The
        // comment keeps references to its TXO and NOTE so b(note) can find them later.
        ArrayList<Record> result = null;
        if (note != null) {
            try {
                DrawingObject shape = new DrawingObject();
                short col = note.bBd();
                int row = note.getRow();
                // E.g. a comment on row 4, column 2 is anchored from row 5, column 2 to row 10,
                // column 3.
                shape.setCol1(col);
                shape.setDx1(0);
                shape.setRow1(row + 1);
                shape.setDy1(0);
                shape.setCol2(col + 1);
                shape.setDx2(1024);
                shape.setRow2(row + 6);
                shape.setDy2(256);
                // Fixed escher properties given as numeric ids and values; they are copied into
                // every new comment shape.
                shape.addProperty(DrawingObject.Property.create(128, 0, false, false, (byte) 1));
                shape.addProperty(DrawingObject.Property.create(139, 2, false, false, (byte) 1));
                shape.addProperty(DrawingObject.Property.create(191, 524296, false, false, (byte) 1));
                shape.addProperty(DrawingObject.Property.create(344, 0, false, false, (byte) 1));
                shape.addProperty(DrawingObject.Property.create(385, 14811135, false, false, (byte) 1));
                shape.addProperty(DrawingObject.Property.create(387, 14811135, false, false, (byte) 1));
                shape.addProperty(DrawingObject.Property.create(389, 268435700, false, false, (byte) 1));
                shape.addProperty(DrawingObject.Property.create(447, 1048592, false, false, (byte) 1));
                shape.addProperty(DrawingObject.Property.create(451, 268435700, false, false, (byte) 1));
                shape.addProperty(DrawingObject.Property.create(513, 0, false, false, (byte) 1));
                shape.addProperty(DrawingObject.Property.create(515, 268435700, false, false, (byte) 1));
                shape.addProperty(DrawingObject.Property.create(575, 196611, false, false, (byte) 1));
                shape.addProperty(DrawingObject.Property.create(959, 131074, false, false, (byte) 1));
                shape.setHaveAnchor(true);
                shape.setHaveSpt(true);
                shape.setShapeType((short) 202);
                ArrayList<DrawingObject> shapes = new ArrayList<>();
                shapes.add(shape);
                // The shape is also registered with the sheet's controller, created here when
                // missing.
                bxZ();
                fjr.addElement(shape);
                MSODrawingRecord drawing = new MSODrawingRecord(shapes);
                ArrayList<Record> records = new ArrayList<>();
                records.add(drawing);
                ObjRecord obj = new ObjRecord();
                CommonObjectDataSubRecord common = new CommonObjectDataSubRecord();
                byN++;
                common.aY((short) byN);
                common.aX((short) 25);
                common.aZ((short) 16401);
                common.HV(0);
                common.HW(0);
                common.HX(0);
                obj.b(common);
                obj.b(new EndSubRecord());
                records.add(obj);
                TextObjectRecord text = new TextObjectRecord();
                text.IO(1);
                text.IP(1);
                text.hP(true);
                text.IQ(0);
                text.b(note.bSr());
                records.add(text);
                note.a(text);
                NoteRecord noteRecord = new NoteRecord();
                noteRecord.aA((short) col);
                noteRecord.ck((short) row);
                noteRecord.aB((short) 0);
                // The NOTE points at the OBJ through the object id just taken.
                noteRecord.cl((short) byN);
                String author = note.ajQ();
                // An empty or null author leaves the NOTE without one.
                if (author != null && author.length() > 0) {
                    noteRecord.ju(author);
                }
                records.add(noteRecord);
                note.a(noteRecord);
                result = records;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return result;
    }

    // Puts back records of a cell comment: the NOTE record before WINDOW2, the rest at the first NOTE.
    public boolean G(ArrayList<Record> saved) {
        // Expects a list whose last element is a NOTE, as returned by b(t note); anything else
        // fails. E.g. [drawing, OBJ, TXO, NOTE] puts the NOTE before the last WINDOW2, then the
        // other three in order at the index of the first record with sid 28, pushing that record
        // back.
        boolean result;
        if (saved == null) {
            result = true;
        } else {
            try {
                int last = saved.size() - 1;
                if (last < 0) {
                    result = true;
                } else {
                    Record rec = saved.get(last);
                    if (rec instanceof NoteRecord) {
                        int windowIndex = av((short) 574);
                        if (windowIndex < 0) {
                            result = false;
                        } else {
                            aDi.add(windowIndex, rec);
                            int noteIndex = an((short) 28);
                            if (noteIndex < 0) {
                                result = false;
                            } else {
                                for (int i = 0; i != last; i++) {
                                    Record other = saved.get(i);
                                    aDi.add(noteIndex + i, other);
                                }
                                result = true;
                            }
                        }
                    } else {
                        result = false;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Removes records by identity, scanning aDi from its end and the list from its end, so the
     * records must sit in aDi in the same order as in the list. Returns true when all are found,
     * e.g. [A, B] with B at 50 and A at 48; if the scan reaches the start first, the ones already
     * removed stay removed and false is returned.
     */
    public boolean H(ArrayList<Record> removeThese) {
        boolean result;
        if (removeThese == null) {
            result = true;
        } else {
            try {
                int i = removeThese.size() - 1;
                if (i < 0) {
                    result = true;
                } else {
                    Record rec = removeThese.get(i);
                    for (int index = aDi.size() - 1; index >= 0; index--) {
                        if (aDi.get(index) == rec) {
                            aDi.remove(index);
                            i--;
                            if (i < 0) {
                                return true;
                            }
                            rec = removeThese.get(i);
                        }
                    }
                    result = false;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Collects the records of an existing comment for removal or restore. It finds the comment's
     * TXO by identity from the end of aDi, then walks back over one OBJ (sid 93) and sid 60
     * records to the drawing (sid 236). It returns the records from the drawing, or from the OBJ
     * when the walk is cut short, up to the TXO, followed by the TXO and the NOTE.
     */
    public ArrayList<Record> b(t note) {
        int realIndex = -1;
        ArrayList<Record> result;
        if (note == null) {
            result = null;
        } else {
            try {
                TextObjectRecord text = note.byb();
                if (text == null) {
                    result = null;
                } else {
                    NoteRecord noteRecord = note.bQz();
                    if (noteRecord != null) {
                        int textIndex = aDi.size() - 1;
                        while (true) {
                            if (textIndex < 0) {
                                textIndex = -1;
                                break;
                            }
                            if (aDi.get(textIndex) == text) {
                                break;
                            }
                            textIndex--;
                        }
                        if (textIndex < 0) {
                            return null;
                        }
                        boolean objFound = false;
                        // realIndex remembers the OBJ, so a walk stopped by an unexpected record
                        // still starts the result at the OBJ.
                        int index = textIndex - 1;
                        while (true) {
                            if (index < 0) {
                                index = realIndex;
                                break;
                            }
                            RecordBase rb = aDi.get(index);
                            if (rb instanceof Record) {
                                short sid = ((Record) rb).bzs();
                                if (sid == 236) {
                                    break;
                                }
                                if (objFound) {
                                    if (sid != 60) {
                                        index = realIndex;
                                        break;
                                    }
                                } else if (sid == 93) {
                                    objFound = true;
                                    realIndex = index;
                                } else if (sid != 60) {
                                    index = realIndex;
                                    break;
                                }
                            }
                            index--;
                        }
                        if (index < 0) {
                            return null;
                        }
                        result = new ArrayList<>();
                        // Only Record entries are collected; aggregates in the span are skipped.
                        for (; index < textIndex; index++) {
                            RecordBase rb = aDi.get(index);
                            if (rb instanceof Record) {
                                result.add((Record) rb);
                            }
                        }
                        // The NOTE comes from the comment itself, not from a search of aDi.
                        result.add(text);
                        result.add(noteRecord);
                        return result;
                    }
                    result = null;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    /**
     * Finds the chart whose bPE() is this very DrawingRecord (an identity test); null otherwise.
     */
    private org.apache.poi.hssf.usermodel.l a(DrawingRecord dr) {
        org.apache.poi.hssf.usermodel.l chart;
        if (dr == null) {
            chart = null;
        } else if (fiH == null) {
            chart = null;
        } else {
            int size = fiH.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    chart = fiH.get(i);
                    if (chart != null && chart.bPE() == dr) {
                        return chart;
                    }
                }
                return null;
            }
            chart = null;
        }
        return chart;
    }

    /**
     * Gives the chart its own new controller and a drawing record wrapping the drawable.
     */
    public void a(org.apache.poi.hssf.usermodel.l chart, ChartDrawable drawable) {
        if (chart != null && drawable != null) {
            chart.c(new ShapeController());
            ArrayList<DrawingObject> shapes = new ArrayList<>();
            shapes.add(drawable);
            chart.a(new MSODrawingRecord(shapes));
        }
    }

    /**
     * Falls back to the constant fqq when there is no row aggregate.
     */
    public org.apache.poi.hssf.record.aggregates.a bya() {
        return fiY == null ? org.apache.poi.hssf.record.aggregates.a.fqq : fiY.bya();
    }

    public void b(org.apache.poi.hssf.usermodel.d conditionalFormatting) {
        _conditionalFormatting = conditionalFormatting;
    }

    /**
     * 0 bytes when there are no conditional formats.
     */
    private int a(OutputStream out, int baseOffset, byte[] buffer, at boss) throws IOException {
        return _conditionalFormatting == null ? 0
                : org.apache.poi.hssf.usermodel.e.a(_conditionalFormatting, out, baseOffset, buffer, boss);
    }

    /**
     * 0 bytes when there are no hyperlinks.
     */
    private int b(OutputStream out, int baseOffset, byte[] buffer, at boss) throws IOException {
        return fjs == null ? 0 : au.a(fjs, out, baseOffset, buffer, boss);
    }

    // Reads a CFHEADER record and the CFRULE records following it.
    private void a(l ofw, Record rec, at boss) {
        // Reads rules only when the header names at least one range; bOd is called before the
        // ranges are added and bOe after the rules. Rules beyond the header's count bBx() are read
        // and dropped, e.g. count 2 with three CFRULE records keeps the first two. Sid 2171
        // records in between are skipped, and the first other sid ends the loop.
        int rules = 0;
        CFHeaderRecord header;
        if (rec instanceof CFHeaderRecord) {
            header = (CFHeaderRecord) rec;
        } else {
            header = null;
        }
        if (header != null) {
            if (_conditionalFormatting == null) {
                _conditionalFormatting = new org.apache.poi.hssf.usermodel.d();
            }
            // The count is taken from the header, so rules past it are read but not converted.
            int ruleCount = header.bBx();
            org.apache.poi.hssf.b.b[] ranges = header.bBA();
            boolean haveRanges;
            if (ranges != null) {
                int length = ranges.length;
                if (length > 0) {
                    haveRanges = true;
                    _conditionalFormatting.bOd();
                    for (int i = 0; i < length; i++) {
                        _conditionalFormatting.e(ranges[i]);
                    }
                } else {
                    haveRanges = false;
                }
            } else {
                haveRanges = false;
            }
            while (ofw.hasNext()) {
                int sid = ofw.bxb();
                if (sid == 433) {
                    Record ruleRecord = ofw.bwZ();
                    if (haveRanges && rules < ruleCount) {
                        a((CFRuleRecord) ruleRecord, boss);
                    }
                    rules++;
                    continue;
                }
                if (sid != 2171) {
                    break;
                }
                ofw.bwZ();
            }
            if (haveRanges) {
                _conditionalFormatting.bOe();
            }
        }
    }

    /**
     * Converts one CFRULE: the format is registered first, the rule type becomes 2 for record type
     * 1 and 9 otherwise, priorities count up from fjt, and the operator goes through GV before
     * both formulas are attached. Any failure is printed and the rule is skipped; nothing happens
     * without boss.
     */
    private void a(CFRuleRecord rule, at boss) {
        if (boss != null) {
            try {
                int formatIndex = a(rule.bBC(), boss);
                int ruleType = rule.bBD() == 1 ? 2 : 9;
                // fjt starts at 1, so the first rule of the sheet gets priority 1 and the next 2.
                _conditionalFormatting.a(ruleType, fjt, formatIndex, boss);
                fjt++;
                int operator = GV(rule.bBE());
                _conditionalFormatting.JQ(operator);
                org.apache.poi.hssf.record.formula.at[] formula1 = rule.bBF();
                if (formula1 != null) {
                    _conditionalFormatting.k(formula1);
                }
                org.apache.poi.hssf.record.formula.at[] formula2 = rule.bBG();
                if (formula2 != null) {
                    _conditionalFormatting.l(formula2);
                }
                _conditionalFormatting.bOg();
                // Every rule converted here passes true to boss.jb.
                boss.jb(true);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // Registers the formatting of a rule and returns its index.
    private int a(CFRuleRecord.a formatting, at boss) {
        // Registers the rule's pattern, font, alignment and border settings as one entry and
        // returns its index, which is the count of entries before the add; -1 when the rule has no
        // formatting.
        int formatIndex;
        if (formatting == null) {
            formatIndex = -1;
        } else {
            // The format list is created through boss.bzb() when it does not exist yet.
            org.apache.poi.hssf.usermodel.f formats = boss.bzc();
            if (formats == null) {
                boss.bzb();
                formats = boss.bzc();
            }
            org.apache.poi.hssf.usermodel.f.a format = new org.apache.poi.hssf.usermodel.f.a();
            PaletteRecord palette = boss.bSH().byX();
            new ad(palette);
            if (formatting.bBP()) {
                org.apache.poi.hssf.record.a.e pattern = formatting.bBQ();
                if (pattern != null) {
                    org.apache.poi.hssf.usermodel.f.a.c colorFormat = new org.apache.poi.hssf.usermodel.f.a.c();
                    // bLZ() of 1 takes the colour from bMb(), any other value from bMa().
                    if (pattern.bLZ() == 1) {
                        colorFormat._color = boss.bSH().f(pattern.bMb(), false);
                    } else {
                        colorFormat._color = boss.bSH().f(pattern.bMa(), false);
                    }
                    format.a(colorFormat);
                }
            }
            if (formatting.bBJ()) {
                org.apache.poi.hssf.record.a.d font = formatting.bBK();
                if (font != null) {
                    org.apache.poi.hssf.usermodel.f.a.d fontFormat = new org.apache.poi.hssf.usermodel.f.a.d();
                    short color = font.bLR();
                    // -1 means no font colour; other fields are applied only when their flag says
                    // they are set.
                    if (color != -1) {
                        fontFormat.fxA = true;
                        fontFormat._color = boss.bSH().f(color, true);
                    }
                    if (font.bLY()) {
                        fontFormat.eng = font.isBold();
                        fontFormat.fxv = true;
                    }
                    if (font.bLS()) {
                        fontFormat._italic = font.isItalic();
                        fontFormat.fxw = true;
                    }
                    if (font.bLX()) {
                        if (font.bLQ() != 0) {
                            fontFormat.fxt = true;
                        } else {
                            fontFormat.fxt = false;
                        }
                        fontFormat.fxx = true;
                    }
                    if (font.bLT()) {
                        fontFormat.fxy = true;
                        fontFormat.fxu = font.bEv();
                    }
                    int fontSize = font.bLL();
                    if (fontSize >= 0) {
                        fontFormat.fxz = true;
                        // Font size is stored in twentieths of a point, e.g. 240 gives 12.0.
                        fontFormat.fxs = fontSize / 20.0;
                    }
                    format.a(fontFormat);
                }
            }
            if (formatting.bBM()) {
                org.apache.poi.hssf.record.a.a alignment = formatting.bBL();
                if (alignment != null) {
                    org.apache.poi.hssf.usermodel.f.a.a_2 alignFormat = new org.apache.poi.hssf.usermodel.f.a.a_2();
                    int horizontal = alignment.bLC();
                    int vertical = alignment.bLD();
                    alignFormat.fxf = true;
                    alignFormat.fxe = true;
                    // Horizontal 1, 2 and 3 become 0, 2 and 1; any other value clears the
                    // horizontal flag.
                    switch (horizontal) {
                        case 1:
                            alignFormat.fxd = 0;
                            break;
                        case 2:
                            alignFormat.fxd = 2;
                            break;
                        case 3:
                            alignFormat.fxd = 1;
                            break;
                        default:
                            alignFormat.fxf = false;
                            break;
                    }
                    // Vertical 0, 1 and 2 become 0, 2 and 1; any other value clears the vertical
                    // flag.
                    switch (vertical) {
                        case 0:
                            alignFormat.fxc = 0;
                            break;
                        case 1:
                            alignFormat.fxc = 2;
                            break;
                        case 2:
                            alignFormat.fxc = 1;
                            break;
                        default:
                            alignFormat.fxe = false;
                            break;
                    }
                    format.a(alignFormat);
                }
            }
            if (formatting.bBN()) {
                org.apache.poi.hssf.record.a.b border = formatting.bBO();
                if (border != null) {
                    org.apache.poi.hssf.usermodel.f.a.b borderFormat = new org.apache.poi.hssf.usermodel.f.a.b();
                    // All four border styles are always set; each colour flag is turned on only
                    // when its colour is not -1.
                    borderFormat.fxk = true;
                    borderFormat.fxl = true;
                    borderFormat.fxm = true;
                    borderFormat.fxn = true;
                    borderFormat.fxo = false;
                    borderFormat.fxp = false;
                    borderFormat.fxq = false;
                    borderFormat.fxr = false;
                    borderFormat.fxh = border.bDP();
                    short color = border.bLH();
                    if (color != -1) {
                        borderFormat.fxp = true;
                        borderFormat.bPd = boss.bSH().f(color, true);
                    }
                    borderFormat.fxg = border.bDO();
                    color = border.bLG();
                    if (color != -1) {
                        borderFormat.fxo = true;
                        borderFormat.bPb = boss.bSH().f(color, true);
                    }
                    borderFormat.fxi = border.bDM();
                    color = border.bLE();
                    if (color != -1) {
                        borderFormat.fxq = true;
                        borderFormat.bPf = boss.bSH().f(color, true);
                    }
                    borderFormat.fxj = border.bDN();
                    color = border.bLF();
                    if (color != -1) {
                        borderFormat.fxr = true;
                        borderFormat.bPh = boss.bSH().f(color, true);
                    }
                    format.a(borderFormat);
                }
            }
            formatIndex = formats.bOy();
            formats.l(format);
        }
        return formatIndex;
    }

    // Reads a CONDFMT12 record and the CF12 records following it.
    private void b(l ofw, Record rec, at boss) {
        // Same flow as the CFHEADER reader, but ranges come one by one from the header and null
        // ones are skipped; haveRanges is true whenever the count is above 0, even if every range
        // was null.
        int rules = 0;
        CondFmt12Record header;
        if (rec instanceof CondFmt12Record) {
            header = (CondFmt12Record) rec;
        } else {
            header = null;
        }
        if (header != null) {
            if (_conditionalFormatting == null) {
                _conditionalFormatting = new org.apache.poi.hssf.usermodel.d();
            }
            int ruleCount = header.bCt();
            int rangeCount = header.anx();
            boolean haveRanges;
            if (rangeCount > 0) {
                _conditionalFormatting.bOd();
                for (int i = 0; i < rangeCount; i++) {
                    org.apache.poi.hssf.b.b range = header.HY(i);
                    if (range != null) {
                        _conditionalFormatting.e(range);
                    }
                }
                haveRanges = true;
            } else {
                haveRanges = false;
            }
            // CF12 records (sid 2170) up to the header's count are converted and later ones
            // dropped; sid 2171 records are skipped and any other sid ends the loop.
            while (ofw.hasNext()) {
                int sid = ofw.bxb();
                if (sid == 2170) {
                    Record ruleRecord = ofw.bwZ();
                    if (haveRanges && rules < ruleCount) {
                        a((CF12Record) ruleRecord, boss);
                    }
                    rules++;
                    continue;
                }
                if (sid != 2171) {
                    break;
                }
                ofw.bwZ();
            }
            if (haveRanges) {
                _conditionalFormatting.bOe();
            }
        }
    }

    /**
     * Converts one CF12 record: type 3 becomes rule type 16 with colour stops, type 4 becomes 6
     * with a fill colour, any other type -1. The rule's own priority replaces fjt, so the next
     * CFRULE continues from it plus one.
     */
    private void a(CF12Record rule, at boss) {
        if (boss != null) {
            try {
                int formatIndex = a(rule.bBq(), boss);
                int type = rule.bBs();
                int ruleType = -1;
                switch (type) {
                    case 3:
                        ruleType = 16;
                        break;
                    case 4:
                        ruleType = 6;
                        break;
                    default:
                        break;
                }
                fjt = rule.getPriority();
                _conditionalFormatting.a(ruleType, fjt, formatIndex, boss);
                fjt++;
                if (ruleType == 16) {
                    // Each stop passes a colour and a position, in record order.
                    int stops = rule.bBt();
                    for (int i = 0; i < stops; i++) {
                        int color = rule.c(i, boss);
                        int position = rule.HM(i);
                        _conditionalFormatting.gh(color, position);
                    }
                } else if (ruleType == 6) {
                    int fill = rule.k(boss);
                    // A fill of 0 is replaced by the constant -16776978.
                    if (fill == 0) {
                        _conditionalFormatting.JS(-16776978);
                    } else {
                        _conditionalFormatting.JS(fill);
                    }
                }
                _conditionalFormatting.bOg();
                boss.jb(true);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // Maps a comparison operator of a CFRULE record.
    private int GV(int operator) {
        // Maps operators 1, 2, 4, 5, 6, 7, 8 to 1, 9, 11, 5, 7, 6, 8; 3 and any value outside
        // these give 4, e.g. 2 gives 9.
        int result = 4;
        switch (operator) {
            case 1:
                result = 1;
                break;
            case 2:
                result = 9;
                break;
            case 4:
                result = 11;
                break;
            case 5:
                result = 5;
                break;
            case 6:
                result = 7;
                break;
            case 7:
                result = 6;
                break;
            case 8:
                result = 8;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 0 when no page break has been added.
     */
    public int agu() {
        return fju == null ? 0 : fju.length;
    }

    /**
     * Appends a break by copying into an array one longer, with no sorting or duplicate check,
     * e.g. {5, 10} plus 3 gives {5, 10, 3}; a failure leaves the old array.
     */
    public void GW(int row) {
        try {
            int length;
            if (fju != null) {
                length = fju.length;
            } else {
                length = 0;
            }
            int[] breaks = new int[length + 1];
            for (int i = 0; i < length; i++) {
                breaks[i] = fju[i];
            }
            breaks[length] = row;
            fju = breaks;
            System.gc();
        } catch (Throwable t) {
        }
    }

    /**
     * -1 for an index outside the array or when there are no breaks.
     */
    public int GX(int index) {
        return index >= 0 && fju != null && index < fju.length ? fju[index] : -1;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
