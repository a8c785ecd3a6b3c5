/*
 * Lays out a grid of HorizontalMathContainer cells stored row by row in _elements, so cell i is in
 * row i / _columnsCount and column i % _columnsCount. addRow takes the column count from the first
 * row and counts the rows. measureContent measures the non-empty cells, applies the control span
 * style, then measures the empty cells. It reads the alignment, gap and placeholder properties,
 * records column widths and row extents, and sets the total size from the vertical alignment.
 * drawContent walks the cells in the same order using those arrays, so measure must run first.
 */
package com.fenlerel.office.word.documentModel.math;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;
import com.fenlerel.office.word.documentModel.properties.math.MatrixColumnProperties;
import com.fenlerel.office.word.fields.NumberingRenderer;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;

import java.util.ArrayList;
import java.util.Arrays;

public class Matrix extends MathElement {
    private static final long serialVersionUID = -5515124308181685655L;
    static final boolean assertionsDisabled = (!Matrix.class.desiredAssertionStatus());
    /**
     * Spacing unit from TextRun.getSpacing at the scaled font. It pads the left and right edges
     * and the top and bottom metrics, and twenty of these make the line height used for gaps.
     */
    protected transient float spacing;
    protected transient float[] columnWidths;
    protected transient float[] rowAscents;
    protected transient float[] rowDescents;
    /**
     * One entry per column: 0 leaves a cell at its column's left edge, 2 pushes it to the right
     * edge, and any other value centres it.
     */
    protected transient int[] columnAlignments;
    /**
     * From BASE_JUSTIFICATION, default 1. A value of 0 puts the last row's baseline on the matrix
     * baseline, 2 puts the first row's there, and any other value centres the stack.
     */
    protected transient int matrixAlignment;
    /**
     * Set to -1 when there is no COLUMN_SPACING property. Otherwise it is the least distance from
     * one column's start to the next column's start, so each step is max(width + columnGap,
     * maxColumnGap).
     */
    protected transient float maxColumnGap;
    protected transient float columnGap;
    protected transient float rowGap;
    /**
     * Least clearance between a row and the one above it; set to 0.4 times the line height,
     * truncated.
     */
    protected transient float minRowGap;
    /**
     * From HIDE_PLACEHOLDERS. When it is set, empty cells are still measured but are not drawn.
     */
    protected transient boolean hideEmptyCells;
    /**
     * Set to -1 until the first addRow fixes it.
     */
    protected int _columnsCount = -1;
    protected int _rowsCount = 0;

    public Matrix() {
        this._elements = new ArrayList();
    }

    // Converts a gap given by a spacing rule and value into pixels, relative to the default line height
    private int convertLength(DrawingCanvas canvas, int m_lRule, int m_val, int lineHeight) {
        // Rule 1 gives 1.5 lines, 2 gives two lines, 3 converts the value from tenths through the
        // canvas, and 4 multiplies the value by the line height; rule 0 or any other value gives
        // one line. Example: a line height of 40 with rule 1 gives 60.
        switch (m_lRule) {
            case 1:
                return (int) (((double) lineHeight) * 1.5d);
            case 2:
                return lineHeight * 2;
            case 3:
                return (int) canvas.tenthsToPixels(m_val);
            case 4:
                return m_val * lineHeight;
            default:
                return lineHeight;
        }
    }

    private void applySpanStyle(DocumentModel model, DrawingCanvas canvas) {
        ContainerProperty containerProp = (ContainerProperty) getProperty(MathProperties.CONTROL_PROPERTIES);
        if (containerProp != null) {
            SpanProperties style = (SpanProperties) containerProp.getProperties();
            if (style != null && !style.isEmpty()) {
                NumberingRenderer.applySpanProperties(model, canvas, style);
            }
        }
    }

    /**
     * lineHeight is passed as ch2. COLUMN_GAP_RULE and COLUMN_GAP both default to 0, so with
     * neither property the gap is one line height.
     */
    private int columnGapOf(DrawingCanvas canvas, int ch2) {
        IntProperty rule = (IntProperty) getProperty(MathProperties.COLUMN_GAP_RULE);
        int _m_lRule = 0;
        if (rule != null) {
            _m_lRule = rule.getValue();
        }
        int val = 0;
        IntProperty value = (IntProperty) getProperty(MathProperties.COLUMN_GAP);
        if (value != null) {
            val = value.getValue();
        }
        return convertLength(canvas, _m_lRule, val, ch2);
    }

