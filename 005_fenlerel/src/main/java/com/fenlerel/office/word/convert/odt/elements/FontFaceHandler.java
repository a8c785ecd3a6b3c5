/*
 * Turns each font-face element into a FontProperties set and registers it with the document writer
 * under the element's name attribute. startElement reads the name, generic family, pitch and
 * charset under key -200 and the family under key -400. It then normalises the family and maps
 * each present attribute to a string or integer property. The whole conversion happens at element
 * start, and this class adds no end handling.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.odt.OdtDocumentWriter;
import com.fenlerel.office.word.documentModel.implementation.FontsList;
import com.fenlerel.office.word.documentModel.properties.FontProperties;
import com.fenlerel.office.word.documentModel.properties.FontSignatureProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

import org.xml.sax.Attributes;

public class FontFaceHandler extends MappedElementHandler {

	
	public FontFaceHandler() {
		super("font-face");
	}

	@Override
	public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
		super.startElement(uri, attributes, context);
		
		OdtDocumentWriter documentWriter = (OdtDocumentWriter)context.getConsumer();
		FontProperties fontProperties = new FontProperties();
		
		String fontFaceName = getAttribute(attributes, "name", -200, context);
		String fontFamilyGeneric = getAttribute(attributes, "font-family-generic", -200, context);
		String fontFamily = getAttribute(attributes, "font-family", -400, context);
		String fontPitch = getAttribute(attributes, "font-pitch", -200, context);
		String fontCharset = getAttribute(attributes, "font-charset", -200, context);
		
		// Quotes are stripped, so a quoted family such as 'Times New Roman' becomes Times New
		// Roman and can match the signature checks below. An absent or empty family falls back to
		// the face name, which may itself be null.
		if (fontFamily != null && fontFamily.length() > 0) {
			fontFamily = fontFamily.replaceAll("&apos;", "");
			fontFamily = fontFamily.replaceAll("\"", "");
			fontFamily = fontFamily.replaceAll("'", "");
		}
		else
			fontFamily = fontFaceName;
		
		if (fontFamily != null) {
			fontProperties.putProperty(1700, 
					new StringProperty(fontFamily));
			
			// Signatures are attached only for these seven exact, case-sensitive family names. Any
			// other family gets property 1700 alone.
			if (fontFamily.equals("Arial"))		
				fontProperties.putProperty(1705, new FontSignatureProperty(FontsList.ARIAL_SIGNATURE));
			else if (fontFamily.equals("Calibri"))
				fontProperties.putProperty(1705, new FontSignatureProperty(FontsList.CALIBRI_SIGNATURE));
			else if (fontFamily.equals("Cambria"))
				fontProperties.putProperty(1705, new FontSignatureProperty(FontsList.CAMBRIA_SIGNATURE));
			else if (fontFamily.equals("Courier New"))
				fontProperties.putProperty(1705, new FontSignatureProperty(FontsList.COURIER_NEW_SIGNATURE));
			else if (fontFamily.equals("Tahoma"))
				fontProperties.putProperty(1705, new FontSignatureProperty(FontsList.TAHOMA_SIGNATURE));
			else if (fontFamily.equals("Times New Roman"))
				fontProperties.putProperty(1705, new FontSignatureProperty(FontsList.TIMES_NEW_ROMAN_SIGNATURE));
			else if (fontFamily.equals("Verdana"))
				fontProperties.putProperty(1705, new FontSignatureProperty(FontsList.VERDANA_SIGNATURE));
		}
		
		// The generic family maps decorative to 5, modern to 3, roman to 1, script to 4 and swiss
		// to 2. Any other value still stores 0.
		if (fontFamilyGeneric != null) {
			int family = 0;
			if (fontFamilyGeneric.compareTo("decorative") == 0)
				family = 5;
			else
			if (fontFamilyGeneric.compareTo("modern") == 0)
				family = 3;
			else
			if (fontFamilyGeneric.compareTo("roman") == 0)
				family = 1;
			else
			if (fontFamilyGeneric.compareTo("script") == 0)
				family = 4;
			else
			if (fontFamilyGeneric.compareTo("swiss") == 0)
				family = 2;
			
			fontProperties.putProperty(1702, IntProperty.create(family));
		}
		
		// fixed gives 1, variable gives 2 and anything else gives 0. The value is written whenever
		// the attribute is present.
		if (fontPitch != null) {
			int pitch = 0;
			
			if (fontPitch.compareTo("fixed") == 0)
				pitch = 1;
			else
			if (fontPitch.compareTo("variable") == 0)
				pitch = 2;
			
			fontProperties.putProperty(1707, IntProperty.create(pitch));
		}
		
		// Property 1703 is always written: 2 for the charset x-symbol, and 0 for anything else,
		// including an absent charset, because equals is called on the constant.
		if ("x-symbol".equals(fontCharset)) {
			fontProperties.putProperty(1703, IntProperty
					.create(2));
		} else {
			fontProperties.putProperty(1703, IntProperty
					.create(0));
		}
			
		// The set is keyed by the face name from the name attribute, not by the normalised family
		// string.
		documentWriter.registerElementStyle(fontProperties, fontFaceName);
	}
}
