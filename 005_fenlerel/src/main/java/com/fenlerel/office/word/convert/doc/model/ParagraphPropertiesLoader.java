/*
 * Decodes lists of binary property modifiers from a Word document stream into paragraph, table,
 * row and cell property maps. Paragraph lists enter through loadParagraph or
 * loadParagraphSkippingIstd, which feed applyPapxSprms. The 16-bit code of each entry selects its
 * operand size and its group; paragraph-group entries are dispatched to applyParagraphSprm, and
 * table-group entries are only flagged there. Table lists run through applyTableSprmList to
 * applyTableSprm, which writes either into a TableStateTracker or, when no tracker is given, into
 * the table format of a TableFormatSelector row. Some entries hold a 4-byte offset into the table
 * stream, where a length-prefixed list is read and applied recursively. After each applied entry
 * the cursor is moved to just past its operand, so a handler may read less than the operand holds.
 */
package com.fenlerel.office.word.convert.doc.model;

import android.util.Log;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.doc.ByteArrayDataStream;
import com.fenlerel.office.word.convert.doc.EOFStreamException;
import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.TableFormatSelector;
import com.fenlerel.office.word.convert.doc.TableStateTracker;
import com.fenlerel.office.word.convert.doc.ConverterContext;
import com.fenlerel.office.word.convert.doc.types.FIBAbstractType;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.TabElement;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.TabsProperty;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

import java.util.ArrayList;

/**
 * Uses helpers it does not define (sizeFor, readBorder, readOptionalBorder, readHighlight,
 * readColorPair, applyColorPair, applyHighlight, toColorProperty, toBorderProperty,
 * readBorderRecord and borderTypeMap), which it gets from BorderHighlightReader or an ancestor.
 * Instances hold no per-paragraph state; every result goes into the ParagraphState, tracker or row
 * passed in.
 */
public class ParagraphPropertiesLoader extends BorderHighlightReader {

    /**
     * Indexed by the low 3 bits of a tab code byte, so only indexes 0 to 6 exist. Index 0 and
     * index 5 both map to 1, and index 7 takes the fallback in readTabPositionsAndCodes.
     */
    private static final int[] tabJustifications = {1, 2, 3, 4, 5, 1, 6};

    /**
     * The converter passed in is used later as converter, for style and list index mapping and for
     * reading the document version from the file information block.
     */
    public ParagraphPropertiesLoader(final ConverterContext converter) {
        super(converter);
    }

    /**
     * Returns a fresh ParagraphState. If the stream is already at its end, that state keeps its
     * defaults and nothing is read. Otherwise the first 2 bytes are the style index, which is
     * stored as property 0, and every remaining byte is decoded as modifiers.
     */
    public ParagraphState loadParagraph(final IOLEDataStream dataStream, final IOLEDataStream tableStream) throws EOFStreamException {
        final ParagraphState state = new ParagraphState();

        final boolean done = dataStream.isAtEnd();
        if (!done) {
            final short istd = dataStream.getShort();
            // The raw index is mapped through the converter before it is stored, so property 0
            // holds the converter's index and not the file's value. Case 0x0 of applyParagraphSprm
            // follows the same rule.
            final int styleIndex = converter.mapStyleIndex(istd);
            state.paragraphProps.putProperty(0,  IntProperty.create(styleIndex));
            applyPapxSprms(dataStream, tableStream, state);
        }

        return state;
    }

    /**
     * Same as loadParagraph, except that the leading 2-byte style index is read and thrown away.
     * Property 0 therefore stays unset unless a case 0x0 entry in the list sets it.
     */
    public ParagraphState loadParagraphSkippingIstd(final IOLEDataStream dataStream,
            final IOLEDataStream tableStream) throws EOFStreamException {
        final ParagraphState state = new ParagraphState();

        final boolean done = dataStream.isAtEnd();
        if (!done) {
            dataStream.getShort();                    // skip istd
            applyPapxSprms(dataStream, tableStream, state);
        }

        return state;
    }

    /**
     * Walks the stream one entry at a time until isAtEnd. Each entry is a 2-byte code, an optional
     * length read by sizeFor, and an operand of size bytes. The method also serves nested lists
     * through applyGrpprl, so the same state collects properties from both the direct and the
     * referenced lists.
     */
    public void applyPapxSprms(final IOLEDataStream dataStream, final IOLEDataStream tableStream,
            final ParagraphState state) throws EOFStreamException {

        boolean finished = dataStream.isAtEnd();
        while (!finished) {
            final long remaining = dataStream.remaining();
            // One leftover byte cannot hold a 2-byte code. The tail is dropped by jumping to the
            // end, which ends the loop on the next check.
            if (remaining < 2) {
                if (DebugFlags.VERBOSE_LOGGING) {
                    Log.v("ParagraphPropertiesLoader", "Strange grpprlInPapx size");
                }
                dataStream.seek(IOLEDataStream.SeekType.end, 0);
                finished = dataStream.isAtEnd();
                continue;
            }

            final short sprm = dataStream.getShort();
            // Bits 13 to 15 give the operand-size class and bits 10 to 12 give the group. For the
            // code 0x2403, spra = 0x2000 >> 13 = 1, type = 0x0400 >> 10 = 1, and the low 9 bits
            // give operation 0x03.
            final byte spra = (byte) (((sprm) & 0xe000) >> 13);
            // sizeFor can consume a length prefix for variable-size entries, so any position taken
            // after this call already points at the operand itself.
            final int size = sizeFor(dataStream, spra, sprm);

            final byte type = (byte) (((sprm) & 0x1c00) >> 10);
            // Table-group entries are not decoded here. The flag afterTable is set and the operand
            // is skipped, so table properties have to come through applyTableSprmList.
            if (type == 5) {
                state.afterTable = true;
                dataStream.seek(IOLEDataStream.SeekType.current, size);
            } else if (type == 1) {
                // This position plus size is the fixed end of the operand. The seek after the call
                // lands there whatever the handler read or however it failed.
                final long posAfterSprm = dataStream.position();
                try {
                    // A truncated operand throws EOFStreamException inside the handler. It is
                    // swallowed so the rest of the list still gets decoded from the corrected
                    // position.
                    applyParagraphSprm(dataStream, tableStream, size, sprm, state);
                } catch (final EOFStreamException ex) {
                    // ignore
                }
                // correct position to cursor after sprm
                dataStream.seek(IOLEDataStream.SeekType.begin, posAfterSprm + size);
            } else if (dataStream.remaining() >= 1) {
                dataStream.seek(IOLEDataStream.SeekType.current, size);
            } else if (DebugFlags.VERBOSE_LOGGING) {
                Log.v("ParagraphPropertiesLoader", "Very strange grpprlInPapx size");
            }
            finished = dataStream.isAtEnd();
        }
    }


    /**
     * Skips a leading 2-byte field without reading it, then decodes the rest as a table list
     * straight into the tracker, with no row selector.
     */
    public void applyTableSprms(final IOLEDataStream dataStream, final IOLEDataStream tableStream,
            final TableStateTracker table) throws EOFStreamException {
        dataStream.seek(IOLEDataStream.SeekType.current, 2);
        applyTableSprmList(dataStream, tableStream, table, null);
    }

