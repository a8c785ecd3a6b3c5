/*
 * Holds one abstract list definition: a list id, a template code, nine level start values, two
 * flag bytes and the list levels. It is built either from a 28-byte header read from a stream or
 * from model properties, and write emits the same 28-byte header while writeLevels emits the level
 * records, which callers write after every header. After the stream constructor, levels is only
 * sized, and its entries are filled afterwards through setLevel. The simpleFlag bit in flags
 * decides whether the list has one level or nine.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import android.util.SparseIntArray;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.olewriter.OLEOutputStream2;

import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;

import java.util.Arrays;

public class AbstractNumbering {
    /**
     * Bit 0x01 of flags; when set, the list carries a single level instead of nine.
     */
    private static BitField simpleFlag = BitFieldFactory
            .getInstance(1);
    private int listId;
    private int templateCode;
    private short[] levelStarts;
    private byte flags;
    private byte flags2; // unknown
    ListLevel[] levels;

    /**
     * Reads 4 + 4 + 18 + 1 + 1 = 28 bytes in the order write emits them; levels are not read here,
     * so the caller must follow with setLevel for each of the getLevelCount entries.
     */
    public AbstractNumbering(PoiDocumentStream os) throws EOFStreamException {
        listId = os.getInt();
        templateCode = os.getInt();
        levelStarts = new short[9];

        final int levelCount = 9;
        for (int i = 0; i < levelCount; i++) {
            levelStarts[i] = os.getShort();
        }
        flags = os.readByte();
        flags2 = os.readByte();
        if (simpleFlag.LV(flags) > 0) {
            levels = new ListLevel[1];
        } else {
            levels = new ListLevel[9];
        }
    }

    /**
     * Builds from model properties: property 801 with value 0 sets the single-level bit, and 4095
     * in levelStarts means no start value was given for that level.
     */
    public AbstractNumbering(int id, ElementProperties props,
            SparseIntArray styleIndexes, Styles styles) {
        listId = id;
        templateCode = listId;
        flags = 0;
        flags2 = 0;
        levelStarts = new short[9];
        levels = new ListLevel[9];

        IntProperty simpleProp = (IntProperty) props
                .getPropertyIfSet(801);
        if ((simpleProp != null) && (simpleProp.getValue() == 0)) {
            flags = simpleFlag.setByteBoolean(flags, true);
        }
        // With the single-level bit set, only level 0 is filled and the other eight slots of
        // levels stay null.
        for (int i = 0; i < getLevelCount(); i++) {
            levelStarts[i] = 4095;
            LvlDefinitionProperty lvlProp = (LvlDefinitionProperty) props
                    .getPropertyIfSet(ListProperties.levelIds[i]);
            if (lvlProp != null) {
                IntProperty startAtProp = (IntProperty) lvlProp
                        .getProperties().getPropertyIfSet(904);

                if (startAtProp != null) {
                    // The value of property 904 is looked up in styleIndexes; a missing key yields
                    // 4095, which the assert rejects when assertions are enabled.
                    int startAt = styleIndexes.get(
                            startAtProp.getValue(), 4095);
                    assert (startAt != 4095);
                    levelStarts[i] = (short) startAt;
                }
                levels[i] = new ListLevel(i, lvlProp.getProperties(),
                        styleIndexes, styles);
            } else {
                levels[i] = new ListLevel(i, new LvlProperties(),
                        styleIndexes, styles);
            }
        }
    }

    /**
     * Returns the fixed header size, 4 + 4 + 9 * 2 + 1 + 1 = 28; level bytes are not counted.
     */
    public int write(OLEOutputStream2 dos) throws IOException {

        dos.writeDword(listId);
        dos.writeDword(templateCode);

        for (int i = 0; i < levelStarts.length; i++) {
            dos.writeShort(levelStarts[i]);
        }
        dos.writeByte(flags);
        dos.writeByte(flags2);
        return 28;
    }

    /**
     * Writes only the first getLevelCount levels, so a single-level list emits just levels[0].
     */
    public void writeLevels(OLEOutputStream2 dos) throws IOException {
        for (int i = 0; i < getLevelCount(); i++) {
            levels[i].write(dos);
        }
    }

    public int getListId() {
        return listId;
    }

    public int getLevelCount() {
        if (simpleFlag.LV(flags) > 0) {
            return 1;
        }

        return 9;
    }

    public void setLevel(int index, ListLevel level) {
        levels[index] = level;
    }

    public ListLevel[] getLevels() {
        return levels;
    }

    public int getLevelStart(int level) {
        return levelStarts[level];
    }

    /**
     * Levels are compared element by element with ListLevel.equals, so two lists match only when
     * every level record matches as well.
     */
    public boolean equals(Object obj) {
        if (obj != null) {
            AbstractNumbering other = (AbstractNumbering) obj;

            if ((other.flags == flags)
                    && (Arrays.equals(other.levels, levels))
                    && (other.listId == listId)
                    && (other.flags2 == flags2)
                    && (other.templateCode == templateCode)
                    && Arrays.equals(other.levelStarts, levelStarts)) {
                return true;
            }
        }

        return false;
    }

    public boolean isSimple() {
        return simpleFlag.LV(flags) > 0;
    }
}
