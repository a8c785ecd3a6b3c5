package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.ui.CellNumberDialog;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.Date;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.k;
import org.apache.poi.hssf.usermodel.v;

/**
 *         This command is also used for saving the file. It needs a null
 *         constructor. Else, when reading the file the command might crash.
 */
public class SetTextInCellCommand extends ExcelUndoCommand
{
	private transient at _workbook; // the current workbook

	private int _sheetId;
	private int _rowId;
	private int _colId;
	CellValueRecordInterface _oldRecord;
	CellValueRecordInterface _newRecord;
	/**
	 * This is the raw input. writeState saves only this, and readState runs setText on it again,
	 * so the cell is parsed anew on load.
	 */
	String _text;

	public SetTextInCellCommand()
	{
		this._workbook = null;
	}

	@Override
	public void clear()
	{
		this._workbook = null;
	}

	/**
	 * @param defaultDateFormat: Used only for dates/times. Obtain the default parsing
	 * format via {@link at#getDefaultDateFormat()}.
	 */
	public void setText(ExcelViewer excelViewer, am sheet, int row, int col, String text, DateFormat defaultDateFormat)
	{
		_workbook = sheet.Qb();

		_sheetId = _workbook.r(sheet);
		_rowId = row;
		_colId = col;
		_text = text;

		ai hssfRow = sheet.Lr(_rowId);
		if (hssfRow == null)
		{
			hssfRow = sheet.Lo(_rowId);
		}

		j sheetCell = hssfRow.Ln(_colId);
		if (sheetCell == null)
		{
			sheetCell = hssfRow.Lk(_colId);
		}

		// The type is detected from the text and the cell before anything is changed. The codes
		// are 0 numeric, 1 string, 2 formula, 3 blank and 4 boolean.
		int detectedTypeId = j.a(defaultDateFormat, text, 
				sheetCell);
		int currentTypeId = sheetCell.bOE();

		//-- a formula cell (2) whose new content is of another type is reset to blank (3) first
		if ((currentTypeId == 2)
				&& (detectedTypeId != currentTypeId))
			sheetCell.Kc(3);

		_oldRecord = sheetCell.bOT().bBg();

		if (detectedTypeId == 3) // blank
		{
			sheetCell.c((ah) null);
		}
		else if (detectedTypeId == 1) // string
		{
			sheetCell.d(new ah(text));
		}
		else if (detectedTypeId == 4) // boolean
		{
			sheetCell.Kc(4);
			// Any text other than "false", in any case, is stored as true.
			if (text.compareToIgnoreCase("FALSE") == 0)
				sheetCell.iI(false);
			else
				sheetCell.iI(true);
		}
		else if (detectedTypeId == 0) // numeric
		{
			try
			{
				//-- try if is a number
				//-- most of the times it will do just fine
				if (isPhoneFormatted(sheetCell))
					text = HSSFDataFormatter.PhoneFormat.rQ(text);
				// A NumberFormatException here falls through to the percent check, then to the
				// date checks.
				double value = Double.valueOf(text).doubleValue();
				sheetCell.bOF();
				sheetCell.ah(value);
				applyPhoneFormat(sheetCell, text);
			}
			catch (NumberFormatException e)
			{
				try
				{
					//-- try if it's a number percent
					if (!text.endsWith("%"))
						throw new NumberFormatException();
					
					//-- it's a percent, so treat it accordingly
					double value = Double.valueOf(text.substring(0,
							text.length() - 1)).doubleValue();
					// For example, "12.5%" is stored as 0.125. The format is chosen by
					// HSSFDataFormatter.ai on the value before division.
					sheetCell.ah(value / 100);
					v dFormatting = _workbook.bSH().byd();
					short formatIndex = HSSFDataFormatter.ai(value) ? 
							// 0% -- Integer percent
							dFormatting.rL("0%") :
							// 0.00% -- Decimal percent
							dFormatting.rL("0.00%");
					k oldCellStyle = sheetCell.bOR();
					
					//-- get a new cell format for row,col
					k newCellFormat = _workbook.bSD();
					// The new style copies the old one and then changes only the number format, so
					// other formatting is kept.
					if (oldCellStyle != null)
						newCellFormat.e(oldCellStyle);
					newCellFormat.dr(formatIndex);
					newCellFormat.iy(true);
					sheetCell.f(newCellFormat);
				}
				catch (NumberFormatException e1)
				{
					//-- see if is a date
					//-- this will match almost any text, so is not enough to check for exception
					boolean dateDetected = false;
					HSSFDataFormatter df = new HSSFDataFormatter();
					try
					{
						Format fmt = df.a(sheetCell, false);
						if (fmt != null && fmt instanceof DateFormat)
						{
							DateFormat sdf = (DateFormat)fmt;
							Date d = sdf.parse(text);
							
							//-- should check to see if it is matched backwards
							// 01-Jan-2011 -> January 1, 2011 -> 01-Jan-2011 i think
							// we should match this
							String dateString = sdf.format(d).toLowerCase();
							
							// A lenient parse accepts almost anything, so the text counts as a
							// date only when formatting the parsed date gives the same text,
							// ignoring case. With a format such as dd-MMM-yyyy, "01-Jan-2011"
							// passes but "1-Jan-2011" does not.
							if (text.toLowerCase().compareTo(dateString) == 0)
							{
								//-- this is a date
								sheetCell.ah(HSSFDateUtil.c(d));
								dateDetected = true;
							}
							else
								dateDetected = false;
						}
					}
					catch (Throwable t)
					{
					}
					
					//-- check if is a DateTime
					if (dateDetected == false)
					{
						// Second try with defaultDateFormat. The value is written first, and it is
						// replaced by the plain text unless the cell's rendering or the found
						// format's rendering matches the input.
						j.a dfd = new j.a(defaultDateFormat, text);
						if (dfd.isValid())
						{
							try
							{
								DateFormat foundFormat = dfd.a(defaultDateFormat);
								Date retrievedDate = null;

								retrievedDate = foundFormat.parse(text);
								
								sheetCell.ah(HSSFDateUtil.c(retrievedDate));
								
								//-- now see if by reverting back to string we get the same text
								//-- fall back onto the date formatter
								String transformedDate = df.l(sheetCell).
									toLowerCase();
								
								String originalText = text.toLowerCase();
								if (originalText.compareTo(transformedDate) == 0 ||
										originalText.compareTo(foundFormat.format(retrievedDate).toLowerCase()) == 0)
								{
									//-- this is a matched date time
								}
								else
								{
									//-- keep it as text
									sheetCell.d(new ah(text));
								}
							}
							catch (ParseException e2)
							{
								sheetCell.d(new ah(text));
							}
						}
						else
							sheetCell.d(new ah(text));
					}
				}
			}
		}
		else if (detectedTypeId == 2) // formula
		{
			//-- it is a formula
			try
			{
				String formula = text.substring(1); //-- remove the = sign
				// If formula parsing throws, the cell gets plain text instead.
				sheetCell.rH(formula);
			}
			catch (Exception e)
			{
				sheetCell.d(new ah(text));
			}
		}
		else
			sheetCell.d(new ah(text));

		this._newRecord = sheetCell.bOT().bBg();
		//-- we need to recalculate the formulas that were referencing this cell
		try
		{
			at workbook = sheet.Qb();

			workbook.B(sheetCell);
			/*
			The command recalculates by itself as it holds the current
			row and column.
			*/
			workbook.fCo = true;
			// These fields tell bSL which cell changed; they are set before bSL here and in redo
			// and undo.
			workbook.fCq = _colId;
			workbook.fCp = _rowId;
			int status = workbook.bSL();
			if (status != 0 && excelViewer != null)
				excelViewer.showMessage(AppResources.Strings.formula_rec);
		} catch (Throwable e)
		{
            if (excelViewer != null)
            {
            	ExceptionReporter.report(excelViewer, e);
            }
        }
	}

