/*
 * Base for the appliers that gather formatting from the style system: it walks a style and, when
 * asked, its chain of base styles, and routes each group of properties to an overridable hook.
 * Table styles are split into conditional formats picked by the current row and column position
 * and flags, which setRow and setColumn supply. reset clears the position and lets the subclass
 * clear its own fields; a subclass that keeps the first value it sees, as the two shown here do,
 * gets its precedence from the order of these calls.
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

public abstract class StyleApplier
{
	/**
	 * Current row and column, -1 after reset, which skips the matching banding and first-row or
	 * first-column formats.
	 */
	protected int _row;
	protected int _col;
	protected boolean firstRowFlag;
	protected boolean firstColumnFlag;

	/**
	 * Id of the style whose properties are being routed, readable by subclasses through
	 * getApplyingStyle; -1 outside applyStyle.
	 */
	private int applyingStyle = -1;

	protected final DocumentModel document;

	protected StyleApplier(DocumentModel document)
	{
		this.document = document;
	}

	public final void setRow(int newRow, boolean firstRowFlag)
	{
		_row = newRow;
		this.firstRowFlag = firstRowFlag;
	}

	/**
	 * Stores the index in _col and the flag in firstColumnFlag, which the table-style branch and
	 * subclass border logic test.
	 */
	public final void setColumn(int newRow, boolean lastColumnFlag)
	{
		_col = newRow;
		firstColumnFlag = lastColumnFlag;
	}

	public final void applyParagraphProps(ElementProperties props)
	{
		if (props != null)
			onParagraphProps(props);
	}

	public final void applyFrameProps(ElementProperties props)
	{
		if (props != null)
			onFrameProps(props);
	}

	public final void applySpanProps(ElementProperties props)
	{
		if (props != null)
			onSpanProps(props);
	}

	public final void applyBorderProps(ElementProperties props)
	{
		if (props != null)
			onBorderProps(props);
	}

	public final void applyTableProps(ElementProperties props)
	{
		if (props != null)
			onTableProps(props);
	}

	public final void applyCellProps(ElementProperties props)
	{
		if (props != null)
			onCellProps(props);
	}

	/**
	 * Applies the document's span defaults, then paragraph defaults, then the subclass hook;
	 * called after the styles, first-set-wins subclasses let defaults fill only what is still
	 * unset.
	 */
	public final void applyDefaultStyles()
	{
		Styles styles = document.getStyles();

		applySpanProps(styles.getDefaultSpanProperties());
		applyFrameProps(styles.getDefaultParagraphProperties());

		onStyleDefaults();
	}

	/**
	 * The style id is property 0 of props when present, else staticId; null props use staticId,
	 * and -1 applies nothing.
	 */
	public final void applyStyleFrom(ElementProperties props, boolean applyBasedOn, int staticId)
	{
		int styleId = (props != null ? props.getIntProperty(0, staticId) : staticId);
		applyStyle(styleId, applyBasedOn);
	}

	/**
	 * Recurses through getBaseID until it reaches -1, so the given style is applied before each of
	 * its ancestors.
	 */
	public final void applyStyle(int styleId, boolean applyBasedOn)
	{
		if (styleId != -1)
		{
			applyingStyle = styleId;

			Styles styles = document.getStyles();
			Style style = styles.getStyle(styleId);
			switch (style.getType())
			{
				case 0:
					ParagraphStyle paraStyle = (ParagraphStyle) style;
					applySpanProps(paraStyle.getSpanProps());
					applyFrameProps(paraStyle.getParagraphProps());
					break;

				case 1:
					SpanStyle spanStyle = (SpanStyle) style;
					applySpanProps(spanStyle.getSpanProps());
					break;

				case 2:
					TableStyle tableStyle = (TableStyle) style;

					// Formats are applied from most specific to least: corner cells, then edge
					// columns, then edge rows, then bands, then whole-table. Example with _row 0,
					// _col 0 and both flags false: cell format 1, first column, first row, row
					// band 0, column band 0, then both whole-table formats.
					if (firstRowFlag)
					{
						if (firstColumnFlag)
							applyTableFormat(tableStyle.getCellFormat(2));
						if (_col == 0)
							applyTableFormat(tableStyle.getCellFormat(3));
					}

					if (_row == 0)
					{
						if (firstColumnFlag)
							applyTableFormat(tableStyle.getCellFormat(0));
						if (_col == 0)
							applyTableFormat(tableStyle.getCellFormat(1));
					}

					if (firstColumnFlag)
						applyTableFormat(tableStyle.getLastColumnFormat());
					if (_col == 0)
						applyTableFormat(tableStyle.getFirstColumnFormat());

					if (firstRowFlag)
						applyTableFormat(tableStyle.getLastRowFormat());
					if (_row == 0)
						applyTableFormat(tableStyle.getFirstRowFormat());

					if (_row != -1)
						applyTableFormat(tableStyle.getRowBandingFormat(_row));
					if (_col != -1)
						applyTableFormat(tableStyle.getColumnBandingFormat(_col));

					applyTableFormat(tableStyle.getWholeTableCondFormat());
					applyTableFormat(tableStyle.getWholeTableFormat());
					break;

				case 3:
					NumberingStyle numberStyle = (NumberingStyle) style;
					applyFrameProps(numberStyle.getParagraphProperties());
					break;

				default:
					assert (false);
			}

			// Cleared before recursing; the recursive call sets it to the base style's id while
			// that style is routed.
			applyingStyle = -1;

			if (applyBasedOn)
				applyStyle(style.getBaseID(), true);
		}
	}

	/**
	 * Sends each part of one conditional format to its hook; row properties reach onTableProps and
	 * table properties reach onBorderProps.
	 */
	private void applyTableFormat(TableStyle.TableFormat format)
	{
		if (format != null)
		{
			applySpanProps(format.getSpanProps());
			applyFrameProps(format.getParagraphProperties());
			applyCellProps(format.getCellProperties());
			applyTableProps(format.getRowProperties());
			applyBorderProps(format.getTableProperties());
		}
	}

	/**
	 * Must run before each new element, since subclasses only fill fields that are still unset.
	 */
	public final void reset()
	{
		_row = -1;
		_col = -1;
		firstRowFlag = false;
		firstColumnFlag = false;
		onReset();
	}

	protected abstract void onReset();

	protected void onStyleDefaults()
	{
	}

	protected void onParagraphProps(ElementProperties props)
	{
	}

	protected void onFrameProps(ElementProperties props)
	{
	}

	protected void onSpanProps(ElementProperties props)
	{
	}

	protected void onBorderProps(ElementProperties props)
	{
	}

	protected void onTableProps(ElementProperties props)
	{
	}

	protected void onCellProps(ElementProperties props)
	{
	}

	protected final int getApplyingStyle()
	{
		return applyingStyle;
	}

	// Returns 0 for width type 0, the value for width type 2, otherwise -1
	protected final static int readWidth(ElementProperties props, int propId)
	{
		WidthProperty widthProp = (WidthProperty) props.getPropertyIfSet(propId);
		if (widthProp != null)
		{
			switch (widthProp.getType())
			{
				case 2:
					return widthProp.getValue();
				case 0:
					return 0;
			}
		}

		return -1;
	}
}
