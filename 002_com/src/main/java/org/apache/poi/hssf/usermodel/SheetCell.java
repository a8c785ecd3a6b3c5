package org.apache.poi.hssf.usermodel;

import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.fenlerel.office.excel.sort.RangeList;
import org.apache.poi.hssf.model.FormulaParser;
import org.apache.poi.hssf.model.Workbook;
import org.apache.poi.hssf.range.CellRange;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.UnicodeString;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.ErrPtg;
import org.apache.poi.hssf.record.formula.FormulaShifter;
import org.apache.poi.hssf.record.formula.NamePtg;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.formula.eval.ErrorEval;

/**
 * Wraps one value record. cellType always matches the record's class, and the setters keep the two
 * in step by replacing the record in the sheet when the type changes.
 */
public final class SheetCell {
	public static final int CELL_TYPE_NUMERIC = 0;
	public static final int CELL_TYPE_STRING = 1;
	public static final int CELL_TYPE_FORMULA = 2;
	public static final int CELL_TYPE_BLANK = 3;
	public static final int CELL_TYPE_BOOLEAN = 4;
	public static final int CELL_TYPE_ERROR = 5;

	private final BiffWorkbook workbook;
	private final SheetData sheet;
	private CellValueRecordInterface valueRecord;
	private int cellType;
	protected CellRange style = null;
	/** shortcut accessor to the internal text cache */
	private RichText textValue = null;
	private CellNote comment;
	private int textLength = 0;

	protected SheetCell(BiffWorkbook wb, SheetData sheet,
			int row, short col, int type) {
		checkColumnIndex(col);
		// -1 matches no type, so setTypeAndValue always builds a new record and skips
		// replaceValueRecord. The style comes from the column's default XF index.
		this.cellType = -1;
		this.workbook = wb;
		this.sheet = sheet;
		setTypeAndValue(type, false, row, col, sheet.getSheetRecord().getXFIndexForColAt(col));
	}
	
	protected SheetCell(BiffWorkbook wb, SheetData sheet,
			CellValueRecordInterface cval) {
		this.workbook = wb;
		this.sheet = sheet;
		setValueRecord(cval);
	}

	public SheetData getSheet() {
		return sheet;
	}
	
	/**
	 * Returns -1 when the cell has no sheet.
	 */
	public int getSheetIndex() {
		return sheet == null ? -1 : sheet.getWorkbook().indexOfSheet(sheet);
	}

	public int getTextLength() {
		return textLength;
	}

	public void setStyle(CellRange newstyle) {
		style = newstyle;
	}

	public CellRange getStyle() {
		return this.style;
	}
	
	/**
	 * Maps a record to a cell type by its sid. BoolErr splits into boolean and error, and any
	 * other record throws.
	 */
	public static int typeOf(CellValueRecordInterface cval) {
		if (cval instanceof FormulaRecordAggregate) {
			return CELL_TYPE_FORMULA;
		} else {
			Record record = (Record)cval;
			switch (record.getSid()) {
				case 253: // LabelSST
					return CELL_TYPE_STRING;
				case 513: // Blank
					return CELL_TYPE_BLANK;
				case 515: // Number
					return CELL_TYPE_NUMERIC;
				case 517: // BoolErr
					BoolErrRecord boolErrRecord = (BoolErrRecord)record;
					return (boolErrRecord.isBoolean() ?
								CELL_TYPE_BOOLEAN
							 :  CELL_TYPE_ERROR);
				default:
					throw new RuntimeException("Bad cell value rec ("
						+ cval.getClass().getName() + ")");
			}
		}
	}

	public Workbook getWorkbook() {
		return workbook.getWorkbook();
	}

	/** Returns row index of a row in the sheet that this cell appears in. */
	public int getRowIndex() {
		return valueRecord.getRow();
	}

	/** Returns column index of this cell */
	public int getColumnIndex() {
		// The column is stored as a short. Masking maps it to 0..65535, so a stored -1 reads as
		// 65535 instead of a negative index.
		return 0xFFFF & valueRecord.getColumn();
	}

	/** Set the cell's type.
	 * @param cellType The cell's type
	 */
	public void setCellType(int cellType) {
		// Converts with setValue true, so the current value is carried over into the new type.
		setTypeAndValue(cellType, true, valueRecord.getRow(), 
			valueRecord.getColumn(), valueRecord.getXFIndex());
	}

