/*
 * Sets the effect of a slide transition from the name of a child of the transition element. open
 * reads the element's local name and its dir, orient, thruBlk and spokes attributes.
 * applyTransitionType then calls zQ with a number chosen by that name and zP with one chosen by
 * the attributes, on the record returned by aNw() of the current slide's timing record. Element
 * names it does not list, sndAc and extLst among them, leave the record untouched.
 */
package com.fenlerel.office.powerpoint.formats.slide.background;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;
import com.fenlerel.office.powerpoint.formats.shapes.TimingTags;

import org.apache.poi.hslf.record.bn;
import org.apache.poi.hslf.record.bt;
import org.xml.sax.Attributes;

public class TransitionTypeHandler extends SequentialElementHandler
{
	public TransitionTypeHandler()
	{
		super(null);
		// With an empty rule array, no child element matches a rule here.
		this.rules = new ElementRule[0];
	}
	
	@Override
	public void open(String namespaceURI, Attributes atts,
			BaseOoxmlHandler parseOwner) throws OOXMLException
	{
		// get Transition record for current slide.
		bt timing = (bt)((SlideShowContext)parseOwner.getOwner()).getCurrentSlide().aJZ();

		// The kind of transition comes from the element's own name, not from an attribute.
		String localName = getLocalName(namespaceURI, parseOwner);
		
		String dirStr = atts.getValue("dir");
		String orientStr = atts.getValue("orient");
		String thruBlkStr = atts.getValue("thruBlk");
		String spokesStr = atts.getValue("spokes");
		
		applyTransitionType(timing.aNw(), localName, dirStr,orientStr,thruBlkStr,spokesStr);
		
	    super.open(namespaceURI, atts, parseOwner);
	}
	
	public void applyDirection(bn slideshowTransition, String dir)
	{
		// Stops at the first entry of TimingTags.DIRECTIONS equal to dir and passes that index to
		// zP. For example, if dir equals the entry at index 2, the call is zP(2).
		for (int i = 0; i < TimingTags.DIRECTIONS.length; i++)
		{
			if (TimingTags.DIRECTIONS[i].equals(dir))
			{
				slideshowTransition.zP(i);
				return;
			}
		}
		// unknown direction falls back to the first one.
		slideshowTransition.zP(0);
	}
	
