/*
 * Reads ODF style markup from SAX callbacks and fills a StyleSheet with font faces, styles and
 * their property sets, and number formats turned into spreadsheet-style format codes.
 * handleStartTag dispatches on currentState(). A style or format element creates an object,
 * registers it and switches state, so its child elements then change styleSheet.lastStyle() or
 * append to styleSheet.lastNumberFormat(). Text children set ignore and a text state, and
 * handleEndTag appends the collected text to the format code before the base class closes the
 * element. A StyleStack with per-depth counts tracks styles pushed from style-name attributes, but
 * only while hasStyleScope() returns true.
 */
package com.fenlerel.office.excel.ods;

import android.util.SparseArray;

import com.fenlerel.office.odf.styles.CurrencyStyle;
import com.fenlerel.office.odf.styles.GraphicProperties;
import com.fenlerel.office.odf.styles.ListPropertySet;
import com.fenlerel.office.odf.styles.NumberFormatStyle;
import com.fenlerel.office.odf.styles.NumberStyle;
import com.fenlerel.office.odf.styles.ParagraphProperties2;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.odf.styles.TableCellProperties;
import com.fenlerel.office.util.ColorUtils;

import org.xml.sax.Attributes;

public class OdfStylesHandler extends OdsBaseHandler
{
	/**
	 * Maps the int returned by ColorUtils.parseColor to a color name for a bracketed format tag. A
	 * color with no exact entry adds nothing to the format code.
	 */
	protected static SparseArray<String> colorNames = new SparseArray<String>();

	static
	{
		colorNames.put(0, "BLACK");
		colorNames.put(255, "BLUE");
		colorNames.put(65535, "CYAN");
		colorNames.put(65280, "GREEN");
		colorNames.put(16711935, "MAGENTA");
		colorNames.put(16711680, "RED");
		colorNames.put(16777215, "WHITE");
		colorNames.put(16776960, "YELLOW");
	}

	protected StyleSheet styleSheet;
	
	/**
	 * Holds how many styles were pushed at each element depth, so popStyles removes exactly those
	 * on the matching end tag. It starts at 10 slots and doubles on demand.
	 */
	protected int[] styleCounts = new int[10];
	protected StyleStack styleStack = new StyleStack();

	@Override
	protected boolean handleStartTag(String namespaceURI, String localName, Attributes attrs)
	{
		// The base class handles the tag first; the dispatch below then reads currentState().
		super.handleStartTag(namespaceURI, localName, attrs);
		
		if (hasStyleScope())
			applyStyleName(localName, attrs);

		// States 27 and 28, set for date-style and time-style, share handleDateElement because
		// both emit the same kind of codes. Any other state accepts the element without action.
		return
			(2 == currentState()) ? handleFontFace(namespaceURI, localName, attrs) :
			(4 == currentState()) ? handleStyleElement(namespaceURI, localName, attrs) :
			(6 == currentState()) ? handleStyleProperties(namespaceURI, localName, attrs) :
			(12 == currentState()) ? handleFractionElement(namespaceURI, localName, attrs) :
			(13 == currentState()) ? handleCurrencyElement(namespaceURI, localName, attrs) :
			(26 == currentState()) ? handlePercentageElement(namespaceURI, localName, attrs) :
			(27 == currentState()) ? handleDateElement(namespaceURI, localName, attrs) :
			(28 == currentState()) ? handleDateElement(namespaceURI, localName, attrs) :
			(29 == currentState()) ? handleBooleanElement(namespaceURI, localName, attrs) :
			(30 == currentState()) ? handleTextElement(namespaceURI, localName, attrs) :
			true;
	}

