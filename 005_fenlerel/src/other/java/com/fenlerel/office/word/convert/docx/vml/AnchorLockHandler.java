/*
 * Tells its listener that an anchorlock element in namespace id -6 was found, as soon as the
 * element opens. No attribute values are read here.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.ParseContext;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class AnchorLockHandler extends ElementHandler
{
    protected WeakReference<AnchorLockListener> listener;

    public AnchorLockHandler(AnchorLockListener listener)
    {
        super(-6, "anchorlock");
        assert(listener != null);
        this.listener = new WeakReference(listener);
    }

    @Override
    public void startElement(String elementName, Attributes attributes, ParseContext ctx)
    {
        super.startElement(elementName, attributes, ctx);

        // The listener must still be reachable at this point, because get() is not checked.
        listener.get().onAnchorLock();
    }

    public interface AnchorLockListener
    {
        public void onAnchorLock();
    }
}
