/*
 * Collects a vertical position from one element: onStart resets the fields and reads relativeFrom,
 * the align and posOffset children deliver their text through ValueElement callbacks, and onEnd
 * hands align, relativeFrom and offset to the listener. With no input the values are align 0,
 * relativeFrom 2 and offset 0.
 */
package com.fenlerel.office.OOXML.drawing;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ValueElement;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class VerticalPositionHandler extends ParseState{

	public interface PositionListener {
		public void onPosition(
				int align,
				int relativeFrom,
				int offset);
	}

	/**
	 * Both maps turn attribute or text values into the integer codes passed to onPosition, e.g.
	 * "page" gives relativeFrom 1.
	 */
	static final HashMap<String, Integer> alignments;
	static final HashMap<String, Integer> relativeFromValues;
	static{
		alignments = new HashMap<String, Integer>();
		alignments.put("bottom",	3);
		alignments.put("center",	2);
		alignments.put("inside",	4);
		alignments.put("outside",	5);
		alignments.put("top",		1);

		relativeFromValues = new HashMap<String, Integer>();
		relativeFromValues.put("bottomMargin", 		8);
		relativeFromValues.put("insideMargin", 		4);
		relativeFromValues.put("line", 			3);
		relativeFromValues.put("margin", 		0);
		relativeFromValues.put("outsideMargin", 	7);
		relativeFromValues.put("page", 			1);
		relativeFromValues.put("paragraph", 		2);
		relativeFromValues.put("topMargin", 		9);
	}

	protected PositionListener listener;
	protected ValueElement alignElement;
	protected Integer align = 0;

	protected ValueElement.ValueListener alignCallback =
		new ValueElement.ValueListener(){
			@Override
			public void setValue(String value){
				// Null or empty text leaves align unchanged; other text is looked up in
				// alignments, e.g. "center" becomes 2.
				if(value != null && !value.equals(""))
					align = alignments.get(value);
			}
		};

	protected ValueElement posOffsetElement;
	protected Integer posOffset = 0;

	protected ValueElement.ValueListener posOffsetCallback =
		new ValueElement.ValueListener(){
			@Override
			public void setValue(String value){
				if(value != null && !value.equals("")){
					int x = ValueParser.parseIntOrDefault(value, -1);
					// -1 is the parse fallback, so a result of -1 is dropped and the offset keeps
					// its earlier value, 0 after clear.
					if(x != -1)
						posOffset = x;
				}
			}
		};

	protected Integer relativeFrom = 2;

	public VerticalPositionHandler(PositionListener listener){
		this.listener = listener;
		alignElement = new ValueElement(
				"align",
				alignCallback);
		posOffsetElement = new ValueElement(
				"posOffset",
				posOffsetCallback);
	}

	@Override
	public Namespace createNamespace(BaseOoxmlHandler parser){ return null; }

	@Override
	public void handleChild(BaseOoxmlHandler parser, String qname, Attributes attributes)
		throws OOXMLException{

		// Children are matched by local name under namespace id -1001; any other child goes to
		// redirectToSkip.
		String name = localName(qname, parser.findNamespaceById(-1001));
		if(name.compareTo("align") == 0)
			startChild(alignElement, parser, qname, attributes);
		else if(name.compareTo("posOffset") == 0)
			startChild(posOffsetElement, parser, qname, attributes);
		else
			parser.redirectToSkip();
	}

	@Override
	public void onStart(String qname, Attributes attributes, BaseOoxmlHandler parser){
		// Resetting first keeps values from an element this instance handled earlier out of the
		// new result.
		clear();
		String val = getAttributeValue(attributes, "relativeFrom", parser);
		// Without the attribute, relativeFrom stays at the default 2.
		if(val != null)
			relativeFrom = relativeFromValues.get(val);
	}

	@Override
	protected void onEnd(BaseOoxmlHandler parser) throws OOXMLException{
		// The listener gets the values collected since onStart, before super.onEnd runs.
		listener.onPosition(align, relativeFrom, posOffset);
		super.onEnd(parser);
	}

	public void clear(){
		align = 0;
		relativeFrom = 2;
		posOffset = 0;
	}

}
