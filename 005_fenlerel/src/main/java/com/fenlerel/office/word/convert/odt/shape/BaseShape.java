/*
 * Common start and end handling for drawing-shape elements. On start it ends the open paragraph,
 * gives the shape a fresh style container, binds a new geometry child handler to that container,
 * copies whichever frame attributes are present and pushes a span style level. On end it pops that
 * level, registers a textbox and asks the subclass's createGraphic for the graphic. It then either
 * appends the graphic's shape to the enclosing group's element list or adds the graphic to the
 * writer as an inline span. Subclasses read their own attributes after calling this parseStart.
 */
package com.fenlerel.office.word.convert.odt.shape;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.convert.odt.OdtStyleContainer;
import com.fenlerel.office.word.convert.odt.StyleStack;
import com.fenlerel.office.word.convert.odt.elements.BlockHandler;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.TextboxProperties;

import java.util.HashMap;

import org.xml.sax.Attributes;

public abstract class BaseShape extends BlockHandler {

	protected OdtStyleContainer styleProps = new OdtStyleContainer();

	public BaseShape(final String elementId) {
		super(elementId);
	}

	@Override
	public void parseStart(final String uri,
			final Attributes attributes,
			final BaseOoxmlHandler parseContext) {

		final OdtDocumentWriter oWriter =
			(OdtDocumentWriter) parseContext.getOwner();
		oWriter.endParagraph();

		super.parseStart(uri, attributes, parseContext);

		String value;

		// Each shape starts from an empty styleProps, shared again with the geometry handler.
		styleProps = new OdtStyleContainer();
		((HashMap) childHandlers.get(-300)).put("enhanced-geometry",
				new EnhancedGeometry(styleProps));

		// Each attribute is copied only when present, so an absent attribute stays unset.
		value = getAttribute(attributes, "width", -400, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.WIDTH, value);

		value = getAttribute(attributes, "height", -400, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.HEIGHT, value);

		value = getAttribute(attributes, "x", -400, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.X, value);

		value = getAttribute(attributes, "y", -400, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.Y, value);

		value = getAttribute(attributes, "z-index", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.Z_INDEX, value);

		value = getAttribute(attributes, "anchor-type", -600, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.ANCHOR_TYPE, value);

		value = getAttribute(attributes, "transform", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.TRANSFORM, value);
		
		value = getAttribute(attributes, "viewBox", -400, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.VIEW_BOX, value);

		// Pushed last so the style level covers the shape's children; endElement pops it before
		// building the graphic, so the graphic is built against the enclosing level.
		oWriter.getSpanContext().pushStyles();
	}

	@Override
	public void endElement(final BaseOoxmlHandler parseContext) {

		final OdtDocumentWriter oWriter =
			(OdtDocumentWriter) parseContext.getOwner();
		final StyleStack styleStack = oWriter.getSpanContext();

		final TextboxProperties textboxProps = new TextboxProperties();
		final int id = oWriter.registerTextbox(textboxProps);

		styleStack.popStyles();

		// Attach the registered textbox id, if any.
		if ( id != -1 )
			textboxProps.putProperty(
					1801,
					IntProperty.create(id));

		// The container holds what parseStart and the geometry and equation children stored;
		// subclasses read the styleProps field, which is the same object passed here.
		final VectorGraphic graphic =
				createGraphic(id, styleProps, styleStack, oWriter);

		super.endElement(parseContext);

		// A null graphic emits nothing. When an element list is on the stack (inside a group),
		// only the shape is appended and the group's graphic carries it; otherwise the graphic
		// gets a writer id that travels in the properties of a one-character span.
		if ( graphic != null ) {
			if ( styleStack.hasElementList() ) {
				styleStack.addElement(graphic.getShape());
			} else {
				final int imgId = oWriter.addGraphic(graphic);
				final SpanProperties spanProps = new SpanProperties();
				spanProps.putProperty(
						SpanProperties.eastAsianLayout,
						IntProperty.create(imgId));
				oWriter.writeSpanFlagged("\ue005", spanProps, false);
			}
		}
	}

	@Override
	protected void registerHandlers() {
		super.registerHandlers();
		// Creates the -300 child map when the parent registered none, so the cast lookup in
		// parseStart finds it.
		HashMap mapNest = (HashMap) childHandlers.get(-300);
		if ( mapNest == null ) {
			mapNest = new HashMap();
			childHandlers.put(-300, mapNest);
		}
		mapNest.put("enhanced-geometry",
				new EnhancedGeometry(styleProps));
	}

	/**
	 * Implemented by each concrete shape to choose the converter; id is the registered textbox id
	 * or -1.
	 */
	protected abstract VectorGraphic createGraphic(int id,
			OdtStyleContainer styleProps,
			StyleStack styleStack,
			OdtDocumentWriter oWriter);
}
