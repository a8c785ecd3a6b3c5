/*
 * Writes the theme part as an a:theme root in the DrawingML namespace named "Office Theme", whose
 * body is copied as raw text from the bundled /Resources/DefaultTheme.xml, read as UTF-8. The root
 * element is ended on every exit path shown.
 */
package com.fenlerel.office.excel.chart3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ThemeWriter extends PartWriter {

	public ThemeWriter(ExportContext context) {
		super(context);
	}
	
	private final String prefix = "a";
	private final String themeName = "Office Theme";

	@Override
	void writeXml(XmlWriter xmlWriter) throws IOException {
		int numRead;
		xmlWriter.startDocument();
		xmlWriter.startElement("theme", prefix);
		xmlWriter.declareNamespace("http://schemas.openxmlformats.org/drawingml/2006/main", prefix);
		xmlWriter.addAttribute("name", null, themeName);
		xmlWriter.closeStartTag();		
		
		InputStream stream = ThemeWriter.class.getResourceAsStream("/Resources/DefaultTheme.xml");
        BufferedReader bufferedReader;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			// If UTF-8 is unsupported, the root is closed with nothing copied into it.
			xmlWriter.endElement();
			return;
		}
        
		try {
            // The resource is copied in chunks of up to 2048 characters; on a read failure the
            // reader is closed and the root ended before the exception is rethrown.
            char[] buf = new char[2048];
            numRead = bufferedReader.read(buf);
            while (numRead != -1) {
                String readData = new String(buf, 0, numRead);
                xmlWriter.writeRawText(readData);
                numRead = bufferedReader.read(buf);
            }
		}
		catch (IOException ex) {
			bufferedReader.close();
			xmlWriter.endElement();
			throw ex;
		}
            
        bufferedReader.close();
		xmlWriter.endElement();
	}
}
