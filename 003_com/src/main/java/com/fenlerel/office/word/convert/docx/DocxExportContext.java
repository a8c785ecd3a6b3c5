/*
 * Declares what an exporter needs while writing a word-processing document as XML. It writes the
 * body, unknown properties and elements, and images to an XmlWriter. It turns integer ids into
 * style, font and color names, gives numbering levels, tab positions and encoded text, exposes the
 * namespaces, the importer and the document model, and reports progress and cancellation.
 */
package com.fenlerel.office.word.convert.docx;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.util.Pair2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

public interface DocxExportContext {
   void writeBody(XmlWriter writer) throws IOException;

   void writeUnknownProperty(XmlWriter writer, SimpleUnknownDataProperty property) throws IOException;

   void writeUnknownElement(XmlWriter writer, UnknownDataElement element) throws IOException;

   XMLNamespace getDefaultNamespace();

   LinkedList<XMLNamespace> getNamespaces();

   LinkedList<Pair2<String, String>> getFieldAttributes();

   boolean hasPendingContent();

   DocxImporter getImporter();

   DocumentModel getDocumentModel();

   int getTableDepth();

   boolean isPreserveSpace();

   void reportProgress(long done, long total);

   void setRunStart(int index, int value);

   void setRunEnd(int index, int value);

   String registerImage(IImageSource image);

   void writeImage(XmlWriter writer, int id, int index) throws IOException;

   String getStyleNameById(int id);

   int getNumberingLevel(int id);

   int getTabPosition(int index);

   byte[] getEncodedText(int index) throws UnsupportedEncodingException;

   String getFontName(int id);

   String getColorName(int id);

   /**
    * Cancellation is signalled by throwing OOXMLCanceledException rather than returning a flag, so
    * a write that calls this stops at the point of the check.
    */
   void checkCanceled() throws OOXMLCanceledException;
}
