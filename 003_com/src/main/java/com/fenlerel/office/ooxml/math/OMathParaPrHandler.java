/*
 * Parses an oMathParaPr element whose only handled child is jc, which goes to a JcHandler
 * constructed with the OMathParaPrListener; any other child trips the assertion and is not parsed.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import org.xml.sax.Attributes;

public class OMathParaPrHandler extends ElementHandler {
    
    public interface OMathParaPrListener {
        void setParaJc(int parJc);
    }
    
    protected JcHandler jcHandler;
    
    public OMathParaPrHandler(OMathParaPrListener listener) {
        super("oMathParaPr");

        jcHandler = new JcHandler(listener);
    }

    @Override
    public void handleChild(BaseOoxmlHandler handler, String uri,
            Attributes attr) throws OOXMLException {

        String tagName = getLocalName(uri, handler.findNamespaceById(-9));

        if (tagName.compareTo("jc") == 0)
            startChild(jcHandler, handler, uri, attr);
        else
            assert(false);
    }

}
