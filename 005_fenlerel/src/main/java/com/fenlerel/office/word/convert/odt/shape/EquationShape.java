/*
 * Handles one equation child of a geometry element, adding its name and formula to the formula
 * builder shared with the owning shape's container.
 */
package com.fenlerel.office.word.convert.odt.shape;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.formula.FormulaBuilder;

import org.xml.sax.Attributes;

public class EquationShape extends MappedElementHandler {

	protected FormulaBuilder equationTable = null;

	public EquationShape(final FormulaBuilder equationTable) {
		super("equation");
		this.equationTable = equationTable;
	}

	@Override
	public void parseStart(final String uri,
			final Attributes attributes,
			final BaseOoxmlHandler parseContext) {

		super.parseStart(uri, attributes, parseContext);

		String name = getAttribute(attributes, "name", -300, parseContext);
		String formula = getAttribute(attributes, "formula", -300, parseContext);
		// An equation lacking either attribute is skipped silently rather than added half-filled.
		if ( name == null || formula == null )
			return;

		equationTable.addFormula(name, formula);
	}
}
