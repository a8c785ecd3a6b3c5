/*
 * Gathers twenty-two character-level properties, named by SpanProperties constants, into public
 * fields for later use. onReset clears every field to null. onSpanProps, an override of a
 * StyleApplier hook, fills a field only while it is still null. When several property sets are
 * passed in turn, each field ends up with the value from the first set that has one, so the set
 * meant to take precedence has to be passed first.
 */
package com.fenlerel.office.word.convert.rtf.formatting;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

public class SpanApplier extends StyleApplier
{
	/**
	 * Null in any of these fields means not yet supplied. A non-null value stays fixed until
	 * onReset runs.
	 */
	public BooleanProperty bold;
	public ColorProperty _color;
	public IntProperty charSpacing;
	public IntProperty charStyle;
	public IntProperty characterSpacingValue;
	public ColorProperty backgroundColor;
	public IntProperty doubleStrikeType;
	public BorderProperty border;
	public IntProperty fontHint;
	public BooleanProperty hidden;
	public HighlightProperty highlight;
	public BooleanProperty italic;
	public IntProperty language;
	public BooleanProperty outlined;
	public IntProperty scaleWidth;
	public ColorProperty shadingColor;
	public BooleanProperty shadowed;
	public BooleanProperty smallCaps;
	public IntProperty strikeType;
	public IntProperty underlineType;
	public ColorProperty underlineColor;
	public IntProperty verticalAlign;
	
	@Override
	protected void onReset()
	{
		// Every one of the twenty-two fields is cleared. A field left out here would carry its old
		// value into the next pass and shut out the new one.
		charStyle = null;
		bold = null;
		italic = null;
		underlineType = null;
		charSpacing = null;
		_color = null;
		shadingColor = null;
		backgroundColor = null;
		strikeType = null;
		doubleStrikeType = null;
		underlineColor = null;
		verticalAlign = null;
		fontHint = null;
		smallCaps = null;
		language = null;
		highlight = null;
		border = null;
		hidden = null;
		shadowed = null;
		outlined = null;
		scaleWidth = null;
		characterSpacingValue = null;
	}
	
	public SpanApplier(DocumentModel documentModel)
	{
		super(documentModel);
	}
	
	// Only values that are still unset are taken from the properties
	@Override
	protected void onSpanProps(ElementProperties p)
	{
		// Each field is checked and filled on its own, so no property depends on another. Example:
		// the first set gives bold and the second gives bold and italic. Then bold comes from the
		// first set and italic from the second, and the second bold is ignored.
		if (charStyle == null)
			charStyle = (IntProperty) p.getPropertyIfSet(
					SpanProperties.charStyleId);
		
		if (bold == null)
			bold = (BooleanProperty) p.getPropertyIfSet(SpanProperties.bold);
		
		if (italic == null)
			italic = (BooleanProperty) p.getPropertyIfSet(SpanProperties.italic);
		
		if (underlineType == null)
			underlineType = (IntProperty) p
					.getPropertyIfSet(SpanProperties.underlineType);
		
		if (charSpacing == null)
			charSpacing = (IntProperty) p.getPropertyIfSet(
					SpanProperties.charSpacing);
		
		// The value stored under SpanProperties.fontColor lands in _color, so readers looking for
		// the font colour must use that field.
		if (_color == null)
			_color = (ColorProperty) p.getPropertyIfSet(
					SpanProperties.fontColor);
		
		if (shadingColor == null)
			shadingColor = (ColorProperty) p.getPropertyIfSet(
					SpanProperties.shadingColor);
		
		if (backgroundColor == null)
			backgroundColor = (ColorProperty) p.getPropertyIfSet(
					SpanProperties.backgroundColor);
		
		if (strikeType == null)
			strikeType = (IntProperty) p.getPropertyIfSet(
					SpanProperties.strikeType);
		
		if (doubleStrikeType == null)
			doubleStrikeType = (IntProperty) p.getPropertyIfSet(
					SpanProperties.doubleStrikeType);
		
		if (underlineColor == null)
			underlineColor = (ColorProperty) p.getPropertyIfSet(
					SpanProperties.underlineColor);
		
		if (verticalAlign == null)
			verticalAlign = (IntProperty) p.getPropertyIfSet(
					SpanProperties.verticalAlign);
		
		if (fontHint == null)
			fontHint = (IntProperty) p.getPropertyIfSet(
					SpanProperties.fontHint);
		
		if (smallCaps == null)
			smallCaps = (BooleanProperty) p.getPropertyIfSet(
					SpanProperties.smallCaps);
		
		if (language == null)
			language = (IntProperty) p.getPropertyIfSet(
					SpanProperties.language);
		
		// highlight and border use their own property classes. A stored value of a different class
		// makes the cast throw ClassCastException, and the same holds for every cast in this
		// method.
		if (highlight == null)
			highlight = (HighlightProperty) p.getPropertyIfSet(
					SpanProperties.highlight);
		
		if (border == null)
			border = (BorderProperty) p.getPropertyIfSet(
					SpanProperties.border);
		
		if (hidden == null)
			hidden = (BooleanProperty) p.getPropertyIfSet(
					SpanProperties.hidden);
		
		if (shadowed == null)
			shadowed = (BooleanProperty) p.getPropertyIfSet(
					SpanProperties.shadowed);
		
		if (outlined == null)
			outlined = (BooleanProperty) p.getPropertyIfSet(
					SpanProperties.outlined);
		
		if (scaleWidth == null)
			scaleWidth = (IntProperty) p.getPropertyIfSet(
					SpanProperties.scaleWidth);
		
		if (characterSpacingValue == null)
			characterSpacingValue = (IntProperty) p.getPropertyIfSet(
					SpanProperties.characterSpacingValue);
	}
}
