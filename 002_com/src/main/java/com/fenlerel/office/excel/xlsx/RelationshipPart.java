/*
 * Finds the relationships entry that belongs to one package part. The constructor keeps the part
 * name and records its directory, up to and including the last '/', as the base directory.
 * openSource then opens "<directory>_rels/<name>.rels" from the zip stream. It returns false when
 * no zip stream is set or the part name is null or empty.
 */
package com.fenlerel.office.excel.xlsx;

public class RelationshipPart extends RelationshipsParser {

    protected String partName = null;

    public RelationshipPart(String partName) {
        super();
        this.partName = partName;
        if (this.partName != null) {
            int pos = this.partName.length();
            if (pos > 0) {
                // set base directory
                for (--pos; pos >= 0; --pos) {
                    if ('/' == this.partName.charAt(pos)) {
                        break;
                    }
                }
                // pos > 0 leaves out both a name with no slash (pos ends at -1) and one whose only
                // slash is at index 0; e.g. "xl/workbook.xml" has its slash at 2 and gets base
                // "xl/".
                if (pos > 0) {
                    setBaseDirectory(this.partName.substring(0, pos + 1));
                }
            }
        }
    }

    @Override
    protected boolean openSource() {
        if ((zipStream != null) && (partName != null)) {
            int pos = partName.length();
            if (pos > 0) {
                --pos;

                final StringBuilder path = new StringBuilder();
                for (; pos >= 0; --pos) {
                    if ('/' == partName.charAt(pos)) {
                        break;
                    }
                }
                final String name;
                if (pos > 0) {
                    path.append(partName.substring(0, pos + 1));
                    name = partName.substring(pos + 1);
                } else {
                    name = partName;
                }

                // e.g. "xl/workbook.xml" opens "xl/_rels/workbook.xml.rels", and "workbook.xml"
                // with no slash opens "_rels/workbook.xml.rels".
                return zipStream.openEntry(path.append("_rels/").append(name.concat(".rels")).toString());
            }
        }

        return false;
    }
}
