/*
 * Reads the charSpace, linePitch and type attributes of a docGrid element when it opens, and sends
 * each recognised value to a DocGridListener. The listener is held only weakly, so whoever builds
 * this handler must keep its own strong reference to it while elements are parsed.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.convert.docx.util.NumberParser;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class DocGridHandler extends ElementHandler
{
	/**
	 * Receives the grid values; for each opened element, every setter is called at most once, and
	 * only for an attribute that is present and valid.
	 */
	public interface DocGridListener
	{
		void setCharSpace(int charSpace);
		
		void setLinePitch(int linePitch);
		
		void setType(int type);
	}
	
	public DocGridHandler(DocGridListener listener)
	{
		super("docGrid");
		assert(listener != null);
		listenerRef = new WeakReference<DocGridListener>(listener);
	}
	
	@Override
	public void open(String uri, Attributes attr, BaseOoxmlHandler handler) throws OOXMLException 
	{
		super.open(uri, attr, handler);
		String ln = getAttributeValue(attr, "charSpace", handler);
		if (ln != null)
		{
			// -1 is both the parse-failure default and the "skip" marker, so an attribute that
			// cannot be parsed and one that literally reads -1 both produce no callback.
			int val = NumberParser.parseIntOrDefault(ln, -1);
			if (val != -1)
			{
				listenerRef.get().setCharSpace(val);
			}
		}
		ln = getAttributeValue(attr, "linePitch", handler);
		if (ln != null)
		{
			int val = NumberParser.parseIntOrDefault(ln, -1);
			if (val != -1)
			{
				listenerRef.get().setLinePitch(val);
			}
		}
		ln = getAttributeValue(attr, "type", handler);
		if (ln != null)
		{
			// A type string with no entry in typeNames is ignored rather than rejected.
			Integer valint = typeNames.get(ln);
			if (valint != null)
			{
				listenerRef.get().setType(valint);
			}
		}
	}		
		
	
	protected WeakReference<DocGridListener> listenerRef;
	
	// Maps docGrid type attribute values to their type indices
	protected static HashMap<String, Integer> typeNames;
	/**
	 * Each docGridTypes entry maps to its own array index, so setType receives the position of the
	 * matched name in that array; the order of the put calls makes no difference.
	 */
	static
	{
		typeNames = new HashMap<String, Integer>();
		typeNames.put(DocxTagNames.docGridTypes[0], 0);
		typeNames.put(DocxTagNames.docGridTypes[2], 2);
		typeNames.put(DocxTagNames.docGridTypes[1], 1);
		typeNames.put(DocxTagNames.docGridTypes[3], 3);
	}
}
