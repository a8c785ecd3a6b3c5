/*
 * Builds a radical math element from a rad element. The e child supplies the base container and
 * the deg child supplies the degree container, both reported through setContainer, while radPr
 * goes to a RadicalPropsHandler. That handler calls back with span properties and the
 * degree-hidden flag. The callbacks store their values in the MathProperties that begin creates,
 * and end attaches those properties to a new Radical and passes it to the consumer. Child handlers
 * are built once and reused for every rad element.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.Radical;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class RadicalHandler extends ElementHandler 
        implements
            MathContainerListener,
            RadicalPropsHandler.RadicalPropsSink
{
    protected WeakReference <DocxWriterContext>  textContextRef;
    protected WeakReference <MathElementConsumer>  sinkRef;
    protected MathElementHandler  baseHandler;
    protected MathElementHandler  degreeHandler;
    protected RadicalPropsHandler  radPrHandler;
    
    protected HorizontalMathContainer  baseContainer;
    protected HorizontalMathContainer  degreeContainer;
    protected MathProperties  mathProperties;
    
    
    public RadicalHandler (MathElementConsumer sink, DocxWriterContext textContext) {
        super ("rad");
        
        textContextRef = new WeakReference <DocxWriterContext> (textContext);
        sinkRef = new WeakReference <MathElementConsumer> (sink);
        
        // The tag given here is the kind later matched in setContainer, so "e" and "deg" must
        // agree with both places.
        baseHandler = new MathElementHandler ("e", this, textContext);
        degreeHandler  = new MathElementHandler ("deg", this, textContext);
        
        radPrHandler = new RadicalPropsHandler (this, textContext);
    }
    
    
    @Override
	public void handleChild (BaseOoxmlHandler rootHandler, 
            String name, Attributes attrs) throws OOXMLException {
        // Local names are taken against the namespace with id -9; an unexpected child only trips
        // an assertion and starts no handler.
        String  nameLocal = getLocalName (name,
        		rootHandler.findNamespaceById (-9));
        
        if (nameLocal.compareTo ("radPr") == 0) {
            startChild (radPrHandler, rootHandler, name, attrs);
        }
        else if (nameLocal.compareTo ("e") == 0) {
            startChild (baseHandler, rootHandler, name, attrs);
        }
        else if (nameLocal.compareTo ("deg") == 0) {
            startChild (degreeHandler, rootHandler, name, attrs);
        }
        else  assert (false);        
    }
    
    @Override
    public void setDegreeHidden (boolean flag) {
        // Relies on begin having created mathProperties, which holds because radPr is a child of
        // the open rad element.
        mathProperties.setProperty (
            MathProperties.DEGREE_HIDDEN, 
            BooleanProperty.fromBoolean (flag));
    }


    @Override
    public void setContainer (HorizontalMathContainer container, String kind) {
        if (kind.compareTo ("e") == 0) {
            baseContainer = container;
        }
        else if (kind.compareTo ("deg") == 0) {
            degreeContainer = container;
        }
        else  assert (false);    
    }

    @Override
    public void setRadicalSpanProperties (SpanProperties spanProps) {
        mathProperties.setProperty (MathProperties.SPAN_PROPERTIES, 
            new ContainerProperty (spanProps));
    }

    @Override
	public void begin (String namespaceURI, Attributes attrs, 
            BaseOoxmlHandler rootHandler) throws OOXMLException {
        super.begin (namespaceURI, attrs, rootHandler);
    
        // Reset per element, so a rad without deg ends with a null degreeContainer rather than the
        // previous element's one.
        mathProperties = new MathProperties ();
        degreeContainer = null;
        baseContainer = null;
    }

    @Override
	protected void end (BaseOoxmlHandler rootHandler) throws OOXMLException {
        super.end (rootHandler);
        
        // The base container comes first and the degree second; the degree may be null when no deg
        // child appeared.
        Radical rad = new Radical (baseContainer, degreeContainer);
        rad.setProperties (mathProperties); 
        
        sinkRef.get().addMathElement (rad);
    }
}
