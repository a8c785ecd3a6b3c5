/*
 * Parses the properties of an "sSubSup" element and reports them to a weakly held Listener, which
 * SubSupParser implements. A CtrlPrParser handles "ctrlPr", and its span properties are forwarded
 * unchanged. A ValueParser handles "alnScr"; BoolParser.parseBoolean converts its val, and the
 * result is reported through setScriptFlag.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.omml.BoolParser;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

public class SubSupPropsParser extends MappedElementHandler implements ValueParser.Listener, CtrlPrParser.Listener
{
   public interface Listener
   {
      void applyProperties (SpanProperties rProps);
      void setScriptFlag (boolean scrlvl);
   }

   protected WeakReference<Listener> listener;
   protected WeakReference<DocxContext> converterRef;
   protected CtrlPrParser ctrlPrParser;
   protected ValueParser alignmentParser;

   public SubSupPropsParser (Listener listener, DocxContext converter)
   {
      super ("sSubSupPr");
      this.listener = new WeakReference<Listener> (listener);
      this.converterRef = new WeakReference<DocxContext> (converter);
      ctrlPrParser = new CtrlPrParser (this, converter);
      // Built without a namespace id, so val is read through the namespace-less getAttributeValue
      // overload, unlike the chr, pos and degHide parsers.
      alignmentParser = new ValueParser ("alnScr", "val", this);
   }

   @Override
   public void parseChild (BaseOoxmlHandler context, String name, Attributes attrs)
   {
      // Children are routed by local name after the namespace -9 prefix is stripped; other names
      // trip the assertion when assertions are enabled.
      String shortName = getLocalName (name, context.getNamespacePrefix (-9));
      if (shortName.compareTo ("ctrlPr") == 0)
      {
         startChild (ctrlPrParser, context, name, attrs);
      }
      else if (shortName.compareTo ("alnScr") == 0)
      {
         startChild (alignmentParser, context, name, attrs);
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
      if (tagName.compareTo ("alnScr") == 0)
      {
         // A missing val reports nothing; a present one is handed to BoolParser, whose accepted
         // spellings decide the flag.
         if (value != null)
            listener.get ().setScriptFlag (BoolParser.parseBoolean (value));
         else
            assert false;
      }
      else
      {
         assert false;
      }
   }

}
