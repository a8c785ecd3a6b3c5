/*
 * Converts colours between packed RGB ints, byte triplets, opaque ARGB ints and ARGB hex strings.
 * Each instance reports an index through bcU and red, green and blue through bli. The base class
 * and both nested classes return the same static three-element array, and a hands out one shared
 * instance.
 */
package org.apache.poi.hssf.b;

/**
 * Colour with an index and an RGB triplet; the static helpers convert
 * between packed ints, byte arrays, ARGB values and hex strings.
 */
public class i {
	
	/**
	 * Casting to byte keeps only the low 8 bits of each shift, so 0x123456 gives {0x12, 0x34,
	 * 0x56}, and any bits above 24 are dropped.
	 */
	public static byte[] FY(int color) {
		byte red = (byte) (color >> 16);
		byte green = (byte) (color >> 8);
		byte blue = (byte) color;
		return new byte[] { red, green, blue };
	}
	

	public static int a(i boxHost) {
		if (boxHost != null) {
			int argb = 0xFF << 24;
			argb |= boxHost.bli()[0] << 16;
			argb |= boxHost.bli()[1] << 8;
			argb |= boxHost.bli()[2];
			return argb;
		}else{
			// A null colour yields opaque black, 0xFF000000; b below differs only by falling back
			// to opaque white.
			return 0xFF << 24;
		}
	}

	public static int b(i boxHost) {
		if (boxHost != null) {
			int argb = 0xFF << 24;
			argb |= boxHost.bli()[0] << 16;
			argb |= boxHost.bli()[1] << 8;
			argb |= boxHost.bli()[2];
			return argb;
		}else{
			return  0xFF << 24 | 0xFF << 16 | 0xFF << 8 | 0xFF;
		}
	}
	
	public static String c(i boxHost){
		String hexARGB = "FF";
		// Each component is padded to two uppercase hex digits, so the shared black triplet gives
		// "FF000000".
		for (int i = 0; i < 3; i++) {
			String colorHex = Integer.toHexString(boxHost.bli()[i]);
			if(colorHex.length()==1){
				hexARGB += "0";
				hexARGB += colorHex.toUpperCase();
			}else{
				hexARGB += colorHex.toUpperCase();
			}
		}
		return hexARGB;
	}

	public short bcU() {
		return 0x08;
	}

	public short[] bli() {
		return b.eKc;
	}
	
	public static final class b extends i {
		public static final short[] eKc = { 0, 0, 0 };

		@Override
		public short bcU() {
			return 0x08;
		}

		@Override
		public short[] bli() {
			return eKc;
		}
	}
	
	
	/**
	 * Shared instance with index 0x40 and the black triplet.
	 */
	public static final class a extends i {

		private static i eKb = new a();

		public static i bne() {
			return eKb;
		}

		@Override
		public short bcU() {
			return 0x40;
		}

		@Override
		public short[] bli() {
			return b.eKc;
		}
	}
}