	/** Checks whether the cell's style is a phone number format. */
	private boolean isPhoneFormatted(j value)
	{
		return CellNumberDialog.isPhoneFormat(ao.j(value.bOR()));
	}
	
	private void applyPhoneFormat(j cell, String string)
	{
		int length = string.length();
		k cellStyle = cell.bOR();
		if (CellNumberDialog.isPhoneFormat(ao.j(cellStyle)))
		{
			// leading zeros are kept as literal text, otherwise the phone number layout is used
			String phoneFormat = length > 0 && string.charAt(0) == '0' ? 
					(length > 1 && string.charAt(1) == '0' ? 
							"\"00\"#"
							: "\"0\"#")
							: "[<=9999999]###\\-####;\\(###\\)\\ ###\\-####";
							
			cellStyle.dr(_workbook.bSH().byd().rL(phoneFormat));
			cellStyle.iy(true);
		}
	}

	/**
	 * Reapplies the record saved after setText. Recalculation failures are ignored.
	 */
	@Override
	public void redo()
	{
		am currentSheet = _workbook.LB(_sheetId);
		ai hssfRow = currentSheet.Lr(_rowId);
		if (hssfRow == null)
		{
			hssfRow = currentSheet.Lo(_rowId);
		}

		j sheetCell = hssfRow.Ln(_colId);
		if (sheetCell == null)
		{
			sheetCell = hssfRow.Lk(_colId);
		}

		sheetCell.e(this._newRecord.bBg());
		//-- see undo for comments :-]
		at workbook = currentSheet.Qb();
		workbook.B(sheetCell);
		workbook.fCo = true;
		workbook.fCq = _colId;
		workbook.fCp = _rowId;
		//-- we need to recalculate the formulas that were referencing this cell
		try
		{
			currentSheet.Qb().bSL();
		} catch (Throwable e1)
		{
		}
	}

