package com.fenlerel.office.OOXML.shape.handlers;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.powerpoint.formats.shapes.ShapeConverter;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Reads the non-visual properties of a shape (p:nvSpPr, nvPicPr, nvGrpSpPr, nvCxnSpPr,
 * nvGraphicFramePr): cNvPr gives the shape id, name and click hyperlink (hlinkClick), cNvSpPr's
 * txBox whether the shape is a text box (what ShapeConverter's hidden flag makes), nvPr's ph the
 * placeholder as the shape's origin: its type in the binary placeholder numbers
 * (master numbers on masters and layouts, notes numbers on notes) and its idx, each -1 when
 * absent.
 */
public class NonVisualPropertiesHandler extends ParseState {
	protected ShapeConverter shape;

	/** Placeholder numbers on slides. */
	static final HashMap<String, Integer> slideTypes = new HashMap<String, Integer>();
	/** Placeholder numbers on masters and layouts; types not here are numbered as on slides. */
	static final HashMap<String, Integer> masterTypes = new HashMap<String, Integer>();
	/** Placeholder numbers on notes; types not here are numbered as on slides. */
	static final HashMap<String, Integer> notesTypes = new HashMap<String, Integer>();

	static {
		slideTypes.put("title", 13);
		slideTypes.put("body", 14);
		slideTypes.put("ctrTitle", 15);
		slideTypes.put("subTitle", 16);
		slideTypes.put("dt", 7);
		slideTypes.put("sldNum", 8);
		slideTypes.put("ftr", 9);
		slideTypes.put("hdr", 10);
		slideTypes.put("obj", 19);
		slideTypes.put("chart", 20);
		slideTypes.put("tbl", 21);
		slideTypes.put("clipArt", 22);
		slideTypes.put("dgm", 23);
		slideTypes.put("media", 24);
		slideTypes.put("sldImg", 11);
		slideTypes.put("pic", 26);
		masterTypes.put("title", 1);
		masterTypes.put("body", 2);
		masterTypes.put("ctrTitle", 3);
		masterTypes.put("subTitle", 4);
		masterTypes.put("sldImg", 5);
		notesTypes.put("body", 12);
	}

	public NonVisualPropertiesHandler(ShapeConverter shape) {
		this.shape = shape;
	}

	static String plainName(String qname) {
		return qname.substring(qname.lastIndexOf(':') + 1);
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		String name = plainName(qname);
		if (name.equals("cNvPr")) {
			String val = attrs.getValue("id");
			if (val != null) {
				shape.setShapeId(Integer.parseInt(val));
			}
			shape.setName(attrs.getValue("name"));
			startChild(new HyperlinkState(), parser, qname, attrs);
		} else if (name.equals("cNvSpPr")) {
			String val = attrs.getValue("txBox");
			shape.setHidden("1".equals(val) || "true".equals(val));
			parser.redirectToSkip();
		} else if (name.equals("nvPr")) {
			startChild(new PlaceholderState(), parser, qname, attrs);
		} else {
			parser.redirectToSkip();
		}
	}

	/**
	 * The binary placeholder number of a ph type on the current drawing, or -1.
	 */
	protected int placeholderType(String type, PresentationContext drawing) {
		Integer number = null;
		if (drawing != null && drawing.isNotesSlide()) {
			number = notesTypes.get(type);
		} else if (drawing != null && drawing.isMasterSlide()) {
			number = masterTypes.get(type);
		}
		if (number == null) {
			number = slideTypes.get(type);
		}
		return number != null ? number.intValue() : -1;
	}

	/** cNvPr's children: the click hyperlink. */
	class HyperlinkState extends ParseState {
		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			if (plainName(qname).equals("hlinkClick")) {
				String id = null;
				for (int i = 0; i < attrs.getLength(); i++) {
					if (plainName(attrs.getQName(i)).equals("id")) {
						id = attrs.getValue(i);
					}
				}
				shape.setHyperlink(id, attrs.getValue("action"));
			}
			parser.redirectToSkip();
		}
	}

	/** nvPr's children: the placeholder. */
	class PlaceholderState extends ParseState {
		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			if (plainName(qname).equals("ph")) {
				String type = attrs.getValue("type");
				String idx = attrs.getValue("idx");
				int number = type != null ? placeholderType(type, shape.getDrawing()) : -1;
				shape.setOrigin(number, idx != null ? (int) Long.parseLong(idx) : -1);
			}
			parser.redirectToSkip();
		}
	}
}
