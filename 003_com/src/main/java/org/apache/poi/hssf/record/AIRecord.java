/*
 * Holds a record with id 0x1051 whose body is kept as raw bytes. Byte 0 is the link type, byte 1
 * the ref type, bytes 6-7 a 16-bit RPN length, and the RPN token bytes start at byte 8. One
 * constructor builds that body from its parts; the other reads the body from the stream and parses
 * the parts back out of it. Size and serialization use only the raw body, so the parsed fields are
 * read-only views of it.
 */
package org.apache.poi.hssf.record;

import com.fenlerel.olewriter.ByteUtil;

import java.util.Arrays;

import org.apache.poi.util.LittleEndian;

public final class AIRecord extends Record implements Cloneable{

	public final static short sid = 0x1051;

	/**
	 * Taken from body byte 0 as a signed byte when parsed, so values above 0x7F come back
	 * negative.
	 */
	private short m_linkType;
	private short m_refType;
	private int m_rpnLen;
	private byte[] m_rpn;
	/**
	 * Record body without the 4-byte header; its length alone decides getRecordSize and what
	 * serialize copies.
	 */
	private byte[] _rawData;

	/**
	 * rpn must hold at least rpnLen bytes. The body is rpnLen + 8 bytes, so rpnLen 5 gives a
	 * 13-byte body and a record size of 17. With rpnLen 0, m_rpn stays null and the body is just
	 * the 8 fixed bytes.
	 */
	public AIRecord(byte linkType, byte refType, int rpnLen, byte[] rpn) {
		m_linkType = linkType;
		m_refType = refType;
		m_rpnLen = rpnLen;
		if( m_rpnLen > 0 ){
			m_rpn = new byte[ m_rpnLen ];
			System.arraycopy(rpn, 0, m_rpn, 0, m_rpnLen);
		}
		_rawData = new byte[ m_rpnLen + 8 ];
		// Leaves bytes 2-5 zero; only bytes 0, 1 and 6-7 carry fields.
		Arrays.fill(_rawData, (byte) 0);
		_rawData[ 0 ] = (byte)m_linkType;
		_rawData[ 1 ] = (byte)m_refType;
		ByteUtil.putShort(_rawData, 6, (short)m_rpnLen);
		if( m_rpnLen > 0 ){
			System.arraycopy(m_rpn, 0, _rawData, 8, m_rpnLen);
		}
	}
	
	/**
	 * Rebuilds the fields from the body, reading the length at bytes 6-7 as unsigned, so it ranges
	 * from 0 to 65535.
	 */
	public AIRecord(RecordInputStream in){
		int i;
		_rawData = in.bcm();
		m_linkType = _rawData[ 0 ];
		m_refType = _rawData[ 1 ];
		// little-endian unsigned 16-bit length
		m_rpnLen = _rawData[ 6 ] & 0xFF;
		m_rpnLen |= (_rawData[ 7 ] & 0xFF) << 8;
		m_rpn = null;
		if( m_rpnLen > 0 ){
			m_rpn = new byte[ m_rpnLen ];
		}
		// Stops at the end of the body or at the declared length, whichever comes first. A
		// declared length of 10 in a 14-byte body copies 6 bytes and leaves the last 4 of m_rpn
		// zero.
		for( i = 0; i + 8 < _rawData.length && i < m_rpnLen; ++i ){
			m_rpn[ i ] = _rawData[ i + 8 ];
		}
	}

	public short getLinkType(){
		return m_linkType;
	}

	public short getRefType(){
		return m_refType;
	}

	public int getRpnLen(){
		return m_rpnLen;
	}

	public byte[] getRpn(){
		return m_rpn;
	}

	@Override
	public short getSid() {
		return sid;
	}

	public final AIRecord asAIRecord() {
		return this;
	}

	@Override
	public Record aUk() {
		return asAIRecord();
	}

	@Override
	public RecordBase aUl() {
		return asAIRecord();
	}

	/**
	 * Body length plus the 4-byte id and length header.
	 */
	@Override
	public final int getRecordSize() {
		return _rawData.length + 4; 
	}

	@Override
	public Object clone() {
		return asAIRecord();
	}

	/**
	 * Writes the id and body length in the first 4 bytes, then the body unchanged, and returns the
	 * same count as getRecordSize.
	 */
	@Override
	public final int serialize(int offset, byte[] data) {
		LittleEndian.E(data, offset + 0, sid);
		int dataSize = _rawData.length;
		LittleEndian.E(data, offset + 2, dataSize);

		System.arraycopy(_rawData, 0, data, offset + 4, dataSize);

		return dataSize + 4;
	}
	
	@Override
	public final String toString(){
		StringBuffer stringBuffer = new StringBuffer();

		stringBuffer.append("[")
		.append("AIRecord")
		.append("]")
		.append(" (0x")
		.append(Integer.toHexString(sid).toUpperCase() + ")")
		.append("\n");

		if (_rawData.length > 0) {
			stringBuffer.append("  rawData=")
			.append(org.apache.poi.util.e.ab(this._rawData))
			.append("\n");
		}

		stringBuffer.append("[/")
		.append("AIRecord")
		.append("]\n");

		return stringBuffer.toString();
	}

}