	public void applyTransitionType(bn slideshowTransition, String type,
			String dir, String orient, String thruBlk, String spokes)
	{
		// Each branch pairs a fixed zQ value with a zP value. Where direction strings are tested
		// inline, a missing or unknown value gets the branch's own fallback. For example, blinds
		// with no dir gives zP(1), the same as horz, while checker with no dir gives zP(0).
		if ("blinds".equals(type))
		{
			slideshowTransition.zQ(2);
			if ("horz".equals(dir))
			{
				slideshowTransition.zP(1);
			}
			else if ("vert".equals(dir))
			{
				slideshowTransition.zP(0);
			}
			else
			{
				slideshowTransition.zP(1);
			}
		}
		else if ("checker".equals(type))
		{
			slideshowTransition.zQ(3);

			if ("horz".equals(dir))
			{
				slideshowTransition.zP(0);
			}
			else if ("vert".equals(dir))
			{
				slideshowTransition.zP(1);
			}
			else
			{
				slideshowTransition.zP(0);
			}
		}
		else if ("circle".equals(type))
		{
			slideshowTransition.zQ(27);
			slideshowTransition.zP(0);
		}
		else if ("comb".equals(type))
		{
			slideshowTransition.zQ(21);

			if ("horz".equals(dir))
			{
				slideshowTransition.zP(0);
			}
			else if ("vert".equals(dir))
			{
				slideshowTransition.zP(1);
			}
			else
			{
				slideshowTransition.zP(0);
			}
		}
		else if ("cover".equals(type))
		{
			slideshowTransition.zQ(4);
			applyDirection(slideshowTransition, dir);
		}
		else if ("cut".equals(type))
		{
			slideshowTransition.zQ(0);
			// Here thruBlk, not dir, picks the zP value: 1 gives 1, and anything else gives 0.
			if ("0".equals(thruBlk))
			{
				slideshowTransition.zP(0);
			}
			else if ("1".equals(thruBlk))
			{
				slideshowTransition.zP(1);
			}
			else
			{
				slideshowTransition.zP(0);
			}
		}
		else if ("diamond".equals(type))
		{
			slideshowTransition.zQ(17);
			slideshowTransition.zP(0);
		}

		else if ("dissolve".equals(type))
		{
			slideshowTransition.zQ(5);
			slideshowTransition.zP(0);
		}
		else if ("fade".equals(type))
		{
			// For fade, thruBlk picks the zQ value instead: 1 gives 6, while 0, a missing value or
			// any other value gives 23. zP is always 0.
			slideshowTransition.zP(0);
			if ("0".equals(thruBlk))
			{
				slideshowTransition.zQ(23);
			}
			else if ("1".equals(thruBlk))
			{
				slideshowTransition.zQ(6);
			}
			else
			{
				slideshowTransition.zQ(23);
			}
		}
		else if ("newsflash".equals(type))
		{
			slideshowTransition.zQ(22);
			slideshowTransition.zP(0);
		}
		else if ("plus".equals(type))
		{
			slideshowTransition.zQ(18);
			slideshowTransition.zP(0);
		}
		else if ("pull".equals(type))
		{
			slideshowTransition.zQ(7);
			applyDirection(slideshowTransition, dir);
		}
		else if ("push".equals(type))
		{
			slideshowTransition.zQ(20);
			applyDirection(slideshowTransition, dir);
		}
		else if ("random".equals(type))
		{
			slideshowTransition.zQ(1);
			slideshowTransition.zP(0);
		}
		else if ("randomBar".equals(type))
		{
			slideshowTransition.zQ(8);

			if ("horz".equals(dir))
			{
				slideshowTransition.zP(0);
			}
			else if ("vert".equals(dir))
			{
				slideshowTransition.zP(1);
			}
			else
			{
				slideshowTransition.zP(0);
			}
		}
		else if ("split".equals(type))
		{
			slideshowTransition.zQ(13);

			// Both orient and dir must match: horz with out gives 0, horz with in gives 1, vert
			// with out gives 2 and vert with in gives 3. Any other pair, including one with only a
			// single attribute given, falls back to 0.
			if ("horz".equals(orient) && "out".equals(dir))
			{
				slideshowTransition.zP(0);
			}
			else if ("horz".equals(orient) && "in".equals(dir))
			{
				slideshowTransition.zP(1);
			}
			else if ("vert".equals(orient) && "out".equals(dir))
			{
				slideshowTransition.zP(2);
			}
			else if ("vert".equals(orient) && "in".equals(dir))
			{
				slideshowTransition.zP(3);
			}
			else
			{
				slideshowTransition.zP(0);
			}
		}
		else if ("strips".equals(type))
		{
			slideshowTransition.zQ(9);
			applyDirection(slideshowTransition, dir);
			// After the lookup, an aNo() result of 0 is replaced by calling zP(4).
			if (slideshowTransition.aNo() == 0)
			{
				slideshowTransition.zP(4);
			}
		}
		else if ("wedge".equals(type))
		{
			slideshowTransition.zQ(19);
			slideshowTransition.zP(0);
		}
		else if ("wheel".equals(type))
		{
			slideshowTransition.zQ(26);
			// Without spokes, zP(4) is used. Otherwise Byte.parseByte needs a decimal value from
			// -128 to 127 and throws NumberFormatException for anything else, such as 200.
			if (spokes == null)
			{
				slideshowTransition.zP(4);
			}
			else
			{
				slideshowTransition.zP(Byte.parseByte(spokes));
			}
		}
		else if ("wipe".equals(type))
		{
			slideshowTransition.zQ(10);
			applyDirection(slideshowTransition, dir);
		}
		else if ("zoom".equals(type))
		{
			slideshowTransition.zQ(11);

			// in gives 1, while out, a missing dir or any other value gives 0.
			if ("in".equals(dir))
			{
				slideshowTransition.zP(1);
			}
			else if ("out".equals(dir))
			{
				slideshowTransition.zP(0);
			}
			else
			{
				slideshowTransition.zP(0);
			}
		}
		else if ("sndAc".equals(type))
		{
			//we don't support sound
		}
		else if ("extLst".equals(type))
		{
			// we don't support extensions
		}
	}
	
}
