/*
 * A BodyHandler that calls a supplied Callback around its children. beforeChildren runs before the
 * base start processing, and afterChildren runs before the base end processing.
 */
package com.fenlerel.office.word.convert.odt.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;

import org.xml.sax.Attributes;

public class CallbackElementHandler extends BodyHandler
{
    /**
     * Set once in the constructor and called with no null check on every start and end, so it must
     * not be null.
     */
    protected Callback callback;
    
    public interface Callback
    {
        void beforeChildren();
        void afterChildren();
    }
    
    public CallbackElementHandler(String name, Callback 
            callback)
    {
        super(name);
        this.callback = callback;
    }
    
    @Override
    public void startElement(String uri, Attributes atts, BaseOoxmlHandler context)
    {
        callback.beforeChildren();
        super.startElement(uri, atts, context);
    }

    @Override
    protected void endElement(BaseOoxmlHandler context)
    {
        // afterChildren runs before super.endElement, so it still sees the writer state the
        // children left behind.
        callback.afterChildren();
        super.endElement(context);
    }    
}
