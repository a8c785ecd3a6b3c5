/*
 * Writes one typed animation value element from a type code and its text form. Code 4 becomes a
 * clrVal holding a color parsed from hex text. Codes 0 to 3 become an empty boolVal, intVal,
 * fltVal or strVal element carrying the text in val.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.OOXML.writers.XmlWriterBase;
import com.fenlerel.office.powerpoint.formats.loader.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;
import com.fenlerel.office.powerpoint.timingtree.ShapeAnimation;

import java.util.Locale;

public class AnimationValueWriter extends XmlWriterBase
{
	private CommonSlideWriter pptxWriter;
	private int _type;
	private String _value;
	
	public AnimationValueWriter(CommonSlideWriter pptxWriter, int type, String value)
	{
		this.pptxWriter = pptxWriter;
		_type = type;
		_value = value;
	}

	@Override
	public void write(XmlWriter xmlw)
	{
		// type 4 is a color given as a hex string
		if (_type == 4)
		{
			xmlw.startElement(TimingTags.clrValTag);
			ColorValue color = ShapeAnimation.parseHexColor(_value);
			pptxWriter.getPptxContext().writeColor(xmlw, color);
			xmlw.endElement(TimingTags.clrValTag);
		}
		else
		{
			byte[] tagName = null;
			switch (_type)
			{
				case 3:
					tagName = TimingTags.strValTag;
					break;
				case 1:
					tagName = TimingTags.intValTag;
					break;
				case 2:
					tagName = TimingTags.fltValTag;
					// The float is parsed again and reformatted with Locale.ROOT to three
					// decimals, so "1.25" becomes "1.250".
					float floatValue = Float.parseFloat(_value);
					_value = String.format(Locale.ROOT, "%.3f", floatValue);
					break;
				case 0:
					tagName = TimingTags.boolValTag;
					// Boolean.parseBoolean accepts only "true", ignoring case, so "TRUE" gives
					// "true" and any other text gives "false".
					_value = Boolean.toString(Boolean.parseBoolean(_value));
					break;
				default:
					break;
			}
			xmlw.openStartTag(tagName);
			xmlw.attribute("val".getBytes(), _value);
			xmlw.closeEmptyTag();
		}
	}
}
