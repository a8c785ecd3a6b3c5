/*
 * Turns a whole workbook stream into a list of Record objects. a reads the input fully into
 * memory, then walks it record by record through RecordInputStream. On a FILEPASS record it builds
 * an RC4 cipher or key from that record's body and the password, and continues with a new stream
 * over the remaining bytes that is given the cipher or key. readRecords splits RK, MULRK and
 * MULBLANK records into single NumberRecord or BlankRecord cells and passes every other record to
 * createRecord, which maps the sid to a record class or falls back to UnknownRecord. needsPassword
 * walks the same stream only as far as a FILEPASS record, to tell whether the default password
 * opens it.
 */
package org.apache.poi.hssf.record;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.fenlerel.office.crypto.EncryptionInfo;
import com.fenlerel.office.crypto.EncryptionVersion1;
import com.fenlerel.office.crypto.Rc4Key;
import com.fenlerel.office.crypto.Rc4PasswordEncryptor;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import org.apache.poi.util.LittleEndian;

/**
 * Reads the records of a workbook stream. Each record type the model knows gets its own class,
 * others are kept as UnknownRecord. Cells stored several to a record (MULRK, MULBLANK) or as RK
 * numbers become one NUMBER or BLANK record each. A stream protected by a password (FILEPASS) is
 * decrypted with the given password, or with Excel's default one when there is none.
 */
public final class RecordFactory {

    /**
     * These types are handled by hand rather than by a record class: FILEPASS switches the stream,
     * and the other three are split into cells.
     */
    private static final short FILEPASS_SID = 0x2F;
    private static final short RK_SID = 0x27E;
    private static final short MULRK_SID = 0xBD;
    private static final short MULBLANK_SID = 0xBE;
    /** The password Excel uses for files that are only protected against changes. */
    private static final String DEFAULT_PASSWORD = "VelvetSweatshop";

    /**
     * Only static methods are used, so the class has no instances.
     */
    private RecordFactory() {
    }

    /**
     * @param progressSpan the progress range reported to listener while the stream is read
     */
    public static List<Record> a(InputStream in, String password, WorkbookLoader.LoaderListener listener,
            int progressSpan) throws IOException {
        // Reading everything first lets a second stream start at any byte offset after FILEPASS,
        // and gives the total size used for progress.
        byte[] bytes = readAll(in);
        List<Record> records = new ArrayList<Record>(512);
        RecordInputStream recStream = new RecordInputStream(new ByteArrayInputStream(bytes));
        // The byte offset in bytes of the start of the next record, advanced by the 4-byte header
        // plus the body length of each record.
        int position = 0;
        // Starting at -1 makes sure the first computed progress value, even 0, is reported.
        int lastReported = -1;
        // Each pass handles one record; bcj is called before its sid and length are read.
        while (recStream.bci()) {
            recStream.bcj();
            short sid = recStream.aUi();
            // Masked to an unsigned value so that a length above 0x7FFF does not turn negative.
            int length = recStream.bcg() & 0xFFFF;
            if (sid == FILEPASS_SID) {
                // body is the FILEPASS body as bcm returns it; the FILEPASS record itself is never
                // added to the list.
                byte[] body = recStream.bcm();
                // This is the first byte after FILEPASS: a record starting at 100 with a 54-byte
                // body gives 158.
                int next = position + 4 + length;
                // Exactly one of rc4 and key ends up non-null. The older RC4 form gets a cipher,
                // and every other body goes to createKey, which throws for types it cannot handle.
                Rc4PasswordEncryptor rc4 = isVersion1(body) ? createCipher(body, password) : null;
                Rc4Key key = rc4 == null ? createKey(body, password) : null;
                // Records after FILEPASS are read through a new stream over the rest of bytes,
                // given the cipher or key and next as its start offset. Records before it were
                // already read through the stream without a key.
                recStream = new RecordInputStream(new ByteArrayInputStream(bytes, next, bytes.length - next), key, rc4, next);
                position = next;
                // Skips readRecords and progress, because the FILEPASS body has already been
                // consumed.
                continue;
            }
            readRecords(recStream, sid, records);
            // position is advanced by the header length rather than by what the record class
            // consumed, so progress stays on record boundaries even when a record reads fewer
            // bytes.
            position += 4 + length;
            if (listener != null && bytes.length > 0) {
                // The product is computed in long so position * progressSpan cannot overflow int.
                // For example, 50,000 of 200,000 bytes with progressSpan 100 gives 25.
                int progress = (int) ((long) position * progressSpan / bytes.length);
                // Only changes are reported, so the listener is called once per distinct value.
                if (progress != lastReported) {
                    listener.onProgress(progress);
                    lastReported = progress;
                }
            }
        }
        return records;
    }

