/*
 * Holds one record whose payload is an 8-byte header, with two type bytes at offsets 0 and 1 and a
 * formula length at offset 6, followed by that many formula bytes. Both constructors keep the
 * decoded fields and the full raw payload side by side. Serialization and sizing read only the raw
 * payload, so the decoded fields never feed back into output.
 */
package org.apache.poi.hssf.record;

import com.fenlerel.olewriter.OleWriterUtil;

import java.util.Arrays;

import org.apache.poi.hssf.comment.q;
import org.apache.poi.util.LittleEndian;

public final class AIRecord
    extends Record
    implements Cloneable
{
    @Override
    public Record bzu() {
        return bzt();
    }

    @Override
    public RecordBase bzv() {
        return bzt();
    }

    @Override
    public Object clone() {
        return bzt();
    }

    public final static short sid = 4177;
    private short m_linkType;
    private short m_refType;
    private int m_rpnLen;
    private byte[] m_rpn;
    private byte[] _rawData;

    /**
     * When rpnLen is positive, rpn must hold at least rpnLen bytes; at zero, rpn is not read and
     * m_rpn stays null. Payload offsets 2 to 5 stay zero.
     */
    public AIRecord(byte linkType, byte refType, int rpnLen, byte[] rpn) {
        m_linkType = (short) linkType;
        m_refType = (short) refType;
        m_rpnLen = rpnLen;
        if (m_rpnLen > 0) {
            m_rpn = new byte[m_rpnLen];
            System.arraycopy(rpn, 0, m_rpn, 0, m_rpnLen);
        }

        _rawData = new byte[m_rpnLen + 8];
        Arrays.fill(_rawData, (byte) 0);
        _rawData[0] = (byte) m_linkType;
        _rawData[1] = (byte) m_refType;
        // Stores the length at the offset the stream constructor reads it back from.
        OleWriterUtil.putShort(_rawData, 6, (short) m_rpnLen);
        if (m_rpnLen > 0) {
            System.arraycopy(m_rpn, 0, _rawData, 8, m_rpnLen);
        }
    }

    public AIRecord(RecordInputStream in) {
        // Gets the raw bytes worth of data.
        _rawData = in.bHS();
        // Casting a byte to short sign-extends, so a stored 0xFF reads as -1.
        m_linkType = (short) _rawData[0];
        m_refType = (short) _rawData[1];
        // Formula length is an unsigned little-endian short at offset 6.
        m_rpnLen = _rawData[6] & 0xFF;
        // Example: bytes 0x05 and 0x01 at offsets 6 and 7 give 5 | 256 = 261.
        m_rpnLen |= (_rawData[7] & 0xFF) << 8;

        m_rpn = null;
        if (m_rpnLen > 0) {
            m_rpn = new byte[m_rpnLen];
        }
        // Stops at whichever ends first, so if the payload holds fewer formula bytes than the
        // length claims, the rest of m_rpn stays zero.
        for (int i = 0; (i < _rawData.length - 8) && (i < m_rpnLen); i++) {
            m_rpn[i] = _rawData[i + 8];
        }
    }

    public short bzo() {
        return m_linkType;
    }

    public short bzp() {
        return m_refType;
    }

    public int bzq() {
        return m_rpnLen;
    }

    public byte[] bzr() {
        return m_rpn;
    }

    @Override
    public final short bzs() {
        return sid;
    }

    @Override
    public final int a(int offset, byte[] data,
        q encodingContext) {
        // Bytes offset to offset+3 are filled from the sid and len before the payload is copied at
        // offset+4; the returned len+4 equals aFJ().
        LittleEndian.R(data, offset + 0, 4177);
        int len = _rawData.length;
        LittleEndian.R(data, offset + 2, len);
        System.arraycopy(_rawData, 0, data, offset + 4, len);
        return len + 4;
    }

    @Override
    public final int aFJ() {
        return _rawData.length + 4;
    }

    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[").append("AIRecord").append("] (0x");
        buffer.append(Integer.toHexString(AIRecord.sid).toUpperCase() + ")\n");
        if (_rawData.length > 0) {
            buffer.append("  rawData=").append(org.apache.poi.util.e
                .au(_rawData)).append("\n");
        }
        buffer.append("[/").append("AIRecord").append("]\n");
        return buffer.toString();
    }

    public final AIRecord bzt() {
        return this;
    }
}
