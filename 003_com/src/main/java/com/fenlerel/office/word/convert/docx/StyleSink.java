/*
 * Receives element begin and end notifications and style entries; StyleRegistry implements it.
 */
package com.fenlerel.office.word.convert.docx;

import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public interface StyleSink {
   void beginElement(ElementProperties properties);

   void endElement2(ElementProperties properties);

   void addStyle(StyleEntry entry);
}
