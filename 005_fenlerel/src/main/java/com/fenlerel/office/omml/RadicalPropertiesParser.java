/*
 * Parses radical property children and reports them to a weakly held Listener. A CtrlPrParser
 * handles "ctrlPr", and its span properties are passed straight on. A ValueParser handles
 * "degHide". Its val is turned into a boolean by BoolParser.parseBoolean and reported through
 * setHideDegree. The parent must stay reachable while its element is parsed, because each callback
 * dereferences the weak reference.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.omml.BoolParser;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

public class RadicalPropertiesParser extends MappedElementHandler implements ValueParser.Listener, CtrlPrParser.Listener
{
   public interface Listener
   {
      void applyProperties (SpanProperties rProps);
      void setHideDegree (boolean hideDegree);
   }

   protected WeakReference<Listener> listener;
   protected WeakReference<DocxContext> converterRef;
   protected CtrlPrParser ctrlPrParser;
   protected ValueParser degHideParser;

   public RadicalPropertiesParser (Listener listener, DocxContext converter)
   {
      super ("radPr");
      this.listener = new WeakReference<RadicalPropertiesParser.Listener>(listener);
      this.converterRef = new WeakReference<DocxContext>(converter);
      ctrlPrParser = new CtrlPrParser (this, converter);
      // The namespace id -9 makes ValueParser read val through the namespace-aware lookup.
      degHideParser = new ValueParser("degHide", -9, "val", this);
   }

   public void parseChild (BaseOoxmlHandler context, String name, Attributes attrs)
   {
      // Children are routed by local name after the namespace -9 prefix is stripped; other names
      // trip the assertion when assertions are enabled.
      String shortName = getLocalName (name, context.getNamespacePrefix(-9));
      if (shortName.compareTo ("ctrlPr") == 0)
      {
         startChild (ctrlPrParser, context, name, attrs);
      }
      else if (shortName.compareTo ("degHide") == 0)
      {
         startChild (degHideParser, context, name, attrs);
      }
      else
      {
         assert false;
      }
   }

   @Override
   public void applyProperties(SpanProperties rProps)
   {
      listener.get().applyProperties (rProps);
   }

   @Override
   public void onValue (String tagName, String value)
   {
      if (tagName.compareTo ("degHide") == 0)
      {
         // A missing val reports nothing. For a present value, the spellings BoolParser accepts
         // decide what counts as hiding the degree.
         if (value != null)
            listener.get().setHideDegree (BoolParser.parseBoolean (value));
         else
            assert false;
      }
      else
         assert false;
   }
}
