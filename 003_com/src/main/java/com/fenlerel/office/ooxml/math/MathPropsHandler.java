/*
 * Parses an mPr element, whose scalar children each carry one val attribute, and forwards
 * validated values to a MathPropsListener. handleChild sends ctrlPr to ControlPropertiesHandler,
 * mcs to MathColumnsHandler, and each scalar property to an AttrHandler built for that tag. Those
 * child handlers call back into this object through applySpanProperties, setColumns and
 * setAttribute, which converts the text and calls the matching listener method. An invalid or
 * unknown value raises an assertion when assertions are enabled and is otherwise dropped without
 * reaching the listener.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.math2.BooleanParser;
import com.fenlerel.office.math2.MathTagNames;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MatrixColumnProperties;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class MathPropsHandler extends ElementHandler implements
		MathColumnsHandler.ColumnsListener, AttrHandler.AttrSink, ControlPropertiesHandler.ControlListener
{

    /**
     * Each method receives one converted property; none is called for a value that fails
     * validation in setAttribute.
     */
    public interface MathPropsListener
    {
        void applySpanProperties(SpanProperties props);

        void setHidden(boolean b);

        void setBaseJc(int jcType);

        void setRSp(int rspSize);

        void setRSpRule(int rule);

        void setCGpRule(int rule);

        void setCSp(int gap);

        void setCGp(int gap);

        void setMatrixColumns(ArrayList<MatrixColumnProperties> cols);
    }

    protected ControlPropertiesHandler ctrlHandler;

    protected AttrHandler baseJcHandler;
    protected AttrHandler plcHideHandler;
    protected AttrHandler rSpRuleHandler;
    protected AttrHandler cGpRuleHandler;
    protected AttrHandler rSpHandler;
    protected AttrHandler cSpHandler;
    protected AttrHandler cGpHandler;
    
    /**
     * Handles the mcs child and reports its column list through setColumns.
     */
    protected MathColumnsHandler controlsHandler;
    
    /**
     * Held weakly, so the listener must stay referenced elsewhere while parsing runs.
     */
    protected WeakReference<MathPropsListener>  listenerRef;
    protected WeakReference<DocxWriterContext> textContext;

    public MathPropsHandler(MathPropsListener propsListener, DocxWriterContext tc) {

        super("mPr");

        listenerRef = new WeakReference<MathPropsListener>(propsListener);        
        textContext = new WeakReference<DocxWriterContext>(tc);
        
        // Each AttrHandler reads the val attribute of its tag in namespace -9 and passes the tag
        // name as the first argument of setAttribute, which is how setAttribute tells the
        // properties apart.
        baseJcHandler = new AttrHandler("baseJc", -9, "val", this);
        plcHideHandler = new AttrHandler("plcHide", -9, "val", this);
        rSpRuleHandler = new AttrHandler("rSpRule", -9, "val", this);
        cGpRuleHandler = new AttrHandler("cGpRule", -9, "val", this);
        rSpHandler = new AttrHandler("rSp", -9, "val", this);
        cSpHandler = new AttrHandler("cSp", -9, "val", this);
        cGpHandler = new AttrHandler("cGp", -9, "val", this);

        controlsHandler = new MathColumnsHandler(this, tc);
        ctrlHandler = new ControlPropertiesHandler(this, tc);
    }

    /**
     * Parses value as a decimal integer and returns defaultValue when parsing throws, for example
     * on "abc" or "1.5"; callers pass -1 and test for it afterwards.
     */
    private int parseIntOr(String value, int defaultValue) {
        int result = defaultValue;
        try {
            result = Integer.valueOf(value);
        } catch (Exception e) {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
            assert (false);
        }
        return result;
    }
    
    @Override
    public void handleChild(BaseOoxmlHandler handler, String uri,
            Attributes attr) throws OOXMLException {        
        
        // Children are matched by local name in the namespace with id -9; a child with any other
        // name trips the assertion and is otherwise not parsed.
        String tagName = getLocalName(uri, handler.findNamespaceById(-9));

        if (tagName.compareTo("ctrlPr") == 0)
            startChild(ctrlHandler, handler, uri, attr);
        else if (tagName.compareTo("mcs") == 0)
            startChild(controlsHandler, handler, uri, attr);
        
        else if (tagName.compareTo("baseJc") == 0)
            startChild(baseJcHandler, handler, uri, attr);
        else if (tagName.compareTo("plcHide") == 0)
            startChild(plcHideHandler, handler, uri, attr);
        else if (tagName.compareTo("rSpRule") == 0)
            startChild(rSpRuleHandler, handler, uri, attr);
        else if (tagName.compareTo("cGpRule") == 0)
            startChild(cGpRuleHandler, handler, uri, attr);
        else if (tagName.compareTo("rSp") == 0)
            startChild(rSpHandler, handler, uri, attr);
        else if (tagName.compareTo("cSp") == 0)
            startChild(cSpHandler, handler, uri, attr);
        else if (tagName.compareTo("cGp") == 0)
            startChild(cGpHandler, handler, uri, attr);
        else
            assert(false);        
    }
    
    @Override
    public void applySpanProperties(SpanProperties props) {
        // The run properties parsed from ctrlPr are forwarded unchanged.
        listenerRef.get().applySpanProperties(props);
    }
    
    @Override
    public void setAttribute(String uri, String value) {
        if (uri.compareTo("baseJc") == 0) {
            // The alignment text is turned into an index through MathTagNames.ALIGNMENT_INDEX; a
            // value missing from that table never reaches the listener.
            Integer jcType = MathTagNames.ALIGNMENT_INDEX.get(value);
            if (jcType != null) {
                listenerRef.get().setBaseJc(jcType.intValue());
            }
            else {
                assert(false);
            }
        }
        else if (uri.compareTo("plcHide") == 0)
            listenerRef.get().setHidden(BooleanParser.parseOnOff(value));
        else if (uri.compareTo("rSpRule") == 0) {
            // Only 0 through 4 are accepted: "3" is forwarded as 3, while "5" or a non-number
            // (parsed to -1) is dropped.
            int n = parseIntOr(value, -1);
            if (n >= 0 && n <= 4)
                listenerRef.get().setRSpRule(n);
            else
                assert(false);
        }
        else if (uri.compareTo("cGpRule") == 0) {
            // cGpRule uses the same 0 to 4 range check as rSpRule.
            int n = parseIntOr(value, -1);
            if (n >= 0 && n <= 4)
                listenerRef.get().setCGpRule(n);
            else
                assert(false);
        }
        else if (uri.compareTo("rSp") == 0) {
            // Any parsed integer except -1 is forwarded, negatives included, because -1 doubles as
            // the parse-failure marker; a literal "-1" is therefore dropped as well.
            int n = parseIntOr(value, -1);
            if (n != -1) 
                listenerRef.get().setRSp(n);
            else
                assert(false);
        }
        else if (uri.compareTo("cSp") == 0) {
            int n = parseIntOr(value, -1);
            if (n != -1) 
                listenerRef.get().setCSp(n);
            else
                assert(false);
        }
        else if (uri.compareTo("cGp") == 0) {
            int n = parseIntOr(value, -1);
            if (n != -1) 
                listenerRef.get().setCGp(n);
            else
                assert(false);
        }
        else {
            assert (false);
        }        
    }
    
    @Override
    public void setColumns(ArrayList<MatrixColumnProperties> cols) {
        // The column list from MathColumnsHandler is passed on as received.
        listenerRef.get().setMatrixColumns(cols);
    }
    
}