	@Override
	public void undo()
	{
		am currentSheet = _workbook.LB(_sheetId);
		ai hssfRow = currentSheet.Lr(_rowId);
		if (hssfRow == null)
		{
			hssfRow = currentSheet.Lo(_rowId);
		}

		j sheetCell = hssfRow.Ln(_colId);
		if (sheetCell == null)
		{
			sheetCell = hssfRow.Lk(_colId);
		}

		sheetCell.e(this._oldRecord.bBg());
		at workbook = currentSheet.Qb();
		workbook.B(sheetCell);
		//-- mark the fact that we have to recalculate after this change
		workbook.fCo = true;
		//-- mark the location of the dirty row and col
		workbook.fCq = _colId;
		workbook.fCp = _rowId;
		//-- we need to recalculate the formulas that were referencing this cell
		try
		{
			currentSheet.Qb().bSL();
		} catch (Throwable e1)
		{
		}
	}

	@Override
	public int getTypeId()
	{
		return 0;
	}

	@Override
	public void readState(ExcelViewer parent, at workbook, RandomAccessFile rfile)
	{
		try
		{
			int sheetId = rfile.readInt();
			int rowId = rfile.readInt();
			int colId = rfile.readInt();

			// read text
			String text = rfile.readUTF();

			am sheet = workbook.LB(sheetId);
			// On load the text is parsed again with the workbook's current default date format.
			DateFormat defaultPare = workbook.getDefaultDateFormat();
			setText(parent, sheet, rowId, colId, text, defaultPare);
		} catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	@Override
	public void writeState(RandomAccessFile rfile)
	{
		try
		{
			rfile.writeInt(_sheetId);
			rfile.writeInt(_rowId);
			rfile.writeInt(_colId);
			rfile.writeUTF(_text);
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	// rethrows any exception, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
