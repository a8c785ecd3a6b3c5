/*
 * Reads a delimited text file line by line into a new workbook on the loader thread, turning each
 * field into a formula, boolean, number or text cell. run reads the separator settings and opens a
 * reader through openReader, which resolves the charset and skips a matching byte-order mark. It
 * then passes each non-empty line to parseCsvLine, which splits the line into fields and calls
 * setCellValue for each. parseNumberText, setCellValue and createNumberFormat share the buffer and
 * the percent, hasDecimals and hasGroups flags, so each number must be parsed and its format built
 * before the next field is read. The finished workbook or any error goes to the listener.
 */
package com.fenlerel.office.excel.csv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fenlerel.office.excel.CsvSettingsDialog;
import com.fenlerel.office.excel.loader.BaseLoader;
import com.fenlerel.office.util.CharsetUtils;
import com.fenlerel.tempFiles.TempFileManager2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.poi.hssf.usermodel.ah;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.k;

public class CsvLoader extends BaseLoader
{
	private File _file = null;
	private String _charset = null;
	private at _workbook = null;
	private am _sheet = null;
	/**
	 * Scratch builder shared by parseCsvLine, parseNumberText and createNumberFormat; each clears
	 * it before use, so a caller must copy its contents to a String before calling into another of
	 * them.
	 */
	private StringBuilder buffer = null;
	/**
	 * Set by parseNumberText for the last parsed number and read by setCellValue and
	 * createNumberFormat right after.
	 */
	private boolean percent = false, hasDecimals = false, hasGroups = false;
	private char quoteChar = '"', csvSeparator = ',';
	private char decimalSeparator = '.';
	/**
	 * Stays -1 when no group separator is configured, so no char compares equal to it.
	 */
	private int groupSeparator = -1;
	private Context context;

	private SharedPreferences settings;

	public CsvLoader (Uri fileUri, LoadListener listener, Context context, TempFileManager2 tempFiles)
	{
		super (listener, tempFiles);

		// Only the URI path is used, so the URI must point at a local file.
		String location = fileUri.getPath ();
		
		_file = new File (location);

		this.context = context;
		settings = context.getSharedPreferences ("excel_settings", Context.MODE_PRIVATE);
	}

	/**
	 * Caches its result. A charset saved in the settings dialog wins over detection from the file
	 * contents, and any error leaves the result null, which openReader treats as use the platform
	 * default.
	 */
	public String getCharset ()
	{
		if (_charset != null)
			return _charset;

		try
		{
			String charset_name = CsvSettingsDialog.getSavedCharset (context);
			if (charset_name != null && charset_name.length () > 0)
			{
				_charset = CharsetUtils.canonicalCharsetName (charset_name);
			}
			else
			{
				CharsetUtils.DetectedCharset detectedCharset = new CharsetUtils.DetectedCharset ();
				CharsetUtils.detect (_file, detectedCharset, true);
				_charset = detectedCharset._canonicalName;
			}
		}
		catch (Throwable e)
		{
		}

		return _charset;
	}

