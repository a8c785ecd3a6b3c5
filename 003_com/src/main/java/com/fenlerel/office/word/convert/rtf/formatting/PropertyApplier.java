/*
 * Base for collectors that build up the resolved formatting of one element by applying property
 * sets in priority order. Public apply methods skip null sets and pass the rest to protected
 * collect hooks, which do nothing unless a subclass overrides them. applyStyle feeds a style's own
 * property sets to those hooks and can then walk its base chain. Table styles pick conditional
 * formats from the row, column and flags stored by setRow and setColumn. reset clears that
 * position and then lets the subclass clear its fields, so it belongs before each new element.
 */
package com.fenlerel.office.word.convert.rtf.formatting;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.documentModel.styles.NumberingStyle;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

public abstract class PropertyApplier {
	protected final DocumentModel document;
	/**
	 * Id of the style whose own properties are being applied, or -1 at any other time; subclasses
	 * read it through getCurrentStyleId.
	 */
	private int currentStyle;
	
	public final void applySectionProperties(ElementProperties sectionProps) {
	    if (sectionProps != null)
	        collectSectionProperties(sectionProps);
	}
	
	public final void applyParagraphProperties(ElementProperties paragraphProps) {
	    if (paragraphProps != null)
	        collectParagraphProperties(paragraphProps);
	}
	
	public final void applyCharacterProperties(ElementProperties spanProps) {
	    if (spanProps != null)
	        collectCharacterProperties(spanProps);
	}

	public final void applyBorderProperties(ElementProperties borderProps) {
	    if (borderProps != null)
	        collectBorderProperties(borderProps);
	}

	public final void applyRowProperties(ElementProperties rowProps) {
	    if (rowProps != null)
	        collectRowProperties(rowProps);
	}

	public final void applyCellProperties(ElementProperties cellProps) {
	    if (cellProps != null)
	        collectCellProperties(cellProps);
	}

	protected void collectBorderProperties(ElementProperties borderProps) {
	}
	
	protected void collectRowProperties(ElementProperties rowProps) {
	}
	
	protected void collectSectionProperties(ElementProperties sectionProps) {
	}
	
	protected void collectParagraphProperties(ElementProperties paragraphProps) {
	}
	
	protected void collectCharacterProperties(ElementProperties spanProps) {
	}

	public final void applyStyleProperties(ElementProperties props, boolean checkParent, int defaultStyle) {
	    // Property 0 of props names the style, and defaultStyle is used when props is null or
	    // lacks it. Example: props without id 0 and defaultStyle 7 apply style 7, while a result
	    // of -1 applies nothing.
	    applyStyle(props != null ? props.getIntProperty(0, defaultStyle) : defaultStyle, checkParent);
	}
	
	protected void collectCellProperties(ElementProperties cellProps) {
	}
	
	protected PropertyApplier(DocumentModel document) {
	    this.currentStyle = -1;
	    this.document = document;
	}
	
	public final void applyDocumentDefaults() {
	    Styles styles = this.document.getStyles();
	    applyCharacterProperties(styles.getDefaultSpanProperties());
	    applyParagraphProperties(styles.getDefaultParagraphProperties());
	    // Collected values are kept, so document defaults only fill fields that earlier calls left
	    // empty, and applyDefaultValues runs last to fill any remaining gaps.
	    applyDefaultValues();
	}
	
	protected void applyDefaultValues() {
	}
	
	protected final int getCurrentStyleId() {
	    return this.currentStyle;
	}
	
	/**
	 * Within one format the order is character, paragraph, cell, row and then table properties, so
	 * where two of these fill the same field the earlier kind wins.
	 */
	private void applyTableFormat(TableStyle.TableFormat tableFormat) {
	    if (tableFormat != null) {
	        applyCharacterProperties(tableFormat.getSpanProps());
	        applyParagraphProperties(tableFormat.getParagraphProps());
	        applyCellProperties(tableFormat.getCellProps());
	        applyRowProperties(tableFormat.getRowProps());
	        applyBorderProperties(tableFormat.getTableProps());
	    }
	}
	