	protected boolean handleStyleElement(String namespaceURI, String localName, Attributes attrs)
	{
		if ("style".equals(localName) || "default-style".equals(localName))
		{
			// Child property elements are read in state 6 and attach to this style through
			// styleSheet.lastStyle().
			setState(6);
			
			Style style = new Style();
			applyStyleAttributes(style, attrs);
			String name = style.getProperty(StyleProperty.STYLE_NAME);
			String parentName = style.getProperty(StyleProperty.PARENT_STYLE_NAME);
			String masterName = style.getProperty(StyleProperty.MASTER_PAGE_NAME);
			
			style.setName(name);
			style.setDefault("default-style".equals(localName));
			
			// A style with no parent but with a master page takes the parent name that the sheet
			// finds for that master page.
			if (parentName == null && masterName != null)
				styleSheet.addStyle(style, styleSheet.findParentStyleName(masterName));
			else
				styleSheet.addStyle(style, parentName);
		}
		else if ("page-layout".equals(localName) || "list-style".equals(localName))
		{
			// not handled
		}
		else if ("number-style".equals(localName))
		{
			// Each format kind sets its own state and registers its format at once, so child
			// elements can append to it through lastNumberFormat().
			setState(12);
			
			NumberStyle numberStyle = new NumberStyle();
			applyStyleAttributes(numberStyle, attrs);
			styleSheet.addNumberFormat(numberStyle);
		}
		else if ("currency-style".equals(localName))
		{
			setState(13);
			
			CurrencyStyle style = new CurrencyStyle();
			applyStyleAttributes(style, attrs);
			styleSheet.addNumberFormat(style);
		}
		else if ("percentage-style".equals(localName))
		{
			setState(26);
			
			NumberFormatStyle style = new NumberFormatStyle();
			applyStyleAttributes(style, attrs);
			styleSheet.addNumberFormat(style);
		}
		else if ("date-style".equals(localName))
		{
			setState(27);

			NumberFormatStyle style = new NumberFormatStyle();
			applyStyleAttributes(style, attrs);
			styleSheet.addNumberFormat(style);
		}
		else if ("time-style".equals(localName))
		{
			setState(28);
			
			NumberFormatStyle style = new NumberFormatStyle();
			applyStyleAttributes(style, attrs);
			styleSheet.addNumberFormat(style);
		}
		else if ("boolean-style".equals(localName))
		{
			setState(29);
			
			NumberFormatStyle style = new NumberFormatStyle();
			applyStyleAttributes(style, attrs);
			styleSheet.addNumberFormat(style);
		}
		else if ("text-style".equals(localName))
		{
			setState(30);
			
			NumberFormatStyle style = new NumberFormatStyle();
			applyStyleAttributes(style, attrs);
			styleSheet.addNumberFormat(style);
		}
		
		return true;
	}

	protected PropertySet createTextProperties(Attributes attrs)
	{
		PropertySet textProps = new PropertySet();
		applyStyleAttributes(textProps, attrs);
		return textProps;
	}

	protected boolean handleStyleProperties(String namespaceURI, String localName, Attributes attrs)
	{
		if ("graphic-properties".equals(localName))
		{
			setState(7);

			GraphicProperties graphicProps = new GraphicProperties();
			applyStyleAttributes(graphicProps, attrs);
			// lastStyle() is the style registered by the enclosing style element, since only state
			// 6 leads here.
			styleSheet.lastStyle().setGraphicProperties(graphicProps);
		}
		else if ("paragraph-properties".equals(localName))
		{
			setState(8);

			ParagraphProperties2 paragraphProps = new ParagraphProperties2();
			applyStyleAttributes(paragraphProps, attrs);
			styleSheet.lastStyle().setParagraphProperties(paragraphProps);
		}
		else if ("text-properties".equals(localName))
		{
			setState(9);

			PropertySet textProps = createTextProperties(attrs);
			styleSheet.lastStyle().setTextProperties(textProps);
		}
		else if ("drawing-page-properties".equals(localName))
		{
			setState(10);

			PropertySet pageProps = new PropertySet();
			applyStyleAttributes(pageProps, attrs);
			styleSheet.lastStyle().setDrawingPageProperties(pageProps);
		}
		else if ("table-cell-properties".equals(localName))
		{
			setState(11);

			TableCellProperties cellProps = new TableCellProperties();
			applyStyleAttributes(cellProps, attrs);
			styleSheet.lastStyle().setTableCellProperties(cellProps);
		}
		else if ("table-column-properties".equals(localName))
		{
			setState(20);

			PropertySet colProps = new PropertySet();
			applyStyleAttributes(colProps, attrs);
			styleSheet.lastStyle().setTableColumnProperties(colProps);
		}
		else if ("table-row-properties".equals(localName))
		{
			setState(21);

			ListPropertySet rowProps = new ListPropertySet();
			applyStyleAttributes(rowProps, attrs);
			styleSheet.lastStyle().setTableRowProperties(rowProps);
		}
		else if ("chart-properties".equals(localName))
		{
			setState(43);

			PropertySet chartProps = new PropertySet();
			applyStyleAttributes(chartProps, attrs);
			styleSheet.lastStyle().setChartProperties(chartProps);
		}

		return true;
	}

