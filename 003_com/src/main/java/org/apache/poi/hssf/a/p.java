package org.apache.poi.hssf.a;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.ContinueRecord;
import org.apache.poi.hssf.record.DrawingGroupRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.ExternSheetRecord;
import org.apache.poi.hssf.record.ExternalNameRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.record.FormatRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.PaletteRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.SupBookRecord;
import org.apache.poi.hssf.record.UnknownRecord;
import org.apache.poi.hssf.record.WindowOneRecord;
import org.apache.poi.hssf.record.h;
import org.apache.poi.util.LittleEndian;

/**
 * The workbook globals: the records from the workbook BOF to its EOF. It keeps the fonts, cell
 * formats, number formats, shared strings, sheet names, defined names and external references,
 * and writes the globals back with the stream positions of the sheets.
 */
public final class p {

    /** The index of the default cell format. */
    private static final short DEFAULT_XF_INDEX = 15;

    private static final int CODEPAGE = 0x04B0;

    private final List<Record> records = new ArrayList<Record>();
    private final List<BoundSheetRecord> boundsheets = new ArrayList<BoundSheetRecord>();
    private final List<FontRecord> fonts = new ArrayList<FontRecord>();
    private final List<ExtendedFormatRecord> xfs = new ArrayList<ExtendedFormatRecord>();
    private final List<FormatRecord> formats = new ArrayList<FormatRecord>();
    private final List<NameRecord> names = new ArrayList<NameRecord>();
    private final List<ExternalNameRecord> addInNames = new ArrayList<ExternalNameRecord>();
    private SSTRecord sst;
    private WindowOneRecord windowOne;
    private PaletteRecord palette;
    private ExternSheetRecord externSheet;
    private int internalSupBook = -1;
    private int addInSupBook = -1;
    private int supBookCount;
    private boolean uses1904;
    private DrawingGroupRecord drawingGroup;
    private int maxFormatId = 0xA4;
    private org.apache.poi.hssf.usermodel.r dataFormat;
    /** The stream offsets of the BOUNDSHEET records from the last write, to put the sheet positions in. */
    private int[] boundSheetOffsets;

    private p() {
    }

    /** The index of the default cell format. */
    public static short getDefaultXfIndex() {
        return DEFAULT_XF_INDEX;
    }

    /**
     * Builds the globals from the records of a workbook stream, up to the workbook EOF. Returns the
     * workbook; lastRecord receives the index of that EOF.
     */
    public static p a(List<Record> recs, int[] lastRecord) {
        p wb = new p();
        int k;
        for (k = 0; k < recs.size(); k++) {
            Record rec = recs.get(k);
            if (rec instanceof EOFRecord) {
                wb.records.add(rec);
                break;
            }
            if (rec instanceof ContinueRecord && wb.drawingGroup != null
                    && wb.records.get(wb.records.size() - 1) == wb.drawingGroup) {
                // the drawing group goes on in CONTINUE records; keep it in one piece
                byte[] more = ((ContinueRecord) rec).getData();
                byte[] old = wb.drawingGroup.aUq();
                byte[] all = new byte[old.length + more.length];
                System.arraycopy(old, 0, all, 0, old.length);
                System.arraycopy(more, 0, all, old.length, more.length);
                DrawingGroupRecord merged = new DrawingGroupRecord(all);
                wb.records.set(wb.records.size() - 1, merged);
                wb.drawingGroup = merged;
                continue;
            }
            wb.take(rec);
            wb.records.add(rec);
        }
        lastRecord[0] = k;
        wb.ensureExternalReferences();
        if (wb.sst == null) {
            wb.sst = new SSTRecord();
            wb.records.add(wb.records.size() - 1, wb.sst);
        }
        if (wb.windowOne == null) {
            wb.windowOne = new WindowOneRecord();
            wb.records.add(1, wb.windowOne);
        }
        return wb;
    }

