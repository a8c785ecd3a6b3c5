/*
 * Parses boxPr. ctrlPr span properties are forwarded to the BoxListener. opEmu, noBreak, diff, brk
 * and aln are each read by an AttrHandler, and setAttribute ends their path. Only span properties
 * reach the listener.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class BoxPropertiesHandler 
extends ElementHandler
implements 	AttrHandler.AttrSink, 
			ControlPropertiesHandler.ControlListener 
{
	/**
	 * Held weakly; the owning BoxHandler must stay reachable while parsing.
	 */
	protected WeakReference<BoxListener> boxListenerRef;
	protected WeakReference<DocxWriterContext> textContextRef;
	protected ControlPropertiesHandler ctrlPrHandler;
	protected AttrHandler opEmuHandler;
	protected AttrHandler noBreakHandler;
	protected AttrHandler differentialHandler;
	protected AttrHandler breakHandler;
	protected AttrHandler alignHandler;
	
	
	public BoxPropertiesHandler (BoxListener boxListener, DocxWriterContext textContext) 
	{
		super ("boxPr");
		
		boxListenerRef = new WeakReference<BoxListener> (boxListener);
		textContextRef = new WeakReference<DocxWriterContext> (textContext);
		
		ctrlPrHandler = new ControlPropertiesHandler (this, textContext);
		
		opEmuHandler = new AttrHandler ("opEmu", -9, "val", this);
		noBreakHandler = new AttrHandler ("noBreak", -9, "val", this);
		differentialHandler = new AttrHandler ("diff", -9, "val", this);
		// brk is read from its alnAt attribute, while the other four read val.
		breakHandler = new AttrHandler ("brk", -9, "alnAt", this);
		alignHandler = new AttrHandler ("aln", -9, "val", this);
	}

	@Override
	public void startChildElement (BaseOoxmlHandler parentHandler, String name, Attributes attrs)
			throws OOXMLException 
	{
		// Each recognised name goes to its own handler in namespace id -9; an unlisted child fails
		// an assertion when enabled.
		String resolvedName = localName (name, parentHandler.findNamespaceById (-9));
		if (resolvedName.compareTo ("opEmu") == 0)
			delegate (opEmuHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("noBreak") == 0)
			delegate (noBreakHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("diff") == 0)
			delegate (differentialHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("brk") == 0)
			delegate (breakHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("aln") == 0)
			delegate (alignHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("ctrlPr") == 0)
			delegate (ctrlPrHandler, parentHandler, name, attrs);
		else
			assert (false);
	}
	
	@Override
	public void applySpanProperties(SpanProperties props) 
	{
		boxListenerRef.get().applySpanProperties (props);
	}
	
	/**
	 * Only guards the name: any of the five known names returns with no effect, and any other name
	 * fails an assertion when enabled.
	 */
	@Override
	public void setAttribute(String localName, String value) 
	{
		// opEmu, noBreak, diff, brk and aln are accepted but not applied
		if (localName.compareTo ("opEmu") != 0 && localName.compareTo ("noBreak") != 0
				&& localName.compareTo ("diff") != 0 && localName.compareTo ("brk") != 0
				&& localName.compareTo ("aln") != 0)
			assert (false);	
	}	
	
	/**
	 * Span properties are the only callback, because no other boxPr child reaches the listener.
	 */
	public interface BoxListener 		
	{
		void applySpanProperties (SpanProperties props);
	}

	
}