    /**
     * Either table or row must be non-null. With a null tracker, every table, row and cell
     * property goes into row's table format through the getters below.
     */
    public void applyTableSprmList(final IOLEDataStream dataStream, final IOLEDataStream tableStream,
            final TableStateTracker table, final TableFormatSelector row) throws EOFStreamException {

        // once a table grpprl (0x6b) was applied, further table sprms are skipped
        boolean rowStart = false;
        boolean finished = dataStream.isAtEnd();
        while (!finished) {
            // Unlike applyPapxSprms, there is no check here for fewer than 2 bytes remaining, so a
            // 1-byte tail makes getShort throw EOFStreamException to the caller.
            final short sprm = dataStream.getShort();
            final byte spra = (byte) (((sprm) & 0xe000) >> 13);
            final int size = sizeFor(dataStream, spra, sprm);

            final byte type = (byte) (((sprm) & 0x1c00) >> 10);
            // Table-group entries are decoded only until rowStart is set. After that they fall
            // through to the final else and are skipped by their size.
            if (type == 5 && !rowStart) {
                final long posAfterSprm = dataStream.position();
                try {
                    // The handler's EOFStreamException is ignored, and the seek on the next line
                    // realigns the cursor to the end of the operand, as in applyPapxSprms.
                    applyTableSprm(dataStream, size, sprm, table, row);
                } catch (final EOFStreamException ex) {
                    // ignore
                }
                dataStream.seek(IOLEDataStream.SeekType.begin, posAfterSprm + size);
            } else if (type == 1) {
                final long posAfterSprm = dataStream.position();
                // Of the paragraph-group entries, only operations 0x6b and 0x46 are used here.
                // Both carry a 4-byte offset of another list in the table stream.
                final byte opcode = (byte)(sprm & 0x1ff);
                if (opcode == 0x6b || opcode == 0x46) {
                    // The referenced list is applied to the same tracker and row through a
                    // recursive applyTableSprmList call, which in turn calls applyCellProperties
                    // on its own tracker at its end.
                    applyGrpprlWithTable(tableStream, dataStream.getInt(), table, row);
                    if (opcode == 0x6b) {
                        rowStart = true;
                    }
                } else {
                    dataStream.seek(IOLEDataStream.SeekType.current, size);
                }

                // This expects the 4-byte offset (or the skip) to have used exactly the operand
                // size. The following seek enforces that position in any case.
                assert (dataStream.position() == size + posAfterSprm);
                dataStream.seek(IOLEDataStream.SeekType.begin, posAfterSprm + size);
            } else {
                dataStream.seek(IOLEDataStream.SeekType.current, size);
            }

            finished = dataStream.isAtEnd();
        }
        // Runs once after the whole list, including after each nested list. Cell properties
        // written by the cases above are therefore in place before the tracker applies them.
        if (table != null) {
            table.applyCellProperties();
        }
    }

    // returns null for an empty or oversized grpprl
    protected ByteArrayDataStream readGrpprl(final IOLEDataStream dataStream, final int posGrpprl) throws EOFStreamException {
        // Returns the bytes of a length-prefixed list stored at posGrpprl, copied into an
        // in-memory stream, so decoding it does not move the shared stream again. A null stream
        // also gives null.
        if (dataStream != null) {
            byte[] grpprl;
            // The seek, the length read and the data read must run without another thread holding
            // the same stream object between them. Otherwise the bytes would come from a different
            // position.
            synchronized (dataStream) {
                dataStream.seek(IOLEDataStream.SeekType.begin, posGrpprl);
                final short bytesGrpprl = dataStream.getShort();
                // The length is a signed short. Zero, negative values and values above 16290 are
                // all rejected, so the buffer size is bounded before the array is allocated.
                if (bytesGrpprl > 0 && bytesGrpprl <= 16290) {
                    grpprl = new byte[bytesGrpprl];
                    dataStream.read(grpprl);
                } else {
                    return null;
                }
            }
            return new ByteArrayDataStream(grpprl);
        }
        assert (false);
        return null;
    }

    /**
     * Resolves a table-stream offset to a list and applies it as table modifiers. A rejected or
     * empty list is silently ignored.
     */
    public void applyGrpprlWithTable(final IOLEDataStream tableStream, final int posGrpprl,
            final TableStateTracker table, final TableFormatSelector row) throws EOFStreamException {
        final ByteArrayDataStream dataStream = readGrpprl(tableStream, posGrpprl);
        if (dataStream != null) {
            applyTableSprmList(dataStream, tableStream, table, row);
        }
    }

    /**
     * Paragraph counterpart of applyGrpprlWithTable. The referenced list is applied through
     * applyPapxSprms to the same state, so its entries override the earlier ones.
     */
    public void applyGrpprl(final IOLEDataStream tableStream, final int posGrpprl, final ParagraphState state) throws EOFStreamException {
        final ByteArrayDataStream dataStream = readGrpprl(tableStream, posGrpprl);
        if (dataStream != null) {
            applyPapxSprms(dataStream, tableStream, state);
        }
    }

    @Override
    protected int sizeFor(final IOLEDataStream dataStream, final byte spra, final short sprm) throws EOFStreamException {
        return (spra != 6) ? super.sizeFor(dataStream, spra, sprm) :
            (sprm == (short)0xd608) ? (dataStream.readUnsignedShort() - 1) :
                (sprm == (short)0xc60d) ? (int)dataStream.readUnsignedByte() :
                    (int)dataStream.readUnsignedByte();
    }

