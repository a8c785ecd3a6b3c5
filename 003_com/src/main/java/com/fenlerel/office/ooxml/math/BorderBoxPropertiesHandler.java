/*
 * Parses borderBoxPr: eight flag children, each read by its own AttrHandler on the val attribute,
 * plus a ctrlPr child. Each AttrHandler calls setAttribute with the element's local name.
 * setAttribute converts the value with BooleanParser.parseOnOff and calls the matching
 * BorderBoxListener setter. ctrlPr span properties go to the listener's applySpanProperties. No
 * flag state is kept here, so each value reaches the listener as soon as its element is read.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math2.BooleanParser;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class BorderBoxPropertiesHandler 
extends ElementHandler
implements 	AttrHandler.AttrSink, 
			ControlPropertiesHandler.ControlListener 
{
	/**
	 * Held weakly; the owning BorderBoxHandler must stay reachable while this handler parses.
	 */
	protected WeakReference<BorderBoxListener> borderBoxListenerRef;
	protected WeakReference<DocxWriterContext> textContextRef;
	
	protected ControlPropertiesHandler ctrlPrHandler;
	protected AttrHandler hideTopHandler;
	protected AttrHandler hideBottomHandler;
	protected AttrHandler hideLeftHandler;
	protected AttrHandler hideRightHandler;
	
	protected AttrHandler strikeHorizontalHandler;
	protected AttrHandler strikeVerticalHandler;
	
	protected AttrHandler strikeBottomLeftHandler;
	protected AttrHandler strikeTopLeftHandler;
	
	
	public BorderBoxPropertiesHandler(BorderBoxListener borderBoxListener, DocxWriterContext textContext) 
	{
		super ("borderBoxPr");
		
		borderBoxListenerRef = new WeakReference<BorderBoxListener> (borderBoxListener);
		textContextRef = new WeakReference<DocxWriterContext> (textContext);
		
		ctrlPrHandler = new ControlPropertiesHandler (this, textContext);
		
		// Each name here is both the child element the handler answers to and the key it reports
		// to setAttribute, so it must match the strings tested there exactly; the short forms
		// hideBot, strikeH, strikeV, strikeBLTR and strikeTLBR are the ones used.
		hideTopHandler = new AttrHandler ("hideTop", -9, "val", this);
		hideBottomHandler = new AttrHandler ("hideBot", -9, "val", this);
		hideLeftHandler = new AttrHandler ("hideLeft", -9, "val", this);
		hideRightHandler = new AttrHandler ("hideRight", -9, "val", this);
		
		strikeHorizontalHandler = new AttrHandler ("strikeH", -9, "val", this);
		strikeVerticalHandler = new AttrHandler ("strikeV", -9, "val", this);
		
		strikeBottomLeftHandler = new AttrHandler ("strikeBLTR", -9, "val", this);
		strikeTopLeftHandler = new AttrHandler ("strikeTLBR", -9, "val", this);
	}

	@Override
	public void startChildElement (BaseOoxmlHandler parentHandler, String name, Attributes attrs)
			throws OOXMLException 
	{
		// Names are compared in namespace id -9 and are all distinct, so the order of the tests
		// does not matter. An unlisted child fails an assertion when enabled and is otherwise
		// skipped.
		String resolvedName = localName (name, parentHandler.findNamespaceById (-9));
		if (resolvedName.compareTo ("hideTop") == 0)
			delegate (hideTopHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("hideBot") == 0)
			delegate (hideBottomHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("hideLeft") == 0)
			delegate (hideLeftHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("hideRight") == 0)
			delegate (hideRightHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("strikeH") == 0)
			delegate (strikeHorizontalHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("strikeV") == 0)
			delegate (strikeVerticalHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("strikeBLTR") == 0)
			delegate (strikeBottomLeftHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("strikeTLBR") == 0)
			delegate (strikeTopLeftHandler, parentHandler, name, attrs);
		else if (resolvedName.compareTo ("ctrlPr") == 0)
			delegate (ctrlPrHandler, parentHandler, name, attrs);
		else
			assert (false);
	}

	@Override
	public void applySpanProperties(SpanProperties props) {
		// Span properties pass through unchanged to the box listener, which stores them on its
		// element.
		borderBoxListenerRef.get().applySpanProperties (props);
	}
	
	@Override
	public void setAttribute(String localName, String value) 
	{
		// Each branch converts the value the same way before calling its setter; for example, a
		// hideBot element's value goes through parseOnOff into setHideBottom. strikeV is tested
		// before strikeH here, the reverse of startChildElement, which has no effect since each
		// name matches only one branch.
		if (localName.compareTo ("hideTop") == 0)
			borderBoxListenerRef.get().setHideTop (BooleanParser.parseOnOff (value));
		else if (localName.compareTo ("hideBot") == 0)
			borderBoxListenerRef.get().setHideBottom (BooleanParser.parseOnOff (value));
		else if (localName.compareTo ("hideLeft") == 0)
			borderBoxListenerRef.get().setHideLeft (BooleanParser.parseOnOff (value));
		else if (localName.compareTo ("hideRight") == 0)
			borderBoxListenerRef.get().setHideRight (BooleanParser.parseOnOff (value));
		else if (localName.compareTo ("strikeV") == 0)
			borderBoxListenerRef.get().setStrikeVertical (BooleanParser.parseOnOff (value));
		else if (localName.compareTo ("strikeH") == 0)
			borderBoxListenerRef.get().setStrikeHorizontal (BooleanParser.parseOnOff (value));
		else if (localName.compareTo ("strikeBLTR") == 0)
			borderBoxListenerRef.get().setStrikeBottomLeft (BooleanParser.parseOnOff (value));
		else if (localName.compareTo ("strikeTLBR") == 0)
			borderBoxListenerRef.get().setStrikeTopLeft (BooleanParser.parseOnOff (value));
		else
			assert (false);		
	}

	/**
	 * One setter for each flag child plus one for ctrlPr; BorderBoxHandler implements it by
	 * writing each into its mathProps.
	 */
	public interface BorderBoxListener 		
	{
		void applySpanProperties (SpanProperties props);
		void setHideTop (boolean hidden);
		void setHideBottom (boolean hidden);
		void setHideLeft (boolean hidden);
		void setHideRight (boolean hidden);
		void setStrikeHorizontal (boolean hidden);
		void setStrikeVertical (boolean hidden);
		void setStrikeBottomLeft (boolean hidden);
		void setStrikeTopLeft (boolean hidden);			
	}

}
