/*
 * Imports a delimited text file into a new single-sheet workbook. run reads the separator
 * settings, opens the file with a saved or detected charset and feeds each line to parseLine,
 * which splits it into fields and passes each non-empty one to setCellValue. setCellValue makes a
 * formula, boolean, number or text cell; numbers pass through normalizeNumber, whose flags
 * createNumberFormat then reads to pick a cached number style. The scratch buffer and the number
 * flags are shared by these methods. The finished workbook, or any error, goes to the listener.
 */
package com.fenlerel.office.excel.importer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fenlerel.office.excel.TextImportDialog;
import com.fenlerel.office.excel.loader.WorkbookLoader;
import com.fenlerel.office.ui.FileOpenActivity;
import com.fenlerel.office.util.EncodingDetector;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.RandomAccessFile;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.ae;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.g;

public class CsvImportTask extends
		WorkbookLoader
{
	private File 			_file;
	private String 			_charset			= null;
	private an 				_workbook			= null;	
	private aj 				_sheet				= null;
	/**
	 * Scratch builder shared by parseLine, normalizeNumber and createNumberFormat; each clears it
	 * before use, so a value built in it must become a string before the next of these runs.
	 */
	private StringBuilder 	buffer				= null;
	/**
	 * Set by normalizeNumber for the latest field and read afterwards by setCellValue and
	 * createNumberFormat, as are the two flags below.
	 */
	private boolean			percent				= false;
	private boolean			hasDecimalPoint		= false;
	private boolean 		hasGroupSeparator	= false;
	
	private char			quoteChar			= '"';
	private char 			separatorChar		= ',';
	private char			decimalSeparator	= '.';
	/**
	 * An int so that -1 means none: no char equals -1, so with no group separator setting no
	 * character is treated as one.
	 */
	private int				groupSeparator		= -1;
	/**
	 * Cell style index per number format string, so each format gets one style.
	 */
	private HashMap<String, Short> _formatStyles	= new HashMap<String, Short>();

	private Context context;
	private SharedPreferences settings;
	
	public CsvImportTask(Uri uri,
			LoaderListener listener, Context ctx, TempFileManager disk)
	{
		super(listener, disk);
		String path = uri.getPath();		
		_file = new File(path);
		context = ctx;
		settings = ctx.getSharedPreferences("excel_settings",
				Context.MODE_PRIVATE);
	}
	
	/**
	 * Nothing is created for a null or empty field. Any field that isn't taken as a formula,
	 * boolean or number, including one whose parsing throws, ends in the text branch with its
	 * original, untrimmed value.
	 */
	private void setCellValue(af row, int col, String value)
	{
		f cell = null;
		try
		{
			if (value == null)
				return;
			if (value.length() < 1)
				return;
			if (value.charAt(0) == '=')
			{
				String formula = value.substring(1);
				cell = row.fH(col, 2); // formula cell
				cell.mQ(formula);
			}
			else								
			{				
				String value2 = value.toUpperCase();
				if (value2.compareTo("TRUE") == 0)
				{
					cell = row.fH(col, 4); // boolean cell
					cell.hm(true);
					return;
				}
				if (value2.compareTo("FALSE") == 0)
				{
					cell = row.fH(col, 4); // boolean cell
					cell.hm(false);
					return;
				}
				String numberValue = normalizeNumber(value);
				if (numberValue != null)
				{
					int numberLen = numberValue.length();
					if (numberLen >= 1)
					{
						double number = Double.parseDouble(numberValue);
						// Double.parseDouble also accepts NaN, Infinity and a trailing type letter
						// such as 1d, so these are sent back to text here.
						if (Double.isNaN(number) || Double.isInfinite(number) || Character.isLetter(numberValue.charAt(numberLen - 1)))
							throw new NumberFormatException(numberValue);
						if (percent)
							number /= 100.0;
						// Example: 0123 or 1234567890 (ten characters) stay text, but 0.5 becomes
						// numeric because its second character isn't a digit. The text kept is the
						// normalized value.
						if (numberLen > 9 || (numberLen > 1 && numberValue.charAt(0) == '0' && Character.isDigit(numberValue.charAt(1))))
						{
							// long numbers and numbers with leading zeros are kept as text
							ae num = new ae(numberValue);
							cell = row.fH(col, 1); // string cell
							cell.c(num);
							return;
						}
						short formatIndex = createNumberFormat();
						cell = row.fH(col, 0); // numeric cell
						cell.ab(number);
						cell.dk(formatIndex);
						return;
					}
				}
			}
		}
		catch (Throwable t)
		{
			// store the original text instead
			cell = null;
		}
		if (cell == null)
		{
			ae text = new ae(value);
			cell = row.fH(col, 1); // string cell
			cell.c(text);
		}
	}
	
	/**
	 * Returns the field trimmed, without a trailing percent sign, with group separators removed
	 * and the decimal separator turned into '.'; returns null when nothing is left or a separator
	 * has no characters before it. With ',' as group and '.' as decimal separator, ' 1,234.5% '
	 * gives 1234.5 with all three flags set, while ',5' and '1,,2' give null.
	 */
	private String normalizeNumber(String value)
	{
		if (value == null)
			return null;
		int length = value.length();
		if (length < 1)
			return null;
		int start,end;
		start = 0;
		char c = '\0';
		for ( ; start < length; ++start)
		{
			c = value.charAt(start);
			if (!Character.isWhitespace(c))
				break;
		}
		end = length - 1;
		for ( ; start < end; --end)
		{
			c = value.charAt(end);
			if (!Character.isWhitespace(c))
				break;
		}
		if (start > end)
			return null;
		percent = (c == '%');
		end++;
		if (percent)
		{
			end--;
			if (start == end)
				return null;
		}
		hasGroupSeparator = false;		
		hasDecimalPoint = false;
		if (buffer != null && buffer.length() > 0)
			buffer.setLength(0);
		int newStart = start;
		for ( ; start < end; ++start)
		{
			c = value.charAt(start);
			// The loop stops at the decimal separator, so the rest is copied unchanged and a later
			// separator is left for parseDouble to reject.
			if (c == groupSeparator || c == decimalSeparator)
			{
				if (newStart >= start)
					return null;
				if (buffer == null)
					buffer = new StringBuilder();
				buffer.append(value, newStart, start);
				newStart = start + 1;
				hasDecimalPoint = (c == decimalSeparator);
				if (hasDecimalPoint)
				{
					buffer.append('.');
					break;
				}
				else
					hasGroupSeparator = true;				
			}
		}	
		if (buffer != null && buffer.length() > 0)
		{
			if (newStart < end)
				buffer.append(value, newStart, end);
			value = buffer.toString();
		}
		else if (newStart < end)
		{
			if (newStart > 0 || end < length)
				value = value.substring(newStart, end);			
		}
		else
			value = null;
		return value;
	}
	
	/**
	 * Splits one line at separatorChar outside quotes. A field starting with quoteChar runs to its
	 * closing quote, a doubled quote inside it gives one quote, and text after the closing quote
	 * joins the field. With default settings, "a""b",c puts a"b in column 0 and c in column 1. A
	 * field can't span lines.
	 */
	private void parseLine(int rowIndex, String line)
	{
		int lineLen = 0;
		if (line == null || (lineLen = line.length()) < 1)
			return;
		// The row is created only when a field has content, so a line of only separators adds no
		// row; empty fields still advance colIndex.
		af row = null;
		boolean quoted = (line.charAt(0) == quoteChar);
		int newStart = (quoted) ? 1 : 0;
		int colIndex = 0;
		if (buffer != null && buffer.length() > 0)
			buffer.setLength(0);
		for (int idx = newStart; idx < lineLen; ++idx)
		{
			char c = line.charAt(idx);
			if (quoted)
			{				
				if (c == quoteChar)
				{					
					// a doubled quote is an escaped quote character
					if (idx + 1 < lineLen)
					{
						// For a doubled quote idx moves onto the second quote, so the append below
						// keeps the first one and newStart skips the second.
						quoted = (line.charAt(idx + 1) == quoteChar);
						if (quoted)
							idx++;
					}
					if (newStart < idx)
					{
						if (buffer == null)
							buffer = new StringBuilder();
						buffer.append(line, newStart, idx);
					}
					newStart = idx + 1;
				}
			}
			else if (c == separatorChar)
			{
				String value = null;
				if (buffer != null && buffer.length() > 0)
				{
					if (newStart < idx)					
						buffer.append(line, newStart, idx);
					value = buffer.toString();
				}
				else if (newStart < idx)
					value = line.substring(newStart, idx);
				if (value != null)
				{
					if (row == null)
						row = _sheet.FG(rowIndex);
					setCellValue(row, colIndex, value);
				}
				if (buffer != null && buffer.length() > 0)
					buffer.setLength(0);
				++colIndex;
				// A quote right after the separator opens a quoted field and is skipped; otherwise
				// next falls back to idx so newStart lands just past the separator.
				int next = idx + 1;
				if (next < lineLen && line.charAt(next) == quoteChar)
					quoted = true;
				else
					next = idx;
				newStart = next + 1;
				idx = next;
			}
		}
		String value = null;
		if (buffer != null && buffer.length() > 0)
		{
			if (newStart < lineLen)
				buffer.append(line, newStart, lineLen);
			value = buffer.toString();
		}
		else if (newStart < lineLen)
		{
			if (newStart > 0)
				value = line.substring(newStart);
			else
				value = line;
		}
		else
			return;
		if (row == null)
			row = _sheet.FG(rowIndex);
		setCellValue(row, colIndex, value);
	}
	
	/**
	 * Builds the format string from the flags normalizeNumber left: group, decimal and percent
	 * give #,##0.00%, a plain integer gives 0. A style for a string is created in the workbook
	 * only the first time that string appears; later calls return the cached index.
	 */
	private short createNumberFormat()
	{
		if (buffer == null)
			buffer = new StringBuilder();
		else if (buffer.length() > 0)
			buffer.setLength(0);
		if (hasGroupSeparator)
		{
			buffer.append('#');
			buffer.append(',');
			buffer.append("##");
		}
		buffer.append('0');
		if (hasDecimalPoint)
			buffer.append(".00");
		if (percent)
			buffer.append('%');
		String formatValue = buffer.toString();		
		Short cached = _formatStyles.get(formatValue);
		if (cached != null)
			return cached.shortValue();
		short dataFormat = _workbook.bmp().getDataFormat().mT(formatValue);
		g format = _workbook.bmn();
		format.dl(dataFormat);
		format.hn(true);
		short styleIndex = _workbook.F(format).bcU();
		_formatStyles.put(formatValue, Short.valueOf(styleIndex));
		return styleIndex;
	}
	
	private BufferedReader openReader() throws IOException
	{
		// With no charset at all, the file is read through FileReader with the platform default.
		if (_charset == null)
		{
			getCharset();
			if (_charset == null)
			{
				FileReader fr = new FileReader(_file);
				return new BufferedReader(fr);
			}
		}
		// skip the byte order mark if present, otherwise reopen the file
		FileInputStream fr = new FileInputStream(_file);        		
		// Reads the first two bytes, the first one low, so a UTF-16LE mark FF FE reads as 0xFEFF,
		// a UTF-16BE mark FE FF as 0xFFFE, and the UTF-8 mark EF BB BF with its third byte as
		// 0xbfbbef. When the mark matches, the stream stays past it; otherwise it is reopened at
		// the start.
		int firstWord = (fr.read() | (fr.read() << 8));
		if (_charset.equals("UTF-16LE"))
		{
			if (firstWord != 0xFEFF)
			{
				fr.close();
				fr = new FileInputStream(_file);
			}
		}
		else if (_charset.equals("UTF-16BE"))
		{
			if (firstWord != 0xFFFE)
			{
				fr.close();
				fr = new FileInputStream(_file);
			}
		}
		else if (_charset.equals("UTF-8"))
		{
			if ((firstWord | (fr.read() << 16)) != 0xbfbbef)
			{
				fr.close();
				fr = new FileInputStream(_file);
			}
		}
		else
		{
			fr.close();
			fr = new FileInputStream(_file);
		}
		InputStreamReader reader = new InputStreamReader(fr, _charset);
		return new BufferedReader(reader);
	}
	
	/**
	 * A charset saved by the import dialog wins over detection from the file's content. The result
	 * is cached; any failure leaves it null, which sends openReader to its default reader.
	 */
	public String getCharset() 
	{
		if (_charset != null)
            return _charset;
		try
		{
			String savedCharset = TextImportDialog.getSavedCharset(context);
			if (savedCharset != null && savedCharset.length() > 0)
				_charset = EncodingDetector.resolveCharset(savedCharset);
			else
			{
				EncodingDetector.DetectionResult r = new EncodingDetector.DetectionResult();
				RandomAccessFile raf = new RandomAccessFile(_file, "r");
				try {
					EncodingDetector.detect(raf, r, true);
				} finally {
					raf.close();
				}
				_charset = r.detectedCharset;
			}
		}
		catch(Throwable t)
		{
		}
		return _charset;
	}

	@Override
	public void run() 
	{
		try
		{
			_workbook = new an(tempFiles, true);
			// Cached style indices belong to the previous workbook, so the cache is emptied for
			// each new one.
			_formatStyles.clear();
			try
			{
				// the document's name: a file read through a provider (a zip entry) is copied to
				// stream.dat first
				String sheetName = context instanceof FileOpenActivity && ((FileOpenActivity) context).getDisplayName() != null
						? ((FileOpenActivity) context).getDisplayName() : _file.getName();
				_sheet = _workbook.nd(sheetName);
			}
			catch (Throwable t)
			{
				// Used when creating a sheet with the document's name throws.
				_sheet = _workbook.nd("Sheet 1");
			}
			
			// An empty separator or decimal setting makes charAt throw, which ends the import
			// through onError.
			String setting = settings.getString("csv_separator", ",");	 
		    separatorChar = setting.charAt(0);
		    setting = settings.getString("decimal_separator", ".");
	        decimalSeparator = setting.charAt(0);
	        // An empty group setting leaves groupSeparator at -1.
	        setting = settings.getString("group_separator", "");
	        if (setting != null && setting.length() > 0)
	        	groupSeparator = setting.charAt(0);
	        int rowIndex = 0;
	        long numRead = 0;
	        long fileLen = _file.length();
			BufferedReader reader = openReader();
			try
			{
				String line = reader.readLine();
			    while (line != null) 
			    {
			    	// A cancelled import returns without calling the listener; the reader is still
			    	// closed by finally.
			    	if (isCancelled())
			    		return;
			    	int lineLen = line.length();
					if (lineLen > 0)
					{
						parseLine(rowIndex, line);
						numRead += lineLen;					
						// Progress runs from 0 to 10000, comparing characters read, without line
						// ends, against the file's length in bytes; 2500 characters of a
						// 10000-byte file give 2500.
						int newProgress = (int)((double)numRead / (double)fileLen * 10000.0);
						reportProgress(newProgress);
					}				
					line = reader.readLine();
					// The row index also advances on empty lines, so a blank line leaves an empty
					// row.
					++rowIndex;
			    }
			}
			finally
			{
				reader.close();
			}
			_workbook.bmu();
			listener.onLoaded(_workbook);			
		}
		catch (Throwable t)
		{
			listener.onError(t);
		}
	}

}
