/*
 * Parses an sSubSupPr element and reports its results to a SubSupPropsSink. ctrlPr goes to a
 * ControlPropertiesHandler whose span properties are passed on through applySpanProperties. alnScr
 * goes to an AttrHandler whose val is turned into a boolean in setAttribute. SubSupHandler
 * implements the sink and stores both results in its MathProperties.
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

public class SubSupPropsHandler extends ElementHandler 
        implements 
            AttrHandler.AttrSink,
            ControlPropertiesHandler.ControlListener
{
    protected WeakReference <DocxWriterContext>  textContextRef;
    protected WeakReference <SubSupPropsSink>  sinkRef;
    
    protected ControlPropertiesHandler  ctrlPropsHandler;
    protected AttrHandler  alignHandler;
    
    
    public SubSupPropsHandler (SubSupPropsSink sink, DocxWriterContext textContext) {
        super ("sSubSupPr");
        
        sinkRef = new WeakReference <SubSupPropsSink> (sink);
        textContextRef = new WeakReference <DocxWriterContext> (textContext);
        
        ctrlPropsHandler = new ControlPropertiesHandler (this, textContext);
        // Built without a namespace id, so val is read by the plain lookup, unlike degHide in
        // RadicalPropsHandler, which uses id -9.
        alignHandler = new AttrHandler ("alnScr", "val", this);
    }
    
    
    @Override
	public void handleChild (BaseOoxmlHandler rootHandler, 
            String name, Attributes attrs) throws OOXMLException {
        // Only ctrlPr and alnScr are expected; any other child trips an assertion when assertions
        // are enabled.
        String  nameLocal = getLocalName (name,
        		rootHandler.findNamespaceById (-9));
        
        if (nameLocal.compareTo ("ctrlPr") == 0) {
            startChild (ctrlPropsHandler, rootHandler, name, attrs);
        }
        else if (nameLocal.compareTo ("alnScr") == 0) {
            startChild (alignHandler, rootHandler, name, attrs);
        }
        else assert (false);        
    }
    
    @Override
    public void applySpanProperties(SpanProperties spanProps) {
        sinkRef.get().setSubSupSpanProperties (spanProps);
    }
    
    @Override
    public void setAttribute (String name, String value) {
        if (name.compareTo ("alnScr") == 0) {
            if (value != null) {
                // parseOnOff converts the on/off text to the flag the sink stores as
                // SCRIPT_ALIGNED.
                sinkRef.get().setScriptAligned (BooleanParser.parseOnOff (value));
            }
            else assert (false);
        }
        else assert (false);
    }
    
    
    /**
     * Receives the two results of an sSubSupPr element while the owning element is open.
     */
    public static interface SubSupPropsSink
    {
        public void setSubSupSpanProperties (SpanProperties spanProps);

        public void setScriptAligned (boolean flag);
    }
}
