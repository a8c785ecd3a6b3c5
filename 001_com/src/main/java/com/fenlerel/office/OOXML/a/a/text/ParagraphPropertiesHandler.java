/*
 * Fills a ParagraphStyle from a paragraph properties element. startElement asks the ParagraphHost
 * for the style at the lvl attribute's level and applies the alignment, indent and margin
 * attributes. Children then set bullets directly, or through the spacing, color, bullet font and
 * default run property handlers, for which this class is the listener. endElement hands the style
 * back to the host. The style is held only between start and end, so every listener callback
 * depends on startElement having run first.
 */
package com.fenlerel.office.OOXML.a.a.text;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.LayoutInfoProvider;
import com.fenlerel.office.OOXML.drawing.context.XmlContextSource;
import com.fenlerel.office.OOXML.drawing.shape.ColorHandler;
import com.fenlerel.office.util.EmuUtils;

import org.xml.sax.Attributes;

public class ParagraphPropertiesHandler extends MappedElementHandler implements LineSpacingHandler.SpacingListener, RunPropertiesHandler.RunPropertiesListener, BulletFontHandler.BulletFontListener, ColorHandler.ColorListener {

	/**
	 * In the shown code this is either a ParagraphHandler or a ListLevelsHandler level bridge.
	 */
	ParagraphHost levelHost;

	ParagraphStyle currentProps;

	/**
	 * These flags record whether indent, marL and marR came from attributes, so a later buNone
	 * child does not zero a value that was set explicitly.
	 */
	boolean indentSet;

	boolean marLSet;

	boolean marRSet;

	public ParagraphPropertiesHandler(ParagraphHost levelHost) {
		super(-1000, null);
		children = new ElementRule[] { 
			new ElementRule("lnSpc", 
				new LineSpacingHandler(this)), 
			new ElementRule("spcBef", 
				new SpaceBeforeHandler(this)), 
			new ElementRule("spcAft", 
				new SpaceAfterHandler(this)), 
			new ElementRule("buClr", 
				new ColorHandler(this)), 
			new ElementRule("buFont", 
				new BulletFontHandler(this)), 
			new ElementRule("defRPr", 
				new RunPropertiesHandler(this)) };
			
		this.levelHost = levelHost;
	}

	@Override
	public void startElement(String localName, Attributes attributes, BaseOoxmlHandler ctx) {
		
		boolean cropped = this.levelHost.isCropped();
		// The flags start as the host's cropped state, so for a cropped host buNone never zeroes
		// indent or margins.
		this.indentSet = cropped;
		this.marLSet = cropped;
		this.marRSet = cropped;
		
		int level = 0;
		String val = getAttribute(attributes, "lvl", ctx);
		if (val != null) {
			level = Integer.parseInt(val);
		}
		this.currentProps = this.levelHost.getParagraphStyle(level);
		// The level defaults to 0 when lvl is absent and is written onto the style the host
		// returned.
		this.currentProps.level = level;

		// Attributes are read before any child is parsed, so the flags are final when buNone
		// arrives.
		parseAttributes(attributes, ctx);

		super.startElement(localName, attributes, ctx);
	}

	@Override
	protected void endElement(BaseOoxmlHandler ctx) {
		super.endElement(ctx);
		// The style goes back to the host only after every child has edited it.
		this.levelHost.applyParagraphStyle(this.currentProps);
		this.currentProps = null;
	}

