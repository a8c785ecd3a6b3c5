/*
 * Wraps one packed 32-bit ARGB int. The one-int and three-channel constructors force full opacity,
 * while the four-channel form and includeAlpha=true keep the given alpha. Equality and hash use
 * the whole packed value, so two colours with the same RGB but different alpha are unequal.
 */
package com.fenlerel.drawing;

import android.graphics.Color;

public class ArgbColor
{
    private int argb;

    public static final ArgbColor BLACK = new ArgbColor(0, 0, 0);
    public static final ArgbColor TRANSPARENT = new ArgbColor(0,0,0, 0);

    public ArgbColor(int argb)
    {
        this.argb = argb | 0xFF000000;
    }

    public ArgbColor(int red, int green, int blue)
    {
        this(red, green, blue, 255);
    }

    public ArgbColor(int red, int green, int blue, int alpha)
    {
        this.argb = Color.argb(alpha, red, green, blue);
    }

    public ArgbColor(int argb, boolean includeAlpha)
    {
        if (includeAlpha)
            this.argb = argb;
        else
            this.argb = argb | 0xFF000000;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || !(o instanceof ArgbColor))
            return false;
        return argb == ((ArgbColor)o).argb;
    }

    @Override
    public int hashCode() {
        return argb;
    }

    public int getAlpha()
    {
      // Masking after the shift drops the sign bits that the arithmetic shift copies in for alpha
      // values of 0x80 and above.
      return (argb >> 24) & 0xFF;
    }

    public int getArgb()
    {
        return argb;
    }

    public int getBlue()
    {
        return argb & 0xFF;
    }

    public int getGreen()
    {
        return (argb >> 8) & 0xFF;
    }

    public int getRed()
    {
        return (argb >> 16) & 0xFF;
    }

    @Override
    public String toString()
    {
        // Alpha is dropped, so 0x80FF8000 prints as "FF8000".
        return String.format("%06X", argb & 0x00FFFFFF);
    }

}
