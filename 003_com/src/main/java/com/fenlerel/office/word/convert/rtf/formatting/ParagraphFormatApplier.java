/*
 * Collects paragraph formatting from successive property sources, keeping the first value seen for
 * each field, and resolves the list a paragraph belongs to. Each paragraph source fills the plain
 * fields first. The first source that names a list fixes the list id and level, and that level's
 * paragraph properties then fill what the source left empty before any later source is applied.
 * Character sources are ignored because collectCharacterProperties is not overridden. The shared
 * listLevelProperties instance is reset for each lookup, so its content reflects only the latest
 * call.
 */
package com.fenlerel.office.word.convert.rtf.formatting;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;

public class ParagraphFormatApplier extends PropertyApplier {
    private ListLevelProperties listLevelProperties;

	public IntProperty leftIndent;
	public IntProperty rightIndent;
	public IntProperty firstLineIndent;
	public IntProperty keepNext;
	public IntProperty spacingBefore;
	public IntProperty spacingAfter;
	public IntProperty lineSpacing;
	public IntProperty lineSpacingRule;
	public BooleanProperty keepTogether;
	public ColorProperty backgroundColor;
	public ColorProperty patternColor;
	public IntProperty outlineLevel;
	public BorderProperty topBorder;
	public BorderProperty bottomBorder;
	public BorderProperty leftBorder;
	public BorderProperty rightBorder;
	public BorderProperty betweenBorder;
	public BorderProperty barBorder;
	public BooleanProperty pageBreakBefore;
	public BooleanProperty widowControl;
	public BooleanProperty suppressLineNumbers;
	public BooleanProperty suppressAutoHyphens;
	/**
	 * _listId and listLevel stay -1 until a source supplies a list id; once set, later sources
	 * cannot change them until onReset.
	 */
	public int _listId;
	public int listLevel;

    public ParagraphFormatApplier(DocumentModel document) {
		super(document);
		this.listLevelProperties = new ListLevelProperties(document);
	}

	/**
	 * Fills each still-null field from its matching id and never replaces a value set by an
	 * earlier source. Ids 209 and 210, the list id and level, are read by
	 * collectParagraphProperties instead.
	 */
	private void readTableProperties(ElementProperties pProps) {
		if (this.leftIndent == null)
			this.leftIndent = (IntProperty) pProps.getProperty(200);
		
		if (this.rightIndent == null)
			this.rightIndent = (IntProperty) pProps.getProperty(201);
		
		if (this.firstLineIndent == null)
			this.firstLineIndent = (IntProperty) pProps.getProperty(202);
		
		if (this.keepNext == null)
			this.keepNext = (IntProperty) pProps.getProperty(208);
        
		if (this.spacingBefore == null)
			this.spacingBefore = (IntProperty) pProps.getProperty(203);
        
		if (this.spacingAfter == null)
			this.spacingAfter = (IntProperty) pProps.getProperty(204);
        
		if (this.lineSpacing == null)
            this.lineSpacing = (IntProperty) pProps.getProperty(205);

        if (this.lineSpacingRule == null)
            this.lineSpacingRule = (IntProperty) pProps.getProperty(206);

        if (this.keepTogether == null)
            this.keepTogether = (BooleanProperty) pProps.getProperty(207);

        if (this.backgroundColor == null)
            this.backgroundColor = (ColorProperty) pProps.getProperty(211);

        if (this.patternColor == null)
            this.patternColor = (ColorProperty) pProps.getProperty(212);

        if (this.outlineLevel == null)
            this.outlineLevel = (IntProperty) pProps.getProperty(213);

        if (this.topBorder == null)
            this.topBorder = (BorderProperty) pProps.getProperty(214);

        if (this.bottomBorder == null)
            this.bottomBorder = (BorderProperty) pProps.getProperty(215);

        if (this.leftBorder == null)
            this.leftBorder = (BorderProperty) pProps.getProperty(216);

        if (this.rightBorder == null)
            this.rightBorder = (BorderProperty) pProps.getProperty(217);

        if (this.betweenBorder == null)
            this.betweenBorder = (BorderProperty) pProps.getProperty(218);

        if (this.barBorder == null)
            this.barBorder = (BorderProperty) pProps.getProperty(219);

        if (this.pageBreakBefore == null)
            this.pageBreakBefore = (BooleanProperty) pProps.getProperty(220);

        if (this.widowControl == null)
            this.widowControl = (BooleanProperty) pProps.getProperty(222);

        if (this.suppressLineNumbers == null)
            this.suppressLineNumbers = (BooleanProperty) pProps.getProperty(223);

        if (this.suppressAutoHyphens == null)
            this.suppressAutoHyphens = (BooleanProperty) pProps.getProperty(224);
	}

	/**
	 * Scans the list's levels in order and returns the first whose style id equals styleId, or 0
	 * when none matches. Example: if levels 0 and 1 have style -1 and level 2 has style 12,
	 * styleId 12 yields 2. Each step resets listLevelProperties, so the caller must reset it again
	 * for the chosen level.
	 */
	private int findLevelForStyle(int listId, int styleId) {
	    for (int i = 0; i < ListProperties.levelIds.length; i++) {
	        this.listLevelProperties.reset(listId, i);
	        if (this.listLevelProperties.getStyleId() == styleId)
	            return i;
	    }
	    return 0;
	}

	@Override
	protected void collectParagraphProperties(ElementProperties paragraphProps) {
		readTableProperties(paragraphProps);
		if (this._listId == -1) {
			this._listId = paragraphProps.getIntProperty(209, -1);
			if (this._listId != -1) {
			    this.listLevel = paragraphProps.getIntProperty(210, -1);
			    // Without an explicit level, the style being applied picks it. getCurrentStyleId
			    // is -1 outside PropertyApplier.applyStyle, so a list named in direct paragraph
			    // properties without a level gets level 0.
			    if (this.listLevel == -1) {
			        int currentStyle = getCurrentStyleId();
			        this.listLevel = (currentStyle == -1) ? 0 : findLevelForStyle(this._listId, currentStyle);
			    }
			    this.listLevelProperties.reset(this._listId, this.listLevel);
				ElementProperties lvlProps = this.listLevelProperties.getLevelParagraphProperties();
				// Level properties come after the source's own values and fill only gaps, so the
				// paragraph or style that named the list overrides its level's settings.
				if (lvlProps != null)
					readTableProperties(lvlProps);
			}
		}
	}

	@Override
	protected void onReset() {
		// Every field must be cleared here; otherwise a value from the previous paragraph would
		// block the new paragraph's sources.
		this.leftIndent = null;
		this.rightIndent = null;
		this.firstLineIndent = null;
		this.keepNext = null;
		this.spacingBefore = null;
		this.spacingAfter = null;
		this.lineSpacing = null;
		this.lineSpacingRule = null;
		this.keepTogether = null;
		this.backgroundColor = null;
		this.patternColor = null;
		this.outlineLevel = null;
		this.topBorder = null;
		this.bottomBorder = null;
		this.leftBorder = null;
		this.rightBorder = null;
		this.betweenBorder = null;
		this.barBorder = null;
		this.pageBreakBefore = null;
		this.widowControl = null;
		this.suppressLineNumbers = null;
		this.suppressAutoHyphens = null;
		this._listId = -1;
		this.listLevel = -1;
	}
}
