/*
 * Reads a shape's effect settings from numbered properties of a w once, in the constructor, and
 * turns them into drawing values. These are offsets converted from EMU, fixed-point scales and
 * skews decoded to floats, alignment codes, a clamped opacity and a blur radius. The fields are
 * filled only when flag bits 0x10000 and 0x2 of property 0x023F are both set. Otherwise they keep
 * Java defaults, and hasOffset reports false. The setters write the matching property ids back to
 * the shape without updating the cached fields, so a new ad must be built to see those changes.
 */
package org.apache.poi.hslf.b;

import com.fenlerel.drawing.ArgbColor;

import com.fenlerel.office.util.UnitConverter;

import org.apache.poi.util.LittleEndian;

public class ad {
	private int _color;
	private int opacity;

    private int _flags;

    private int _type;

    private w _shape;

    private int offsetX;
    private int offsetY;

    private int scaleXBits;
    private int scaleYBits;

    private float scaleXValue;
    private float scaleYValue;

    private float skewX;
    private float skewY;

    private int horizontalAlignment;
    private int verticalAlignment;
    private float blurRadius;

	private static int toFixedPoint(float src) {
		// Multiplies by 65536 and truncates; for example, 1.5 becomes 98304 (0x18000).
		return (int) (65536 * src);
	}

	private static float fixedToFloat(int fixedPoint) {
		// The int is laid out as little-endian bytes. The signed short at offset 2, the high 16
		// bits, gives the whole part, and rightPart divided by 65536 is added to it.
		final byte[] fixedPointBuffer = new byte[] { (byte) (fixedPoint & 0xff), (byte) ((fixedPoint >> 8) & 0xff),
				(byte) ((fixedPoint >> 16) & 0xff), (byte) ((fixedPoint >> 24) & 0xff) };
		final int rightPart = LittleEndian.ad(fixedPointBuffer);
		final short leftPart = LittleEndian.getShort(fixedPointBuffer, 2);

		float value;

		if (leftPart >= 0) {
			value = leftPart + rightPart / 65536f;
		} else {
			value = leftPart + rightPart / 65536f;
		}

		return value;
	}

	public ad(final w shape) {
		_shape = shape;

		// _flags is cached here; both isSkipTransform and eS work from this cached copy.
		_flags = _shape.e((short) 0x023F, 0);

		if (((_flags & 0x10000) != 0) && ((_flags & 0x00000002) != 0)) {
			_type = _shape.e((short) 512, -1);
			offsetX = _shape.e((short) 517, 0);
			offsetX = UnitConverter.fromEmu(offsetX);

			offsetY = _shape.e((short) 518, 0);
			offsetY = UnitConverter.fromEmu(offsetY);

			// The raw value is shifted right by 8 and capped at 255, and a result of exactly 0
			// becomes 1. For example, the default 0x0ff0 gives 15, and any raw value from 0 to
			// 0xff gives 1.
			opacity = _shape.e((short) 516, 0x0ff0);
            opacity >>= 8;
            if (opacity > 255) {
                opacity = 255;
            }
            if (opacity == 0) {
                opacity = 1;
            }

			_color = _shape.e((short) 513, 0);

			scaleXBits = _shape.e((short) 521, 0);
            // A raw value of zero skips decoding, so the float keeps its default of 0.
            if (scaleXBits != 0) {
                scaleXValue = fixedToFloat(scaleXBits);
            }

			scaleYBits = _shape.e((short) 524, 0);
            if (scaleYBits != 0) {
                scaleYValue = fixedToFloat(scaleYBits);
            }

            final int scseT = _shape.e((short) 523, 0);
            skewY = 0;
            if (scseT != 0) {
                skewY = fixedToFloat(scseT);
            }

            final int scse = _shape.e((short) 522, 0);
            skewX = 0;
            if (scse != 0) {
                skewX = fixedToFloat(scse);
            }

			horizontalAlignment = _shape.e((short) 528, -1);
			// The stored alignment goes through fromEmu, and any negative result becomes 1.
			horizontalAlignment = UnitConverter.fromEmu(horizontalAlignment);
            if (horizontalAlignment < 0) {
                horizontalAlignment = 1;
            }

			verticalAlignment = _shape.e((short) 529, -1);
			verticalAlignment = UnitConverter.fromEmu(verticalAlignment);
            if (verticalAlignment < 0) {
                verticalAlignment = 1;
            }

			// The blur radius comes from property 540 via getRotation, converted from EMU and then
			// divided by 10.
			blurRadius = getRotation();
			blurRadius = UnitConverter.fromEmu((int) blurRadius);
			blurRadius /= 10;
		}
	}

