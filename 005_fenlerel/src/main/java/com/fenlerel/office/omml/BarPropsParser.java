/*
 * Parses bar property children and reports them to a weakly held Listener such as AccentParser. A
 * CtrlPrParser handles "ctrlPr"; its span properties arrive through setSpanProperties, and
 * applyProperties forwards them. A ValueParser handles "pos", and its value arrives in onValue.
 * The value is mapped to a top or bottom position.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

public class BarPropsParser extends MappedElementHandler implements ValueParser.Listener, CtrlPrParser.Listener
{
   public interface Listener
   {
      void applyProperties (SpanProperties rProps);
      void setTopPosition (boolean top);
   }

   protected WeakReference<Listener> listener;
   protected WeakReference<DocxContext> converterRef;
   protected CtrlPrParser ctrlPrParser;
   protected ValueParser posParser;

   public BarPropsParser (Listener listener, DocxContext converter)
   {
      super ("barPr");
      this.listener = new WeakReference<Listener> (listener);
      this.converterRef = new WeakReference<DocxContext> (converter);
      ctrlPrParser = new CtrlPrParser (this, converter);
      // The namespace id -9 selects the namespace-aware attribute lookup for val.
      posParser = new ValueParser("pos", -9, "val", this);
   }

  @Override
  public void parseChild (BaseOoxmlHandler context, String name, Attributes attrs)
   {
      String shortName = getLocalName (name, context.getNamespacePrefix(-9));
      if (shortName.compareTo ("ctrlPr") == 0)
      {
         startChild (ctrlPrParser, context, name, attrs);
      }
      else if (shortName.compareTo ("pos") == 0)
      {
         startChild (posParser, context, name, attrs);
      }
      else
      {
         assert false;
      }
   }

   public void applyProperties (SpanProperties rProps)
   {
      listener.get ().applyProperties (rProps);
   }

   /**
    * CtrlPrParser reports through this method, which routes into applyProperties so that both
    * entry points end at the listener.
    */
   @Override
   public void setSpanProperties (SpanProperties rProps)
   {
      applyProperties (rProps);
   }

   @Override
   public void onValue (String tagName, String value)
   {
      if (tagName.compareTo ("pos") == 0)
      {
         if (value != null)
         {
            // Matching ignores case and surrounding whitespace, so " Top " gives true and "BOT"
            // gives false.
            if (value.toLowerCase ().trim ().compareTo ("top") == 0)
               listener.get ().setTopPosition (true);
            else if (value.toLowerCase ().trim ().compareTo ("bot") == 0)
               listener.get ().setTopPosition (false);
            else
            {
               // An unrecognized position still reports false before the assertion, so with
               // assertions disabled the bar is placed as if "bot" had been given.
               listener.get ().setTopPosition (false);
               assert false;
            }
         }
         else
            assert false;
      }
      else
      {
         assert false;
      }
   }
}
