/*
 * Writes a fixed table of length-prefixed UTF-16 strings after a three-short header and returns
 * the number of bytes written. Most slots hold empty strings, and a few are taken from document
 * properties 600, 601 and 602 when present.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;

public class SttbWriter {
    /**
     * Each string is a 16-bit character count followed by one 16-bit char per character, so it
     * takes (length + 1) * 2 bytes; an empty string takes 2.
     */
    private static int writeString(OLEOutputStream2 writer, String string) throws IOException {
        assert string != null;
        writer.writeShort((short) string.length());
        for (int i = 0; i < string.length(); i++) {
            writer.writeChar(string.charAt(i));
        }
        return (string.length() + 1) * 2;
    }

    public static int write(OLEOutputStream2 writer, DocumentModel docModel) throws IOException {
        writer.writeShort((short) -1);
        // The second header value, 18, equals the number of strings written below.
        writer.writeShort((short) 18);
        writer.writeShort((short) 0);
        // The 6 counts the three header shorts.
        int size = writeString(writer, "") + 6;
        size += writeString(writer, "");
        StringProperty fname = null;
        StringProperty sname = null;
        StringProperty scomment = null;
        StringProperty sauthor = null;
        ElementProperties docProperties = docModel.getDocumentProperties();
        // A missing properties object or entry writes an empty string instead, so the slot count
        // stays fixed.
        if (docProperties != null) {
            fname = (StringProperty) docProperties.getProperty(600);
        }
        if (fname != null) {
            size += writeString(writer, fname.getValue());
        } else {
            size += writeString(writer, "");
        }
        if (docProperties != null) {
            sname = (StringProperty) docProperties.getProperty(601);
        }
        if (sname != null) {
            size += writeString(writer, sname.getValue());
        } else {
            size += writeString(writer, "");
        }
        size += writeString(writer, "");
        size += writeString(writer, "");
        if (docProperties != null) {
            scomment = (StringProperty) docProperties.getProperty(602);
        }
        if (scomment != null) {
            size += writeString(writer, scomment.getValue());
        } else {
            size += writeString(writer, "");
        }
        if (docProperties != null) {
            sauthor = (StringProperty) docProperties.getProperty(602);
        }
        if (sauthor != null) {
            size += writeString(writer, sauthor.getValue());
        } else {
            size += writeString(writer, "");
        }
        size += writeString(writer, "");
        size += writeString(writer, "");
        size += writeString(writer, "");
        size += writeString(writer, "");
        size += writeString(writer, "");
        size += writeString(writer, "");
        size += writeString(writer, "");
        size += writeString(writer, "");
        size += writeString(writer, "");
        // With every slot empty the total is 18 * 2 + 6 = 42 bytes.
        return size + writeString(writer, "");
    }
}