	@Override
	protected boolean handleEndTag(String namespaceURI, String localName)
	{
		// A number style whose whole code came out as "0" is stored as "General".
		if (12 == state)
		{
			NumberFormatStyle numberFormat = styleSheet.lastNumberFormat();

			if (numberFormat != null)
			{
				String formatCode = numberFormat.getFormatCode();

				if ("0".equals(formatCode))
					numberFormat.setFormatCode("General");
			}

		}
		else if (14 == state)
		{
			// Currency symbol text is quoted before it is appended, so "kr" becomes "\"kr\"" and
			// is not read as format letters.
			if (text != null)
			{
				styleSheet.lastNumberFormat().appendFormatCode("\"" + text + "\"");
			}
			
			clearText();
			ignore = false;
		}
		else if (15 == state)
		{
			// Inside a date style a "." separator is appended as "/".
			if (currentState() == 27 && ".".equals(text))
				text = "/";
			
			if (text != null)
			{
				styleSheet.lastNumberFormat().appendFormatCode(text);
			}
			
			clearText();
			// Clears the flag set when the text element started, so later content is no longer
			// skipped.
			ignore = false;
		}
		
		// Pops the styles pushed for this element before the base class leaves it.
		if (hasStyleScope())
			popStyles();

		return super.handleEndTag(namespaceURI, localName);
	}

	protected boolean handleFontFace(String namespaceURI, String localName, Attributes attrs)
	{
		if ("font-face".equals(localName))
		{
			PropertySet fontProps = new PropertySet();
			applyStyleAttributes(fontProps, attrs);
			styleSheet.addFontFace(fontProps);
		}

		return true;
	}

	protected void applyStyle(String styleName)
	{
		Style style = styleSheet.getStyle(styleName);

		if (style != null)
		{
			pushStyle(style);
		}
	}

	protected void pushStyle(Style style)
	{
		styleStack.push(style);

		// Grows the count array by doubling until the current depth is a valid index; for example,
		// depth 25 with 10 slots grows it to 20 and then to 40.
		while (depth >= styleCounts.length)
		{
			int[] newArray = new int[styleCounts.length*2];

			System.arraycopy(styleCounts, 0, newArray, 0, styleCounts.length);

			styleCounts = newArray;
		}
		
		styleCounts[depth] += 1;
	}

	protected void popStyles()
	{
		// A depth beyond the array never had a push, so there is nothing to pop.
		if (depth < styleCounts.length)
		{
			for (int i = 0; i < styleCounts[depth]; ++i)
			{
				styleStack.pop();
			}
			
			// Reset so that a later element at the same depth starts from zero.
			styleCounts[depth] = 0;
		}
	}

	protected boolean hasStyleScope()
	{
		// In this class this returns false, so applyStyleName and popStyles run only when an
		// override returns true.
		return false;
	}

	protected void applyStyleName(String localName, Attributes attrs)
	{
		// When the attribute is absent, applyStyle receives null and pushes only if the sheet
		// returns a style for it.
		String styleName = attrs.getValue("style-name");

		applyStyle(styleName);
	}

	protected Style currentStyle()
	{
		// Returns the stack top only when a style was pushed at the current depth; otherwise it
		// returns null, even if outer elements pushed styles.
		return styleCounts[depth] > 0 ? styleStack.peek() : null;
	}

	protected boolean handlePercentageElement(String namespaceURI, String localName, Attributes attrs)
	{
		if ("number".equals(localName))
		{
			appendNumberFormat(attrs);
		}
		else if ("text".equals(localName))
		{
			setState(15);
			
			ignore = true;
		}
		else if ("map".equals(localName))
		{
			appendConditionFormat(attrs);
		}
		else if ("text-properties".equals(localName))
		{
			appendColorFormat(attrs);
		}

		return true;
	}

	protected boolean handleFractionElement(String namespaceURI, String localName, Attributes attrs)
	{
		if ("number".equals(localName))
		{
			appendNumberFormat(attrs);
		}
		else if ("fraction".equals(localName))
		{
			appendFractionFormat(attrs);
		}
		else if ("scientific-number".equals(localName))
		{
			appendScientificFormat(attrs);
		}
		else if ("text".equals(localName))
		{
			setState(15);

			ignore = true;
		}
		else if ("text-properties".equals(localName))
		{
			appendColorFormat(attrs);
		}
		else if ("map".equals(localName))
		{
			appendConditionFormat(attrs);
		}

		return true;
	}

