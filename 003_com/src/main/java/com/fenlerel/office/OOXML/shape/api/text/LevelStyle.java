package com.fenlerel.office.OOXML.shape.api.text;

import com.fenlerel.drawing.ArgbColor;

/**
 * The paragraph properties of one list level (a:pPr / a:lvlNpPr). Numbers are -1 and objects
 * null while unset.
 */
public class LevelStyle implements Cloneable {
	public static final LevelStyle DEFAULT = new LevelStyle();

	public int level;
	public int alignment = -1;
	/** Left margin in master units; 0 is taken as unset. */
	public int leftMargin;
	public int indent = -1;
	public int lineSpacing = -1;
	public int spacingOffset = -1;
	/** -1 unset, 0 none, 1 auto-numbered, 2 character, 3 picture. */
	public int bulletType = -1;
	public char bulletChar;
	/** The numbering scheme of an auto-numbered bullet. */
	public short bulletCode;
	public int bulletFontId = -1;
	public String bulletFontName;
	public ArgbColor bulletColor;
	/** The character properties of the bullet. */
	public TextStyle bulletStyle;
	/** The default character properties of the level. */
	public TextStyle charProperties;

	/**
	 * True when the paragraph properties (not the character ones) are the same.
	 */
	public boolean matchesStyle(LevelStyle other) {
		return other != null && level == other.level && alignment == other.alignment
				&& leftMargin == other.leftMargin && indent == other.indent
				&& lineSpacing == other.lineSpacing && spacingOffset == other.spacingOffset
				&& bulletType == other.bulletType && bulletChar == other.bulletChar
				&& bulletCode == other.bulletCode && bulletFontId == other.bulletFontId
				&& (bulletFontName == null ? other.bulletFontName == null : bulletFontName.equals(other.bulletFontName))
				&& (bulletColor == null ? other.bulletColor == null : bulletColor.equals(other.bulletColor));
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
