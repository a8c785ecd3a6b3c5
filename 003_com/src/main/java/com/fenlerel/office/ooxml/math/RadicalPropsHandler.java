/*
 * Parses a radPr element and reports its results to a RadicalPropsSink. ctrlPr goes to a
 * ControlPropertiesHandler whose span properties are forwarded through applySpanProperties, and
 * degHide goes to an AttrHandler. setAttribute turns the degHide value into a boolean.
 * RadicalHandler implements the sink, so both results end up in its MathProperties.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math2.BooleanParser;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class RadicalPropsHandler extends ElementHandler 
        implements 
            AttrHandler.AttrSink,
            ControlPropertiesHandler.ControlListener
{
    protected WeakReference <DocxWriterContext>  textContextRef;
    protected WeakReference <RadicalPropsSink>  sinkRef;
    
    protected ControlPropertiesHandler  ctrlPropsHandler;
    protected AttrHandler  hideHandler;
    
    
    public RadicalPropsHandler (RadicalPropsSink sink, DocxWriterContext textContext) {
        super ("radPr");
        
        sinkRef = new WeakReference <RadicalPropsSink> (sink);
        textContextRef = new WeakReference <DocxWriterContext> (textContext);
        
        ctrlPropsHandler = new ControlPropertiesHandler (this, textContext);
        // The namespaced constructor is used, so val is read only in namespace id -9; the value
        // comes back to setAttribute under the name degHide.
        hideHandler = new AttrHandler ("degHide", -9, 
            "val", this);
    }
    
    
    @Override
	public void handleChild (BaseOoxmlHandler rootHandler, 
            String name, Attributes attrs) throws OOXMLException {
        // Any child other than ctrlPr and degHide trips an assertion when assertions are enabled
        // and is not handled.
        String  nameLocal = getLocalName (name,
        		rootHandler.findNamespaceById (-9));
        
        if (nameLocal.compareTo ("ctrlPr") == 0) {
            startChild (ctrlPropsHandler, rootHandler, name, attrs);
        }
        else if (nameLocal.compareTo ("degHide") == 0) {
            startChild (hideHandler, rootHandler, name, attrs);
        }
        else  assert (false);        
    }
    
    @Override
    public void applySpanProperties(SpanProperties spanProps) {
        sinkRef.get().setRadicalSpanProperties (spanProps);
    }
    
    @Override
    public void setAttribute (String name, String value) {
        if (name.compareTo ("degHide") == 0) {
            if (value != null) {
                // BooleanParser.parseOnOff converts the on/off text to the flag passed to the
                // sink.
                sinkRef.get().setDegreeHidden (BooleanParser.parseOnOff (value));
            }
            else assert (false);
        }
        else assert (false);

    }
    
    
    /**
     * Receives the two results of a radPr element; implementations must be ready to store them
     * while their own element is open.
     */
    public static interface RadicalPropsSink
    {
        public void setRadicalSpanProperties (SpanProperties spanProps);

        public void setDegreeHidden (boolean flag);
    }
}