	protected boolean handleCurrencyElement(String namespaceURI, String localName, Attributes attrs)
	{
		if ("currency-symbol".equals(localName))
		{
			setState(14);
			
			ignore = true;
		}
		else if ("number".equals(localName))
		{
			appendNumberFormat(attrs);
		}
		else if ("text".equals(localName))
		{
			setState(15);
			
			ignore = true;
		}
		else if ("text-properties".equals(localName))
		{
			appendColorFormat(attrs);
		}
		else if ("map".equals(localName))
		{
			appendConditionFormat(attrs);
		}

		return true;
	}

	private void addFormatPart(String part)
	{
		styleSheet.lastNumberFormat().appendFormatCode(part);
	}

	protected boolean handleDateElement(String namespaceURI, String localName, Attributes attrs)
	{
		String style = attrs.getValue("style");

		boolean longStyle = "long".equals(style);

		if ("day".equals(localName))
		{
			addFormatPart(longStyle ? "dd" : "d");
		}
		else if ("month".equals(localName))
		{
			// The textual flag selects month names (mmm or mmmm) over digits (m or mm), and the
			// long style doubles the letters.
			boolean isTextual = Boolean.parseBoolean(attrs.getValue("textual"));

			if (isTextual && longStyle)
				addFormatPart("mmmm");
			else if (isTextual && !longStyle)
				addFormatPart("mmm");
			else if (longStyle)
				addFormatPart("mm");
			else
				addFormatPart("m");
		}
		else if ("year".equals(localName))
		{
			addFormatPart(longStyle ? "yyyy" : "yy");
		}
		else if ("era".equals(localName))
		{
			// nothing
		}
		else if ("day-of-week".equals(localName))
		{
			addFormatPart(longStyle ? "dddd" : "ddd");
		}
		else if ("week-of-year".equals(localName))
		{
			addFormatPart("ww");
		}
		else if ("quarter".equals(localName))
		{
			addFormatPart(longStyle ? "qq" : "q");
		}
		else if ("hours".equals(localName))
		{
			addFormatPart(longStyle ? "hh" : "h");
		}
		else if ("minutes".equals(localName))
		{
			addFormatPart(longStyle ? "mm" : "m");
		}
		else if ("seconds".equals(localName))
		{
			addFormatPart(longStyle ? "ss" : "s");
		}
		else if ("am-pm".equals(localName))
		{
			addFormatPart("AM/PM");
		}
		else if ("text".equals(localName))
		{
			setState(15);
			
			ignore = true;
		}
		else if ("text-properties".equals(localName))
		{
			appendColorFormat(attrs);
		}
		else if ("map".equals(localName))
		{
			appendConditionFormat(attrs);
		}

		return true;
	}

	protected boolean handleBooleanElement(String namespaceURI, String localName, Attributes attrs)
	{
		if ("boolean".equals(localName))
		{
			styleSheet.lastNumberFormat().appendFormatCode("General");
		}
		else if ("text".equals(localName))
		{
			setState(15);
			
			ignore = true;
		}
		else if ("text-properties".equals(localName))
		{
			appendColorFormat(attrs);
		}
		else if ("map".equals(localName))
		{
			appendConditionFormat(attrs);
		}

		return true;
	}

	protected boolean handleTextElement(String namespaceURI, String localName, Attributes attrs)
	{
		if ("text-content".equals(localName))
		{
			styleSheet.lastNumberFormat().appendFormatCode("@");
		}
		else if ("map".equals(localName))
		{
			appendConditionFormat(attrs);
		}

		return true;
	}

