/*
 * Converts one sheet of a workbook into a SpreadsheetML sheet part. writeXml picks a chartsheet or
 * a worksheet root from the part type, and the worksheet path writes its child elements in a fixed
 * order: dimension, views, format, columns, cell data, auto filter, merged ranges and drawing
 * references. writeDimension must run first because it caches the used range in _top, _left and
 * _right, which writeSelection and the row spans in writeSheetData read later. Cells go through
 * writeRow and writeCell into the style, type and value writers, which dispatch on numeric cell
 * type codes. Auto filter rules are walked per column and dispatched on rule and value codes to
 * filters, dynamicFilter, top10 and customFilters elements, while sheetData reports progress to
 * the listener.
 */
package com.fenlerel.office.excel.chart3;

import com.fenlerel.office.excel.export.ExportJob;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.w;

/**
 * Converts xls worksheet to xlsx worksheet
 */
public class SheetXmlWriter extends PartWriter {
	/**
	 * Part being written; it supplies the sheet index, the part type that selects chartsheet or
	 * worksheet output, and the relationships whose list positions become rId values.
	 */
	private WorksheetNode worksheetPart = null;

	/**
	 * Resolved once in the constructor from the workbook by the part's sheet index, then read by
	 * nearly every writer method.
	 */
	private aj _sheet = null;

	/**
	 * Prefix bound to the relationships namespace in the root start tag and reused on the id
	 * attribute of drawing and legacyDrawing.
	 */
	private final String relationshipPrefix = "r";

	/**
	 * Zero-based used range cached by writeDimension. These fields stay 0 when no dimension is
	 * written, for example on a chartsheet or a sheet whose scan finds no row.
	 */
	private int _top = 0;
	private int _left = 0;
	private int _right = 0;

	/**
	 * Progress values sent to the listener are progressOffset plus a share of progressSpan. With a
	 * non-negative first row index they stay between progressOffset and progressOffset +
	 * progressSpan.
	 */
	private ExportJob.ExportListener listener = null;
	private int progressOffset = 0;
	private int progressSpan = 0;

	public SheetXmlWriter(ExportContext context, WorksheetNode worksheetPart, an book, ExportJob.ExportListener listener, int progressOffset, int progressSpan) {
		super(context);

		this.worksheetPart = worksheetPart;
		// The sheet lookup happens only here, so the part's sheet index must be valid in the given
		// workbook when the writer is built.
		_sheet = book.FP(this.worksheetPart.getSheetIndex());

		this.listener = listener;
		this.progressOffset = progressOffset;
		this.progressSpan = progressSpan;
	}

	/**
	 * Namespaces are declared before closeStartTag because they belong to the root start tag.
	 * writeDimension comes first so the cached range exists before sheetViews and sheetData read
	 * it.
	 */
	private void writeWorksheet(XmlWriter xmlWriter) throws IOException {
		xmlWriter.startDocument();
		xmlWriter.startElement("worksheet", "");
		xmlWriter.declareNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "");
		xmlWriter.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", relationshipPrefix);

		xmlWriter.closeStartTag();

		writeDimension(xmlWriter);
		writeSheetViews(xmlWriter);
		writeSheetFormatPr(xmlWriter);
		writeCols(xmlWriter);
		writeSheetData(xmlWriter);
		writeAutoFilter(xmlWriter);
		writeMergeCells(xmlWriter);
		writeDrawing(xmlWriter);
		writeLegacyDrawing(xmlWriter);

