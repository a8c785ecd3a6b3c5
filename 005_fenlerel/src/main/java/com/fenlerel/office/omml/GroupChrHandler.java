/*
 * Builds a GroupChar math element around a single e argument and hands it to a MathElementSink at
 * the end of the groupChr element. The groupChrPr child is handled by a GroupChrPrHandler that
 * calls back setChar, setTopFlag, setVertJcFlag and setSpanProperties. Each of these stores one
 * entry in mathProps. beginElement resets the argument and properties so the instance can be
 * reused for the next groupChr.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.math.sinks.MathPropertySink;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.math.GroupChar;
import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.math.MathProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class GroupChrHandler
    extends MappedElementHandler
    implements MathPropertySink, GroupChrPrHandler.GroupChrPrTarget {

    protected MathProperties mathProps;
    /**
     * Set by setContainer when the e child finishes; stays null if the element has no e child.
     */
    protected HorizontalMathContainer argContainer;

    protected WeakReference<DocxContext> docRef;
    protected WeakReference<MathElementSink> targetRef;

    protected MathElementHandler argParser;
    protected GroupChrPrHandler groupChrPrParser;

    public GroupChrHandler(MathElementSink mathElementSink,
                        DocxContext doc) {
        super("groupChr");

        docRef = new WeakReference<DocxContext>(doc);
        targetRef = new WeakReference<MathElementSink>(mathElementSink);

        argParser = new MathElementHandler("e", this, doc);
        groupChrPrParser = new GroupChrPrHandler(this, doc);
    }

    @Override
    public void beginElement(String qName, Attributes atts, BaseOoxmlHandler ctx) {
        super.beginElement(qName, atts, ctx);
        mathProps = new MathProperties();
        argContainer = null;
    }

    @Override
    protected void endElement(BaseOoxmlHandler ctx) {
        super.endElement(ctx);
        // The GroupChar receives only the argument; the grouping character, position and alignment
        // reach it through the properties set next.
        GroupChar fun = new GroupChar(argContainer);
        fun.setProperties(mathProps);
        targetRef.get().addElement(fun);
    }

    public void parseChild(BaseOoxmlHandler ctx, String qName, Attributes atts) {
        String local = localName(qName, ctx.getNamespace(-9));
        if (local.compareTo("groupChrPr") == 0)
            delegateTo(groupChrPrParser, ctx, qName, atts);
        else if (local.compareTo("e") == 0)
            delegateTo(argParser, ctx, qName, atts);
        else
            assert false;
    }

    @Override
    public void setContainer(HorizontalMathContainer mathContainer,
                                                String partName) {
        // Only "e" is expected here, since argParser is the sole MathElementHandler this class
        // creates.
        if (partName.compareTo("e") == 0)
            argContainer = mathContainer;
        else
            assert false;
    }

    @Override
    public void setChar(int ch) {
        // The character is stored as its int code, as converted by GroupChrPrHandler from the
        // one-character chr value.
        mathProps.putProperty(MathProperties.CHARACTER,
                              IntProperty.create(ch));
    }

    @Override
    public void setSpanProperties(SpanProperties props) {
        mathProps.putProperty(MathProperties.CONTROL_PROPERTIES,
                              new ContainerProperty(props));
    }

    @Override
    public void setTopFlag(boolean flag) {
        // true when pos is "top", false for "bot" or any other value, as decided in
        // GroupChrPrHandler.
        mathProps.putProperty(MathProperties.POSITION_TOP,
                              BooleanProperty.valueOf(flag));
    }

    @Override
    public void setVertJcFlag(boolean flag) {
        // true for vertJc "top", otherwise false.
        mathProps.putProperty(MathProperties.VERT_JC_TOP,
                              BooleanProperty.valueOf(flag));
    }

}
