/*
 * Holds a fixed 34-byte metafile header made of eight 32-bit fields followed by two single bytes.
 * readData reads it from a PoiDocumentStream and writeData writes it to an OLEOutputStream2 in the
 * same field order, so a header that is read and written back keeps its layout.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.Serializable;

public class MetafileHeader implements Serializable
{
	private static final long serialVersionUID = -1232730623766182551L;
	protected int _cbSize;
	protected int _xLeft;
	protected int _yTop;
	protected int _xRight;
	protected int _yBottom;
	protected int _width;
	protected int _height;
	protected int _cbSave;
	protected byte _compression;
	protected byte _filter;

	/**
	 * px/py become left/top and width/height become right/bottom, while the wmf sizes fill
	 * _width/_height. _cbSize and _cbSave stay 0, and the filter byte is fixed to 0xFE.
	 */
	public MetafileHeader(int px, int py, int width, int height, int wmfWidth, int wmfHeight, byte compression)
	{
		_width = wmfWidth;
		_height = wmfHeight;
		_xLeft = px;
		_yTop = py;
		_xRight = width;
		_yBottom = height;
		_compression = compression;
		_filter = (byte) 0xFE;
	}

	public MetafileHeader()
	{
	}
	public void readData(PoiDocumentStream myIn) throws EOFStreamException
	{
		_cbSize = myIn.getInt();
		_xLeft = myIn.getInt();
		_yTop = myIn.getInt();
		_xRight = myIn.getInt();
		_yBottom = myIn.getInt();
		_width = myIn.getInt();
		_height = myIn.getInt();
		_cbSave = myIn.getInt();
		_compression = myIn.readByte();
		_filter = myIn.readByte();
	}
	public void writeData(OLEOutputStream2 out) throws IOException
	{
		out.writeDword(_cbSize);
		out.writeDword(_xLeft);
		out.writeDword(_yTop);
		out.writeDword(_xRight);
		out.writeDword(_yBottom);
		out.writeDword(_width);
		out.writeDword(_height);
		out.writeDword(_cbSave);
		out.writeByte(_compression);
		out.writeByte(_filter);
	}
	/**
	 * Eight dwords of 4 bytes plus two single bytes: 8*4+2 = 34, which matches what writeData
	 * emits.
	 */
	public int getSize() { return 34; } 
}
