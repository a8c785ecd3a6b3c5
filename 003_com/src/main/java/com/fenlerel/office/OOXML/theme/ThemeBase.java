/*
 * Parsing handlers call the add and set methods to fill its lists and maps, and later callers read
 * it through BoxHost methods such as resolveColor, getElement, getLineStyle and findColor. A color
 * name passes through an optional alias map before the color map lookup. Out-of-range indexes get
 * placeholder objects instead of exceptions. The first style added becomes the default that
 * applyDefaultStyle uses.
 */
package com.fenlerel.office.OOXML.theme;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.drawingml.theme.ThemeElement;
import com.fenlerel.office.OOXML.shape.api.text.LevelStyle;
import com.fenlerel.office.util.ColorConverter;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Collects a parsed theme (colors, elements, line styles, styles and versions) and resolves lookups
 * against it.
 */
public class ThemeBase implements BoxHost 
{
	private String _name;
	/**
	 * Created on the first addStyle; each theme element maps to its own SheetColorMap, built with
	 * this theme as argument.
	 */
	protected Map<ThemeElement, SheetColorMap> styleMap;
	protected SheetColorMap defaultStyle;
	Map<String, ArgbColor> colorMap;
	protected Vector<LineStyle> lineStyles;
	protected Vector<ThemeEntry> elements;
	protected Vector<ThemeEntry> secondaryElements;
	protected String majorVersion;
	protected String minorVersion;
	/**
	 * Optional alias table; findColor swaps a name found here for its mapped value before looking
	 * it up in colorMap.
	 */
	Map<String, String> nameMap;
	protected String styleId;
	protected ArgbColor color;
	private LevelStyle[] formats;
	
	public ThemeBase() {
		colorMap = new HashMap<String, ArgbColor>();
		elements = new Vector<ThemeEntry>();
		lineStyles = new Vector<LineStyle>();
		secondaryElements = new Vector<ThemeEntry>();
	}
	
	
	public void addStyle(ThemeElement style)
	{
		if(styleMap == null) {
			styleMap = new HashMap<ThemeElement, SheetColorMap>();
		}
		SheetColorMap rule = new SheetColorMap(this);
		styleMap.put(style, rule);
		// Only the first style added becomes the default; later styles do not replace it.
		if (defaultStyle == null) {
			defaultStyle = rule;
		}
	}
	
	public void setStyle(String styleId, ArgbColor color, LevelStyle[] p) {
		this.styleId = styleId;
		this.color = color;
		this.formats = p;
	}
	
	public void setFormats(LevelStyle[] p) {
		formats = p;
	}
	
	public void addElement(ThemeEntry entry) {
		elements.add(entry);
	}
	
	public void applyStyle(ThemeElement key)
	{
		SheetColorMap rule = styleMap.get(key);
		rule.apply(this);
	}

	public void addColor(String id, ArgbColor color)
	{
		colorMap.put(id, color);
	}
	
	public void addLineStyle(LineStyle lineStyle) {
		lineStyles.add(lineStyle);
	}
	
	public void addSecondaryElement(ThemeEntry element) {
		secondaryElements.add(element);
	}
	
	
	@Override
	public ArgbColor resolveColor(String base, int tint, int shade) {
		ArgbColor color = findColor(base);
		// An unknown color name yields new ArgbColor(0) rather than null, and tint and shade are
		// then ignored.
		if (color == null) {
			color = new ArgbColor(0);
		} else {
			// shade takes priority: when it is 0 or more, tint is ignored. The third array
			// component is raised toward 255; for example, 100 with shade 200 gives 100 +
			// 155*55/255 = 100 + 33 = 133 in integer math, and shade 255 leaves it unchanged.
			if (shade >= 0) {
				int[] hsv = ColorConverter.toComponents(color);
				int v = hsv[2];
				v += (255 - v) * (255 - shade) / 255;
				hsv[2] = v;
				color = ColorConverter.fromComponents(hsv);
			} else {
				// Used only when shade is negative: the third component is scaled by tint/255, so
				// 100 with tint 128 gives 12800/255 = 50. A negative tint leaves the color as
				// found.
				if (tint >= 0) {
					int[] hsv = ColorConverter.toComponents(color);
					int v = hsv[2];
					v = v * tint / 255;
					hsv[2] = v;
					color = ColorConverter.fromComponents(hsv);
				}
			}
		}  
		return color;
	}
 	
	@Override
	public ThemeEntry getElement(int index) {
		// An out-of-range index returns a fresh entry whose index is -1 rather than throwing.
		if (index < 0 || index >= elements.size()) {
			ThemeEntry element = new ThemeEntry();
			element.index = -1;
			return element;
		}
		return elements.elementAt(index);
	}
	
	/**
	 * An out-of-range index returns a new, empty LineStyle.
	 */
	@Override
	public LineStyle getLineStyle(int index) {
		
		if (index < 0 || index >= lineStyles.size()) {
			return new LineStyle();
		}
		
		return lineStyles.elementAt(index);
	}
	
	@Override
	public ArgbColor findColor(String colorName) {
		// The alias lookup is a single step: the mapped name is not looked up in nameMap again.
		if (nameMap != null) {
			String value = nameMap.get(colorName);
			if (value != null) {
				colorName = value;
			}
		}
		return colorMap.get(colorName);
	}
	
	
	@Override
	public String getVersion(String type) {
		if (type != null) {
			// Matches by prefix, so any type starting with "minor" or "major" works; anything
			// else, or null, gives null.
			if (type.startsWith("minor")) {
				return minorVersion;
			} else if (type.startsWith("major")) {
				return majorVersion;
			}
		}
		return null;
	}
	
	
	public void setMajorVersion(String majorVersion) {
		this.majorVersion = majorVersion;
	}
 
	public void setMinorVersion(String minorVersion) {
		this.minorVersion = minorVersion;
	}
	
	public String getName() {
		return _name;
	}
	
	public void setNameMap(Map<String, String> map) {
		nameMap = map;
	}
	
	public LevelStyle[] getFormats() {
		LevelStyle[] val = null;
		if (formats != null) {
			// Returns a new array holding the same LevelStyle references, so callers can replace
			// entries without changing this theme, although the entries themselves are shared;
			// null stays null.
			val = new LevelStyle[formats.length];
			System.arraycopy(formats, 0, val, 0, val.length);
		}
		return val;
	}
	
	
	
	public void applyDefaultStyle() {
		defaultStyle.apply(this);
	}
	
	public String getStyleId() {
		return styleId;
	}
	
	public ArgbColor getColor() {
		return color;
	}
	
	public void setName(String name) {
		_name = name;
	}


	@Override
	public String getMajorVersion() {
		return majorVersion;
	}
	
	@Override
	public String getMinorVersion() {
		return minorVersion;
	}
}
