/*
 * Parses accent property children and reports the results to a weakly held Listener. A
 * CtrlPrParser handles "ctrlPr", and its span properties are forwarded unchanged. A ValueParser
 * handles "chr", and its val attribute arrives through onValue. The Listener is given the accent
 * character and the span properties for the element being built.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

public class AccentPropsParser extends MappedElementHandler implements ValueParser.Listener, CtrlPrParser.Listener
{
   public interface Listener
   {
      void applyProperties (SpanProperties rProps);
      void setAccentChar (int ch);
   }

   protected WeakReference<Listener> listener;
   protected WeakReference<DocxContext> converterRef;
   protected CtrlPrParser ctrlPrParser;
   protected ValueParser chrParser;

   public AccentPropsParser (Listener listener, DocxContext converter)
   {
      super ("accPr");
      this.listener = new WeakReference<Listener> (listener);
      this.converterRef = new WeakReference<DocxContext> (converter);
      this.ctrlPrParser = new CtrlPrParser (this, converter);
      // Passing namespace id -9 makes ValueParser look up val with the namespace-aware
      // getAttributeValue overload.
      this.chrParser = new ValueParser ("chr", -9, "val", this);
   }

   @Override
   public void parseChild (BaseOoxmlHandler context, String name, Attributes attrs)
   {
      String shortName = getLocalName (name, context.getNamespacePrefix (-9));
      if (shortName.compareTo ("ctrlPr") == 0)
      {
         startChild (ctrlPrParser, context, name, attrs);
      }
      else if (shortName.compareTo ("chr") == 0)
      {
         startChild (chrParser, context, name, attrs);
      }
      else
      {
         assert false;
      }
   }

   @Override
   public void applyProperties (SpanProperties rProps)
   {
      listener.get ().applyProperties (rProps);
   }

   @Override
   public void onValue (String tagName, String value)
   {
      if (tagName.compareTo ("chr") == 0)
      {
         // Only a one-char value is accepted, and that char is passed as an int code. An empty or
         // longer value reports nothing and reaches the assertion instead.
         if (value != null && value.length() == 1)
            listener.get ().setAccentChar (value.toCharArray ()[0]);
         else
            assert false;
      }
      else
      {
         assert false;
      }
   }
}