	/**
	 * Trims whitespace, drops a trailing %, removes group separators and turns the first decimal
	 * separator into '.', returning null when nothing usable remains. With ',' groups and '.'
	 * decimals, "1,234.5" gives "1234.5" with hasGroups and hasDecimals true, and " 50% " gives
	 * "50" with percent true.
	 */
	private String parseNumberText (String strValue)
	{
		if (strValue == null)
			return null;
		int len = strValue.length();
		if (len < 1)
			return null;
		char ch = 0;
		int top = 0;
		while (top < len)
		{
			ch = strValue.charAt(top);
			if (!Character.isWhitespace(ch))
				break;
			top++;
		}
		int bottom = len-1;
		while (top < bottom)
		{
			ch = strValue.charAt(bottom);
			if (!Character.isWhitespace(ch))
				break;
			bottom--;
		}
		if (top > bottom)
			return null;

		// ch still holds the last non-whitespace char from the scans above; when it is %, bottom
		// stays on it so it is excluded, otherwise bottom becomes an exclusive end.
		percent = ch == '%';
		if (!percent)
			bottom++;
		else if (top == bottom) // only the % character
			return null;

		hasGroups = false;
		hasDecimals = false;
		if (buffer != null && buffer.length() > 0)
			buffer.setLength(0);

		int pos = top;
		while (top < bottom)
		{
			ch = strValue.charAt(top);
			if (ch == groupSeparator || ch == decimalSeparator)
			{
				// A separator at the start or right after another separator, as in ".5" or "1,,2",
				// is rejected, so the field is stored as text.
				if (pos >= top)
					return null; // only groupSeparator or decimalSeparator
				if (buffer == null)
					buffer = new StringBuilder();
				buffer.append(strValue, pos, top);
				pos = top + 1;

				hasDecimals = ch == decimalSeparator;
				if (hasDecimals)
				{
					buffer.append('.');
					// Everything after the decimal separator is copied unchanged, so a later
					// separator makes Double.parseDouble fail and the field becomes text.
					break;
				}
				hasGroups = true;
			}
			++top;
		}

		if (buffer != null && buffer.length() > 0)
		{
			if (pos < bottom)
				buffer.append(strValue, pos, bottom);
			strValue = buffer.toString();
		}
		else if (pos < bottom)
		{
			// A substring is taken only when trimming or the % removed something; otherwise the
			// original string is returned.
			if (pos > 0 || bottom < len)
				strValue = strValue.substring(pos, bottom);
		}
		else
		{
			strValue = null;
		}

		return strValue;
	}

	/**
	 * Builds a format code from the flags: hasGroups with percent gives "#,##0%", and hasDecimals
	 * alone gives "0.00". It then obtains a style id for that code through _workbook, and
	 * setCellValue applies the id to the cell.
	 */
	private short createNumberFormat()
	{
		if (buffer == null)
			buffer = new StringBuilder();
		else if (buffer.length() > 0)
			buffer.setLength(0);

		if (hasGroups) // we need #,##0 exactly
		{
			buffer.append('#');
			buffer.append(',');
			buffer.append("##");
		}
		buffer.append('0');
		if (hasDecimals)
			buffer.append(".00"); // we need this exactly 2

		if (percent)
			buffer.append('%');

		String format = buffer.toString();
		
		short idx = _workbook.bSH().byd().rL(format);
		k styleCopy = _workbook.bSE();
		styleCopy.dr(idx);
		styleCopy.iy(true); // set WrapText to true

		return _workbook.G(styleCopy).bIA();
	}

	/**
	 * Picks the cell kind in this order. A leading '=' makes a formula of the rest, TRUE or FALSE
	 * in any case makes a boolean, and a parsable number makes a numeric cell. Everything else,
	 * including any exception in these steps, becomes a text cell. Null or empty input creates no
	 * cell.
	 */
	private void setCellValue (ai row, int column, String strValue)
	{
		if (strValue == null || strValue.length () < 1)
			return;

		j cell = null;
		try
		{
			if (strValue.charAt (0) == '=')
			{
				String formula = strValue.substring (1); //skip the first character

				cell = row.gw (column, 2); // formula cell
				cell.rH (formula);

				return;
			}

			String value = strValue.toUpperCase ();
			if (value.compareTo ("TRUE") == 0)
			{
				cell = row.gw (column, 4); // boolean cell
				cell.iI (true);

				return;
			}
			else if (value.compareTo ("FALSE") == 0)
			{
				cell = row.gw (column, 4); // boolean cell
				cell.iI (false);

				return;
			}

			value = parseNumberText(strValue);
			if (value != null && value.length() >= 1)
			{
				int len = value.length();

				double numericValue = Double.parseDouble (value);
				// Double.parseDouble also accepts "NaN", "Infinity" and suffixes such as "1d" or
				// "1f"; throwing here sends these to the text path.
				if (Double.isNaN(numericValue) || Double.isInfinite(numericValue) || Character.isLetter(value.charAt(len - 1)))
					throw new NumberFormatException(value);

				// Percent values are scaled, so "50%" is stored as 0.5 and shown through the %
				// format.
				if (percent)
					numericValue /= 100;

				// Length is measured after cleanup, so "1,234,567" (7 chars once groups are
				// removed) stays numeric while "1234567890" (10 chars) becomes text.
				if (len > 9 || len > 1 && value.charAt(0) == '0' && Character.isDigit(value.charAt(1))) // we keep leading zeros
				{
					ah textValue = new ah(value);
					cell = row.gw (column, 1); // text cell
					cell.c (textValue);

					return;
				}

				short styleId = createNumberFormat();
				cell = row.gw (column, 0); // numeric cell
				cell.ah (numericValue);
				cell.dy (styleId);
				return;
			}
		}
		catch (Throwable e)
		{
		}

		// anything else is stored as text
		ah textValue = new ah(strValue);
		cell = row.gw (column, 1); // text cell
		cell.c (textValue);
	}

