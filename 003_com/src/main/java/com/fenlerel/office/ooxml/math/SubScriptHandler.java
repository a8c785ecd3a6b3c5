/*
 * Builds a subscript math element from an sSub element. The e child reports the base container and
 * the sub child reports the subscript container through setContainer. The sSubPr wrapper reports
 * span properties through applySpanProperties into the MathProperties created in begin. end wraps
 * base, subscript and properties in a Script and passes it to the consumer. Child handlers are
 * created once and reused across elements.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.Script;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class SubScriptHandler extends ElementHandler
        implements
            MathContainerListener,
            ControlPropertiesHandler.ControlListener
{
    protected WeakReference <DocxWriterContext>  textContextRef;
    protected WeakReference <MathElementConsumer>  sinkRef;
    protected MathElementHandler  baseHandler;
    protected MathElementHandler  subHandler;
    protected ControlPropertiesWrapperHandler  subPrHandler;
    
    protected HorizontalMathContainer  baseContainer;
    protected HorizontalMathContainer  subContainer;
    protected MathProperties  mathProperties;
    
    
    public SubScriptHandler (MathElementConsumer sink, DocxWriterContext textContext) {
        super ("sSub");
        
        textContextRef = new WeakReference <DocxWriterContext> (textContext);
        sinkRef = new WeakReference <MathElementConsumer> (sink);
        
        // Each tag here must equal a kind tested in setContainer, or the report falls into the
        // assertion branch.
        baseHandler = new MathElementHandler ("e", this, textContext);
        subHandler  = new MathElementHandler ("sub", this, textContext);
        
        // The wrapper accepts sSubPr and forwards span properties to this handler as its
        // ControlListener.
        subPrHandler = new ControlPropertiesWrapperHandler ("sSubPr", this, 
            textContext);
    }
    
    
    @Override
	public void handleChild (BaseOoxmlHandler rootHandler, 
            String name, Attributes attrs) throws OOXMLException {
        // Names are compared as local names against namespace id -9; an unknown child only trips
        // an assertion and is not handled.
        String  nameLocal = getLocalName (name,
        		rootHandler.findNamespaceById (-9));
        
        if (nameLocal.compareTo ("sSubPr") == 0) {
            startChild (subPrHandler, rootHandler, name, attrs);
        }
        else if (nameLocal.compareTo ("e") == 0) {
            startChild (baseHandler, rootHandler, name, attrs);
        }
        else if (nameLocal.compareTo ("sub") == 0) {
            startChild (subHandler, rootHandler, name, attrs);
        }
        else assert (false);        
    }

    @Override
    public void setContainer (HorizontalMathContainer container, String kind) {
        if (kind.compareTo ("e") == 0) {
            baseContainer = container;
        }
        else if (kind.compareTo ("sub") == 0) {
            subContainer = container;
        }
        else assert (false);        
    }

    @Override
	public void begin (String namespaceURI, Attributes attrs, 
            BaseOoxmlHandler rootHandler) throws OOXMLException {
        super.begin (namespaceURI, attrs, rootHandler);
    
        // Containers are cleared per element, so a missing child gives a null container instead of
        // one left over from the previous sSub.
        mathProperties = new MathProperties ();
        subContainer = null;
        baseContainer = null;
    }

    @Override
	protected void end (BaseOoxmlHandler rootHandler) throws OOXMLException {
        super.end (rootHandler);
        
        // Kind 1 with null in the superscript slot, so only the base and sub containers are
        // carried.
        Script script = new Script (1, baseContainer, null, 
            subContainer);
        script.setProperties (mathProperties);        
        // Delivered after every child has ended, so both containers are final by this point.
        sinkRef.get().addMathElement (script);        
    }

    @Override
	public void applySpanProperties(SpanProperties spanProps) {
        // Requires begin to have run, which holds because sSubPr is nested inside the open sSub.
        mathProperties.setProperty (MathProperties.SPAN_PROPERTIES, 
            new ContainerProperty (spanProps));
    }
}
