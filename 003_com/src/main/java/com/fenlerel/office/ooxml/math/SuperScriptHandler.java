/*
 * Builds a superscript math element from an sSup element. The e child reports the base container
 * and the sup child reports the superscript container through setContainer. Span properties arrive
 * from the sSupPr wrapper through applySpanProperties. begin resets the containers and creates the
 * MathProperties, and end wraps them in a Script for the consumer. The child handlers are built
 * once in the constructor and reused for every sSup.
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

public class SuperScriptHandler extends ElementHandler
        implements
            MathContainerListener,
            ControlPropertiesHandler.ControlListener
{
    protected WeakReference <DocxWriterContext>  textContextRef;
    protected WeakReference <MathElementConsumer>  sinkRef;
    protected MathElementHandler  baseHandler;
    protected MathElementHandler  supHandler;
    protected ControlPropertiesWrapperHandler  supPrHandler;
    
    protected HorizontalMathContainer  baseContainer;
    protected HorizontalMathContainer  supContainer;
    protected MathProperties  mathProperties;
    
    
    public SuperScriptHandler (MathElementConsumer sink, 
            DocxWriterContext textContext) {
        super ("sSup");
        
        textContextRef = new WeakReference <DocxWriterContext> (textContext);
        sinkRef = new WeakReference <MathElementConsumer> (sink);
        
        // The tags "e" and "sup" are also the kinds setContainer tests, so they must match there.
        baseHandler = new MathElementHandler ("e", this, textContext);
        supHandler  = new MathElementHandler ("sup", this, textContext);
        
        supPrHandler = new ControlPropertiesWrapperHandler ("sSupPr", this, 
            textContext);
    }
    
    
    @Override
	public void handleChild (BaseOoxmlHandler rootHandler, 
            String name, Attributes attrs) throws OOXMLException {
        // Child names are reduced to local names against namespace id -9; anything else trips an
        // assertion and is left unhandled.
        String  nameLocal = getLocalName (name,
        		rootHandler.findNamespaceById (-9));
        
        if (nameLocal.compareTo ("sSupPr") == 0) {
            startChild (supPrHandler, rootHandler, name, attrs);
        }
        else if (nameLocal.compareTo ("e") == 0) {
            startChild (baseHandler, rootHandler, name, attrs);
        }
        else if (nameLocal.compareTo ("sup") == 0) {
            startChild (supHandler, rootHandler, name, attrs);
        }
        else assert (false);        
    }

    @Override
    public void setContainer (HorizontalMathContainer container, String kind) {
        if (kind.compareTo ("e") == 0) {
            baseContainer = container;
        }
        else if (kind.compareTo ("sup") == 0) {
            supContainer = container;
        }
        else  assert (false);        
    }

    @Override
	public void begin (String namespaceURI, Attributes attrs, 
            BaseOoxmlHandler rootHandler) throws OOXMLException {
        super.begin (namespaceURI, attrs, rootHandler);
    
        // Cleared per element so a missing child yields null rather than a container from an
        // earlier sSup.
        mathProperties = new MathProperties ();
        supContainer = null;
        baseContainer = null;
    }

    @Override
	protected void end (BaseOoxmlHandler rootHandler) throws OOXMLException {
        super.end (rootHandler);
        
        // Kind 0 with null in the subscript slot; base and superscript fill the other two.
        Script script = new Script (0, baseContainer, 
            supContainer, null);
        script.setProperties (mathProperties);        
        sinkRef.get().addMathElement (script);        
    }

    @Override
	public void applySpanProperties(SpanProperties spanProps) {
        // Runs while the sSup is open, after begin has set up mathProperties for it.
        mathProperties.setProperty (MathProperties.SPAN_PROPERTIES, 
            new ContainerProperty (spanProps));
    }
}
