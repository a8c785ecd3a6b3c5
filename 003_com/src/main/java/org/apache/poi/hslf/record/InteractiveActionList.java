/*
 * Reads and writes a record of type 4002 whose body, after an 8-byte header, is a run of 6-byte
 * entries. The constructor splits the entries into the parallel ids and actionTypes arrays. For
 * each entry it also adds a g to actions with the read type, and a g to defaultActions with the
 * same id and type -1. writeOut and getSize use only header, the two arrays and trailing, so
 * changes to either g list never reach the output.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.poi.hslf.b.a.g;
import org.apache.poi.util.LittleEndian;

public class InteractiveActionList extends RecordAtom {
    private static long recordType = 4002;

    byte[] header;

    int[] ids;

    short[] actionTypes;

    byte[] trailing;

    LinkedList<g> actions;

    LinkedList<g> defaultActions;

    public InteractiveActionList(byte[] source, int start, int length) {
        header = new byte[8];
        System.arraycopy(source, start, header, 0, 8);
        // each entry is a 4-byte id followed by a 2-byte action type
        int amount = (length - 8) / 6;
        ids = new int[amount];
        actionTypes = new short[amount];
        int pos = start + 8;

        actions = new LinkedList<g>();
        defaultActions = new LinkedList<g>();

        for (int i = 0; i < amount; i++) {
            ids[i] = LittleEndian.getInt(source, pos);
            pos += 4;
            actionTypes[i] = LittleEndian.getShort(source, pos);
            pos += 2;
            g ai = new g(ids[i], actionTypes[i]);
            actions.add(ai);
            ai = new g(ids[i], (short) -1);
            defaultActions.add(ai);
        }
        // bytes that do not fill a whole entry are kept, so the record is written back whole
        trailing = new byte[Math.max(0, (length - 8) % 6)];
        System.arraycopy(source, pos, trailing, 0, trailing.length);
    }

    public LinkedList<g> getActions() {
        return actions;
    }

    @Override
    public long getRecordType() {
        return recordType;
    }

    public LinkedList<g> getDefaultActions() {
        return defaultActions;
    }

    public InteractiveActionList getSelf() {
        return this;
    }

    @Override
    public Record aLU() {
        return getSelf();
    }

    @Override
    public Object clone() {
        return getSelf();
    }

    @Override
    public int getSize() {
        return ids.length * 6 + 8 + trailing.length;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        out.write(header);

        for (int i = 0; i < ids.length; i++) {
            LittleEndian.c(out, ids[i]);
            LittleEndian.putShort(out, actionTypes[i]);
        }
        out.write(trailing);
    }
}
