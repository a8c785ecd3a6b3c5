/*
 * Reads the eqArrPr properties element and pushes each recognised setting to an EqArrPrTarget.
 * parseChild routes each child element by local name to its own ValueParser or to the
 * CtrlPrParser. The value parsers call back onValue with their tag name and val attribute, and
 * onValue converts the text and calls the matching target setter. Control properties take a
 * separate route through setSpanProperties, which forwards them unchanged. Values that are
 * missing, unknown or out of range are dropped and trip an assertion instead of reaching the
 * target.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.math.BoolParser;
import com.fenlerel.office.math.MathCharTable;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class EqArrPrHandler
    extends MappedElementHandler
    implements ValueParser.Listener, CtrlPrParser.Listener {

    public interface EqArrPrTarget {

        public void setSpanProperties(SpanProperties props);
        public void setMaxDist(boolean f);
        public void setObjDist(boolean f);
        public void setBaseJc(int alignment);
        public void setRSp(int f);
        public void setRSpRule(int f);

    }

    /**
     * The target and context are held only weakly, so this handler does not keep them reachable on
     * its own.
     */
    protected WeakReference<EqArrPrTarget> targetRef;
    protected WeakReference<DocxContext> docRef;

    protected ValueParser baseJcParser;
    protected ValueParser maxDistParser;
    protected ValueParser objDistParser;
    protected ValueParser rSpRuleParser;
    protected ValueParser rSpParser;
    protected CtrlPrParser ctrlPrParser;

    public EqArrPrHandler(EqArrPrTarget eqArrPrTarget, DocxContext doc) {
        super("eqArrPr");

        targetRef = new WeakReference<EqArrPrTarget>(eqArrPrTarget);
        docRef = new WeakReference<DocxContext>(doc);

        // Each parser is built with the tag name that onValue later switches on, so these names
        // must match the strings tested there.
        baseJcParser   = new ValueParser("baseJc", -9, "val", this);
        maxDistParser  = new ValueParser("maxDist", -9, "val", this);
        objDistParser  = new ValueParser("objDist", -9, "val", this);
        rSpRuleParser  = new ValueParser("rSpRule", -9, "val", this);
        rSpParser      = new ValueParser("rSp", -9, "val", this);
        ctrlPrParser   = new CtrlPrParser(this, doc);
    }

    public void parseChild(BaseOoxmlHandler ctx, String qName,
                           Attributes atts)
    {
        String local = localName(qName, ctx.getNamespace(-9));
        if (local.compareTo("ctrlPr") == 0)
            delegateTo(ctrlPrParser, ctx, qName, atts);
        else if (local.compareTo("baseJc") == 0)
            delegateTo(baseJcParser, ctx, qName, atts);
        else if (local.compareTo("maxDist") == 0)
            delegateTo(maxDistParser, ctx, qName, atts);
        else if (local.compareTo("objDist") == 0)
            delegateTo(objDistParser, ctx, qName, atts);
        else if (local.compareTo("rSpRule") == 0)
            delegateTo(rSpRuleParser, ctx, qName, atts);
        else if (local.compareTo("rSp") == 0)
            delegateTo(rSpParser, ctx, qName, atts);
        else
            assert false;
    }

    @Override
    public void onValue(String tagName, String value) {
        if (value == null) {
            assert false;
            return;
        }

        if (tagName.compareTo("baseJc") == 0) {
            Integer ialign = MathCharTable.baseJcValues.get(value);
            if (ialign != null)
                targetRef.get().setBaseJc(ialign);
            else
                assert false;
        }

        else if (tagName.compareTo("maxDist") == 0) {
            targetRef.get().setMaxDist(BoolParser.parse(value));
        }

        else if (tagName.compareTo("objDist") == 0) {
            targetRef.get().setObjDist(BoolParser.parse(value));
        }

        else if (tagName.compareTo("rSp") == 0) {
            // Any integer is accepted except -1, which is also the failure value of parseIntOr.
            // "12" reaches setRSp as 12, while "abc" and a literal "-1" are both dropped.
            int intVal = parseIntOr(value, -1);
            if (intVal != -1)
                targetRef.get().setRSp(intVal);
            else
                assert false;
        }

        else if (tagName.compareTo("rSpRule") == 0) {
            int intVal = parseIntOr(value, -1);
            // Only 0 to 4 are forwarded. "5" parses but is rejected, as is unparsable text, which
            // comes back as -1.
            if (intVal >= 0 && intVal <= 4)
                targetRef.get().setRSpRule(intVal);
            else
                assert false;
        }

        else {
            assert false;
        }
    }

    @Override
    public void setSpanProperties(SpanProperties props) {
        targetRef.get().setSpanProperties(props);
    }

    /**
     * Returns defaultVal when Integer.valueOf throws, for example on "abc" or "1.5". With
     * assertions enabled, the assert false throws AssertionError first, so the default is only
     * returned when assertions are off.
     */
    private int parseIntOr(String s, int defaultVal) {
        int intVal;
        try {
            intVal = Integer.valueOf(s).intValue();
        }
        catch (Exception ex) {
            if (DebugFlags.DEBUG)
                ex.printStackTrace();
            assert false;
            intVal = defaultVal;
        }
        return intVal;
    }

}
