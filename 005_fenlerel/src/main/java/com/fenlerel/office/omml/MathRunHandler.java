/*
 * Collects the e children of an mr row, in document order, into a list and hands the list to the
 * ElementsListener when mr ends. One MathElementHandler named "e" is reused for every e child and
 * reports each container back through acceptChild.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.omml.listeners.MathPropertySink;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class MathRunHandler extends MappedElementHandler implements MathPropertySink {

	public interface ElementsListener {
		void onElements(ArrayList<HorizontalMathContainer> elements);
	}
	
	protected WeakReference<DocxContext> readerRef;
	protected WeakReference<ElementsListener> listenerRef;
	
	/**
	 * The list exists only between beginElement and endElement and is null outside that span.
	 */
	protected ArrayList<HorizontalMathContainer> _elements;
	protected MathElementHandler elementHandler;
	
	public MathRunHandler(ElementsListener listener, DocxContext reader) {
		super("mr");
		readerRef = new WeakReference<DocxContext>(reader);
		listenerRef = new WeakReference<ElementsListener>(listener);
		// The name "e" given here comes back as bjTagName in acceptChild.
		elementHandler = new MathElementHandler("e", this, reader);
	}
	
	@Override
	public void beginElement(String uri, Attributes attrs,
			BaseOoxmlHandler context) {
		super.beginElement(uri, attrs, context);
		// A new list for each mr keeps rows from sharing elements.
		_elements = new ArrayList<HorizontalMathContainer>();
	}
	
	@Override
	protected void endElement(BaseOoxmlHandler context) {
		super.endElement(context);
		listenerRef.get().onElements(_elements);
		// Cleared after delivery, so the listener holds the only reference to the list.
		_elements = null;
	}

	/*******************************************************************************
	 * Children handling
	 */
	
	public void handleChild(BaseOoxmlHandler context, String uri, Attributes attrs) {
		// Only e children are started. Any other child trips the assertion when assertions are
		// enabled and is otherwise skipped.
		String val = getLocalName(uri, context.getNamespacePrefix(-9));
		if (val.compareTo("e") == 0) {
			startChild(elementHandler,context,uri,attrs);
		} else 
			assert(false);
	}

	/*******************************************************************************
	 * MathPropertySink realization
	 */
	
	@Override
	public void acceptChild(HorizontalMathContainer child, String bjTagName) {
		// Appends in the order the e elements close, which keeps the row's column order.
		if (bjTagName.compareTo("e") == 0) {
			_elements.add(child);
		} else 
			assert(false);
	}
}
