/*
 * Handles a group element. Before the base start it pushes an element list, so each nested shape
 * that ends inside the group appends its shape to that list instead of being written. At the
 * group's end createGraphic takes the list, pops it and builds one group graphic, which the base
 * then places in the enclosing list or in the writer.
 */
package com.fenlerel.office.word.convert.odt.shape;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtStyleContainer;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.convert.odt.elements.FrameHandler;
import com.fenlerel.office.word.convert.odt.elements.OdtStyleConverter;
import com.fenlerel.office.word.documentModel.graphics.Element;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class GroupShape extends BaseShape {

	public GroupShape() {
		super("g");
	}

	@Override
	public void parseStart(final String uri,
			final Attributes attributes,
			final BaseOoxmlHandler parseContext) {

		OdtDocumentWriter oWriter = (OdtDocumentWriter) parseContext.getOwner();
		oWriter.getSpanContext().pushElementList();

		super.parseStart(uri, attributes, parseContext);
	}

	@Override
	protected VectorGraphic createGraphic(final int id,
			final OdtStyleContainer styleProps,
			final StyleStack styleStack,
			final OdtDocumentWriter oWriter) {

		ArrayList<Element> elements = styleStack.getElementList();
		// Popping here, before the base checks hasElementList, sends the group's graphic to the
		// next level out; for example, a rect inside a top-level group lands in this list and the
		// group is written as one graphic.
		styleStack.popElementList();

		return OdtStyleConverter.createGroupGraphic(this.styleProps,
				styleStack, oWriter, elements);
	}

	@Override
	protected void registerHandlers() {
		super.registerHandlers();

		HashMap mapNest = (HashMap) childHandlers.get(-300);
		if ( mapNest == null ) {
			mapNest = new HashMap();
			childHandlers.put(-300, mapNest);
		}

		mapNest.put("custom-shape", new CustomShape());
		mapNest.put("ellipse", new ArcShape("ellipse"));
		mapNest.put("circle", new ArcShape("circle"));
		mapNest.put("line", new LineShape());
		mapNest.put("path", new PathShape("path"));
		mapNest.put("connector", new PathShape("connector"));
		mapNest.put("polygon", new PolygonShape());
		mapNest.put("polyline", new PolylineShape());
		mapNest.put("rect", new RectShape());

		mapNest.put("frame", new FrameHandler("frame"));
	}
}
