/*
 * Collects the formatting of a table row from successive sources, keeping the first value found
 * for each field. Table-level sets reach it through collectBorderProperties and supply the header
 * row count, width, alignment, offsets, margins, borders, shading and cantSplit. Row-level sets
 * reach it through collectRowProperties and supply headerRepeat, indent, height, rowCantSplit,
 * left offset and alignment. Object fields use null and int fields use -1 to mean not set.
 */
package com.fenlerel.office.word.convert.rtf.formatting;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;

public class RowFormatApplier extends PropertyApplier {
    public RowFormatApplier(DocumentModel document) {
        super(document);
    }

    public BooleanProperty headerRepeat;
    public int rowIndent;
    public int _height;
    public BooleanProperty rowCantSplit;
    public int leftOffset;
    public int _alignment;
    public int headerRowCount;
    public WidthProperty preferredWidth;
    public int rightOffset;
    public int marginTop;
    public int marginLeft;
    public int marginBottom;
    public int marginRight;
    public BorderProperty topBorder;
    public BorderProperty bottomBorder;
    public BorderProperty leftBorder;
    public BorderProperty rightBorder;
    public BorderProperty horizontalBorder;
    public BorderProperty verticalBorder;
    public ColorProperty backgroundColor;
    public ColorProperty patternColor;
    public int shadingPattern;
    /**
     * rowCantSplit comes from row-level sets and cantSplit from table-level id 1017; the two are
     * kept apart, and neither fills the other.
     */
    public BooleanProperty cantSplit;

    @Override
    protected void collectBorderProperties(ElementProperties rowProps) {
        // Reads table-level ids 1000 to 1018, which arrive through applyBorderProperties.
        if (this.headerRowCount == -1)
            this.headerRowCount = rowProps.getIntProperty(1018, -1);

        if (this.preferredWidth == null)
            this.preferredWidth = (WidthProperty) rowProps.getProperty(1000);

        if (this._alignment == -1)
            this._alignment = rowProps.getIntProperty(1013, -1);

        if (this.leftOffset == -1) {
            // getWidthValue returns -1 for a missing width or for any type other than 0 or 2, so
            // the offset stays open for a later source. Example: a width of type 2 with value 360
            // sets 360.
            this.leftOffset = getWidthValue(rowProps, 1001);
        }

        if (this.rightOffset == -1) {
            this.rightOffset = getWidthValue(rowProps, 1002);
        }

        if (this.marginTop == -1) {
            this.marginTop = getWidthValue(rowProps, 1003);
        }

        if (this.marginLeft == -1) {
            this.marginLeft = getWidthValue(rowProps, 1004);
        }

        if (this.marginBottom == -1) {
            this.marginBottom = getWidthValue(rowProps, 1005);
        }

        if (this.marginRight == -1) {
            this.marginRight = getWidthValue(rowProps, 1006);
        }

        if (this.topBorder == null)
            this.topBorder = (BorderProperty) rowProps.getProperty(1007);

        if (this.bottomBorder == null)
            this.bottomBorder = (BorderProperty) rowProps.getProperty(1008);

        if (this.leftBorder == null)
            this.leftBorder = (BorderProperty) rowProps.getProperty(1009);

        if (this.rightBorder == null)
            this.rightBorder = (BorderProperty) rowProps.getProperty(1010);

        if (this.horizontalBorder == null)
            this.horizontalBorder = (BorderProperty) rowProps.getProperty(1011);

        if (this.verticalBorder == null)
            this.verticalBorder = (BorderProperty) rowProps.getProperty(1012);

        if (this.backgroundColor == null)
            this.backgroundColor = (ColorProperty) rowProps.getProperty(1014);

        if (this.patternColor == null)
            this.patternColor = (ColorProperty) rowProps.getProperty(1015);

        if (this.shadingPattern == -1)
            this.shadingPattern = rowProps.getIntProperty(1016, -1);

        if (this.cantSplit == null)
            this.cantSplit = (BooleanProperty) rowProps.getProperty(1017);
    }

    @Override
    protected void collectRowProperties(ElementProperties rowProps) {
        if (this.headerRepeat == null)
            this.headerRepeat = (BooleanProperty) rowProps.getProperty(1100);

        if (this.rowIndent == -1)
            this.rowIndent = rowProps.getIntProperty(1103, -1);

        if (this._height == -1)
            this._height = rowProps.getIntProperty(1102, -1);

        if (this.rowCantSplit == null)
            this.rowCantSplit = (BooleanProperty) rowProps.getProperty(TableRowProperties.CANT_SPLIT);

        // leftOffset and _alignment are filled from both row and table sets. applyTableFormat
        // applies row properties before table properties, so within one table format the row-level
        // values win.
        if (this.leftOffset == -1) {
            this.leftOffset = getWidthValue(rowProps, TableRowProperties.LEFT_OFFSET);
        }

        if (this._alignment == -1)
            this._alignment = rowProps.getIntProperty(TableRowProperties.ALIGNMENT, -1);
    }

    @Override
    protected void applyDefaultValues() {
        // headerRowCount falls back to 0 and preferredWidth to WidthProperty.DEFAULT; every other
        // field may remain null or -1.
        if (this.headerRowCount == -1)
            this.headerRowCount = 0;

        if (this.preferredWidth == null)
            this.preferredWidth = WidthProperty.DEFAULT;
    }

    @Override
    protected void onReset() {
        // Each field must be cleared here; otherwise a previous row's value would keep a new
        // source from setting it.
        this.headerRepeat = null;
        this.rowIndent = -1;
        this._height = -1;
        this.rowCantSplit = null;
        this.leftOffset = -1;
        this._alignment = -1;
        this.headerRowCount = -1;
        this.preferredWidth = null;
        this.rightOffset = -1;
        this.marginTop = -1;
        this.marginLeft = -1;
        this.marginBottom = -1;
        this.marginRight = -1;
        this.topBorder = null;
        this.bottomBorder = null;
        this.leftBorder = null;
        this.rightBorder = null;
        this.horizontalBorder = null;
        this.verticalBorder = null;
        this.backgroundColor = null;
        this.patternColor = null;
        this.shadingPattern = -1;
        this.cantSplit = null;
    }
}
