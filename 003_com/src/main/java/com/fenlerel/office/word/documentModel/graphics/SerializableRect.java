package com.fenlerel.office.word.documentModel.graphics;

import java.io.Serializable;

/**
 * A rectangle (left, top, right, bottom) that is saved with the graphic that holds it, unlike
 * android.graphics.Rect.
 */
public class SerializableRect implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int left;
	public int top;
	public int right;
	public int bottom;

	public SerializableRect(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
