/*
 * Parses an element holding oMath children and an optional oMathParaPr, passing each finished
 * OMath container up to a MathContainerListener. The oMathParaPr alignment arrives through
 * setParaJc and is stored. When the inner MathElementHandler reports its container, the stored
 * alignment is written into it as PARA_JC before the container is forwarded. Because the alignment
 * is applied at that moment, an oMathParaPr that follows an oMath has no effect on that oMath.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math.MathContainerListener;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class OMathHandler extends ElementHandler implements MathContainerListener, OMathParaPrHandler.OMathParaPrListener {

    protected WeakReference<MathContainerListener> listenerRef;
    protected WeakReference<DocxWriterContext> textContext;
    
    protected OMathParaPrHandler paraPrHandler;
    protected MathElementHandler oMathElementHandler;    
    
    /**
     * Null means no jc has been seen since begin, in which case PARA_JC is not set.
     */
    protected Integer alignment = null;

    public OMathHandler(MathContainerListener listener, DocxWriterContext tc) {
        super("oMath");

        textContext = new WeakReference<DocxWriterContext>(tc);
        listenerRef = new WeakReference<MathContainerListener>(listener);

        paraPrHandler = new OMathParaPrHandler(this);
        oMathElementHandler = new MathElementHandler("oMath", this, textContext.get());
    }
    

    @Override
    public void handleChild(BaseOoxmlHandler handler, String uri,
            Attributes attr) throws OOXMLException {

        String tagName = getLocalName(uri, handler.findNamespaceById(-9));

        if (tagName.compareTo("oMath") == 0)
            startChild(oMathElementHandler, handler, uri, attr);
        else if (tagName.compareTo("oMathParaPr") == 0)
            startChild(paraPrHandler, handler, uri, attr);
        else
            assert(false);
    }


    @Override
    public void setContainer(HorizontalMathContainer container, String tagName) {
        // Relies on MathElementHandler.end having attached the properties before calling this
        // method.
        if (alignment != null) {
            container.getProperties().setProperty(MathProperties.PARA_JC, IntProperty.fromInt(alignment.intValue()));
        }
        // Forwarded under this handler's own tag name, not the inner handler's.
        listenerRef.get().setContainer(container, this.elementName);
    }


    @Override
    public void setParaJc(int paraJc) {
        alignment = paraJc;        
    }

    
    @Override
    public void begin(String uri, Attributes attrs, BaseOoxmlHandler handler)
            throws OOXMLException {
        super.begin(uri, attrs, handler);
        // Reset so the alignment from one element does not leak into the next.
        alignment = null;
    }

}
