package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.shape.handlers.ColorElementHandler;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.ColorValue;
import org.apache.poi.hslf.record.TimeColorBehaviorAtom;
import org.apache.poi.hslf.record.TimeColorBehaviorContainer;
import org.apache.poi.hslf.record.VariantAtom;
import org.xml.sax.Attributes;

/*
 * <animClr>
 */
public class AnimColorHandler extends AnimBaseHandler {
	public AnimColorHandler(TimingParser animHost) {
		super("animClr", animHost);

		// The from and to callbacks read slideContext, which open sets and end clears, so they
		// work only while this element is open. The atom keeps by, from and to in its first, second
		// and third colour (set with setFromColor, setToColor and setByColor), as a .ppt file does.
		addChildren(
			new ElementRule(-1, "by", new ColorValueHandler(this.animHost)),
			new ElementRule(-1, "from", new ColorElementHandler(
			    new ColorElementHandler.ColorListener() {
				    @Override
				    public void setColor(String name, ArgbColor color) {
					    // Model 0 marks an RGB triple, the same as the rgb branch of
					    // ColorValueHandler; its hsl branch uses 1.
					    ColorValue colorValue = new ColorValue(
						    0, color.getRed(), color.getGreen(), color.getBlue());
					    ((TimeColorBehaviorAtom)((TimeColorBehaviorContainer)animHost
						    .getCurrentBehavior()).getBehaviorAtom())
						    .setToColor(colorValue);
				    }

				    @Override
				    public ArgbColor resolveColor(String key) {
					    return slideContext.getStyleTable().findColor(key);
				    }

				    @Override
				    public BoxHost getShape() {
					    return slideContext.getStyleTable();
				    }
			    })),
			new ElementRule(-1, "to",
			    new ColorElementHandler(new ColorElementHandler.ColorListener() {
				    @Override
				    public void setColor(String name, ArgbColor color) {
					    ColorValue colorValue = new ColorValue(
						    0, color.getRed(), color.getGreen(), color.getBlue());
					    ((TimeColorBehaviorAtom)((TimeColorBehaviorContainer)animHost
						    .getCurrentBehavior()).getBehaviorAtom())
						    .setByColor(colorValue);
				    }

				    @Override
				    public ArgbColor resolveColor(String key) {
					    return slideContext.getStyleTable().findColor(key);
				    }

				    @Override
				    public BoxHost getShape() {
					    return slideContext.getStyleTable();
				    }
			    })));
	}
	
	/**
	 * Owner of the parser, held only between open and end.
	 */
	private PresentationContext slideContext;

	@Override
	public void open(String uri, Attributes atts, BaseOoxmlHandler parser)
	    throws OOXMLException
	{
		super.open(uri, atts, parser);
		// Must be set here, before any child from or to color is resolved; the cast requires the
		// parser owner to be a PresentationContext.
		slideContext = (PresentationContext)parser.getOwner();

		TimeColorBehaviorContainer behavior = (TimeColorBehaviorContainer)this
		    .animHost.getCurrentBehavior();

		VariantAtom varuant;

		// hsl stores 1 and rgb stores 0. The color model flag is raised only with a recognized value, and
		// any other value stores nothing.
		String clrSpc = atts.getValue("clrSpc");
		if(clrSpc != null) {
			if("hsl".equals(clrSpc)) {
				varuant = new VariantAtom(
				    TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorColorModel.getId(),
				    1, Integer.valueOf(1));
				behavior.getTimeBehavior().addProperty(varuant);
				((TimeColorBehaviorAtom)behavior.getBehaviorAtom())
				    .setRgbDirectionFlag(true);
			}
			else
				if("rgb".equals(clrSpc)) {
					varuant = new VariantAtom(
					    TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorColorModel.getId(),
					    1, Integer.valueOf(0));
					behavior.getTimeBehavior().addProperty(varuant);
					((TimeColorBehaviorAtom)behavior.getBehaviorAtom())
					    .setRgbDirectionFlag(true);
				}
		}

		// ccw stores 1 and cw stores 0. The direction flag is raised only with a recognized value, and
		// any other value stores nothing.
		String dir = atts.getValue("dir");
		if(dir != null) {
			if("ccw".equals(dir)) {
				varuant = new VariantAtom(
				    TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorDirection.getId(),
				    1, Integer.valueOf(1));
				behavior.getTimeBehavior().addProperty(varuant);
				((TimeColorBehaviorAtom)behavior.getBehaviorAtom())
				    .setHslDirectionFlag(true);
			}
			else
				if("cw".equals(dir)) {
					varuant = new VariantAtom(
					    TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_ColorDirection.getId(),
					    1, Integer.valueOf(0));
					behavior.getTimeBehavior().addProperty(varuant);
					((TimeColorBehaviorAtom)behavior.getBehaviorAtom())
					    .setHslDirectionFlag(true);
				}
		}
	}

	@Override
	protected void end(BaseOoxmlHandler parser) throws OOXMLException {
		super.end(parser);
		// Cleared after super.end so the context is not kept past this element.
		this.slideContext = null;
	}
}
