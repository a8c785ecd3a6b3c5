/*
 * Builds a Fraction math element from an f element and hands it to a MathElementSink when the
 * element closes. beginElement starts a fresh MathProperties and clears both parts. parseChild
 * sends num and den to MathElementHandlers that report back through setContainer, and sends fPr to
 * a FractionPrHandler. The fraction type arrives through setFractionType and control properties
 * through setSpanProperties, and both are written into mathProps. endElement then combines the two
 * parts and the properties into one Fraction.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.math.sinks.MathPropertySink;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.math.Fraction;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class FractionHandler
    extends MappedElementHandler
    implements MathPropertySink, FractionPrHandler.FractionPrTarget {

    /**
     * Filled by setContainer while children are parsed. A part absent from the markup stays null
     * and is passed to the Fraction as null.
     */
    protected HorizontalMathContainer numerator;
    protected HorizontalMathContainer denominator;
    protected MathProperties mathProps;

    protected WeakReference<DocxContext> docRef;
    protected WeakReference<MathElementSink> targetRef;
    protected MathElementHandler denParser;
    protected MathElementHandler numParser;
    protected FractionPrHandler fPrParser;

    public FractionHandler(MathElementSink mathElementSink,
                           DocxContext doc)
    {
        super("f");

        docRef = new WeakReference<DocxContext>(doc);
        targetRef = new WeakReference<MathElementSink>(mathElementSink);

        denParser = new MathElementHandler("den", this, doc);
        numParser = new MathElementHandler("num", this, doc);
        fPrParser = new FractionPrHandler(this, doc);
    }

    @Override
    public void beginElement(String qName, Attributes atts, BaseOoxmlHandler ctx) {
        // Resetting here keeps parts and properties from an earlier f element handled by this same
        // instance out of the next fraction.
        super.beginElement(qName, atts, ctx);
        mathProps = new MathProperties();
        numerator = null;
        denominator = null;
    }

    @Override
    protected void endElement(BaseOoxmlHandler ctx) {
        // The Fraction is built only at the end, so num, den and fPr can appear in any order
        // before it.
        super.endElement(ctx);
        Fraction fraction = new Fraction(numerator, denominator);
        fraction.setProperties(mathProps);
        targetRef.get().addElement(fraction);
    }

    public void parseChild(BaseOoxmlHandler ctx, String qName,
                           Attributes atts)
    {
        String local = localName(qName, ctx.getNamespace(-9));

        if (local.compareTo("fPr") == 0)
            delegateTo(fPrParser, ctx, qName, atts);

        else if (local.compareTo("num") == 0)
            delegateTo(numParser, ctx, qName, atts);

        else if (local.compareTo("den") == 0)
            delegateTo(denParser, ctx, qName, atts);

        else
            assert false;
    }

    @Override
    public void setContainer(HorizontalMathContainer mathContainer,
                             String partName) {
        // partName is the name each MathElementHandler was constructed with, "num" or "den" here.
        if (partName.compareTo("den") == 0)
            denominator = mathContainer;
        else if (partName.compareTo("num") == 0)
            numerator = mathContainer;
        else
            assert false;
    }

    @Override
    public void setFractionType(int type) {
        // Called from the FractionTypeHandler inside fPr, which holds this object directly as its
        // target.
        mathProps.putProperty(MathProperties.FRACTION_TYPE,
                              IntProperty.create(type));
    }

    @Override
    public void setSpanProperties(SpanProperties props) {
        mathProps.putProperty(MathProperties.CONTROL_PROPERTIES,
                              new ContainerProperty(props));
    }

}
