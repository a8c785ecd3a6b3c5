package org.apache.poi.hssf.usermodel;

import android.graphics.Rect;
import android.util.SparseArray;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.chart2.OleExporter;
import com.fenlerel.office.excel.commands.Command;
import com.fenlerel.office.excel.commands.CommandFactory;
import com.fenlerel.office.excel.commands.ExcelUndoCommand;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.escher.DrawingWriter;
import com.fenlerel.office.excel.drawing.escher.ShapeParser;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.undoredo.UndoStack;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFactory;
import org.apache.poi.hssf.record.formula.NameXPtg;
import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;

/**
 * A workbook: the workbook globals and its sheets, the styles, fonts and strings they share, the
 * undo history of the commands run on it, and the views that show it.
 */
public class an implements org.apache.poi.hssf.record.formula.Context {

    /** Names under which the workbook stream may be stored. */
    public static final String[] eJA = { "Workbook", "WORKBOOK" };

    /** A view of the workbook, told when the workbook changes. */
    public interface a {
        void onObjectChanged(Object hint);

        void onSheetContentChanged();

        void onSheetSizesChanged();

        void onHyperlink(h chart);

        void onRowOrColumnResize(boolean rowResize, int index, short width);

        void setFrozenScroll(boolean set, boolean active, boolean active2);

        void onColumnChanged(int columns);

        void onColumnRemoved(int labelNum);

        void onTextChanged(String text);

        DateFormat uO();

        /** Before an undo or redo changes the workbook. */
        void uM();

        /** After a command, an undo or a redo changed the workbook. */
        void uN();
    }

    private org.apache.poi.hssf.a.p workbook;
    private final List<aj> sheets = new ArrayList<aj>();
    private final SparseArray<x> fonts = new SparseArray<x>();
    private final TempFileManager tempFiles;
    private final ImageCache images;
    private final UndoStack undoStack = new UndoStack();
    /** The sheets removed by ad, with the names they had, for undo. */
    private final Map<aj, List<NameRecord>> removedSheetNames = new HashMap<aj, List<NameRecord>>();
    private a listener;
    private ExcelViewer viewer;
    private String password;
    private boolean modified;
    private boolean forceRecalculation;
    private int nextId;
    private int drawingCounter = 1;
    private RandomAccessFile vbaProject;
    private org.apache.poi.ss.formula.h evaluator;

    /** Set when cells or sheets changed in a way the views have to redraw. */
    public boolean eJu;
    /** The row of the cell changed last, -1 for none. */
    public int eJv = -1;
    /** The column of the cell changed last, -1 for none. */
    public int eJw = -1;
    /** Whether the workbook carries macros (an XLSM file). */
    public boolean bOY;

    /** A new workbook without sheets. */
    public an(TempFileManager tempFiles, boolean persistUndo) {
        this.tempFiles = tempFiles;
        this.images = new ImageCache(tempFiles);
        workbook = org.apache.poi.hssf.a.p.createWorkbook();
    }

    /** Reads a workbook from a compound file. */
    public an(org.apache.poi.poifs.filesystem.k fs, String password, WorkbookLoader loader,
            WorkbookLoader.LoaderListener listener, TempFileManager tempFiles) throws IOException {
        this(fs, password, loader, listener, tempFiles, true);
    }

