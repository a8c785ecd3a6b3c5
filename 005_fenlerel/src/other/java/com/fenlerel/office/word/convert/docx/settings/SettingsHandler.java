/*
 * Reads the settings element of a DOCX package, copies selected values into the DocxContext and
 * rebuilds the element's markup as text, leaving some elements out. startElement starts a fresh
 * buffer with the root start tag. beginElement records the color scheme mapping and several
 * boolean flags, then appends the child's start tag unless that child is skipped. endElement
 * closes tags, and when the root ends it stores the buffer as string property 610. The fields
 * currentElement, elementOpen, inFootnotePr and inEndnotePr carry state between these calls and
 * decide which tags are written.
 */
package com.fenlerel.office.word.convert.docx.settings;

import com.fenlerel.office.OOXML.ParseContext;
import com.fenlerel.office.OOXML.XmlElementHandler;
import com.fenlerel.office.OOXML.drawing.xml.XmlParseContext;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class SettingsHandler extends XmlElementHandler
{

	/**
	 * Held weakly, so this handler does not keep the context reachable; each use calls get() on
	 * it.
	 */
	protected WeakReference<DocxContext> documentRef;

	/**
	 * Name of the last tag written to the buffer, or an empty string once a tag has been closed;
	 * beginElement uses it to decide whether the previous start tag still needs its '>'.
	 */
	protected String currentElement;
	
	/**
	 * Set true by every beginElement and set false only after trackRevisions, so that element's
	 * tags are skipped; endElement then resets it instead of writing a close tag.
	 */
	protected boolean elementOpen;
	
	/**
	 * While this flag or inEndnotePr is set, no tags are written, so the whole footnotePr subtree
	 * is left out of the stored markup.
	 */
	protected boolean inFootnotePr;
	
	protected boolean inEndnotePr;
	
	protected StringBuilder elementBuffer;
	
	/**
	 * Translates color names used in settings into theme slot names, e.g. light1 to lt1 and
	 * followedHyperlink to folHlink; a name not listed here maps to null.
	 */
	protected HashMap<String, String> themeColorMap;

	public SettingsHandler(DocxContext context)
	{
		super("settings");
		assert (context != null);
		this.documentRef = new WeakReference<DocxContext>(context);
		this.themeColorMap = new HashMap<String, String>();
		this.themeColorMap.put("light1", "lt1");
		this.themeColorMap.put("dark1", "dk1");
		this.themeColorMap.put("light2", "lt2");
		this.themeColorMap.put("dark2", "dk2");
		this.themeColorMap.put("accent1", "accent1");
		this.themeColorMap.put("accent2", "accent2");
		this.themeColorMap.put("accent3", "accent3");
		this.themeColorMap.put("accent4", "accent4");
		this.themeColorMap.put("accent5", "accent5");
		this.themeColorMap.put("accent6", "accent6");
		this.themeColorMap.put("hyperlink", "hlink");
		this.themeColorMap.put("followedHyperlink", "folHlink");
		
	}

	@Override
	public void startElement(String elementName, Attributes elementAtts, ParseContext context)
	{
		super.startElement(elementName, elementAtts, context);
		this.currentElement = elementName;
		// Replacing the buffer drops any markup collected before. The start tag is left without
		// '>' so that the first child can add it.
		elementBuffer = new StringBuilder();
		
		elementBuffer.append("<" + elementName + attributesToString(elementAtts));
	}

	public void endElement(ParseContext context, String elementName)
	{
		String localElementName = getLocalName(elementName, context);

		// Compares the local name, so the root is recognised under any prefix.
		if (localElementName.compareTo(rootName) == 0)
		{
			// The root element is closed: store the collected settings markup
			StringProperty prop = new StringProperty(elementBuffer.toString());
			documentRef.get().setProperty(610, prop);
		}
		else 
		{
			// footnotePr and endnotePr end by only clearing their flag; their start tags were
			// never written, so nothing is closed.
			if (localElementName.compareTo("footnotePr") == 0)
			{
				inFootnotePr = false;
			}
			else if (localElementName.compareTo("endnotePr") == 0)
			{
				inEndnotePr = false;
			}
			else if (!elementOpen || inFootnotePr || inEndnotePr)
			{
				// Reached at the end of a skipped element or of any element inside footnotePr or
				// endnotePr: no close tag is written, and elementOpen is restored for the next
				// sibling.
				elementOpen = true;
			}
			else 
			{
				if (currentElement == elementName)
				{
					elementBuffer.append("/>");
				}
				else	  
				{
					elementBuffer.append("</" + elementName + ">");
				}
				// Clearing currentElement lets the next sibling's start tag go out without a
				// leading '>', since this tag is already complete.
				currentElement = "";
			}
		}
	}

	public void beginElement(ParseContext context, String elementName, Attributes elementAtts)
	{
		elementOpen = true;
		String localElementName = getLocalName(elementName, context);

		// compat gets no settings handling, but its tags are still written to the buffer.
		if (localElementName.compareTo("compat") == 0)
		{

		}
		else
		{
			// Without an XmlParseContext, none of the settings below are read and footnotePr and
			// endnotePr are not flagged, so their markup stays in the buffer.
			XmlParseContext documentSettings = this.documentRef.get().getXmlParseContext();
			if (documentSettings != null)
			{
				if (localElementName.compareTo("clrSchemeMapping") == 0)
				{
					// Worked case: bg1="light1" looks up lt1 and stores bg1 to lt1, while a value
					// missing from themeColorMap adds no entry for that key.
					HashMap<String, String> colorSchemeMap = new HashMap<String, String>();
					String bg1 = getAttributeValue(elementAtts, "bg1", context);
					if (null != bg1)
					{
						bg1 = this.themeColorMap.get(bg1);
						if (bg1 != null)
						{
							colorSchemeMap.put("bg1", bg1);
						}
					}
					String t1 = getAttributeValue(elementAtts, "t1", context);
					if (null != t1)
					{
						t1 = this.themeColorMap.get(t1);
						if (t1 != null)
						{
							colorSchemeMap.put("t1", t1);
						}
					}
					String bg2 = getAttributeValue(elementAtts, "bg2", context);
					if (null != bg2)
					{
						bg2 = this.themeColorMap.get(bg2);
						if (bg2 != null)
						{
							colorSchemeMap.put("bg2", bg2);
						}
					}
					String t2 = getAttributeValue(elementAtts, "t2", context);
					if (null != t2)
					{
						t2 = this.themeColorMap.get(t2);
						if (t2 != null)
						{
							colorSchemeMap.put("t2", t2);
						}
					}
					String accent1 = getAttributeValue(elementAtts, "accent1", context);
					if (null != accent1)
					{
						accent1 = this.themeColorMap.get(accent1);
						if (accent1 != null)
						{
							colorSchemeMap.put("accent1", accent1);
						}
					}
					String accent2 = getAttributeValue(elementAtts, "accent2", context);
					if (null != accent2)
					{
						accent2 = this.themeColorMap.get(accent2);
						if (accent2 != null)
						{
							colorSchemeMap.put("accent2", accent2);
						}
					}
					String accent3 = getAttributeValue(elementAtts, "accent3", context);
					if (null != accent3)
					{
						accent3 = this.themeColorMap.get(accent3);
						if (accent3 != null)
						{
							colorSchemeMap.put("accent3", accent3);
						}
					}
					String accent4 = getAttributeValue(elementAtts, "accent4", context);
					if (null != accent4)
					{
						accent4 = this.themeColorMap.get(accent4);
						if (accent4 != null)
						{
							colorSchemeMap.put("accent4", accent4);
						}
					}
					String accent5 = getAttributeValue(elementAtts, "accent5", context);
					if (null != accent5)
					{
						accent5 = this.themeColorMap.get(accent5);
						if (accent5 != null)
						{
							colorSchemeMap.put("accent5", accent5);
						}
					}
					String accent6 = getAttributeValue(elementAtts, "accent6", context);
					if (null != accent6)
					{
						accent6 = this.themeColorMap.get(accent6);
						if (accent6 != null)
						{
							colorSchemeMap.put("accent6", accent6);
						}
					}
					String hyperlink = getAttributeValue(elementAtts, "hyperlink", context);
					if (null != hyperlink)
					{
						hyperlink = this.themeColorMap.get(hyperlink);
						if (hyperlink != null)
						{
							colorSchemeMap.put("hyperlink", hyperlink);
						}
					}
					String followed_hyperlink = getAttributeValue(elementAtts, "followedHyperlink", context);
					if (null != followed_hyperlink)
					{
						followed_hyperlink = this.themeColorMap.get(followed_hyperlink);
						if (followed_hyperlink != null)
						{
							colorSchemeMap.put("followedHyperlink", followed_hyperlink);
						}
					}
					// These four keys are added whatever the attributes say, pairing the
					// background and text names with fixed light and dark slots.
					colorSchemeMap.put("background1", "lt1");
					colorSchemeMap.put("background2", "lt2");
					colorSchemeMap.put("text1", "dk1");
					colorSchemeMap.put("text2", "dk2");
					documentSettings.setColorMapping(colorSchemeMap);
				}
				else if (localElementName.compareTo("evenAndOddHeaders") == 0)
				{
					setBooleanProperty(elementAtts, context, 604);
				}
				else if (localElementName.compareTo("trackRevisions") == 0)
				{
					setBooleanProperty(elementAtts, context, 607);
					// The value is kept only as property 607; unlike the other flags here,
					// trackRevisions is also left out of the buffer.
					elementOpen=false;
				}
				else if (localElementName.compareTo("doNotTrackFormatting") == 0)
				{
					setBooleanProperty(elementAtts, context, 608);
				}
				else if (localElementName.compareTo("doNotTrackMoves") == 0)
				{
					setBooleanProperty(elementAtts, context, 609);
				}
				else if (localElementName.compareTo("footnotePr") == 0)
				{
					inFootnotePr = true;
				}
				else if (localElementName.compareTo("endnotePr") == 0)
				{
					inEndnotePr = true;
				}
			}
		}
		
		if (!elementOpen || inFootnotePr || inEndnotePr)
		{
			
		}
		else 
		{
			if (currentElement == "")
			{
				elementBuffer.append("<" + elementName + attributesToString(elementAtts));
			}
			else
			{
				// The previous start tag is still open, so it gets its '>' first; e.g. after
				// <w:settings the first child writes ><w:zoom.
				elementBuffer.append("><" + elementName + attributesToString(elementAtts));
			}
			currentElement = elementName;
		}
	}
	
	/**
	 * Each attribute becomes a space plus name="value", so an element without attributes adds an
	 * empty string.
	 */
	private String attributesToString(Attributes elementAtts)
	{
		StringBuilder builder = new StringBuilder("");
		int length = elementAtts.getLength();
		for(int index = 0; index < length; index++)
		{
			// Escapes &, < and " so the value fits inside a double-quoted attribute; a"b becomes
			// a&quot;b. Only the local attribute name is written, so prefixes are dropped.
			String value = elementAtts.getValue(index).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
			builder.append(" " + elementAtts.getLocalName(index) + "=\"" + value + "\"");
		}
		return builder.toString();
	}
	
	/**
	 * Stores the val attribute as a boolean under the given property id; an element with no val,
	 * such as <w:evenAndOddHeaders/>, counts as true.
	 */
	private void setBooleanProperty(Attributes elementAtts, ParseContext context, int id)
	{
		String toggle = getAttributeValue(elementAtts, "val", context);

		boolean value = true;
		if(null != toggle)
		{
			value = com.fenlerel.office.OOXML.util.ValueParser.parseBoolean(toggle);
		}

		BooleanProperty prop = BooleanProperty.valueOf(value);
		this.documentRef.get().setProperty(id, prop);
	}

}
