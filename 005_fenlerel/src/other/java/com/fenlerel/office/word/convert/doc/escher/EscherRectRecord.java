/*
 * Holds a rectangle as four ints, read and written in the order left, top, right, bottom, so the
 * body is always 16 bytes.
 */
package com.fenlerel.office.word.convert.doc.escher;

import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

public class EscherRectRecord extends EscherRecord {
	private static final long serialVersionUID = 7745851206829186423L;

	protected int _xLeft;

	protected int _yTop;

	protected int _xRight;

	protected int _yBottom;

	/**
	 * Builds a rectangle from the given coordinates; the header size is taken as given and not
	 * checked against the 16-byte body.
	 */
	public EscherRectRecord(EscherHeader header, int xLeft, int yTop,
			int xRight, int yBottom) 
	{
		super(header);
		this._xLeft = xLeft;
		this._yTop = yTop;
		this._xRight = xRight;
		this._yBottom = yBottom;
	}

	/**
	 * Leaves all four coordinates at 0 until read fills them.
	 */
	public EscherRectRecord(EscherHeader header) 
	{
		super(header);
	}

	@Override
	public int getDataSize() 
	{
		// The space needed for _xLeft+_yTop+_xRight+_yBottom. Each is an
		// int type.
		return 4 * 4;
	}

	@Override
	public void read(DocumentStream stream) 
	{
		// The field order must match write, or coordinates are swapped on a round trip.
		_xLeft = stream.getInt();
		_yTop = stream.getInt();
		_xRight = stream.getInt();
		_yBottom = stream.getInt();
	}

	@Override
	public void write(OLEOutputStream2 stream) 
	{
		stream.writeInt(_xLeft);
		stream.writeInt(_yTop);
		stream.writeInt(_xRight);
		stream.writeInt(_yBottom);
	}

	@Override
	public String toString(String _prefix) 
	{
		String nl = System.getProperty("line.separator");
		String value = super.toString(_prefix);

		String prefix = _prefix + " ";

		value += prefix + "_xLeft: " + this._xLeft + nl;
		value += prefix + "_yTop: " + this._yTop + nl;
		value += prefix + "_xRight: " + this._xRight + nl;
		value += prefix + "_yBottom: " + this._yBottom + nl;

		return value;
	}

	public int getLeft() 
	{
		return _xLeft;
	}

	public int getTop() 
	{
		return _yTop;
	}

	public int getRight()
	{
		return _xRight;
	}

	public int getBottom() 
	{
		return _yBottom;
	}
}
