/*
 * Writes a color animation behavior. Its attributes give an optional rotation direction and a
 * color space taken from the first of the by, from and to colors that is present. Its children
 * hold those colors. The by color keeps its own form, which is HSL, RGB or a scheme index resolved
 * to RGB. The from and to colors go through TimingColorConverter. Both kinds of lookup use the
 * color scheme read from the slide when the writer is constructed.
 */
package com.fenlerel.office.powerpoint.save.pptx.timing;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.powerpoint.formats.loader.TimingTags;
import com.fenlerel.office.powerpoint.save.pptx.background.CommonSlideWriter;
import com.fenlerel.office.powerpoint.timingtree.TimingColorConverter;

import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.cl;
import org.apache.poi.hslf.record.cr;
import org.apache.poi.hslf.record.cs;
import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dj;
import org.apache.poi.hslf.record.g;

public class ColorWriter extends BehaviorWriter<cs>
{
	CommonSlideWriter pptxWriter;

	g colorScheme;

	public ColorWriter(CommonSlideWriter slideWriter, db behavior)
	{
		super(slideWriter, behavior);
		pptxWriter = slideWriter;
		colorScheme = slideWriter.getSlide().bnf();
	}

	@Override
	protected void writeAttributes(XmlWriter xmlw)
	{
		cr atom = (cr) container
				.bqq();
		if (atom.btq())
		{
			writeColorDirection(xmlw);
		}

		// Only one clrSpc is written: btk, btl and btm are tried in that order, matching by, from
		// and to in writeChildren.
		if (atom.btk())
			writeColorSpace(xmlw, atom.btn());
		else if (atom.btl())
			writeColorSpace(xmlw, atom.bto());
		else if (atom.btm())
			writeColorSpace(xmlw, atom.btp());
	}

	private void writeColorDirection(XmlWriter xmlw)
	{
		dj directionAtom = container.bqm()
				.btg().a(
						TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorDirection);
		if (directionAtom != null)
		{
			int dir = (Integer) directionAtom.getValue();
			// A direction value of 1 writes ccw, and any other value, including 0, writes cw; the
			// attribute is skipped when the property is absent.
			if (dir == 1)
				xmlw.attribute("dir".getBytes(), "ccw");
			else
				xmlw.attribute("dir".getBytes(), "cw");
		}
	}

	private void writeColorSpace(XmlWriter xmlw, cl color)
	{
		// A bsX() of 1 gives hsl, and every other code, including the scheme-index code 2, gives
		// rgb.
		if (color.bsX() == 1)
			xmlw.attribute("clrSpc".getBytes(), "hsl");
		else
			xmlw.attribute("clrSpc".getBytes(), "rgb");
	}

	@Override
	protected void writeChildren(XmlWriter xmlw)
	{
		cr atom = (cr) container
				.bqq();
		if (atom.btk())
		{
			xmlw.startElement(TimingTags.byAttr3);
			writeColorValue(xmlw, atom.btn());
			xmlw.endElement(TimingTags.byAttr3);
		}

		if (atom.btl())
		{
			xmlw.startElement(TimingTags.fromAttr3);
			writeRgbColor(xmlw, atom.bto());
			xmlw.endElement(TimingTags.fromAttr3);
		}

		if (atom.btm())
		{
			xmlw.startElement(TimingTags.toAttr3);
			writeRgbColor(xmlw, atom.btp());
			xmlw.endElement(TimingTags.toAttr3);
		}
	}

	private void writeRgbColor(XmlWriter xmlw, cl color)
	{
		com.fenlerel.drawing.ColorValue rgbColor = TimingColorConverter.toColorValue(
				color, colorScheme);
		pptxWriter.getPptxContext().writeColor(xmlw, rgbColor);
	}

	private void writeColorValue(XmlWriter xmlw, cl color)
	{
		if (color.bsX() == 1)
		{
			xmlw.openStartTag(TimingTags.hslTag);

			// hue 0..255 scaled to degrees (360 / 255), in 60000ths of a degree
			float h = color.bsY();
			// For example, an h of 255 gives 255 × 1.4117647 × 60000 ≈ 21600000, which is 360
			// degrees.
			float ooxmlHue = h * 1.4117647F * 60000.0F;
			xmlw.intAttribute("h".getBytes(), Math.round(ooxmlHue));

			float l = color.bta();
			// Lightness and saturation in 0..255 become thousandths of a percent, so an l of 128
			// gives 50196.
			float ooxmlL = l * 100000 / 255;
			xmlw.intAttribute("l".getBytes(), Math.round(ooxmlL));

			float s = color.bsZ();
			float ooxmlS = s * 100000 / 255;
			xmlw.intAttribute("s".getBytes(), Math.round(ooxmlS));

			xmlw.closeEmptyTag();
		}
		else if (color.bsX() == 0)
		{
			// Code 0 writes the stored components as red, green and blue, in the order zb, za, yZ.
			writeRgb(xmlw, color.zb(), color.za(), color.yZ());
		}
		else if (color.bsX() == 2)
		{
			// Code 2 looks the index up in the slide's color scheme and writes the result as RGB;
			// any other code leaves the by element empty.
			int colorIndex = color.btb();
			int colorValue = colorScheme.Ey(colorIndex);
			com.fenlerel.drawing.ColorValue rgbColor = new com.fenlerel.drawing.ColorValue(
					colorValue);
			writeRgb(xmlw, rgbColor.getRed(), rgbColor.getGreen(), rgbColor.getBlue());
		}
	}

	private int toPercent(float v)
	{
		// Maps 0..255 onto 0..100000, so 255 gives 100000 and 128 gives 50196.
		return Math.round(v / 255 * 100000);
	}

	private void writeRgb(XmlWriter xmlw, int r, int g, int b)
	{
		xmlw.openStartTag(TimingTags.rgbTag);
		xmlw.intAttribute("r".getBytes(), toPercent(r));
		xmlw.intAttribute("g".getBytes(), toPercent(g));
		xmlw.intAttribute("b".getBytes(), toPercent(b));
		xmlw.closeEmptyTag();
	}
}
