/*
 * Turns an "sSubSup" element into a Script carrying both scripts. The "e", "sup" and "sub"
 * children each get their own MathElementHandler, which returns its container through setContainer
 * tagged with the child's name. A SubSupPropsParser parses "sSubSupPr" and reports span properties
 * and a script alignment flag. startElement clears the per-element state. endElement builds the
 * Script with kind code 2 from the three containers and the collected properties, then passes it
 * to the sink.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.omml.common.MathPropertySink;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.Script;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

public class SubSupParser extends MappedElementHandler implements MathPropertySink, SubSupPropsParser.Listener
{
   protected SubSupPropsParser propsParser;
   protected MathElementHandler baseParser;
   protected MathElementHandler supParser;
   protected MathElementHandler subParser;
   protected MathProperties mathProps;
   protected HorizontalMathContainer baseContainer;
   protected HorizontalMathContainer supContainer;
   protected HorizontalMathContainer subContainer;
   protected WeakReference<DocxContext> converterRef;
   protected WeakReference<MathElementSink> listener;

   public SubSupParser (MathElementSink listener, DocxContext converter)
   {
      super ("sSubSup");
      this.converterRef = new WeakReference<DocxContext> (converter);
      this.listener = new WeakReference<MathElementSink> (listener);
      this.baseParser = new MathElementHandler ("e", this, converter);
      this.supParser = new MathElementHandler ("sup", this, converter);
      this.subParser = new MathElementHandler ("sub", this, converter);
      this.propsParser = new SubSupPropsParser (this, converter);
   }

   @Override
   public void startElement (String name, Attributes attrs, BaseOoxmlHandler context)
   {
      super.startElement (name, attrs, context);
      // A fresh property set per element; ALIGN_SCRIPTS and SPAN_PROPERTIES are only present when
      // their children appear.
      mathProps = new MathProperties ();
      baseContainer = null;
      supContainer = null;
      // All three containers are reset so that a child missing from this element leaves its slot
      // null rather than one from an earlier element.
      subContainer = null;
   }

   @Override
   protected void endElement (BaseOoxmlHandler context)
   {
      super.endElement (context);

      // Argument order is kind, base, superscript, subscript, the same order SupParser and
      // SubParser use with kind codes 0 and 1.
      Script script = new Script (2, baseContainer, supContainer, subContainer);
      script.setProperties (mathProps);

      listener.get ().addElement (script);
   }

   @Override
   public void parseChild (BaseOoxmlHandler context, String name, Attributes attrs)
   {
      // Dispatch depends only on the local name after the namespace -9 prefix is stripped, so
      // children may appear in any order.
      String shortName = getLocalName (name, context.getNamespacePrefix (-9));
      if (shortName.compareTo ("sSubSupPr") == 0)
      {
         startChild (propsParser, context, name, attrs);
      }
      else if (shortName.compareTo ("e") == 0)
      {
         startChild (baseParser, context, name, attrs);
      }
      else if (shortName.compareTo ("sup") == 0)
      {
         startChild (supParser, context, name, attrs);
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
   public void setContainer (HorizontalMathContainer container, String element)
   {
      // The element string is the name each MathElementHandler was built with: "e" gives the base,
      // "sup" the superscript and "sub" the subscript. Anything else trips the assertion when
      // assertions are enabled.
      if (element.compareTo ("e") == 0)
      {
         baseContainer = container;
      }
      else if (element.compareTo ("sup") == 0)
      {
         supContainer = container;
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

   @Override
   public void setScriptFlag (boolean scrlvl)
   {
      // Records the alnScr flag parsed by SubSupPropsParser under ALIGN_SCRIPTS.
      mathProps.putProperty (MathProperties.ALIGN_SCRIPTS, BooleanProperty.valueOf(scrlvl));
   }

   @Override
   public void applyProperties (SpanProperties props)
   {
      // Wraps the control span properties in a ContainerProperty so they can be stored in the
      // MathProperties map.
      mathProps.putProperty (MathProperties.SPAN_PROPERTIES, new ContainerProperty (props));
   }
}
