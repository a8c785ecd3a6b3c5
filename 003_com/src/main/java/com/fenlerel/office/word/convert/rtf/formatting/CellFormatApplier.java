/*
 * Gathers the formatting of one table cell from several property sources and keeps the first value
 * found for each field, so the source applied earliest wins. Object fields use null and int fields
 * use -1 to mean not yet set. onReset restores those markers, and applyDefaultValues fills the
 * preferred width at the end. Cell-level property sets arrive through collectCellProperties and
 * table-level ones through collectBorderProperties. In the table-level case, the row, column and
 * flags set on the base class decide which table border becomes each cell edge.
 */
package com.fenlerel.office.word.convert.rtf.formatting;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

public class CellFormatApplier extends PropertyApplier {
    public CellFormatApplier(DocumentModel document) {
        super(document);
    }

    public WidthProperty preferredWidth;
    /**
     * The int fields use -1 as not-yet-set because getWidthValue and the -1 fallbacks passed to
     * getIntProperty also yield -1 when a source lacks the value, which leaves the field open for
     * a later source.
     */
    public int verticalAlignment;
    public BooleanProperty noWrap;
    public int marginTop;
    public int marginLeft;
    public int marginBottom;
    public int marginRight;
    public BorderProperty topBorder;
    public BorderProperty bottomBorder;
    public BorderProperty leftBorder;
    public BorderProperty rightBorder;
    public BorderProperty diagonalDownBorder;
    public BorderProperty diagonalUpBorder;
    public ColorProperty backgroundColor;
    public ColorProperty patternColor;
    public int shadingPattern;

    @Override
    protected void collectBorderProperties(ElementProperties borderProps) {
        // Outer table borders apply only on matching edges: 1007 when the row index is 0, 1008
        // when firstRowFlag is set, 1009 for column 0 and 1010 when firstColumnFlag is set. These
        // are the ids that RowFormatApplier stores as its top, bottom, left and right borders.
        if (this._row == 0 && this.topBorder == null)
            this.topBorder = (BorderProperty) borderProps.getProperty(1007);

        if (this.firstRowFlag && this.bottomBorder == null)
            this.bottomBorder = (BorderProperty) borderProps.getProperty(1008);

        if (this._col == 0 && this.leftBorder == null)
            this.leftBorder = (BorderProperty) borderProps.getProperty(1009);
        
        if (this.firstColumnFlag && this.rightBorder == null)
            this.rightBorder = (BorderProperty) borderProps.getProperty(1010);

        // Any top or bottom edge still empty takes the inner horizontal border 1011, and any left
        // or right edge takes the vertical border 1012. Example: a cell at row 2, column 0 with
        // both flags false gets 1009 on its left, 1012 on its right and 1011 above and below.
        // After reset the row and column are -1, so only the inner borders apply.
        if (this.topBorder == null || this.bottomBorder == null) {
            BorderProperty hBorder = (BorderProperty) borderProps.getProperty(1011);
            if (this.topBorder == null)
                this.topBorder = hBorder;
            if (this.bottomBorder == null)
                this.bottomBorder = hBorder;
        }

        if (this.leftBorder == null || this.rightBorder == null) {
            BorderProperty vBorder = (BorderProperty) borderProps.getProperty(1012);
            if (this.leftBorder == null)
                this.leftBorder = vBorder;
            if (this.rightBorder == null)
                this.rightBorder = vBorder;
        }
    }

    @Override
    protected void collectCellProperties(ElementProperties cellProps) {
        if (this.preferredWidth == null)
            this.preferredWidth = (WidthProperty) cellProps.getProperty(503);

        if (this.verticalAlignment == -1)
            this.verticalAlignment = cellProps.getIntProperty(519, -1);

        if (this.noWrap == null)
            this.noWrap = (BooleanProperty) cellProps.getProperty(502);

        if (this.marginTop == -1)
            this.marginTop = getWidthValue(cellProps, 504);

        if (this.marginLeft == -1)
            this.marginLeft = getWidthValue(cellProps, 505);

        if (this.marginBottom == -1)
            this.marginBottom = getWidthValue(cellProps, 506);

        if (this.marginRight == -1)
            this.marginRight = getWidthValue(cellProps, 507);

        // Within one table format, applyCellProperties runs before applyBorderProperties, so these
        // cell borders take precedence over the table borders picked in collectBorderProperties.
        if (this.topBorder == null)
            this.topBorder = (BorderProperty) cellProps.getProperty(508);

        if (this.bottomBorder == null)
            this.bottomBorder = (BorderProperty) cellProps.getProperty(509);

        if (this.leftBorder == null)
            this.leftBorder = (BorderProperty) cellProps.getProperty(510);

        if (this.rightBorder == null)
            this.rightBorder = (BorderProperty) cellProps.getProperty(511);

        if (this.diagonalDownBorder == null)
            this.diagonalDownBorder = (BorderProperty) cellProps.getProperty(521);

        if (this.diagonalUpBorder == null)
            this.diagonalUpBorder = (BorderProperty) cellProps.getProperty(520);

        if (this.backgroundColor == null)
            this.backgroundColor = (ColorProperty) cellProps.getProperty(515);

        if (this.patternColor == null)
            this.patternColor = (ColorProperty) cellProps.getProperty(516);

        if (this.shadingPattern == -1)
            this.shadingPattern = cellProps.getIntProperty(517, -1);
    }

    @Override
    protected void applyDefaultValues() {
        // Only the preferred width gets a fallback; every other field can stay null or -1 after
        // all sources, and readers must treat that as unset.
        if (this.preferredWidth == null)
            this.preferredWidth = WidthProperty.DEFAULT;
    }

    @Override
    protected void onReset() {
        this.preferredWidth = null;
        this.verticalAlignment = -1;
        this.noWrap = null;
        this.marginTop = -1;
        this.marginLeft = -1;
        this.marginBottom = -1;
        this.marginRight = -1;
        this.topBorder = null;
        this.bottomBorder = null;
        this.leftBorder = null;
        this.rightBorder = null;
        this.diagonalDownBorder = null;
        this.diagonalUpBorder = null;
        this.backgroundColor = null;
        this.patternColor = null;
        this.shadingPattern = -1;
    }
}