    /**
     * Decodes one paragraph-group operand and writes the result into state. The caller always
     * repositions the cursor afterwards, so cases that read nothing or read only part of the
     * operand leave the list aligned.
     */
    public void applyParagraphSprm(final IOLEDataStream dataStream, final IOLEDataStream tableStream, final int size,
            final short sprm, final ParagraphState state) throws EOFStreamException {

        switch ((byte) (sprm & 0x1ff)) {
        case 0x0:
        {
            // The 2-byte style index is mapped through the converter and replaces any style set by
            // loadParagraph.
            final int istd = dataStream.readUnsignedShort();
            final int styleIndex = converter.mapStyleIndex(istd);
            state.paragraphProps.putProperty(0, IntProperty.create(styleIndex));
            break;
        }
        // Operation 0x1 is accepted but ignored. The caller's seek skips its operand.
        case 0x1:
            break;
        case 0x2:
        {
            // Changes the style only when one has been set and its value lies in 1 to 9. In every
            // other case the method returns before the increment byte is read.
            final IntProperty styleProperty = (IntProperty) state.paragraphProps.getPropertyIfSet(0);
            if (styleProperty == null) {
                break;
            }

            int styleIndex = styleProperty.getValue();
            if (styleIndex > 9 || styleIndex < 1) {
                break;
            }

            // The increment is a signed byte. A style of 3 with an increment of 2 becomes 5, and
            // an increment of -1 would make it 2.
            final byte increment = dataStream.readByte();
            styleIndex += increment;
            state.paragraphProps.putProperty(0, IntProperty.create(styleIndex));
            break;
        }
        case 0x03:
        {
            // The option byte is applied only for word97 documents. For other versions the byte is
            // consumed without effect.
            if (converter.getFileInformationBlock().getVersion() == FIBAbstractType.WordVersion.word97) {
                applyParagraphOption(dataStream, state.paragraphProps);
            } else {
                dataStream.seek(IOLEDataStream.SeekType.current, 1);
            }
            break;
        }
        case 0x5:
        {
            // Only the value 1 gives true; every other value, 0 included, stores false. Cases 0x6,
            // 0x7, 0x41 and 0x47 follow the same rule.
            final byte bQuote = dataStream.readByte();
            final boolean fIsBlockQuote = (bQuote == 1);
            state.paragraphProps.putProperty(223, BooleanProperty.valueOf(fIsBlockQuote));
            break;
        }
        case 0x6:
        {
            final byte bBiDi = dataStream.readByte();
            final boolean fRTL = (bBiDi == 1);
            state.paragraphProps.putProperty(222, BooleanProperty.valueOf(fRTL));
            break;
        }
        case 0x7:
        {
            final byte bCJK = dataStream.readByte();
            final boolean fCJK = (bCJK == 1);
            state.paragraphProps.putProperty(224, BooleanProperty.valueOf(fCJK));
            break;
        }
        case 0xa:
        {
            // The signed byte is stored unchanged as property 210, with no range check.
            final byte jc = dataStream.readByte();
            state.paragraphProps.putProperty(210, IntProperty.create(jc));
            break;
        }
        case 0xb:
        {
            final short dxaRight = dataStream.getShort();
            // Zero and 0xf801 clear the list level by storing -1. Any other value has its sign
            // removed and is looked up in the converter; -5, for example, is looked up as 5. When
            // the lookup returns -1, the existing property 209 is kept.
            if (dxaRight != 0 && dxaRight != (short) 0xf801) {
                final short absRight = (short) ((dxaRight < 0) ? (-dxaRight) : dxaRight);
                final int level = converter.mapListIndex(absRight);
                if (level != -1) {
                    state.paragraphProps.putProperty(209, IntProperty.create(level));
                }
            } else {
                state.paragraphProps.putProperty(209, IntProperty.create(-1));
            }
            break;
        }
        case 0xd:
            // Replaces property 221 with a newly built tab list; earlier tabs in the state are not
            // merged.
            readTabsSprm(dataStream, state.paragraphProps,  size);
            break;
        case 0xe:
        {
            final short dxaRight = dataStream.getShort();
            // Cases 0xe and 0xf store indents only for word97, but their 2 bytes are always
            // consumed. Cases 0x5d and 0x5e write the same properties 201 and 200 for any version.
            if (converter.getFileInformationBlock().getVersion() == FIBAbstractType.WordVersion.word97) {
                state.paragraphProps.putProperty(201, IntProperty.create(dxaRight));
            }
            break;
        }
        case 0xf:
        {
            final short dxaLeft = dataStream.getShort();
            if (converter.getFileInformationBlock().getVersion() == FIBAbstractType.WordVersion.word97) {
                state.paragraphProps.putProperty(200, IntProperty.create(dxaLeft));
            }
            break;
        }
        case 0x10:
        {
            final short dxaNest = dataStream.getShort();
            if (converter.getFileInformationBlock().getVersion() == FIBAbstractType.WordVersion.word97) {
                // Adds the signed nest amount to an existing left indent; a left indent of 720
                // with a nest of -360 becomes 360. Without a prior property 200, nothing is
                // stored.
                final IntProperty leftIndentProp = ((IntProperty) state.paragraphProps.getPropertyIfSet(200));
                if (leftIndentProp != null) {
                    final int newLeftIndent = leftIndentProp.getValue() + dxaNest;
                    state.paragraphProps.putProperty(200, IntProperty.create(newLeftIndent));
                }
            }
            break;
        }
        case 0x11:
        {
            final short dxaLeft1 = dataStream.getShort();
            state.paragraphProps.putProperty(202, IntProperty.create(dxaLeft1));
            break;
        }
        case 0x12:
            applyIndentPair(dataStream, state.paragraphProps);
            break;
        case 0x13:
        {
            // The unsigned value is limited to 31680. Anything larger, such as 40000, is stored as
            // 0 and not clamped to the limit.
            int dyaLine = dataStream.readUnsignedShort();
            if (dyaLine < 0 || dyaLine > 31680) {
                dyaLine = 0;
            }
            state.paragraphProps.putProperty(203, IntProperty.create(dyaLine));
            break;
        }
        case 0x14:
        {
            int dyaBefore = dataStream.readUnsignedShort();
            if (dyaBefore < 0 || dyaBefore> 31680) {
                dyaBefore = 0;
            }
            state.paragraphProps.putProperty(204, IntProperty.create(dyaBefore));
            break;
        }
        case 0x15:
            // The operand size is passed in, but the method works out its own extent from the
            // count bytes it reads.
            readClearedTabs(dataStream, state.paragraphProps, size);
            break;
        case 0x16:
            // Any value other than 1 clears inTable. The value 1 also forces the table level to 1,
            // so a later 0x49 entry is needed to set a deeper level.
            state.inTable = (dataStream.readByte() == 1);
            if (state.inTable) {
                state._tableLevel = 1;
            }
            break;
        case 0x17:
            state.tableRowEnd = (dataStream.readByte() == 1);
            break;
        case 0x24:
            // Cases 0x24 to 0x28 read fixed borders into properties 214, 216, 215, 217 and 218 in
            // that order. Cases 0x4e to 0x52 fill the same properties through readOptionalBorder.
            readBorder(dataStream, (HashMapElementProperties) state.paragraphProps, 214);
            break;
        case 0x25:
            readBorder(dataStream, (HashMapElementProperties) state.paragraphProps, 216);
            break;
        case 0x26:
            readBorder(dataStream, (HashMapElementProperties) state.paragraphProps, 215);
            break;
        case 0x27:
            readBorder(dataStream, (HashMapElementProperties) state.paragraphProps, 217);
            break;
        case 0x28:
            readBorder(dataStream, (HashMapElementProperties) state.paragraphProps, 218);
            break;
        case 0x2d:
            // Passes three target properties (213, 211, 212). Case 0x4d fills the same three
            // through readColorPair, so whichever entry comes later in the list wins.
            readHighlight(dataStream, state.paragraphProps, 213, 211, 212);
            break;
        case 0x41:
        {
            final byte bWAll = dataStream.readByte();
            final boolean fAllowOrphanAndWidows = (bWAll == 1);
            state.paragraphProps.putProperty(220, BooleanProperty.valueOf(fAllowOrphanAndWidows));
            break;
        }
        case 0x46:
            // Operations 0x46 and 0x6b each read a 4-byte table-stream offset and apply the list
            // found there to this same state.
            applyGrpprl(tableStream, dataStream.getInt(), state);
            break;
        case 0x47:
        {
            final byte bBottomBorderOp = dataStream.readByte();
            final boolean fBottomBorderOp = (bBottomBorderOp == 1);
            state.paragraphProps.putProperty(225, BooleanProperty.valueOf(fBottomBorderOp));
            break;
        }
        case 0x49:
            // Overwrites the level with a full 4-byte signed value. Nothing here checks that
            // inTable is set.
            state._tableLevel = dataStream.getInt();
            break;
        case 0x4b:
            state.inTableCell = (dataStream.readByte() == 1);
            break;
        case 0x4c:
            state.tableRowEnd = (dataStream.readByte() == 1);
            break;
        case 0x4d:
            readColorPair(dataStream, state.paragraphProps, 213, 211, 212);
            break;
        case 0x4e:
            readOptionalBorder(dataStream, state.paragraphProps, 214);
            break;
        case 0x4f:
            readOptionalBorder(dataStream, state.paragraphProps, 216);
            break;
        case 0x50:
            readOptionalBorder(dataStream, state.paragraphProps, 215);
            break;
        case 0x51:
            readOptionalBorder(dataStream, state.paragraphProps, 217);
            break;
        case 0x52:
            readOptionalBorder(dataStream, state.paragraphProps, 218);
            break;
        case 0x5d:
        {
            final short dxaRight = dataStream.getShort();
            state.paragraphProps.putProperty(201, IntProperty.create(dxaRight));
            break;
        }
        case 0x5e:
        {
            final short dxaLeft = dataStream.getShort();
            state.paragraphProps.putProperty(200, IntProperty.create(dxaLeft));
            break;
        }
        case 0x60:
        {
            final short dxaLeft1 = dataStream.getShort();
            state.paragraphProps.putProperty(202, IntProperty.create(dxaLeft1));
            break;
        }
        case 0x61:
            applyParagraphOption(dataStream, state.paragraphProps);
            break;
        case 0x6b:
            applyGrpprl(tableStream, dataStream.getInt(), state);
            break;
        default:
            // Unknown operations are skipped by their size. The caller's seek would land at the
            // same place anyway.
            dataStream.seek(IOLEDataStream.SeekType.current,  size);
            break;
        }
    }

