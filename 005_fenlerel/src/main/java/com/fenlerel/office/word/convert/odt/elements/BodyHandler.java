/*
 * Builds the table that routes child elements of a text body to their handlers, grouped by
 * namespace key and then by tag name. The parent class owns the namespaceHandlers table; this
 * class only fills it. The table is filled in both constructors, so every instance has it before
 * any element reaches it. Each handler object is created once per BodyHandler and is reused for
 * every matching child element, including the ListHandler.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.shape.ArcShape;
import com.fenlerel.office.word.convert.odt.shape.CustomShape;
import com.fenlerel.office.word.convert.odt.shape.GroupShape;
import com.fenlerel.office.word.convert.odt.shape.LineShape;
import com.fenlerel.office.word.convert.odt.shape.PathShape;
import com.fenlerel.office.word.convert.odt.shape.PolygonShape;
import com.fenlerel.office.word.convert.odt.shape.PolylineShape;
import com.fenlerel.office.word.convert.odt.shape.RectShape;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class BodyHandler extends MappedElementHandler {

	
	/**
	 * Builds a handler for the tag "text". A subclass that needs another tag uses the other
	 * constructor.
	 */
	public BodyHandler() {
		super("text");
		registerContentHandlers();
	}
	
	public BodyHandler(String tagInfo) {
		super(tagInfo);
		registerContentHandlers();
	}	
	
	/**
	 * Only delegates. Child routing comes entirely from the maps filled in
	 * registerContentHandlers.
	 */
	@Override
	public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
		super.startElement(uri, attributes, context);
	}
	
	/**
	 * Uses a fresh HashMap for each of keys -600, -1500 and -300, so no two keys share a map. Tags
	 * p and h both go to a ParagraphHandler and differ only by the tag string it is given.
	 */
	protected void registerContentHandlers() {
		HashMap handlers = new HashMap();
		
		handlers.put("p", new ParagraphHandler("p"));
		handlers.put("h", new ParagraphHandler("h"));
		handlers.put("a", new HyperlinkHandler("a"));
		handlers.put("section", new BlockHandler("section"));
		handlers.put("table-of-content", new BlockHandler("table-of-content"));
		handlers.put("index-body", new BlockHandler("index-body"));
		handlers.put("list", new ListHandler());
		
		namespaceHandlers.put(-600, handlers);
		
		handlers = new HashMap();
		
		handlers.put("table", new TableHandler("table"));
		
		namespaceHandlers.put(-1500, handlers);
		
		handlers = new HashMap();
		
		handlers.put("frame", new FrameHandler("frame"));
		
		handlers.put("custom-shape", new CustomShape());
		handlers.put("ellipse", new ArcShape("ellipse"));
		handlers.put("circle", new ArcShape("circle"));
		handlers.put("line", new LineShape());
		handlers.put("path", new PathShape("path"));
		handlers.put("connector", new PathShape("connector"));
		handlers.put("polygon", new PolygonShape());
		handlers.put("polyline", new PolylineShape());	
		handlers.put("rect", new RectShape());				
		
		handlers.put("g", new GroupShape());
		
		// All drawing tags, from frame to g, share the one map under key -300.
		namespaceHandlers.put(-300, handlers);	
	}

}
