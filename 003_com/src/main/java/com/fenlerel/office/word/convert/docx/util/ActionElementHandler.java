package com.fenlerel.office.word.convert.docx.util;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import org.xml.sax.Attributes;

/**
 * An empty element that stands for a character or a mark of its own (softHyphen, noBreakHyphen,
 * separator...): the listener acts when the element starts.
 */
public class ActionElementHandler extends ElementHandler
{
    public interface ActionListener
    {
        void onAction();
    }

    protected ActionListener listener;

    public ActionElementHandler(String elementName, ActionListener listener)
    {
        super(elementName);
        this.listener = listener;
    }

    @Override
    public void open(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException
    {
        super.open(qname, attributes, parser);
        if (listener != null)
            listener.onAction();
    }
}