    /** Reads a workbook from a compound file. */
    public an(org.apache.poi.poifs.filesystem.k fs, String password, WorkbookLoader loader,
            WorkbookLoader.LoaderListener listener, TempFileManager tempFiles, boolean persistUndo) throws IOException {
        this.tempFiles = tempFiles;
        this.images = new ImageCache(tempFiles);
        this.password = password;
        org.apache.poi.poifs.filesystem.b root = fs.sY();
        String entryName = findWorkbookEntry(root);
        if (isCancelled(loader))
            return;
        InputStream stream = root.ns(entryName);
        List<Record> records;
        try {
            records = RecordFactory.a(stream, password, listener, 40);
        } finally {
            stream.close();
        }
        int[] lastRecord = new int[1];
        workbook = org.apache.poi.hssf.a.p.a(records, lastRecord);
        int recOffset = lastRecord[0] + 1;
        convertLabelRecords(records, recOffset);
        if (workbook.getDrawingGroup() != null)
            new ShapeParser(null).parseDrawingGroup(workbook.getDrawingGroup(), images);
        RandomAccessFile chartsFile = tempFiles != null ? tempFiles.createFile("charts.bin") : null;
        try {
            org.apache.poi.hssf.a.k rs = new org.apache.poi.hssf.a.k(records, recOffset);
            int sheetNumber = 0;
            while (rs.hasNext()) {
                if (isCancelled(loader))
                    return;
                NameRecord filter = workbook.getSpecificBuiltinRecord(NameRecord.BUILTIN_FILTER_DB, sheetNumber);
                org.apache.poi.hssf.a.m sheet = org.apache.poi.hssf.a.m.a(rs, chartsFile, filter, images);
                sheets.add(new aj(this, sheet));
                sheetNumber++;
                if (listener != null)
                    listener.onProgress(40 + 50 * sheetNumber / Math.max(1, workbook.getNumSheets()));
            }
        } finally {
            if (chartsFile != null)
                chartsFile.close();
        }
    }

    private static boolean isCancelled(WorkbookLoader loader) {
        return loader != null && loader.isCancelled();
    }

    /** The name of the workbook stream of a BIFF8 file. */
    private static String findWorkbookEntry(org.apache.poi.poifs.filesystem.b root) throws POIFSException {
        String name = l(root);
        if (name != null)
            return name;
        if (j(root))
            throw new POIFSFileNotFoundException("The file is in the Excel 5.0/7.0 (BIFF5) format, which is not read");
        throw new POIFSFileNotFoundException("The file has no 'Workbook' stream: it is not an Excel workbook");
    }

    /** The name of the workbook stream, or null when the file has none. */
    public static String l(org.apache.poi.poifs.filesystem.b root) {
        for (String entryName : eJA) {
            try {
                root.nt(entryName);
                return entryName;
            } catch (POIFSFileNotFoundException e) {
                // try the next name
            }
        }
        return null;
    }

    /** Whether the file is an Excel 5.0/7.0 workbook (a "Book" stream). */
    public static boolean j(org.apache.poi.poifs.filesystem.b root) throws POIFSException {
        try {
            root.nt("Book");
            return true;
        } catch (POIFSFileNotFoundException e) {
            return false;
        }
    }

    /** Whether the workbook needs a password other than Excel's default one to be opened. */
    public static boolean i(org.apache.poi.poifs.filesystem.b root) throws IOException {
        InputStream stream = root.ns(findWorkbookEntry(root));
        try {
            return RecordFactory.needsPassword(stream);
        } finally {
            stream.close();
        }
    }

    /** Turns the LABEL records of older writers into LABELSST records. */
    private void convertLabelRecords(List<Record> records, int offset) {
        for (int k = offset; k < records.size(); k++) {
            Record rec = records.get(k);
            if (rec instanceof LabelRecord) {
                LabelRecord oldrec = (LabelRecord) rec;
                LabelSSTRecord newrec = new LabelSSTRecord();
                int stringid = workbook.a(new org.apache.poi.hssf.record.h(oldrec.getValue()));
                newrec.hR(oldrec.getRow());
                newrec.aA(oldrec.aVU());
                newrec.aQ(oldrec.aVV());
                newrec.CV(stringid);
                records.set(k, newrec);
            }
        }
    }

    /** The workbook globals. */
    public org.apache.poi.hssf.a.p bmp() {
        return workbook;
    }

    /** The temp file manager of the document. */
    public TempFileManager bmz() {
        return tempFiles;
    }

    /** The pictures of the workbook. */
    public ImageCache bmE() {
        return images;
    }

    // sheets

    /** The number of sheets. */
    public int bmh() {
        return sheets.size();
    }

    public aj FP(int index) {
        validateSheetIndex(index);
        return sheets.get(index);
    }

    private void validateSheetIndex(int index) {
        int last = sheets.size() - 1;
        if (index < 0 || index > last)
            throw new IllegalArgumentException("Sheet index (" + index + ") is out of range (0.." + last + ")");
    }

