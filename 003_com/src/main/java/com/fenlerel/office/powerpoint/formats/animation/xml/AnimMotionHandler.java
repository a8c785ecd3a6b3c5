/*
 * Handles animMotion. The by, from and to children are parsed as points and passed into the
 * behavior atom, cast to cw. The path, origin and pathEditMode attributes go onto the behavior,
 * cast to cx, or into its atom and property list. The callbacks read the current behavior each
 * time they fire, so they act on whichever behavior animHost holds while the child is parsed.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.shape.values.PointHandler;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;
import com.fenlerel.util.Pair2;

import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.cw;
import org.apache.poi.hslf.record.cx;
import org.apache.poi.hslf.record.VariantAtom;
import org.xml.sax.Attributes;

/*
 * <animMotion>
 */
public class AnimMotionHandler extends AnimBaseHandler {
    public AnimMotionHandler(final TimingParser animHost) {
        super("animMotion", animHost);

        // Each point's integer x and y are widened to float unscaled and wrapped in a Pair2 before
        // going to b, c or d. For example, (100, 200) becomes (100.0, 200.0). Unlike
        // AnimScaleHandler, there is no division here.
        addChildren(
        	new ElementRule(-1, "by", new PointHandler(new PointHandler.Callback() {
        		@Override
        		public void onPoint(int x, int y) {
        			((cw)animHost.getCurrentBehavior().getBehaviorAtom()).b(new Pair2<Float,Float>((float)x,(float)y));
        		}
        	})),
        	new ElementRule(-1, "from", new PointHandler(new PointHandler.Callback() {
        		@Override
        		public void onPoint(int x, int y) {
        			((cw)animHost.getCurrentBehavior().getBehaviorAtom()).c(new Pair2<Float,Float>((float)x,(float)y));
        		}
        	})),
        	new ElementRule(-1, "to", new PointHandler(new PointHandler.Callback() {
        		@Override
        		public void onPoint(int x, int y) {
        			((cw)animHost.getCurrentBehavior().getBehaviorAtom()).d(new Pair2<Float,Float>((float)x,(float)y));
        		}
        	}))
        );
    }

    @Override
    public void open(String uri, Attributes atts, BaseOoxmlHandler parser) throws OOXMLException {
        super.open(uri, atts, parser);

        cx behavior = (cx)animHost.getCurrentBehavior();
		
		String path = atts.getValue("path");
		if(path != null) {
			// The path string is stored unparsed as VariantAtom(1, 3, path) and passed to l.
			VariantAtom varuant = new VariantAtom(1, 3, path);
			behavior.l(varuant);
		}
		
		String origin = atts.getValue("origin");
		if(origin != null) {
			// Ap receives 2 for "layout" and 0 for any other value that is present. If origin is
			// absent, Ap is not called.
			if("layout".equals(origin)) {
				((cw)behavior.getBehaviorAtom()).Ap(2);
			}
			else {
				((cw)behavior.getBehaviorAtom()).Ap(0);
			}
		}
		
		String pathEditMode = atts.getValue("pathEditMode");
		if(pathEditMode != null) {
			// "relative" gives true. "fixed" and any unrecognized value give false. The property
			// is written whenever the attribute is present.
			boolean value = false;
			
			// This branch assigns the same false as the default, so "fixed" and unknown strings
			// behave the same.
			if("fixed".equals(pathEditMode)) {
				value = false;
			}
			else if("relative".equals(pathEditMode)) {
				value = true;
			}
			
			// Property type 0 carries a Boolean, unlike the Integer variants of type 1 used for
			// the colour properties.
			VariantAtom varuant = new VariantAtom(
				TimePropertyList.TimePropertyID4TimeBehavior.TL_TBPID_MotionPathEditRelative.getId(),
				0, Boolean.valueOf(value));
			behavior.getTimeBehavior().addProperty(varuant);
		}
    }
}
