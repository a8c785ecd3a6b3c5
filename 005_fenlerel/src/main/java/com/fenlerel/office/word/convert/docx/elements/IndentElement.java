/*
 * Reads the left, right, hanging and firstLine attributes of an ind element, parses each as a
 * measure and hands it to an IndentListener as an IntProperty. A hanging indent is passed on
 * negated. When both hanging and firstLine are present, only hanging is used. If the weakly held
 * listener has already been collected, the element is ignored.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.values.MeasureValue;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class IndentElement extends ElementHandler {
    public interface IndentListener {
        public void setLeftIndent(IntProperty value);

        public void setRightIndent(IntProperty value);

        public void setHangingIndent(IntProperty value);

        public void setFirstLineIndent(IntProperty value);
    }

    protected WeakReference<IndentListener> listenerRef;

    public IndentElement(IndentListener listener) {
        super("ind");

        assert null != listener;
        this.listenerRef = new WeakReference<IndentListener>(listener);
    }

    @Override
    public void startElement(String name, Attributes attributes, BaseOoxmlHandler context) {
        super.startElement(name, attributes, context);

        IndentListener listener = listenerRef.get();
        if (null != listener) {
            // Attribute names are looked up fully qualified, as the main namespace prefix followed
            // by the local name, rather than through getAttributeValue.
            String prefix = context.getNamespace(-1).getPrefix();

            // One parser is reused for all four attributes, each parsed right before its value is
            // read.
            MeasureValue numberParser = new MeasureValue();

            String attrValue = attributes.getValue(prefix + "left");
            if (null != attrValue) {
                numberParser.parse(attrValue);
                listener.setLeftIndent(IntProperty.create((Integer) numberParser.getValue()));
            }

            attrValue = attributes.getValue(prefix + "right");
            if (null != attrValue) {
                numberParser.parse(attrValue);
                listener.setRightIndent(IntProperty.create((Integer) numberParser.getValue()));
            }

            attrValue = attributes.getValue(prefix + "hanging");
            if (null != attrValue) {
                numberParser.parse(attrValue);
                // The value is negated before it is passed on, so hanging="360" reaches
                // setHangingIndent as -360. firstLine is consulted only in the else branch, when
                // hanging is absent.
                listener.setHangingIndent(IntProperty.create(-((Integer) numberParser.getValue()).intValue()));
            } else {
                attrValue = attributes.getValue(prefix + "firstLine");
                if (null != attrValue) {
                    numberParser.parse(attrValue);
                    listener.setFirstLineIndent(IntProperty.create((Integer) numberParser.getValue()));
                }
            }
        }
    }
}