	/**
	 * Splits one line into fields and writes them to the given row, creating the row only once a
	 * non-empty field appears. A quote opens a quoted field only at the line start or right after
	 * a separator. Inside it, a doubled quote yields one quote and a single quote ends quoting.
	 * For example, "a""b",c gives a"b in column 0 and c in column 1. Empty fields create no cell
	 * but still advance the column.
	 */
	private void parseCsvLine (int row, String text)
	{
		if (text == null)
			return;
		int len = text.length();
		if (len < 1)
			return;

		int top = text.charAt(0) == quoteChar ? 1 : 0;
		int pos = top;
		boolean encoded = top == 1;
		int column = 0;
		ai rowInstance = null;
		String value;
		char c;

		if (buffer != null && buffer.length() > 0)
			buffer.setLength(0);

		while (top < len)
		{
			c = text.charAt (top);
			if (encoded)
			{
				if (c == quoteChar)
				{
					if (top + 1 < len)
					{
						// A following quote is an escaped quote: quoting continues, the first
						// quote of the pair is copied with the text before it, and the second is
						// skipped.
						encoded = text.charAt(top + 1) == quoteChar;
						if (encoded)
							++top;
					}
					// fill the buffer
					if (pos < top)
					{
						if (buffer == null)
							buffer = new StringBuilder();
						buffer.append(text, pos, top);
					}
					pos = top + 1;
				}
			}
			else if (c == csvSeparator)
			{
				value = null;
				if (buffer != null && buffer.length() > 0)
				{
					if (pos < top)
						buffer.append(text, pos, top);
					// The buffered text becomes a String before setCellValue, because setCellValue
					// reuses buffer while parsing numbers.
					value = buffer.toString();
				}
				else if (pos < top)
				{
					value = text.substring(pos, top);
				}

				if (value != null)
				{
					if (rowInstance == null)
						rowInstance = _sheet.Lo(row);
					setCellValue (rowInstance, column, value);
				}

				if (buffer != null && buffer.length() > 0)
					buffer.setLength(0);

				++column;
				// Checks whether the next field opens with a quote, and steps past that quote if
				// so.
				encoded = top + 1 < len && text.charAt(top + 1) == quoteChar;
				if (encoded)
					++top;
				pos = top + 1;
			}
			++top;
		}

		value = null;
		if (buffer != null && buffer.length() > 0)
		{
			if (pos < top)
				buffer.append(text, pos, top);
			value = buffer.toString();
		}
		else if (pos < top)
		{
			// The last field has no trailing separator, so it is flushed here; a line that ends in
			// a separator adds nothing more.
			value = pos > 0 ? text.substring(pos) : text;
		}
		else
		{
			return;
		}
		
		if (rowInstance == null)
			rowInstance = _sheet.Lo(row);
		setCellValue (rowInstance, column, value);
	}