    /**
     * Works the same way as columnGapOf, using the row spacing properties instead.
     */
    private int rowGapOf(DrawingCanvas canvas, int ch2) {
        IntProperty rule = (IntProperty) getProperty(MathProperties.ROW_SPACING_RULE);
        int _m_lRule = 0;
        if (rule != null) {
            _m_lRule = rule.getValue();
        }
        int val = 0;
        IntProperty value = (IntProperty) getProperty(MathProperties.ROW_SPACING);
        if (value != null) {
            val = value.getValue();
        }
        return convertLength(canvas, _m_lRule, val, ch2);
    }

    @Override
    protected void measureContent(DocumentModel model, DrawingCanvas canvas) {
        int size = this._elements.size();
        // Needs at least one cell and a complete grid. With assertions off it returns and keeps
        // the metrics from before.
        if (size <= 0 || size != this._columnsCount * this._rowsCount) {
            if (!assertionsDisabled) {
                throw new AssertionError();
            }
            return;
        }
        this.bottomExtent = 0;
        this.topExtent = 0;
        this.ascent = 0;
        this.descent = 0;
        this._width = 0;
        for (int i = 0; i < size; i++) {
            HorizontalMathContainer container = (HorizontalMathContainer) this._elements.get(i);
            if (!container.isEmpty()) {
                container.measure(model, canvas);
                if (container.getWidth() > this._width) {
                    this._width = container.getWidth();
                }
            }
        }
        // Empty cells are measured after the control style is applied
        applySpanStyle(model, canvas);
        for (int i = 0; i < size; i++) {
            HorizontalMathContainer container = (HorizontalMathContainer) this._elements.get(i);
            if (container.isEmpty()) {
                container.measure(model, canvas);
                if (container.getWidth() > this._width) {
                    this._width = container.getWidth();
                }
            }
        }
        this.hideEmptyCells = false;
        BooleanProperty property = (BooleanProperty) getProperty(MathProperties.HIDE_PLACEHOLDERS);
        if (property != null) {
            this.hideEmptyCells = property.getValue();
        }
        ArrayProperty matrixColProperty = (ArrayProperty) getProperty(MathProperties.MATRIX_COLUMNS);
        // Each MATRIX_COLUMNS entry applies its _mcJc to _count consecutive columns. Entries past
        // the last column are ignored, and columns no entry covers get 1. Example: three columns
        // with entries (count 1, 0) and (count 5, 2) give 0, 2, 2.
        this.columnAlignments = new int[this._columnsCount];
        if (matrixColProperty != null) {
            int k = 0;
            int realColumnsCount = matrixColProperty.size();
            for (int j = 0; j < realColumnsCount; j++) {
                MatrixColumnProperties _matrixColProperty = (MatrixColumnProperties) matrixColProperty.getElement(j);
                for (int n = 0; n < _matrixColProperty._count && k < this.columnAlignments.length; n++) {
                    this.columnAlignments[k] = _matrixColProperty._mcJc;
                    k++;
                }
            }
            while (k < this.columnAlignments.length) {
                this.columnAlignments[k] = 1;
                k++;
            }
        } else {
            Arrays.fill(this.columnAlignments, 1);
        }
        // The font is scaled before the spacing is read; measure's save and restore surround this
        // change.
        float defaultSize = canvas.getTextPaintStore().getTextSize();
        canvas.getTextPaintStore().setTextSize(TextRun.scaleFontSize(this._size, defaultSize));
        this.spacing = (float) TextRun.getSpacing(canvas);
        this.columnWidths = new float[this._columnsCount];
        this.rowAscents = new float[this._rowsCount];
        this.rowDescents = new float[this._rowsCount];
        // Rows take the largest top and bottom extent of their cells, and columns take the widest
        // cell. Example: with 2 columns, cell 3 updates row 1 and column 1.
        for (int i = 0; i < size; i++) {
            HorizontalMathContainer container = (HorizontalMathContainer) this._elements.get(i);
            this.rowAscents[i / this._columnsCount] = Math.max(this.rowAscents[i / this._columnsCount], (float) container.getTopExtent());
            this.rowDescents[i / this._columnsCount] = Math.max(this.rowDescents[i / this._columnsCount], (float) container.getBottomExtent());
            this.columnWidths[i % this._columnsCount] = Math.max(this.columnWidths[i % this._columnsCount], (float) container.getWidth());
        }
        // ch2 is the line height handed to the gap rules: twenty spacing units.
        float ch2 = this.spacing * 20.0f;
        this.columnGap = (float) columnGapOf(canvas, (int) ch2);
        this.maxColumnGap = -1.0f;
        IntProperty spacingProp = (IntProperty) getProperty(MathProperties.COLUMN_SPACING);
        if (spacingProp != null) {
            this.maxColumnGap = canvas.tenthsToPixels(spacingProp.getValue());
        }
        // Width is spacing, then each column, then one gap between neighbouring columns, then
        // spacing. Example: spacing 2, columns 30 and 10, columnGap 40 and no maximum give 2 + 30
        // + 40 + 10 + 2 = 84. With maxColumnGap 100 the gap becomes 100 - 30 = 70.
        this._width = (int) this.spacing;
        for (int l = 0; l < this.columnWidths.length; l++) {
            this._width = (int) (((float) this._width) + this.columnWidths[l]);
            if (l < this.columnWidths.length - 1) {
                if (this.maxColumnGap == -1.0f || this.columnWidths[l] + this.columnGap >= this.maxColumnGap) {
                    this._width = (int) (((float) this._width) + this.columnGap);
                } else {
                    this._width = (int) (((float) this._width) + (this.maxColumnGap - this.columnWidths[l]));
                }
            }
        }
        this._width += (int) this.spacing;
        this.matrixAlignment = 1;
        IntProperty prop = (IntProperty) getProperty(MathProperties.BASE_JUSTIFICATION);
        if (prop != null) {
            this.matrixAlignment = prop.getValue();
        }
        this.rowGap = (float) rowGapOf(canvas, (int) ch2);
        this.minRowGap = (float) ((int) (0.4f * ch2));
        // Each row after the first steps down by max(rowGap, its ascent + minRowGap) below the
        // previous row's bottom extent. Example: rowGap 40, minRowGap 16 and a row ascent of 30
        // give 40 - 30 = 10 < 16, so the step is 30 + 16 = 46. Case 0 stacks that height above the
        // last row's baseline, case 2 below the first row's, and the default splits it in half.
        switch (this.matrixAlignment) {
            case 0:
                this.bottomExtent = (int) this.rowDescents[this._rowsCount - 1];
                this.descent = (int) (((float) this.bottomExtent) + this.spacing);
                if (this._rowsCount == 1) {
                    this.topExtent += this.rowAscents[0];
                } else if (this.rowGap - this.rowAscents[this._rowsCount - 1] < this.minRowGap) {
                    this.topExtent += this.rowAscents[this._rowsCount - 1] + this.minRowGap;
                } else {
                    this.topExtent += this.rowGap;
                }
                // Walks upward from the second-to-last row. Each term adds a row's descent plus
                // the step to the row beneath it, and row 0 also adds its own ascent.
                for (int row = this._rowsCount - 2; row >= 0; row--) {
                    if (row == 0) {
                        this.topExtent += this.rowAscents[row] + this.rowDescents[row];
                    } else if (this.rowGap - this.rowAscents[row] < this.minRowGap) {
                        this.topExtent += (this.rowAscents[row] + this.rowDescents[row]) + this.minRowGap;
                    } else {
                        this.topExtent += this.rowGap + this.rowDescents[row];
                    }
                }
                this.ascent = (int) (((float) this.topExtent) + this.spacing);
                return;
            case 2:
                this.topExtent = (int) this.rowAscents[0];
                this.ascent = (int) (((float) this.topExtent) + this.spacing);
                this.bottomExtent = (int) (((float) this.bottomExtent) + this.rowDescents[0]);
                for (int row = 1; row < this._rowsCount; row++) {
                    if (this.rowGap - this.rowAscents[row] < this.minRowGap) {
                        this.bottomExtent += (this.rowAscents[row] + this.rowDescents[row]) + this.minRowGap;
                    } else {
                        this.bottomExtent += this.rowGap + this.rowDescents[row];
                    }
                }
                this.descent = (int) (((float) this.bottomExtent) + this.spacing);
                return;
            default:
                float offset = 0.0f;
                for (int row = 0; row < this._rowsCount; row++) {
                    if (row == 0) {
                        offset += this.rowAscents[row] + this.rowDescents[row];
                    } else if (this.rowGap - this.rowAscents[row] < this.minRowGap) {
                        offset += (this.rowAscents[row] + this.rowDescents[row]) + this.minRowGap;
                    } else {
                        offset += this.rowGap + this.rowDescents[row];
                    }
                    // Half the stack height, rounded up; it is recomputed after every row, so the
                    // value left is for the whole stack. Example: 51 gives 25.5 + 0.999, truncated
                    // to 26.
                    this.bottomExtent = (int) ((offset / 2.0f) + 0.999d);
                    this.topExtent = this.bottomExtent;
                    this.descent = (int) (((float) this.topExtent) + this.spacing);
                    this.ascent = this.descent;
                }
                return;
        }
    }