    private void take(Record rec) {
        if (rec instanceof BoundSheetRecord)
            boundsheets.add((BoundSheetRecord) rec);
        else if (rec instanceof FontRecord)
            fonts.add((FontRecord) rec);
        else if (rec instanceof ExtendedFormatRecord)
            xfs.add((ExtendedFormatRecord) rec);
        else if (rec instanceof FormatRecord) {
            formats.add((FormatRecord) rec);
            maxFormatId = Math.max(maxFormatId, ((FormatRecord) rec).getIndexCode());
        } else if (rec instanceof NameRecord)
            names.add((NameRecord) rec);
        else if (rec instanceof SSTRecord)
            sst = (SSTRecord) rec;
        else if (rec instanceof WindowOneRecord)
            windowOne = (WindowOneRecord) rec;
        else if (rec instanceof PaletteRecord)
            palette = (PaletteRecord) rec;
        else if (rec instanceof ExternSheetRecord)
            externSheet = (ExternSheetRecord) rec;
        else if (rec instanceof SupBookRecord) {
            SupBookRecord sb = (SupBookRecord) rec;
            if (sb.isInternalReferences())
                internalSupBook = supBookCount;
            else if (sb.isAddInFunctions())
                addInSupBook = supBookCount;
            supBookCount++;
        } else if (rec instanceof ExternalNameRecord) {
            if (supBookCount - 1 == addInSupBook)
                addInNames.add((ExternalNameRecord) rec);
        } else if (rec instanceof DrawingGroupRecord)
            drawingGroup = (DrawingGroupRecord) rec;
        else if (rec.aUi() == 0x22 && rec instanceof UnknownRecord)
            uses1904 = LittleEndian.getUShort(((UnknownRecord) rec).getData(), 0) != 0;
    }

    /** The globals of a new workbook without sheets. */
    public static p createWorkbook() {
        p wb = new p();
        List<Record> r = wb.records;
        r.add(m.aq(BOFRecord.TYPE_WORKBOOK));
        r.add(new UnknownRecord(0xE1, shortBytes(CODEPAGE))); // INTERFACEHDR
        r.add(new UnknownRecord(0xC1, new byte[2])); // MMS
        r.add(new UnknownRecord(0xE2, new byte[0])); // INTERFACEEND
        r.add(new UnknownRecord(0x5C, writeAccess())); // WRITEACCESS
        r.add(new UnknownRecord(0x42, shortBytes(CODEPAGE))); // CODEPAGE
        r.add(new UnknownRecord(0x161, new byte[2])); // DSF
        r.add(new UnknownRecord(0x13D, shortBytes(0))); // TABID
        r.add(new UnknownRecord(0x9C, shortBytes(0x0E))); // FNGROUPCOUNT
        r.add(new UnknownRecord(0x19, new byte[2])); // WINDOWPROTECT
        r.add(new UnknownRecord(0x12, new byte[2])); // PROTECT
        r.add(new UnknownRecord(0x13, new byte[2])); // PASSWORD
        r.add(new UnknownRecord(0x1AF, new byte[2])); // PROT4REV
        r.add(new UnknownRecord(0x1BC, new byte[2])); // PROT4REVPASS
        wb.windowOne = new WindowOneRecord();
        r.add(wb.windowOne);
        r.add(new UnknownRecord(0x40, new byte[2])); // BACKUP
        r.add(new UnknownRecord(0x8D, new byte[2])); // HIDEOBJ
        r.add(new UnknownRecord(0x22, new byte[2])); // DATEMODE
        r.add(new UnknownRecord(0x0E, shortBytes(1))); // PRECISION
        r.add(new UnknownRecord(0x1B7, new byte[2])); // REFRESHALL
        r.add(new UnknownRecord(0xDA, new byte[2])); // BOOKBOOL
        for (int i = 0; i < 4; i++) {
            FontRecord font = createFont();
            wb.fonts.add(font);
            r.add(font);
        }
        String[] builtInFormats = { "\"$\"#,##0_);\\(\"$\"#,##0\\)", "\"$\"#,##0_);[Red]\\(\"$\"#,##0\\)",
                "\"$\"#,##0.00_);\\(\"$\"#,##0.00\\)", "\"$\"#,##0.00_);[Red]\\(\"$\"#,##0.00\\)",
                "_(\"$\"* #,##0_);_(\"$\"* \\(#,##0\\);_(\"$\"* \"-\"_);_(@_)",
                "_(* #,##0_);_(* \\(#,##0\\);_(* \"-\"_);_(@_)",
                "_(\"$\"* #,##0.00_);_(\"$\"* \\(#,##0.00\\);_(\"$\"* \"-\"??_);_(@_)",
                "_(* #,##0.00_);_(* \\(#,##0.00\\);_(* \"-\"??_);_(@_)" };
        int[] builtInIds = { 5, 6, 7, 8, 0x2A, 0x29, 0x2C, 0x2B };
        for (int i = 0; i < builtInIds.length; i++) {
            FormatRecord fr = new FormatRecord(builtInIds[i], builtInFormats[i]);
            wb.formats.add(fr);
            r.add(fr);
        }
        for (int i = 0; i < 21; i++) {
            ExtendedFormatRecord xf = createExtendedFormat(i);
            wb.xfs.add(xf);
            r.add(xf);
        }
        int[][] styles = { { 0x10, 3 }, { 0x11, 6 }, { 0x12, 4 }, { 0x13, 7 }, { 0x00, 0 }, { 0x14, 5 } };
        for (int[] s : styles) {
            byte[] data = new byte[4];
            LittleEndian.putUShort(data, 0, 0x8000 | s[0]);
            data[2] = (byte) s[1];
            data[3] = (byte) 0xFF;
            r.add(new UnknownRecord(0x293, data)); // STYLE
        }
        r.add(new UnknownRecord(0x160, new byte[2])); // USESELFS
        // the BOUNDSHEET records go here
        r.add(new UnknownRecord(0x8C, new byte[] { 1, 0, 1, 0 })); // COUNTRY
        wb.sst = new SSTRecord();
        r.add(wb.sst);
        r.add(EOFRecord.evJ);
        return wb;
    }

