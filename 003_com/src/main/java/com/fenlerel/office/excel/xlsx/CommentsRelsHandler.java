/*
 * Reads the relationships part that belongs to one package part, such as a worksheet, recording
 * every relationship and remembering the first comments relationship. The constructor derives a
 * base directory from the part name, and canParse opens the matching _rels entry. checkStartTag
 * turns each Relationship element into a Relationship resolved against that base. After parsing,
 * getCommentsPath maps the remembered Id to its target through findTarget.
 */
package com.fenlerel.office.excel.xlsx;

import org.xml.sax.Attributes;

public class CommentsRelsHandler extends RelationsHandler
{
    protected String partName;
    protected String commentsPath;
    
    public CommentsRelsHandler(final String partName) {
        this.commentsPath = null;
        this.partName = partName;
        if (this.partName != null) {
            // The base path is the part name up to and including its last slash, so
            // xl/worksheets/sheet1.xml gives xl/worksheets/. A name with no slash, or whose only
            // slash is at index 0, sets no base path.
            int index = this.partName.length();
            if (index > 0) {
                --index;
                while (index >= 0 && '/' != this.partName.charAt(index)) {
                    --index;
                }
                if (index > 0) {
                    this.setBasePath(this.partName.substring(0, index + 1));
                }
            }
        }
    }
    
    public String getCommentsPath() {
        return (this.commentsPath == null) ? null : this.findTarget(this.commentsPath);
    }
    
    @Override
    protected boolean canParse() {
        if (this.stream == null || this.partName == null) {
            return false;
        }
        String relsName = null;
        int index = this.partName.length();
        if (index > 0) {
            --index;
            final StringBuilder builder = new StringBuilder();
            while (index >= 0 && '/' != this.partName.charAt(index)) {
                --index;
            }
            // For xl/worksheets/sheet1.xml this builds xl/worksheets/_rels/sheet1.xml.rels; a name
            // without a slash past index 0 gives _rels/ plus the whole name plus .rels.
            if (index > 0) {
                builder.append(this.partName.substring(0, index + 1));
                relsName = this.partName.substring(index + 1);
            }
            else {
                relsName = this.partName;
            }
            builder.append("_rels/").append(relsName.concat(".rels"));
            return this.stream.openEntry(builder.toString());
        }
        return false;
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
        if (id != null && target != null) {
            // Only the first comments relationship is kept here; later ones are still added below
            // as ordinary relations.
            if (this.commentsPath == null && type != null && type.compareTo("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments") == 0) {
                this.commentsPath = id;
            }
            final Relationship relation = new Relationship();
            relation.setId(id);
            relation.resolveTarget(target, this.basePath);
            this.addRelation(relation);
        }
        return true;
    }
}