    /**
     * Reads a count and steps over count * 2 bytes twice, 4 bytes per entry in all, without
     * keeping those values. Then it reads the added tabs, and property 221 holds only those added
     * tabs.
     */
    private void readClearedTabs(final IOLEDataStream dataStream, final ParagraphProperties props, final int size) throws EOFStreamException {

        final short count = dataStream.readUnsignedByte();
        dataStream.seek(IOLEDataStream.SeekType.current, count * 2);
        dataStream.seek(IOLEDataStream.SeekType.current, count * 2);
        final ArrayList<TabElement> tabs = new ArrayList<TabElement>();
        readTabPositionsAndCodes(dataStream, tabs);

        props.putProperty(221, new TabsProperty(tabs));
    }

    /**
     * Reads a list of bare positions followed by a list of positions with code bytes. Both lists
     * are appended in that order into one tab list, which replaces property 221.
     */
    private void readTabsSprm(final IOLEDataStream dataStream, final ParagraphProperties props, final int size) throws EOFStreamException {
        final ArrayList<TabElement> tabs = new ArrayList<TabElement>();
        readTabPositions(dataStream, tabs);
        readTabPositionsAndCodes(dataStream, tabs);

        props.putProperty(221, new TabsProperty(tabs));
    }

    /**
     * The count comes from an unsigned byte, so it ranges from 0 to 255, and a count of 0 returns
     * before any position is read.
     */
    private void readTabPositions(final IOLEDataStream dataStream, final ArrayList<TabElement> tabs) throws EOFStreamException {
        final short count = dataStream.readUnsignedByte();
        if (count <= 0) {
            return;
        }
        final short[] positions = new short[count];
        for (int i = 0; i < count; i++){
            positions[i] = dataStream.getShort();
        }
        for (int i = 0; i < count; i++){
            // Tabs from this list use justification 0 and leader 1, since they have no code bytes.
            tabs.add(new TabElement(0, positions[i], 1));
        }
    }

    /**
     * The layout is count positions of 2 bytes each, followed by count code bytes in the same
     * order. All positions are read before any code byte.
     */
    private void readTabPositionsAndCodes(final IOLEDataStream dataStream, final ArrayList<TabElement> tabs) throws EOFStreamException {
        final short count = dataStream.readUnsignedByte();
        if (count <= 0) {
            return;
        }
        final short[] positions = new short[count];
        for (int i = 0; i < count; i++){
            positions[i] = dataStream.getShort();
        }

        for (int i = 0; i < count; i++){
            final byte codeValue = dataStream.readByte();
            // For a code byte of 0x0A, the justification is 0x0A & 7 = 2, which maps to
            // tabJustifications[2] = 3. The leader is ((0x0A & 56) >> 3) + 1 = 2.
            final int just = codeValue & 7;
            int justCode;
            if(just < tabJustifications.length) {
                justCode = tabJustifications[just];
            } else {
                assert (false);
                justCode = 1;
            }
            int leaderCode = ((codeValue & 56) >> 3) + 1;
            // Leader field values 6 and 7 become 7 and 8 after the +1, and both fall back to 1.
            if (leaderCode > 6) {
                leaderCode = 1;
            }
            tabs.add(new TabElement(justCode, positions[i], leaderCode));
        }
    }

    private void applyParagraphOption(final IOLEDataStream dataStream, final ParagraphProperties props) throws EOFStreamException {
        final byte value = dataStream.readByte();
        // Values of 4 and above are stored as 3. Bytes are signed, so values from 0x80 up arrive
        // as negatives and are stored unchanged.
        final int style = (value >= 4) ? 3 : value;
        props.putProperty(208, IntProperty.create(style));
    }

    /**
     * Reads two unsigned 2-byte values. The second one chooses how the first is stored in property
     * 206 and which mode goes into property 205.
     */
    private void applyIndentPair(final IOLEDataStream dataStream, final ParagraphProperties props) throws EOFStreamException {
        final int value = dataStream.readUnsignedShort();
        final int first = dataStream.readUnsignedShort();
        // A second value of 1 stores the first value as it stands, with mode 0.
        if (first == 0x0001) {
            props.putProperty(206, IntProperty.create(value));
            props.putProperty(205,  IntProperty.create(0));
        } else {
            // Otherwise, first values of 0x8440 and above are treated as wrapped. 0xFFF0 becomes
            // 0x10000 - 0xFFF0 = 16, with mode 2, and smaller values are kept with mode 1.
            if (value >= 0x8440) {
                props.putProperty(206, IntProperty.create(0x10000 - value));
                props.putProperty(205,  IntProperty.create(2));
            } else {
                props.putProperty(206, IntProperty.create(value));
                props.putProperty(205,  IntProperty.create(1));
            }
        }
    }

    /**
     * Prefers the tracker. Without one, it creates and attaches table properties on row's table
     * format the first time they are needed, so later calls return the same object. With both
     * arguments null, the row branch fails.
     */
    private final TableProperties getTableProperties(final TableStateTracker table, final TableFormatSelector row) {
        TableProperties props;
        if (table != null) {
            props = table.getTableProperties();
        } else {
            props= (TableProperties) row.getTableFormat().getTableProps();
            if (props == null) {
                props = new TableProperties();
                row.getTableFormat().setTableProps(props);
            }
        }
        return props;
    }

    /**
     * Row counterpart of getTableProperties, with the same preference order and the same lazy
     * attachment to row's table format.
     */
    private final TableRowProperties getTableRowProperties(final TableStateTracker table, final TableFormatSelector row) {
        TableRowProperties props;
        if (table != null) {
            props = table.getTableRowProperties();
        } else {
            props = (TableRowProperties) row.getTableFormat().getRowProps();
            if (props == null) {
                props = new TableRowProperties();
                row.getTableFormat().setRowProps(props);
            }
        }
        return props;
    }

    /**
     * Only the row's table format is used here, never the tracker. When row is null, a new
     * CellProperties is returned that is not attached anywhere, so values written into it are not
     * kept.
     */
    private final CellProperties getCellProperties(final TableFormatSelector row) {
        CellProperties cellProps = null;
        if (row != null) {
            cellProps = (CellProperties) row.getTableFormat().getCellProps();
            if (cellProps == null) {
                cellProps = new CellProperties();
                row.getTableFormat().setCellProps(cellProps);
            }
        }
        if (cellProps == null) {
            cellProps = new CellProperties();
        }

        return cellProps;
    }