    /** Whether the workbook stream starts with a FILEPASS record that the default password does not open. */
    public static boolean needsPassword(InputStream in) throws IOException {
        // The whole input is read up front, even though the scan stops at the first FILEPASS or at
        // the first record outside the listed types.
        RecordInputStream recStream = new RecordInputStream(new ByteArrayInputStream(readAll(in)));
        while (recStream.bci()) {
            recStream.bcj();
            short sid = recStream.aUi();
            if (sid == FILEPASS_SID) {
                // Tries the default password, since null falls back to DEFAULT_PASSWORD in both
                // helpers. Only PasswordInvalidException means a user password is needed; other
                // exceptions, such as UnsupportedCryptographyException, reach the caller.
                try {
                    byte[] body = recStream.bcm();
                    if (isVersion1(body))
                        createCipher(body, null);
                    else
                        createKey(body, null);
                    // The default password opened the stream, so no password has to be asked for.
                    return false;
                } catch (com.fenlerel.office.exceptions.PasswordInvalidException e) {
                    return true;
                }
            }
            // FILEPASS, when there is one, comes right after the first records of the stream
            if (sid != BOFRecord.sid && sid != 0xE1 && sid != 0xC1 && sid != 0xE2 && sid != 0x5C
                    && sid != 0x42 && sid != 0x5B && sid != 0x161 && sid != 0x13D)
                return false;
        }
        // The stream ended without a FILEPASS record, so it is not protected.
        return false;
    }

    /** Whether the FILEPASS body is of the older RC4 encryption (version 1.1) rather than RC4 CryptoAPI. */
    private static boolean isVersion1(byte[] body) {
        // Three 16-bit values equal to 1 in the first 6 bytes select the older path. A shorter
        // body, or any other values, goes to createKey.
        return body.length >= 6 && LittleEndian.getUShort(body, 0) == 1
                && LittleEndian.getUShort(body, 2) == 1 && LittleEndian.getUShort(body, 4) == 1;
    }

    /** The key stream of the older RC4 encryption; throws PasswordInvalidException for a wrong password. */
    private static Rc4PasswordEncryptor createCipher(byte[] body, String password) {
        // A null or empty password falls back to DEFAULT_PASSWORD, so needsPassword's null test
        // tries exactly that password.
        String pw = password == null || password.length() == 0 ? DEFAULT_PASSWORD : password;
        return new Rc4PasswordEncryptor(pw, new EncryptionVersion1(body), true);
    }

    private static Rc4Key createKey(byte[] body, String password) throws IOException {
        // The first 16 bits must be 1; anything else throws UnsupportedCryptographyException
        // before any key is built.
        int encryptionType = LittleEndian.getUShort(body, 0);
        if (encryptionType != 1)
            throw new com.fenlerel.office.exceptions.UnsupportedCryptographyException();
        // EncryptionInfo receives the body without its first 2 bytes.
        EncryptionInfo info = new EncryptionInfo(new ByteArrayInputStream(body, 2, body.length - 2));
        String pw = password == null || password.length() == 0 ? DEFAULT_PASSWORD : password;
        return new Rc4Key(pw, info);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // available() only sizes the buffer, with at least 1024 bytes; the loop, not available(),
        // decides how much is read.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(in.available(), 1024));
        byte[] buf = new byte[8192];
        int n;
        // Reading stops at the first read that returns 0 or -1.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void readRecords(RecordInputStream in, short sid, List<Record> out) {
        switch (sid) {
            case RK_SID: {
                // An RK body holds the row, column, format index and a 32-bit RK value, and
                // becomes one NumberRecord.
                int row = in.readUShort();
                short col = in.readShort();
                short xf = in.readShort();
                int rk = in.readInt();
                out.add(number(row, col, xf, rk));
                return;
            }
            case MULRK_SID: {
                int row = in.readUShort();
                int firstCol = in.readUShort();
                // Each cell takes 2 bytes of format index plus 4 of RK, and the last 2 bytes of
                // the body are not a cell. If available() reports 20 bytes here, count is (20 - 2)
                // / 6 = 3, covering columns firstCol to firstCol + 2.
                int count = (in.available() - 2) / 6;
                for (int i = 0; i < count; i++) {
                    short xf = in.readShort();
                    int rk = in.readInt();
                    out.add(number(row, (short) (firstCol + i), xf, rk));
                }
                // The trailing 2 bytes are read and discarded; each cell's column comes from
                // firstCol + i instead.
                in.readUShort();
                return;
            }
            case MULBLANK_SID: {
                int row = in.readUShort();
                int firstCol = in.readUShort();
                // Each cell is a 2-byte format index, so with 8 bytes left count is (8 - 2) / 2 =
                // 3.
                int count = (in.available() - 2) / 2;
                for (int i = 0; i < count; i++) {
                    BlankRecord br = new BlankRecord();
                    br.hR(row);
                    br.aA((short) (firstCol + i));
                    br.aQ(in.readShort());
                    out.add(br);
                }
                in.readUShort();
                return;
            }
        }
        // Any other sid becomes exactly one record from createRecord.
        out.add(createRecord(in, sid));
    }

