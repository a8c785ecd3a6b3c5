/*
 * Collects the h children of a handles element and reports them together as one ArrayProperty when
 * the element closes. A single HandleHandler is reused for every child. Its callback appends to
 * the list that startElement recreates, so each handles element starts empty. If no handles were
 * parsed, nothing is reported.
 */
package com.fenlerel.office.word.convert.docx.vml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.HandleElement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class HandlesHandler extends MappedElementHandler implements HandleHandler.HandleListener
{
    protected WeakReference<HandlesListener> listener;
    protected HandleHandler handleHandler;

    protected ArrayList<HandleElement> handles;

    public HandlesHandler(HandlesListener listener)
    {
        super(-5, "handles");
        assert(listener != null);
        this.listener = new WeakReference<HandlesListener>(listener);

        handleHandler = new HandleHandler(this);
    }

    @Override
    protected void endElement(BaseOoxmlHandler ctx)
    {
        super.endElement(ctx);

        // The listener only hears about non-empty handle lists.
        if(handles.size() > 0)
        {
            listener.get().onHandlesParsed(new ArrayProperty<HandleElement>(handles));
        }
    }

    @Override
    public void startElement(String elementName, Attributes attributes, BaseOoxmlHandler ctx)
    {
        super.startElement(elementName, attributes, ctx);

        // A fresh list for each element keeps handles from an earlier element out of this one. It
        // must exist before the first child callback arrives.
        handles = new ArrayList<HandleElement>();
    }

    public void handleChild(BaseOoxmlHandler ctx, String elementName, Attributes attributes)
    {
        // Only children with local name "h" in namespace id -5 go to the shared HandleHandler;
        // every other child is skipped.
        String currentNSUri = getLocalName(elementName, ctx.getNamespacePrefix(-5));

        if(currentNSUri.compareTo("h") == 0)
        {
            startChild(handleHandler, ctx, elementName, attributes);
        }
        else
        {
            ctx.skipElement();
        }
    }

    @Override
    public void onHandleParsed(HandleElement handleElement)
    {
        // A null handle is dropped instead of being stored.
        if(handleElement != null)
            handles.add(handleElement);
    }

    public static interface HandlesListener
    {
        public void onHandlesParsed(ArrayProperty<HandleElement> handles);
    }
}