    /**
     * Decodes one table-group operand into the tracker or the row, as chosen through the getters
     * above. With no default case, an unhandled operation reads nothing, and the caller's seek
     * skips its operand.
     */
    protected void applyTableSprm(final IOLEDataStream dataStream, final int size, final short sprm, final TableStateTracker table,
            final TableFormatSelector row) throws EOFStreamException {

        // Read once per entry. Several cases only act for word97 or word2000 and leave other
        // versions to the caller's skip.
        final FIBAbstractType.WordVersion cat = converter.getFileInformationBlock().getVersion();
        // Unlike the paragraph switch, the 9-bit operation is kept as a short, so cases above 0x7f
        // such as 0x80 to 0x8a can match.
        switch ((short) (sprm & 0x1ff)) {
        case 0x00:
        {
            final short istd = dataStream.getShort();
            // The raw value, not mapped through the converter, is stored as property 1013. Case
            // 0x8a also writes 1013.
            if (cat == FIBAbstractType.WordVersion.word97 || cat == FIBAbstractType.WordVersion.word2000) {
                final int style = istd;
                getTableProperties(table, row).putProperty(1013, IntProperty.create(style));
            }
            break;
        }
        case 0x01:
        {
            final short jcTable = dataStream.getShort();
            // Stores the signed 2-byte value as a type-2 width in property 1002. Cases 0x08 and
            // 0x61 also write this property.
            getTableProperties(table, row).putProperty(1002, new WidthProperty(2, jcTable));
            break;
        }
        case 0x02:
        {
            final short dxaGapHalf = dataStream.getShort();
            // Works only after property 1002 is set, by this list or an earlier one. A width of
            // 100 with a gap of 10 becomes 90.
            final WidthProperty width = (WidthProperty) getTableProperties(table, row).getPropertyIfSet(1002);
            if (width != null) {
                final int newWidth = width.getValue() - dxaGapHalf;
                getTableProperties(table, row).putProperty(1002, new WidthProperty(2, newWidth));
            }
            break;
        }
        case 0x04:
        {
            final byte fCantSplit = dataStream.readByte();
            // Applies only to a tracker; under a row selector the byte is read and dropped.
            if (table!= null) {
                table.getTableRowProperties().putProperty(TableRowProperties.cantSplitId, BooleanProperty.valueOf(fCantSplit == 1));
            }
            break;
        }
        case 0x05:
            applyTableMarginsSpacing(dataStream, getTableProperties(table, row), size);
            break;
        case 0x07:
        {
            final short height = dataStream.getShort();
            // A height of 0 stores mode 0 only. A negative height such as -300 stores mode 1 and
            // 300. A positive height stores mode 2 and the height itself.
            if (height == 0) {
                getTableRowProperties(table, row).putProperty(1103, IntProperty.create(0));
            } else if (height < 0) {
                getTableRowProperties(table, row).putProperty(1103, IntProperty.create(1));
                getTableRowProperties(table, row).putProperty(1102, IntProperty.create(-height));
            } else {
                getTableRowProperties(table, row).putProperty(1103, IntProperty.create(2));
                getTableRowProperties(table, row).putProperty(1102, IntProperty.create(height));
            }
            break;
        }
        case 0x08:
            // Rebuilds the tracker's cells from this operand. See applyCellWidthArray for the
            // layout.
            applyCellWidthArray(dataStream, table, size);
            break;
        case 0x09:
            if (cat == FIBAbstractType.WordVersion.word97 || cat == FIBAbstractType.WordVersion.word2000) {
                applyCellSpacing(dataStream, table, size);
            }
            break;
        case 0x0a:
            applyTableFlags(dataStream, table);
            break;
        case 0x0b:
        {
            final short fCantSplit = dataStream.getShort();
            getTableProperties(table, row).putProperty(1017, BooleanProperty.valueOf(fCantSplit != 0));
            break;
        }
        case 0x0c:
            if (cat == FIBAbstractType.WordVersion.word97 || cat == FIBAbstractType.WordVersion.word2000) {
                // Cases 0x0c, 0x12 and 0x16 pass a starting cell of 0x2c, 0x00 and 0x16 to
                // applyCellRangeSprm for word97 and word2000. Cases 0x70 to 0x72 pass the same
                // values for any version.
                applyCellRangeSprm(dataStream, table, (short)0x2c, size);
            }
            break;
        case 0x12:
            if (cat == FIBAbstractType.WordVersion.word97 || cat == FIBAbstractType.WordVersion.word2000) {
                applyCellRangeSprm(dataStream, table, (short)0x00, size);
            }
            break;
        case 0x13:
            applyTableMarginsSpacingAlt(dataStream, getTableProperties(table, row), size);
            break;
        case 0x14:
            readWidthInto(dataStream, (HashMapElementProperties) getTableProperties(table, row), 1000);
            break;

        case 0x015:
            // The single byte is consumed and has no effect.
            dataStream.readByte();
            break;
        case 0x16:
            if (cat == FIBAbstractType.WordVersion.word97 || cat == FIBAbstractType.WordVersion.word2000) {
                applyCellRangeSprm(dataStream, table, (short)0x16, size);
            }
            break;
        case 0x1a:
            // Cases 0x1a to 0x1d recolor borders 508, 510, 509 and 511 in that order.
            applyCellBorders(dataStream, table, size, 508);
            break;
        case 0x1b:
            applyCellBorders(dataStream, table, size, 510);
            break;
        case 0x1c:
            applyCellBorders(dataStream, table, size, 509);
            break;
        case 0x1d:
            applyCellBorders(dataStream, table, size, 511);
            break;
        case 0x20:
            applyCellBorderSpec(dataStream, table, size);
            break;
        case 0x21:
            // Passes the cell range and a 2-byte value to the tracker's insertCells.
            applyCellRange(dataStream, table);
            break;
        case 0x23:
            applyCellWidths(dataStream, table);
            break;
        case 0x2c:
            applyCellVerticalAlignment(dataStream, table);
            break;
        case 0x2d:
            if (cat == FIBAbstractType.WordVersion.word97 || cat == FIBAbstractType.WordVersion.word2000) {
                applyCellShading(dataStream, table, size);
            }
            break;
        case 0x2f:
            applyCellBorderTypes(dataStream, table, size);
            break;
        case 0x32:
            applyCellBorderSet(dataStream, table, size);
            break;
        case 0x33:
            applyTableWidth(dataStream, getTableProperties(table, row), size);
            break;
        case 0x34:
            applyTableMargins(dataStream, getTableProperties(table, row), size);
            break;
        case 0x35:
            applyCellWidthSprm(dataStream, table, size);
            break;
        case 0x36:
            applyCellFlag(dataStream, table);
            break;
        case 0x3a:
        {
            final int istd = dataStream.readUnsignedShort();
            final int styleIndex = converter.mapStyleIndex(istd);
            if (styleIndex != -1) {
                getTableProperties(table, row).putProperty(0, IntProperty.create(styleIndex));
            }
            break;
        }
        case 0x3e:
            assert (table == null);
            // Case 0x3e acts only without a tracker. With a tracker, nothing is read and the
            // caller's seek skips the operand.
            if (table == null) {
                applyTableMargins(dataStream, getTableProperties(table, row), size);
            }
            break;
        case 0x60:
            readColorPair(dataStream, getTableProperties(table, row), 1016, 1014, 1015);
            break;
        case 0x61:
            readWidthInto(dataStream, (HashMapElementProperties) getTableProperties(table, row), 1002);
            break;
        case 0x62:
            applyCellBorderGroup(dataStream, table, size);
            break;
        case 0x64:
        {
            final short fTableBiDi = dataStream.getShort();
            getTableProperties(table, row).putProperty(1017, BooleanProperty.valueOf(fTableBiDi != 0));
            break;
        }
        case 0x6a:
            assert (table == null);
            // Nested row entries are honoured only when decoding into a row selector.
            if (table == null) {
                applyRowSprms(dataStream, row, size);
            }
            break;
        case 0x70:
            // Cases 0x70 to 0x72 run for any version, unlike the version-checked 0x0c, 0x12 and
            // 0x16, which pass the same values.
            applyCellRangeSprm(dataStream, table, (short)0x00, size);
            break;
        case 0x71:
            applyCellRangeSprm(dataStream, table, (short)0x16, size);
            break;
        case 0x72:
            applyCellRangeSprm(dataStream, table, (short)0x2c, size);
            break;
        case 0x7c:
        {
            // The value 2 is remapped to 3; every other byte value is stored unchanged in property
            // 514 of the row's cell properties.
            byte vAlign = dataStream.readByte();
            if (vAlign == 2) {
                vAlign = 3;
            }
            getCellProperties(row).putProperty(514, IntProperty.create(vAlign));
            break;
        }
        case 0x7f:
            // Cases 0x7f to 0x86 write optional borders into cell properties 508 to 513, 520 and
            // 521. These go through getCellProperties and are kept only when a row selector is
            // given.
            readOptionalBorder(dataStream, getCellProperties(row), 508);
            break;
        case 0x80:
            readOptionalBorder(dataStream, getCellProperties(row), 509);
            break;
        case 0x81:
            readOptionalBorder(dataStream, getCellProperties(row), 510);
            break;
        case 0x82:
            readOptionalBorder(dataStream, getCellProperties(row), 511);
            break;
        case 0x83:
            readOptionalBorder(dataStream, getCellProperties(row), 512);
            break;
        case 0x84:
            readOptionalBorder(dataStream, getCellProperties(row), 513);
            break;
        case 0x85:
            readOptionalBorder(dataStream, getCellProperties(row), 520);
            break;
        case 0x86:
            readOptionalBorder(dataStream, getCellProperties(row), 521);
            break;
        case 0x87:
            readColorPair(dataStream, getCellProperties(row), 517, 515, 516);
            break;
        case 0x88:
        {
            final byte ftsWidth = dataStream.readByte();
            // Cases 0x88 and 0x89 store the signed byte as it stands.
            getTableProperties(table, row).putProperty(1020, IntProperty.create(ftsWidth));
            break;
        }
        case 0x89:
        {
            final byte fFitText = dataStream.readByte();
            getTableProperties(table, row).putProperty(1021, IntProperty.create(fFitText));
            break;
        }
        case 0x8a:
        {
            final short grpfHideTable = dataStream.getShort();
            getTableProperties(table, row).putProperty(1013, IntProperty.create(grpfHideTable));
            break;
        }
        }
    }

