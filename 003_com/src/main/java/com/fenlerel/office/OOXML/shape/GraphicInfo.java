package com.fenlerel.office.OOXML.shape;

/**
 * What the graphic of a DrawingML drawing (a:graphic) holds for the word layout: the picture's
 * relationship id (a:blip r:embed) and the frame of the picture shape (pic:spPr/a:xfrm) in EMU.
 * A value the graphic does not give stays null.
 */
public class GraphicInfo
{
	public String id;
	public double boundsWidth;
	public Integer left;
	public Integer top;
	public Integer width;
	public Integer height;

	public String getId()
	{
		return id;
	}

	/** The crop of each side of a picture fill (a:srcRect), thousandths of a percent; null when not cropped. */
	public Integer cropLeft;
	public Integer cropTop;
	public Integer cropRight;
	public Integer cropBottom;
	/** The brightness of the picture (a:lum bright), thousandths of a percent; 0 leaves it as it is. */
	public int rotation;

	/**
	 * Clears every value, for the next graphic.
	 */
	public void reset()
	{
		id = null;
		boundsWidth = 0;
		left = null;
		top = null;
		width = null;
		height = null;
		cropLeft = null;
		cropTop = null;
		cropRight = null;
		cropBottom = null;
		rotation = 0;
	}
}