	/**
	 * Builds the integer digits in reverse and then reverses them. For example,
	 * min-integer-digits=1 with grouping gives "0##,#" before the reverse and "#,##0" after. With
	 * decimal-places=2, that becomes "#,##0.00". Without min-integer-digits, only the decimal part
	 * is produced.
	 */
	private void appendNumberFormat(Attributes attrs)
	{
		StringBuilder formatPart = new StringBuilder();
		
		boolean grouping = Boolean.parseBoolean(attrs.getValue("grouping"));
		String minIntegerDigits = attrs.getValue("min-integer-digits");
		
		if (minIntegerDigits != null)
		{
			int minusCount = Integer.parseInt(minIntegerDigits);
			int i = 0;
			
			for ( ; i < minusCount; ++i)
			{
				// Puts a comma after every third digit while counting outward from the decimal
				// point.
				if (grouping && i > 0 && i % 3 == 0)
					formatPart.append(',');
				
				formatPart.append('0');
			}
			
			if (grouping)
			{
				// With grouping, pads with '#' up to four positions so that at least one comma
				// appears even when few digits are required.
				for ( ; i < 4; ++i)
				{
					if (i > 0 && i % 3 == 0)
						formatPart.append(',');
					
					formatPart.append('#');
				}
			}
		}
		
		// the integer part was built from the right
		formatPart.reverse();
		
		String decimalPlaces = attrs.getValue("decimal-places");
		
		if (decimalPlaces != null)
		{
			int digits = Integer.parseInt(decimalPlaces);
			
			// A decimal point is added only for a positive count, so decimal-places=0 adds
			// nothing.
			if (digits > 0)
				formatPart.append('.');
			
			for (int i = 0; i < digits; ++i)
				formatPart.append('0');
		}
		
		String formatText = formatPart.toString();

		styleSheet.lastNumberFormat().appendFormatCode(formatText);
	}

	private void appendFractionFormat(Attributes attrs)
	{
		String minNumDigits = attrs.getValue("min-numerator-digits");
		String minDenomDigits = attrs.getValue("min-denominator-digits");
		
		// Both attributes are required. For example, 1 and 2 give "# ?/??", and if either is
		// missing nothing is appended.
		if (minNumDigits != null && minDenomDigits != null)
		{
			StringBuilder formatPart = new StringBuilder();
			
			formatPart.append("# ");
			
			int numCount = Integer.parseInt(minNumDigits);
			
			for (int i = 0; i < numCount; ++i)
				formatPart.append('?');
			
			formatPart.append('/');
				
			int denomCount = Integer.parseInt(minDenomDigits);
			
			for (int i = 0; i < denomCount; ++i)
				formatPart.append('?');
			
			styleSheet.lastNumberFormat().appendFormatCode(formatPart.toString());
		}
	}

	private void appendScientificFormat(Attributes attrs)
	{
		String minIntegerDigits = attrs.getValue("min-integer-digits");
		String decimalPlaces = attrs.getValue("decimal-places");
		String minExpDigits = attrs.getValue("min-exponent-digits");
		
		StringBuilder formatPart = new StringBuilder();
		
		// For example, min-integer-digits=1, decimal-places=2 and min-exponent-digits=2 give
		// "0.00E+00". An exponent count of 0 leaves out the "E+" part.
		if (minIntegerDigits != null)
		{
			int digits = Integer.parseInt(minIntegerDigits);
			
			for (int i = 0; i < digits; ++i)
				formatPart.append('0');
		}
		
		if (decimalPlaces != null)
		{
			int digits = Integer.parseInt(decimalPlaces);
			
			if (digits > 0)
				formatPart.append('.');
			
			for (int i = 0; i < digits; ++i)
				formatPart.append('0');
		}

		if (minExpDigits != null)
		{
			int expDigits = Integer.parseInt(minExpDigits);
			
			if (expDigits > 0)
			{
				formatPart.append("E+");
				
				for (int i = 0; i < expDigits; ++i)
					formatPart.append('0');
			}
		}
		
		styleSheet.lastNumberFormat().appendFormatCode(formatPart.toString());
	}

	private void appendConditionFormat(Attributes attrs)
	{
		String styleName = attrs.getValue("apply-style-name");
		String condition = attrs.getValue("condition");

		if (styleName != null)
		{
			// Only the condition "value()>=0" is handled. The referenced format's code plus ";" is
			// inserted at index 0 of the current format, so it becomes the first section.
			if ("value()>=0".equals(condition))
			{
				NumberFormatStyle style = styleSheet.getNumberFormat(styleName);
				
				if (style != null)
				{
					String formatCode = style.getFormatCode();
					
					if (formatCode != null)
						styleSheet.lastNumberFormat().insertFormatCode(0, formatCode + ";");
				}
			}
		}
	}

	private void appendColorFormat(Attributes attrs)
	{
		String colorValue = attrs.getValue("color");
		
		if (colorValue != null)
		{
			int color = ColorUtils.parseColor(colorValue);
			// For example, if parseColor returns 16711680, "[RED]" is appended.
			String colorName = colorNames.get(color);
			
			if (colorName != null)
			{
				styleSheet.lastNumberFormat().appendFormatCode("[" + colorName + "]");
			}
		}
	}

	public StyleSheet getStyleSheet()
	{
		return styleSheet;
	}
}