    /**
     * Always reads three bytes, so the range check never affects the stream position. Codes 0, 1
     * and 2 become 0, 1 and 3, and any other code becomes 0. Cells from first up to, but not
     * including, lim all share one property object.
     */
    private void applyCellVerticalAlignment(final IOLEDataStream dataStream, final TableStateTracker table) throws EOFStreamException {
        assert (table != null);
        if (table != null) {
            int iCellFirst = dataStream.readUnsignedByte();
            final short iCellLim = dataStream.readUnsignedByte();
            final short code = dataStream.readUnsignedByte();
            if (table.isValidRange(iCellFirst, iCellLim)) {
                final IntProperty type;
                if (code == 0) {
                	type = IntProperty.create(0);
                } else if (code == 1) {
                	type = IntProperty.create(1);
                } else if (code == 2) {
                	type = IntProperty.create(3);
                } else {
                	type = IntProperty.create(0);
                }

                while (iCellFirst < iCellLim) {
                    final CellProperties cellProps = table.getCell(iCellFirst);
                    cellProps.putProperty(514, type);

                    iCellFirst++;
                }
            }
        }
    }

    /**
     * Sets a type-2 width only on cells in the range that have no width yet. Widths set earlier,
     * for example by applyCellWidthArray, are kept.
     */
    private void applyCellWidths(final IOLEDataStream dataStream, final TableStateTracker table) throws EOFStreamException {
        assert (table != null);
        if (table != null) {
            final short first = dataStream.readUnsignedByte();
            final short lim = dataStream.readUnsignedByte();
            final int width = dataStream.readUnsignedShort();

            if (table.isValidRange(first, lim)) {
                for (int i = first; i < lim; i++) {
                    final CellProperties cellProps = table.getCell(i);
                    final WidthProperty cellWidth = (WidthProperty) cellProps.getPropertyIfSet(503);
                    if (cellWidth == null) {
                        cellProps.putProperty(503, new WidthProperty(2, width));
                    }
                }
            }
        }
    }

    private void applyCellRange(final IOLEDataStream dataStream, final TableStateTracker table) throws EOFStreamException {
        assert (table != null);
        if (table != null) {
            final short iCellFirst = dataStream.readUnsignedByte();
            final short iCellLim = dataStream.readUnsignedByte();
            final int vMerge = dataStream.readUnsignedShort();

            table.insertCells(iCellFirst, iCellLim, vMerge);
        }
    }

    /**
     * Expects 4 bytes per cell, starting at cell 0. The color is read even when the cell has no
     * border, so the next color belongs to the next cell. An existing border keeps its style and
     * size and only its color changes.
     */
    private void applyCellBorders(final IOLEDataStream dataStream, final TableStateTracker table, final int size, final int type) throws EOFStreamException {
        assert (table != null);
        if (table != null) {
            assert (size % 4 == 0);
            final int numCells = size/4;
            if (table.isValidRange(0, numCells)) {
                for (int i = 0; i < numCells; i++) {
                    final CellProperties cellProps = table.getCell(i);
                    final BorderProperty border = (BorderProperty) cellProps.getPropertyIfSet(type);
                    final int colorValue = dataStream.getInt();
                    if (border != null) {
                        final ColorProperty color = toColorProperty(colorValue);
                        cellProps.putProperty(type, BorderProperty.create(border.getBorderStyle(), border.getSize(), color));
                    }
                }
            }
        }
    }

    // applies the nested table sprms to the row's current condition, then resets it
    private void applyRowSprms(final IOLEDataStream dataStream, final TableFormatSelector row, final int size) throws EOFStreamException {
        // The first 2 bytes select the row mode, and the remaining size - 2 bytes hold table
        // entries. With size 10, left starts at 8; an inner entry with a 2-byte code and a 3-byte
        // operand lowers it by 5 to 3.
        final short rowType = dataStream.getShort();
        row.setMode(rowType);
        long prevPosition = dataStream.position();
        int left = size - 2;
        while (left > 0) {
            final short sprm = dataStream.getShort();
            final byte spra = (byte) (((sprm) & 0xe000) >> 13);
            // Inner entries are expected to belong to the table group. Each one may carry its own
            // length prefix, which is counted in the step below.
            final int innerSize = sizeFor(dataStream, spra, sprm);
            assert (((byte) (((sprm) & 0x1c00) >> 10)) == 0x5);

            final long posAfterSprm = dataStream.position();
            // A null tracker sends every write to row's table format through the getters. Cases
            // that require a tracker leave the row unchanged.
            applyTableSprm(dataStream, innerSize, sprm, null, row);
            // correct position to cursor after sprm
            dataStream.seek(IOLEDataStream.SeekType.begin, posAfterSprm + innerSize);
            // The step runs from the previous entry's end to this entry's end, so it counts the
            // code, any length prefix and the operand.
            final long deltaPosition = (posAfterSprm + innerSize - prevPosition);
            left -= deltaPosition;
            prevPosition = posAfterSprm + innerSize;
        }
        row.setMode(0);
    }

    /**
     * Layout: a count byte, then count + 1 signed 2-byte boundaries, then cell descriptors. The
     * first boundary becomes property 1002, and each cell's width is the gap to the next boundary.
     */
    private void applyCellWidthArray(final IOLEDataStream dataStream, final TableStateTracker table, final int size) throws EOFStreamException {
        assert (table != null);
        if (table != null) {
            final short count = dataStream.readUnsignedByte();
            table.initCells(count);
            short boundary = dataStream.getShort();
            table.getTableProperties().putProperty(1002, new WidthProperty(2, boundary));
            int i = 0;
            while (i < count) {
                final short nextBoundary = dataStream.getShort();
                // With boundaries 0, 1440 and 3000 and a count of 2, cell 0 gets 1440 and cell 1
                // gets 1560, both as type-2 widths.
                table.getCell(i).putProperty(503, new WidthProperty(2, nextBoundary - boundary));
                i++;
                boundary = nextBoundary;
            }
            // each cell descriptor takes 20 bytes
            int cell = 0;
            // Descriptors are read only while cells remain and the computed byte budget is
            // positive, stepping down by 20 each time. With size 40 and a count of 3, the budget
            // is 40 - 2 - 8 = 30, so two descriptors are read and the loop stops at -10.
            for (int left = size - 2 - (count + 1) * 2; cell < count && left > 0; left -= 20, cell++) {
                readCellDescriptor(dataStream, table.getCell(cell));
            }
        }
    }