    @Override
    protected void drawContent(DocumentModel model, DrawingCanvas canvas, float x, float y) {
        int size = this._elements.size();
        if (size <= 0) {
            if (!assertionsDisabled) {
                throw new AssertionError();
            }
            return;
        }
        float xoffset = x + this.spacing;
        // Starts at the first row's baseline, measured from y. Example: topExtent 26 and a
        // first-row ascent of 12 put that baseline 14 above y.
        float yoffset = -((float) this.topExtent) + this.rowAscents[0];
        float columnOffset = 0.0f;
        for (int i = 0; i < size; i++) {
            HorizontalMathContainer container = (HorizontalMathContainer) this._elements.get(i);
            int column = i % this._columnsCount;
            int row = i / this._columnsCount;
            float xoffsetHorizontalShift = 0.0f;
            // Example: a column 40 wide holding a 30-wide cell shifts it by 10 for alignment 2, or
            // by 20 - 15 = 5 when centred.
            if (this.columnAlignments[column] == 2) {
                xoffsetHorizontalShift = this.columnWidths[column] - ((float) container.getWidth());
            } else if (this.columnAlignments[column] != 0) {
                xoffsetHorizontalShift = (this.columnWidths[column] / 2.0f) - ((float) (container.getWidth() / 2));
            }
            if (!this.hideEmptyCells || !container.isEmpty()) {
                container.draw(model, canvas, (columnOffset + xoffset) + xoffsetHorizontalShift, y + yoffset);
            }
            // After the last column, x goes back to the first column and y moves to the next row's
            // baseline using the same step rule as the measurement.
            if (column == this._columnsCount - 1) {
                if (row < this._rowsCount - 1) {
                    yoffset += (Math.max(this.rowGap - this.rowAscents[row + 1], this.minRowGap) + this.rowAscents[row + 1]) + this.rowDescents[row];
                    columnOffset = 0.0f;
                } else {
                    columnOffset = 0.0f;
                }
            } else {
                columnOffset += this.columnWidths[column];
                // This advances x the same way the width total was built, so cells line up with
                // the measured width.
                if (this.maxColumnGap == -1.0f || this.columnWidths[column] + this.columnGap >= this.maxColumnGap) {
                    columnOffset += this.columnGap;
                } else {
                    columnOffset += this.maxColumnGap - this.columnWidths[column];
                }
            }
        }
    }

    @Override
    public void increaseSize() {
        super.increaseSize();
        int size = this._elements.size();
        for (int i = 0; i < size; i++) {
            this._elements.get(i).increaseSize();
        }
    }

    @Override
    public void decreaseSize() {
        super.decreaseSize();
        int size = this._elements.size();
        for (int i = 0; i < size; i++) {
            this._elements.get(i).decreaseSize();
        }
    }

    /**
     * A row whose length differs from the first row's is dropped, and with assertions on it
     * throws.
     */
    public void addRow(ArrayList<HorizontalMathContainer> row) {
        if (this._columnsCount == -1) {
            this._columnsCount = row.size();
        }
        if (this._columnsCount == row.size()) {
            this._rowsCount++;
            this._elements.addAll(row);
            return;
        }
        if (!assertionsDisabled) {
            throw new AssertionError();
        }
    }

    @Override
    public void setElements(ArrayList<MathElement> elements) {
        // The row and column counts are not changed here. They are serialized fields, so a
        // deserialized matrix keeps them while OMath restores its cells.
        this._elements = elements;
    }
}
