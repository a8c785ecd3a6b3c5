/*
 * Builds a Lim math element from either a limUpp or a limLow element, chosen by the isUpper flag
 * given to the constructor, and passes it to a MathElementSink when the element ends. The e child
 * becomes the base and the lim child the limit, each collected through a MathElementHandler that
 * calls setContainer. Control properties from the properties child arrive through
 * setSpanProperties. beginElement clears these parts for each new element.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.math.sinks.MathPropertySink;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.math.Lim;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class LimitHandler
    extends MappedElementHandler
    implements MathPropertySink, CtrlPrParser.Listener {

    protected MathProperties mathProps;
    protected HorizontalMathContainer argContainer;
    protected HorizontalMathContainer limContainer;
    /**
     * Fixed for the life of the handler: it selects the element name, the properties element name
     * and the kind of Lim built.
     */
    protected boolean isUpper;

    protected WeakReference<DocxContext> docRef;
    protected WeakReference<MathElementSink> targetRef;

    protected MathElementHandler argParser;
    protected MathElementHandler limParser;
    protected PropsParser limPrParser;

    public LimitHandler(MathElementSink mathElementSink,
                                        DocxContext doc, boolean isUpper) {
        // An upper-limit handler matches limUpp, otherwise limLow.
        super(isUpper ? "limUpp" : "limLow");

        this.isUpper = isUpper;

        docRef = new WeakReference<DocxContext>(doc);
        targetRef = new WeakReference<MathElementSink>(mathElementSink);

        argParser = new MathElementHandler("e", this, doc);
        limParser = new MathElementHandler("lim", this, doc);

        // The PropsParser is named after the matching properties element, for example limUppPr
        // when isUpper is true.
        limPrParser = new PropsParser(isUpper ? "limUppPr" : "limLowPr",
                                                this, doc);
    }

    @Override
    public void beginElement(String qName, Attributes atts, BaseOoxmlHandler ctx) {
        super.beginElement(qName, atts, ctx);
        mathProps = new MathProperties();
        argContainer = null;
        limContainer = null;
    }

    @Override
    protected void endElement(BaseOoxmlHandler ctx) {
        super.endElement(ctx);
        // A missing e or lim child leaves null in the corresponding constructor argument.
        Lim lim = new Lim(isUpper, argContainer, limContainer);
        // apply properties
        lim.setProperties(mathProps);
        targetRef.get().addElement(lim);
    }

    public void parseChild(BaseOoxmlHandler ctx, String qName, Attributes atts) {
        String local = localName(qName, ctx.getNamespace(-9));
        // Either properties name is delegated to the one limPrParser, whichever kind this handler
        // was built for.
        if (local.compareTo("limLowPr") == 0
        ||  local.compareTo("limUppPr") == 0)
            delegateTo(limPrParser, ctx, qName, atts);
        else if (local.compareTo("e") == 0)
            delegateTo(argParser, ctx, qName, atts);
        else if (local.compareTo("lim") == 0)
            delegateTo(limParser, ctx, qName, atts);
        else
            assert false;
    }

    @Override
    public void setSpanProperties(SpanProperties props) {
        mathProps.putProperty(MathProperties.CONTROL_PROPERTIES,
                              new ContainerProperty(props));
    }

    @Override
    public void setContainer(HorizontalMathContainer mathContainer,
                                                String partName) {
        // "e" and "lim" are the names argParser and limParser were built with.
        if (partName.compareTo("e") == 0)
            argContainer = mathContainer;
        else if (partName.compareTo("lim") == 0)
            limContainer = mathContainer;
        else
            assert false;
    }

}
