/*
 * Builds a TextRun from an "r" element. Child handlers are keyed by namespace. Under id -1 they
 * are a TextHandler and the word-processing RunPropertiesHandler; under id -9 they are a
 * TextHandler and the math RunPropertiesParser, so either kind of "rPr" can appear. Text is
 * appended to the current run in appendText, span properties arrive in apply, and a style code
 * arrives in setStyle. endElement attaches the collected properties and passes the run to the
 * sink.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.convert.docx.elements.RunPropertiesHandler;
import com.fenlerel.office.word.convert.docx.elements.TextHandler;
import com.fenlerel.office.word.documentModel.math.TextRun;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;
import java.nio.CharBuffer;
import java.util.HashMap;

import org.xml.sax.Attributes;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;

public class RunParser extends MappedElementHandler implements RunPropertiesParser.Listener, RunPropertiesHandler.Listener, TextHandler.Listener
{
   protected TextRun run;
   protected MathProperties mathProps;
   protected WeakReference<DocxContext> converterRef;
   protected WeakReference<MathElementSink> listener;

   public RunParser (MathElementSink listener, DocxContext converter)
   {
      super ("r");
      this.converterRef = new WeakReference<DocxContext> (converter);
      this.listener = new WeakReference<MathElementSink> (listener);

      // One map of local name to handler per namespace id is stored in the inherited childHandlers
      // map, instead of a parseChild override.
      HashMap wmlSubElements = new HashMap ();
      wmlSubElements.put ("t", new TextHandler ("t", this));
      wmlSubElements.put ("rPr", new RunPropertiesHandler (this, converter));
      childHandlers.put (-1, wmlSubElements);

      HashMap ommlSubElements = new HashMap ();
      ommlSubElements.put ("rPr", new RunPropertiesParser (this));
      ommlSubElements.put ("t", new TextHandler ("t", this));
      childHandlers.put(-9, ommlSubElements);
   }

   @Override
   public void startElement (String name, Attributes attrs, BaseOoxmlHandler context)
   {
      super.startElement (name, attrs, context);
      mathProps = new MathProperties ();
      // A fresh run and property set for each element, so neither text nor properties carry over
      // from the previous run.
      run = new TextRun ();
   }

   @Override
   protected void endElement (BaseOoxmlHandler context)
   {
      super.endElement (context);
      run.setProperties (mathProps);
      listener.get().addElement (run);
      // Cleared after hand-off, so the emitted run receives no more text until the next
      // startElement creates a new one.
      run = null;
   }

   @Override
   public void apply(SpanProperties rProps)
   {
      mathProps.putProperty (MathProperties.SPAN_PROPERTIES, new ContainerProperty (rProps));
   }

   @Override
   public void appendText(char[] buff, int off, int len)
   {
      // Copies only len chars starting at off. A run's text may arrive across several calls, and
      // each call appends to what is already there.
      run.append (CharBuffer.wrap (buff, off, len).toString());
   }

   @Override
   public void setStyle (int style)
   {
      // Called by RunPropertiesParser with an index from its style table; IntProperty.create wraps
      // it for the property map.
      mathProps.putProperty (MathProperties.RUN_STYLE, IntProperty.create (style));
   }
}
