package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * Leaf handler for the anchorlock element. It reads no attributes; its only effect is to notify
 * the listener each time the element starts.
 */
public class AnchorLockHandler extends ElementHandler
{
    
    public static interface AnchorLockListener
    {
        void onAnchorLocked();
    }

    /**
     * Weak reference to the anchor lock listener. Avoid circular references.
     */
    protected WeakReference<AnchorLockListener> listener;

    /**
     * Creates a new AnchorLockHandler instance.
     * @param listener The anchor lock listener. It must not be null.
     */
    public AnchorLockHandler(AnchorLockListener listener)
    {
        super(-6, "anchorlock");
        assert listener != null;
        this.listener = new WeakReference<AnchorLockListener>(listener);
    }

    /**
     * Element handler method override. 
     */
    @Override
    public void startElement(
            String elName, 
            Attributes attributes,
            BaseOoxmlHandler parser) throws OOXMLException
    {
        super.startElement(elName, attributes, parser);
        // The listener is held weakly, so its owner must keep it strongly reachable for the whole
        // parse, or get() returns null here.
        listener.get().onAnchorLocked();
    }
}