	/**
	 * sets the type for the cell. 
	 * if this results in a new valueRecord, replaces the old one in the
	 * parent sheet
	 * @param type type to use
	 * @param setValue whether to set a value for the new record (use defaults
	 * otherwise)
	 * @param row row number
	 * @param col column number
	 * @param styleIndex style index from old record (before delete)
	 */
	private void setTypeAndValue(int type, boolean setValue,
			int row, short col,	short styleIndex) {
		if(type > CELL_TYPE_ERROR) {
			throw new RuntimeException("I have no idea what type that is!");
		}
		
		// Values are computed from the old record before valueRecord and cellType are reassigned,
		// because getNumericValue, coerceBoolean and getStringValue read the current type and
		// record. Assigning either one earlier would make them read the new, empty record.
		switch (type) {
		case CELL_TYPE_BLANK:
			BlankRecord br;
			// The same type reuses the existing record so its value survives. A different type
			// starts from a fresh record holding its default value.
			if (type != cellType) {
				br = new BlankRecord();
			} else {
				br = (BlankRecord)valueRecord;
			}
			br.setColumn(col);
			br.setXFIndex(styleIndex);
			br.setRow(row);
			valueRecord = br;
			break;
		case CELL_TYPE_BOOLEAN:
			BoolErrRecord boolErr;
			if (type != cellType) {
				boolErr = new BoolErrRecord();
			} else {
				boolErr = (BoolErrRecord)valueRecord;
			}
			boolErr.setColumn(col);
			if (setValue) {
				boolErr.setValue(coerceBoolean());
			}
			boolErr.setXFIndex(styleIndex);
			boolErr.setRow(row);
			valueRecord = boolErr;
			break;
		case CELL_TYPE_ERROR:
			BoolErrRecord err;
			if (type != cellType) {
				err = new BoolErrRecord();
			} else {
				err = (BoolErrRecord)valueRecord;
			}
			err.setColumn(col);
			if (setValue) {
				err.setValue((byte)15);
			}
			err.setXFIndex(styleIndex);
			err.setRow(row);
			valueRecord = err;
			break;
		case CELL_TYPE_FORMULA:
			FormulaRecordAggregate agg;
			if (type != cellType) {
				// The rows aggregate creates the formula record already at row and col, so only a
				// reused aggregate needs them set here.
				agg = sheet.getSheetRecord().getRowsAggregate().createFormula(row, col);
			} else {
				agg = (FormulaRecordAggregate)valueRecord;
				agg.setRow(row);
				agg.setColumn(col);
			}
			if (setValue) {
				agg.setCachedDoubleResult(getNumericValue());
			}
			agg.setXFIndex(styleIndex);
			valueRecord = agg;
			break;
		case CELL_TYPE_NUMERIC:
			NumberRecord numRec;
			if (type != cellType) {
				numRec = new NumberRecord();
			} else {
				numRec = (NumberRecord)valueRecord;
			}
			numRec.setColumn(col);
			if (setValue) {
				numRec.setValue(getNumericValue());
			}
			numRec.setXFIndex(styleIndex);
			numRec.setRow(row);
			valueRecord = numRec;
			break;
		case CELL_TYPE_STRING:
			LabelSSTRecord sst;
			if (type != cellType) {
				sst = new LabelSSTRecord();
			} else {
				sst = (LabelSSTRecord)valueRecord;
			}
			sst.setColumn(col);
			sst.setRow(row);
			sst.setXFIndex(styleIndex);
			// Null or empty text leaves the record's string index unset.
			RichText text = setValue ? valueAsRichText() : null;
			if (text != null && text.getString() != null && !text.getString().equals("")) {
				UnicodeString unicodeString = text.getUnicodeString();
				int index = workbook.getWorkbook().addSSTString(unicodeString);
				sst.setSSTIndex(index);
				textValue = text;
				textValue.setWorkbookReferences(workbook.getWorkbook(), sst);
				textValue.setUnicodeString(workbook.getWorkbook().getSSTString(index));
			} else if (type != cellType) {
				textValue = new RichText("");
			}
			valueRecord = sst;
			break;
		}
		// Only a change of type produces a new record, which must then replace the old one in the
		// sheet. cellType -1 marks a record built in the constructor; it is not yet in the sheet,
		// so nothing is replaced.
		if (type != cellType && cellType != -1) {
			sheet.getSheetRecord().replaceValueRecord(valueRecord);
		}
		cellType = type;
	}

	/**
	 * get the cell's type (numeric, formula, or string)
	 * @return cell type
	 */
	public int getCellType() {
		return cellType;
	}

	public void convertToNumeric() {
		// Converts without carrying over the value, so a new numeric record starts at its default.
		setTypeAndValue(CELL_TYPE_NUMERIC, false, valueRecord.getRow(), valueRecord.getColumn(), valueRecord.getXFIndex());
	}

	/**
	 * Set a numeric value for the cell
	 * @param d  value to set the cell to.  For formulas we'll set the 'cached value' , for numerics we'll set its value. For other types we will
	 * change the cell to a numeric cell and set its value.
	 */
	public void setNumericValue(double d) {
		int row = valueRecord.getRow();
		short col = valueRecord.getColumn();
		short styleIndex = valueRecord.getXFIndex();
		switch (cellType) {
			// Any other type is first converted to an empty numeric cell and then falls through to
			// store d. Formula cells keep their formula and only change the cached result.
			default:
				setTypeAndValue(CELL_TYPE_NUMERIC, false, row, col, styleIndex);
				// fall through, no break!
			case CELL_TYPE_NUMERIC:
				((NumberRecord)valueRecord).setValue(d);
				break;
			case CELL_TYPE_FORMULA:
				((FormulaRecordAggregate)valueRecord).setCachedDoubleResult(d);
				break;
		}
	}

	/**
	 * Set a string value for the cell.
	 * Might also change the type into 
	 * a string cell and set its value there.
	 * @param str  value to set the cell to.  For formulas we'll set the formula cached string result, for Strings we'll set its value.  
	 * For other types we will change the cell to a  string cell and set its value.
	 * If value is null then we will change the cell to a Blank cell.
	 */
	public void setTextValue(RichText str) {
		int row = valueRecord.getRow();
		short col = valueRecord.getColumn();
		short styleIndex = valueRecord.getXFIndex();
		if (str == null) {
			setTypeAndValue(CELL_TYPE_BLANK, false, row, col, styleIndex);
		} else {
			// A formula cell keeps its formula and caches only the plain text, so any rich
			// formatting in str is dropped.
			if (cellType == CELL_TYPE_FORMULA) {
				((FormulaRecordAggregate)valueRecord).setCachedStringResult(str.getString());
				textValue = new RichText(str.getString());
			} else {
				if (cellType != CELL_TYPE_STRING) {
					setTypeAndValue(CELL_TYPE_STRING, false, row, col, styleIndex);
				}
				// The record points to the shared string table entry at the returned index.
				// textValue is then rebound to the table's stored string rather than the
				// argument's own instance.
				UnicodeString str16bit = str.getUnicodeString();
				int index = workbook.getWorkbook().addSSTString(str16bit);
				((LabelSSTRecord)valueRecord).setSSTIndex(index);
				textValue = str;
				textValue.setWorkbookReferences(workbook.getWorkbook(), (LabelSSTRecord)valueRecord);
				textValue.setUnicodeString(workbook.getWorkbook().getSSTString(index));
			}
		}
	}

