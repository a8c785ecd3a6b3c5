/*
 * Parses an naryPr element and reports each recognized setting to a NaryPropsListener. The scalar
 * children chr, limLoc, grow, supHide and subHide are read by AttrHandler instances, which return
 * their val attribute through setAttribute keyed by tag name. ctrlPr goes to
 * ControlPropertiesHandler, and its run properties pass through applySpanProperties. setAttribute
 * converts the text: on/off flags go through BooleanParser, limLoc becomes 0 or 1, and chr is
 * passed on unchanged.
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

public class NaryPropsHandler extends ElementHandler implements AttrHandler.AttrSink, ControlPropertiesHandler.ControlListener {

    public interface NaryPropsListener {
        void applySpanProperties(SpanProperties props);
        void setSupHide(boolean b);
        void setSubHide(boolean b);
        void setGrow(boolean b);
        void setChar(String c);
        void setLimLoc(int limLoc);
        
    }
    
    /**
     * Held weakly, so the listener must stay referenced elsewhere while parsing runs.
     */
    protected WeakReference<NaryPropsListener> listenerRef;
    
    protected AttrHandler supHideHandler;
    protected AttrHandler subHideHandler;
    protected AttrHandler growHandler;
    protected AttrHandler chrHandler;
    protected AttrHandler limLocHandler;
    
    protected ControlPropertiesHandler ctrlHandler;
    protected WeakReference<DocxWriterContext> textContext;

    public NaryPropsHandler(NaryPropsListener listener, DocxWriterContext tc) {

        super("naryPr");

        listenerRef = new WeakReference<NaryPropsListener>(listener);        
        textContext = new WeakReference<DocxWriterContext>(tc);

        // Each handler reports the val attribute of its tag, with the tag name as the first
        // argument of setAttribute.
        chrHandler = new AttrHandler("chr", -9, "val", this);
        limLocHandler = new AttrHandler("limLoc", -9, "val", this);
        growHandler = new AttrHandler("grow", -9, "val", this);
        supHideHandler = new AttrHandler("supHide", -9, "val", this);
        subHideHandler = new AttrHandler("subHide", -9, "val", this);
        ctrlHandler = new ControlPropertiesHandler(this, tc);
    }

    @Override
    public void handleChild(BaseOoxmlHandler handler, String uri,
            Attributes attr) throws OOXMLException {        
        
        // Children are matched by local name in namespace -9; an unknown child trips the assertion
        // and is otherwise not parsed.
        String tagName = getLocalName(uri, handler.findNamespaceById(-9));

        if (tagName.compareTo("ctrlPr") == 0)
            startChild(ctrlHandler, handler, uri, attr);
        
        else if (tagName.compareTo("chr") == 0)
            startChild(chrHandler, handler, uri, attr);
        else if (tagName.compareTo("limLoc") == 0)
            startChild(limLocHandler, handler, uri, attr);
        else if (tagName.compareTo("grow") == 0)
            startChild(growHandler, handler, uri, attr);
        else if (tagName.compareTo("supHide") == 0)
            startChild(supHideHandler, handler, uri, attr);
        else if (tagName.compareTo("subHide") == 0)
            startChild(subHideHandler, handler, uri, attr);
        else
            assert(false);        
    }
    
    @Override
    public void applySpanProperties(SpanProperties props) {
        listenerRef.get().applySpanProperties(props);
    }
    
    @Override
    public void setAttribute(String uri, String value) {
        // A missing val attribute is rejected first, so the string operations below never receive
        // null.
        if (value == null)
            assert(false);
        else if (uri.compareTo("chr") == 0) {
            // The character string is passed as is; NaryHandler decides whether it is a known
            // operator.
            listenerRef.get().setChar(value);
        }
        else if (uri.compareTo("limLoc") == 0) {
            // Matching ignores case and surrounding spaces, and either order of each pair is
            // accepted: " SubSup " gives 0 and "ovrUnd" gives 1, while any other text sends
            // nothing.
            if ((value.toLowerCase().trim().compareTo(
                    "supSub".toLowerCase()) == 0)
                    || (value.toLowerCase().trim().compareTo(
                            "subSup".toLowerCase()) == 0))
                listenerRef.get().setLimLoc(0);
            else if ((value.toLowerCase().trim().compareTo(
                    "undOvr".toLowerCase()) == 0)
                    || (value.toLowerCase().trim().compareTo(
                            "ovrUnd".toLowerCase()) == 0))
                listenerRef.get().setLimLoc(1);
            else
                assert(false);
        }
        else if (uri.compareTo("grow") == 0) {
            // grow, supHide and subHide all convert their text through BooleanParser.parseOnOff.
            listenerRef.get().setGrow(BooleanParser.parseOnOff(value));
        }
        else if (uri.compareTo("supHide") == 0) {
            listenerRef.get().setSupHide(BooleanParser.parseOnOff(value));
        }
        else if (uri.compareTo("subHide") == 0) {
            listenerRef.get().setSubHide(BooleanParser.parseOnOff(value));
        }
        else {
            assert (false);
        }        
    }
    
}
