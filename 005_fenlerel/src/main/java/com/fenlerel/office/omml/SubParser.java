/*
 * Turns an "sSub" element into a subscript Script. The "e" and "sub" children each get their own
 * MathElementHandler, which returns its container through setContainer tagged with the child's
 * name. A PropsParser parses "sSubPr" and reports span properties through applyProperties.
 * startElement clears the per-element state, and endElement builds the Script from the collected
 * parts and passes it to the sink. The same child handlers are reused for every element.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.omml.common.MathPropertySink;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.Script;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

public class SubParser extends MappedElementHandler implements MathPropertySink, CtrlPrParser.Listener
{

   protected PropsParser propsParser;
   protected MathElementHandler baseParser;
   protected MathElementHandler subParser;
   protected MathProperties mathProps;
   protected HorizontalMathContainer baseContainer;
   protected HorizontalMathContainer subContainer;
   protected WeakReference<DocxContext> converterRef;
   protected WeakReference<MathElementSink> listener;

   public SubParser (MathElementSink listener, DocxContext converter)
   {
      super ("sSub");
      this.converterRef = new WeakReference<DocxContext> (converter);
      this.listener = new WeakReference<MathElementSink> (listener);
      this.baseParser = new MathElementHandler ("e", this, converter);
      this.subParser = new MathElementHandler ("sub", this, converter);
      // The PropsParser is told its own tag name, "sSubPr", and reports back to this handler.
      this.propsParser = new PropsParser ("sSubPr", this, converter);
   }

   @Override
   public void startElement (String name, Attributes attrs, BaseOoxmlHandler context)
   {
      super.startElement (name, attrs, context);
      mathProps = new MathProperties ();
      // Both containers are reset so that a child missing from this element leaves its slot null
      // rather than one from an earlier element.
      baseContainer = null;
      subContainer = null;
   }

   @Override
   protected void endElement (BaseOoxmlHandler context)
   {
      super.endElement (context);

      // Arguments are kind code 1, base, superscript and subscript; the superscript slot is always
      // null here.
      Script script = new Script (1, baseContainer, null, subContainer);
      script.setProperties (mathProps);

      listener.get ().addElement (script);
   }

   @Override
   public void parseChild (BaseOoxmlHandler context, String name, Attributes attrs)
   {
      // Children are routed by local name after the namespace -9 prefix is stripped; any other
      // name trips the assertion when assertions are enabled.
      String shortName = getLocalName (name, context.getNamespacePrefix (-9));
      if (shortName.compareTo ("sSubPr") == 0)
      {
         startChild (propsParser, context, name, attrs);
      }
      else if (shortName.compareTo ("e") == 0)
      {
         startChild (baseParser, context, name, attrs);
      }
      else if (shortName.compareTo ("sub") == 0)
      {
         startChild (subParser, context, name, attrs);
      }
      else
      {
         assert false;
      }
   }

   @Override
   public void applyProperties (SpanProperties props)
   {
      mathProps.putProperty (MathProperties.SPAN_PROPERTIES, new ContainerProperty (props));
   }

   @Override
   public void setContainer (HorizontalMathContainer container, String element)
   {
      // The element string is the name the MathElementHandler was built with, so "e" fills the
      // base and "sub" fills the subscript.
      if (element.compareTo ("e") == 0)
      {
         baseContainer = container;
      }
      else if (element.compareTo ("sub") == 0)
      {
         subContainer = container;
      }
      else
      {
         assert false;
      }
   }
}