    /**
     * Reads a 2-byte flags word and a 2-byte width, followed by four borders in the order 508,
     * 510, 509, 511. Flags 0x0460 give merge 3, which stores 0 in property 519, width type 2,
     * which stores a type-1 width, and vertical alignment 0.
     */
    private void readCellDescriptor(final IOLEDataStream dataStream, final CellProperties cellProps) throws EOFStreamException {
        final short flags = dataStream.getShort();
        final short width = dataStream.getShort();
        // Only merge values 3 and 1 are stored; 0 and 2 leave property 519 as it is.
        final int merge = flags >> 5 & 3;
        if (merge == 3) {
            cellProps.putProperty(519, IntProperty.create(0));
        }
        if (merge == 1) {
            cellProps.putProperty(519, IntProperty.create(1));
        }
        // Width types 1 to 3 choose auto, type 1 or type 2. Other values keep the width derived
        // from the boundaries.
        final int widthType = flags >> 9 & 7;
        if (widthType == 1) {
            cellProps.putProperty(503, WidthProperty.AUTO_WIDTH);
        } else if (widthType == 2) {
            cellProps.putProperty(503, new WidthProperty(1, width));
        } else if (widthType == 3) {
            cellProps.putProperty(503, new WidthProperty(2, width));
        }
        // Remapped the same way as case 0x7c, with 2 becoming 3.
        final int vAlign = flags >> 7 & 3;
        cellProps.putProperty(514, IntProperty.create(vAlign != 2 ? vAlign : 3));
        readBorder(dataStream, cellProps, 508);
        readBorder(dataStream, cellProps, 510);
        readBorder(dataStream, cellProps, 509);
        readBorder(dataStream, cellProps, 511);
    }

    /**
     * The flag byte is read only for a valid range; otherwise the caller's seek skips it. Any
     * nonzero byte stores true in property 502 for each cell in the range.
     */
    private void applyCellFlag(final IOLEDataStream dataStream, final TableStateTracker table) throws EOFStreamException {
        assert (table != null);
        if (table != null) {
            int first = dataStream.readUnsignedByte();
            final short lim = dataStream.readUnsignedByte();
            if (table.isValidRange(first, lim)) {
                final short index = dataStream.readByte();
                final BooleanProperty widthProperty = BooleanProperty.valueOf(index != 0);
                while (first < lim) {
                    final CellProperties cellProps = table.getCell(first);
                    cellProps.putProperty(502, widthProperty);
                    first++;
                }
            }
        }
    }

    /**
     * Six bytes: a location byte, a code size byte, a bit mask and a 3-byte width. Bits 1, 2, 4
     * and 8 of the mask put the width into 1003, 1005, 1004 and 1006, so a mask of 0x05 sets 1003
     * and 1004. NIL_WIDTH sets nothing.
     */
    private void applyTableMargins(final IOLEDataStream dataStream, final TableProperties table, final int size) throws EOFStreamException {
        assert (size == 6);

        final short loc = dataStream.readUnsignedByte();
        assert (loc == 0);

        final short codeSize = dataStream.readUnsignedByte();
        assert (codeSize == 1);

        final byte grf = dataStream.readByte();

        final WidthProperty width = readWidth(dataStream);
        if (width != WidthProperty.NIL_WIDTH) {
            if ((grf & 0x1) != 0) {
                table.putProperty(1003, width);
            }
            if ((grf & 0x2) != 0) {
                table.putProperty(1005, width);
            }
            if ((grf & 0x4) != 0) {
                table.putProperty(1004, width);
            }
            if ((grf & 0x8) != 0) {
                table.putProperty(1006, width);
            }
        }
    }

    /**
     * Same 6-byte layout as applyTableMargins, but the width goes into property 1001 only,
     * whatever the mask holds.
     */
    private void applyTableWidth(final IOLEDataStream dataStream, final TableProperties table, final int size) throws EOFStreamException {
        assert (size == 6);

        final short loc = dataStream.readUnsignedByte();
        assert (loc == 0);

        final short codeSize = dataStream.readUnsignedByte();
        assert (codeSize == 1);

        final byte grf = dataStream.readByte();
        assert (grf == 0x0f);

        final WidthProperty width = readWidth(dataStream);
        if (width != WidthProperty.NIL_WIDTH) {
            table.putProperty(1001, width);
        }
    }

    /**
     * The mask and width are read only when the range is valid. Bits 1, 2, 4 and 8 map to cell
     * properties 504, 506, 505 and 507.
     */
    private void applyCellBorderSet(final IOLEDataStream dataStream, final TableStateTracker table, final int size) throws EOFStreamException {
        assert (table != null);
        if (table != null) {
            assert (size == 6);
            int iCellFirst = dataStream.readUnsignedByte();
            final short iCellLim = dataStream.readUnsignedByte();
            if (table.isValidRange(iCellFirst, iCellLim)) {
                final int grf = dataStream.readByte();
                final WidthProperty width = readWidth(dataStream);
                if (width != WidthProperty.NIL_WIDTH) {
                    while (iCellFirst < iCellLim) {
                        final CellProperties cellProps = table.getCell(iCellFirst);
                        if ((grf & 0x1) != 0) {
                            cellProps.putProperty(504, width);
                        }
                        if ((grf & 0x2) != 0) {
                            cellProps.putProperty(506, width);
                        }
                        if ((grf & 0x4) != 0) {
                            cellProps.putProperty(505, width);
                        }
                        if ((grf & 0x8) != 0) {
                            cellProps.putProperty(507, width);
                        }
                        iCellFirst++;
                    }
                }
            }
        }
    }

    /**
     * Expects 4 code bytes per cell, starting at cell 0. Each cell's four borders are replaced in
     * the order 508, 510, 509, 511.
     */
    private void applyCellBorderGroup(final IOLEDataStream dataStream, final TableStateTracker table, final int size) throws EOFStreamException {
        assert (table != null);
        if (table != null) {
            final int numCells = size >> 2;  // divide size by 4

            if (table.isValidRange(0, numCells)) {
                for (short i = 0; i < numCells; i++) {
                    final CellProperties cellProps = table.getCell(i);
                    cellProps.putProperty(508, readBorderFromCode(dataStream));
                    cellProps.putProperty(510, readBorderFromCode(dataStream));
                    cellProps.putProperty(509, readBorderFromCode(dataStream));
                    cellProps.putProperty(511, readBorderFromCode(dataStream));
                }
            }
        }
    }

    /**
     * Codes outside borderTypeMap fall back to type 2. The size is fixed at 0x4 and the color is
     * always AUTO.
     */
    private BorderProperty readBorderFromCode(final IOLEDataStream dataStream) throws EOFStreamException {
        final short code = dataStream.readUnsignedByte();
        final int type = (code >= 0 && (code < borderTypeMap.length)) ? borderTypeMap[code] : 2;
        return BorderProperty.create(type, 0x4, ColorProperty.AUTO);
    }

    /**
     * Reads the width only for a valid range and stores it on every cell in the range, NIL_WIDTH
     * included.
     */
    private void applyCellWidthSprm(final IOLEDataStream dataStream, final TableStateTracker table, final int size) throws EOFStreamException  {
        assert (table != null);
        if (table != null) {
            assert (size == 5);

            int iCellFirst = dataStream.readUnsignedByte();
            final short iCellLim = dataStream.readUnsignedByte();
            if (table.isValidRange(iCellFirst, iCellLim)) {
                final WidthProperty width = readWidth(dataStream);
                while (iCellFirst < iCellLim) {
                    final CellProperties cellProps = table.getCell(iCellFirst);
                    cellProps.putProperty(503, width);
                    iCellFirst++;
                }
            }
        }
    }

    /**
     * After the range, reads a mask byte and one border record. A null record writes nothing, and
     * bits 1, 2, 4 and 8 target 508, 510, 509 and 511.
     */
    private void applyCellBorderTypes(final IOLEDataStream dataStream, final TableStateTracker table, final int size) throws EOFStreamException {
        assert (table != null);
        if (table != null) {
            assert (size == 11);
            int iCellFirst = dataStream.readUnsignedByte();
            final short iCellLim = dataStream.readUnsignedByte();
            if (table.isValidRange(iCellFirst, iCellLim)) {
                final short grf = dataStream.readUnsignedByte();
                final BorderProperty border = readBorderRecord(dataStream);
                if (border != null) {
                    while (iCellFirst < iCellLim) {
                        final CellProperties cellProps = table.getCell(iCellFirst);
                        if ((grf & 0x1) != 0) {
                            cellProps.putProperty(508, border);
                        }
                        if ((grf & 0x2) != 0) {
                            cellProps.putProperty(510, border);
                        }
                        if ((grf & 0x4) != 0) {
                            cellProps.putProperty(509, border);
                        }
                        if ((grf & 0x8) != 0) {
                            cellProps.putProperty(511, border);
                        }
                        iCellFirst++;
                    }
                }
            }
        }
    }

