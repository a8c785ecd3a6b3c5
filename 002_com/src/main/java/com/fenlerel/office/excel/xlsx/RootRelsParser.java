/*
 * Reads the package-level relationships part _rels/.rels and keeps the Target of the
 * officeDocument relationship. From that path, the getters derive the folder holding the document
 * and the path of the document's own relationships part. openSource returns false when no zip
 * stream is set. Every getter returns null until a matching relationship has been parsed.
 */
package com.fenlerel.office.excel.xlsx;

import org.xml.sax.Attributes;

public class RootRelsParser extends RelationshipsParser {
	
	protected String officeDocumentPath;
	
	public RootRelsParser() {
		officeDocumentPath = null;
	}
	
    @Override
    protected boolean openSource() {
        return (zipStream == null)? false: zipStream.openEntry("_rels/.rels");
    }    
	
    public String getOfficeDocumentPath() {
    	return officeDocumentPath;
    }
       
    /**
     * Inserts _rels/ before the file name and appends .rels, so xl/workbook.xml becomes
     * xl/_rels/workbook.xml.rels. A path with no slash yields null.
     */
    public String getOfficeDocumentRelsPath() {
    	String retVal = null;
    	if (officeDocumentPath == null) {
    		return retVal;
    	}
    	StringBuffer buf;
    	int t = officeDocumentPath.lastIndexOf("/");
    	if (t >= 0) {
    		buf = new StringBuffer(officeDocumentPath.substring(0, t + 1));
    		String fileName = officeDocumentPath.substring(t + 1);
    		buf.append("_rels/");
    		buf.append(fileName);
    		buf.append(".rels");
    		retVal = buf.toString();
    	}
    	return retVal;
    }
    
    /**
     * Keeps the trailing slash, so xl/workbook.xml gives xl/. A path with no slash gives null.
     */
    public String getOfficeDocumentDir() {
    	String retVal = null;
    	if (officeDocumentPath == null) {
    		return retVal;
    	}
    	int t = officeDocumentPath.lastIndexOf("/");
    	if (t >= 0) {
    		retVal = officeDocumentPath.substring(0, t + 1);    		
    	}
    	return retVal;    	
    }
    
    @Override
    protected boolean handleStartTag(String uri, String localName, Attributes attributes) {
        // Tests the name of the element from peekElement rather than localName. A relationship
        // counts only when Id, Type and Target are all present, and a later officeDocument match
        // overwrites an earlier one.
        if ((attributes != null) && (peekElement().name.compareTo("Relationship") == 0)) {
            int i = attributes.getIndex("Id");
            if (-1 != i) {
                String id = attributes.getValue(i);
                i = attributes.getIndex("Type");
                if (-1 != i) {                    
                	String type = attributes.getValue(i);
                	boolean isOfficeDocument = false;
                	if ((type != null) && (type.compareTo("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument") == 0)) {
                		isOfficeDocument = true;
                	}
                	i = attributes.getIndex("Target");
                	if (-1 != i) {
	                    String t = attributes.getValue(i);
	                    if ((id != null) && (t != null) && isOfficeDocument) {
	                    	officeDocumentPath = t;	                      
	                    }                    
                	}
                }
            }
        }
        return true;
    }

}
