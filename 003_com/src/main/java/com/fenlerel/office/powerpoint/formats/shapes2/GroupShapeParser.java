/*
 * Parses a group shape together with its nested shapes, connectors, pictures, frames and groups.
 * open saves the context's flag and index, builds a fresh ShapeConverter and child handlers, and
 * swaps the current group on the context, keeping what the swap returns. close swaps that value
 * back, gives the returned node the group's geometry, applies it and restores the saved flag and
 * index, so each open must be matched by its close.
 */
package com.fenlerel.office.powerpoint.formats.shapes2;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.shape.handlers.NonVisualPropertiesHandler;
import com.fenlerel.office.powerpoint.formats.shapes.ShapeConverter;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;

import java.util.HashMap;

import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.b.y;
import org.xml.sax.Attributes;

/**
 * This parser is used to handle p:grpSp group shape element trees
 *
 */

public class GroupShapeParser extends MappedElementHandler {
	
	private w groupDescriptor = null;
	
	ShapeConverter shapeContext;
	
	private boolean hidden;
	private int depth;
	
	public GroupShapeParser(String name) {
		super(name);
	}

	@Override
	public void open(String name, Attributes atts, BaseOoxmlHandler ooxmlParser) throws OOXMLException {
		
		super.open(name, atts, ooxmlParser);
		
		SlideShowContext context = (SlideShowContext)ooxmlParser.getOwner();
		
		hidden = context.isFlagSet();
		depth = context.getIndex();
		
		y oldGroup = context.getCurrentGroup();
		shapeContext = new ShapeConverter();
		shapeContext.initialize(context.getStyleTable(),context);	
		// Child handlers are rebuilt on every open, so a nested grpSp gets its own new
		// GroupShapeParser with its own saved state.
		initChildren(shapeContext);
		groupDescriptor = context.swapGroup(oldGroup);
	}
	
	
	protected void initChildren(ShapeConverter shapeContext) {
		childHandlers = new HashMap<String, ParseState>();
		
		childHandlers.put("nvGrpSpPr", new NonVisualPropertiesHandler(shapeContext));
		childHandlers.put("grpSpPr", new ShapePropertiesParser(shapeContext));
		childHandlers.put("grpSp", new GroupShapeParser("grpSp"));
		// Both sp and cxnSp use ShapeParser; the argument only names the non-visual child element
		// it expects.
		childHandlers.put("sp", new ShapeParser("nvSpPr"));
		childHandlers.put("cxnSp", new ShapeParser("nvCxnSpPr"));
		childHandlers.put("pic", new PictureParser());
		childHandlers.put("graphicFrame", new GraphicFrameParser());
	}
	
	@Override
	protected void close(BaseOoxmlHandler ooxmlParser)
			throws OOXMLException {		
		
		super.close(ooxmlParser);
		
		SlideShowContext context = (SlideShowContext)ooxmlParser.getOwner();
		w node = context.swapGroup(groupDescriptor);
		shapeContext.applyShapeGeometry(context.getCurrentSlide(),(y)node);
		context.applyGroup(node);
		context.setFlagAndIndex(hidden, depth);
	}
	

}