	/**
	 * Works like setTextValue, except that formula cells are turned into string cells instead of
	 * caching the text as a formula result.
	 */
	public void setTextValueOnly(RichText text) {
		int row = valueRecord.getRow();
		short col = valueRecord.getColumn();
		short styleIndex = valueRecord.getXFIndex();
		if (text == null) {
			setTypeAndValue(CELL_TYPE_BLANK, false, row, col, styleIndex);
		} else {
			if (cellType != CELL_TYPE_STRING) {
				setTypeAndValue(CELL_TYPE_STRING, false, row, col, styleIndex);
			}
			UnicodeString str16bit = text.getUnicodeString();
			int index = workbook.getWorkbook().addSSTString(str16bit);
			((LabelSSTRecord)valueRecord).setSSTIndex(index);
			textValue = text;
			textValue.setWorkbookReferences(workbook.getWorkbook(), (LabelSSTRecord)valueRecord);
			textValue.setUnicodeString(workbook.getWorkbook().getSSTString(index));
		}
	}

	/**
	 * Set a formula for the cell. If the formula cannot be parsed, an error
	 * token is stored together with the formula text.
	 * @param formula the formula to set, e.g. <code>"SUM(C4:E4)"</code>.
	 * If the argument is <code>null</code> the cell becomes blank.
	 */
	public void setFormula(String formula) {
		// Records the value cache size before the cell changes.
		updateTextLength();
		int row = valueRecord.getRow();
		short col = valueRecord.getColumn();
		short styleIndex = valueRecord.getXFIndex();
		if (formula == null) {
			setTypeAndValue(CELL_TYPE_BLANK, false, row, col, styleIndex);
		} else {
			setTypeAndValue(CELL_TYPE_FORMULA, false, row, col, styleIndex);
			FormulaRecordAggregate agg = (FormulaRecordAggregate)valueRecord;
			agg.setCachedDoubleResult(0.0);
			FormulaRecord frec = agg.getFormulaRecord();
			frec.setOptions((short)2);
            // Only style index 0 is replaced; any other existing style is kept.
            if (agg.getXFIndex() == 0) {
                agg.setXFIndex((short)0x0f);
            }
			// Any parse failure, errors included, leaves a single INVALID error token. The formula
			// text is kept either way, so reparseFormula can try again.
			try {
				int sheetIndex = workbook.indexOfSheet(sheet);
				frec.setParsedExpression(FormulaParser.parse(formula, workbook, sheetIndex, row, col));
				frec.setFormulaText(formula);
			} catch (Throwable thr) {
				frec.setParsedExpression(new Ptg[] { ErrPtg.INVALID });
				frec.setFormulaText(formula);
			}
		}
	}
	
	/**
	 * Never parses. The tokens are always the single INVALID error token, and the text is stored
	 * for a later reparseFormula.
	 */
	public void setFormulaNoParse(String formula) {
		updateTextLength();
		int row = valueRecord.getRow();
		short col = valueRecord.getColumn();
		short styleIndex = valueRecord.getXFIndex();
		if (formula == null) {
			setTypeAndValue(CELL_TYPE_BLANK, false, row, col, styleIndex);
		} else {
			setTypeAndValue(CELL_TYPE_FORMULA, false, row, col, styleIndex);
			FormulaRecordAggregate agg = (FormulaRecordAggregate)valueRecord;
			agg.setCachedDoubleResult(0.0);
			FormulaRecord frec = agg.getFormulaRecord();
			frec.setOptions((short)2);
            if (agg.getXFIndex() == 0) {
                agg.setXFIndex((short)0x0f);
            }
			try {
				frec.setParsedExpression(new Ptg[] { ErrPtg.INVALID });
				frec.setFormulaText(formula);
			} catch (Throwable thr) {
				frec.setParsedExpression(new Ptg[] { ErrPtg.INVALID });
				frec.setFormulaText(formula);
			}
		}
	}

	/**
	 * Only for formula cells. Rebuilds the tokens from the stored text; on failure the text is
	 * kept and the tokens become the INVALID token.
	 */
	public void reparseFormula() {
		FormulaRecord frec = ((FormulaRecordAggregate)valueRecord).getFormulaRecord();
		String formula = frec.getFormulaText();
		try {
			int sheetIndex = workbook.indexOfSheet(sheet);
			int row = valueRecord.getRow();
			short col = valueRecord.getColumn();
			frec.setParsedExpression(FormulaParser.parse(formula, workbook, sheetIndex, row, col));
		} catch (Throwable thr) {
			frec.setParsedExpression(new Ptg[] { ErrPtg.INVALID });
		}
	}

