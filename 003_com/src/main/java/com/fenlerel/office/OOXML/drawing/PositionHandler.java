/*
 * Parses a position element. The relativeFrom attribute and the align and posOffset children
 * become integer codes and an offset, which go to a PositionListener's setPosition when the
 * element closes. Two static tables map the attribute and align strings to codes. open first
 * restores the defaults (align 0, relativeFrom 2, posOffset 0), so one handler can serve many
 * elements in turn. Child values arrive through ValueElement listeners that write the shared
 * fields.
 */
package com.fenlerel.office.OOXML.drawing;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.ValueElement;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class PositionHandler extends ParseState {
	
	protected PositionListener listener;
	/**
	 * Boxed so the map lookups can be assigned directly; onClose unboxes them into setPosition's
	 * int parameters.
	 */
	protected Integer align;
	protected Integer relativeFrom;
	protected Integer posOffset;
	static final HashMap<String, Integer> alignValues;
	static {
		alignValues = new HashMap<String, Integer>();
		alignValues.put("center", 2);
		alignValues.put("inside", 4);
		alignValues.put("left", 1);
		alignValues.put("outside", 5);
		alignValues.put("right", 3);
	}
	static final HashMap<String, Integer> relativeFromValues;

	static {
		relativeFromValues = new HashMap<String, Integer>();
		relativeFromValues.put("character", 3);
		relativeFromValues.put("column", 2);
		relativeFromValues.put("insideMargin", 4);
		relativeFromValues.put("leftMargin", 6);
		relativeFromValues.put("margin", 0);
		relativeFromValues.put("outsideMargin", 7);
		relativeFromValues.put("page", 1);
		relativeFromValues.put("rightMargin", 5);
	}
	
	protected ValueElement alignElement;
	protected ValueElement posOffsetElement;
	/**
	 * Null or empty text leaves align unchanged; otherwise align takes the code from alignValues,
	 * for example "right" gives 3.
	 */
	protected ValueElement.ValueListener alignHandler = new ValueElement.ValueListener() {
		@Override
		public void setValue(String value) {
			if (value != null && !value.equals("")) {
				align = alignValues.get(value);
			}
		}
	};
	
	/**
	 * Text is parsed with -1 as the fallback, and -1 counts as a failed parse, so an unparsable
	 * offset keeps the previous value; the text "-1" is dropped the same way.
	 */
	protected ValueElement.ValueListener posOffsetHandler = new ValueElement.ValueListener() {
		@Override
		public void setValue(String value) {
			if (value != null && !value.equals("")) {
				int nVal = ValueParser.parseIntOrDefault(value, -1);
				
				if (nVal != -1) posOffset = nVal;
			}
		}
	};
	
	/**
	 * Starts from the same defaults as clear(); the two ValueElements are built once and reused
	 * for every child.
	 */
	public PositionHandler(PositionListener listener) {
		align = 0;
		relativeFrom = 2;
		posOffset = 0;
		this.listener = listener;
		alignElement = new ValueElement("align", alignHandler);
		posOffsetElement = new ValueElement("posOffset", posOffsetHandler);
	}
	
	@Override
	public Namespace getNamespace(BaseOoxmlHandler handler) {
		// No own namespace is reported; handleElement resolves child names against the namespace
		// found by id -1001 instead.
		return null;
	}
	
	@Override
	public void handleElement(BaseOoxmlHandler handler, String uri,
			Attributes attrs) throws OOXMLException {
		Namespace drawingNS = handler
				.findNamespaceById(-1001);
		String localName = localName(uri, drawingNS);
		// Only align and posOffset go to their ValueElements; any other child is skipped.
		if (localName.compareTo("align") == 0) {
			handleChild(alignElement, handler, uri, attrs);
		} else if (localName.compareTo("posOffset") == 0) {
			handleChild(posOffsetElement, handler, uri, attrs);
		} else {
			handler.redirectToSkip();
		}
	}
	
	@Override
	public void open(String uri, Attributes attrs, BaseOoxmlHandler handler) {
		// Defaults are restored before the attribute is read, so a missing relativeFrom yields 2,
		// and missing children yield align 0 and posOffset 0.
		clear();
		
		String attrib = getAttribute(attrs, "relativeFrom", handler);
		if (attrib != null) {
			relativeFrom = relativeFromValues.get(attrib);
		}
	}
	
	@Override
	protected void onClose(BaseOoxmlHandler handler) throws OOXMLException {
		// The listener is told before the base close logic runs.
		listener.setPosition(align, relativeFrom, posOffset);
		super.onClose(handler);
	}
	
	/**
	 * Also called from open; keep these values in step with the constructor.
	 */
	public void clear() {
		align = 0;
		relativeFrom = 2;
		posOffset = 0;
	}
	
	public interface PositionListener {
		public void setPosition(int align, int relativeFrom, int posOffset);
	}
}
