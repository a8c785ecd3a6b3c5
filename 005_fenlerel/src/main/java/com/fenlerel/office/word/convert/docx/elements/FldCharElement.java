/*
 * Turns the fldCharType attribute of a fldChar element into field begin, separate and end calls on
 * the DocxContext, and passes over every child element unread.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.DocxContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class FldCharElement extends MappedElementHandler {
    protected WeakReference<DocxContext> contextRef;

    public FldCharElement(DocxContext context) {
        super("fldChar");

        assert null != context;
        this.contextRef = new WeakReference<DocxContext>(context);
    }

    public void handleChild(BaseOoxmlHandler context,
                                   String namespace,
                                   Attributes attributes) {
        // Every child and its subtree is skipped.
        context.skipElement();
    }

    @Override
    public void startElement(String name, Attributes attributes, BaseOoxmlHandler context) {
        super.startElement(name, attributes, context);

        // An absent attribute triggers no call. Any value other than begin, end or separate throws
        // OOXMLException and stops the parse. Matching is case-sensitive, because compareTo
        // compares exact characters, so "Begin" is rejected.
        String attrVal = getAttributeValue(attributes, "fldCharType", context);
        if (null != attrVal) {
            if (attrVal.compareTo("begin") == 0) {
                contextRef.get().beginField();
            } else if (attrVal.compareTo("end") == 0) {
                contextRef.get().endField();
            } else if (attrVal.compareTo("separate") == 0) {
                contextRef.get().separateField();
            } else {
                throw new OOXMLException();
            }
        }
    }
}
