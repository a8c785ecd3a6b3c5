/*
 * Writes the document settings part. The constructor registers the namespace prefixes, with "w" as
 * the main namespace. writeBody writes fixed zoom and tab-stop values, adds the
 * even-and-odd-headers flag when the document enables it, and then lets the ExportContext append
 * its own settings. The writer passed in must be a PropertiesWriter, because the body casts it.
 */
package com.fenlerel.office.word.convert.docx.runs;

import com.fenlerel.office.OOXML.XmlByteConstants;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlPartWriter;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

import java.util.LinkedList;

public class SettingsWriter extends XmlPartWriter
{
    protected ExportContext exporter;

    public SettingsWriter(ExportContext exportContext)
    {
        super("settings".getBytes());
        this.exporter = exportContext;
        this.namespaces = new LinkedList<>();
        this.namespaces.add(new XMLNamespace("o", "urn:schemas-microsoft-com:office:office"));
        this.namespaces.add(new XMLNamespace("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"));
        this.namespaces.add(new XMLNamespace("m", "http://schemas.openxmlformats.org/officeDocument/2006/math"));
        this.namespaces.add(new XMLNamespace("v", "urn:schemas-microsoft-com:vml"));
        this.namespaces.add(new XMLNamespace("w10", "urn:schemas-microsoft-com:office:word"));
        // The main namespace is stored separately and also added to the list, so it is both
        // declared and used as the element prefix.
        this.mainNamespace = new XMLNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        this.namespaces.add(this.mainNamespace);
        this.namespaces.add(new XMLNamespace("sl", "http://schemas.openxmlformats.org/schemaLibrary/2006/main"));
    }

    /**
     * The fixed values are written before the exporter's settings, so the exporter's entries
     * follow zoom, the default tab stop and the header flag.
     */
    public void writeBody(XmlWriter writer)
    {
        ((PropertiesWriter)writer).writeIntAttributeElement("zoom".getBytes(), "percent".getBytes(), 100);
        ((PropertiesWriter)writer).writeIntAttributeElement("defaultTabStop".getBytes(), XmlByteConstants.VAL, 708);
        ElementProperties documentProperties = this.exporter.getDocument().getDocumentProperties();
        // Property 604 defaults to false when unset, and a document with no properties skips the
        // flag as well.
        if ((documentProperties != null) && (documentProperties.getBooleanProperty(604, false)))
            ((PropertiesWriter)writer).writeBooleanElement("evenAndOddHeaders".getBytes(), true);
        this.exporter.writeSettings(writer);
    }
}