	/**
	 * When no charset can be determined, it falls back to FileReader with the platform default
	 * charset. For UTF-16LE, UTF-16BE and UTF-8, it reads the first two or three bytes and reopens
	 * the file when they are not that charset's byte-order mark, so no content is lost; with a
	 * matching mark, reading starts after it.
	 */
	private BufferedReader openReader () throws IOException
	{
		if (_charset == null)
		{
			getCharset();
			if (_charset == null)
			{
				FileReader nativeReader = new FileReader (_file);
				BufferedReader reader = new BufferedReader (nativeReader);

				return reader;
			}
		}

		FileInputStream gis = new FileInputStream (_file);
		int b1, b2, b3; // BOM

		if (_charset.equals ("UTF-16LE"))
		{
			// FFFE BOM

			b1 = gis.read ();
			b2 = gis.read ();
			// The second byte moves into the high byte, so the file bytes FF FE combine to 0xFEFF.
			b2 <<= 8;
			if ((b1 | b2) != 0xFEFF)
			{
				gis.close ();
				gis = new FileInputStream (_file);
			}
		}
		else if (_charset.equals ("UTF-16BE"))
		{
			// FEFF BOM

			b1 = gis.read ();
			b2 = gis.read ();
			// Here the file bytes FE FF combine to 0xFFFE.
			b2 <<= 8;
			if ((b1 | b2) != 0xFFFE)
			{
				gis.close ();
				gis = new FileInputStream (_file);
			}
		}
		else if (_charset.equals ("UTF-8"))
		{
			// EFBBBF BOM

			b1 = gis.read ();
			b2 = gis.read ();
			b3 = gis.read ();
			b2 <<= 8;
			// The bytes EF BB BF combine first byte lowest into 0xBFBBEF.
			b3 <<= 16;
			if ((b1 | b2 | b3) != 0xBFBBEF)
			{
				gis.close ();
				gis = new FileInputStream (_file);
			}
		}

		InputStreamReader nativeReader = new InputStreamReader (gis, _charset);
		BufferedReader reader = new BufferedReader (nativeReader);

		return reader;
	}

	@Override
	public void run ()
	{
		try
		{
			_workbook = new at (tempFiles, true);
			try
			{
				// If the file name cannot be used as a sheet name, a fixed name is used.
				_sheet = _workbook.rZ (_file.getName ());
			}
			catch (Throwable e)
			{
				_sheet = _workbook.rZ ("Sheet 1");
			}

			// Only the first char of each setting is used; an empty stored separator string throws
			// here and ends in listener.failed.
			csvSeparator = settings.getString ("csv_separator", ",").charAt (0);
			decimalSeparator = settings.getString ("decimal_separator", ".").charAt (0);
			String grChar = settings.getString ("group_separator", "");
			if (grChar != null && grChar.length () > 0)
				groupSeparator = grChar.charAt (0);

			String value;

			long size = _file.length ();
			long pos = 0;

			BufferedReader is = openReader ();

			try
			{
				value = is.readLine ();

				int row = 0;
				while (value != null)
				{
					if (isCancelled ())
						return;

					int len = value.length ();
					if (len > 0)
					{
						parseCsvLine (row, value);

						// Progress counts decoded chars, without line terminators, against the
						// file size in bytes, scaled to 0..10000; 2500 chars of a 10000-byte file
						// report 2500.
						pos += len;
						int progress = (int) ((double) pos / size * 10000.0);
						reportProgress (progress);
					}

					value = is.readLine ();
					// row advances for blank lines too, so they leave empty rows.
					row++;
				}
			}
			finally
			{
				is.close ();
			}
			_workbook.bSL ();

			listener.loaded (_workbook);
		}
		catch (Throwable e)
		{
			listener.failed (e);
		}
	}

}
