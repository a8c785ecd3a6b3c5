/*
 * Collects RTF border settings in 18 numbered slots and copies them into paragraph or span
 * properties. selectBorder opens a fresh entry in a slot, and later setColor, setWidth and
 * setStyle calls change that entry. The apply methods turn slot 0 into the span border and slots 1
 * to 5 into paragraph border properties, while the reset and clear methods empty ranges of slots.
 */
package com.fenlerel.office.word.convert.rtf;

import com.fenlerel.office.word.convert.rtf.format.border.BorderSink;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

public class RtfBorderState implements BorderSink, Cloneable 
{	
	int _type;
	/**
	 * Entry the setters change; it is null until selectBorder, so setters called earlier are
	 * ignored.
	 */
	BorderEntry current;
	BorderEntry[] borders = new BorderEntry[18];

	public RtfBorderState()
	{
		super();
	}
	
	@Override
	public Object clone() {
		Object object = null;
		try {
			// Object.clone copies fields shallowly, so the clone shares the borders array and its
			// entries with the original, and reset on one empties both.
			object = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return object;		
	}
	
	public void reset()
	{
		for (int i = 0; i <= 17; ++i)
			borders[i] = null;
		current = null;
	}
	
	public void clearMiddleBorders()
	{
		for (int i = 6; i <= 11; ++i)
			borders[i] = null;		
	}
	
	public void clearTrailingBorders()
	{
		// Slots 12 to 16 are cleared here and 6 to 11 through clearMiddleBorders.
		for (int i = 12; i < 17; ++i)
			borders[i] = null;		
		clearMiddleBorders();
	}
	
	@Override
	public void selectBorder(int type) 
	{
		_type = type;
		assert(type >= 0 && type <= 17);
		current = new BorderEntry();
		// Selecting a slot again replaces its earlier entry instead of editing it.
		borders[type] = current;
	}
	
	@Override
	public void setColor(ColorProperty colorProperty) 
	{
		if (current != null)
			current._color = colorProperty;
	}

	@Override
	public void setWidth(int width) 
	{
		if (current != null)
			current._width = width;
	}
	
	@Override
	public void setStyle(Integer style)
	{
		if (current != null)
			current.style = style;
	}
	
	public void applyParagraphBorders(ParagraphProperties props)
	{
		if (borders[1] != null)
			props.putProperty(214, borders[1].toBorderProperty());
		if (borders[2] != null)
			props.putProperty(215, borders[2].toBorderProperty());
		if (borders[3] != null)
			props.putProperty(216, borders[3].toBorderProperty());
		if (borders[4] != null)
			props.putProperty(217, borders[4].toBorderProperty());
		if (borders[5] != null)
			props.putProperty(218, borders[5].toBorderProperty());
	}
	
	public void applySpanBorders(SpanProperties props)
	{
		if (borders[0] != null)
			props.putProperty(SpanProperties.border, borders[0].toBorderProperty());	
	}

	static class BorderEntry
	{
		public BorderEntry()
		{
			super();
			_width = Integer.valueOf(4);
			_color = ColorProperty.AUTO;
		}
			
		public Integer style;

		public Integer _width;

		public ColorProperty _color;
		
		public BorderProperty toBorderProperty()
		{
			if (style == null)
				return BorderProperty.NONE;
			
			return BorderProperty.create(style.intValue(), _width.intValue(), _color);
		}
	}
}
