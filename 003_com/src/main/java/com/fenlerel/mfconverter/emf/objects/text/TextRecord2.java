/*
 * Holds one text entry read from a record: read consumes, in order, a reference point, a character
 * count, a header value, a tag, a bounding rectangle, a size word, the character bytes, alignment
 * padding and one spacing DWORD per character. Subclasses supply getCharWidth, which sets how many
 * bytes each character occupies, and decode the bytes in their getString override. The setters let
 * callers fill or replace fields without reading a stream.
 */
package com.fenlerel.mfconverter.emf.objects.text;

import android.graphics.Point;
import android.graphics.Rect;

import com.fenlerel.mfconverter.io.EmfInputStream;

import java.io.IOException;

public abstract class TextRecord2
{
	private Point origin;
	private int tag;
	private int dataSize;
	private byte[] data;
	private String text;
	private int totalLength;
	private int[] entryLengths;
	private float scale = 1f;
	private Rect bounds;
	private int headerValue;
	private boolean flag = false;
	private Rect rect = null;


	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}


	public void read(EmfInputStream is, int recSize) throws IOException
	{
		origin = is.readPoint();

		// The long cast keeps strLen times (width + 4) from overflowing int; a UTF-16 count of 10
		// needs 60 bytes, so a recSize of 59 is rejected.
		int strLen = is.readDWord();
		// each character needs its string bytes plus a 4-byte spacing entry inside the record
		if (strLen < 0 || (long) strLen * (getCharWidth() + 4) > recSize)
		{
			throw new IOException("Invalid string length: " + strLen);
		}
		headerValue = is.readDWord();
		tag = is.readDWord();

		bounds = is.readRect();

		int dataSize = is.readDWord();
		setDataSize(dataSize);

		data = is.readBytes(strLen * getCharWidth());

		// the string data is padded to a 4-byte boundary
		if ((strLen * getCharWidth()) % 4 != 0)
		{
			// Skips 4 minus the remainder: 3 ASCII characters leave remainder 3, so 1 pad byte; 5
			// UTF-16 characters use 10 bytes, so 2 pad bytes.
			for (int i = 0; i < (4 - (strLen * getCharWidth()) % 4); i++)
			{
				is.readByte();
			}
		}

		entryLengths = new int[strLen];

		totalLength = 0;

		for (int i = 0; i < strLen; i++)
		{
			entryLengths[i] = is.readDWord();
			totalLength += entryLengths[i];
		}

		setEntryLengths(entryLengths);
	}


	public void setEntryLengths(int[] entryLengths)
	{
		this.entryLengths = entryLengths;
	}


	public void setTag(int tag)
	{
		this.tag = tag;
	}


	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}


	public void setOrigin(Point origin)
	{
		this.origin = origin;
	}


	public void setClipRect(Rect rect)
	{
		this.rect = rect;
	}


	public String getString()
	{
		return text;
	}


	public void setData(byte[] data)
	{
		this.data = data;
	}


	public Rect getClipRect()
	{
		return this.rect;
	}


	protected abstract int getCharWidth();


	public int getTotalLength()
	{
		return totalLength;
	}


	public int[] getEntryLengths()
	{
		return entryLengths;
	}


	public int getTag()
	{
		return tag;
	}


	public byte[] getData()
	{
		return data;
	}


	public Point getOrigin()
	{
		return origin;
	}


	public boolean isFlag()
	{
		return flag;
	}


	public void setString(String string)
	{
		this.text = string;
	}
}
