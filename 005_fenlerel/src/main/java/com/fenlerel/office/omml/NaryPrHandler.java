/*
 * Parses an naryPr element and forwards its settings to an NaryPrListener. chr, limLoc, grow,
 * supHide and subHide each go through their own ValueParser, which reads the val attribute. ctrlPr
 * goes through a CtrlPrParser. All ValueParsers report to the single onValue method, which tells
 * them apart by the tag name it receives and translates each value before calling the matching
 * listener setter.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.omml.MathValueUtils;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class NaryPrHandler extends MappedElementHandler implements ValueParser.Listener, CtrlPrParser.Listener {

	public interface NaryPrListener {
		void setChr(String value);
		void setLimLoc(int value);
		void setGrow(boolean value);
		void setSupHide(boolean value);
		void setSubHide(boolean value);
		void setRunProperties(SpanProperties props);
	}
	
	protected WeakReference<DocxContext> readerRef;
	protected WeakReference<NaryPrListener> listenerRef;
	
	/**
	 * Each parser is built with its own tag name, the key -9 and the attribute "val". The tag name
	 * is what onValue later dispatches on.
	 */
	protected ValueParser chrHandler, limLocHandler, growHandler, supHideHandler, subHideHandler;
	protected CtrlPrParser ctrlPrHandler;
	
	public NaryPrHandler(NaryPrListener listener, DocxContext reader) {
		super("naryPr");
		listenerRef = new WeakReference<NaryPrListener>(listener);
		readerRef = new WeakReference<DocxContext>(reader);
		chrHandler = new ValueParser("chr", -9, "val", this);
		limLocHandler = new ValueParser("limLoc", -9, "val", this);
		growHandler = new ValueParser("grow", -9, "val", this);
		supHideHandler = new ValueParser("supHide", -9, "val", this);
		subHideHandler = new ValueParser("subHide", -9, "val", this);
		ctrlPrHandler = new CtrlPrParser(this, reader);
	}

	/*******************************************************************************
	 * Children handling
	 */
	
	public void handleChild(BaseOoxmlHandler context, String uri, Attributes attrs) {
		// Unknown children trip the assertion only when assertions are enabled and are otherwise
		// ignored.
		String val = getLocalName(uri, context.getNamespacePrefix(-9));
		if (val.compareTo("ctrlPr") == 0) {
			startChild(ctrlPrHandler,context,uri,attrs);
		} else if (val.compareTo("chr") == 0) {
			startChild(chrHandler,context,uri,attrs);
		} else if (val.compareTo("limLoc") == 0) {
			startChild(limLocHandler,context,uri,attrs);
		} else if (val.compareTo("grow") == 0) {
			startChild(growHandler,context,uri,attrs);
		} else if (val.compareTo("supHide") == 0) {
			startChild(supHideHandler,context,uri,attrs);
		} else if (val.compareTo("subHide") == 0) {
			startChild(subHideHandler,context,uri,attrs);
		} else 
			assert(false);
	}

	/*******************************************************************************
	 * ValueParser.Listener realization
	 */
	
	@Override
	public void onValue(String bjTagName, String value) {
		// A null value forwards nothing to the listener.
		if (value != null) {
			if (bjTagName.compareTo("chr") == 0) {
				// The character string is passed on unchanged. The listener maps it.
				listenerRef.get().setChr(value);
			} else if (bjTagName.compareTo("limLoc") == 0) {
				// Compared after trimming and lowercasing, so case does not matter. "supSub" and
				// "subSup" give 0, and "undOvr" and "ovrUnd" give 1. For example, " UndOvr "
				// becomes "undovr" and yields 1. Any other value forwards nothing.
				if (value.toLowerCase().trim().compareTo("supSub".toLowerCase()) == 0 || value.toLowerCase().trim().compareTo("subSup".toLowerCase()) == 0) {
					listenerRef.get().setLimLoc(0);
				} else if (value.toLowerCase().trim().compareTo("undOvr".toLowerCase()) == 0 || value.toLowerCase().trim().compareTo("ovrUnd".toLowerCase()) == 0) {
					listenerRef.get().setLimLoc(1);
				} else {
					assert(false);
				}
			} else if (bjTagName.compareTo("grow") == 0) {
				// Boolean flags go through MathValueUtils.parseBoolean, the same way for grow,
				// supHide and subHide.
				listenerRef.get().setGrow(MathValueUtils.parseBoolean(value));
			} else if (bjTagName.compareTo("supHide") == 0) {
				listenerRef.get().setSupHide(MathValueUtils.parseBoolean(value));
			} else if (bjTagName.compareTo("subHide") == 0) {
				listenerRef.get().setSubHide(MathValueUtils.parseBoolean(value));
			} else 
				assert(false);
		} else 
			assert(false);
	}
	
	/*******************************************************************************
	 * CtrlPrParser.Listener realization
	 */
	
	@Override
	public void acceptRunProperties(SpanProperties props) {
		// Control run properties are forwarded unchanged.
		listenerRef.get().setRunProperties(props);
	}
}
