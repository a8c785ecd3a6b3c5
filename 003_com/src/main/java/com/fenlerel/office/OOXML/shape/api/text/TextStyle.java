package com.fenlerel.office.OOXML.shape.api.text;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.util.optionalProperties.OptionalBool;

/**
 * The character properties of a text run (a:rPr / a:defRPr). Numbers are -1 and objects null
 * while unset.
 */
public class TextStyle implements Cloneable {
	public String latinFont;
	public String eaFont;
	public String csFont;
	public String symbolFont;
	/** The font used when the run's script has none. */
	public String defaultFont;
	/** Size in hundredths of a point. */
	public int fontSize = -1;
	/** Superscript (positive) or subscript offset in thousandths of a percent. */
	public int baseline = -1;
	public OptionalBool bold = OptionalBool.UNSET;
	public OptionalBool italic = OptionalBool.UNSET;
	public OptionalBool underline = OptionalBool.UNSET;
	/** 0 for no strike, otherwise struck through. */
	public int strike = -1;
	public ArgbColor color;
	public String hyperlinkAddress;
	public String hyperlinkAction;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
