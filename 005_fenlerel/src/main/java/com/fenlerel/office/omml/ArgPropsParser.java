/*
 * Handles an "argPr" element whose only recognized child, "argSz", goes to an ArgSizeParser that
 * reports the size straight to the Listener given at construction.
 */
package com.fenlerel.office.omml;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

public class ArgPropsParser extends MappedElementHandler
{
   public interface Listener
   {
      void setSize (int size);
   }

   protected ArgSizeParser sizeParser;

   public ArgPropsParser (ArgPropsParser.Listener listener)
   {
      super ("argPr");
      sizeParser = new ArgSizeParser (listener);
   }

   @Override
   public void parseChild (BaseOoxmlHandler context, String name, Attributes attrs)
   {
      // Any child other than "argSz" trips the assertion when assertions are enabled and is not
      // delegated.
      String shortName = getLocalName (name, context.getNamespacePrefix (-9));
      if (shortName.compareTo ("argSz") == 0)
      {
         startChild (sizeParser, context, name, attrs);
      }
      else
      {
         assert false;
      }
   }
}