	/**
	 * A bound of 0 means that bound is not applied. Each bound adjusts references over rows 0 to
	 * 65535, and absolute references are shifted too.
	 */
	public void setFormulaWithBounds(String formula, int upperColBound, int lowerColBound) {
		int row = valueRecord.getRow();
		short col = valueRecord.getColumn();
		short styleIndex = valueRecord.getXFIndex();
		if (formula == null) {
			setTypeAndValue(CELL_TYPE_BLANK, false, row, col, styleIndex);
		} else {
			setTypeAndValue(CELL_TYPE_FORMULA, false, row, col, styleIndex);
			FormulaRecordAggregate agg = (FormulaRecordAggregate)valueRecord;
			agg.setCachedDoubleResult(0.0);
			FormulaRecord frec = agg.getFormulaRecord();
			frec.setOptions((short)2);
			if (agg.getXFIndex() == 0) {
				agg.setXFIndex((short)0x0f);
			}
			try {
				Ptg[] ptgs;
				// A parse failure still continues with the INVALID token, so the bounds step runs.
				// The original text is stored before the bounds step and again on a later failure.
				try {
					int sheetIndex = workbook.indexOfSheet(sheet);
					ptgs = FormulaParser.parse(formula, workbook, sheetIndex,
							row, col);
				} catch (Throwable thr) {
					ptgs = new Ptg[] { ErrPtg.INVALID };
				}
				frec.setFormulaText(formula);
				int sheetIndex = workbook.indexOfSheet(sheet);
				short externSheetIndex = workbook.getWorkbook().checkExternSheet(sheetIndex);
				if (upperColBound != 0) {
					FormulaShifter upperBoundSpec = FormulaShifter.createForUpperBound(externSheetIndex,
							0, 65535, upperColBound);
					upperBoundSpec.setShiftAbsolute(true);
					// Once the tokens are adjusted the text no longer matches them. It is cleared
					// so that getFormulaCachedText rebuilds the text from the tokens.
					if (upperBoundSpec.adjustFormula(ptgs, externSheetIndex))
						frec.setFormulaText(null);
				}
				if (lowerColBound != 0) {
					FormulaShifter lowerBoundSpec = FormulaShifter.createForLowerBound(externSheetIndex,
						0, 65535, lowerColBound);
					lowerBoundSpec.setShiftAbsolute(true);
					if (lowerBoundSpec.adjustFormula(ptgs, externSheetIndex))
						frec.setFormulaText(null);
				}
				frec.setParsedExpression(ptgs);
			} catch (Exception e) {
				frec.setParsedExpression(new Ptg[] { ErrPtg.INVALID });
				frec.setFormulaText(formula);
			}
		}
	}

	/**
	 * Returns "#NAME?" when the tokens cannot be turned into text or the cell is not a formula
	 * cell.
	 */
	public String getFormulaText() {
		String ret = "#NAME?";
		try {
			ret = FormulaParser.toFormulaString(workbook,
					((FormulaRecordAggregate)valueRecord)
						.getFormulaRecord().getParsedExpression());
		} catch (Exception e) {
		}
		return ret;
	}

	public String getNameReference() {
		if(getCellType() == SheetCell.CELL_TYPE_FORMULA) {
			Ptg[] ptg = ((FormulaRecordAggregate)valueRecord).getFormulaRecord().getParsedExpression();
			// Only the last token is checked; a name anywhere else yields "".
			Ptg tok = ptg[ptg.length - 1];
			if(tok instanceof NamePtg) {
				NamePtg nametok = (NamePtg)tok;
				return nametok.getName();
			}
		}
		return ("");
	}

	/**
	 * For error results the stored formula text is preferred; otherwise the
	 * formula is rebuilt from its tokens.
	 */
	public String getFormulaCachedText() {
		String ret;
		FormulaRecord frec;
		// A cell that is not a formula cell yields "#NAME?".
		try {
			frec = ((FormulaRecordAggregate)valueRecord).getFormulaRecord();
		} catch (Throwable thr) {
			return "#NAME?";
		}
		try {
			// For error results the stored text is used when present. It is null after
			// setFormulaWithBounds has adjusted the tokens, hence the fallback to the tokens.
			if (frec.getCachedResultType() == SheetCell.CELL_TYPE_ERROR) {
				ret = frec.getFormulaText();
				if (ret == null)
					ret = FormulaParser.toFormulaString(workbook, frec.getParsedExpression());
			} else {
				ret = FormulaParser.toFormulaString(workbook, frec.getParsedExpression());
			}
		} catch (Exception e) {
			ret = frec.getFormulaText();
		}
		// Every path that ends without text, including a null stored text after a failed rebuild,
		// returns "#NAME?".
		if (ret == null) {
			ret = "#NAME?";
		}
		return ret;
	}

	private static String typeName(int type)
	{
		switch (type) {
			case CELL_TYPE_BLANK:
				return "blank";
			case CELL_TYPE_STRING:
				return "text";
			case CELL_TYPE_BOOLEAN:
				return "boolean";
			case CELL_TYPE_NUMERIC:
				return "numeric";
			case CELL_TYPE_FORMULA:
				return "formula";
			case CELL_TYPE_ERROR:
				return "error";
		}
		return "#unknown cell type (" + type + ")#";
	}

	private static RuntimeException typeMismatchError(int expectedTypeCode,
			int actualTypeCode, boolean isFormulaCell) {
		String msg = "Cannot get a " 
				+ typeName(expectedTypeCode) + " value from a " 
				+ typeName(actualTypeCode) + " "
				+ (isFormulaCell ? "formula " : "") + "cell";
		return new IllegalStateException(msg);
	}

	/**
	 * used to help decide which exception to throw.
	 * @param requestedCode
	 * @param frec
	 */
	private static void checkFormulaType(int requestedCode, FormulaRecord frec) {
		int actualType = frec.getCachedResultType();
		if (actualType != requestedCode) {
			throw typeMismatchError(requestedCode, actualType, true);
		}
	}

	/**
	 * get the value of the cell as a number.
	 * <p>
	 * For blank cells we return 0.0.
	 * </p>
	 * @exception IllegalStateException if the cell value isn't numeric
	 *            (or formula evaluating to numeric)
	 */
	public double getNumericValue() {
		// Blank reads as 0.0. A formula whose cached result is not numeric, and any other type,
		// throws IllegalStateException.
		switch (cellType) {
		case CELL_TYPE_BLANK:
			return 0.0;
		case CELL_TYPE_NUMERIC:
			return ((NumberRecord)valueRecord).getValue();
		case CELL_TYPE_FORMULA:
			FormulaRecord frec = ((FormulaRecordAggregate)valueRecord).getFormulaRecord();
			checkFormulaType(SheetCell.CELL_TYPE_NUMERIC, frec);
			return frec.getValue();
		default:
			throw typeMismatchError(CELL_TYPE_NUMERIC, cellType, false);
		}
	}

