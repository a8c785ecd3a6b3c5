package com.fenlerel.mfconverter.emf.enums;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.Log;

/**
 * Defines the pen styles for the EMR_EXTCREATEPEN record.
 */
public enum PenStyleEnum
{
    /**
     * A cosmetic pen. This is the default value.
     */
    PS_COSMETIC(0x00000000),

    /**
     * A geometric pen (as opposed to a cosmetic pen).
     */
    PS_GEOMETRIC(0x00010000),

    /**
     * Endcaps are round. This is the default value.
     */
    PS_ENDCAP_ROUND(0x00000000),

    /**
     * Endcaps are square.
     */
    PS_ENDCAP_SQUARE(0x00000100),

    /**
     * Endcaps are flat.
     */
    PS_ENDCAP_FLAT(0x00000200),

    /**
     * Joins are round. This is the default value.
     */
    PS_JOIN_ROUND(0x00000000),

    /**
     * Joins are beveled.
     */
    PS_JOIN_BEVEL(0x00001000),

    /**
     * Joins are mitered.
     */
    PS_JOIN_MITER(0x00002000),

    /**
     * The pen is solid. This is the default value.
     */
    PS_SOLID(0),

    PS_DASH(1),

    /**
     * The pen strokes are dotted.
     */
    PS_DOT(2),

    /**
     * The pen strokes alternate between dashes and dots.
     */
    PS_DASHDOT(3),

    /**
     * The pen strokes alternate between dashes and double dots.
     */
    PS_DASHDOTDOT(4),

    /**
     * The pen is invisible.
     */
    PS_NULL(5),

    PS_INSIDEFRAME(6),

    /**
     * The pen uses a user-defined dash pattern.
     */
    PS_USERSTYLE(7),

    PS_ALTERNATE(8);

    private int val;

    private PenStyleEnum(int val)
    {
        this.val = val;
    }

    /**
     * Only the low 4 style bits pick the pattern; type, endcap and join bits are ignored. A null
     * result means no dash effect, used for solid, null and inside-frame styles. Intervals
     * alternate on and off lengths; for example, {4, 2, 1, 2} is a dash of 4, gap 2, dot 1, gap 2.
     */
    public static DashPathEffect createDashEffect(int v, float[] intervals)
    {
    	DashPathEffect dashEffect = null;
    	v &= 0xF; // only read the low 4 bits
    	if (v == PS_SOLID.getValue())
        {
    		;
        }
        else if (v == PS_DASH.getValue())
        {
        	dashEffect = new DashPathEffect(new float[] {4, 4}, 0);
        }
        else if (v == PS_DOT.getValue())
        {
        	dashEffect = new DashPathEffect(new float[] {1, 3}, 0);        	
        }
        else if (v == PS_DASHDOT.getValue())
        {
        	dashEffect = new DashPathEffect(new float[] {4, 2, 1, 2}, 0);
        }
        else if (v == PS_DASHDOTDOT.getValue())
        {
        	dashEffect = new DashPathEffect(new float[] {4, 2, 1, 2, 1, 2}, 0);
        }
        else if ((v == PS_INSIDEFRAME.getValue()) || (v == PS_NULL.getValue()))
        {
            ;
        }
        else if (v == PS_USERSTYLE.getValue())
        {
        	// DashPathEffect needs at least two intervals. {1, 0} is a 1-unit dash with no gap,
        	// which draws a continuous line.
        	if (intervals == null || intervals.length == 0)
        	{
        		intervals = new float[] {1, 0};
        	}
			// pad an odd interval list with a zero-length gap
			if (intervals.length %2 == 1)
			{
				// For example, {3, 1, 2} becomes {3, 1, 2, 0}, giving the even count that
				// DashPathEffect requires.
				float[] newArr = new float[intervals.length + 1];
				
				for (int i = 0; i < intervals.length; i++)
				{
					newArr[i] = intervals[i];
				}
				newArr[newArr.length - 1] = 0;
				intervals = newArr;
			}

			dashEffect = new DashPathEffect(intervals, 0);
        }
        else
        {
        	// Values 8 to 15, PS_ALTERNATE included, end up here and draw as a continuous line.
        	Log.w("RENDER", "no such dash: "+ v);
        	dashEffect = new DashPathEffect(new float[] { 1, 0 }, 0);
        }
    	return dashEffect;
    }


	public static Paint.Cap getPaintCap(int v)
	{
		Paint.Cap cap;
		// The endcap occupies bits 8 to 11. For example, 0x0211 masks to 0x200, which gives BUTT.
		// Unknown cap values fall back to ROUND.
		int capBits = v & 0xF00;
		if (capBits == PS_ENDCAP_ROUND.getValue())
		{
			cap = Paint.Cap.ROUND;
		}
		else if (capBits == PS_ENDCAP_SQUARE.getValue())
		{
			cap = Paint.Cap.SQUARE;
		}
		else if (capBits == PS_ENDCAP_FLAT.getValue())
		{
			cap = Paint.Cap.BUTT;
		}
		else
		{
			Log.w("RENDER", "no such pen cap: "+ capBits);
			cap = Paint.Cap.ROUND;
		}
		return cap;
	}


	public static Paint.Join getPaintJoin(int v)
	{
		Paint.Join join;
		// The join occupies bits 12 to 15. For example, 0x1000 masks to BEVEL. Unknown join values
		// fall back to ROUND.
		int joinBits = v & 0xF000;
		if (joinBits == PS_JOIN_BEVEL.getValue())
		{
			join = Paint.Join.BEVEL;
		}
		else if (joinBits == PS_JOIN_ROUND.getValue())
		{
			join = Paint.Join.ROUND;
		}
		else if (joinBits == PS_JOIN_MITER.getValue())
		{
			join = Paint.Join.MITER;
		}
		else
		{
			Log.w("RENDER", "no such pen cap: "+ joinBits);
			join = Paint.Join.ROUND;
		}
		return join;
	}


	/**
	 * Uses only the built-in patterns, so a user style always draws as the continuous {1, 0}
	 * fallback.
	 */
	public static DashPathEffect createDefaultDashEffect(int v)
	{
		return createDashEffect(v, null);
	}


	/**
	 * Matches only the low 4 bits, scanning constants in declaration order. Low bits 9 to 15
	 * return PS_NULL rather than null.
	 */
	public static PenStyleEnum fromValue(int v)
    {
    	v &= 0xF; // only read the low 4 bits
        for (PenStyleEnum c: PenStyleEnum.values())
        {
            if (c.ordinal() >= PS_SOLID.ordinal() && v == c.getValue()) return c;
        }
        return PS_NULL;
    }


    public int getValue()
    {
        return val;
    }
}
