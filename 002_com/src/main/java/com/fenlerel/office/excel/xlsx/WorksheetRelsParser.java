/*
 * Parses the relationships part of one worksheet part, whose name is given at construction, and
 * records each relationship with its resolved target. The constructor sets the base directory to
 * the folder of that part name. openSource derives the rels path from the same name by inserting
 * _rels/ and appending .rels. Hyperlink targets are stored without a base, and all other targets
 * relative to baseDirectory. The Id of the first comments relationship is kept so that
 * getCommentsPath can look up its target after parsing.
 */
package com.fenlerel.office.excel.xlsx;

import org.xml.sax.Attributes;

public class WorksheetRelsParser extends RelationshipsParser {
	protected String partName;
	protected String commentsTarget = null;
	
	public WorksheetRelsParser(String name) {
		partName = name;
		
		if (partName == null)  {
			return;
		}
		
		int length = partName.length();
		if (length <= 0) {
			return;
		}
		// Scans back to the last slash. For xl/worksheets/sheet1.xml the scan stops at index 13,
		// giving xl/worksheets/. A name with no slash, or whose only slash is at index 0, sets no
		// base directory.
		for (--length; (length >= 0) && ('/' != partName.charAt(length)); --length) {
		}
		
		if (length <= 0) {
			return;
		}
		setBaseDirectory(partName.substring(0, length + 1));
	}

    @Override
    protected boolean openSource() {
        String subfile = "";
        boolean retval = false;
        if ((zipStream != null) && (partName != null)) {
        	int length = partName.length();
        	if (length <= 0) {
        		return false;
        	}
        	
        	--length;
        	StringBuilder builder = new StringBuilder();
        	
        	while ((length >= 0) && ('/' != partName.charAt(length))) {
        		--length;
        	}
        	String fileName = "";
        	// For xl/worksheets/sheet1.xml the entry opened is
        	// xl/worksheets/_rels/sheet1.xml.rels. A name without a slash gives _rels/ plus the
        	// name plus .rels.
        	if (length > 0) {
        		builder.append(partName.substring(0, length + 1));
        		fileName = partName.substring(length + 1);
        	} else {
        		fileName = partName;
        	}        	
        	
        	builder.append("_rels/");
        	builder.append(fileName.concat(".rels"));
        	subfile = builder.toString();
        	
            retval = zipStream.openEntry(subfile);
        }
        return retval;
    }
    
    @Override
    protected boolean handleStartTag(String uri, String localName, Attributes attributes) {
        if ((attributes != null) && (peekElement().name.compareTo("Relationship") == 0)) {
            int i = attributes.getIndex("Id");
            if (-1 != i) {
            	String id = attributes.getValue(i);
                i = attributes.getIndex("Target");
                if (-1 != i) {
                    String t = attributes.getValue(i);
                    i = attributes.getIndex("Type");
                    if (-1 != i) {
                    	String type = attributes.getValue(i);
                        if ((id != null) && (t != null)) {
                        	// Only the first comments relationship is remembered. It is stored by
                        	// Id rather than target, and it is still added to the relation list
                        	// below.
                        	if ((commentsTarget == null) && (type != null) && (type.compareTo("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments") == 0)) {
                        		commentsTarget = id;
                        	}
                            Relationship relation = new Relationship();
                            relation.setId(id);
                            // Hyperlink targets get a null base directory. Every other type,
                            // including a null Type value, resolves against baseDirectory.
                            if ((type != null) && (type.compareTo("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink") == 0)) {
                            	relation.setTarget(t, null);
                            } else {
                            	relation.setTarget(t, baseDirectory);
                            }                          
                            addRelation(relation);
                        }
                    }
                }
            }
        }
        return true;
    }	
	
    /**
     * Returns null until a comments relationship has been seen; otherwise findTarget maps the
     * stored Id to its target.
     */
    public String getCommentsPath() {
    	if (commentsTarget == null) {
    		return null;
    	}
    	
    	return findTarget(commentsTarget);
    }	
}