		xmlWriter.endElement();
	}

	/**
	 * writeDimension is not called here, so any selection written for a chartsheet points at cell
	 * 0,0 from the initial field values.
	 */
	private void writeChartsheet(XmlWriter xmlWriter) throws IOException {
		xmlWriter.startDocument();
		xmlWriter.startElement("chartsheet", "");
		xmlWriter.declareNamespace("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "");
		xmlWriter.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", relationshipPrefix);

		xmlWriter.closeStartTag();

		writeSheetViews(xmlWriter);
		writeDrawing(xmlWriter);

		xmlWriter.endElement();
	}

	/**
	 * Scans every row index from first to last. startCol becomes the smallest blx() and endCol the
	 * largest bly() minus one over the non-null rows. Example: rows with (blx, bly) of (2, 5) and
	 * (1, 4) give startCol 1 and endCol 4. If no row is found, both stay -1 and nothing is written
	 * or cached.
	 */
	private void writeDimension(XmlWriter xmlWriter) throws IOException {
		int startRow = _sheet.getFirstRowNum();
		int endRow = _sheet.getLastRowNum();

		int startCol = -1;
		int endCol = -1;

		int firstCellNum = -1;
		int lastCellNum = -1;
		af row = null;
		for (int rowIndex = startRow; rowIndex <= endRow; rowIndex++) {
			row = _sheet.FJ(rowIndex);
			if (row != null) {
				firstCellNum = row.blx();
				lastCellNum = row.bly();
				if (startCol < 0) {
					startCol = firstCellNum;
				} else if (firstCellNum < startCol) {
					startCol = firstCellNum;
				}
				// firstCellNum is reused to hold the last column index, one less than bly().
				firstCellNum = lastCellNum - 1;
				if (firstCellNum > endCol) {
					endCol = firstCellNum;
				}
			}
		}
  
		if (startCol >= 0 && endCol >= 0) {
			_top = startRow;
			_left = startCol;
			_right = endCol;
			// The zero-based bounds are wrapped in a range object and rendered as reference text
			// by r.
			String value = org.apache.poi.hssf.b.b.r(new org.apache.poi.hssf.b.b(startRow, endRow, startCol, endCol));
			xmlWriter.startElement("dimension", "");
			xmlWriter.addAttribute("ref", "", value);
			xmlWriter.endEmptyElement();
		}
	}

	private void writeSheetViews(XmlWriter xmlWriter) throws IOException {
		xmlWriter.startElement("sheetViews", "");
		xmlWriter.closeStartTag();

		writeSheetView(xmlWriter);
		xmlWriter.endElement();
	}

	/**
	 * Every attribute has to be added before closeStartTag. pane and selection are child elements
	 * and are written only when Bq() is false, the same condition that guards showGridLines and
	 * tabSelected.
	 */
	private void writeSheetView(XmlWriter xmlWriter) throws IOException {
		xmlWriter.startElement("sheetView", "");

		if (!_sheet.Bq()) {
			if (_sheet.aRY())
				xmlWriter.addLongAttribute("showGridLines", "", 1L);
			else
				xmlWriter.addLongAttribute("showGridLines", "", 0L);

			an book = _sheet.getWorkbook();
			if (book != null) {
				// Any Throwable from the index comparison is ignored, so tabSelected is simply
				// left out.
				try {
					if (book.DI() == book.f(_sheet)) {
						xmlWriter.addLongAttribute("tabSelected", "", 1L);
					}
				} catch (Throwable th) {

				}
			}
		}

		xmlWriter.addLongAttribute("workbookViewId", "", 0L);

		// topLeftCell is built from aSD() as the row and aSE() as the column, each plus one. On
		// any failure the attribute is omitted and the element is still written.
		try {
			int activeCellCol = _sheet.aSE();
			int activeCellRow = _sheet.aSD();
			String ref = org.apache.poi.hssf.record.formula.c.Address.formatAddress(activeCellRow + 1, (short) (activeCellCol + 1),
					(byte) 4, true, null);
			xmlWriter.addAttribute("topLeftCell", "", ref);
		} catch (Throwable th) {

		}

		xmlWriter.closeStartTag();

		if (!_sheet.Bq()) {
			writePane(xmlWriter);
			writeSelection(xmlWriter);
		}

		xmlWriter.endElement();
	}

	/**
	 * Writes a one-cell selection at the top-left of the cached used range. With _top 3 and _left
	 * 2, the same one-cell reference fills both activeCell and sqref.
	 */
	private void writeSelection(XmlWriter xmlWriter) throws IOException {
		xmlWriter.startElement("selection", "");
		String range = org.apache.poi.hssf.b.b.r(new org.apache.poi.hssf.b.b(_top, _top, _left, _left));
		xmlWriter.addAttribute("activeCell", "", range);
		xmlWriter.addAttribute("sqref", "", range);
		xmlWriter.endEmptyElement();
	}

	/**
	 * Nothing is written when aSL() returns null. The split amounts come from bnf() and bng(), and
	 * the pane's top-left cell comes from bnh() and bni().
	 */
	private void writePane(XmlWriter xmlWriter) throws IOException {
		org.apache.poi.hssf.b.j paneInformation = _sheet.aSL();
		if (paneInformation != null) {
			short rangeAddressRow = paneInformation.bnh();
			short rangeAddressCol = paneInformation.bni();

			xmlWriter.startElement("pane", "");

			String value = org.apache.poi.hssf.b.b.r(new org.apache.poi.hssf.b.b(rangeAddressRow, rangeAddressRow, rangeAddressCol, rangeAddressCol));

			xmlWriter.addLongAttribute("xSplit", "", paneInformation.bnf());
			xmlWriter.addLongAttribute("ySplit", "", paneInformation.bng());
			xmlWriter.addAttribute("topLeftCell", "", value);

			// Codes 0 to 3 map to the four pane names; any other code falls back to bottomRight.
			switch (paneInformation.bnj()) {
			case 0:
				xmlWriter.addAttribute("activePane", "", "bottomRight");
				break;
			case 1:
				xmlWriter.addAttribute("activePane", "", "topRight");
				break;
			case 2:
				xmlWriter.addAttribute("activePane", "", "bottomLeft");
				break;
			case 3:
				xmlWriter.addAttribute("activePane", "", "topLeft");
				break;
			default:
				xmlWriter.addAttribute("activePane", "", "bottomRight");
				break;
			}

			if (paneInformation.bnk())
				xmlWriter.addAttribute("state", "", "frozen");
			else
				xmlWriter.addAttribute("state", "", "split");

			xmlWriter.endEmptyElement();
		}
	}

	private void writeSheetFormatPr(XmlWriter xmlWriter) throws IOException {
		xmlWriter.startElement("sheetFormatPr", "");
		// The default row height is a fixed constant and is not read from the sheet.
		xmlWriter.addAttribute("defaultRowHeight", "", "15");
		xmlWriter.endEmptyElement();
	}

	/**
	 * Writes one col element per valid entry from blU(). Indexes become one-based, so an entry
	 * covering columns 0 to 2 gives min 1 and max 3. The cols wrapper is opened whenever the count
	 * is positive, even if no entry turns out to be valid.
	 */
	private void writeCols(XmlWriter xmlWriter) throws IOException {
		ColumnInfoRecord.a ci = null;
		int ciCount = _sheet.blU().aSz();

		if (ciCount > 0) {
			xmlWriter.startElementClosed("cols", "");

			for (int i = 0; i < ciCount; ++i) {
				ci = _sheet.blU().BA(i);

				if (ci.isValid()) {
					xmlWriter.startElement("col", "");
					xmlWriter.addLongAttribute("min", "", ci.aWD() + 1);
					xmlWriter.addLongAttribute("max", "", ci.aWE() + 1);

					boolean customWidth = false;

					// Width is stored in 1/256 character units, so 2816 becomes 11.0. It is
					// written only when it differs from aSu().
					if (ci.getColumnWidth() != _sheet.aSu()) {
						xmlWriter.addDoubleAttribute("width", "", ci.getColumnWidth() / 256.0);
						customWidth = true;
					}

					if (ci.aWK() != org.apache.poi.hssf.a.p.getDefaultXfIndex())
						xmlWriter.addLongAttribute("style", "", ci.aWK());

					// A hidden column also sets customWidth, even when its width matches the
					// default.
					if (ci.isHidden()) {
						xmlWriter.addLongAttribute("hidden", "", 1L);
						customWidth = true;
					}

					if (customWidth)
						xmlWriter.addLongAttribute("customWidth", "", 1L);

					if (ci.aWH() != 0)
						xmlWriter.addLongAttribute("outlineLevel", "", ci.aWH());

					if (ci.aWI())
						xmlWriter.addLongAttribute("collapsed", "", 1L);

					xmlWriter.endEmptyElement();
				}
			}

			xmlWriter.endElement();
		}
	}

	/**
	 * Visits each row index between first and last and skips null rows. Every row gets the same
	 * spans text from the cached range, for example _left 0 and _right 4 give "1:5".
	 */
	private void writeSheetData(XmlWriter xmlWriter) throws IOException {
		xmlWriter.startElement("sheetData", "");
		xmlWriter.closeStartTag();

		int startRow = _sheet.getFirstRowNum();
		int endRow = _sheet.getLastRowNum();

		String spans = (_left + 1) + ":" + (_right + 1);
		af row = null;
		for (int rowIndex = startRow; rowIndex <= endRow; rowIndex++) {
			row = _sheet.FJ(rowIndex);
			if (row != null) {
				writeRow(xmlWriter, row, rowIndex, spans);
			}

			// Progress is reported on every 20th index, and the endRow > 0 check avoids dividing
			// by zero. Example: startRow 0, endRow 200, progressSpan 50, offset 10 and index 100
			// give 25, so 35 is reported. A computed value of 0 is not sent.
			if (rowIndex % 20 == 0 && endRow > 0) {
				int value = (rowIndex - startRow) * progressSpan / endRow;
				if (value > 0) {
					listener.onPageProgress(value + progressOffset);
				}
			}
		}

		xmlWriter.endElement();
	}

	/**
	 * The element is written only when autoFilterRef returns a reference, so any failure there
	 * drops the whole autoFilter. Columns are clamped the same way as the reference, and colId is
	 * relative: with col0 2, column 5 gets colId 3.
	 */
	private void writeAutoFilter(XmlWriter xmlWriter) throws IOException {
		w filter = _sheet.Dv();
		if (filter != null) {
			String ref = autoFilterRef(filter);
			if (ref != null) {
				xmlWriter.startElement("autoFilter", "");
				xmlWriter.addAttribute("ref", "", ref);
				xmlWriter.closeStartTag();

				int col0 = filter.bkv();
				int col1 = filter.bfA();

				// A negative end column means 256 columns starting at col0, and any wider range is
				// capped to that size.
				if (col1 < 0) {
					col1 = col0 + 255;
				}

				if (col1 > (col0 + 255)) {
					col1 = col0 + 255;
				}

				ArrayList<w.d> filtersList = null;
				for (int col = col0; col <= col1; col++) {
					filtersList = filter.Fm(col);
					if (filtersList != null) {
						writeFilterColumn(xmlWriter, filtersList, col - col0);
					}
				}

				xmlWriter.endElement();
			}
		}
	}

	/**
	 * The count attribute always equals the number of mergeCell children, because the loop uses
	 * the same count.
	 */
	private void writeMergeCells(XmlWriter xmlWriter) throws IOException {
		int count = _sheet.aSd();
		if (count > 0) {
			xmlWriter.startElement("mergeCells", "");
			xmlWriter.addLongAttribute("count", "", count);
			xmlWriter.closeStartTag();

			for (int i = 0; i < count; i++) {
				String value = org.apache.poi.hssf.b.b.r(_sheet.FK(i));
				xmlWriter.startElement("mergeCell", "");
				xmlWriter.addAttribute("ref", "", value);
				xmlWriter.endEmptyElement();
			}

			xmlWriter.endElement();
		}
	}

	/**
	 * Every relationship of type 9 gets its own drawing element. The id comes from the list
	 * position, so index 0 becomes rId1.
	 */
	private void writeDrawing(XmlWriter xmlWriter) throws IOException {
		if (worksheetPart.getRelationships() != null) {
			for (int i = 0; i < worksheetPart.getRelationships().getRelationshipCount(); i++) {
				// relationship type 9 is a drawing part
				if (worksheetPart.getRelationships().getRelationshipPart(i).getType() == 9) {
					xmlWriter.startElement("drawing", "");
					xmlWriter.addAttribute("id", relationshipPrefix, "rId" + (i + 1));
					xmlWriter.endEmptyElement();
				}
			}
		}
	}

	/**
	 * Written only when Bn() is true. The rId numbering works the same way as for drawing.
	 */
	private void writeLegacyDrawing(XmlWriter xmlWriter) throws IOException {
		if (_sheet.Bn()) {
			if (worksheetPart.getRelationships() != null) {
				for (int i = 0; i < worksheetPart.getRelationships().getRelationshipCount(); i++) {
					// relationship type 13 is a legacy (VML) drawing part
					if (worksheetPart.getRelationships().getRelationshipPart(i).getType() == 13) {
						xmlWriter.startElement("legacyDrawing", "");
						xmlWriter.addAttribute("id", relationshipPrefix, "rId" + (i + 1));
						xmlWriter.endEmptyElement();
					}
				}
			}
		}
	}

	/**
	 * Returns null when the filter is null or any Throwable occurs. A negative end row extends to
	 * the sheet's last row, and the column clamp matches writeAutoFilter. Example: col0 0 and col1
	 * -1 give an end column of 255.
	 */
	private String autoFilterRef(w filter) {
		String ref = null;
		if (filter != null) {
			try {
				int row0 = filter.aXz();
				int row1 = filter.aXA();
				int col0 = filter.bkv();
				int col1 = filter.bfA();

				if (col1 < 0) {
					col1 = col0 + 255;
				}

				if (col1 > col0 + 255) {
					col1 = col0 + 255;
				}
				if (row1 < 0) {
					row1 = _sheet.getLastRowNum();
				}

				ref = org.apache.poi.hssf.b.b.r(new org.apache.poi.hssf.b.b(row0, row1, col0, col1));
			} catch (Throwable th) {

			}
		}

		return ref;
	}

	/**
	 * A null cell writes nothing, so gaps in a row produce no c element. The style and type
	 * attributes must come before closeStartTag, and the value comes after it as a child.
	 */
	private void writeCell(XmlWriter xmlWriter, int column, int row, f cell) throws IOException {
		if (cell != null) {
			xmlWriter.startElement("c", "");

			String ref = org.apache.poi.hssf.b.b.r(new org.apache.poi.hssf.b.b(row, row, column, column));
			xmlWriter.addAttribute("r", "", ref);

			writeCellStyle(xmlWriter, cell);
			writeCellType(xmlWriter, cell);
			xmlWriter.closeStartTag();
			writeCellValue(xmlWriter, cell);
			xmlWriter.endElement();
		}
	}

	/**
	 * colId is relative to the first filtered column. An empty list writes nothing, and null rules
	 * inside the list are skipped.
	 */
	private void writeFilterColumn(XmlWriter xmlWriter, ArrayList<w.d> filtersList, int relativeId) throws IOException {
		if (filtersList != null) {
			int count = filtersList.size();
			if (count > 0) {
				xmlWriter.startElement("filterColumn", "");
				xmlWriter.addLongAttribute("colId", "", relativeId);
				xmlWriter.closeStartTag();

				w.d filterRule = null;
				for (int i = 0; i < count; i++) {
					filterRule = filtersList.get(i);
					if (filterRule != null) {
						writeFilterRule(xmlWriter, filterRule);
					}
				}

				xmlWriter.endElement();
			}
		}
	}

	/**
	 * Writes the index returned by bae(). A negative index leaves the c element with no v child.
	 */
	private void writeSharedString(XmlWriter xmlWriter, CellValueRecordInterface valueRecord) throws IOException {
		if (valueRecord instanceof LabelSSTRecord) {
			int id = ((LabelSSTRecord) valueRecord).bae();
			if (id >= 0) {
				xmlWriter.startElement("v", "");
				xmlWriter.closeStartTag();
				xmlWriter.writeLong(id);
				xmlWriter.endElement();
			}
		}
	}

	/**
	 * The r attribute is one-based. s and customFormat are added only for a non-default style, and
	 * any Throwable while reading the style just omits them.
	 */
	private void writeRow(XmlWriter xmlWriter, af row, int rowIndex, String spans) throws IOException {
		if (row != null) {
			xmlWriter.startElement("row", "");
			xmlWriter.addLongAttribute("r", "", rowIndex + 1);

			if (spans != null) {
				xmlWriter.addAttribute("spans", "", spans);
			}

			try {
				short styleIndex = row.blD();
				if (styleIndex != org.apache.poi.hssf.a.p.getDefaultXfIndex()) {
					xmlWriter.addLongAttribute("s", "", styleIndex);
					xmlWriter.addLongAttribute("customFormat", "", 1L);
				}
			} catch (Throwable th) {

			}

			// Heights are in twentieths of a point, so 300 becomes 15.0. A negative height counts
			// as unset. ht and customHeight share one condition so they always appear together.
			short rowHeight = row.bcv();
			short defaultRowHeight = _sheet.aSw();

			if (rowHeight >= 0 && rowHeight != defaultRowHeight) {
				xmlWriter.addAttribute("ht", "", Double.toString(rowHeight / 20.0));
			}

			if (row.bcz()) {
				xmlWriter.addLongAttribute("hidden", "", 1L);
			}

			if (rowHeight >= 0 && rowHeight != defaultRowHeight) {
				xmlWriter.addLongAttribute("customHeight", "", 1L);
			}

			xmlWriter.closeStartTag();

			// The loop includes the bly() index itself. Null results are skipped in writeCell.
			int currentColumn = row.blx();
			int maxColumn = row.bly();
			for (int column = currentColumn; column <= maxColumn; column++) {
				writeCell(xmlWriter, column, rowIndex, row.FF(column));
			}

			xmlWriter.endElement();
		}
	}

	private void writeCellStyle(XmlWriter xmlWriter, f cell) throws IOException {
		short style = cell.bit();
		// The s attribute is omitted for the default format index.
		if (style != org.apache.poi.hssf.a.p.getDefaultXfIndex())
			xmlWriter.addLongAttribute("s", "", style);
	}

	/**
	 * A first pass looks for any value with type 12 and operator 2 to set the blank flag, which is
	 * always written as 1 or 0. A second pass writes each value, and writeFilterValue skips type
	 * 12 values so the blank marker does not become a filter child.
	 */
	private void writeFilters(XmlWriter xmlWriter, w.b booleanFilter) throws IOException {
		int count = booleanFilter.bku();
		if (count > 0) {
			boolean blank = false;

			w.c fv = null;
			for (int i = 0; i < count; i++) {
				fv = booleanFilter.Ft(i);
				if (fv != null) {
					if (fv.getType() == 12 && fv.bkH() == 2) {
						blank = true;
						break;
					}
				}
			}

			xmlWriter.startElement("filters", "");

			if (blank) {
				xmlWriter.addLongAttribute("blank", "", 1L);
			} else {
				xmlWriter.addLongAttribute("blank", "", 0L);
			}
			xmlWriter.closeStartTag();

			for (int i = 0; i < count; i++) {
				fv = booleanFilter.Ft(i);
				if (fv != null) {
					writeFilterValue(xmlWriter, fv);
				}
			}

			xmlWriter.endElement();
		}
	}

	/**
	 * Used when a custom group has only one usable value. blank is 1 only for type 12 with
	 * operator 2, so a type 14 value produces blank 0. The element is written empty.
	 */
	private void writeBlankFilters(XmlWriter xmlWriter, w.c fv) throws IOException {
		if (fv != null) {
			boolean blank = false;

			if (fv.getType() == 12 && fv.bkH() == 2) {
				blank = true;
			}

			xmlWriter.startElement("filters", "");

			if (blank) {
				xmlWriter.addLongAttribute("blank", "", 1L);
			} else {
				xmlWriter.addLongAttribute("blank", "", 0L);
			}
			xmlWriter.endEmptyElement();
		}
	}

	private void writeFilterRule(XmlWriter xmlWriter, w.d filterRule) throws IOException {
		if (filterRule != null) {
			// Codes 1, 2 and 3 select top10, custom filters and a custom filter group. The cast
			// inside each target relies on this code, and any other code writes nothing.
			switch (filterRule.aUC()) {
			case 1:
				writeTop10Filter(xmlWriter, filterRule);
				break;
			case 2:
				writeCustomFilters(xmlWriter, filterRule);
				break;
			case 3:
				writeCustomFilterGroup(xmlWriter, filterRule);
				break;
			}
		}
	}

	private void writeNumber(XmlWriter xmlWriter, CellValueRecordInterface valueRecord) throws IOException {
		// A record that is not a NumberRecord writes nothing, leaving the c element without a
		// value.
		if (valueRecord instanceof NumberRecord) {
			double d = ((NumberRecord) valueRecord).asG();
			xmlWriter.startElementClosed("v", "");
			xmlWriter.writeDouble(d);
			xmlWriter.endElement();
		}
	}

	private void writeCellType(XmlWriter xmlWriter, f cell) throws IOException {
		int cellType = cell.big();

		// for formulas the type of the cached result is written
		if (cellType == 2) {
			// Example: a formula whose cached result code is 0 becomes code 0 and gets no t
			// attribute. Code 4 becomes "b" and code 5 becomes "e", while a cached code of 1
			// leaves it at 2 and writes "str".
			CellValueRecordInterface record = cell.biu();
			if (record instanceof FormulaRecordAggregate) {
				FormulaRecord fRecord = ((FormulaRecordAggregate) record).bfD();
				if (fRecord.aZl() != 1) {
					cellType = fRecord.aZl();
				}
			}
		}

		String typeName = null;

		// Codes 0 and 3, and any unlisted code, leave out the t attribute.
		switch (cellType) {
		case 3:
			break;
		case 1:
			typeName = "s";
			break;
		case 0:
			break;
		case 4:
			typeName = "b";
			break;
		case 2:
			typeName = "str";
			break;
		case 5:
			typeName = "e";
			break;
		}

		if (typeName != null) {
			xmlWriter.addAttribute("t", "", typeName);
		}
	}

	private void writeDynamicFilter(XmlWriter xmlWriter, w.b booleanFilter) throws IOException {
		int type = booleanFilter.bkE();
		// Only codes 1 and 2 write anything: 1 gives aboveAverage and 2 gives belowAverage.
		if (type == 1 || type == 2) {
			xmlWriter.startElement("dynamicFilter", "");

			if (type == 1) {
				xmlWriter.addAttribute("type", "", "aboveAverage");
			} else {
				xmlWriter.addAttribute("type", "", "belowAverage");
			}

			xmlWriter.endEmptyElement();
		}
	}

	private void writeFilterValue(XmlWriter xmlWriter, w.c fv) throws IOException {
		int operator = fv.bkH();

		// Only operator 2 writes a filter. A type 12 value returns before the element is started,
		// so no half-written element is left behind.
		if (operator == 2) {
			int dataType = fv.getType();
			if (dataType == 12) {
				return;
			}

			String value = "";
			xmlWriter.startElement("filter", "");

			double valueDouble = 0.0;
			int valueInt = 0;
			// Numeric types 2 and 4 drop the fraction when it is zero, so 3.0 becomes "3" and 2.5
			// stays "2.5". Type 8 maps 0 to FALSE and 1 to TRUE. Unlisted types keep the empty
			// string, and a null string from bkI becomes a single space.
			switch (dataType) {
			case 2:
			case 4:
				valueDouble = fv.bkG();
				valueInt = (int) valueDouble;
				if (valueInt == valueDouble) {
					value = "" + valueInt;
				} else {
					value = "" + valueDouble;
				}
				break;
			case 8:
				valueDouble = fv.bkG();
				valueInt = (int) valueDouble;
				if (valueInt == valueDouble) {
					if (valueInt == 0) {
						value = "FALSE";
					} else if (valueInt == 1) {
						value = "TRUE";
					} else {
						value = "" + valueInt;
					}
				} else {
					value = "" + valueDouble;
				}
				break;
			case 6:
				value = fv.bkI();
				break;
			}

			if (value == null) {
				value = " ";
			}

			xmlWriter.addAttribute("val", "", value);
			xmlWriter.endEmptyElement();
		}
	}

	private void writeTop10Filter(XmlWriter xmlWriter, w.d filterRule) throws IOException {
		// The cast is valid only because writeFilterRule routed rule code 1 here. top and percent
		// are always written explicitly as 1 or 0.
		w.e top10Filter = (w.e) filterRule;

		xmlWriter.startElement("top10", "");

		if (top10Filter.bkL()) {
			xmlWriter.addLongAttribute("top", "", 1L);
		} else {
			xmlWriter.addLongAttribute("top", "", 0L);
		}

		if (top10Filter.bkK()) {
			xmlWriter.addLongAttribute("percent", "", 1L);
		} else {
			xmlWriter.addLongAttribute("percent", "", 0L);
		}

		xmlWriter.addLongAttribute("val", "", top10Filter.bkJ());
		xmlWriter.addDoubleAttribute("filterVal", "", top10Filter.bkM());
		xmlWriter.endEmptyElement();
	}

	/**
	 * If building the formula text throws, the stack trace is printed and "#N/A" is written
	 * instead. ca is added when aZp() is true. The v child holds the cached result by aZl() code:
	 * 0 a number, 1 text from bfF(), 4 as 1 or 0, 5 the error text. Any other code leaves v empty.
	 */
	private void writeFormula(XmlWriter xmlWriter, CellValueRecordInterface valueRecord) throws IOException {
		if (valueRecord instanceof FormulaRecordAggregate) {
			FormulaRecord formulaRecord = ((FormulaRecordAggregate) valueRecord).bfD();

			String formulaString = "#N/A";
			try {
				formulaString = org.apache.poi.hssf.a.e.b(_sheet.getWorkbook(),
						formulaRecord.aZq());
			} catch (Throwable th) {
				th.printStackTrace();
			}

			// formulas referring to external workbooks are replaced by their error value
			if (formulaString != null && formulaString.contains("[")) {
				// The replacement happens only when the cached result code is 5 and the lowercased
				// text names a .xls or .xlsx file. Failures keep the formula text as it is.
				try {
					if (formulaRecord.aZl() == 5) {
						String testStr = formulaString.toLowerCase();
						if (testStr.contains(".xls") || testStr.contains(".xlsx")) {
							formulaString = org.apache.poi.hssf.record.formula.eval.j.getText(formulaRecord
									.aZn());
						}
					}
				} catch (Throwable th) {

				}
			}

			xmlWriter.startElement("f", "");

			if (formulaRecord.aZp()) {
				xmlWriter.addLongAttribute("ca", "", 1L);
			}

			xmlWriter.closeStartTag();
			xmlWriter.writeText(formulaString);
			xmlWriter.endElement();

			xmlWriter.startElementClosed("v", "");

			switch (formulaRecord.aZl()) {
			case 0:
				xmlWriter.writeDouble(formulaRecord.asG());
				break;
			case 1:
				xmlWriter.writeText(((FormulaRecordAggregate) valueRecord)
						.bfF());
				break;
			case 4:
				boolean b = formulaRecord.aZm();
				xmlWriter.writeLong(b == true ? 1L : 0L);
				break;
			case 5:
				xmlWriter.writeText(org.apache.poi.hssf.record.formula.eval.j.getText(formulaRecord.aZn()));
				break;
			}

			xmlWriter.endElement();
		}
	}

	/**
	 * Dispatches on the raw cell type code, unlike writeCellType, which substitutes the cached
	 * formula result type. A null value record writes no v at all.
	 */
	private void writeCellValue(XmlWriter xmlWriter, f cell) throws IOException {
		int type = cell.big();
		CellValueRecordInterface valueRecord = cell.biu();

		if (valueRecord != null) {
			switch (type) {
			case 3:
				break;
			case 1:
				writeSharedString(xmlWriter, valueRecord);
				break;
			case 0:
				writeNumber(xmlWriter, valueRecord);
				break;
			case 4:
				writeBoolean(xmlWriter, valueRecord);
				break;
			case 2:
				writeFormula(xmlWriter, valueRecord);
				break;
			case 5:
				writeError(xmlWriter, valueRecord);
				break;
			}
		}
	}

	/**
	 * Values of type 0, 12 or 14 are skipped. An unknown operator returns before any element is
	 * started. Value formatting matches writeFilterValue, except that a null string becomes an
	 * empty val.
	 */
	private void writeCustomFilter(XmlWriter xmlWriter, w.c filterValue) throws IOException {
		if (filterValue != null) {
			String stringValue = "";

			int dataType = filterValue.getType();
			if (dataType == 0
					|| dataType == 12
					|| dataType == 14) {
				return;
			}

			int operator = filterValue.bkH();
			String operatorString = "";

			switch (operator) {
			case 2:
				xmlWriter.startElement("customFilter", "");
				operatorString = "equal";
				xmlWriter.addAttribute("operator", "", operatorString);
				break;
			case 6:
				xmlWriter.startElement("customFilter", "");
				operatorString = "greaterThanOrEqual";
				xmlWriter.addAttribute("operator", "", operatorString);
				break;
			case 4:
				xmlWriter.startElement("customFilter", "");
				operatorString = "greaterThan";
				xmlWriter.addAttribute("operator", "", operatorString);
				break;
			case 3:
				xmlWriter.startElement("customFilter", "");
				operatorString = "lessThanOrEqual";
				xmlWriter.addAttribute("operator", "", operatorString);
				break;
			case 1:
				xmlWriter.startElement("customFilter", "");
				operatorString = "lessThan";
				xmlWriter.addAttribute("operator", "", operatorString);
				break;
			case 5:
				xmlWriter.startElement("customFilter", "");
				operatorString = "notEqual";
				xmlWriter.addAttribute("operator", "", operatorString);
				break;
			default:
				return;
			}

			double valueDouble = 0.0;
			int valueInt = 0;
			switch (dataType) {
			case 2:
			case 4:
				valueDouble = filterValue.bkG();
				valueInt = (int) valueDouble;
				if (valueInt == valueDouble) {
					stringValue = "" + valueInt;
				} else {
					stringValue = "" + valueDouble;
				}
				break;
			case 8:
				valueDouble = filterValue.bkG();
				valueInt = (int) valueDouble;
				if (valueInt == valueDouble) {
					if (valueInt == 0) {
						stringValue = "FALSE";
					} else if (valueInt == 1) {
						stringValue = "TRUE";
					} else {
						stringValue = "" + valueInt;
					}
				} else {
					stringValue = "" + valueDouble;
				}
				break;
			case 6:
				stringValue = filterValue.bkI();
				break;
			}

			if (stringValue == null) {
				stringValue = "";
			}

			xmlWriter.addAttribute("val", "", stringValue);
			xmlWriter.endEmptyElement();
		}
	}

	private void writeCustomFilters(XmlWriter xmlWriter, w.d filterRule) throws IOException {
		w.b booleanFilter = (w.b) filterRule;

		// Only rules whose getType() is 0 are written. bkE() code 0 gives a filters list, and
		// codes 1 and 2 give a dynamicFilter.
		int type = booleanFilter.getType();

		if (type == 0) {
			switch (booleanFilter.bkE()) {
			case 0:
				writeFilters(xmlWriter, booleanFilter);
				break;
			case 1:
				writeDynamicFilter(xmlWriter, booleanFilter);
				break;
			case 2:
				writeDynamicFilter(xmlWriter, booleanFilter);
				break;
			}
		}
	}

	private void writeBoolean(XmlWriter xmlWriter,
			CellValueRecordInterface valueRecord) throws IOException {
		// The boolean is written as 1 or 0, and a record that is not a BoolErrRecord writes
		// nothing.
		if (valueRecord instanceof BoolErrRecord) {
			boolean b = ((BoolErrRecord) valueRecord).asz();
			xmlWriter.startElementClosed("v", "");
			xmlWriter.writeLong(b == true ? 1L : 0L);
			xmlWriter.endElement();
		}
	}

	private void writeCustomFilterGroup(XmlWriter xmlWriter, w.d filterRule) throws IOException {
		w.a customFilterRule = (w.a) filterRule;
		w.c value1 = customFilterRule.bky();
		w.c value2 = customFilterRule.bkz();

		// Returns early when no present value has a type other than 0, which also covers both
		// values being null.
		if ((value1 == null && value2 == null)
				|| (value1 != null && value2 == null && value1.getType() == 0)
				|| (value1 == null && value2 != null && value2.getType() == 0)
				|| (value1 != null && value2 != null
					&& value1.getType() == 0
					&& value2.getType() == 0)) {
			return;
		}

		// The and attribute is used only when both values are present and neither has type 0.
		boolean and = customFilterRule.bkx();
		boolean useAndAttribute = true;

		if (value1 == null || value2 == null) {
			useAndAttribute = false;
		} else if (value1.getType() == 0 || value2.getType() == 0) {
			useAndAttribute = false;
		}

		// When a single usable value has type 12 or 14, a filters element from writeBlankFilters
		// replaces customFilters. Example: value1 of type 12 with a null value2 gives one filters
		// element.
		if (!useAndAttribute) {
			if (value1 != null) {
				if (value2 == null || value2.getType() == 0) {
					int type = value1.getType();
					if (type == 12 || type == 14) {
						writeBlankFilters(xmlWriter, value1);
						return;
					}
				}
			}
			if (value2 != null) {
				if (value1 == null || value1.getType() == 0) {
					int type = value2.getType();
					if (type == 12 || type == 14) {
						writeBlankFilters(xmlWriter, value2);
						return;
					}
				}
			}
		}

		xmlWriter.startElement("customFilters", "");

		if (useAndAttribute) {
			if (and) {
				xmlWriter.addLongAttribute("and", "", 1L);
			} else {
				xmlWriter.addLongAttribute("and", "", 0L);
			}
		}

		xmlWriter.closeStartTag();

		// Each child can still be skipped inside writeCustomFilter, so customFilters may end up
		// with fewer than two customFilter children.
		if (value1 != null) {
			writeCustomFilter(xmlWriter, value1);
		}

		if (value2 != null) {
			writeCustomFilter(xmlWriter, value2);
		}

		xmlWriter.endElement();
	}

	private void writeError(XmlWriter xmlWriter, CellValueRecordInterface valueRecord) throws IOException {
		if (valueRecord instanceof BoolErrRecord) {
			// The error code byte is written as the text that j.getText returns for it.
			byte b = ((BoolErrRecord) valueRecord).aVZ();
			String value = org.apache.poi.hssf.record.formula.eval.j.getText(b);
			xmlWriter.startElementClosed("v", "");
			xmlWriter.writeText(value);
			xmlWriter.endElement();
		}
	}

	@Override
	protected void writeXml(XmlWriter xmlWriter) throws IOException {
		// Part type 12 selects the chartsheet root, and every other type is written as a
		// worksheet.
		boolean isChartSheet = worksheetPart.getType() == 12;

		if (isChartSheet) {
			writeChartsheet(xmlWriter);
		} else {
			writeWorksheet(xmlWriter);
		}
	}
}
