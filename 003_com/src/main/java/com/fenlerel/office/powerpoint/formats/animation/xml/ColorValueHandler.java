/*
 * Handles the by child of animClr. An rgb or hsl child's attributes are converted into a
 * ColorValue and stored with setFromColor on the current behavior's TimeColorBehaviorAtom. Each
 * child computes the colour in its open before calling super.open. An absent component attribute
 * counts as 0.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.record.ColorValue;
import org.apache.poi.hslf.record.TimeColorBehaviorAtom;
import org.apache.poi.hslf.record.TimeColorBehaviorContainer;
import org.xml.sax.Attributes;

/*
 * <by>
 */
public class ColorValueHandler extends SequentialElementHandler {
	private TimingParser animHost;

	public ColorValueHandler(TimingParser animHost) {
		super("by");
		
		this.animHost = animHost;
		
		rules = new ElementRule[] {
			new ElementRule(
				    -1,
				    "rgb",
				    new ElementHandler("rgb") {
					    @Override
					    public void open(String uri, Attributes atts,
					        BaseOoxmlHandler parser) throws OOXMLException
					    {
						    String s = atts.getValue("r");
						    // Channels are in thousandths of a percent and are scaled to 0 to 255.
						    // For example, "100000" gives 255, and "50000" gives 127.5, which
						    // rounds to 128. Float.parseFloat throws on a non-numeric string.
						    int r = s != null ? Math.round(Float.parseFloat(s) / 100000f * 255f) : 0;
						    s = atts.getValue("g");
						    int g = s != null ? Math.round(Float.parseFloat(s) / 100000f * 255f) : 0;
						    s = atts.getValue("b");
						    int b = s != null ? Math.round(Float.parseFloat(s) / 100000f * 255f) : 0;

						    // The first argument is 0 for an RGB value, while the hsl branch
						    // passes 1.
						    ColorValue colorValue = new ColorValue(0, r, g, b);
						    ((TimeColorBehaviorAtom)((TimeColorBehaviorContainer)ColorValueHandler.this.animHost
						        .getCurrentBehavior()).getBehaviorAtom())
						        .setFromColor(colorValue);
						    super.open(uri, atts, parser);
					    }
				    }),
			new ElementRule(-1, "hsl", new ElementHandler("hsl") {
				@Override
				public void open(String uri, Attributes atts,
				    BaseOoxmlHandler parser) throws OOXMLException {
					String s = atts.getValue("h");
					// Hue is in 60000ths of a degree and is mapped onto 0 to 255. For example,
					// "10800000" is 180 degrees, giving 127.5 and then 128, and "21600000" (360
					// degrees) gives 255.
					int h = s != null ? Math.round(Float.parseFloat(s) / 60000f * 255f / 360f) : 0;
					s = atts.getValue("l");
					// Luminance and saturation use the same thousandths-of-a-percent scale as the
					// RGB channels. For example, "25000" gives 63.75, which rounds to 64.
					int l = s != null ? Math.round(Float.parseFloat(s) / 100000f * 255f) : 0;
					s = atts.getValue("s");
					int sat = s != null ? Math.round(Float.parseFloat(s) / 100000f * 255f) : 0;

					// The attributes are read in the order h, l, s, but they are passed to
					// ColorValue in the order h, saturation, luminance.
					ColorValue colorValue = new ColorValue(1, h, sat, l);
					((TimeColorBehaviorAtom)((TimeColorBehaviorContainer)ColorValueHandler.this.animHost
						    .getCurrentBehavior()).getBehaviorAtom())
						    .setFromColor(colorValue);
					super.open(uri, atts, parser);
				}
			})
		};
	}
}
