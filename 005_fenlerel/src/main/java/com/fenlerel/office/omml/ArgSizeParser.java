/*
 * Reads the val attribute of an "argSz" element as it opens and reports it as an int size to the
 * weakly held listener.
 */
package com.fenlerel.office.omml;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.elements.common.values.NumberParser;

public class ArgSizeParser extends ElementHandler
{
   protected WeakReference<ArgPropsParser.Listener> listener;

   public ArgSizeParser (ArgPropsParser.Listener listener)
   {
      super ("argSz");
      this.listener = new WeakReference<ArgPropsParser.Listener> (listener);
   }

   @Override
   public void startElement (String tagName, Attributes attrs, BaseOoxmlHandler context)
   {
      super.startElement (tagName, attrs, context);
      // Looked up under namespace id -9. An absent val reports nothing; a present one is parsed by
      // NumberParser.parseInt with 0 passed as its default argument.
      String val = getAttributeValue (attrs, "val", -9, context);
      if (val != null)
      {
         listener.get ().setSize (NumberParser.parseInt (val, 0));
      }
   }
}