    private static byte[] shortBytes(int value) {
        byte[] b = new byte[2];
        LittleEndian.putUShort(b, 0, value);
        return b;
    }

    private static byte[] writeAccess() {
        byte[] data = new byte[112];
        java.util.Arrays.fill(data, (byte) ' ');
        data[0] = 0;
        data[1] = 0;
        data[2] = 0;
        return data;
    }

    private static FontRecord createFont() {
        FontRecord font = new FontRecord();
        font.bS((short) 200);
        font.bU((short) 0x7FFF);
        font.bV((short) 400);
        font.kq("Arial");
        return font;
    }

    private static ExtendedFormatRecord createExtendedFormat(int id) {
        ExtendedFormatRecord xf = new ExtendedFormatRecord();
        int font = id >= 1 && id <= 2 ? 1 : id >= 3 && id <= 4 ? 2 : 0;
        short format = 0;
        switch (id) {
            case 16: format = 0x2B; font = 1; break;
            case 17: format = 0x29; font = 1; break;
            case 18: format = 0x2C; font = 1; break;
            case 19: format = 0x2A; font = 1; break;
            case 20: format = 0x09; font = 1; break;
        }
        xf.bn((short) font);
        xf.bo(format);
        xf.dY(true);
        if (id != DEFAULT_XF_INDEX) {
            xf.setCellXf(false);
            xf.bq((short) 0xFFF);
            if (id > 0 && id < DEFAULT_XF_INDEX) {
                xf.fZ(true);
                xf.ga(true);
                xf.gb(true);
                xf.gc(true);
                xf.fX(true);
            } else if (id > DEFAULT_XF_INDEX) {
                xf.fZ(true);
                xf.ga(true);
                xf.gb(true);
                xf.gc(true);
                xf.fY(true);
            }
        } else {
            xf.setCellXf(true);
            xf.bq((short) 0);
        }
        xf.bt((short) 2);
        xf.bN((short) 64);
        xf.bO((short) 65);
        return xf;
    }

    // sheets

    public int getNumSheets() {
        return boundsheets.size();
    }

    public String getSheetName(int sheetIndex) {
        return boundsheets.get(sheetIndex).getSheetname();
    }

    public void setSheetName(int sheetIndex, String name) {
        if (sheetIndex < boundsheets.size()) {
            boundsheets.get(sheetIndex).setSheetname(name);
            return;
        }
        BoundSheetRecord bsr = new BoundSheetRecord(name);
        boundsheets.add(bsr);
        records.add(boundSheetInsertPosition(), bsr);
        ensureExternalReferences();
    }

    private int boundSheetInsertPosition() {
        int pos = -1;
        for (int i = 0; i < records.size(); i++) {
            Record r = records.get(i);
            int sid = r.aUi();
            if (r instanceof BoundSheetRecord || sid == 0x160 || sid == 0x293 || r instanceof ExtendedFormatRecord)
                pos = i;
        }
        return pos < 0 ? records.size() - 1 : pos + 1;
    }

