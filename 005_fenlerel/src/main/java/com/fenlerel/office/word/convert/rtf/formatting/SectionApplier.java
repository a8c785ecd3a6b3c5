/*
 * Collects nineteen section properties, each looked up by a fixed numeric id, into public fields
 * that other code reads once the applier has run. The class works through two overrides of
 * StyleApplier hooks: onReset puts every field back to null, and onParagraphProps copies a
 * property into a field only while that field is still null. Across several calls, the first
 * property set that carries a value for an id decides the field, and later sets only fill the
 * gaps.
 */
package com.fenlerel.office.word.convert.rtf.formatting;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColumnsProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.NoteDefinitionProperty;

public class SectionApplier extends StyleApplier
{
	/**
	 * Each field holds the property object exactly as the lookup returned it. Null means no set
	 * passed in so far has supplied it, and null is the only marker the fill-once logic tests.
	 */
	public NoteDefinitionProperty endnoteDefinition;
	public IntProperty footerMargin;
	public NoteDefinitionProperty footnoteDefinition;
	public IntProperty gutter;
	public IntProperty gutterPosition;
	public IntProperty headerMargin;
	public IntProperty pageHeight;
	public IntProperty pageWidth;
	public IntProperty verticalAlignment;
	public ColumnsProperty columns;
	public IntProperty lineNumberDistance;
	public IntProperty lineNumbering;
	public IntProperty lineNumberStep;
	public IntProperty marginBottom;
	public IntProperty marginLeft;
	public IntProperty marginRight;
	public IntProperty marginTop;
	public BooleanProperty rtlGutter;
	public BooleanProperty titlePageEnabled;
	
	@Override
	protected void onReset()
	{
		// All nineteen fields are cleared here. A field left out would keep the previous pass's
		// value and, being non-null, would block every value of the next pass.
		pageWidth = null;
		pageHeight = null;
		marginTop = null;
		marginLeft = null;
		marginBottom = null;
		marginRight = null;
		headerMargin = null;
		footerMargin = null;
		gutter = null;
		gutterPosition = null;
		verticalAlignment = null;
		lineNumbering = null;
		lineNumberStep = null;
		lineNumberDistance = null;
		rtlGutter = null;
		columns = null;
		titlePageEnabled = null;
		footnoteDefinition = null;
		endnoteDefinition = null;
	}
	
	public SectionApplier(DocumentModel documentModel)
	{
		super(documentModel);
	}
	
	// Only values that are still unset are taken from the properties
	@Override
	protected void onParagraphProps(ElementProperties p)
	{
		// The blocks are independent, so their order has no effect on the result. Example: a first
		// set holds ids 300 and 303 and a second holds 300, 301 and 302. Then pageWidth and
		// marginTop come from the first set, and pageHeight and marginLeft from the second. A
		// property stored under one of these ids but of another class makes its cast throw
		// ClassCastException.
		if (pageWidth == null)
			pageWidth = (IntProperty) p.getPropertyIfSet(
					300);
		
		if (pageHeight == null)
			pageHeight = (IntProperty) p.getPropertyIfSet(
					301);
		
		if (marginTop == null)
			marginTop = (IntProperty) p.getPropertyIfSet(
					303);
		
		if (marginLeft == null)
			marginLeft = (IntProperty) p.getPropertyIfSet(
					302);
		
		if (marginBottom == null)
			marginBottom = (IntProperty) p.getPropertyIfSet(
					304);
		
		if (marginRight == null)
			marginRight = (IntProperty) p.getPropertyIfSet(
					305);
		
		if (headerMargin == null)
			headerMargin = (IntProperty) p.getPropertyIfSet(
					306);
		
		if (footerMargin == null)
			footerMargin = (IntProperty) p.getPropertyIfSet(
					307);
		
		if (gutter == null)
			gutter = (IntProperty) p.getPropertyIfSet(
					308);
		
		if (lineNumberDistance == null)
			lineNumberDistance = (IntProperty) p.getPropertyIfSet(
					310);
		
		if (gutterPosition == null)
			gutterPosition = (IntProperty) p.getPropertyIfSet(
					309);
		
		if (verticalAlignment == null)
			verticalAlignment = (IntProperty) p.getPropertyIfSet(
					311);
		
		if (lineNumbering == null)
			lineNumbering = (IntProperty) p.getPropertyIfSet(
					312);
		
		if (lineNumberStep == null)
			lineNumberStep = (IntProperty) p.getPropertyIfSet(
					313);
		
		if (rtlGutter == null)
			rtlGutter = (BooleanProperty) p.getPropertyIfSet(
					314);
		
		if (columns == null)
			columns = (ColumnsProperty) p.getPropertyIfSet(
					317);
		
		if (titlePageEnabled == null)
			titlePageEnabled = (BooleanProperty) p.getPropertyIfSet(
					318);
		
		if (footnoteDefinition == null)
			footnoteDefinition = (NoteDefinitionProperty) p.getPropertyIfSet(
					315);
		
		if (endnoteDefinition == null)
			endnoteDefinition = (NoteDefinitionProperty) p.getPropertyIfSet(
					316);
	}
}
