/*
 * Handles a slide's transition element. open builds a new transition record from the advClick,
 * advTm and spd attributes, passes it to b on the current slide's timing record, and then lets the
 * base class dispatch the children. Every child, whatever its name, goes to one
 * TransitionTypeHandler, which picks the transition effect from that child's element name.
 */
package com.fenlerel.office.powerpoint.formats.slide.background;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;
import com.fenlerel.office.powerpoint.formats.presentation.PresentationChildElement;

import org.apache.poi.hslf.record.bn;
import org.apache.poi.hslf.record.bt;
import org.xml.sax.Attributes;

public class TransitionHandler extends SequentialElementHandler
{
	public TransitionHandler()
	{
		super("transition");
		this.rules = new ElementRule[]
				{new PresentationChildElement(null, new TransitionTypeHandler())
				{
					@Override
					public boolean matches(String s,
							BaseOoxmlHandler baseOoxmlHandler, ParseState[] parseStates)
					{
						// Has a null name and always returns true, storing the rule's handler in
						// the first parse-state slot so that any child element goes to
						// TransitionTypeHandler.
						parseStates[0] = handler;
						return true;
					}
				}};
	}
	
	private void applyTransitionAttributes(bn slideshowTransition,
			String advClickStr, String advTmStr, String spdStr)
	{
		// Only the exact string 0 passes false. A missing attribute or any other value passes
		// true.
		if ("0".equals(advClickStr))
		{
			slideshowTransition.fb(false);
		}
		else
		{
			slideshowTransition.fb(true);
		}

		if (advTmStr != null)
		{
			// Integer.parseInt throws NumberFormatException for a non-numeric value. fc(true) is
			// called only when the attribute is present.
			slideshowTransition.zO(Integer.parseInt(advTmStr));
			slideshowTransition.fc(true);
		}

		if ("slow".equals(spdStr))
		{
			slideshowTransition.zR(0);
		}
		else if ("med".equals(spdStr))
		{
			slideshowTransition.zR(1);
		}
		else
		{
			// default to "fast" if no specified or unknown.
			slideshowTransition.zR(2);
		}
	}

	@Override
	public void open(String namespaceURI, Attributes atts,
			BaseOoxmlHandler parseOwner) throws OOXMLException
	{
		// get Transition record for current slide.
		bt timing = (bt)((SlideShowContext)parseOwner.getOwner()).getCurrentSlide().aJZ();

		String advClickStr = atts.getValue("advClick");
		String advTmStr = atts.getValue("advTm");
		String spdStr = atts.getValue("spd");

		bn slideshowTransition = new bn();
		applyTransitionAttributes(slideshowTransition, advClickStr, advTmStr, spdStr);

		timing.b(slideshowTransition);

		super.open(namespaceURI, atts, parseOwner);
	}
	
}
