/*
 * Writes the theme part by emitting the XML declaration and an opening theme element with the
 * DrawingML namespace bound to the "a" prefix, then copying the bundled DefaultTheme.xml resource
 * into it as raw text and closing the element. Read errors close the reader and the element before
 * being passed on unchecked through rethrow.
 */
package com.fenlerel.office.excel.export.xlsx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ThemeWriter extends PartWriter {
	
	private final String themeVersion = "a";
	private final String themeName = "Office Theme";

	public ThemeWriter(WriterContext context) {
		super(context);
	}

	@Override
	void write(XmlWriter writer) {
		try {
			writer.writeStartDocument();
			
			writer.startElement("theme", "a");
			writer.declareNamespace("http://schemas.openxmlformats.org/drawingml/2006/main", themeVersion);
			writer.addAttribute("name", null, themeName);
			writer.closeStartTag();
			
			InputStream is = ThemeWriter.class.getResourceAsStream("/Resources/DefaultTheme.xml");
			String themeArray = "";
			
			BufferedReader in = null;
			
			try {
				in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			} catch (UnsupportedEncodingException e1) {
				writer.endElement();
				return;
			}
			
			try {			
		         char[] data = new char[2048];
		         int len = in.read(data);
		         // Each chunk of up to 2048 characters is written raw, without escaping, as soon
		         // as it is read.
		         while (len != -1) {
		        	 themeArray = new String(data, 0, len);
		        	 writer.writeRawText(themeArray);
		        	 len = in.read(data);
		         }
	        } catch (IOException e) {
	        	in.close();
	        	writer.endElement();
	        	throw e;
	        }
			in.close();
			
			writer.endElement();
		} catch (IOException e) {
			// write() declares no checked exceptions, so read errors are passed on unchecked
			throw ThemeWriter.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * The unchecked cast to T lets a checked exception leave write() undeclared; the return type
	 * only exists so callers can place the call after throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
