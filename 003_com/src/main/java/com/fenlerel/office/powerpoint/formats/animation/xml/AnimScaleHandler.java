/*
 * Handles animScale. The by, from and to point children are divided by 1000 and set as the atom's
 * by, from and to scales. The zoomContents attribute is written to the same ScaleBehaviorAtom.
 * Each callback fetches the current behavior when it fires, so a callback only works while
 * animHost's current behavior has a ScaleBehaviorAtom.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.shape.values.PointHandler;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;
import com.fenlerel.util.Pair2;

import org.apache.poi.hslf.record.ScaleBehaviorAtom;
import org.xml.sax.Attributes;

/*
 * <animScale>
 */
public class AnimScaleHandler extends AnimBaseHandler {
    public AnimScaleHandler(final TimingParser animHost) {
        super("animScale", animHost);
        
        // Both coordinates are divided by 1000 as floats. For example, a point of (150000, 50000)
        // becomes (150.0, 50.0), and 100000 becomes 100.0.
        addChildren(
        	new ElementRule(-1, "by", new PointHandler(new PointHandler.Callback() {
        		@Override
        		public void onPoint(int x, int y) {
        			((ScaleBehaviorAtom)animHost.getCurrentBehavior().getBehaviorAtom()).setByScale(new Pair2<Float, Float>(x / 1000f, y / 1000f));
        		}
        	})),
        	new ElementRule(-1, "from", new PointHandler(new PointHandler.Callback() {
        		@Override
        		public void onPoint(int x, int y) {
        			((ScaleBehaviorAtom)animHost.getCurrentBehavior().getBehaviorAtom()).setFromScale(new Pair2<Float, Float>(x / 1000f, y / 1000f));
        		}
        	})),
        	new ElementRule(-1, "to", new PointHandler(new PointHandler.Callback() {
        		@Override
        		public void onPoint(int x, int y) {
        			((ScaleBehaviorAtom)animHost.getCurrentBehavior().getBehaviorAtom()).setToScale(new Pair2<Float, Float>(x / 1000f, y / 1000f));
        		}
        	}))
        );
    }

    @Override
    public void open(String uri, Attributes atts, BaseOoxmlHandler parser) throws OOXMLException {
        super.open(uri, atts, parser);
        
		String s = atts.getValue("zoomContents");

		if(s != null) {
			// Boolean.parseBoolean gives true only for "true" in any letter case. So "1" or "on"
			// gives false, and false is still written to setOriginAbsolute.
			boolean zoom = Boolean.parseBoolean(s);
			((ScaleBehaviorAtom)animHost.getCurrentBehavior().getBehaviorAtom()).setOriginAbsolute(zoom);
		}
    }
}