    /** Whether another sheet than excludeSheetIdx has this name; names compare without case. */
    public boolean doesContainsSheetName(String name, int excludeSheetIdx) {
        for (int i = 0; i < boundsheets.size(); i++) {
            if (i != excludeSheetIdx && boundsheets.get(i).getSheetname().equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /** The index of the sheet with this name, or -1. */
    public int getSheetIndex(String name) {
        for (int i = 0; i < boundsheets.size(); i++) {
            if (boundsheets.get(i).getSheetname().equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    public boolean isSheetHidden(int sheetIndex) {
        return boundsheets.get(sheetIndex).getVisibility() != 0;
    }

    public void setChartSheet(int sheetIndex, boolean chart) {
        boundsheets.get(sheetIndex).setChartSheet(chart);
    }

    /** Removes a sheet with the names that belong to it. */
    public void removeSheet(int sheetIndex) {
        BoundSheetRecord bsr = boundsheets.remove(sheetIndex);
        records.remove(bsr);
        for (int i = names.size() - 1; i >= 0; i--) {
            NameRecord nr = names.get(i);
            if (nr.getSheetNumber() == sheetIndex + 1) {
                names.remove(i);
                records.remove(nr);
            } else if (nr.getSheetNumber() > sheetIndex + 1) {
                nr.setSheetNumber(nr.getSheetNumber() - 1);
            }
        }
        if (externSheet != null && internalSupBook >= 0)
            externSheet.adjustSheetIndexes(sheetIndex, -1);
        fixTabIdRecord();
    }

    /**
     * Puts a removed sheet back at index, with the names it had. nameIndexes lists their places in
     * the name table, as BJ gave them before the removal.
     */
    public void insertSheet(int sheetIndex, String name, List<NameRecord> sheetNames, ArrayList<Integer> nameIndexes) {
        BoundSheetRecord bsr = new BoundSheetRecord(name);
        int recordPos = sheetIndex < boundsheets.size() ? records.indexOf(boundsheets.get(sheetIndex))
                : boundSheetInsertPosition();
        boundsheets.add(sheetIndex, bsr);
        records.add(recordPos, bsr);
        for (NameRecord nr : names) {
            if (nr.getSheetNumber() > sheetIndex)
                nr.setSheetNumber(nr.getSheetNumber() + 1);
        }
        if (sheetNames != null && nameIndexes != null) {
            for (int i = 0; i < sheetNames.size() && i < nameIndexes.size(); i++) {
                NameRecord nr = sheetNames.get(i);
                nr.setSheetNumber(sheetIndex + 1);
                int at = Math.min(nameIndexes.get(i).intValue(), names.size());
                addName(nr, at);
            }
        }
        if (externSheet != null && internalSupBook >= 0)
            externSheet.adjustSheetIndexes(boundsheets.size() - 1, sheetIndex);
        fixTabIdRecord();
        ensureExternalReferences();
    }

    /** Moves a sheet to another place of the sheet order. */
    public void setSheetOrder(int oldIndex, int newIndex) {
        BoundSheetRecord bsr = boundsheets.remove(oldIndex);
        boundsheets.add(newIndex, bsr);
        int first = records.size();
        for (BoundSheetRecord b : boundsheets)
            first = Math.min(first, records.indexOf(b) < 0 ? first : records.indexOf(b));
        records.removeAll(boundsheets);
        records.addAll(Math.min(first, records.size()), boundsheets);
        for (NameRecord nr : names) {
            int s = nr.getSheetNumber() - 1;
            if (s < 0)
                continue;
            if (s == oldIndex)
                nr.setSheetNumber(newIndex + 1);
            else if (oldIndex < newIndex && s > oldIndex && s <= newIndex)
                nr.setSheetNumber(s);
            else if (oldIndex > newIndex && s >= newIndex && s < oldIndex)
                nr.setSheetNumber(s + 2);
        }
        if (externSheet != null && internalSupBook >= 0)
            externSheet.adjustSheetIndexes(oldIndex, newIndex);
    }

    private void fixTabIdRecord() {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).aUi() == 0x13D) {
                byte[] data = new byte[2 * boundsheets.size()];
                for (int k = 0; k < boundsheets.size(); k++)
                    LittleEndian.putUShort(data, 2 * k, k);
                records.set(i, new UnknownRecord(0x13D, data));
                return;
            }
        }
    }

    /** The workbook window record: active sheet, first tab, selected tabs. */
    public WindowOneRecord aTT() {
        return windowOne;
    }

    // fonts

    /** The font at a font index; index 4 does not exist, so 5 and up are one place lower. */
    public FontRecord BG(short idx) {
        int index = idx;
        if (index > 4)
            index--;
        if (index >= fonts.size())
            index = 0;
        return fonts.get(index);
    }

    /** Adds a font with the default attributes and returns it. */
    public FontRecord createNewFont() {
        FontRecord font = createFont();
        c(font);
        return font;
    }

    /** The font index of a font of this workbook. */
    public int b(FontRecord font) {
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i) == font)
                return i > 3 ? i + 1 : i;
        }
        throw new IllegalArgumentException("Could not find that font!");
    }

