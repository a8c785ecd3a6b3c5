/*
 * Parses ctrlPr by handing its rPr child to a RunPropertiesParser. The parser reports the
 * resulting span properties through apply, which forwards them to the ControlListener. The
 * properties handlers in this package each own one to turn ctrlPr into span properties for their
 * listener.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.elements.RunPropertiesParser;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class ControlPropertiesHandler 
extends ElementHandler 
implements RunPropertiesParser.PropertiesListener 
{
	/**
	 * Held weakly; the listener, usually the owning properties handler, must stay reachable.
	 */
	protected WeakReference<ControlListener> listenerRef;
	protected WeakReference<DocxWriterContext> textContextRef;
	protected RunPropertiesParser runPropertiesHandler;
	
	public ControlPropertiesHandler (ControlListener listener, DocxWriterContext textContext) 
	{
		super ("ctrlPr");
		listenerRef = new WeakReference<ControlListener> (listener);
		textContextRef = new WeakReference<DocxWriterContext> (textContext);
		
		runPropertiesHandler = new RunPropertiesParser (this, textContext);
	}

	@Override
	public void startChildElement (BaseOoxmlHandler parentHandler, String name, Attributes attrs)
			throws OOXMLException 
	{
		// rPr is matched in the namespace registered under id -1, unlike the -9 used by the other
		// handlers here for their children.
		String resolvedName = localName (name, parentHandler.findNamespaceById (-1));
		if (resolvedName.compareTo ("rPr") == 0)
			delegate (runPropertiesHandler, parentHandler, name, attrs);
		else
			assert (false);
	}
	
	@Override
	public void apply(SpanProperties props) {
		// This call passes the span properties up to the owner: for example, from
		// BarPropertiesHandler to the BarListener, where AccentElementHandler stores them in its
		// mathProps.
		listenerRef.get().applySpanProperties (props);
	}

	public interface ControlListener 
	{
		void applySpanProperties (SpanProperties props);
	}
	
}