    /**
     * Shared by the RK and MULRK cases, so both produce the same kind of cell record from row,
     * column, format index and RK value.
     */
    private static NumberRecord number(int row, short col, short xf, int rk) {
        NumberRecord nr = new NumberRecord();
        nr.hR(row);
        nr.aA(col);
        nr.aQ(xf);
        nr.setValue(org.apache.poi.hssf.b.k.FZ(rk));
        return nr;
    }

    private static Record createRecord(RecordInputStream in, short sid) {
        // The sid is widened with & 0xFFFF so the switch compares the unsigned type value with
        // each class's sid.
        switch (sid & 0xFFFF) {
            case BOFRecord.sid: return new BOFRecord(in);
            case EOFRecord.sid: return new EOFRecord(in);
            case ExtendedFormatRecord.sid: return new ExtendedFormatRecord(in);
            case FontRecord.sid: return new FontRecord(in);
            case FormatRecord.sid: return new FormatRecord(in);
            case BoundSheetRecord.sid: return new BoundSheetRecord(in);
            case SSTRecord.sid: return new SSTRecord(in);
            case WindowOneRecord.sid: return new WindowOneRecord(in);
            case PaletteRecord.sid: return new PaletteRecord(in);
            case ExternSheetRecord.sid: return new ExternSheetRecord(in);
            case SupBookRecord.sid: return new SupBookRecord(in);
            case ExternalNameRecord.sid: return new ExternalNameRecord(in);
            case NameRecord.sid: return new NameRecord(in);
            case MergeCellsRecord.sid: return new MergeCellsRecord(in);
            case SharedFormulaRecord.sid: return new SharedFormulaRecord(in);
            case TextObjectRecord.sid: return new TextObjectRecord(in);
            case RowRecord.sid: return new RowRecord(in);
            case DBCellRecord.sid: return new DBCellRecord(in);
            case NumberRecord.sid: return new NumberRecord(in);
            case BlankRecord.sid: return new BlankRecord(in);
            case BoolErrRecord.sid: return new BoolErrRecord(in);
            case LabelRecord.sid: return new LabelRecord(in);
            case LabelSSTRecord.sid: return new LabelSSTRecord(in);
            case FormulaRecord.sid: return new FormulaRecord(in);
            case StringRecord.sid: return new StringRecord(in);
            case ColumnInfoRecord.sid: return new ColumnInfoRecord(in);
            case DimensionsRecord.sid: return new DimensionsRecord(in);
            case DefaultColWidthRecord.sid: return new DefaultColWidthRecord(in);
            case DefaultRowHeightRecord.sid: return new DefaultRowHeightRecord(in);
            case WindowTwoRecord.sid: return new WindowTwoRecord(in);
            case SelectionRecord.sid: return new SelectionRecord(in);
            case PaneRecord.sid: return new PaneRecord(in);
            case SCLRecord.sid: return new SCLRecord(in);
            case GutsRecord.sid: return new GutsRecord(in);
            case WSBoolRecord.sid: return new WSBoolRecord(in);
            case GridsetRecord.sid: return new GridsetRecord(in);
            case PrintGridlinesRecord.sid: return new PrintGridlinesRecord(in);
            case PrintHeadersRecord.sid: return new PrintHeadersRecord(in);
            case ProtectRecord.sid: return new ProtectRecord(in);
            case ObjectProtectRecord.sid: return new ObjectProtectRecord(in);
            case ScenarioProtectRecord.sid: return new ScenarioProtectRecord(in);
            case PasswordRecord.sid: return new PasswordRecord(in);
            case CalcCountRecord.sid: return new CalcCountRecord(in);
            case CalcModeRecord.sid: return new CalcModeRecord(in);
            case RefModeRecord.sid: return new RefModeRecord(in);
            case IterationRecord.sid: return new IterationRecord(in);
            case DeltaRecord.sid: return new DeltaRecord(in);
            case SaveRecalcRecord.sid: return new SaveRecalcRecord(in);
            case HeaderRecord.sid: return new HeaderRecord(in);
            case FooterRecord.sid: return new FooterRecord(in);
            case HCenterRecord.sid: return new HCenterRecord(in);
            case VCenterRecord.sid: return new VCenterRecord(in);
            case LeftMarginRecord.sid: return new LeftMarginRecord(in);
            case RightMarginRecord.sid: return new RightMarginRecord(in);
            case TopMarginRecord.sid: return new TopMarginRecord(in);
            case BottomMarginRecord.sid: return new BottomMarginRecord(in);
            case NoteRecord.sid: return new NoteRecord(in);
            case ObjRecord.sid: return new ObjRecord(in);
            case DrawingRecord.sid: return new DrawingRecord(in);
            case DrawingGroupRecord.sid: return new DrawingGroupRecord(in);
            case ContinueRecord.sid: return new ContinueRecord(in);
            case AutoFilterInfoRecord.sid: return new AutoFilterInfoRecord(in);
            case AutoFilterRecord.sid: return new AutoFilterRecord(in);
            case AutoFilter12Record.sid: return new AutoFilter12Record(in);
            case FilterModeRecord.sid: return new FilterModeRecord(in);
            case ChartRecord.sid: return new ChartRecord(in);
            case UnitsRecord.sid: return new UnitsRecord(in);
            case SeriesRecord.sid: return new SeriesRecord(in);
            case SeriesLineFormatRecord.sid: return new SeriesLineFormatRecord(in);
            case AreaFormatRecord.sid: return new AreaFormatRecord(in);
            case SeriesTextRecord.sid: return new SeriesTextRecord(in);
            case ChartFormatRecord.sid: return new ChartFormatRecord(in);
            case LegendRecord.sid: return new LegendRecord(in);
            case SeriesListRecord.sid: return new SeriesListRecord(in);
            // DataFormatRecord and BarRecord are read raw (UnknownRecord): the chart reader takes their bytes
            case AxisRecord.sid: return new AxisRecord(in);
            case TickRecord.sid: return new TickRecord(in);
            case ValueRangeRecord.sid: return new ValueRangeRecord(in);
            case AxisLineFormatRecord.sid: return new AxisLineFormatRecord(in);
            case DefaultDataLabelTextPropertiesRecord.sid: return new DefaultDataLabelTextPropertiesRecord(in);
            case TextRecord.sid: return new TextRecord(in);
            case FontIndexRecord.sid: return new FontIndexRecord(in);
            case ObjectLinkRecord.sid: return new ObjectLinkRecord(in);
            case FrameRecord.sid: return new FrameRecord(in);
            case BeginRecord.sid: return new BeginRecord(in);
            case EndRecord.sid: return new EndRecord(in);
            case AxisParentRecord.sid: return new AxisParentRecord(in);
            case SeriesChartGroupIndexRecord.sid: return new SeriesChartGroupIndexRecord(in);
            case AxisUsedRecord.sid: return new AxisUsedRecord(in);
            case AIRecord.sid: return new AIRecord(in);
            case NumberFormatIndexRecord.sid: return new NumberFormatIndexRecord(in);
            case AxisOptionsRecord.sid: return new AxisOptionsRecord(in);
            case DatRecord.sid: return new DatRecord(in);
            case PlotGrowthRecord.sid: return new PlotGrowthRecord(in);
            case SeriesIndexRecord.sid: return new SeriesIndexRecord(in);
        }
        // Any sid without a case is kept as UnknownRecord, so createRecord never returns null and
        // no record is dropped.
        return new UnknownRecord(in);
    }
}
