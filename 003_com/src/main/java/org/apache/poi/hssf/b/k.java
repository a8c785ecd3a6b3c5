package org.apache.poi.hssf.b;

/**
 * Decodes RK encoded numbers.
 */
public class k {
	public static double FZ(int rk) {
		long val = (((long) rk) >> 2);
		double value;
		// bit 1 set: integer value, otherwise the upper bits of an IEEE double
		if ((rk & 0x02) == 0x02) {
			value = val;
		} else {
			// Shifting by 34 puts the 30 value bits at the top of the double; the low 34 bits are
			// zero.
			value = Double.longBitsToDouble(val << 34);
		}
		// bit 0 set: value was multiplied by 100
		if ((rk & 0x01) == 0x01) {
			return value / 100;
		} else {
			return value;
		}
	}
	
}