	public Date getDateValue() {
		Date result;
		// Blank gives null rather than the date for 0.0. The serial number is read using the
		// workbook's 1900 or 1904 date system.
		if(cellType == CELL_TYPE_BLANK) {
			result = null;
		} else {
			double value = getNumericValue();
			if (workbook.getWorkbook().isUsing1904DateWindowing())
				result = HSSFDateUtil.getJavaDate(value, true);
			else
				result = HSSFDateUtil.getJavaDate(value, false);
		}
		return result;
	}

	/**
	 * get the value of the cell as a string
	 * <p>
	 * For blank cells we return an empty string.
	 * </p>
	 *
	 *
	 * @exception IllegalStateException if the cell type is numeric
	 *            (or formula evaluating to numeric)
	 */
	public String getStringValue() {
		return getRichText().getString();
	}

	/**
	 * gets the RichText object for text, formula and blank cells
	 * @return the RichText object
	 */
	public RichText getRichText() {
		RichText result;
		// For string cells the cell's own RichText is returned, so changes to it affect the cell.
		// Blank and formula cells get a new object on each call.
		switch (cellType) {
		case CELL_TYPE_STRING:
			result = textValue;
			break;
		case CELL_TYPE_BLANK:
			result = new RichText("");
			break;
		case CELL_TYPE_FORMULA:
			FormulaRecordAggregate agg = (FormulaRecordAggregate)valueRecord;
			checkFormulaType(SheetCell.CELL_TYPE_STRING,
					agg.getFormulaRecord());
			String str = agg.getStringValue();
			result = new RichText((str == null ? "" : str));
			break;
		default:
			throw typeMismatchError(CELL_TYPE_STRING, cellType, false);
		}
		return result;
	}

	/**
	 * Set a boolean value for the cell
	 * @param value  the boolean value to set this cell to.  For formulas we'll set the
	 *        precalculated value, for booleans we'll set its value. For other types we will
	 *        change the cell to a boolean cell and set its value.
	 */
	public void setBooleanValue(boolean value) {
		int row = valueRecord.getRow();
		short col = valueRecord.getColumn();
		short styleIndex = valueRecord.getXFIndex();
		switch (cellType) {
			// Same pattern as setNumericValue: other types become boolean cells and fall through.
			// Formula cells only change the cached result.
			default:
				setTypeAndValue(CELL_TYPE_BOOLEAN, false, row, col, styleIndex);
				// fall through, no break!
			case CELL_TYPE_BOOLEAN:
				((BoolErrRecord)valueRecord).setValue(value);
				break;
			case CELL_TYPE_FORMULA:
				((FormulaRecordAggregate)valueRecord).setCachedBooleanResult(value);
				break;
		}
	}

	/**
	 * Set an error value for the cell
	 * @param value the error value to set this cell to.  For formulas we'll set the
	 *        precalculated value , for errors we'll set
	 *        its value. For other types we will change the cell to an error
	 *        cell and set its value.
	 */
	public void setErrorValue(byte value) {
		int row = valueRecord.getRow();
		short col = valueRecord.getColumn();
		short styleIndex = valueRecord.getXFIndex();
		switch (cellType) {
			// Other types become error cells and fall through to store the value. Formula cells
			// only change the cached error result.
			default:
				setTypeAndValue(CELL_TYPE_ERROR, false, row, col, styleIndex);
				// fall through, no break
			case SheetCell.CELL_TYPE_ERROR:
				((BoolErrRecord)valueRecord).setValue(value);
				break;
			case SheetCell.CELL_TYPE_FORMULA:
				((FormulaRecordAggregate)valueRecord).setCachedErrorResult(value);
				break;
		}
	}

	private RichText valueAsRichText() {
		int type = cellType == CELL_TYPE_FORMULA ? getCachedResultType() : cellType;
		switch (type) {
		case CELL_TYPE_NUMERIC:
			return new RichText(getNumericValue() + "");
		case CELL_TYPE_BOOLEAN:
			return new RichText(getBooleanValue() ? "TRUE" : "FALSE");
		case CELL_TYPE_ERROR:
			return new RichText(ErrorEval.getText(getErrorValue()));
		default:
			return getRichText();
		}
	}

	/**
	* @return the current numeric, text or boolean value converted to a boolean.
	*         Always false for other cell types
	*/
	private boolean coerceBoolean() {
		// Any failure yields false. Numbers are true when non-zero. Text is true only for "true"
		// in any letter case, per Boolean.valueOf. Other types are false.
		boolean result = false;
		try {
			if (valueRecord != null) {
				switch (cellType) {
				case CELL_TYPE_NUMERIC:
					if (((NumberRecord)valueRecord).getValue() != 0.0) {
						result = true;
					}
					break;
				case CELL_TYPE_STRING: {
					String str = null;
					if (textValue != null) {
						str = textValue.getString();
					}
					if (str != null) {
						result = Boolean.valueOf(str);
					}
					break;
				}
				case CELL_TYPE_BOOLEAN:
					result = valueRecord instanceof BoolErrRecord ?
							((BoolErrRecord)valueRecord).getBooleanValue() :
							false;
					break;
				default:
					break;
				}
			}
		} catch (Throwable e) {
		}
		return result;
	}
	