	@Override
	public void startChildElement(BaseOoxmlHandler ctx, String tag, Attributes attributes) {
		
		String val;
		String localName = getLocalName(tag, ctx);
		if (localName.equals("buSzPct")) {
			val = getAttribute(attributes, "val", ctx);
			if (val != null) {
				// The sign separates the units: buSzPct 75000 stores -75, while buSzPts 1200
				// stores 12.
				this.currentProps.bulletSize = -(Integer.parseInt(val) / 1000);
			}

		}
		else if (localName.equals("buSzPts")) {
			val = getAttribute(attributes, "val", ctx);
			if (val != null) {
				this.currentProps.bulletSize = (Integer.parseInt(val) / 100);
			}

		}
		else if (localName.equals("buNone")) {
			// Bullet types are buNone 0, buAutoNum 1, buChar 2 and buBlip 3. buNone also zeroes
			// any indent or margin not set by an attribute; for example, with marL present,
			// marginLeft keeps its converted value.
			this.currentProps.bulletType = 0;
			if (!this.indentSet)
				this.currentProps.indent = 0;
			if (!this.marLSet)
				this.currentProps.marginLeft = 0;
			if (!this.marRSet)
				this.currentProps.marginRight = 0;

		}
		else if (localName.equals("buAutoNum")) {
			this.currentProps.bulletType = 1;
			val = getAttribute(attributes, "type", ctx);
			if (val != null) {
				// The scheme and start number change only when their attribute is present;
				// otherwise the level style's values stay.
				this.currentProps.autoNumberScheme = ParagraphStyle.parseAutoNumberScheme(val);
			}

			val = getAttribute(attributes, "startAt", ctx);
			if (val != null) {
				this.currentProps.autoNumberStart = Integer.parseInt(val);
			}

		}
		else if (localName.equals("buChar")) {
			this.currentProps.bulletType = 2;
			val = getAttribute(attributes, "char", ctx);
			if (val != null) {
				// Only the first character of char is kept.
				this.currentProps.bulletChar = val.charAt(0);
			}

		}
		else if (localName.equals("buBlip")) {
			this.currentProps.bulletType = 3;
		}

		super.startChildElement(ctx, tag, attributes);
	}

	private void parseAttributes(Attributes attributes, BaseOoxmlHandler ctx) {
	
		String val = getAttribute(attributes, "algn", ctx);
		if (val != null) {
			// l, ctr and r map to 0, 1 and 2, and just or justLow map to 3. Any other value keeps
			// the alignment from the host's style.
			if (val.equals("l")) {
				this.currentProps.alignment = 0;
			}
			else if (val.equals("ctr")) {
				this.currentProps.alignment = 1;
			}
			else if (val.equals("r")) {
				this.currentProps.alignment = 2;
			}
			else if ((val.equals("just")) || (val.equals("justLow"))) {
				this.currentProps.alignment = 3;
			}

		}

		val = getAttribute(attributes, "indent", ctx);
		if (val != null) {
			// Values pass through EmuUtils.convertEmu; Integer.parseInt throws on non-integer
			// text.
			this.currentProps.indent = EmuUtils.convertEmu(Integer.parseInt(val));

			this.indentSet = true;
		}

		val = getAttribute(attributes, "marL", ctx);
		if (val != null) {
			this.currentProps.marginLeft = EmuUtils.convertEmu(Integer.parseInt(val));

			this.marLSet = true;
		}

		val = getAttribute(attributes, "marR", ctx);
		if (val != null) {
			this.currentProps.marginRight = EmuUtils.convertEmu(Integer.parseInt(val));

			this.marRSet = true;
		}
	}

	/**
	 * Only buClr is stored; any other color property is dropped.
	 */
	public void setColor(String property, ColorValue color) {
		if (property.equals("buClr"))
			this.currentProps.bulletColor = color;
	}

	public ColorValue getSchemeColor(String id) {
		return this.levelHost.getLayoutInfo().lookupColor(id);
	}

	/**
	 * Only the typeface is kept; panose and pitch family are ignored.
	 */
	public void setFont(String tag, String typeface, String panose, String pitchFamily) {
		this.currentProps.bulletFont = typeface;
	}

	public void setRunProperties(RunProperties props) {
		this.currentProps.runProperties = props;
	}

	/**
	 * Returns a new empty RunProperties on each call, independent of the level style.
	 */
	public RunProperties getDefaultRunProperties() {
		return new RunProperties();
	}

	public boolean isBulletNone() {
		return false;
	}

	public XmlContextSource getLayoutInfo() {
		return this.levelHost.getLayoutInfo();
	}

	@Override
	public void setLnSpcPct(int pct) {
		// Stores the value the spacing handler computed, including negative point-based values,
		// without change.
		this.currentProps.lineSpacing = pct;
	}

	@Override
	public void setSpcBefPct(int pct) {
		this.currentProps.spaceBefore = pct;
	}

	@Override
	public void setSpcAftPct(int pct) {
		this.currentProps.spaceAfter = pct;
	}

	/**
	 * Supplies the style being edited and receives it back. getParagraphStyle is called once per
	 * element, with the lvl value or 0.
	 */
	public static abstract interface ParagraphHost extends LayoutInfoProvider {

		boolean isCropped();

		void applyParagraphStyle(ParagraphStyle properties);

		ParagraphStyle getParagraphStyle(int index);
	}
}
