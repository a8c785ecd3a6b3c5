/*
 * Builds the model object for an OOXML math accent element and hands it to the parent consumer.
 * startElement clears the per-element state. The accPr child goes to an AccentPropertiesHandler,
 * which reports span properties and the accent character back through the AccentListener methods.
 * The e child goes to a MathElementHandler, which returns the base through setContainer.
 * endElement then wraps the container and the collected properties in a Bar and passes it to the
 * parent, which, like the context, is held only through a weak reference.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.Bar;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class AccentHandler extends ElementHandler implements MathContainerListener, AccentPropertiesHandler.AccentListener
{

    public AccentHandler(MathElementConsumer parent, DocxWriterContext context)
    {
        super("acc");
        contextRef = new WeakReference<DocxWriterContext>(context);
        parentRef = new WeakReference<MathElementConsumer>(parent);
        eHandler = new MathElementHandler("e", this, context);
        accPrHandler = new AccentPropertiesHandler(this, context);
    }    
    
    @Override
    public void handleChild(BaseOoxmlHandler parser, String childName, Attributes attrs)
    throws OOXMLException
    {
        // Children are matched by local name in the namespace found by id -9; an unexpected child
        // fails the assertion only with assertions enabled and is otherwise ignored.
        String name = getLocalName(childName, parser.findNamespaceById(-9));
        if (name.compareTo("accPr") == 0)
            delegate(accPrHandler, parser, childName, attrs);
        else if (name.compareTo("e") == 0)
            delegate(eHandler, parser, childName, attrs);
        else
            assert (false);
    }    
    
    //
    //      MathContainerListener methods
    //
    
    @Override
    public void setContainer(HorizontalMathContainer container, String elementName)
    {
        if (elementName.compareTo("e") == 0)
            this.container = container;
        else
            assert (false);
    }
    
    //
    //      AccentListener methods
    //
    
    @Override
    public void applySpanProperties(SpanProperties spanProps)
    {
        mathProperties.setProperty(MathProperties.SPAN_PROPERTIES, new ContainerProperty(spanProps));
    }
    
    @Override
    public void startElement(String localName, Attributes attributes, BaseOoxmlHandler parser)
    throws OOXMLException
    {
        super.startElement(localName, attributes, parser);
        // New properties and a null container for each acc element, so values from an earlier
        // accent handled by this instance never carry over.
        mathProperties = new MathProperties();
        container = null;
    }

    @Override
    protected void endElement(BaseOoxmlHandler parser)
    throws OOXMLException
    {
        super.endElement(parser);
        // Without an e child the container is still null here, and the Bar is built with null.
        Bar bar = new Bar(1, container);
        bar.setProperties(mathProperties);
        // get() returns null once the parent is no longer strongly reachable, and this call would
        // then throw.
        parentRef.get().addMathElement(bar);
    }
    
    @Override
    public void setCharacter(int character)
    {
        mathProperties.setProperty(MathProperties.CHARACTER, IntProperty.valueOf(character));
    }
    
    protected HorizontalMathContainer container;
    protected WeakReference<DocxWriterContext> contextRef;
    protected WeakReference<MathElementConsumer> parentRef;
    protected AccentPropertiesHandler accPrHandler;
    protected MathElementHandler eHandler;
    protected MathProperties mathProperties;
}
