/*
 * Reads the workbook part's relationships, recording the Id of the styles, shared strings, theme
 * and VBA project relationships and adding every relationship as a resolved Relationship. canParse
 * needs the OfficeDocumentRelsHandler passed in to have found the workbook already, since it opens
 * the entry named by that handler's getRelsPath. After parsing, each getter looks its stored Id up
 * with findTarget and returns null when no such relationship was seen.
 */
package com.fenlerel.office.excel.xlsx;

import org.xml.sax.Attributes;

public class WorkbookRelsHandler extends RelationsHandler
{
    protected String stylesPath;
    protected String sharedStringsPath;
    protected String themePath;
    protected String vbaProjectPath;
    protected OfficeDocumentRelsHandler officeDocument;
    
    public WorkbookRelsHandler(final OfficeDocumentRelsHandler doc) {
        this.stylesPath = null;
        this.sharedStringsPath = null;
        this.themePath = null;
        this.vbaProjectPath = null;
        this.officeDocument = doc;
    }
    
    @Override
    protected boolean canParse() {
        if (this.stream == null || this.officeDocument == null) {
            return false;
        }
        final String path = this.officeDocument.getRelsPath();
        return this.stream.openEntry(path);
    }
    
    public String getStylesPath() {
        return (this.stylesPath == null) ? null : this.findTarget(this.stylesPath);
    }
    
    public String getSharedStringsPath() {
        return (this.sharedStringsPath == null) ? null : this.findTarget(this.sharedStringsPath);
    }
    
    public String getThemePath() {
        return (this.themePath == null) ? null : this.findTarget(this.themePath);
    }
    
    public String getVbaProjectPath() {
        return (this.vbaProjectPath == null) ? null : this.findTarget(this.vbaProjectPath);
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
        final int targetIndex = attrs.getIndex("Target");
        if (-1 == targetIndex) {
            return true;
        }
        final String target = attrs.getValue(targetIndex);
        final int typeIndex = attrs.getIndex("Type");
        if (-1 == typeIndex) {
            return true;
        }
        final String type = attrs.getValue(typeIndex);
        final WorkbookRelsType relType = this.getRelType(type);
        if (id != null && target != null) {
            // Unlike the comments handler, each match overwrites the stored Id, so the last
            // relationship of a kind wins.
            if (relType == WorkbookRelsType.EStyles) {
                this.stylesPath = id;
            }
            if (relType == WorkbookRelsType.ESStrings) {
                this.sharedStringsPath = id;
            }
            if (relType == WorkbookRelsType.ETheme) {
                this.themePath = id;
            }
            if (relType == WorkbookRelsType.EVBAProject) {
                this.vbaProjectPath = id;
            }
            // Relationships of every type are added here, not only the four recognised ones.
            final Relationship relation = new Relationship();
            relation.setId(id);
            relation.resolveTarget(target, this.basePath);
            this.addRelation(relation);
        }
        return true;
    }
    
    public WorkbookRelsType getRelType(final String type) {
        // A null type, or one under neither prefix, yields EOther.
        if (type == null) {
            return WorkbookRelsType.EOther;
        }
        // The officeDocument relationships prefix is tried first; for example a type ending in
        // relationships/styles gives EStyles.
        String basePrefix = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
        boolean baseFound = type.startsWith(basePrefix);
        if (!baseFound) {
            // Under the second prefix, vbaProject returns EVBAProject; any other suffix falls
            // through and is checked against styles, sharedStrings and theme as under the first
            // prefix.
            basePrefix = "http://schemas.microsoft.com/office/2006/relationships/";
            baseFound = type.startsWith(basePrefix);
            if (!baseFound) {
                return WorkbookRelsType.EOther;
            }
            final String rest = type.substring(basePrefix.length());
            if (rest.compareTo("vbaProject") == 0) {
                return WorkbookRelsType.EVBAProject;
            }
        }
        final String base = type.substring(basePrefix.length());
        // The suffix must match exactly: sharedStrings gives ESStrings, theme gives ETheme, and
        // anything else, including vbaProject under the first prefix, gives EOther.
        return (base.compareTo("styles") == 0) ? WorkbookRelsType.EStyles : ((base.compareTo("sharedStrings") == 0) ? WorkbookRelsType.ESStrings : ((base.compareTo("theme") == 0) ? WorkbookRelsType.ETheme : WorkbookRelsType.EOther));
    }
}
