/*
 * Builds a pre-script math element from an sPre element. The e, sup and sub children go to their
 * own MathElementHandlers, which report their containers back through setContainer, and the
 * properties child sPrePr reports span properties through applySpanProperties. When the element
 * closes, end wraps the three containers and the collected MathProperties in one Script and hands
 * it to the consumer. The child handlers are created once and reused, while begin resets the
 * per-element state, so one instance serves each sPre in turn.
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

public class PreScriptHandler extends ElementHandler
        implements
            MathContainerListener,
            ControlPropertiesHandler.ControlListener
{
    protected WeakReference <DocxWriterContext>  textContextRef;
    protected WeakReference <MathElementConsumer>  sinkRef;
    protected MathElementHandler  baseHandler;
    protected MathElementHandler  supHandler;
    protected MathElementHandler  subHandler;
    protected ControlPropertiesWrapperHandler  propsHandler;
    
    protected HorizontalMathContainer  baseContainer;
    protected HorizontalMathContainer  supContainer;
    protected HorizontalMathContainer  subContainer;
    protected MathProperties  mathProperties;
    
    
    /**
     * The consumer is held weakly and receives the finished Script; textContext is passed on to
     * every child handler.
     */
    public PreScriptHandler (MathElementConsumer sink, DocxWriterContext textContext) {
        super ("sPre");
        
        textContextRef = new WeakReference <DocxWriterContext> (textContext);
        sinkRef = new WeakReference <MathElementConsumer> (sink);
        
        // The first argument is both the element name each handler accepts and the kind it reports
        // to setContainer.
        baseHandler = new MathElementHandler ("e", this, textContext);
        supHandler  = new MathElementHandler ("sup", this, textContext);
        subHandler  = new MathElementHandler ("sub", this, textContext);
        
        propsHandler = new ControlPropertiesWrapperHandler ("sPrePr", this, textContext);
    }
    
    
    @Override
	public void handleChild (BaseOoxmlHandler rootHandler, 
            String name, Attributes attrs) throws OOXMLException {
        // Names are reduced to local names against the namespace registered under id -9, so a
        // prefixed child matches the same branch; any other child trips an assertion when
        // assertions are enabled and starts no child handler.
        String  nameLocal = getLocalName (name,
        		rootHandler.findNamespaceById (-9));
        
        if (nameLocal.compareTo ("sPrePr") == 0) {
            startChild (propsHandler, rootHandler, name, attrs);
        }
        else if (nameLocal.compareTo ("e") == 0) {
            startChild (baseHandler, rootHandler, name, attrs);
        }
        else if (nameLocal.compareTo ("sup") == 0) {
            startChild (supHandler, rootHandler, name, attrs);
        }
        else if (nameLocal.compareTo ("sub") == 0) {
            startChild (subHandler, rootHandler, name, attrs);
        }
        else assert (false);        
    }

    @Override
    public void setContainer (HorizontalMathContainer container, String kind) {
        // kind is the tag the reporting MathElementHandler was built with, which is how the three
        // reports are told apart.
        if (kind.compareTo ("e") == 0) {
            baseContainer = container;
        }
        else if (kind.compareTo ("sup") == 0) {
            supContainer = container;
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
    
        // Fresh state per element: a child missing from the input leaves its container null, and
        // end passes that null on to the Script.
        mathProperties = new MathProperties ();
        subContainer = null;
        supContainer = null;
        baseContainer = null;
    }

    @Override
	protected void end (BaseOoxmlHandler rootHandler) throws OOXMLException {
        super.end (rootHandler);
        
        // Kind 3 with base, sup and sub in that order; the other script handlers pass 0, 1 and 2
        // to the same constructor.
        Script script = new Script (3, baseContainer, 
            supContainer, subContainer);
        script.setProperties (mathProperties);        
        // The consumer receives the Script only after all children have closed, so every container
        // it holds is complete.
        sinkRef.get().addMathElement (script);        
    }

    @Override
	public void applySpanProperties(SpanProperties spanProps) {
        // Called from the sPrePr wrapper while this element is open, so mathProperties has already
        // been created by begin.
        mathProperties.setProperty (MathProperties.SPAN_PROPERTIES, 
            new ContainerProperty (spanProps));
    }
}