	/**
	 * only valid for boolean (and formula) cells.
	 * <p>
	 * For formula cells we retrieve the precalculated value,
	 *  for blank cells we return false,
	 *  for other cells we get its value
	 * </p>
	 * @exception IllegalStateException if the cell is NOT of type BOOLEAN 
	 *            (or FORMULA or BLANK) 
	 */
	public boolean getBooleanValue() {
		boolean result;
		switch (cellType) {
		case CELL_TYPE_BLANK:
			result = false;
			break;
		// Numbers are not coerced; this case throws just like the default.
		case CELL_TYPE_NUMERIC:
			throw typeMismatchError(CELL_TYPE_BOOLEAN, cellType, false);
		case CELL_TYPE_BOOLEAN:
			result = ((BoolErrRecord)valueRecord).getBooleanValue();
			break;
		case CELL_TYPE_FORMULA:
			FormulaRecord frec = ((FormulaRecordAggregate)valueRecord).getFormulaRecord();
			checkFormulaType(SheetCell.CELL_TYPE_BOOLEAN, frec);
			result = frec.getCachedBooleanValue();
			break;
		default:
			throw typeMismatchError(CELL_TYPE_BOOLEAN, cellType, false);
		}
		return result;
	}

	/**
	 * only valid for error (and formula) cells.
	 * <p>
	 * For formula cells we retrieve the precalculated value,
	 *  for other cells we get its value
	 * </p>
	 * @exception IllegalStateException if the cell is NOT of type ERROR 
	 *            (or FORMULA) 
	 */
	public byte getErrorValue() {
		byte result;
		switch (cellType) {
		case CELL_TYPE_ERROR:
			result = ((BoolErrRecord)valueRecord).getErrorValue();
			break;
		case CELL_TYPE_FORMULA:
			FormulaRecord frec = ((FormulaRecordAggregate)valueRecord).getFormulaRecord();
			checkFormulaType(SheetCell.CELL_TYPE_ERROR, frec);
			result = (byte)frec.getCachedErrorValue();
			break;
		default:
			throw typeMismatchError(CELL_TYPE_ERROR, cellType, false);
		}
		return result;
	}

	/**
	 * Set the style for the cell.  The style must belong to this cell's workbook.
	 * @param style  reference 
	 */
	public void applyCellStyle(CellStyleBase style) {
		style.checkWorkbook(workbook);
		valueRecord.setXFIndex(style.getXfIndex());
	}
	
	public void setStyleIndex(short style) {
		valueRecord.setXFIndex(style);
	}

	public void applyStyleWith(CellStyleBase parent, CellStyleFilter filter) {
		applyCellStyle(workbook.findOrCreateFormat(getCellStyle(), parent, filter));
	}

	public CellStyleBase getCellStyle() {
		short xfIndex = valueRecord.getXFIndex();
		ExtendedFormatRecord xfr = workbook.getWorkbook().getExFormatAt(xfIndex);
		return new CellStyleBase(xfIndex, xfr, workbook);
	}
	
	public short getStyleIndex() {
		return valueRecord.getXFIndex();
	}
	
	public CellValueRecordInterface getValueRecord() {
		return valueRecord;
	}

	private void checkColumnIndex(int columnIndex)
	{
		// Only negative indexes are rejected; no maximum is enforced here.
		if (columnIndex <= 255 && columnIndex < 0)
		{
			throw new RuntimeException("You cannot reference columns with an index of less then 0.");
		}
	}

	/**
	 * Returns a debugging string of the cell.
	 *
	 * @return     a string representation of the cell
	 */
	@Override
	public String toString()
	{
		String result;
		switch (getCellType())
		{
		case SheetCell.CELL_TYPE_NUMERIC:
			// Dates use the fixed dd-MMM-yyyy form, not the cell's own format.
			if(HSSFDataFormatter.isDateFormatted(this, null)) {
				DateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
				result = format.format(getDateValue());
			} else {
				result = getNumericValue() + "";
			}
			break;
		case SheetCell.CELL_TYPE_STRING:
			result = getStringValue();
			break;
		case SheetCell.CELL_TYPE_BOOLEAN:
			result = getBooleanValue() ?  "TRUE" : "FALSE";
			break;
		case SheetCell.CELL_TYPE_FORMULA:
			result = getFormulaText();
			break;
		case SheetCell.CELL_TYPE_BLANK:
			result = "";
			break;
		case SheetCell.CELL_TYPE_ERROR:
			result = ErrorEval.getText(
				((BoolErrRecord)valueRecord).getErrorValue());
			break;
		default:
			result = "Unknown Cell Type: " + getCellType();
			break;
		}
		return result;
	}

	/**
	* Sets a comment for this cell.
	*
	* @param comment the comment to associate with this cell
	*/
	public void setComment(CellNote comment) {
		// null removes the note instead of storing it.
		if(comment == null) {
			clearComment();
			return;
		}
		// The note is moved to this cell's position; the row is narrowed to a short.
		comment.setRow((short)valueRecord.getRow());
		comment.setColumn(valueRecord.getColumn());
		this.comment = comment;
	}

	protected void setCommentDirect(CellNote note) {
		this.comment = note;
	}

	public CellNote getComment() {
		return comment;
	}
		
	protected void clearComment()
	{
		this.comment = null;
	}

	/**
	 * Only valid for formula cells
	 * @return one of ({@link SheetCell#CELL_TYPE_NUMERIC},
	 * {@link SheetCell#CELL_TYPE_STRING}, 
	 * {@link SheetCell#CELL_TYPE_BOOLEAN}, 
	 * {@link SheetCell#CELL_TYPE_ERROR}) depending
	 * on the cached value of the formula
	 */
	public int getCachedResultType() {
		// Throws for every other type, blank included.
		if (cellType != CELL_TYPE_FORMULA) {
			throw new IllegalStateException("Only formula cells have cached results");
		}
		return ((FormulaRecordAggregate)valueRecord)
			.getFormulaRecord().getCachedResultType();
	}

