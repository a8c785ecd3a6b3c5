/*
 * Parses the package-level _rels/.rels entry to find the Target of the officeDocument
 * relationship, stored as written rather than resolved. Other handlers derive paths from it:
 * getRelsPath gives that part's own relationships entry and getBaseDir gives its directory. Both
 * return null until parsing has found the target.
 */
package com.fenlerel.office.excel.xlsx;

import org.xml.sax.Attributes;

public class OfficeDocumentRelsHandler extends RelationsHandler
{
    protected String officeDocumentPath;
    
    public OfficeDocumentRelsHandler() {
        this.officeDocumentPath = null;
    }
    
    public String getOfficeDocumentPath() {
        return this.officeDocumentPath;
    }
    
    public String getRelsPath() {
        String path = null;
        // For xl/workbook.xml this yields xl/_rels/workbook.xml.rels; a target without any slash
        // yields null.
        if (this.officeDocumentPath != null) {
            final int idx = this.officeDocumentPath.lastIndexOf("/");
            if (idx >= 0) {
                final StringBuffer buff = new StringBuffer(this.officeDocumentPath.substring(0, idx + 1));
                final String officeName = this.officeDocumentPath.substring(idx + 1);
                buff.append("_rels/").append(officeName).append(".rels");
                path = buff.toString();
            }
        }
        return path;
    }
    
    public String getBaseDir() {
        String base = null;
        if (this.officeDocumentPath != null) {
            final int idx = this.officeDocumentPath.lastIndexOf("/");
            // Keeps the trailing slash, so xl/workbook.xml gives xl/.
            if (idx >= 0) {
                base = this.officeDocumentPath.substring(0, idx + 1);
            }
        }
        return base;
    }
    
    @Override
    protected boolean canParse() {
        return this.stream != null && this.stream.openEntry("_rels/.rels");
    }
    
    @Override
    protected boolean checkStartTag(final String uri, final String name, final Attributes attrs) {
        if (attrs == null || this.peekTag().name.compareTo("Relationship") != 0) {
            return true;
        }
        final int idIndex = attrs.getIndex("Id");
        if (-1 == idIndex) {
            return true;
        }
        final String id = attrs.getValue(idIndex);
        final int typeIndex = attrs.getIndex("Type");
        if (-1 == typeIndex) {
            return true;
        }
        final String type = attrs.getValue(typeIndex);
        final boolean isOfficeDocument = type != null && type.compareTo("http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument") == 0;
        final int targetIndex = attrs.getIndex("Target");
        if (-1 == targetIndex) {
            return true;
        }
        final String target = attrs.getValue(targetIndex);
        // A Relationship lacking Id, Type or Target is skipped by the returns above; if several
        // officeDocument relationships appear, the last one wins.
        if (id != null && target != null && isOfficeDocument) {
            this.officeDocumentPath = target;
        }
        return true;
    }
}
