/*
 * Stores a time condition as a 16-byte body behind an 8-byte header: a trigger object, a trigger
 * event, a target id and a delay in milliseconds, at offsets 0, 4, 8 and 12. The parse constructor
 * copies both byte arrays and decodes the four values into fields. Each setter updates its field
 * and also writes the value into the body. That matters because m emits only the stored header and
 * body bytes, never the fields.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.a_2;
import org.apache.poi.util.LittleEndian;

public class TimeConditionAtom extends bl {
    private TriggerObject fer;
    private TriggerEvent fes;
    private int fet;
    private int feu;

    private byte[] aAk;
    private byte[] _data;

    /**
     * Event ids are the stored numbers, not ordinals, and the ids run with gaps: 2, 6 and 8 have
     * no constant.
     */
    public enum TriggerEvent {
        NONE(0),
        ON_BEGIN(1),
        START_TIME_NODE(3),
        END_TIME_NODE(4),
        MOUSE_CLICK(5),
        MOUSE_OVER(7),

        ON_NEXT(9),
        ON_PREV(10),
        STOP_AUDIO(11);

        ;

        private int _id;

        TriggerEvent(int id) {
            _id = id;
        }

        /**
         * Linear search by stored id; an id with no constant returns null, e.g. Fw(2) gives null
         * while Fw(9) gives ON_NEXT.
         */
        public static TriggerEvent Fw(int id) {
            for (TriggerEvent triggerEvent : TriggerEvent.values()) {
                if (triggerEvent._id == id) {
                    return triggerEvent;
                }
            }

            return null;
        }

        public int getId() {
            return _id;
        }
    }

    /**
     * Stored by ordinal, so the order of these constants fixes the stored number; TL_TOT_TimeNode
     * is 2.
     */
    public enum TriggerObject {
        TL_TOT_None,
        TL_TOT_VisualElement,
        TL_TOT_TimeNode,
        TL_TOT_RuntimeNodeRef
    }

    public TimeConditionAtom() {
        this.fer = TriggerObject.TL_TOT_None;
        this.fes = TriggerEvent.NONE;

        aAk = D(0, 0, (int) bqu(), 16);
        // The body starts as 16 zero bytes, room for the four 4-byte values. NONE has id 0 and
        // TL_TOT_None has ordinal 0, so the zeros agree with the initial fields.
        _data = new byte[16];
    }

    /**
     * len includes the 8-byte header, and the body needs at least 16 bytes for the reads at
     * offsets 0 to 12.
     */
    protected TimeConditionAtom(byte[] source, int start, int len) {
        aAk = new byte[8];
        System.arraycopy(source, start, aAk, 0, 8);
        _data = new byte[len - 8];
        System.arraycopy(source, start + 8, _data, 0, len - 8);
        int intObj = LittleEndian.S(_data, 0);
        // The stored value is used as an index into TriggerObject.values(), so anything outside 0
        // to 3 throws ArrayIndexOutOfBoundsException.
        fer = TriggerObject.values()[intObj];
        intObj = LittleEndian.S(_data, 4);
        // An event id with no matching constant leaves fes null.
        this.fes = TriggerEvent.Fw(intObj);
        this.fet = LittleEndian.S(_data, 8);
        this.feu = LittleEndian.S(_data, 12);
    }

    @Override
    public long bqu() {
        return bn.TimeConditionAtom.fcF;
    }

    public TriggerObject btx() {
        return fer;
    }

    public TriggerEvent bty() {
        return fes;
    }

    public int btz() {
        return feu;
    }

    @Override
    public void m(OutputStream os) {
        try {
            os.write(aAk);
            os.write(_data);
        } catch (IOException e) {
            // rethrows the checked exception unchanged, without wrapping it
            throw rethrow(e);
        }
    }

    @Override
    public int getSize() {
        return aAk.length + _data.length;
    }

    public String toString(int level) {
        String indent = a_2.CQ(level);
        StringBuilder sb = new StringBuilder();

        sb.append(indent + "{");

        sb.append("_triggerObject=" + fer + ", ");
        sb.append("_triggerEvent=" + fes + ", ");
        sb.append("_targetId=" + fet + ", ");
        sb.append("_delayTimeMillis=" + feu);
        sb.append("}\n");

        return sb.toString();
    }

    /**
     * Keeps the field and offset 12 of the body in step; without the write, m would still emit the
     * old delay.
     */
    public void Ft(int delayTimeMillis) {
        this.feu = delayTimeMillis;

        LittleEndian.E(_data, 12, this.feu);
    }

    /**
     * What to do when the given event happens.
     */
    public void Fu(int _triggerEvent) {
        this.fes = TriggerEvent.Fw(_triggerEvent);

        LittleEndian.E(_data, 4, fes.getId());
    }

    public void a(TriggerObject _triggerObject) {
        this.fer = _triggerObject;

        LittleEndian.X(_data, fer.ordinal());
    }

    public void Fv(int id) {
        this.fet = id;

        LittleEndian.E(_data, 8, fet);
    }

    /**
     * The cast to the type variable is unchecked, so a checked exception passes through without a
     * throws clause. The RuntimeException return type only lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