	/**
	 * Detects the cell type that the given text would produce in the cell.
	 * @return detected cell type.
	 */
	public static int detectCellType(DateFormat d, String cellText, SheetCell cell) {
		int textCellType;
		// Checks run in order and the first match wins. Empty text is blank and a leading '='
		// makes a formula. After that come number, date, the cell's phone or date format, percent,
		// and TRUE/FALSE. Anything else is text.
		if (cellText == null || cellText.length() <= 0)
			textCellType = CELL_TYPE_BLANK;
		else if ('=' == cellText.charAt(0))
			textCellType = CELL_TYPE_FORMULA;
		else {
			try {
				// Double.valueOf also accepts forms such as "1e5", "NaN" or "Infinity", which
				// count as numbers here.
				Double.valueOf(cellText);
				// Example: in a "@" cell, "007" (a leading zero followed by a digit) and
				// "1234567890" (10 characters) stay text. "0.5" does not, since its second
				// character is not a digit.
				int length = cellText.length();
				// long numbers and numbers with leading zeros stay text in text-formatted ("@") cells
				if ((length > 9 || length > 1 && cellText.charAt(0) == '0' && Character.isDigit(cellText.charAt(1)))
						&& FormatStrings.getFormatString(cell.getCellStyle()).equals("@"))
					return CELL_TYPE_STRING;
				textCellType = CELL_TYPE_NUMERIC;
			} catch (Throwable iae) {
				// The detector tries the given format first and then the locale's standard
				// formats.
				boolean dateValid = new DateFormatDetector(d, cellText).isValid();
				if (!dateValid) {
					try {
						HSSFDataFormatter df = new HSSFDataFormatter();
						Format fmt = df.getFormat(cell, false);
						// dateValid also marks a phone-number match, which is likewise treated as
						// numeric.
						if (fmt != null && fmt instanceof HSSFDataFormatter.PhoneFormat) {
							if (HSSFDataFormatter.PhoneFormat.isPhoneNumber(cellText))
								dateValid = true;
						} else if (fmt != null && fmt instanceof DateFormat) {
							DateFormat dfmt = (DateFormat)fmt;
							dfmt.parse(cellText);
							dateValid = true;
						}
					} catch (Throwable pe) {
					}
					if (!dateValid) {
						try {
							// "12%" is numeric. "%" alone fails to parse and falls through to the
							// boolean check.
							if (cellText.endsWith("%")) {
								Double.valueOf(cellText.substring(0, cellText.length()-1));
								dateValid = true;
								return CELL_TYPE_NUMERIC;
							}
						} catch (Throwable e) {
						}
						if (!dateValid) {
							// Case is ignored, so "true" and "False" are both boolean.
							if (cellText.compareToIgnoreCase("TRUE") == 0) {
								return CELL_TYPE_BOOLEAN;
							} else if (cellText.compareToIgnoreCase("FALSE") == 0) {
								return CELL_TYPE_BOOLEAN;
							} else
								textCellType = CELL_TYPE_STRING;
						} else
							textCellType = CELL_TYPE_NUMERIC;
					} else
						textCellType = CELL_TYPE_NUMERIC;
				} else
					textCellType = CELL_TYPE_NUMERIC;
			}
		}
		return textCellType;
	}
	
	public void setValueRecord(CellValueRecordInterface valueRecord) {
		updateTextLength();
		CellValueRecordInterface oldValueRecord = this.valueRecord;
		int oldSize = this.valueRecord != null ? this.valueRecord.getXFIndex() : Integer.MIN_VALUE;
		this.valueRecord = valueRecord;
		cellType = typeOf(valueRecord);
		// Cleared first so that non-text types never keep a stale RichText.
		textValue = null;
		switch(cellType) {
			case CELL_TYPE_STRING:
				textValue = new RichText(workbook.getWorkbook(), (LabelSSTRecord)valueRecord);
				break;
			case CELL_TYPE_FORMULA:
				textValue = new RichText(((FormulaRecordAggregate)valueRecord).getStringValue());
				// A formula without a cached result marks the workbook dirty.
				if (!workbook.isDirty() && !((FormulaRecordAggregate)valueRecord).hasCachedResult() && workbook != null)
					workbook.setDirty(true);
				break;
		}
		
		// oldSize holds the previous XF index. Integer.MIN_VALUE is used when there was no record;
		// it differs from every short, so the first record always gets its style applied.
		if (oldSize != valueRecord.getXFIndex()) {
			// only reapplies the style if the format index changed
			short xf = valueRecord.getXFIndex();
			// A negative index is clamped to 0 only for the format lookup. The style itself is
			// built with the record's own index.
			xf = xf < 0 ? 0 : xf;
			ExtendedFormatRecord xfRec = workbook
					.getWorkbook().getExFormatAt(xf);
			CellStyleBase s = new CellStyleBase(valueRecord.getXFIndex(), xfRec, workbook);
			applyCellStyle(s);
		}
		
		// Only a replaced record is swapped in the sheet. The first record, set from the
		// constructor, has nothing to swap.
		if (oldValueRecord != null) {
			sheet.getSheetRecord().swapValueRecord(oldValueRecord, this.valueRecord);
		}
	}
	
	/**
	 * Stores the size of the workbook's value cache, or 0 if there is none.
	 */
	private void updateTextLength() {
		// Stays 0 when there is no workbook or no value cache.
		textLength = 0;
		if(workbook != null) {
			RangeList rangeList = workbook.getValueCache();
			if(rangeList != null) {
				textLength = rangeList.getSize();
			}
		}
	}

	/**
	 * The result comes from the style's general-format flag.
	 */
	public boolean isCellLocked() {
		return getCellStyle() == null ? false : getCellStyle().isGeneralFormat();
	}
	
