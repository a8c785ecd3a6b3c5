/*
 * Holds the local names of WordprocessingML drawing elements and attributes as byte arrays, so
 * they can be compared with names kept as bytes instead of as String. Each array is built once,
 * when the class loads; getBytes uses the platform default charset, and every name here is plain
 * ASCII.
 */
package com.fenlerel.office.OOXML.shape;

/**
 * Local names of the WordprocessingML drawing elements and attributes (wp:inline, wp:anchor and
 * their children, pic:pic, a:xfrm) written for a picture.
 */
public class DrawingTags
{
	/**
	 * The two ways a drawing is placed: in the line of text, or anchored.
	 */
	public static final byte[] INLINE = "inline".getBytes();
	public static final byte[] ANCHOR = "anchor".getBytes();
	/**
	 * The distances between the drawing and the text around it, one per side.
	 */
	public static final byte[] DIST_TOP = "distT".getBytes();
	public static final byte[] DIST_BOTTOM = "distB".getBytes();
	public static final byte[] DIST_LEFT = "distL".getBytes();
	public static final byte[] DIST_RIGHT = "distR".getBytes();
	/**
	 * Attributes of the anchor element that set its stacking, its overlap with other drawings and
	 * its layout in table cells.
	 */
	public static final byte[] SIMPLE_POS = "simplePos".getBytes();
	public static final byte[] RELATIVE_HEIGHT = "relativeHeight".getBytes();
	public static final byte[] BEHIND_DOC = "behindDoc".getBytes();
	public static final byte[] LOCKED = "locked".getBytes();
	public static final byte[] LAYOUT_IN_CELL = "layoutInCell".getBytes();
	public static final byte[] ALLOW_OVERLAP = "allowOverlap".getBytes();
	/**
	 * Children of the anchor that place it along each axis, with what the position is relative to
	 * and the offset.
	 */
	public static final byte[] POSITION_H = "positionH".getBytes();
	public static final byte[] POSITION_V = "positionV".getBytes();
	public static final byte[] RELATIVE_FROM = "relativeFrom".getBytes();
	public static final byte[] POS_OFFSET = "posOffset".getBytes();
	/**
	 * The drawing's size (cx, cy) and the extra room its effects take.
	 */
	public static final byte[] EXTENT = "extent".getBytes();
	public static final byte[] CX = "cx".getBytes();
	public static final byte[] CY = "cy".getBytes();
	public static final byte[] EFFECT_EXTENT = "effectExtent".getBytes();
	/**
	 * The text-wrapping modes an anchored drawing can use.
	 */
	public static final byte[] WRAP_TOP_AND_BOTTOM = "wrapTopAndBottom".getBytes();
	public static final byte[] WRAP_SQUARE = "wrapSquare".getBytes();
	public static final byte[] WRAP_NONE = "wrapNone".getBytes();
	public static final byte[] WRAP_TIGHT = "wrapTight".getBytes();
	public static final byte[] WRAP_THROUGH = "wrapThrough".getBytes();
	/**
	 * The drawing's properties, the picture and its shape properties with their transform
	 * (rotation and extent).
	 */
	public static final byte[] DOC_PR = "docPr".getBytes();
	public static final byte[] PIC = "pic".getBytes();
	public static final byte[] SP_PR = "spPr".getBytes();
	public static final byte[] XFRM = "xfrm".getBytes();
	public static final byte[] ROT = "rot".getBytes();
	public static final byte[] EXT = "ext".getBytes();
}
