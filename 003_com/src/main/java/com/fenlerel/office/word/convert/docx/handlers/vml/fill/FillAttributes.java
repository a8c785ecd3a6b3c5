package com.fenlerel.office.word.convert.docx.handlers.vml.fill;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Parses the Office extension fill element (o:fill) nested in a VML fill. Its type attribute
 * overrides the fill type of the enclosing fill, which hears of it through setType.
 */
public class FillAttributes extends ElementHandler
{
    /**
     * Receives the fill type read from the extension element.
     */
    public static interface FillAttributeListener
    {
        void setType(int type);
    }

    protected WeakReference<FillAttributeListener> listener;

    public FillAttributes(FillAttributeListener listener)
    {
        super(-7, "fill");
        assert listener != null;
        this.listener = new WeakReference<FillAttributeListener>(listener);
    }

    @Override
    public void startElement(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
    {
        super.startElement(qname, attributes, parser);
        String typeStr = getAttribute(attributes, "type", parser);
        if (typeStr != null)
        {
            Integer type = ValueParser.lookupFillType(typeStr);
            if (type != null)
                listener.get().setType(type);
        }
    }
}
