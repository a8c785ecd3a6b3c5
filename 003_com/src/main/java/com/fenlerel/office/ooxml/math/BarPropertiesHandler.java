/*
 * Parses barPr. ctrlPr becomes span properties and pos becomes a top or bottom flag, and both are
 * forwarded to the BarListener. The position arrives when an AttrHandler calls setAttribute with
 * the pos element's val attribute.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class BarPropertiesHandler 
extends ElementHandler
implements 	AttrHandler.AttrSink, 
			ControlPropertiesHandler.ControlListener 
{
	/**
	 * Held weakly; the listener, such as an AccentElementHandler, must stay reachable for the
	 * parse.
	 */
	protected WeakReference<BarListener> barListenerRef;
	protected WeakReference<DocxWriterContext> textContextRef;
	protected ControlPropertiesHandler ctrlPrHandler;
	protected AttrHandler posHandler;
	
	
	public BarPropertiesHandler (BarListener barListener, DocxWriterContext textContext) 
	{
		super ("barPr");
		
		barListenerRef = new WeakReference<BarListener> (barListener);		
		textContextRef = new WeakReference<DocxWriterContext> (textContext);
		
		ctrlPrHandler = new ControlPropertiesHandler (this, textContext);
		posHandler = new AttrHandler ("pos", -9, "val", this);
	}

	@Override
	public void startChildElement (BaseOoxmlHandler parentHandler, String name, Attributes attrs)
			throws OOXMLException 
	{
		// Only ctrlPr and pos are recognised; other children fail an assertion when enabled.
		String resolvedName = localName (name, parentHandler.findNamespaceById (-9));
		if (resolvedName.compareTo ("ctrlPr") == 0)
			delegate (ctrlPrHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("pos") == 0)
			delegate (posHandler, parentHandler, name, attrs);
		else
			assert (false);
	}

	@Override
	public void applySpanProperties(SpanProperties props) {
		barListenerRef.get().applySpanProperties (props);
	}

	@Override
	public void setAttribute(String localName, String value) 
	{
		if (localName.compareTo ("pos") == 0)
		{
			// A null value sets nothing on the listener.
			if (null != value)
			{
				// Matching ignores case and surrounding whitespace: " TOP " gives setTop(true),
				// and "Bot" gives setTop(false).
				if (value.toLowerCase ().trim ().compareTo ("top") == 0)
					barListenerRef.get().setTop (true);
				else if (value.toLowerCase ().trim ().compareTo ("bot") == 0)
					barListenerRef.get().setTop (false);
				else
				{
					// Any other value still sets bottom before the assertion, so with assertions
					// disabled an unknown position acts like bot.
					barListenerRef.get().setTop (false);
					assert (false);
				}
			}
			else
				assert (false);
		}
		else
			assert (false);		
	}

	/**
	 * Implemented by the element handler that owns this properties handler; it receives both the
	 * span properties and the position.
	 */
	public interface BarListener 		
	{
		void applySpanProperties (SpanProperties props);
		void setTop (boolean top);
	}
}
