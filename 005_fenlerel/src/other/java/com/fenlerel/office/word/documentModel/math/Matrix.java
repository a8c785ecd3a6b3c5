/*
 * Lays out a grid of HorizontalMathContainer cells kept row-major in one list, with the column
 * count fixed by the first added row. measureContent measures cells (non-empty ones before span
 * properties are applied, empty ones after), reads column alignment, empty-cell hiding, spacing
 * and vertical alignment properties, then stores per-column widths and per-row extents and derives
 * the total width and vertical extents. drawContent walks the cells in the same order using those
 * stored arrays, so it depends on a prior measure.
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
import com.fenlerel.office.word.fields.SpanPropertyUtils;
import com.fenlerel.office.word.view.render.PageCanvas;

import java.util.ArrayList;
import java.util.Arrays;

public class Matrix extends MathElement {

	private static final long serialVersionUID = -5515124308181685655L;

	/**
	 * Stays -1 until the first addRow sets it to that row's length.
	 */
	protected int _columnsCount = -1;

	protected int _rowsCount = 0;

	/**
	 * Widest cell per column, filled in measureContent.
	 */
	protected transient float[] columnWidths;

	/**
	 * Largest cell upper extent per row; rowLowerExtents holds the same for lower extents.
	 */
	protected transient float[] rowUpperExtents;

	protected transient float[] rowLowerExtents;

	protected transient float cellMargin;

	// 0 - left, 1 - center, 2 - right
	protected transient int[] columnAlignments;

	/**
	 * Vertical placement: 2 puts the first row's baseline on the element baseline, 0 the last
	 * row's, and any other value centers the grid; defaults to 1.
	 */
	protected transient int alignment;

	/**
	 * Minimum column pitch in pixels from the columnWidth property, or -1 when that property is
	 * unset.
	 */
	protected transient float maxColumnWidth;

	protected transient float columnGap;

	protected transient float rowGap;

	protected transient float minRowGap;

	protected transient boolean hideEmptyCells;

	public Matrix() {
		super();
		_elements = new ArrayList<MathElement>();
	}

	@Override
	protected void measureContent(DocumentModel sourceDocument,
			PageCanvas canvas) {
		int containersCount = _elements.size();
		// The cell count must equal columns times rows; otherwise nothing is computed and the
		// metrics keep their previous values.
		if (containersCount <= 0
				|| containersCount != _columnsCount * _rowsCount) {
			assert false;
			return;
		}

		upperExtent = 0;
		lowerExtent = 0;
		ascent = 0;
		descent = 0;
		_width = 0;

		// The widths gathered in these two loops are replaced later, when _width is rebuilt from
		// columnWidths.
		for (int i = 0; i < containersCount; ++i) {
			HorizontalMathContainer mathContainer = (HorizontalMathContainer) _elements
					.get(i);
			if (mathContainer.isEmpty())
				continue;

			mathContainer.measure(sourceDocument, canvas);
			if (mathContainer.getWidth() > _width)
				_width = mathContainer.getWidth();
		}

		/*
		 * The span properties are applied only after the non-empty containers
		 * have been measured.
		 */
		applySpanProperties(sourceDocument, canvas);

		for (int i = 0; i < containersCount; ++i) {
			HorizontalMathContainer mathContainer = (HorizontalMathContainer) _elements
					.get(i);
			if (!mathContainer.isEmpty())
				continue;

			mathContainer.measure(sourceDocument, canvas);
			if (mathContainer.getWidth() > _width)
				_width = mathContainer.getWidth();
		}

		BooleanProperty hideEmptyCellsProperty = (BooleanProperty) getProperty(MathProperties.hideEmptyCells);
		hideEmptyCells = false;
		if (hideEmptyCellsProperty != null)
			hideEmptyCells = hideEmptyCellsProperty.getValue();

		ArrayProperty mcsProp = (ArrayProperty) getProperty(MathProperties.matrixColumns);
		columnAlignments = new int[_columnsCount];
		int currIndex = 0;
		// Each entry sets the alignment of the next count columns; entries past the column count
		// are ignored and columns not covered default to 1. Example: entries (alignment 0, count
		// 2) and (2, 1) on 4 columns give [0, 0, 2, 1].
		if (mcsProp != null) {
			int nElements = mcsProp.size();
			for (int i = 0; i < nElements; i++) {
				MatrixColumnProperties mcp = (MatrixColumnProperties) mcsProp
						.getElement(i);

				int alignment = mcp._mcJc;
				int count = mcp._count;

				for (int j = 0; j < count && currIndex < columnAlignments.length; j++, currIndex++)
					columnAlignments[currIndex] = alignment;
			}

			for (; currIndex < columnAlignments.length; currIndex++)
				columnAlignments[currIndex] = 1;
		} else
			Arrays.fill(columnAlignments, 1);

		/*
		 * Scale the font size to this element's size level.
		 */
		float fontSize = canvas.getTextPaint().getFontSize();
		fontSize = TextRun.getScaledFontSize(_size, fontSize);
		canvas.getTextPaint().setFontSize(fontSize);

		cellMargin = TextRun.getSpacing(canvas);

		columnWidths = new float[_columnsCount];
		rowUpperExtents = new float[_rowsCount];
		rowLowerExtents = new float[_rowsCount];

		// Cell i sits at row i / _columnsCount and column i % _columnsCount; with 3 columns, cell
		// 7 is row 2, column 1.
		for (int i = 0; i < containersCount; ++i) {
			HorizontalMathContainer mathContainer = (HorizontalMathContainer) _elements
					.get(i);
			rowUpperExtents[i / _columnsCount] = Math.max(
					rowUpperExtents[i / _columnsCount],
					mathContainer.getUpperExtent());
			rowLowerExtents[i / _columnsCount] = Math.max(
					rowLowerExtents[i / _columnsCount],
					mathContainer.getLowerExtent());
			columnWidths[i % _columnsCount] = Math.max(
					columnWidths[i % _columnsCount], mathContainer.getWidth());
		}

		// Base unit for the gaps: twenty spacing units, truncated to int where it is passed on.
		float defaultInterval = cellMargin * 20;

		columnGap = computeColumnGap(canvas, (int) defaultInterval);

		maxColumnWidth = -1;
		IntProperty maxColumnWidthProp = (IntProperty) getProperty(MathProperties.columnWidth);
		if (maxColumnWidthProp != null) {
			maxColumnWidth = canvas.tenthsToPixels(maxColumnWidthProp
					.getValue());
		}

		// Width is margin, columns and gaps, then margin again; a gap follows each column but the
		// last, and when maxColumnWidth is set and a column plus gap is still under it, the column
		// is padded to exactly maxColumnWidth instead. Example: widths 30 and 50, gap 10,
		// maxColumnWidth 60, margin 2 give 2 + 30 + 30 + 50 + 2 = 114.
		_width = (int) cellMargin;
		for (int i = 0; i < columnWidths.length; ++i) {
			_width += columnWidths[i];
			if (i < columnWidths.length - 1) {
				if (maxColumnWidth != -1
						&& (columnWidths[i] + columnGap) < maxColumnWidth)
					_width += (maxColumnWidth - columnWidths[i]);
				else
					_width += columnGap;
			}
		}

		_width += (int) cellMargin;

		alignment = 1;
		IntProperty alignIntProp = (IntProperty) getProperty(MathProperties.alignment);
		if (alignIntProp != null)
			alignment = alignIntProp.getValue();

		rowGap = computeRowGap(canvas, (int) defaultInterval);

		// Example: a defaultInterval of 40 gives a minimum gap of 16.
		minRowGap = (int) (0.4f * defaultInterval);

		// Each row after the first adds its upper and lower extents plus max(rowGap minus its
		// upper extent, minRowGap), the same step drawContent uses between baselines; so rowGap is
		// the distance from one row's bottom to the next row's baseline, raised when that leaves
		// less than minRowGap above the next row.
		float centerReper = 0;
		switch (alignment) {
		case 2:
			// the first row is on the baseline
			upperExtent = (int) rowUpperExtents[0];
			ascent = (int) (upperExtent + cellMargin);
			lowerExtent += rowLowerExtents[0];

			for (int i = 1; i < _rowsCount; ++i)
				if (rowGap - rowUpperExtents[i] < minRowGap)
					lowerExtent += rowUpperExtents[i] + rowLowerExtents[i]
							+ minRowGap;
				else
					lowerExtent += rowGap + rowLowerExtents[i];

			descent = (int) (lowerExtent + cellMargin);

			break;
		case 0:
			// the last row is on the baseline
			lowerExtent = (int) rowLowerExtents[_rowsCount - 1];
			descent = (int) (lowerExtent + cellMargin);

			if (_rowsCount == 1)
				upperExtent = (int) rowUpperExtents[0];
			else if (rowGap - rowUpperExtents[_rowsCount - 1] < minRowGap)
				upperExtent += rowUpperExtents[_rowsCount - 1] + minRowGap;
			else
				upperExtent += rowGap;

			for (int i = _rowsCount - 2; i >= 0; --i)
				if (i == 0)
					upperExtent += rowUpperExtents[i] + rowLowerExtents[i];
				else if (rowGap - rowUpperExtents[i] < minRowGap)
					upperExtent += rowUpperExtents[i] + rowLowerExtents[i]
							+ minRowGap;
				else
					upperExtent += rowGap + rowLowerExtents[i];

			ascent = (int) (upperExtent + cellMargin);

			break;
		default:
			// centered on the baseline
			for (int i = 0; i < _rowsCount; ++i) {

				// centerReper accumulates the full grid height row by row with the same steps as
				// the other cases.
				if (i == 0)
					centerReper += rowUpperExtents[i] + rowLowerExtents[i];
				else if (rowGap - rowUpperExtents[i] < minRowGap)
					centerReper += rowUpperExtents[i] + rowLowerExtents[i]
							+ minRowGap;
				else
					centerReper += rowGap + rowLowerExtents[i];

				// Half the height is rounded up unless the fraction is tiny: 41 gives 20.5 +
				// 0.999, truncated to 21; upper and lower extents are equal, so the baseline sits
				// mid-grid.
				upperExtent = (int) (centerReper / 2 + .999);
				lowerExtent = upperExtent;

				descent = ascent = (int) (upperExtent + cellMargin);
			}
			break;
		}
	}

	@Override
	protected void drawContent(DocumentModel sourceDocument,
			PageCanvas canvas, float x, float y) {
		int containersCount = _elements.size();
		if (containersCount <= 0) {
			assert false;
			return;
		}

		// Cells start after the left margin; y goes from the element baseline up to the grid top
		// and then down to the first row's baseline.
		x += cellMargin;
		y -= upperExtent;

		float currentColumnXOffset = 0;
		y += rowUpperExtents[0];

		for (int i = 0; i < containersCount; ++i) {
			HorizontalMathContainer mathContainer = (HorizontalMathContainer) _elements
					.get(i);

			int column = i % _columnsCount;
			int row = i / _columnsCount;

			// Alignment 2 right-aligns the cell in its column, 0 keeps it at the left, any other
			// value centers it.
			float myAdditionalXOffset = 0;
			if (columnAlignments[column] == 2)
				myAdditionalXOffset = columnWidths[column]
						- mathContainer.getWidth();
			else if (columnAlignments[column] != 0)
				myAdditionalXOffset = (columnWidths[column] / 2 - mathContainer
						.getWidth() / 2);

			// Hidden empty cells are not drawn but still take up their column and row space.
			if (!hideEmptyCells || !mathContainer.isEmpty())
				mathContainer.draw(sourceDocument, canvas, x
						+ currentColumnXOffset + myAdditionalXOffset, y);

			// After the last column the x offset resets and y advances by the same row step that
			// measureContent summed.
			if (column == _columnsCount - 1) {
				currentColumnXOffset = 0;
				if (row < _rowsCount - 1) {
					float localRowGap = Math.max(rowGap
							- rowUpperExtents[row + 1], minRowGap);
					y += rowLowerExtents[row] + rowUpperExtents[row + 1]
							+ localRowGap;
				}
			} else {
				// Column advance repeats the width computation, including the padding to
				// maxColumnWidth.
				currentColumnXOffset += columnWidths[column];
				if (maxColumnWidth != -1
						&& (columnWidths[column] + columnGap) < maxColumnWidth)
					currentColumnXOffset += (maxColumnWidth - columnWidths[column]);
				else
					currentColumnXOffset += columnGap;
			}
		}
	}

	/**
	 * Cells are appended in order, keeping the row-major layout; a row whose length differs from
	 * the fixed column count is not added, and only an assertion flags it.
	 */
	public void addRow(ArrayList<HorizontalMathContainer> row) {
		if (_columnsCount == -1)
			_columnsCount = row.size();

		if (_columnsCount == row.size()) {
			++_rowsCount;
			_elements.addAll(row);
		} else
			assert false;
	}

	private void applySpanProperties(DocumentModel sourceDocument,
			PageCanvas canvas) {
		ContainerProperty cp = (ContainerProperty) getProperty(MathProperties.spanProperties);
		if (cp != null) {
			SpanProperties spanProperties = (SpanProperties) cp.getProperties();

			if (spanProperties == null || spanProperties.isEmpty())
				return;

			SpanPropertyUtils.applySpanPropertiesNoDefault(sourceDocument,
					canvas, spanProperties);
		}
	}

	@Override
	public void incrementSize() {
		super.incrementSize();
		int containersCount = _elements.size();
		for (int i = 0; i < containersCount; ++i)
			_elements.get(i).incrementSize();
	}

	@Override
	public void decrementSize() {
		super.decrementSize();
		int containersCount = _elements.size();
		for (int i = 0; i < containersCount; ++i)
			_elements.get(i).decrementSize();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setChildren(ArrayList<MathElement> children) {
		// The count is not checked here; measureContent returns early if it does not match columns
		// times rows.
		_elements = (ArrayList) children;
	}

	private int computeColumnGap(PageCanvas canvas, int defaultInterval) {
		int spacingType = 0;
		IntProperty columnSpacingTypeProp = (IntProperty) getProperty(MathProperties.columnSpacingType);
		if (columnSpacingTypeProp != null)
			spacingType = columnSpacingTypeProp.getValue();

		int columnSpacing = 0;
		IntProperty columnSpaceProp = (IntProperty) getProperty(MathProperties.columnSpacing);
		if (columnSpaceProp != null)
			columnSpacing = columnSpaceProp.getValue();

		return scaleSpacing(canvas, spacingType, columnSpacing, defaultInterval);
	}

	/**
	 * Same as computeColumnGap but reads the row spacing properties; missing properties give type
	 * 0 and spacing 0.
	 */
	private int computeRowGap(PageCanvas canvas, int defaultInterval) {
		int spacingType = 0;
		IntProperty columnSpacingTypeProp = (IntProperty) getProperty(MathProperties.rowSpacingType);
		if (columnSpacingTypeProp != null)
			spacingType = columnSpacingTypeProp.getValue();

		int columnSpacing = 0;
		IntProperty columnSpaceProp = (IntProperty) getProperty(MathProperties.rowSpacing);
		if (columnSpaceProp != null)
			columnSpacing = columnSpaceProp.getValue();

		return scaleSpacing(canvas, spacingType, columnSpacing, defaultInterval);
	}

	// defaultInterval = cellMargin * 20
	private int scaleSpacing(PageCanvas canvas, int spacingType,
			int spacingInTenths, int defaultInterval) {
		// Type 1 multiplies the interval by 1.5 and type 2 by 2, type 3 replaces it with
		// spacingInTenths converted to pixels, type 4 multiplies it by spacingInTenths, and any
		// other type keeps it; the compound multiply truncates back to int, so 25 * 1.5 gives 37.
		switch (spacingType) {
		case 1:
			defaultInterval *= 1.5;
			break;
		case 2:
			defaultInterval *= 2;
			break;
		case 3:
			// explicit spacing given in tenths
			defaultInterval = (int) canvas.tenthsToPixels(spacingInTenths);
			break;
		case 4:
			// multiple of the default spacing
			defaultInterval *= spacingInTenths;
			break;
		}

		return defaultInterval;
	}
}