	public final void applyStyle(int styleId, boolean checkParent) {
	    if (styleId == -1)
	        return;
	    // currentStyle holds this style's id only while its own property sets are applied. It is
	    // cleared after the switch, and the recursive call for the base style sets its own id.
	    this.currentStyle = styleId;
	    Style style = this.document.getStyles().getStyle(styleId);
	    switch (style.getType()) {
	    case 0:
	        ParagraphStyle paragraphStyle = (ParagraphStyle) style;
	        applyCharacterProperties(paragraphStyle.getSpanProperties());
	        applyParagraphProperties(paragraphStyle.getParagraphProperties());
	        break;
	    case 1:
	        applyCharacterProperties(((SpanStyle) style).getSpanProperties());
	        break;
	    case 2:
	        // Already collected values are kept, so the more specific table formats go first.
	        TableStyle tableStyle = (TableStyle) style;
	        // Example: a cell at row 0, column 0 with both flags false receives cell format 1,
	        // then the first-column, first-row and index-0 banding formats, then the whole-table
	        // format.
	        if (this.firstRowFlag) {
	            if (this.firstColumnFlag)
	                applyTableFormat(tableStyle.getCellFormat(2));
	            if (this._col == 0)
	                applyTableFormat(tableStyle.getCellFormat(3));
	        }
	        if (_row == 0) {
		        if (this.firstColumnFlag)
		            applyTableFormat(tableStyle.getCellFormat(0));
		        if (this._col == 0)
		            applyTableFormat(tableStyle.getCellFormat(1));
            }
	        if (this.firstColumnFlag)
	            applyTableFormat(tableStyle.getLastColumnFormat());
	        if (this._col == 0)
	            applyTableFormat(tableStyle.getFirstColumnFormat());
	        if (this.firstRowFlag)
	            applyTableFormat(tableStyle.getLastRowFormat());
	        if (_row == 0) 
	            applyTableFormat(tableStyle.getFirstRowFormat());
	        // Banding is skipped while the row or column is still -1 from reset.
	        if (_row != -1)
	            applyTableFormat(tableStyle.getRowBandingFormatFor(_row));
	        if (_col != -1)
	            applyTableFormat(tableStyle.getColumnBandingFormatFor(_col));
	        applyTableFormat(tableStyle.getWholeTableFormat());
	        applyTableFormat(tableStyle.getWholeTableFormat());
	        break;
	    case 3:
	    	applyParagraphProperties(((NumberingStyle) style).getParagraphProperties());
	    	break;
	    default:
	        assert false;
	    }
	    this.currentStyle = -1;
	    if (checkParent)
	        applyStyle(style.getBaseId(), true);
	}
	
	protected abstract void onReset();
	
	protected boolean firstRowFlag;
	protected boolean firstColumnFlag;
	protected int _row;
	protected int _col;
	
	/**
	 * Must come before setRow and setColumn for each element, since it sets both positions back to
	 * -1 and both flags to false.
	 */
	public final void reset() {
	    this._row = -1;
	    this._col = -1;
	    this.firstRowFlag = false;
	    this.firstColumnFlag = false;
	    onReset();
	}
	
	public final void setRow(int row, boolean first) {
	    this._row = row;
	    this.firstRowFlag = first;
	}
	
	public final void setColumn(int col, boolean first) {
	    this._col = col;
	    this.firstColumnFlag = first;
	}

	// Returns 0 for width type 0, the value for width type 2 and -1 otherwise.
	protected static final int getWidthValue(ElementProperties eProps, int propId) {
	    WidthProperty wProp = (WidthProperty) eProps.getProperty(propId);
	    if (wProp != null) {
	        switch (wProp.getType()) {
	        case 0:
	            return 0;
	        case 2:
	            return wProp.getValue();
	        }
	    }
	    return -1;
	}
}
