/*
 * Turns a func element into a Function math element made of a name part and an argument part, then
 * passes it to a MathElementSink when the element ends. parseChild routes fName and e to
 * MathElementHandlers, which return their containers through setContainer. It routes funcPr to a
 * PropsParser whose control properties come back through setSpanProperties. beginElement clears
 * the state that endElement later assembles, so each func element starts empty.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.math.sinks.MathPropertySink;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.math.Function;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Handles m:func elements (functions)
 */
public class FunctionHandler
    extends MappedElementHandler
    implements MathPropertySink, CtrlPrParser.Listener {

    protected MathProperties mathProps;
    protected HorizontalMathContainer argContainer;
    protected HorizontalMathContainer funcNameContainer;

    protected WeakReference<DocxContext> docRef;
    protected WeakReference<MathElementSink> targetRef;

    protected MathElementHandler nameParser;
    protected MathElementHandler argParser;
    protected PropsParser funcPrParser;

    public FunctionHandler(MathElementSink mathElementSink, DocxContext doc) {
        super("func");

        docRef = new WeakReference<DocxContext>(doc);
        targetRef = new WeakReference<MathElementSink>(mathElementSink);

        nameParser = new MathElementHandler("fName", this, doc);
        argParser = new MathElementHandler("e", this, doc);
        funcPrParser = new PropsParser("funcPr", this, doc);
    }

    @Override
    public void beginElement(String qName, Attributes atts, BaseOoxmlHandler ctx) {
        super.beginElement(qName, atts, ctx);
        mathProps = new MathProperties();
        // Both parts are nulled, so a func lacking fName or e yields a Function with null in that
        // slot rather than a part left over from an earlier element.
        funcNameContainer = null;
        argContainer = null;
    }

    @Override
    protected void endElement(BaseOoxmlHandler ctx) {
        super.endElement(ctx);
        // Built after super.endElement, once every child has reported, so the order of fName and e
        // in the markup does not matter.
        Function fun = new Function(funcNameContainer, argContainer);
        fun.setProperties(mathProps);
        targetRef.get().addElement(fun);
    }

    public void parseChild(BaseOoxmlHandler ctx, String qName, Attributes atts) {
        String local = localName(qName, ctx.getNamespace(-9));
        if (local.compareTo("funcPr") == 0)
            delegateTo(funcPrParser, ctx, qName, atts);
        else if (local.compareTo("fName") == 0)
            delegateTo(nameParser, ctx, qName, atts);
        else if (local.compareTo("e") == 0)
            delegateTo(argParser, ctx, qName, atts);
        else
            assert false;
    }

    @Override
    public void setContainer(HorizontalMathContainer mathContainer,
                                                String partName) {
        // partName is the name given to each MathElementHandler: "fName" for the name, "e" for the
        // argument.
        if (partName.compareTo("fName") == 0)
            funcNameContainer = mathContainer;
        else if (partName.compareTo("e") == 0)
            argContainer = mathContainer;
        else
            assert false;
    }

    @Override
    public void setSpanProperties(SpanProperties props) {
        // Control properties are stored under CONTROL_PROPERTIES in mathProps and applied to the
        // Function in endElement.
        mathProps.putProperty(MathProperties.CONTROL_PROPERTIES,
                              new ContainerProperty(props));
    }

}
