/*
 * Reads the attributes of a "shd" element during open and reports the results to a ShadingSink.
 * themeFill or fill produce a fill color, "color" produces a color, and "val" is matched against a
 * pattern-name table. Colors are resolved through ColorAttributes against the BoxHost. The pattern
 * table is static and shared by all instances, and it is rebuilt lazily when it is null.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.word.convert.docx.handlers.ColorAttributes;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class ShadingParser extends com.fenlerel.office.OOXML.ElementHandler
{
	public interface ShadingSink
	{
		void setColor4(ColorProperty property);
		void setThemeFill(ColorProperty property);
		void setPattern(IntProperty property);
	}
	
	/**
	 * Held weakly; when the sink is no longer reachable, open ignores every attribute.
	 */
	protected WeakReference<ShadingSink> listenerRef;
	protected WeakReference<BoxHost> hostRef;
	
	public ShadingParser(ShadingSink listener, BoxHost host)
    {
    	super("shd");
    	
    	this.hostRef = new WeakReference<BoxHost>(host);
    	
    	this.listenerRef = new WeakReference<ShadingSink>(listener);
    	
    	// The pattern table is static and shared by all instances. It is built on first use
    	// and rebuilt on the next use after resetPatterns.
    	buildPatterns();
    }

    /**
     * Fills the table only while it is null, so repeated calls cost only the null check.
     */
    private static void buildPatterns()
    {
    	if (shadingPatterns == null)
    	{
    		shadingPatterns = new HashMap<String, Integer>();
    		
    		shadingPatterns.put("nil", 0);
    		shadingPatterns.put("clear", 1);
    		shadingPatterns.put("solid", 2);
    		shadingPatterns.put("horzStripe", 3);
    		shadingPatterns.put("vertStripe", 4);
    		shadingPatterns.put("reverseDiagStripe", 5);
    		shadingPatterns.put("diagStripe", 6);
    		shadingPatterns.put("horzCross", 7);
    		shadingPatterns.put("diagCross", 8);
    		shadingPatterns.put("thinHorzStripe", 9);
    		shadingPatterns.put("thinVertStripe", 10);
    		shadingPatterns.put("thinReverseDiagStripe", 11);
    		shadingPatterns.put("thinDiagStripe", 12);
    		shadingPatterns.put("thinHorzCross", 13);
    		shadingPatterns.put("thinDiagCross", 14);
    		shadingPatterns.put("pct5", 15);
    		shadingPatterns.put("pct10", 16);
    		shadingPatterns.put("pct12", 17);
    		shadingPatterns.put("pct15", 18);
    		shadingPatterns.put("pct20", 19);
    		shadingPatterns.put("pct25", 20);
    		shadingPatterns.put("pct30", 21);
    		shadingPatterns.put("pct35", 22);
    		shadingPatterns.put("pct37", 23);
    		shadingPatterns.put("pct40", 24);
    		shadingPatterns.put("pct45", 25);
    		shadingPatterns.put("pct50", 26);
    		shadingPatterns.put("pct55", 27);
    		shadingPatterns.put("pct60", 28);
    		shadingPatterns.put("pct62", 29);
    		shadingPatterns.put("pct65", 30);
    		shadingPatterns.put("pct70", 31);
    		shadingPatterns.put("pct75", 32);
    		shadingPatterns.put("pct80", 33);
    		shadingPatterns.put("pct85", 34);
    		shadingPatterns.put("pct87", 35);
    		shadingPatterns.put("pct90", 36);
    		shadingPatterns.put("pct95", 37);
    	}
    }

    /**
     * Null until the first build and again after resetPatterns.
     */
    static HashMap<String, Integer> shadingPatterns = null;
	
    /**
     * The next constructor call, or the next "val" lookup in open, rebuilds the table.
     */
    public static void resetPatterns()
    {
    	shadingPatterns = null;
    }
    
	public void open(String name, Attributes atts, BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.open(name, atts, handler);
		
		if (this.listenerRef.get() != null)
		{
			String s;
			String prefix = handler.findNamespaceById(-1).getPrefix();

			String themeFill = atts.getValue(prefix + "themeFill");
			String tmpFill = atts.getValue(prefix + "fill");
			// The fill is reported when either themeFill or fill is present; tint and shade are
			// passed along as read and may be null.
			if (themeFill != null || tmpFill != null) //themeFill
			{
				ColorProperty themeFillProps = ColorAttributes.resolveColor(themeFill, atts.getValue(prefix + "themeFillTint"), atts.getValue(prefix + "themeFillShade"), tmpFill, this.hostRef.get());
				this.listenerRef.get().setThemeFill(themeFillProps);
			}

			// readColor is given the attribute name "color", and the sink is called only when it
			// returns a non-null color.
			ColorProperty colorProps = ColorAttributes.readColor(atts, handler, "color", this.hostRef.get());
			if (colorProps != null)
			{
				this.listenerRef.get().setColor4(colorProps);
			}

			
			if ((s = atts.getValue(prefix + "val")) != null) 
			{
				// The table is rebuilt here because resetPatterns may have cleared it after this
				// instance was constructed.
				buildPatterns();
				Integer tmp = shadingPatterns.get(s);
				// Unknown pattern names report nothing; for example, "pct25" reports 20 and
				// "pct33" reports no pattern.
				if (tmp != null)
				{
					this.listenerRef.get().setPattern(IntProperty.valueOf(tmp));
				}
			}
		}
	}
}
