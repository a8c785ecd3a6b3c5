/*
 * Builds a combined subscript and superscript math element from an sSubSup element. The e, sup and
 * sub children each report a container through setContainer. The sSubSupPr child goes to a
 * SubSupPropsHandler, which calls back with span properties and a script-alignment flag. begin
 * resets the three containers and creates the MathProperties those callbacks fill. end packs
 * everything into one Script of kind 2 and hands it to the consumer. Child handlers are created
 * once and reused for each element.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.Script;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class SubSupHandler extends ElementHandler
        implements
            MathContainerListener,
            SubSupPropsHandler.SubSupPropsSink
{
    protected WeakReference <DocxWriterContext>  textContextRef;
    protected WeakReference <MathElementConsumer>  sinkRef;
    protected MathElementHandler  baseHandler;
    protected MathElementHandler  supHandler;
    protected MathElementHandler  subHandler;
    protected SubSupPropsHandler  propsHandler;
    
    protected HorizontalMathContainer  baseContainer;
    protected HorizontalMathContainer  supContainer;
    protected HorizontalMathContainer  subContainer;
    protected MathProperties  mathProperties;
    
    
    public SubSupHandler (MathElementConsumer sink, DocxWriterContext textContext) {
        super ("sSubSup");
        
        textContextRef = new WeakReference <DocxWriterContext> (textContext);
        sinkRef = new WeakReference <MathElementConsumer> (sink);
        
        // The tags double as the kinds matched in setContainer, so "e", "sup" and "sub" must stay
        // in step with it.
        baseHandler = new MathElementHandler ("e", this, textContext);
        supHandler  = new MathElementHandler ("sup", this, textContext);
        subHandler  = new MathElementHandler ("sub", this, textContext);
        
        // Unlike the plain script handlers, the properties child is parsed by a dedicated handler
        // because it also carries alnScr.
        propsHandler = new SubSupPropsHandler (this, textContext);
    }
    
    
    @Override
	public void handleChild (BaseOoxmlHandler rootHandler, 
            String name, Attributes attrs) throws OOXMLException {
        // Local names are matched against namespace id -9; an unexpected child trips an assertion
        // and starts no handler.
        String  nameLocal = getLocalName (name,
        		rootHandler.findNamespaceById (-9));
        
        if (nameLocal.compareTo ("sSubSupPr") == 0) {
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
    
        // Fresh properties and null containers per element, so nothing carries over from a
        // previous sSubSup.
        mathProperties = new MathProperties ();
        subContainer = null;
        supContainer = null;
        baseContainer = null;
    }

    @Override
	protected void end (BaseOoxmlHandler rootHandler) throws OOXMLException {
        super.end (rootHandler);
        
        // Kind 2 with base, sup and sub in that order; a missing child leaves its slot null.
        Script script = new Script (2, baseContainer, 
            supContainer, subContainer);
        script.setProperties (mathProperties);        
        sinkRef.get().addMathElement (script);        
    }

    @Override
	public void setSubSupSpanProperties (SpanProperties spanProps) {
        // Called through SubSupPropsHandler while this element is open, after begin created
        // mathProperties.
        mathProperties.setProperty (MathProperties.SPAN_PROPERTIES, 
            new ContainerProperty (spanProps));
    }
    
    @Override
    public void setScriptAligned (boolean flag) {
        // The flag comes from the alnScr value as parsed by BooleanParser.parseOnOff in
        // SubSupPropsHandler.
        mathProperties.setProperty (
            MathProperties.SCRIPT_ALIGNED, 
            BooleanProperty.fromBoolean (flag));
    }
}
