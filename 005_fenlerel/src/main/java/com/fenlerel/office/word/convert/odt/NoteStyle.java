/*
 * Holds a column layout and two optional property sets. getStyleValue reads a property from the
 * set given through setFootnoteStyle, and getStyleDefault reads from the set given through
 * setEndnoteStyle; each returns null while its set is unset. isInlineContent and isAnchored report
 * whether those sets have been given. The note handlers read citation style names through these
 * two getters.
 */
package com.fenlerel.office.word.convert.odt;

import com.fenlerel.office.odf.styles.ColumnProperties;
import com.fenlerel.office.odf.styles.PropertySet;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.word.convert.odt.elements.StyleValueSource;

public class NoteStyle extends PropertySet implements StyleValueSource
{
	private ColumnProperties layoutProperties;

	public ColumnProperties getLayoutProperties()
	{
		return layoutProperties;
	}
	
	public void setLayoutProperties(ColumnProperties layoutProperties)
	{
		this.layoutProperties = layoutProperties;
	}
	
	protected PropertySet footnoteStyle = null;
	
	protected PropertySet endnoteStyle = null;

	public void setFootnoteStyle(PropertySet footnoteStyle)
	{
		this.footnoteStyle = footnoteStyle;
	}

	public void setEndnoteStyle(PropertySet endnoteStyle)
	{
		this.endnoteStyle = endnoteStyle;
	}

	public boolean isInlineContent()
	{
		return footnoteStyle != null;
	}

	public boolean isAnchored()
	{
		return endnoteStyle != null;
	}

	@Override
	public String getStyleValue(StyleProperty property)
	{
		return footnoteStyle == null ? null : footnoteStyle.getProperty(property);
	}

	@Override
	public String getStyleDefault(StyleProperty property)
	{
		return endnoteStyle == null ? null : endnoteStyle.getProperty(property);
	}
}