    /** The font index of a font with the same attributes, or -1. */
    public int a(FontRecord font) {
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i).sameProperties(font))
                return i > 3 ? i + 1 : i;
        }
        return -1;
    }

    /** Adds a font after the last one; returns its place in the font list. */
    public int c(FontRecord font) {
        int pos = fonts.isEmpty() ? boundSheetInsertPosition() : records.indexOf(fonts.get(fonts.size() - 1)) + 1;
        records.add(pos, font);
        fonts.add(font);
        return fonts.size() - 1;
    }

    public int getNumberOfFontRecords() {
        return fonts.size();
    }

    // cell formats

    public int getNumExFormats() {
        return xfs.size();
    }

    public ExtendedFormatRecord BK(int index) {
        return xfs.get(index);
    }

    /** The index of an equal cell format, or -1. */
    public int a(ExtendedFormatRecord xf) {
        for (int i = 0; i < xfs.size(); i++) {
            if (xfs.get(i).equals(xf))
                return i;
        }
        return -1;
    }

    /** Adds a cell format after the last one; returns its index. */
    public int b(ExtendedFormatRecord xf) {
        int pos = records.indexOf(xfs.get(xfs.size() - 1)) + 1;
        records.add(pos, xf);
        xfs.add(xf);
        return xfs.size() - 1;
    }

    /** Adds a cell format with the default settings and returns it. */
    public ExtendedFormatRecord createCellXF() {
        ExtendedFormatRecord xf = createExtendedFormat(DEFAULT_XF_INDEX);
        b(xf);
        return xf;
    }

    // number formats

    public List<FormatRecord> getFormats() {
        return formats;
    }

    /** The index of the format string, added to the workbook when it is not there. */
    public short md(String format) {
        return getFormat(format, true);
    }

    public short getFormat(String format, boolean createIfNotFound) {
        for (FormatRecord r : formats) {
            if (r.getFormatString().equals(format))
                return (short) r.getIndexCode();
        }
        if (!createIfNotFound)
            return -1;
        maxFormatId = maxFormatId >= 0xA4 ? maxFormatId + 1 : 0xA4;
        addFormat(maxFormatId, format);
        return (short) maxFormatId;
    }

    /** Adds a format string under the given index, replacing one of the same index. */
    public void addFormat(int index, String format) {
        FormatRecord rec = new FormatRecord(index, format);
        for (int i = 0; i < formats.size(); i++) {
            if (formats.get(i).getIndexCode() == index) {
                records.set(records.indexOf(formats.get(i)), rec);
                formats.set(i, rec);
                return;
            }
        }
        int pos = formats.isEmpty() ? records.indexOf(xfs.get(0)) : records.indexOf(formats.get(formats.size() - 1)) + 1;
        records.add(pos, rec);
        formats.add(rec);
        maxFormatId = Math.max(maxFormatId, index);
    }

    /** The number formats of the workbook, as the user model sees them. */
    public org.apache.poi.hssf.usermodel.r getDataFormat() {
        if (dataFormat == null)
            dataFormat = new org.apache.poi.hssf.usermodel.r(this);
        return dataFormat;
    }

    // shared strings

    /** Adds a string to the shared string table; returns its index. */
    public int a(h string) {
        return sst.addString(string);
    }

    public h BL(int index) {
        return sst.getString(index);
    }

    public void removeSSTString() {
        sst.releaseString();
    }

    public int getNumSSTStrings() {
        return sst.getNumStrings();
    }

    public int getNumSSTUniqueStrings() {
        return sst.getNumUniqueStrings();
    }

    // dates

    public boolean isUsing1904DateWindowing() {
        return uses1904;
    }

    /** Sets the 1904 date system. */
    public void fD(boolean use1904) {
        uses1904 = use1904;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).aUi() == 0x22) {
                records.set(i, new UnknownRecord(0x22, shortBytes(use1904 ? 1 : 0)));
                return;
            }
        }
    }

    // palette

    /** The palette, created with the default colors on first use. */
    public PaletteRecord getCustomPalette() {
        if (palette == null) {
            palette = new PaletteRecord();
            int pos = records.indexOf(xfs.get(xfs.size() - 1)) + 1;
            while (pos < records.size() && records.get(pos).aUi() == 0x293)
                pos++;
            records.add(pos, palette);
        }
        return palette;
    }

    // names and external references

    public int getNumNames() {
        return names.size();
    }

    public NameRecord getNameRecord(int index) {
        return names.get(index);
    }

    /** Adds a name at the end of the name table. */
    public NameRecord addName(NameRecord name) {
        addName(name, names.size());
        return name;
    }

    private void addName(NameRecord name, int index) {
        int pos;
        if (names.isEmpty()) {
            pos = externSheet != null ? records.indexOf(externSheet) + 1 : boundSheetInsertPosition();
            if (pos <= 0)
                pos = boundSheetInsertPosition();
        } else if (index >= names.size()) {
            pos = records.indexOf(names.get(names.size() - 1)) + 1;
        } else {
            pos = records.indexOf(names.get(index));
        }
        records.add(pos, name);
        names.add(index, name);
    }

    public void removeName(int index) {
        NameRecord nr = names.remove(index);
        records.remove(nr);
    }

    /** The name of the given built-in kind for a sheet (0-based), or null. */
    public NameRecord getSpecificBuiltinRecord(byte builtin, int sheetIndex) {
        for (NameRecord nr : names) {
            if (nr.isBuiltInName() && nr.getBuiltInName() == builtin && nr.getSheetNumber() == sheetIndex + 1)
                return nr;
        }
        return null;
    }

    /** The places in the name table of the names that belong to the sheet. */
    public ArrayList<Integer> BJ(int sheetIndex) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).getSheetNumber() == sheetIndex + 1)
                result.add(Integer.valueOf(i));
        }
        return result;
    }

    /** The names that belong to the sheet, in table order. */
    public List<NameRecord> getSheetNames(int sheetIndex) {
        List<NameRecord> result = new ArrayList<NameRecord>();
        for (NameRecord nr : names) {
            if (nr.getSheetNumber() == sheetIndex + 1)
                result.add(nr);
        }
        return result;
    }

    /** Makes sure the SUPBOOK and EXTERNSHEET records for references between sheets are there. */
    private void ensureExternalReferences() {
        if (internalSupBook >= 0 && externSheet != null)
            return;
        int pos = boundSheetInsertPosition();
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).aUi() == 0x8C) {
                pos = i + 1;
                break;
            }
        }
        if (internalSupBook < 0) {
            SupBookRecord sb = SupBookRecord.createInternalReferences(Math.max(1, boundsheets.size()));
            records.add(pos++, sb);
            internalSupBook = supBookCount++;
        }
        if (externSheet == null) {
            externSheet = new ExternSheetRecord();
            records.add(pos, externSheet);
        }
    }

    /** The EXTERNSHEET index for a sheet of this workbook, added when missing. */
    public int BT(int sheetIndex) {
        ensureExternalReferences();
        int ix = externSheet.getRefIxForSheet(internalSupBook, sheetIndex);
        if (ix >= 0)
            return ix;
        return externSheet.addRef(internalSupBook, sheetIndex, sheetIndex);
    }

    /** The sheet an EXTERNSHEET index points at, or -1 for another workbook. */
    public int getSheetIndexFromExternSheetIndex(int externSheetIndex) {
        if (externSheet == null || externSheetIndex < 0 || externSheetIndex >= externSheet.getNumOfRefs())
            return -1;
        if (externSheet.getExtbookIndexFromRefIndex(externSheetIndex) != internalSupBook)
            return -1;
        return externSheet.getFirstSheetIndexFromRefIndex(externSheetIndex);
    }

    /** The name of an add-in function that a NAMEX token refers to, or null. */
    public String resolveNameXText(int externSheetIndex, int nameIndex) {
        if (externSheet == null || externSheetIndex < 0 || externSheetIndex >= externSheet.getNumOfRefs())
            return null;
        if (externSheet.getExtbookIndexFromRefIndex(externSheetIndex) != addInSupBook)
            return null;
        return nameIndex >= 0 && nameIndex < addInNames.size() ? addInNames.get(nameIndex).getText() : null;
    }

    /**
     * The EXTERNSHEET index and name index under which an add-in function is named, added when
     * missing; null when the function is not known.
     */
    public int[] getExternalFunctionName(String name) {
        for (int i = 0; i < addInNames.size(); i++) {
            if (addInNames.get(i).getText().equalsIgnoreCase(name))
                return new int[] { addInRef(), i };
        }
        if (addInSupBook < 0) {
            int pos = records.indexOf(externSheet);
            records.add(pos, SupBookRecord.createAddInFunctions());
            addInSupBook = supBookCount++;
        }
        ExternalNameRecord en = new ExternalNameRecord(name);
        int pos = records.indexOf(externSheet);
        records.add(pos, en);
        addInNames.add(en);
        return new int[] { addInRef(), addInNames.size() - 1 };
    }

    private int addInRef() {
        int ix = externSheet.getRefIxForSheet(addInSupBook, -2);
        if (ix >= 0)
            return ix;
        return externSheet.addRef(addInSupBook, -2, -2);
    }

    // drawings

    /** The drawing group of the workbook as read, or null. */
    public DrawingGroupRecord getDrawingGroup() {
        return drawingGroup;
    }

    // writing

    /** Writes the BOUNDSHEET records once the sheets are written. */
    public interface DrawingGroupWriter {
        int writeDrawingGroup(OutputStream out) throws IOException;
    }

    /**
     * Writes the globals. The drawing group is written by groupWriter, in the place the workbook
     * had it or before the BOUNDSHEET records. Returns the bytes written; the sheet positions go in
     * later through a(int, OutputStream, int, byte[]).
     */
    public int a(OutputStream out, int offset, byte[] buffer, DrawingGroupWriter groupWriter) throws IOException {
        int pos = offset;
        boundSheetOffsets = new int[boundsheets.size()];
        boolean groupWritten = false;
        for (Record rec : records) {
            if (rec instanceof DrawingGroupRecord) {
                if (!groupWritten && groupWriter != null)
                    pos += groupWriter.writeDrawingGroup(out);
                groupWritten = true;
                continue;
            }
            if (rec instanceof BoundSheetRecord) {
                if (!groupWritten && groupWriter != null) {
                    pos += groupWriter.writeDrawingGroup(out);
                    groupWritten = true;
                }
                boundSheetOffsets[boundsheets.indexOf(rec)] = pos;
            }
            if (rec instanceof SupBookRecord && ((SupBookRecord) rec).isInternalReferences()) {
                rec = SupBookRecord.createInternalReferences(boundsheets.size());
            }
            int size = rec.getRecordSize();
            byte[] b = size > buffer.length ? new byte[size] : buffer;
            int n = rec.serialize(0, b);
            out.write(b, 0, n);
            pos += n;
        }
        return pos - offset;
    }

    /**
     * Puts the stream position of sheet sheetIndex into its BOUNDSHEET record. The stream must be
     * able to seek back (a SectorSink); the write position is restored afterwards.
     */
    public void a(int sheetIndex, OutputStream out, int sheetPosition, byte[] buffer) throws IOException {
        BoundSheetRecord bsr = boundsheets.get(sheetIndex);
        bsr.setPositionOfBof(sheetPosition);
        if (!(out instanceof com.fenlerel.olewriter.SectorSink) || boundSheetOffsets == null)
            throw new IOException("The workbook stream cannot go back to the sheet list");
        com.fenlerel.olewriter.SectorSink sink = (com.fenlerel.olewriter.SectorSink) out;
        sink.seek(boundSheetOffsets[sheetIndex]);
        int n = bsr.serialize(0, buffer);
        out.write(buffer, 0, n);
        sink.skipToEnd();
    }
}
