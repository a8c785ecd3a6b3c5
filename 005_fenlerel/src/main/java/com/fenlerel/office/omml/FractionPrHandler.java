/*
 * Parses the fPr element of a fraction, sending ctrlPr to a CtrlPrParser and type to a
 * FractionTypeHandler. Control properties come back through setSpanProperties and are forwarded to
 * the FractionPrTarget. The type handler, by contrast, is given the target itself and calls
 * setFractionType on it without passing through this class.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class FractionPrHandler
    extends MappedElementHandler
    implements CtrlPrParser.Listener {

    public interface FractionPrTarget {

        public void setSpanProperties(SpanProperties props);
        public void setFractionType(int fractionType);

    }

    protected WeakReference<FractionPrTarget> targetRef;
    protected WeakReference<DocxContext> docRef;

    protected CtrlPrParser ctrlPrParser;
    protected FractionTypeHandler typeParser;

    public FractionPrHandler(FractionPrTarget fractionPrTarget,
                             DocxContext doc) {
        super("fPr");

        targetRef = new WeakReference<FractionPrTarget>(fractionPrTarget);
        docRef = new WeakReference<DocxContext>(doc);

        ctrlPrParser = new CtrlPrParser(this, doc);
        typeParser   = new FractionTypeHandler(fractionPrTarget);
    }

    public void parseChild(BaseOoxmlHandler ctx, String qName,
                           Attributes atts)
    {
        String local = localName(qName, ctx.getNamespace(-9));
        // Children other than ctrlPr and type are skipped, and raise an AssertionError only when
        // assertions are enabled.
        if (local.compareTo("ctrlPr") == 0)
            delegateTo(ctrlPrParser, ctx, qName, atts);

        else if (local.compareTo("type") == 0)
            delegateTo(typeParser, ctx, qName, atts);

        else
            assert false;
    }

    @Override
    public void setSpanProperties(SpanProperties props) {
        // Forwards the properties unchanged; the target decides how to store them.
        targetRef.get().setSpanProperties(props);
    }

}
