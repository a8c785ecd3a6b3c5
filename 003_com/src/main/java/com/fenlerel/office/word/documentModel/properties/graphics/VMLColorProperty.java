package com.fenlerel.office.word.documentModel.properties.graphics;

import com.fenlerel.office.word.documentModel.properties.Property;

/**
 * A VML color. Kind 0 is a literal RGB color (value). Kind 1 is the fill color changed by a
 * transformation (0 darken, 1 lighten) by an amount from 0 to 255, as in "fill darken(128)".
 */
public class VMLColorProperty extends Property
{
	private static final long serialVersionUID = 1L;

	public static final VMLColorProperty BLACK = new VMLColorProperty(0x000000);
	public static final VMLColorProperty WHITE = new VMLColorProperty(0xffffff);
	public static final VMLColorProperty defaultFillColor = WHITE;
	public static final VMLColorProperty defaultStrokeColor = BLACK;
	/**
	 * No color; kind 2.
	 */
	public static final VMLColorProperty none = new VMLColorProperty((byte)2, (byte)0, 0);

	protected byte colorKind;
	protected byte transformation;
	protected int value;

	public VMLColorProperty(int rgb)
	{
		this.colorKind = 0;
		this.value = rgb;
	}

	public VMLColorProperty(byte colorKind, byte transformation, int value)
	{
		this.colorKind = colorKind;
		this.transformation = transformation;
		this.value = value;
	}

	public byte getColorKind()
	{
		return this.colorKind;
	}

	public byte getColorType()
	{
		return this.colorKind;
	}

	public int getMode()
	{
		return this.colorKind;
	}

	public byte getTransformation()
	{
		return this.transformation;
	}

	public byte getModifier()
	{
		return this.transformation;
	}

	public int getModifierType()
	{
		return this.transformation;
	}

	/**
	 * The RGB value of a literal color, or the amount of a transformation.
	 */
	public int getColor()
	{
		return this.value;
	}

	public int getColorValue()
	{
		return this.value;
	}

	public int getRgb()
	{
		return this.value;
	}

	public int getTint()
	{
		return this.value;
	}

	public int getAmount()
	{
		return this.value;
	}

	@Override
	public boolean isEqualTo(Property p)
	{
		if (!(p instanceof VMLColorProperty))
			return false;
		VMLColorProperty other = (VMLColorProperty)p;
		return this.colorKind == other.colorKind && this.transformation == other.transformation
				&& this.value == other.value;
	}

	@Override
	public String toString()
	{
		return "VMLColor(" + this.colorKind + ", " + this.transformation + ", #" + Integer.toHexString(this.value) + ")";
	}
}
