/*
 * Collects paragraph formatting from the property sets that StyleApplier feeds it, keeping the
 * first value seen for each field so earlier sources override later ones. Each frame call reads
 * the paragraph properties, then, the first time a list id appears, resolves the list level
 * through ListLevelReader and reads that level's numbering properties as further paragraph
 * properties. Only fields still null after the paragraph's own sources are filled from numbering.
 * reset clears all fields before a new paragraph.
 */
package com.fenlerel.office.word.convert.rtf.formatting;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;

public class ParagraphApplier extends StyleApplier {
	public IntProperty leftIndent;
	public IntProperty rightIndent;
	public IntProperty firstLineIndent;
	public IntProperty hangingIndent;
	public IntProperty spaceBefore;
	public IntProperty spaceAfter;
	public IntProperty lineSpacing;
	public IntProperty lineSpacingRule;

	public BooleanProperty keepLines;
	public ColorProperty foregroundColor;
	public ColorProperty backgroundColor;
	public IntProperty outlineLevel;

	public BorderProperty topBorder;
	public BorderProperty bottomBorder;
	public BorderProperty leftBorder;
	public BorderProperty rightBorder;
	public BorderProperty boxBorder;
	public BorderProperty frameBorder;

	public BooleanProperty contextualSpacing;
	public BooleanProperty widowControl;

	public BooleanProperty keepNext;
	public BooleanProperty pageBreakBefore;

	/**
	 * Shared reader; findListLevel moves it across levels, so it is left on whatever level reset
	 * last chose.
	 */
	private ListLevelReader listLevelReader;

	/**
	 * List id of the paragraph, -1 until a property set names one; the first id found is kept.
	 */
	public int _listId;
	/**
	 * Level index within that list, -1 until resolved.
	 */
	public int listLevel;

	public ParagraphApplier(DocumentModel document) {
		super(document);
		listLevelReader = new ListLevelReader(document);
	}

	@Override
	protected void onReset() {
		leftIndent = null;
		rightIndent = null;
		firstLineIndent = null;
		hangingIndent = null;
		spaceBefore = null;
		spaceAfter = null;
		lineSpacing = null;
		lineSpacingRule = null;
		keepLines = null;
		foregroundColor = null;
		backgroundColor = null;
		outlineLevel = null;
		topBorder = null;
		bottomBorder = null;
		leftBorder = null;
		rightBorder = null;
		boxBorder = null;
		frameBorder = null;
		contextualSpacing = null;
		widowControl = null;
		keepNext = null;
		pageBreakBefore = null;
		_listId = -1;
		listLevel = -1;
	}

	@Override
	protected void onFrameProps(ElementProperties props) {
		readParagraphProps(props);

		// Only the first source that names a list (property 209) is used; later ones, such as base
		// styles, cannot change the list or level.
		if (_listId == -1) {
			_listId = props.getIntProperty(209, -1);
			if (_listId != -1) {
				listLevel = props.getIntProperty(210, -1);
				// With no explicit level (property 210), direct properties with no style being
				// applied give level 0, while properties coming from a style take the level whose
				// property 904 names that style.
				if (listLevel == -1) {
					int applyingStyle = getApplyingStyle();
					if (applyingStyle == -1)
						listLevel = 0;
					else
						listLevel = findListLevel(_listId, applyingStyle);
				}

				// Needed after findListLevel, which leaves the reader on the last level it tried
				// rather than the chosen one.
				listLevelReader.reset(_listId, listLevel);
				props = listLevelReader.getNumberingProperties();
				// Numbering properties go through the same first-set-wins read, so they only fill
				// gaps; a numbering indent, for example, is used only when no earlier source set
				// leftIndent.
				if (props != null)
					readParagraphProps(props);
			}
		}
	}

	/**
	 * Scans every level of the list in order and returns the first whose property 904 equals
	 * styleId; 0 when none matches.
	 */
	private int findListLevel(int listId, int styleId) {
		for (int i = 0; i < ListProperties.levelIds.length; i++) {
			listLevelReader.reset(listId, i);
			if (listLevelReader.getLevelId() == styleId)
				return i;
		}

		return 0;
	}

	/**
	 * Each field is taken from props only while still null, so the order of calls decides
	 * precedence; a property absent here leaves the field null for later sources. Each cast throws
	 * if the id holds a different property type.
	 */
	private void readParagraphProps(ElementProperties props) {
		if (leftIndent == null)
			leftIndent = (IntProperty) props
					.getPropertyIfSet(200);
		if (rightIndent == null)
			rightIndent = (IntProperty) props
					.getPropertyIfSet(201);
		if (firstLineIndent == null)
			firstLineIndent = (IntProperty) props
					.getPropertyIfSet(202);
		if (hangingIndent == null)
			hangingIndent = (IntProperty) props
					.getPropertyIfSet(208);
		if (spaceBefore == null)
			spaceBefore = (IntProperty) props
					.getPropertyIfSet(203);
		if (spaceAfter == null)
			spaceAfter = (IntProperty) props.getPropertyIfSet(204);
		if (lineSpacing == null)
			lineSpacing = (IntProperty) props.getPropertyIfSet(205);
		if (lineSpacingRule == null)
			lineSpacingRule = (IntProperty) props
					.getPropertyIfSet(206);
		if (keepLines == null)
			keepLines = (BooleanProperty) props
					.getPropertyIfSet(207);
		if (foregroundColor == null)
			foregroundColor = (ColorProperty) props
					.getPropertyIfSet(211);
		if (backgroundColor == null)
			backgroundColor = (ColorProperty) props
					.getPropertyIfSet(212);
		if (outlineLevel == null)
			outlineLevel = (IntProperty) props
					.getPropertyIfSet(213);

		if (topBorder == null)
			topBorder = (BorderProperty) props.getPropertyIfSet(214);
		if (bottomBorder == null)
			bottomBorder = (BorderProperty) props.getPropertyIfSet(215);
		if (leftBorder == null)
			leftBorder = (BorderProperty) props.getPropertyIfSet(216);
		if (rightBorder == null)
			rightBorder = (BorderProperty) props.getPropertyIfSet(217);
		if (boxBorder == null)
			boxBorder = (BorderProperty) props.getPropertyIfSet(218);
		if (frameBorder == null)
			frameBorder = (BorderProperty) props
					.getPropertyIfSet(219);

		if (contextualSpacing == null)
			contextualSpacing = (BooleanProperty) props
					.getPropertyIfSet(220);

		if (widowControl == null)
			widowControl = (BooleanProperty) props
					.getPropertyIfSet(222);
		if (keepNext == null)
			keepNext = (BooleanProperty) props.getPropertyIfSet(223);
		if (pageBreakBefore == null)
			pageBreakBefore = (BooleanProperty) props
					.getPropertyIfSet(224);
	}

}
