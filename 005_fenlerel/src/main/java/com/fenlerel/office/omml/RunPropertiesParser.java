/*
 * Parses math run properties and reports a style code to a weakly held Listener. A "sty" value is
 * looked up in alignmentCodes, which maps each of the four names in MathCharTable.styleNames at
 * indices 0 to 3 to its index. "aln" is read but not acted on, and any other child is skipped.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.omml.MathCharTable;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

public class RunPropertiesParser extends MappedElementHandler implements ValueParser.Listener
{
   public interface Listener
   {
      void setStyle (int style);
   }

   WeakReference<Listener> listener;
   protected ValueParser alignParser;
   protected ValueParser styleParser;
   /**
    * Static and filled by the first constructor call only, then shared by every instance.
    */
   static HashMap<String, Integer> alignmentCodes;

   public RunPropertiesParser(Listener listener)
   {
      super ("rPr");
      this.listener = new WeakReference<Listener> (listener);
      // Built without a namespace id, so val is read with the namespace-less getAttributeValue
      // overload, unlike styleParser.
      alignParser = new ValueParser("aln", "val", this);
      styleParser = new ValueParser("sty", -9, "val", this);
      if (alignmentCodes == null)
      {
         alignmentCodes = new HashMap<String, Integer>();
         alignmentCodes.put (MathCharTable.styleNames [0], 0);
         alignmentCodes.put (MathCharTable.styleNames [2], 2);
         alignmentCodes.put (MathCharTable.styleNames [1], 1);
         alignmentCodes.put (MathCharTable.styleNames [3], 3);
      }
   }

   public void parseChild (BaseOoxmlHandler context, String name, Attributes attrs)
   {
      String shortName = getLocalName (name, context.getNamespacePrefix (-9));
      if (shortName.compareTo ("aln") == 0)
      {
         startChild (alignParser, context, name, attrs);
      }
      else if (shortName.compareTo ("sty") == 0)
      {
         startChild (styleParser, context, name, attrs);
      }
      else
      {
         // Unknown children are skipped through the context rather than asserted on, so other run
         // properties do not interrupt parsing.
         context.skipElement();
      }
   }

   @Override
   public void onValue (String tagName, String value)
   {
      if (tagName.compareTo ("aln") == 0)
      {
         // alignment values are ignored
      }
      else if (tagName.compareTo ("sty") == 0)
      {
         if (value != null)
         {
            // The lookup trims whitespace but keeps case. A value that is not one of the four
            // names gives null, and no style is reported.
            Integer style = alignmentCodes.get (value.trim ());
            if (style != null)
               listener.get ().setStyle (style);
         }
      }
   }
}
