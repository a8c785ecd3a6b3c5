/*
 * Computes table geometry for a document view: cell widths, each cell's margins, padding and fixed
 * height part, and per-row spacing taken from border and width properties. layoutTable moves the
 * shared elementProperties resolver to each cell's text offset and writes the widths into the
 * table's cellCache. For tableLayout 0 it also turns cell right edges into columns, maps cells
 * onto columns with computeSpans, scales the columns to the available width, and widens columns
 * whose content needs more room. measureTableWidth and its two helpers measure that content and
 * store the results in tableCache. attachView must run first, because every other method reads the
 * document and model that it captures. elementProperties and margins are scratch state that each
 * call overwrites.
 */
package com.fenlerel.office.word.view.BoxMaster;

import android.util.Pair;

import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.implementation.TablePropertiesHolder;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;
import com.fenlerel.office.word.documentModel.properties.TableStylePropertyResolver;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.Base.LayoutResult;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.TableCell;
import com.fenlerel.office.word.view.layout.TableLayout;
import com.fenlerel.office.word.view.layout.TableLayout.PositionIterator;
import com.fenlerel.office.word.documentModel.CharClassifier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class TableLayoutBase {
	/**
	 * getDocument and getWordDocument read through this reference, so they need the view to still
	 * be reachable.
	 */
	protected WeakReference<DocumentBoxMaster> viewRef;
	protected DocumentBoxMaster view;
	protected ElementRangeSink _document;
	protected DocumentModel _wordDocument;
	protected DrawingCanvas converter;
	/**
	 * One resolver is reused by every method, and each update moves it to a new text offset, so a
	 * read only reflects the most recent update.
	 */
	protected TableStylePropertyResolver elementProperties = new TableStylePropertyResolver();
	/**
	 * Scratch rectangle that computeCellHeight fills with cell margins in the document's units
	 * before converting them to pixels.
	 */
	BoxRect margins = new BoxRect();
	public boolean dirty;
	protected SectionPropertiesCache scratchProperties = new SectionPropertiesCache();
	/**
	 * One-shot flag: requestCheck sets it, and the next adjustBreakPosition call clears it.
	 */
	private boolean needsCheck;
	/**
	 * Maps (start offset, nesting level) to (measured width, holder where the scan stopped).
	 * measureTableWidth fills it, and nothing in this class removes entries.
	 */
	protected HashMap<Pair<Integer, Integer>, Pair<Integer, TablePropertiesHolder>> tableCache = new HashMap<Pair<Integer, Integer>, Pair<Integer, TablePropertiesHolder>>();

	/**
	 * When a subclass returns true, layoutTable recomputes even if the width is the same as at the
	 * last layout.
	 */
	protected boolean isAlwaysRelayout() {
		return false;
	}

	protected void requestCheck() {
		needsCheck = true;
	}

	// When a check was requested, moves the break to just before the paragraph start
	protected int adjustBreakPosition(int nextCharacterPosition, int cp, LayoutNode section, int sectionOffset) {
		// The flag is cleared here, so only the first call after requestCheck can move the break;
		// later calls return the position unchanged.
		if (!needsCheck)
			return nextCharacterPosition;
		else
			needsCheck = false;

		// If the view has been collected, getDocument would fail, so the break is kept.
		if (viewRef.get() == null)
			return nextCharacterPosition;
		NodeIterator paragraphIterator = section.cursorAt(nextCharacterPosition);
		if (paragraphIterator == null || !paragraphIterator.hasNext())
			return nextCharacterPosition;

		paragraphIterator.peek();
		// getOffset is relative to the section, and adding sectionOffset makes it a document
		// position.
		int paragraphStart = paragraphIterator.getOffset() + sectionOffset;
		// The break moves only when the paragraph starts after cp.
		if (cp >= paragraphStart)
			return nextCharacterPosition;

		ElementRangeSink document = getDocument();
		CharSequence sequence = document.getText(paragraphStart, nextCharacterPosition - paragraphStart);
		// If any special character lies between the paragraph start and the break, the break stays
		// where it is.
		for (int i = 0, n = sequence.length(); i < n; ++i)
			if (CharClassifier.isSpecialChar(sequence.charAt(i)))
				return nextCharacterPosition;

		// At this point cp < paragraphStart, so for any cp of 0 or more there is a character at
		// paragraphStart - 1 to read.
		char ch = document.getText(paragraphStart - 1, 1).charAt(0);
		if (ch == '\ue000' || ch == '\ue001' || ch == '\ue002')
			return nextCharacterPosition; 
		// Example: with cp 100, a paragraph starting at 120 and a break at 135, the method returns
		// 119.
		return paragraphStart - 1;
	}

	protected final ElementRangeSink getDocument() {
		return viewRef.get()._document;
	}

	protected final DocumentModel getWordDocument() {
		return viewRef.get()._wordDocument;
	}

	public abstract LayoutResult createBox(int offset, int wrapMin, int wrapMax, int availableWidth, int rightMargin, boolean multiColumns, boolean keepTogether);

	/**
	 * Sets the cell's borders, margins and padding, and returns only the non-content part of its
	 * height in pixels: padding plus border and spacing. The caller must add the content height.
	 */
	public int computeCellHeight(TableLayout table, TableCell cell, PositionIterator pit, int cellContentOffset, int cellLevel, int cellSpacingTopSpilledToContents, int cellSpacingBottomSpilledToContents, float spacingBefore, float spacingAfter) {
		elementProperties.update(_wordDocument, _document, cellContentOffset, cellLevel, table, cell);

		// getRowWidth is in tenths and is converted to pixels here. A positive value selects the
		// first margin branch below.
		final float borderWidth = converter.tenthsToPixels(elementProperties.getRowWidth());

		boolean firstRow = table.isRowEnd(pit);
		boolean lastRow = table.isLastColumnPosition(pit);

		boolean firstCell = table.isFirstOfRow(pit);
		boolean lastCell = table.isLastOfRow(table.getRowOfPosition(pit), pit);

		cell.setBackgroundColor(elementProperties.getCellBorderColor());

		cell.setLeftBorder(elementProperties.getBorderProperty(510)); // add cell borders
		cell.setRightBorder(elementProperties.getBorderProperty(511));
		cell.setTopBorder(elementProperties.getBorderProperty(508));
		cell.setBottomBorder(elementProperties.getBorderProperty(509));

		// These are the cell's own border widths scaled by scaleTwice. They are used as minimum
		// edge sizes.
		final float draggableLeftBorderWidth = converter.scaleTwice(TableStylePropertyResolver.getBorderWidth(cell.getLeftBorder()));
		final float draggableRightBorderWidth = converter.scaleTwice(TableStylePropertyResolver.getBorderWidth(cell.getRightBorder()));
		final float draggableTopBorderWidth = converter.scaleTwice(TableStylePropertyResolver.getBorderWidth(cell.getTopBorder()));
		final float draggableBottomBorderWidth = converter.scaleTwice(TableStylePropertyResolver.getBorderWidth(cell.getBottomBorder()));

		float verticalBorderWidth = 0;
		float horizontalBorderWidth = 0;

		// Inner edges take half of borderWidth, because neighbours share it, while outer edges
		// take all of it plus the table's outer border. Example: with borderWidth 4 and
		// draggableLeftBorderWidth 1, an inner cell's left margin is 4/2+1 = 3.
		if (borderWidth > 0) {
			BorderProperty cellTopBorder = (BorderProperty) elementProperties.getCellProperty(1007);
			BorderProperty cellBottomBorder = (BorderProperty) elementProperties.getCellProperty(1008);

			// horizontalBorderWidth is read from property 1007 and feeds the top edge;
			// verticalBorderWidth is read from 1008 and feeds the bottom edge.
			horizontalBorderWidth = converter.scaleTwice(TableStylePropertyResolver.getBorderWidth(cellTopBorder));
			verticalBorderWidth = converter.scaleTwice(TableStylePropertyResolver.getBorderWidth(cellBottomBorder));

			if (firstCell) {
				BorderProperty cellLeftBorder = (BorderProperty) elementProperties.getCellProperty(1009);
				cell.setLeftMargin(converter.scaleTwice(TableStylePropertyResolver.getBorderWidth(cellLeftBorder)) + borderWidth + draggableLeftBorderWidth);
			} else
				cell.setLeftMargin(borderWidth / 2 + draggableLeftBorderWidth);

			if (lastCell) {
				BorderProperty cellRightBorder = (BorderProperty) elementProperties.getCellProperty(1010);
				cell.setRightMargin(converter.scaleTwice(TableStylePropertyResolver.getBorderWidth(cellRightBorder)) + borderWidth + draggableRightBorderWidth);
			} else
				cell.setRightMargin(borderWidth / 2 + draggableRightBorderWidth);

			if (firstRow) {
				cell.setTopMargin(horizontalBorderWidth + borderWidth + Math.max(draggableTopBorderWidth, spacingBefore));
			} else {
				cell.setTopMargin(borderWidth / 2 + Math.max(draggableTopBorderWidth, spacingBefore));
			}
			if (lastRow) {
				cell.setBottomMargin(verticalBorderWidth + borderWidth + Math.max(draggableBottomBorderWidth, spacingAfter));
			} else {
				cell.setBottomMargin(borderWidth / 2 + Math.max(draggableBottomBorderWidth, spacingAfter));
			}

		} else {
			// Without borderWidth, inner edges take half the cell's border or spacing, so two
			// neighbours together add one full width. Example: draggableLeftBorderWidth 2 gives an
			// inner left margin of 1.
			if (firstCell)
				cell.setLeftMargin(draggableLeftBorderWidth);
			else
				cell.setLeftMargin(draggableLeftBorderWidth / 2);

			if (lastCell)
				cell.setRightMargin(draggableRightBorderWidth);
			else
				cell.setRightMargin(draggableRightBorderWidth / 2);

			if (firstRow) {
				cell.setTopMargin(Math.max(draggableTopBorderWidth, spacingBefore));
			} else {
				cell.setTopMargin(Math.max(draggableTopBorderWidth, spacingBefore) / 2);
			}
			if (lastRow) {
				cell.setBottomMargin(Math.max(draggableBottomBorderWidth, spacingAfter));
			} else {
				cell.setBottomMargin(Math.max(draggableBottomBorderWidth, spacingAfter) / 2);
			}
		}

		// cell margins
		elementProperties.applyCellMargins(margins);
		// Spacing that spilled into the contents acts as a minimum padding. Example: a top margin
		// of 50 with 80 spilled becomes 80.
		margins.top = Math.max(margins.top, cellSpacingTopSpilledToContents);
		margins.bottom = Math.max(margins.bottom, cellSpacingBottomSpilledToContents);

		cell.setLeftPadding(converter.tenthsToPixels(margins.left));
		cell.setRightPadding(converter.tenthsToPixels(margins.right));
		cell.setTopPadding(converter.tenthsToPixels(margins.top));
		cell.setBottomPadding(converter.tenthsToPixels(margins.bottom));

		// The height starts from padding only. Border and spacing are added below.
		int cellHeight = 0 + cell.getTopPadding() + cell.getBottomPadding();
		if (borderWidth > 0) {
			// borderWidth is rounded up by adding 0.999 before truncating, so 2.3 becomes 3. Both
			// the top and bottom terms are added whatever the row's position, and each step
			// truncates the running total.
			cellHeight = (int) (horizontalBorderWidth + (int) (borderWidth + 0.999)
					+ Math.max(draggableTopBorderWidth, spacingBefore) + cellHeight);
			cellHeight = (int) (verticalBorderWidth + (int) (borderWidth + 0.999)
					+ Math.max(draggableBottomBorderWidth, spacingAfter) + cellHeight);
		} else {
			// This branch reuses the margins already stored on the cell above.
			cellHeight = cell.getTopMargin() + cellHeight + cell.getBottomMargin();
		}
		return cellHeight;
	}

	/**
	 * Only shrinks: when first < second, every width whose index is not in unscalable is
	 * multiplied by first/second and truncated. Example: first 9000, second 12000, width 4000
	 * becomes 3000.
	 */
	public void scaleWidths(int first, int second, List<Integer> widthsCache, ArrayList<Integer> unscalable) {
		if (first < second) {
			float scale = (float) first / second;
			for (int i = 0; i < widthsCache.size(); i++)
				if (unscalable == null || !unscalable.contains(i))
					widthsCache.set(i, (int) (widthsCache.get(i) * scale));
		}
	}

	protected void layoutTable(TableLayout table, int level, int cp, int layoutWidth, WidthProperty pTableRightIndent, WidthProperty tableW) {
		if (!isAlwaysRelayout()) {
			// The anchor index holds the layoutWidth of the last layout, so a repeat call with the
			// same width does nothing.
			if (table.getAnchorIndex() == layoutWidth)
				return;
		}
		table.setAnchorIndex(layoutWidth);

		elementProperties.update(_wordDocument, _document, cp, level);

		// A value of 0 selects the column-edge pass below; any other value keeps the per-cell
		// widths as read.
		int tableLayout = ((IntProperty) elementProperties.getCellProperty(1018)).getValue();

		int rowRightIndent = 0;
		if (pTableRightIndent != null) {
			// Only a type 2 right indent is used; any other type leaves it at 0. Nested tables
			// (level > 1) clamp a negative indent to 0.
			if (pTableRightIndent.getType() == 2) {
				rowRightIndent = (int) converter.tenthsToPixels(pTableRightIndent.getValue());
				if (level > 1)
					rowRightIndent = Math.max(0, rowRightIndent);
			}
		}
		table.setRightMargin(rowRightIndent);
		table.setBorderTop((BorderProperty) elementProperties.getCellProperty(1007));
		table.setBorderBottom((BorderProperty) elementProperties.getCellProperty(1008));
		table.setBorderLeft((BorderProperty) elementProperties.getCellProperty(1009));
		table.setBorderRight((BorderProperty) elementProperties.getCellProperty(1010));
		// The indent is converted back from pixels so that layoutWidth stays in the document's
		// units.
		layoutWidth -= converter.pixelsToTenths(rowRightIndent);

		// For top-level tables, the largest property-506 value among the first cells of the rows
		// becomes the left margin, and layoutWidth grows by that value plus the table's 1006
		// value.
		if (level == 1) {
			elementProperties.clear();
			elementProperties.update(_wordDocument, _document, cp, level);
			final int bigMarginWidth = TableStylePropertyResolver.widthValueOf((WidthProperty) elementProperties.getCellProperty(1006));

			int marginWidth = 0;
			for (int i = 0; i < table.rows.length; ++i) {
				int startCp = table.getTextOffset(table.rows[i][0]) + cp;

				elementProperties.clear();
				elementProperties.update(_wordDocument, _document, startCp, level);
				elementProperties.getDirectProperty(506);

				marginWidth = Math.max(TableStylePropertyResolver.widthValueOf((WidthProperty) elementProperties.getDirectProperty(506)), marginWidth);
			}

			final int leftRowIndent = (int) converter.tenthsToPixels(marginWidth);
			table.setLeftMargin(leftRowIndent);
			layoutWidth += marginWidth + bigMarginWidth;
		}

		// A type 2 table width replaces the width computed so far.
		if (tableW != null && tableW.getType() == 2)
			layoutWidth = tableW.getValue();

		// Holds the distinct right-edge positions of cells, and only for tableLayout 0; otherwise
		// it stays null and is never read.
		List<Integer> widthsCache = null;
		if (tableLayout == 0)
			widthsCache = new ArrayList<Integer>();

		// cell widths, row by row
		int cellIndex = 0;
		for (int i = 0; i < table.rows.length; ++i) {
			int lastEdge = 0;
			for (int j = 0; j < table.rows[i].length; ++j) {
				int startCp = table.getTextOffset(table.rows[i][j]) + cp;

				elementProperties.clear();
				elementProperties.update(_wordDocument, _document, startCp, level);

				// Rounded up, so 2.1 pixels becomes 3.
				table.setRowMarginWidth(i, (int) (converter.tenthsToPixels(elementProperties.getRowWidth()) + 0.999));

				WidthProperty property = (WidthProperty) elementProperties.getDirectProperty(503);

				// Type 0 gives 0, type 1 is a share of layoutWidth in 5000ths (2500 with
				// layoutWidth 9000 gives 4500), type 2 is the value itself, and type 3 splits
				// layoutWidth evenly over the row's cells.
				switch (property.getType()) {
				case 0:
					table.cellCache[cellIndex] = 0;
					break;
				case 1: {
					table.cellCache[cellIndex] = property.getValue() * layoutWidth / 5000;
				}
					break;
				case 2:
					table.cellCache[cellIndex] = property.getValue();
					break;
				case 3: {
					table.cellCache[cellIndex] = layoutWidth / table.rows[i].length;
				}
					break;
				default:
					assert false;
					break;
				}

				// Subclasses can change each width through adjustWidth. The base version returns
				// it unchanged.
				table.cellCache[cellIndex] = adjustWidth(table.cellCache[cellIndex]);
				lastEdge += table.cellCache[cellIndex];

				// Each right edge is added once, so edges shared by rows merge into one column
				// boundary. Example: row widths 3000, 6000 and 5000, 4000 give edges 3000, 9000
				// and 5000, 9000, which merge into 3000, 5000, 9000.
				if (tableLayout == 0 && !widthsCache.contains(lastEdge)) {
					widthsCache.add(lastEdge);
				}
				cellIndex++;
			}
			// The resolver is still at the row's last cell, so the minimum height is read from
			// that cell's position.
			table.rowMinHeights[i] = (int) converter.tenthsToPixels(((IntProperty) elementProperties.getRowProperty(1102)).getValue());
		}

		// Sorted edges become column widths by differencing from the end. Index 0 keeps the first
		// edge, since its column starts at 0. For example, edges 3000, 5000, 9000 become 3000,
		// 2000, 4000, with a sum of 9000.
		if (tableLayout == 0) {
			Collections.sort(widthsCache);
			int prev = 0;
			int widthsCacheSum = 0;
			// The loop runs from the end, so each subtraction still sees the original edge at i-1
			// before that slot is overwritten.
			for (int i = widthsCache.size() - 1; i >= 1; --i) {
				prev = widthsCache.get(i) - widthsCache.get(i - 1);
				widthsCache.set(i, prev);
				widthsCacheSum += prev;
			}
			if (!widthsCache.isEmpty())
				widthsCacheSum += widthsCache.get(0);

			// Spans are found before scaling, because computeSpans matches the unscaled cellCache
			// values against sums of the unscaled columns.
			int[][] columnCellMap = computeSpans(table, widthsCache);
			// The columns shrink only if their sum exceeds layoutWidth. applyColumnWidths then
			// rewrites cellCache from the scaled columns.
			scaleWidths(layoutWidth, widthsCacheSum, widthsCache, null);
			applyColumnWidths(columnCellMap, table, widthsCache);

			// adjusted starts as a copy of the column widths. adjustedIndices records the columns
			// widened for content, possibly more than once each.
			ArrayList<Integer> adjustedIndices = new ArrayList<Integer>();
			int[] adjusted = new int[widthsCache.size()];
			for (int i = 0; i < adjusted.length; ++i)
				adjusted[i] = widthsCache.get(i);

			int cellCacheIndex = 0;
			for (int r = 0; r < table.rows.length; ++r) {
				prev = 0;
				for (int c = 0; c < table.rows[r].length; ++c) {
					IntRef width = new IntRef();
					IntRef bounds = new IntRef(table.getTextOffset(table.rows[r][c]) + cp);
					// The width returned is the minimum the content at this cell's offset needs,
					// and it is never below 20.
					measureTableWidth(_document.getTablesIterator(bounds._value), width, level, bounds);

					// A shortfall is spread evenly, with integer division, across the columns the
					// cell spans, and max keeps the largest need across rows. Example: a shortfall
					// of 300 over two columns of 1000 makes each at least 1150.
					if (table.cellCache[cellCacheIndex] < width._value) {
						int minWidth = width._value - table.cellCache[cellCacheIndex];

						for (int ss = 0; ss < columnCellMap[r][c]; ++ss) {
							adjusted[prev + ss] = Math.max(adjusted[prev + ss], widthsCache.get(prev + ss) + minWidth / columnCellMap[r][c]);
							adjustedIndices.add(prev + ss);
						}
					}
					// prev advances to the first column of the next cell in the row.
					prev += columnCellMap[r][c];
					++cellCacheIndex;
				}
			}

			for (int i = 0; i < adjusted.length; ++i) {
				widthsCache.set(i, adjusted[i]);
			}

			int widthSum = 0;
			int adjustedSum = 0;
			for (int i = 0; i < widthsCache.size(); ++i) {
				widthSum += widthsCache.get(i);
				if (adjustedIndices.contains(i))
					adjustedSum += widthsCache.get(i);
			}

			// The widened columns stay fixed, and the others shrink to fit the width that remains.
			// Example: with layoutWidth 9000, adjustedSum 3000 and widthSum 10000, the other
			// columns are scaled by 6000/7000.
			if (layoutWidth > adjustedSum)
				scaleWidths(layoutWidth - adjustedSum, widthSum - adjustedSum, widthsCache, adjustedIndices);

			applyColumnWidths(columnCellMap, table, widthsCache);
		}
	}

	protected int adjustWidth(int w) {
		return w;
	}

	/**
	 * Takes the next cell from it and stores its border flags in the cell's row index. Neighbours
	 * still at -1 also get flags. The method then raises per-row maxima, indexed from startRow, in
	 * rowSpacing, colBorderCache and spacing; spacing needs one slot more than the rows covered,
	 * since row r also writes r+1.
	 */
	public void updateColumnBounds(TableLayout table, PositionIterator it, int cp, int level, int startRow, int rowSpacing[], int colBorderCache[], float spacing[]) {
		final int rowIndex = table.getRowOfPosition(it);

		final TableCell tableCell = (TableCell) it.nextCell();

		int textOffset = cp + it.getOffset();
		elementProperties.update(_wordDocument, _document, textOffset, level, table, tableCell);

		tableCell.setRowIndex(elementProperties.getTableBorderFlags());

		final int myCacheIdx = table.getCellIndex(tableCell);

		// A do-while(false) block lets break skip the rest of the right-neighbour step.
		do {
			int rightCacheIndex = table.getAdjacentCell(myCacheIdx, false);
			// -1 means the cell has no right neighbour.
			if (rightCacheIndex == -1)
				break;
			PositionIterator it1 = table.createPosition(rightCacheIndex);
			int it1Offset = it1.getOffset();
			TableCell tableCell1 = (TableCell) it1.peek();
			// A row index other than -1 means the flags were already set, and those are kept.
			if (tableCell1.getRowIndex() != -1)
				break;

			// textOffset - it.getOffset() equals cp, so adding it turns the neighbour's
			// table-relative offset into a document position.
			elementProperties.update(_wordDocument, _document, it1Offset + (textOffset - it.getOffset()), level);
			tableCell1.setRowIndex(elementProperties.getTableBorderFlags());

		} while (false);

		// The loop runs at most once, because its body ends with break or stops earlier.
		while (!table.isLastColumnCell(tableCell)) {
			PositionIterator it1 = table.createPosition(myCacheIdx + 1);
			int it1Offset = it1.getOffset();
			TableCell tableCell1 = (TableCell) it1.peek();
			if (tableCell1.getRowIndex() != -1)
				break;

			elementProperties.update(_wordDocument, _document, it1Offset + (textOffset - it.getOffset()), level);
			tableCell1.setRowIndex(elementProperties.getTableBorderFlags());
			break;
		}

		// The neighbour updates moved the shared resolver, so it is moved back to this cell before
		// its own properties are read.
		elementProperties.update(_wordDocument, _document, textOffset, level, table, tableCell);
		rowSpacing[rowIndex - startRow] = Math.max(rowSpacing[rowIndex - startRow], TableStylePropertyResolver.widthValueOf((WidthProperty) elementProperties.getDirectProperty(504)));
		colBorderCache[rowIndex - startRow] = Math.max(colBorderCache[rowIndex - startRow], TableStylePropertyResolver.widthValueOf((WidthProperty) elementProperties.getDirectProperty(505)));

		final BorderProperty topProperty = elementProperties.getBorderProperty(508);
		spacing[rowIndex - startRow] = Math.max(spacing[rowIndex - startRow], converter.scaleTwice(TableStylePropertyResolver.getBorderWidth(topProperty)));

		final BorderProperty bottomProperty = elementProperties.getBorderProperty(509);
		spacing[rowIndex - startRow + 1] = Math.max(spacing[rowIndex - startRow + 1], converter.scaleTwice(TableStylePropertyResolver.getBorderWidth(bottomProperty)));
	}

	/**
	 * A cell's width is the sum of the columns it spans. Example: spans 1 and 2 over columns 3000,
	 * 2000, 4000 give 3000 and 6000.
	 */
	public void applyColumnWidths(int[][] columnCellMap, TableLayout table, List<Integer> widthsCache) {
		int cellCacheIdx = 0;
		for (int r = 0; r < columnCellMap.length; ++r) {
			int prev = 0;
			for (int c = 0; c < columnCellMap[r].length; ++c) {
				int width = 0;
				for (int i = 0; i < columnCellMap[r][c]; ++i)
					width += widthsCache.get(prev + i);
				prev += columnCellMap[r][c];

				table.cellCache[cellCacheIdx++] = width;
			}
		}
	}

	/**
	 * Counts how many consecutive columns each cell covers by adding column widths until they
	 * equal the cell's width. This requires each cell width to be exactly such a sum starting at
	 * the cell's left edge. Example: a 9000 cell over 3000, 2000, 4000 spans 3; a zero-width cell
	 * spans 0.
	 */
	public int[][] computeSpans(TableLayout table, List<Integer> widthsCache) {
		int[][] columnCellMap = new int[table.rowCount][]; // map of cells along table columns
		int cellCacheIndex = 0;
		for (int i = 0; i < table.rowCount; ++i) {
			columnCellMap[i] = new int[table.rows[i].length];

			int accum = 0;
			for (int j = 0; j < table.rows[i].length; ++j) {
				final int cellWidth = table.cellCache[cellCacheIndex++];
				int cScanned = 0;
				int detectedCellWidth = 0;
				while (detectedCellWidth != cellWidth) {
					detectedCellWidth += widthsCache.get(cScanned + accum);
					cScanned++;
				}

				columnCellMap[i][j] = cScanned;
				accum += cScanned;
			}
		}

		return columnCellMap;
	}

	public abstract boolean canLayout();

	public abstract void relayout();

	protected final int getParagraphProperty(int p) {
		return getDocument().getParagraphStart(p, ElementPropertiesType.paragraphProperties);
	}

	/**
	 * Must be called before any layout method, because it captures the document and model that the
	 * other methods read through the fields.
	 */
	public void attachView(DocumentBoxMaster view) {
		viewRef = new WeakReference<DocumentBoxMaster>(view);
		this.view = viewRef.get();
		_document = getDocument();
		_wordDocument = getWordDocument();
	}
	
	// results are cached per start offset and nesting level
	private TablePropertiesHolder measureTableWidth(ElementsTreeIterator<TablePropertiesHolder> it, IntRef tableW, final int level, IntRef rowOffset) {
		// The key uses rowOffset before the scan advances it, and the result is stored under that
		// starting offset.
		Pair<Integer, Integer> key = new Pair<Integer, Integer>(rowOffset._value, level);
		Pair<Integer, TablePropertiesHolder> pValue = tableCache.get(key);
		TablePropertiesHolder holder;
		if (pValue != null) {
			// On a cache hit neither the iterator nor rowOffset moves; only the width and holder
			// are returned.
			tableW._value = pValue.first;
			holder = pValue.second;
		} else {
			final int initialRowOffset = rowOffset._value;
			holder = null;
			int tableWidth = 0;
			while (it.hasNext()) {
				rowOffset._value = it.nextPosition();

				if (holder == null) {
					holder = it.next();
					// If the first holder is nested deeper than level and is not a table start,
					// the iterator steps back so that the holder before it is used, with rowOffset
					// set to that holder's position.
					if (holder.getLevel() > level && !holder.isApplicable(ElementPropertiesType.tableProperties)) {
						it.previous();
						holder = it.previous();
						rowOffset._value = it.nextPosition();
						it.next();
					}
				} else
					holder = it.next();
				// A nested table start is measured one level deeper, and the widest such block
				// counts.
				if (holder.isApplicable(ElementPropertiesType.tableProperties)) {
					IntRef ww = new IntRef();
					holder = measureTableBlock(it, ww, level + 1, rowOffset);
					tableWidth = Math.max(tableWidth, ww._value);
				} else if (holder.hasProperties(ElementPropertiesType.cellProperties) && holder.getLevel() == level) {
					ElementProperties properties = holder.getProperties(ElementPropertiesType.cellProperties);
					WidthProperty cellLeftMargin = (WidthProperty) properties.getProperty(506);
					if ((cellLeftMargin) == null)
						cellLeftMargin = (WidthProperty) CellProperties.defaults.getProperty(506);
					WidthProperty cellRightMargin = (WidthProperty) properties.getProperty(507);
					if ((cellRightMargin) == null)
						cellRightMargin = (WidthProperty) CellProperties.defaults.getProperty(507);

					tableWidth += TableStylePropertyResolver.widthValueOf(cellLeftMargin) + TableStylePropertyResolver.widthValueOf(cellRightMargin);
					break;
				}
			}
			// The width is never below 20, so a scan that finds nothing yields 20.
			tableW._value = Math.max(20, tableWidth);
			tableCache.put(new Pair<Integer, Integer>(initialRowOffset, level), new Pair<Integer, TablePropertiesHolder>(tableW._value, holder));
		}
		return holder;
	}

	/**
	 * Measures row groups until it reaches a holder with table properties or the end of the
	 * iterator. The result is the widest group.
	 */
	private TablePropertiesHolder measureTableBlock(ElementsTreeIterator<TablePropertiesHolder> it, IntRef tableW, int level, IntRef rowOffset) {
		tableW._value = 0;
		TablePropertiesHolder holder;
		int maxWidth = 0;
		// multiple rows in one call of measureTableWidth
		while (true) {
			holder = measureRowGroup(it, tableW, level, rowOffset);
			maxWidth = Math.max(tableW._value, maxWidth);
			if (it.hasNext() == false || holder.hasProperties(ElementPropertiesType.tableProperties)) {
				break;
			}
		}
		tableW._value = maxWidth;

		return holder;
	}

	/**
	 * Adds up the cell widths until it reaches a holder with row properties or the end of the
	 * iterator, giving the width of one row.
	 */
	private TablePropertiesHolder measureRowGroup(ElementsTreeIterator<TablePropertiesHolder> it, IntRef tableW, int level, IntRef rowOffset) {
		tableW._value = 0;
		TablePropertiesHolder holder;
		int tableWidth = 0;
		MeasureLoop: while (true) {// sums the cell widths until the row ends
			holder = measureTableWidth(it, tableW, level, rowOffset);
			tableWidth += tableW._value;
			if (it.hasNext() == false || holder.hasProperties(ElementPropertiesType.tableRowProperties))
				break MeasureLoop;
		}
		tableW._value = tableWidth;
		return holder;
	}

}