	public static double parseDateString(String value) throws ParseException {
		/*
		 * Parse a date string for all known formats
		 */
		double result = 0.0;
		// Patterns are tried in a fixed order and the first one that parses wins, so reordering
		// can change the result for text that several patterns accept. Returns an Excel serial
		// date and throws ParseException when no pattern matches.
		boolean success = false;
	    try {
			result = parseDateWithPattern("m/d/yy h:mm", value);
			success = true;
	    } catch (Throwable tab) {}
	    if (!success) {
		    try {
				result = parseDateWithPattern("d mmm yy", value);
				success = true;
		    } catch (Throwable tab) {}
		    if (!success) {
			    try {
					result = parseDateWithPattern("d-mmm-yy", value);
					success = true;
			    } catch (Throwable tab) {}
			    if (!success) {
				    try {
						result = parseDateWithPattern("d-mmm", value);
						success = true;
				    } catch (Throwable tab) {}
				    if (!success) {
					    try {
							result = parseDateWithPattern("d mmm", value);
							success = true;
					    } catch (Throwable tab) {}
					    if (!success) {
						    try {
								result = parseDateWithPattern("mmm-yy", value);
								success = true;
						    } catch (Throwable tab) {}
						    if (!success) {
							    try {
									result = parseDateWithPattern("mmm yy", value);
									success = true;
							    } catch (Throwable tab) {}
							    if (!success) {
								    try {
										result = parseDateWithPattern("m/d/yy", value);
										success = true;
								    } catch (Throwable tab) {}
								    if (!success)
								    	throw new ParseException("Not a Date", 0);
							    }
						    }
					    }
				    }
			    }
		    }
	    }
		return result;
	}
	
	private static double parseDateWithPattern(String pattern, String value) throws ParseException {
		DateFormat format = HSSFDataFormatter.createDateFormat(pattern);
		// A pattern with no format counts as a parse failure, so the caller moves on to the next
		// pattern.
		if (format == null)
			throw new ParseException("", 0);
		Date date = format.parse(value);
		return HSSFDateUtil.getExcelDate(date);
	}

	/**
	 * Detects whether a text matches the given date format or one of the
	 * locale's date/time formats.
	 */
	public static class DateFormatDetector {
		
		/** 0 = no match, 4 = given format, 3 = date and time, 1 = date, 2 = time */
		private short matchKind = 0;
		/**
		 * formatStyle is only used for locale matches; MEDIUM is just its starting value.
		 */
		private int formatStyle = DateFormat.MEDIUM;

		public DateFormatDetector(DateFormat d, String text) {
			final short matchExact = 4;
			final short matchDate = 3;
			final short matchTime = 2;
			final short matchDateN = 1;
			if(d != null) {
				try {
					// Strict parsing, which also changes the caller's format object. Priority is
					// the given format, then date and time, then date only, then time only. Within
					// each kind, SHORT is tried first, then MEDIUM, then LONG.
					d.setLenient(false);
					double v = HSSFDateUtil.getExcelDate(d.parse(text));
					// A result of -1 from getExcelDate counts as no match.
					if(v != -1) {
						matchKind = matchExact;
						return;
					}
				} catch (ParseException pe) {
				}
			}
			int style = findMatchingStyle(text, true, true);
			if(style != -1) {
				matchKind = matchDate;
				formatStyle = style;
			} else {
				style = findMatchingStyle(text, true, false);
				if(style != -1) {
					matchKind = matchDateN;
					formatStyle = style;
				} else {
					style = findMatchingStyle(text, false, true);
					if(style != -1) {
						matchKind = matchTime;
						formatStyle = style;
					}
				}
			}
		}

		public boolean isValid() {
			return matchKind != 0;
		}

		/**
		 * For a match on the given format, the argument is returned as is. Other kinds build a
		 * locale format from the matched style.
		 */
		public DateFormat getFormatFor(DateFormat exactMatch) {
			assert(isValid());
			final short matchExact = 4;
			final short matchDate = 3;
			final short matchTime = 2;
			final short matchDateN = 1;
			DateFormat ret;
			ret = matchKind == matchExact ? exactMatch : null;
			ret = matchKind == matchDate ? DateFormat.getDateTimeInstance(formatStyle, formatStyle) : ret;
			ret = matchKind == matchDateN ? DateFormat.getDateInstance(formatStyle) : ret;
			ret = matchKind == matchTime ? DateFormat.getTimeInstance(formatStyle) : ret;
			assert(ret != null);
			return ret;
		}

		/** Get a date format pattern for the matched format, or the default
		 *  if it is not a pattern-based format.
		 */
		public String getPattern(DateFormat d) {
			assert(isValid());
			final DateFormat format = getFormatFor(d);
			// Formats that are not pattern-based fall back to "mm/dd/yyyy".
			return format instanceof SimpleDateFormat ?
				((SimpleDateFormat)format).toPattern() :
				"mm/dd/yyyy";
		}

		private int findMatchingStyle(String text, boolean hasDate, boolean hasTime) {
			final int defaultStyle = DateFormat.SHORT;
			for(int i = 0; i < 3; ++i) {
				// i = 0, 1, 2 gives SHORT, MEDIUM, LONG.
				int style = i == 1 ? DateFormat.MEDIUM : i == 2 ? DateFormat.LONG : defaultStyle;
				DateFormat format =
					hasDate && hasTime ?
						DateFormat.getDateTimeInstance(style, style) :
						hasDate ?
							DateFormat.getDateInstance(style) :
							DateFormat.getTimeInstance(style);
				// Only ParseException is caught. Returns -1 when no style parses the text.
				try {
					format.setLenient(false);
					double v = HSSFDateUtil.getExcelDate(format.parse(text));
					if(v != -1)
						return style;
				} catch (ParseException pe) {
				}
			}
			return -1;			
		}

	}

}
