/*
 * Turns an "acc" element into a Bar math element. A MathElementHandler parses the "e" child and
 * hands its container back through setContainer. A BarPropsParser parses a "barPr" child and
 * reports the position and control span properties through the Listener callbacks. startElement
 * resets the per-element state, the children fill it in, and endElement builds the Bar and passes
 * it to the sink. The child handlers are created once and reused for every "acc" element this
 * handler sees.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.omml.common.MathPropertySink;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.math.Bar;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

public class AccentParser extends MappedElementHandler implements MathPropertySink, BarPropsParser.Listener
{

   protected BarPropsParser propsParser;
   protected MathElementHandler baseParser;
   protected MathProperties mathProps;
   protected HorizontalMathContainer baseContainer;
   protected WeakReference<DocxContext> converterRef;
   /**
    * Held weakly, so the owner must keep the sink reachable; endElement calls get() on it and uses
    * the result directly.
    */
   protected WeakReference<MathElementSink> listener;

   public AccentParser (MathElementSink listener, DocxContext converter)
   {
      super ("acc");
      this.converterRef = new WeakReference<DocxContext> (converter);
      this.listener = new WeakReference<MathElementSink> (listener);
      this.baseParser = new MathElementHandler ("e", this, converter);
      this.propsParser = new BarPropsParser (this, converter);
   }

   @Override
   public void startElement (String name, Attributes attrs, BaseOoxmlHandler context)
   {
      super.startElement (name, attrs, context);
      // Each element gets a fresh property set, so values from an earlier element do not carry
      // over. baseContainer is cleared for the same reason, which leaves it null if no "e" child
      // appears.
      mathProps = new MathProperties ();
      baseContainer = null;
   }

   @Override
   protected void endElement (BaseOoxmlHandler context)
   {
      super.endElement (context);

      // Built once the base handler has reported its container; 0 is the kind code this handler
      // always passes.
      Bar bar = new Bar(0, baseContainer);
      bar.setProperties (mathProps);

      listener.get ().addElement (bar);
   }

   @Override
   public void parseChild (BaseOoxmlHandler context, String name, Attributes attrs)
   {
      // Child names are compared after stripping the prefix registered for namespace id -9; any
      // other name trips the assertion when assertions are enabled.
      String shortName = getLocalName (name, context.getNamespacePrefix (-9));
      if (shortName.compareTo ("barPr") == 0)
      {
         startChild (propsParser, context, name, attrs);
      }
      else if (shortName.compareTo ("e") == 0)
      {
         startChild (baseParser, context, name, attrs);
      }
      else
      {
         assert false;
      }
   }

   @Override
   public void setContainer (HorizontalMathContainer container, String element)
   {
      if (element.compareTo ("e") == 0)
      {
         baseContainer = container;
      }
      else
      {
         assert false;
      }
   }

   @Override
   public void setTopPosition (boolean top)
   {
      // Stores the position reported by BarPropsParser: a pos val of "top" arrives here as true
      // and "bot" as false.
      mathProps.putProperty (MathProperties.BAR_POSITION_TOP, BooleanProperty.valueOf(top));
   }

   @Override
   public void applyProperties (SpanProperties props)
   {
      mathProps.putProperty (MathProperties.SPAN_PROPERTIES, new ContainerProperty (props));
   }
}
