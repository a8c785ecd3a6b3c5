/*
 * Parses accPr, the properties block of an accent. A ctrlPr child yields span properties and a chr
 * child yields the accent character, and both are forwarded to the AccentListener. The character
 * is read by an AttrHandler, which calls back setAttribute with the element's local name and its
 * val value.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class AccentPropertiesHandler 
extends ElementHandler
implements 	AttrHandler.AttrSink,
			ControlPropertiesHandler.ControlListener 
{
	protected ControlPropertiesHandler ctrlPrHandler;
	protected AttrHandler chrHandler;
	/**
	 * Held weakly; the caller must keep the listener reachable while parsing, or get() returns
	 * null.
	 */
	protected WeakReference<AccentListener> accentListenerRef;
	protected WeakReference<DocxWriterContext> textContextRef;
	
	public AccentPropertiesHandler (AccentListener accentListener, DocxWriterContext textContext)
	{
		super ("accPr");
		
		accentListenerRef = new WeakReference<AccentListener> (accentListener);
		textContextRef = new WeakReference<DocxWriterContext> (textContext);
		
		ctrlPrHandler = new ControlPropertiesHandler (this, textContext);
		// Reads chr's val attribute in namespace id -9 and passes it to setAttribute under the
		// local name chr.
		chrHandler = new AttrHandler ("chr", -9, "val", this);

	}

	@Override
	public void startChildElement (BaseOoxmlHandler parentHandler, String name, Attributes attrs)
			throws OOXMLException 
	{
		String resolvedName = localName (name, parentHandler.findNamespaceById (-9));
		if (resolvedName.compareTo ("ctrlPr") == 0)
			delegate (ctrlPrHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("chr") == 0)
			delegate (chrHandler, parentHandler, name, attrs);
		else
			assert (false);
	}

	@Override
	public void applySpanProperties(SpanProperties props) {
		accentListenerRef.get().applySpanProperties (props);
	}
	
	@Override
	public void setAttribute(String localName, String value) 
	{
		if (localName.compareTo ("chr") == 0)
		{
			// Only a one-char string is accepted, and its char is widened to int for setCharacter.
			// Null, empty or longer values set nothing and fail an assertion when enabled. A
			// character outside the Basic Multilingual Plane takes two chars, so it is rejected.
			if (null != value && value.length () == 1)
			{
				char valueChar = value.toCharArray ()[0];
				accentListenerRef.get().setCharacter (valueChar);
			}
			else
				assert (false);
		}
		else
			assert (false);	
	}

	public interface AccentListener 
	{
		void applySpanProperties (SpanProperties props);
		void setCharacter (int accentChar);
	}
}
