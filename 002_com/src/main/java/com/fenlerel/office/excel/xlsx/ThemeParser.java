/*
 * Reads a theme part from the zip entry named by themeName and collects the colors of its color
 * scheme, in document order, for lookup by position or by name. Start and end tags drive a state
 * machine that steps from theme to themeElements to clrScheme, and colors are taken only inside
 * clrScheme. Each child there other than sysClr or srgbClr stores its local name in pendingName,
 * and the next sysClr or srgbClr adds a NamedColor under that name and clears it. Lookups answer
 * 0xFFFFFF when no color matches.
 */
package com.fenlerel.office.excel.xlsx;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class ThemeParser extends BaseXmlParser {
	protected String themeName;

	// 0 - outside the theme, 1 - theme, 2 - themeElements, 3 - clrScheme
	protected int state;
	protected ArrayList<NamedColor> colors;
	protected String pendingName;

	public ThemeParser(String themeName) {
		this.themeName = themeName;

		state = 0;
		colors = null;
		pendingName = null;
	}

	@Override
	protected boolean openSource() {
		boolean result = false;

		if (zipStream != null && themeName != null)
			result = zipStream.openEntry(themeName);

		return result;
	}

	@Override
	protected boolean handleStartTag(String uri, String localName,
			Attributes attrs) {
		boolean result = true;

		// Only the outermost theme element must carry the DrawingML namespace; deeper elements are
		// matched by local name alone.
		if (3 == state)
			result = startColorElement(uri, localName, attrs);
		else if (2 == state)
			result = startClrScheme(uri, localName, attrs);
		else if (1 == state)
			result = startThemeElements(uri, localName, attrs);
		else if (uri != null
				&& uri
						.compareTo("http://schemas.openxmlformats.org/drawingml/2006/main") == 0
				&& localName.compareTo("theme") == 0)
			state = 1;

		return result;
	}

	@Override
	protected boolean handleEndTag(String uri, String localName) {
		boolean result = true;

		// Each end handler steps out one level, and only on its own closing tag; for example,
		// closing a color slot inside clrScheme leaves the state at 3.
		if (3 == state)
			result = endClrScheme(uri, localName);
		else if (2 == state)
			result = endThemeElements(uri, localName);
		else if (1 == state)
			result = endTheme(uri, localName);

		return result;
	}

	protected boolean startColorElement(String uri, String localName,
			Attributes attrs) {
		if (localName.compareTo("sysClr") == 0)
			startSysClr(attrs);
		else if (localName.compareTo("srgbClr") == 0)
			startSrgbClr(attrs);
		else
			pendingName = localName;

		return true;
	}

	protected boolean endClrScheme(String uri, String localName) {
		if (localName.compareTo("clrScheme") == 0)
			state = 2;
		return true;
	}

	protected boolean startClrScheme(String uri, String localName,
			Attributes attrs) {
		if (localName.compareTo("clrScheme") == 0)
			state = 3;
		return true;
	}

	protected boolean endThemeElements(String uri, String localName) {
		if (localName.compareTo("themeElements") == 0)
			state = 1;
		return true;
	}

	protected boolean startThemeElements(String uri, String localName,
			Attributes attrs) {
		if (localName.compareTo("themeElements") == 0)
			state = 2;

		return true;
	}

	protected boolean endTheme(String uri, String localName) {
		if (localName.compareTo("theme") == 0)
			state = 0;

		return true;
	}

	protected void addColor(int color, String name) {
		if (colors == null) {
			colors = new ArrayList<NamedColor>();
		}

		NamedColor rgbColor = new NamedColor(color);

		rgbColor.setName(name);

		colors.add(rgbColor);
	}

	protected void startSysClr(Attributes attrs) {
		int index = attrs.getIndex("lastClr");
		long val;

		if (-1 != index) {
			String value = attrs.getValue(index);

			// lastClr holds a hex RGB value, e.g. FFFFFF parses to 16777215; without it the color
			// falls back to 0xFFFFFF.
			val = Long.parseLong(value, 16);
		} else
			val = 0xFFFFFF;

		// pendingName is cleared after use, so a second color element under the same slot gets a
		// null name, which findColor never matches.
		addColor((int) val, pendingName);

		pendingName = null;
	}

	protected void startSrgbClr(Attributes attrs) {
		int index = attrs.getIndex("val");
		long val;

		if (-1 != index) {
			String value = attrs.getValue(index);

			val = Long.parseLong(value, 16);
		} else
			val = 0xFFFFFF;

		addColor((int) val, pendingName);

		pendingName = null;
	}

	public int getColor(int index) {
		int result;
		if (colors != null && index >= 0 && index < colors.size()) {
			NamedColor col = colors.get(index);
			result = col.color;
		} else
			result = 0xFFFFFF;
		return result;
	}

	public int findColor(String name) {
		int result = 0xFFFFFF;

		if (colors != null) {
			NamedColor col;
			int i;
			int limit;

			limit = colors.size();
			i = 0;

			// tx1 is looked up as lt1, and bg1 or bgl as dk1; the scan starts at the first color
			// either way.
			if (name.compareTo("tx1") == 0) {
				name = "lt1";
				i = 0;
			} else if (name.compareTo("bgl") == 0
					|| name.compareTo("bg1") == 0) {
				name = "dk1";
				i = 0;
			}

			for (; i < limit; ++i) {
				col = colors.get(i);
				if (col.name != null && col.name.compareTo(name) == 0) {
					result = col.color;
					break;
				}
			}
		}

		return result;
	}
}