    /**
     * Reads a 4-byte foreground color, a 4-byte background color and a 2-byte pattern once, then
     * applies them to each cell in the range as properties 517, 515 and 516.
     */
    private void applyCellShading(final IOLEDataStream dataStream, final TableStateTracker table, final int size) throws EOFStreamException {
        assert (table != null);
        if (table != null) {
            assert (size == 12);
            short iCellFirst = dataStream.readUnsignedByte();
            final short iCellLim = dataStream.readUnsignedByte();
            if (table.isValidRange(iCellFirst, iCellLim)) {
                final int foregroundColor = dataStream.getInt();
                final int backgroundColor = dataStream.getInt();
                final short pattern = dataStream.getShort();
                while (iCellFirst < iCellLim) {
                    applyColorPair(foregroundColor, backgroundColor, pattern, table.getCell(iCellFirst), 517, 515, 516);
                    iCellFirst++;
                }
            }
        }
    }

    /**
     * All 7 bytes are read before the checks. A border equal to BorderProperty.NONE leaves the
     * cells unchanged, so this path can add or replace borders but never remove them.
     */
    private void applyCellBorderSpec(final IOLEDataStream dataStream, final TableStateTracker table, final int size) throws EOFStreamException {
        assert (table != null);
        if (table != null) {
            assert (size == 7);
            int iCellFirst = dataStream.readUnsignedByte();
            final short iCellLim = dataStream.readUnsignedByte();
            final short grf = dataStream.readUnsignedByte();
            final BorderProperty border = toBorderProperty(dataStream.getInt());
            if (table.isValidRange(iCellFirst, iCellLim) && border != BorderProperty.NONE) {
                while (iCellFirst < iCellLim) {
                    final CellProperties cellProps = table.getCell(iCellFirst);
                    if ((grf & 0x1) != 0) {
                        cellProps.putProperty(508, border);
                    }
                    if ((grf & 0x2) != 0) {
                        cellProps.putProperty(510, border);
                    }
                    if ((grf & 0x4) != 0) {
                        cellProps.putProperty(509, border);
                    }
                    if ((grf & 0x8) != 0) {
                        cellProps.putProperty(511, border);
                    }
                    iCellFirst++;
                }
            }
        }
    }

    // width type byte: 0 none, 1 auto, 2 type 1 width, otherwise type 2 width
    private WidthProperty readWidth(final IOLEDataStream dataStream) throws EOFStreamException {
        // Always consumes 3 bytes, a type byte and a signed 2-byte value, even when the type
        // ignores the value.
        final byte type = dataStream.readByte();
        final short value = dataStream.getShort();
        return type == 0 ? WidthProperty.NIL_WIDTH
                : type == 1 ? WidthProperty.AUTO_WIDTH : type == 2 ? new WidthProperty(1, value) : new WidthProperty(2, value);
    }

    /**
     * Stores whatever readWidth returns, NIL_WIDTH included.
     */
    private void readWidthInto(final IOLEDataStream dataStream, final HashMapElementProperties props, final int id) throws EOFStreamException {
        props.putProperty(id, readWidth(dataStream));
    }

    private void applyCellRangeSprm(final IOLEDataStream dataStream, final TableStateTracker table, final short type, final int size) throws EOFStreamException {
        assert (table != null);
        if (table != null) {
            // The range starts at cell type and covers size / 10 cells. With size 30 and type
            // 0x16, cells 22, 23 and 24 each receive one color pair.
            applyCellRangeSprmSpan(dataStream, table, type, (short) (size / 10 + type));
        }
    }

    /**
     * An invalid range reads nothing, and the caller's seek skips the operand.
     */
    private void applyCellRangeSprmSpan(final IOLEDataStream dataStream, final TableStateTracker table, short from, final short to) throws EOFStreamException {
        if (table.isValidRange(from, to)) {
            while (from < to) {
                final CellProperties cellProps = table.getCell(from);
                readColorPair(dataStream, cellProps, 517, 515, 516);
                from++;
            }
        }
    }

    private void applyTableFlags(final IOLEDataStream dataStream, final TableStateTracker table) throws EOFStreamException {
        // The first 2 bytes are skipped. Both shorts are read even without a tracker, so the
        // stream advances the same way in both cases.
        dataStream.getShort();

        final short grrf = dataStream.getShort();
        if (table != null) {
            int fVert = 0;
            // The six tests together copy bits 5 to 10 of grrf, which is the same as grrf & 0x7e0.
            // For grrf 0x0fff the stored value is 0x7e0.
            if (((grrf >> 10) & 1) > 0) {
                fVert |= 0x400;
            }
            if (((grrf >> 9) & 1) > 0) {
                fVert |= 0x200;
            }
            if (((grrf >> 8) & 1) > 0) {
                fVert |= 0x100;
            }
            if (((grrf >> 7) & 1) > 0) {
                fVert |= 0x80;
            }
            if (((grrf >> 6) & 1) > 0) {
                fVert |= 0x40;
            }
            if (((grrf >> 5) & 1) > 0) {
                fVert |= 0x20;
            }

            table.getTableProperties().putProperty(1019, IntProperty.create(fVert));
        }
    }

    /**
     * Expects a 2-byte pattern per cell, starting at cell 0. An operand of 6 bytes covers cells 0
     * to 2, each receiving a pattern in properties 517, 515 and 516.
     */
    private void applyCellSpacing(final IOLEDataStream dataStream, final TableStateTracker table, final int size) throws EOFStreamException {
        assert (table != null);
        if (table != null) {
            final int numCells = size >> 1;   // divide size by 2
            if (table.isValidRange(0, numCells)) {
                for (short i = 0; i < numCells; i++) {
                    final short pattern = dataStream.getShort();
                    final CellProperties cellProps = table.getCell(i);
                    applyHighlight(pattern, cellProps, 517, 515, 516);
                }
            }
        }
    }

    /**
     * The asserted 24 bytes are shared by six fixed borders, filled in the order 1007, 1009, 1008,
     * 1010, 1011, 1012.
     */
    private void applyTableMarginsSpacing(final IOLEDataStream dataStream, final TableProperties table, final int size) throws EOFStreamException {
        assert (size == 24);
        readBorder(dataStream, (HashMapElementProperties) table, 1007);
        readBorder(dataStream, (HashMapElementProperties) table, 1009);
        readBorder(dataStream, (HashMapElementProperties) table, 1008);
        readBorder(dataStream, (HashMapElementProperties) table, 1010);
        readBorder(dataStream, (HashMapElementProperties) table, 1011);
        readBorder(dataStream, (HashMapElementProperties) table, 1012);
    }

    /**
     * Same targets and order as applyTableMarginsSpacing, but read through readOptionalBorder over
     * an asserted 48 bytes.
     */
    private void applyTableMarginsSpacingAlt(final IOLEDataStream dataStream, final TableProperties table, final int size) throws EOFStreamException {
        assert (size == 48);
        readOptionalBorder(dataStream, (HashMapElementProperties) table, 1007);
        readOptionalBorder(dataStream, (HashMapElementProperties) table, 1009);
        readOptionalBorder(dataStream, (HashMapElementProperties) table, 1008);
        readOptionalBorder(dataStream, (HashMapElementProperties) table, 1010);
        readOptionalBorder(dataStream, (HashMapElementProperties) table, 1011);
        readOptionalBorder(dataStream, (HashMapElementProperties) table, 1012);
    }
}