    /** The index of a sheet, or -1. */
    public int f(aj sheet) {
        for (int i = 0; i < sheets.size(); i++) {
            if (sheets.get(i) == sheet)
                return i;
        }
        return -1;
    }

    public String fz(int index) {
        validateSheetIndex(index);
        return workbook.getSheetName(index);
    }

    /** The index of the sheet with this name, or -1. */
    public int mc(String name) {
        return workbook.getSheetIndex(name);
    }

    /** Renames a sheet. */
    public void x(int index, String name) {
        if (workbook.doesContainsSheetName(name, index))
            throw new IllegalArgumentException("The workbook already contains a sheet with this name");
        validateSheetIndex(index);
        workbook.setSheetName(index, name);
        if (listener != null)
            listener.onTextChanged(name);
    }

    /** Whether the name can be given to sheet index (-1 for a new sheet). */
    public boolean I(String name, int index) {
        if (name == null || name.length() == 0 || name.length() > 31)
            return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '/' || c == '\\' || c == '?' || c == '*' || c == ']' || c == '[' || c == ':')
                return false;
        }
        if (name.charAt(0) == '\'' || name.charAt(name.length() - 1) == '\'')
            return false;
        return !workbook.doesContainsSheetName(name, index);
    }

    /** Adds a sheet with this name. */
    public aj nd(String name) {
        if (workbook.doesContainsSheetName(name, sheets.size()))
            throw new IllegalArgumentException("The workbook already contains a sheet of this name");
        aj sheet = new aj(this, false);
        sheets.add(sheet);
        workbook.setSheetName(sheets.size() - 1, name);
        return sheet;
    }

    /** Adds a sheet with a free default name; chart makes it a chart sheet. */
    public aj hG(boolean chart) {
        String name = freeSheetName(chart ? "Chart" : "Sheet");
        aj sheet = new aj(this, chart);
        sheets.add(sheet);
        workbook.setSheetName(sheets.size() - 1, name);
        if (chart) {
            workbook.setChartSheet(sheets.size() - 1, true);
            sheet.fA(true);
        }
        return sheet;
    }

    private String freeSheetName(String base) {
        for (int n = sheets.size() + 1;; n++) {
            String name = base + n;
            if (workbook.getSheetIndex(name) < 0)
                return name;
        }
    }

    /** Removes a sheet; its names are kept for undo. */
    public void ad(int index, boolean beforeFirstSwitch) {
        validateSheetIndex(index);
        aj removed = sheets.remove(index);
        removedSheetNames.put(removed, workbook.getSheetNames(index));
        workbook.removeSheet(index);
        int active = workbook.aTT().getActiveSheetIndex();
        if (active >= sheets.size() || active > index)
            workbook.aTT().setActiveSheetIndex(Math.max(0, Math.min(sheets.size() - 1, active > index ? active - 1 : active)));
        if (beforeFirstSwitch)
            workbook.aTT().setNumSelectedTabs(1);
        if (listener != null)
            listener.onColumnRemoved(index);
    }

    /** Removes a chart sheet. */
    public void ae(int index, boolean beforeFirstSwitch) {
        ad(index, beforeFirstSwitch);
    }

    /** Puts a removed sheet back at index, with its name and its names. */
    public void a(int index, String name, aj sheet, boolean onlyOneSelected, ArrayList<Integer> nameIndexes) {
        if (index < 0 || index > sheets.size())
            throw new IllegalArgumentException("Sheet index is out of range.");
        sheets.add(index, sheet);
        workbook.insertSheet(index, name, removedSheetNames.remove(sheet), nameIndexes);
        if (!onlyOneSelected)
            workbook.aTT().setNumSelectedTabs(workbook.aTT().bfh() + 1);
        if (listener != null)
            listener.onColumnChanged(index);
    }

    /** Tells the views that a sheet came back. */
    public void aTa() {
        if (listener != null)
            listener.onSheetContentChanged();
    }

    /** Tells the views that a sheet went away. */
    public void bmJ() {
        if (listener != null)
            listener.onSheetContentChanged();
    }

    /** Moves a sheet to another place. */
    public void eN(int oldIndex, int newIndex) {
        if (oldIndex < 0 || newIndex < 0 || oldIndex >= sheets.size() || newIndex >= sheets.size())
            return;
        aj sheet = sheets.remove(oldIndex);
        sheets.add(newIndex, sheet);
        workbook.setSheetOrder(oldIndex, newIndex);
        int active = workbook.aTT().getActiveSheetIndex();
        if (active == oldIndex)
            workbook.aTT().setActiveSheetIndex(newIndex);
        else if (oldIndex < active && active <= newIndex)
            workbook.aTT().setActiveSheetIndex(active - 1);
        else if (newIndex <= active && active < oldIndex)
            workbook.aTT().setActiveSheetIndex(active + 1);
        if (listener != null)
            listener.onSheetContentChanged();
    }

    /** Whether at least two sheets are visible, so that one may be removed. */
    public boolean bmj() {
        int visible = 0;
        for (int i = 0; i < sheets.size(); i++) {
            if (!workbook.isSheetHidden(i))
                visible++;
        }
        return visible > 1;
    }

    /** The active sheet. */
    public int DI() {
        int active = workbook.aTT().getActiveSheetIndex();
        return active < sheets.size() ? active : 0;
    }

    public void setActiveSheet(int index) {
        validateSheetIndex(index);
        workbook.aTT().setActiveSheetIndex(index);
    }

    /** The EXTERNSHEET index of a sheet. */
    public int fk(int sheetIndex) {
        return workbook.BT(sheetIndex);
    }

    /** The sheet of an EXTERNSHEET index, or -1. */
    public int FT(int externSheetIndex) {
        return workbook.getSheetIndexFromExternSheetIndex(externSheetIndex);
    }

    // charts

    /** Adds a chart on a new chart sheet. */
    public void w(h chart) {
        aj chartSheet = hG(true);
        chartSheet.s(chart);
        if (listener != null)
            listener.onHyperlink(chart);
    }

    /** Adds a chart to a sheet. */
    public void a(int sheetIndex, h chart) {
        FP(sheetIndex).s(chart);
        if (listener != null)
            listener.onHyperlink(chart);
    }

    /** Removes a chart from a sheet. */
    public void b(int sheetIndex, h chart) {
        FP(sheetIndex).v(chart);
    }

    /** Replaces a chart of a sheet. */
    public void a(int sheetIndex, h oldChart, h newChart) {
        aj sheet = FP(sheetIndex);
        int index = sheet.r(oldChart);
        if (index >= 0) {
            sheet.v(oldChart);
            sheet.b(newChart, index);
        } else {
            sheet.s(newChart);
        }
        if (listener != null)
            listener.onHyperlink(newChart);
    }

    /** The place of a drawing object on its sheet, in pixels of the sheet at 100%. */
    public Rect a(int sheetIndex, DrawingObject shape) {
        aj sheet = FP(sheetIndex);
        int left = columnsToPixels(sheet, shape.getLeftCell()) + shape.getLeftOffset();
        int top = rowsToPixels(sheet, shape.getTopCell()) + shape.getTopOffset();
        int right = columnsToPixels(sheet, shape.getRightCell()) + shape.getRightOffset();
        int bottom = rowsToPixels(sheet, shape.getBottomCell()) + shape.getBottomOffset();
        return new Rect(left, top, right, bottom);
    }

    /** The left edge of a column in pixels: widths in 1/256 of a 7-pixel character plus 5 pixels. */
    private static int columnsToPixels(aj sheet, int column) {
        int px = 0;
        for (int c = 0; c < column; c++) {
            int width = sheet.h(c, true);
            px += width == 0 ? 0 : width * 7 / 256 + 5;
        }
        return px;
    }

    /** The top edge of a row in pixels: heights in twips, 15 twips a pixel. */
    private static int rowsToPixels(aj sheet, int row) {
        int px = 0;
        for (int r = 0; r < row; r++)
            px += sheet.f(r, true) / 15;
        return px;
    }

    /** The next drawing id; the drawings of the sheets are numbered across the workbook. */
    public int bmF() {
        return drawingCounter;
    }

    /** Counts one more drawing. */
    public void bmG() {
        drawingCounter++;
    }

    /** The VBA project of an XLSM workbook, or null. */
    public RandomAccessFile bmI() {
        return vbaProject;
    }

    public void setVbaProject(RandomAccessFile file) {
        vbaProject = file;
        bOY = file != null;
    }

    // styles and fonts

    /** The font at a font index. */
    public x dK(short idx) {
        x font = fonts.get(idx);
        if (font == null) {
            font = new x(idx, workbook.BG(idx));
            fonts.put(idx, font);
        }
        return font;
    }

    /** The FONT record at a font index. */
    public FontRecord dL(short idx) {
        return workbook.BG(idx);
    }

    /** Adds a font with the default attributes. */
    public x bmk() {
        workbook.createNewFont();
        short fontNumber = (short) (workbook.getNumberOfFontRecords() - 1);
        if (fontNumber > 3)
            fontNumber++;
        return dK(fontNumber);
    }

    /** The number of fonts. */
    public int bml() {
        return workbook.getNumberOfFontRecords();
    }

    /** Adds a font; returns its font index. */
    public int c(FontRecord font) {
        int fontNumber = workbook.c(font);
        return fontNumber > 3 ? fontNumber + 1 : fontNumber;
    }

    /** The font index of a font with these attributes, added when there is none. */
    public int i(FontRecord font) {
        int n = workbook.a(font);
        if (n < 0)
            n = c(font);
        return n;
    }

    /** The cell style at index. */
    public g dM(short index) {
        if (index < 0 || index >= workbook.getNumExFormats())
            index = org.apache.poi.hssf.a.p.getDefaultXfIndex();
        return new g(index, workbook.BK(index), this);
    }

    /** The number formats. */
    public r bms() {
        return workbook.getDataFormat();
    }

    /** The palette. */
    public aa bmt() {
        return new aa(workbook.getCustomPalette());
    }

    /** A new style that is not in the workbook yet and sets no attribute group. */
    public g bmm() {
        ExtendedFormatRecord xf = new ExtendedFormatRecord();
        xf.e(workbook.BK(org.apache.poi.hssf.a.p.getDefaultXfIndex()));
        xf.fX(false);
        xf.fY(false);
        xf.fZ(false);
        xf.ga(false);
        xf.gb(false);
        xf.gc(false);
        return new g((short) -1, xf, workbook);
    }

    /** A new style with the default settings that is not in the workbook yet. */
    public g bmn() {
        ExtendedFormatRecord xf = new ExtendedFormatRecord();
        xf.e(workbook.BK(org.apache.poi.hssf.a.p.getDefaultXfIndex()));
        return new g((short) -1, xf, workbook);
    }

    /** Adds a cell format; returns its style. */
    public g g(ExtendedFormatRecord xf) {
        short index = (short) workbook.b(xf);
        return new g(index, xf, this);
    }

    /** The style of the workbook equal to proto, added when there is none. */
    public g G(g proto) {
        ExtendedFormatRecord exRecord = proto.biQ();
        int n = workbook.getNumExFormats();
        for (short i = 0; i < n; i++) {
            ExtendedFormatRecord oldRecord = workbook.BK(i);
            if (oldRecord.equals(exRecord))
                return new g(i, oldRecord, this);
        }
        return new g((short) workbook.b(exRecord), exRecord, this);
    }

    /** Like G, on a copy of the style's record, so that proto stays detached. */
    public g F(g proto) {
        ExtendedFormatRecord exRecord = new ExtendedFormatRecord();
        exRecord.e(proto.biQ());
        int n = workbook.getNumExFormats();
        for (short i = 0; i < n; i++) {
            ExtendedFormatRecord oldRecord = workbook.BK(i);
            if (oldRecord.equals(exRecord))
                return new g(i, oldRecord, this);
        }
        return new g((short) workbook.b(exRecord), exRecord, this);
    }

    /**
     * The style that base becomes when the attribute groups modifier sets are applied, with the
     * font changes fontChanges collected; found in or added to the workbook.
     */
    public g a(g base, g modifier, c fontChanges) {
        ExtendedFormatRecord exRecord = new ExtendedFormatRecord();
        exRecord.e(base.biQ());
        ExtendedFormatRecord mod = modifier.biQ();
        if (mod.aYc())
            exRecord.bo(mod.aXO());
        if (mod.aYd())
            exRecord.bn(mod.aWB());
        if (mod.aYe()) {
            exRecord.bs(mod.aXT());
            exRecord.bt(mod.aXU());
            exRecord.ap(mod.sl());
            exRecord.bu(mod.aXW());
            exRecord.bw(mod.aXY());
        }
        if (mod.aYf()) {
            exRecord.by(mod.aYj());
            exRecord.bz(mod.aYk());
            exRecord.bA(mod.aYl());
            exRecord.bB(mod.aYm());
            exRecord.bD(mod.aYo());
            exRecord.bE(mod.aYp());
            exRecord.bH(mod.aYs());
            exRecord.bI(mod.aYt());
            exRecord.bF(mod.aYq());
            exRecord.bJ(mod.aYu());
            exRecord.bK(mod.aYv());
        }
        if (mod.aYg()) {
            exRecord.bL(mod.aYw());
            exRecord.bN(mod.aYy());
            exRecord.bO(mod.aYz());
        }
        if (mod.aYh()) {
            exRecord.dY(mod.isLocked());
            exRecord.dZ(mod.isHidden());
        }
        if (fontChanges != null) {
            FontRecord changed = fontChanges.h(workbook.BG(exRecord.aWB()));
            if (changed != null)
                exRecord.bn((short) i(changed));
        }
        g proto = new g((short) -1, exRecord, workbook);
        return G(proto);
    }

    // strings and names

    /** The text of a shared string. */
    public String FQ(int index) {
        return workbook.BL(index).getString();
    }

    /** A shared string. */
    public org.apache.poi.hssf.record.h FR(int index) {
        return workbook.BL(index);
    }

    /** The number of text cells that use the shared strings. */
    public int aTi() {
        return workbook.getNumSSTStrings();
    }

    /** The number of different shared strings. */
    public int aTh() {
        return workbook.getNumSSTUniqueStrings();
    }

    /** The number of defined names. */
    public int bmq() {
        return workbook.getNumNames();
    }

    /** The defined name at index. */
    public z FS(int index) {
        return new z(this, workbook.getNameRecord(index));
    }

    /** Adds a defined name. */
    public z bmr() {
        NameRecord rec = workbook.addName(new NameRecord());
        return new z(this, rec);
    }

    // dates

    /** The date format the views use for typed dates. */
    public DateFormat uO() {
        return listener != null ? listener.uO() : null;
    }

    // views and commands

    /** Sets the view that is told about changes; null detaches it. */
    public void a(TableView view) {
        listener = view;
    }

    /** Sets the activity that runs the commands; null detaches it. */
    public void b(ExcelViewer activity) {
        viewer = activity;
    }

    /** Sets the activity and replays the commands of an interrupted session, if there are any. */
    public void B(ExcelViewer activity) throws IOException {
        viewer = activity;
        if (tempFiles == null)
            return;
        File log = tempFiles.createTempFile("commands.log");
        if (!log.exists() || log.length() == 0)
            return;
        RandomAccessFile raf = new RandomAccessFile(log, "r");
        try {
            while (raf.getFilePointer() < raf.length()) {
                int id = raf.readInt();
                Command cmd = CommandFactory.create(id);
                if (cmd == null)
                    break;
                cmd.load(viewer, this, raf);
                if (cmd instanceof ExcelUndoCommand)
                    undoStack.push((ExcelUndoCommand) cmd);
                modified = true;
            }
        } finally {
            raf.close();
        }
    }

    /** The workbook has been saved: its command log, undo steps and modified flag start again. */
    public void aRb() throws IOException {
        modified = false;
        undoStack.clear();
        if (tempFiles != null)
            tempFiles.deleteFile("commands.log");
    }

    /** Registers a command that has run, for undo and for the command log. */
    public void c(ExcelUndoCommand command) {
        if (command == null)
            return;
        undoStack.push(command);
        modified = true;
        appendToLog(command);
        // the views show the workbook modified (its title's mark)
        if (listener != null)
            listener.uN();
    }

    private void appendToLog(ExcelUndoCommand command) {
        if (tempFiles == null)
            return;
        try {
            RandomAccessFile raf = new RandomAccessFile(tempFiles.createTempFile("commands.log"), "rw");
            try {
                raf.seek(raf.length());
                raf.writeInt(command.getCommandId());
                command.save(raf);
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            // the command log only serves recovery; the command itself has run
        }
    }

    /** Writes pending changes of the command log. */
    public void wR() {
        for (aj s : sheets)
            s.blU().fz(true);
    }

    /** Starts a new session of commands on a freshly opened workbook. */
    public void bmy() {
        undoStack.clear();
    }

    /** Applies a saved view state to the views. */
    public void D(Command viewState) {
        if (listener != null)
            listener.onObjectChanged(viewState);
    }

    public boolean xl() {
        return undoStack.canUndo();
    }

    public boolean xm() {
        return undoStack.canRedo();
    }

    /** Undoes the last command. */
    public void wA() {
        if (undoStack.canUndo()) {
            if (listener != null)
                listener.uM();
            undoStack.undo();
            modified = true;
            if (listener != null)
                listener.uN();
        }
    }

    /** Redoes the last undone command. */
    public void wB() {
        if (undoStack.canRedo()) {
            if (listener != null)
                listener.uM();
            undoStack.redo();
            modified = true;
            if (listener != null)
                listener.uN();
        }
    }

    /** Whether the workbook changed since it was opened or saved. */
    public boolean asf() {
        return modified || undoStack.canUndo();
    }

    /** Marks the workbook as saved. */
    public void bmD() {
        modified = false;
    }

    /** Tells the views that the shown cells changed, as a filter hides or shows rows. */
    public void EG() {
        if (listener != null)
            listener.onSheetContentChanged();
    }

    /** Tells the views that row heights or column widths changed. */
    public void EF() {
        if (listener != null)
            listener.onSheetSizesChanged();
    }

    /** Tells the views that a row or column was resized. */
    public void a(boolean row, int index, short delta) {
        if (listener != null)
            listener.onRowOrColumnResize(row, index, delta);
    }

    /** Tells the views that panes were frozen or unfrozen. */
    public void a(boolean freeze, boolean rows, boolean columns) {
        if (listener != null)
            listener.setFrozenScroll(freeze, rows, columns);
    }

    /** A number for the names of a command's temp files. */
    public int Ya() {
        return ++nextId;
    }

    /** A temp file of the document with this name. */
    public File ne(String name) {
        return tempFiles.createTempFile(name);
    }

    /** Deletes a temp file of the document. */
    public void nf(String name) {
        tempFiles.deleteFile(name);
    }

    /**
     * Lets go of the workbook's files: reason 0 when the activity goes away, 1 when the document
     * is closed; the command log is deleted on close.
     */
    public void sc(int reason) {
        if (vbaProject != null) {
            try {
                vbaProject.close();
            } catch (IOException e) {
                // already closed
            }
            vbaProject = null;
        }
        if (reason == 1 && tempFiles != null)
            tempFiles.deleteFile("commands.log");
        listener = null;
        undoStack.clear();
    }

    // password

    public String apz() {
        return password;
    }

    /** Sets the password the workbook is saved with; null saves it without one. */
    public void kv(String newPassword) throws IOException {
        password = newPassword;
        modified = true;
    }

    /** Sets the password the workbook was opened with. */
    public void ky(String openedWith) {
        password = openedWith;
    }

    // formulas

    /** Asks for all formulas to be recalculated when the workbook is shown. */
    public void hH(boolean force) {
        forceRecalculation = force;
    }

    /** Whether the formulas have to be recalculated when the workbook is shown. */
    public boolean bmC() {
        return forceRecalculation;
    }

    private org.apache.poi.ss.formula.h evaluator() {
        if (evaluator == null)
            evaluator = new org.apache.poi.ss.formula.h(this);
        return evaluator;
    }

    /** Recalculates the formulas after cells changed; returns the number that could not be calculated. */
    public int bmu() {
        return evaluator().recalculateAll();
    }

    /** Recalculates the formulas after rows, columns or sheets changed; returns the number that could not be calculated. */
    public int bmv() {
        forceRecalculation = false;
        evaluator().clearAllCachedResultValues();
        return evaluator().recalculateAll();
    }

    /** Tells the formula evaluator that a cell changed. */
    public void s(f cell) {
        evaluator().notifyUpdateCell(cell);
        modified = true;
    }

    /** Moves the references of every formula of the workbook. */
    void shiftFormulas(org.apache.poi.hssf.record.formula.v shifter, int externSheetIndex) {
        for (int i = 0; i < sheets.size(); i++)
            sheets.get(i).blU().a(shifter, workbook.BT(i));
        evaluator().clearAllCachedResultValues();
    }

    // Context: the workbook as formulas see it

    public String getSheetNameByExternSheet(int externSheetIndex) {
        int sheetIndex = workbook.getSheetIndexFromExternSheetIndex(externSheetIndex);
        return sheetIndex >= 0 && sheetIndex < sheets.size() ? workbook.getSheetName(sheetIndex) : null;
    }

    public int getExternSheetIndex(String sheetName) {
        int sheetIndex = workbook.getSheetIndex(sheetName);
        if (sheetIndex < 0)
            throw new IllegalArgumentException("Sheet '" + sheetName + "' does not exist");
        return workbook.BT(sheetIndex);
    }

    public String getNameText(int nameIndex) {
        return workbook.getNameRecord(nameIndex).getNameText();
    }

    public int getNameIndex(String name) {
        for (int i = 0; i < workbook.getNumNames(); i++) {
            if (workbook.getNameRecord(i).getNameText().equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    public String resolveNameXText(NameXPtg ptg) {
        String name = workbook.resolveNameXText(ptg.getSheetRefIndex(), ptg.getNameIndex());
        return name == null ? "#NAME?" : name;
    }

    public NameXPtg getNameXPtg(String name) {
        if (org.apache.poi.hssf.record.formula.b.d.mG(name) == null)
            return null;
        int[] ref = workbook.getExternalFunctionName(name);
        return new NameXPtg(ref[0], ref[1]);
    }

    // writing

    /**
     * Writes the workbook stream: the globals, then each sheet. The stream must be able to go back
     * (a SectorSink), so that the sheet positions can be put into the globals. Returns the bytes
     * written.
     */
    public int a(final OutputStream stream, int offset, byte[] buffer, OleExporter exporter) throws IOException {
        int numSheets = sheets.size();
        for (int i = 0; i < numSheets; i++)
            addFilterName(i);
        final DrawingWriter drawingWriter = new DrawingWriter();
        int position = offset + workbook.a(stream, offset, buffer, new org.apache.poi.hssf.a.p.DrawingGroupWriter() {
            public int writeDrawingGroup(OutputStream out) throws IOException {
                return drawingWriter.writeDrawingRecords(out, an.this);
            }
        });
        drawingCounter = 1;
        for (int i = 0; i < numSheets; i++) {
            workbook.a(i, stream, position, buffer);
            position += sheets.get(i).blU().a(this, stream, position, buffer, exporter, i, numSheets, tempFiles);
        }
        exporter.reportProgress(100);
        modified = false;
        return position - offset;
    }

    /** Makes the _FilterDatabase name of a sheet with an auto-filter. */
    private void addFilterName(int sheetIndex) {
        w filter = sheets.get(sheetIndex).Dv();
        if (filter == null || filter.bkv() < 0)
            return;
        NameRecord name = workbook.getSpecificBuiltinRecord(NameRecord.BUILTIN_FILTER_DB, sheetIndex);
        if (name == null)
            name = workbook.addName(new NameRecord(NameRecord.BUILTIN_FILTER_DB, sheetIndex));
        int externSheet = workbook.BT(sheetIndex);
        int lastRow = filter.aXA() < 0 ? FP(sheetIndex).getLastRowNum() : filter.aXA();
        int lastCol = filter.bfA() < 0 ? FP(sheetIndex).blX() : filter.bfA();
        name.setNameDefinition(new org.apache.poi.hssf.record.formula.as[] {
                new org.apache.poi.hssf.record.formula.Area3DPtg(filter.aXz(), lastRow, filter.bkv(), lastCol, false,
                        false, false, false, externSheet) });
    }
}
