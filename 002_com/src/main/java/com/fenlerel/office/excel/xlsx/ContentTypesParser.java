/*
 * Scans [Content_Types].xml for Override and Default entries and records whether any declares the
 * macro-enabled workbook content type, compared case-insensitively. Every tag is accepted, so
 * parseError stays ErrNone.
 */
package com.fenlerel.office.excel.xlsx;

import org.xml.sax.Attributes;

public class ContentTypesParser extends BaseXmlParser {
    protected boolean macroEnabled = false;   

    public ContentTypesParser() {
        macroEnabled = false;
    }
    
    protected boolean handleStartTag(String uri, String localName,
            Attributes atts) {
        // Any exception while reading attributes is swallowed, so a malformed entry cannot fail
        // the parse.
        try {
            if (atts != null 
                && (localName.compareTo("Override") == 0 
                        || localName.compareTo("Default") == 0)) {
                int idx = atts.getIndex("ContentType");
                String ct = null;
                if (-1 != idx) {
                    ct = atts.getValue(idx);
                    if (ct != null) {
                        ct = ct.toLowerCase();
                        if (ct.compareTo("application/vnd.ms-excel.sheet.macroenabled.main+xml") == 0) {
                            this.macroEnabled = true;
                        }
                    }
                }
            }
        } catch (Throwable e) { };
        return true; 
    }
    protected boolean handleEndTag(String uri, String localName) {
        return true;
    }
    
    public void endDocument() {
        documentEnded = true;
    }

    /**
     * Stays false until a parse has seen the macro-enabled type.
     */
    public boolean isMacroEnabled() {
        return macroEnabled;
    }
    protected boolean openSource() {     
        return zipStream == null ? false : zipStream.openEntry("[Content_Types].xml");
    }

}
