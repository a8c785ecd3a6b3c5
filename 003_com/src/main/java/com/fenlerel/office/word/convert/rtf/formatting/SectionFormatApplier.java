/*
 * Collects page and section layout for one section from successive section property sets, keeping
 * the first value found for each field, so sets applied earlier take precedence. applyStyle and
 * applyDocumentDefaults pass no section sets, so styles and document defaults leave these fields
 * untouched. Every field is an object that stays null until a source supplies its id. No fallback
 * is filled in, because applyDefaultValues is not overridden.
 */
package com.fenlerel.office.word.convert.rtf.formatting;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ColumnsProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.NoteDefinitionProperty;

public class SectionFormatApplier extends PropertyApplier {
    public SectionFormatApplier(DocumentModel document) {
        super(document);
    }

	public IntProperty pageWidth;
	public IntProperty pageHeight;
	public IntProperty pageOrientation;
	public IntProperty topMargin;
	public IntProperty bottomMargin;
	public IntProperty leftMargin;
	public IntProperty rightMargin;
	public IntProperty gutter;
	public IntProperty headerY;
	public IntProperty footerY;
	public IntProperty headerDistance;
	public IntProperty footerDistance;
	public IntProperty sectionBreakType;
	public IntProperty pageNumberStart;
	/**
	 * titlePage and evenOddHeaders hold the BooleanProperty object as found. A null field means no
	 * source supplied it, which readers must tell apart from a property holding false.
	 */
	public BooleanProperty titlePage;
	public ColumnsProperty columns;
	public BooleanProperty evenOddHeaders;
	public NoteDefinitionProperty footnoteProperties;
	public NoteDefinitionProperty endnoteProperties;
	
	@Override
	protected void collectSectionProperties(ElementProperties sectionProps) {
		// Each field is filled only while still null. Example: if the first set lacks id 313 and a
		// second set carries it, pageNumberStart comes from the second set, while the first set's
		// other values stay.
		if (this.pageWidth == null)
            this.pageWidth = (IntProperty) sectionProps.getProperty(300);
        
		if (this.pageHeight == null)
            this.pageHeight = (IntProperty) sectionProps.getProperty(301);
        
		if (this.pageOrientation == null)
		    this.pageOrientation = (IntProperty) sectionProps.getProperty(303);
        
		if (this.topMargin == null)
            this.topMargin = (IntProperty) sectionProps.getProperty(302);
        
		if (this.bottomMargin == null)
            this.bottomMargin = (IntProperty) sectionProps.getProperty(304);
        
		if (this.leftMargin == null)
            this.leftMargin = (IntProperty) sectionProps.getProperty(305);
        
        if (this.rightMargin == null)
            this.rightMargin = (IntProperty) sectionProps.getProperty(306);
        
        if (this.gutter == null)
            this.gutter = (IntProperty) sectionProps.getProperty(307);
        
        if (this.headerY == null)
            this.headerY = (IntProperty) sectionProps.getProperty(308);
        
        if (this.footerY == null)
            this.footerY = (IntProperty) sectionProps.getProperty(310);
        
        if (this.headerDistance == null)
            this.headerDistance = (IntProperty) sectionProps.getProperty(309);
        
        if (this.footerDistance == null)
            this.footerDistance = (IntProperty) sectionProps.getProperty(311);
        
        if (this.sectionBreakType == null)
            this.sectionBreakType = (IntProperty) sectionProps.getProperty(312);
        
        if (this.pageNumberStart == null)
            this.pageNumberStart = (IntProperty) sectionProps.getProperty(313);
        
        if (this.titlePage == null)
            this.titlePage = (BooleanProperty) sectionProps.getProperty(314);
        
        // As with every field, the value stored at the id must be of the field's type, or the cast
        // throws ClassCastException.
        if (this.columns == null)
            this.columns = (ColumnsProperty) sectionProps.getProperty(317);
        
        if (this.evenOddHeaders == null)
            this.evenOddHeaders = (BooleanProperty) sectionProps.getProperty(318);
        
        if (this.footnoteProperties == null)
            this.footnoteProperties = (NoteDefinitionProperty) sectionProps.getProperty(315);
        
        if (this.endnoteProperties == null)
            this.endnoteProperties = (NoteDefinitionProperty) sectionProps.getProperty(316);
	}

	@Override
	protected void onReset() {
		// Every field must be cleared here, as a leftover value would block all sources of the
		// next section; PropertyApplier.reset calls this after clearing the row and column.
		this.pageWidth = null;
		this.pageHeight = null;
		this.pageOrientation = null;
		this.topMargin = null;
		this.bottomMargin = null;
		this.leftMargin = null;
		this.rightMargin = null;
		this.gutter = null;
		this.headerY = null;
		this.footerY = null;
		this.headerDistance = null;
		this.footerDistance = null;
		this.sectionBreakType = null;
		this.pageNumberStart = null;
		this.titlePage = null;
		this.columns = null;
		this.evenOddHeaders = null;
		this.footnoteProperties = null;
		this.endnoteProperties = null;
	}
}