    public int getRotation() {
        return _shape.ac((short) 540);
    }

	public int getRawOffsetX() {
		return _shape.e((short) 517, 0);
	}

	public int getRawOffsetY() {
		return _shape.e((short) 518, 0);
	}

	public boolean hasOffset() {
		// Skew and blur alone do not count here, so applyEffects draws no effect unless an offset
		// or a raw scale is non-zero.
		return (0 != offsetX) || (0 != offsetY) || (0 != scaleXBits) || (0 != scaleYBits);
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

    public ArgbColor getFillColor() {
        return _shape.ex(_color, opacity);
    }

    /**
     * @return the blurRadius
     */
    public float getBlurRadius() {
        return blurRadius;
    }

    /**
     * @return the skipTransform
     */
    public boolean isSkipTransform() {
        return (_flags & 0x00000001) != 0;
    }

    public float getSkewX() {
        return skewX;
    }

    public float getSkewY() {
        return skewY;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void bd(float skewX) {
        _shape.d((short) 522, toFixedPoint(skewX));
    }

    public void be(float skewY) {
        _shape.d((short) 523, toFixedPoint(skewY));
    }

    public void eS(boolean shadowFlag) {
        // Starts from the flags cached at construction, so any change made to property 575
        // (0x023F) since then is overwritten. Turning the flag on sets five bits; turning it off
        // clears four of them and leaves 0x20000 as it was.
        int flags = _flags;
        if (shadowFlag) {
            flags |= 0x00000002 | 0x00010000 | 0x00020000 | 0x00004000 | 0x40000000;
        } else {
            flags &= ~0x00000002;
            flags &= ~0x00010000;
            flags &= ~0x40000000;
            flags &= ~0x00004000;
        }

        _shape.d((short) 575, flags);
    }


    /**
     * @return the scaleX
     */
    public float getScaleX() {
        return scaleXValue;
    }

    /**
     * @return the scaleY
     */
    public float getScaleY() {
        return scaleYValue;
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setColor(int color) {
        // The blue, green and red components are passed to ArgbColor in that order, together with
        // 0xFE. The result is stored under 513, the id the constructor reads as the colour.
        ArgbColor c = new ArgbColor(color);
        ArgbColor c2 = new ArgbColor(c.getBlue(), c.getGreen(), c.getRed(), 0xFE);
        _shape.d((short) 513, c2.getArgb());
    }

    public void setOpacity(int opacity) {
        // Stored shifted left by 8, the reverse of the constructor's right shift; for example, 200
        // is stored as 51200.
        _shape.d((short) 516, opacity << 8);
    }

    public void setScaleX(float scaleX) {
        _shape.d((short) 521, toFixedPoint(scaleX));
    }

    public void setScaleY(float scaleY) {
        _shape.d((short) 524, toFixedPoint(scaleY));
    }

    public void setType(int type) {
        _shape.d((short) 512, type);
    }

    public void yM(int offsetX) {
        _shape.d((short) 517, offsetX);
    }

    public void yN(int offsetY) {
        _shape.d((short) 518, offsetY);
    }

    public void yO(int rotation) {
        _shape.c((short) 540, rotation);
    }

    public void yP(int verticalAlignment) {
        // Converted to EMU before storing, matching the fromEmu applied when the constructor reads
        // it back.
        int lc_vertical = UnitConverter.toEmu(verticalAlignment);

        _shape.d((short) 529, lc_vertical);
    }

    public void yQ(int horizontalAlignment) {
        int lc_horizontal = UnitConverter.toEmu(horizontalAlignment);

        _shape.d((short) 528, lc_horizontal);
    }
}
