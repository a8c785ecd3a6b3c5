/*
 * Parses the package's [Content_Types].xml entry only to find out whether the workbook is
 * macro-enabled. Each Default or Override element is checked for a ContentType equal, ignoring
 * letter case, to the macro-enabled main part type; once it is found, macroEnabled stays true.
 * Every tag is accepted, so parsing fails only on malformed XML or parser errors.
 */
package com.fenlerel.office.excel.xlsx;

import org.xml.sax.Attributes;

public class ContentTypesHandler extends BaseSaxHandler {
	protected boolean macroEnabled;

	public ContentTypesHandler() {
		super();
		macroEnabled = false;
	}

	/* @see com.fenlerel.office.excel.xlsx.BaseSaxHandler#canParse() */
	@Override
	protected boolean canParse() {
		boolean bRes = false;
		if (null!=stream) {
			bRes = stream.openEntry("[Content_Types].xml");
		}
		return bRes;
	}

	/**
	 * Meaningful only after parseStream; stays false if the entry could not be opened.
	 */
	public boolean isMacroEnabled() {
		return macroEnabled;
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.excel.xlsx.BaseSaxHandler#validateEndTag(java.lang.String, java.lang.String)
	 */
	@Override
	protected boolean validateEndTag(String namespace, String tagName) {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.excel.xlsx.BaseSaxHandler#checkStartTag(java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	protected boolean checkStartTag(String namespace, String tagName, Attributes atts) {
		// An exception while reading the attributes is swallowed and leaves macroEnabled
		// unchanged.
		try {
			if (null!=atts) {
				final String overrideTag = "Override";
				final String defaultTag = "Default";
				final  String contentTypeAttributeName = "ContentType";

				if (tagName.compareTo(overrideTag)==0 || tagName.compareTo(defaultTag)==0) {
					final int contentTypeAtrInd = atts.getIndex(contentTypeAttributeName);
					if (-1!=contentTypeAtrInd) {
						String contentType = atts.getValue(contentTypeAtrInd);
						if (null!=contentType) {
							final String macroAndText = "application/vnd.ms-excel.sheet.macroenabled.main+xml";
							String contentTypeLower = contentType.toLowerCase();
							if (contentTypeLower.compareTo(macroAndText)==0) {
								macroEnabled = true;
							}
						}
					}
				}
			}
		} catch (Throwable th) {
			// Ignore exception
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.excel.xlsx.BaseSaxHandler#endDocument()
	 */
	@Override
	public void endDocument() {
		super.endDocument();
	}
}
