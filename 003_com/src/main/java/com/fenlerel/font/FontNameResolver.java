package com.fenlerel.font;

import java.io.File;
import java.util.HashMap;

/**
 * Finds the file of a font by its name among the system fonts.
 */
public class FontNameResolver {
	private static FontNameResolver instance;
	private final File[] fontDirs = {new File(FontUtils.fontDirectory)};
	private final HashMap<String, FontFamily> families = new HashMap<String, FontFamily>();

	/** Registers the family under this name, which getFontPath looks up before the file names. */
	void addFamily(FontFamily family, String name) {
		families.put(name.toLowerCase(), family);
	}

	public static synchronized FontNameResolver getInstance() {
		if (instance == null) {
			instance = new DefaultFontFamilies();
		}
		return instance;
	}

	/**
	 * The path of the font file of this family and style (Typeface style bits: 1 bold, 2
	 * italic), or null when there is none: the registered family of this name's, or else a file
	 * matched by name, without spaces, with the style appended ("Calibri-Bold.ttf",
	 * "CalibriBoldItalic.ttf").
	 */
	public String getFontPath(String fontName, int style) {
		if (fontName == null) {
			return null;
		}
		FontFamily family = families.get(fontName.toLowerCase());
		if (family != null) {
			return family.getPath(style);
		}
		String base = fontName.replace(" ", "").toLowerCase();
		String suffix = ((style & 1) != 0 ? "bold" : "") + ((style & 2) != 0 ? "italic" : "");
		if (suffix.length() == 0) {
			suffix = "regular";
		}
		for (File dir : fontDirs) {
			File[] files = dir.listFiles();
			if (files == null) {
				continue;
			}
			String plain = null;
			for (File file : files) {
				String name = file.getName().toLowerCase();
				int dot = name.lastIndexOf('.');
				if (dot < 0 || !(name.endsWith(".ttf") || name.endsWith(".otf"))) {
					continue;
				}
				String stem = name.substring(0, dot).replace("-", "").replace("_", "");
				if (stem.equals(base + suffix)) {
					return file.getPath();
				}
				if (stem.equals(base)) {
					plain = file.getPath();
				}
			}
			if (plain != null && suffix.equals("regular")) {
				return plain;
			}
		}
		return null;
	}

	/**
	 * The path of the font file of this family and style; with no family, or none found, the
	 * system font that FontFinder gives for the letter A in this style.
	 */
	public String resolveName(String fontName, int style) {
		String path = getFontPath(fontName, style);
		return path != null ? path : FontFinder.getInstance().getFont('A', style);
	}

	/**
	 * The path of the font file of this family and style; with none found, that of the platform's
	 * default family (sans-serif), in which the screen draws a family that the device lacks.
	 */
	public String findFontPath(String fontName, int style) {
		String path = getFontPath(fontName, style);
		return path != null ? path : resolveName("sans-serif", style);
	}
}
