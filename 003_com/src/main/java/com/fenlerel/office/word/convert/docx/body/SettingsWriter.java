/*
 * Writes the settings root element. The constructor registers the namespace list and makes w the
 * element's own namespace. writeChildren writes zoom at 100 percent, defaultTabStop 708, and
 * evenAndOddHeaders when the document asks for it, then hands the same writer to the context's
 * writeBody.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OoxmlAttributes;
import com.fenlerel.office.OOXML.writers.NamespacedElementWriter;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

import java.io.IOException;
import java.util.LinkedList;

public class SettingsWriter extends NamespacedElementWriter
{
    protected DocxExportContext converter;
    
    public SettingsWriter(DocxExportContext converter)
    {
        super("settings".getBytes());
        this.converter = converter;

        // The w namespace is assigned to the namespace field as the element's own prefix and is
        // also added to the list alongside the others.
        namespaces = new LinkedList<XMLNamespace>();
        namespaces.add(
                         new XMLNamespace("o",
                                 "urn:schemas-microsoft-com:office:office")
                      );
        namespaces.add(
                        new XMLNamespace(
                                "r",
                                "http://schemas.openxmlformats.org/officeDocument/2006/relationships" )
                      );
        namespaces.add(
                        new XMLNamespace(
                                "m",
                                "http://schemas.openxmlformats.org/officeDocument/2006/math" )
                      );
        namespaces.add(
                        new XMLNamespace("v",
                                         "urn:schemas-microsoft-com:vml")
                      );
        namespaces.add(
                        new XMLNamespace("w10",
                                "urn:schemas-microsoft-com:office:word")
                      );
        namespace = 
            new XMLNamespace("w","http://schemas.openxmlformats.org/wordprocessingml/2006/main");
        namespaces.add(namespace);

        namespaces.add(
                        new XMLNamespace("sl",
                                "http://schemas.openxmlformats.org/schemaLibrary/2006/main")
                     );

}    

    
    
    /**
     * The writer is cast to DocumentView for its element helpers, so a writer of any other type
     * throws ClassCastException.
     */
    @Override
    public void writeChildren(XmlWriter writer) throws IOException
    {
        ((DocumentView)writer).writeIntElement("zoom".getBytes(), 
                                     "percent".getBytes(), 
                                     100); 
        ((DocumentView)writer).writeIntElement("defaultTabStop".getBytes(),
                                     OoxmlAttributes.defaultTabStop, 
                                     708); 
        
        ElementProperties doc = converter.getDocumentModel().getDocumentProperties();   
        // The element is written only when document properties exist and property 604 is true. An
        // unset property counts as false.
        if ( (doc != null) && doc.getBooleanValue(604, false) )
            ((DocumentView)writer).writeEmptyBoolElement(
                    "evenAndOddHeaders".getBytes(), true);
                                                    
        // writeBody runs last, so whatever it writes follows the settings children written above.
        converter.writeBody(writer); 
    }

}
