/*
 * Handles animEffect. The transition and filter attributes are written onto the current behavior,
 * cast to ct, and its atom, cast to cs. A progress child is handled by AnimValueHandler, and its
 * float value reaches the same behavior through a callback.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.record.cs;
import org.apache.poi.hslf.record.ct;
import org.apache.poi.hslf.record.VariantAtom;
import org.xml.sax.Attributes;

/*
 * <animEffect>
 */
public class AnimEffectHandler extends AnimBaseHandler {
	public AnimEffectHandler(TimingParser animHost) {
		super("animEffect", animHost);

		// Only onFloat is overridden, so a progress holding intVal, strVal, boolVal or clrVal
		// falls to the empty defaults in ValueCallback and is dropped.
		addChildren(
		    new ElementRule(-1, "progress", new AnimValueHandler("progress", 
			    new AnimValueHandler.ValueCallback() {
				    @Override
				    public void onFloat(float value) {
					    // The float is boxed into VariantAtom(2, 2, value) and passed to j.
					    VariantAtom varuant = new VariantAtom(
						    2, 2, Float.valueOf(value));
					    ((ct)animHost
						    .getCurrentBehavior()).j(varuant);
				    }
			    })));
	}

	@Override
	public void open(String uri, Attributes atts, BaseOoxmlHandler parser)
	    throws OOXMLException
	{
		super.open(uri, atts, parser);

		ct behavior = (ct)this.animHost
		    .getCurrentBehavior();
		
		String transition = atts.getValue("transition");
		if(transition != null) {
			// Al receives 1 for "out" and 0 for any other value that is present. If the attribute
			// is absent, Al is not called.
			if("out".equals(transition)) {
				((cs)behavior.getBehaviorAtom()).Al(1);
			}
			else {
				((cs)behavior.getBehaviorAtom()).Al(0);
			}
		}
		
		String filter = atts.getValue("filter");
		if(filter != null) {
			// only the first entry of the filter list is kept
			String[] values = filter.split(";");
			// A filter with no ";" is kept whole. For example, "wipe(down);fade" keeps
			// "wipe(down)".
			filter = values[0];
			
			VariantAtom varuant = new VariantAtom(1, 3, filter);
			behavior.k(varuant);
		}
	}
}
