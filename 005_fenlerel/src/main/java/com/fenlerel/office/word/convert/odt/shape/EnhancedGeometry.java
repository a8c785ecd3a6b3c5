/*
 * Reads a geometry child element into the style container of the shape that owns it. The
 * constructor makes a new formula builder the container's style handler, and equation children
 * write into that same builder. Named formulas and the path attributes read here therefore end up
 * in one container. BaseShape builds a new instance at each shape start, so formulas never carry
 * from one shape to the next.
 */
package com.fenlerel.office.word.convert.odt.shape;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.odf.styles.StyleProperty;
import com.fenlerel.office.word.convert.odt.OdtStyleContainer;
import com.fenlerel.office.word.convert.odt.formula.FormulaBuilder;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class EnhancedGeometry extends MappedElementHandler {

	protected OdtStyleContainer styleProps = null;
	protected FormulaBuilder equationTable = null;

	public EnhancedGeometry(final OdtStyleContainer styleProps) {
		super("enhanced-geometry");
		this.styleProps = styleProps;
		this.equationTable = new FormulaBuilder();
		this.styleProps.setStyleHandler(equationTable);
	}

	@Override
	public void parseStart(final String uri,
			final Attributes attributes,
			final BaseOoxmlHandler parseContext) {

		// Replaces the whole -300 child map on every start, so only the equation handler stays
		// registered under it.
		registerEquations();

		super.parseStart(uri, attributes, parseContext);

		String value;

		// This writes to the shape's own container, so a viewBox here overwrites one taken from
		// the shape element.
		value = getAttribute(attributes, "viewBox", -400, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.VIEW_BOX, value);

		value = getAttribute(attributes, "glue-points", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.GLUE_POINTS, value);

		value = getAttribute(attributes, "text-areas", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.TEXT_AREAS, value);

		value = getAttribute(attributes, "enhanced-path", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.ENHANCED_PATH, value);

		value = getAttribute(attributes, "modifiers", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.MODIFIERS, value);

		value = getAttribute(attributes, "path-stretchpoint-x", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.PATH_STRETCHPOINT_X, value);

		value = getAttribute(attributes, "mirror-horizontal", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.MIRROR_HORIZONTAL, value);

		value = getAttribute(attributes, "mirror-vertical", -300, parseContext);
		if ( value != null )
			styleProps.setProperty(StyleProperty.MIRROR_VERTICAL, value);
	}

	protected void registerEquations() {
		HashMap mapNest = new HashMap();
		mapNest.put("equation", new EquationShape(equationTable));
		childHandlers.put(-300, mapNest);
	}
}
