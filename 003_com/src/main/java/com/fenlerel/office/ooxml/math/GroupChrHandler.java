/*
 * Parses a groupChrPr element. Its ctrlPr child goes to a control-properties handler whose span
 * properties are passed straight through. Its chr, pos and vertJc children go to attribute
 * handlers that read "val". setAttribute branches on the same names those three AttrHandlers are
 * built with, decodes each value and forwards it to a listener. The listener is held only through
 * a weak reference.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class GroupChrHandler extends ElementHandler implements AttrHandler.AttrSink, ControlPropertiesHandler.ControlListener
{
    public interface GroupChrListener
    {
        public void applySpanProperties(SpanProperties spanProperties);
        public void setChar(int chr);
        public void setTopPos(boolean top);
        public void setVertJc(boolean top);
    }

    protected ControlPropertiesHandler ctrlPrHandler;

    protected AttrHandler chrHandler, topHandler, vertJcHandler;

    /**
     * get() returns null once the listener has been collected, and every forwarding call here
     * would then throw NullPointerException.
     */
    protected WeakReference<GroupChrListener> listenerRef;
    protected WeakReference<DocxWriterContext> contextRef;

    public GroupChrHandler(GroupChrListener listener, DocxWriterContext _context)
    {
        super("groupChrPr");
        listenerRef = new WeakReference<GroupChrListener>(listener);
        contextRef = new WeakReference<DocxWriterContext>(_context);

        // The child handlers are built once and reused for every matching child element.
        ctrlPrHandler = new ControlPropertiesHandler(this, _context);
        chrHandler = new AttrHandler("chr", -9, "val", this);
        topHandler = new AttrHandler("top", -9, "val", this);
        vertJcHandler = new AttrHandler("vertJc", -9, "val", this);
    }

    @Override
    public void handleChild(
            BaseOoxmlHandler from,
            String fullName, Attributes attributes) throws OOXMLException
    {
        // Child names are compared after stripping the prefix of the namespace looked up by the
        // same id the attribute handlers use.
        String localName = getLocalName(fullName,
                from.findNamespaceById(-9));

        // An unknown child trips the assert only when assertions are enabled. Otherwise it is
        // silently ignored.
        if (localName.compareTo("ctrlPr") == 0)
        {
            handleChild(ctrlPrHandler, from, fullName, attributes);
        }
        else if (localName.compareTo("chr") == 0)
        {
            handleChild(chrHandler, from, fullName, attributes);
        }
        else if (localName.compareTo("pos") == 0)
        {
            // The pos element is routed to the handler built under the name "top", so its value
            // arrives in the "top" branch of setAttribute.
            handleChild(topHandler, from, fullName, attributes);
        }
        else if (localName.compareTo("vertJc") == 0)
        {
            handleChild(vertJcHandler, from, fullName, attributes);
        }
        else
        {
            assert(false);
        }
    }

    @Override
    public void applySpanProperties(SpanProperties properties)
    {
        listenerRef.get().applySpanProperties(properties);
    }

    @Override
    public void setAttribute(String localName, String value)
    {
        if (localName.compareTo("chr") == 0)
        {
            // Only a one-character value is accepted, and it is passed as its UTF-16 code unit;
            // "∑", for example, gives 0x2211. A character outside the BMP has length 2 and is
            // rejected, and null or empty values are ignored.
            if ((value != null) && (value.length() == 1))
            {
                char chr = value.toCharArray()[0];
                listenerRef.get().setChar(chr);
            }
            else
            {
                assert(false);
            }
        }
        else if (localName.compareTo("top") == 0)
        {
            // Matching trims the value and ignores case, so " TOP " selects top. Unlike the chr
            // branch, a null value throws NullPointerException here.
            if (value.toLowerCase().trim().compareTo("top") == 0)
            {
                listenerRef.get().setTopPos(true);
            }
            else if (value.toLowerCase().trim().compareTo("bot") == 0)
            {
                listenerRef.get().setTopPos(false);
            }
            else
            {
                // An unrecognised value falls back to bottom (false) before the assert.
                listenerRef.get().setTopPos(false);

                assert(false);
            }
        }
        else if (localName.compareTo("vertJc") == 0)
        {
            // Decoded exactly like pos: "top" gives true, and "bot" or anything else gives false.
            if (value.toLowerCase().trim().compareTo("top") == 0)
            {
                listenerRef.get().setVertJc(true);
            }
            else if (value.toLowerCase().trim().compareTo("bot") == 0)
            {
                listenerRef.get().setVertJc(false);
            }
            else
            {
                listenerRef.get().setVertJc(false);

                assert(false);
            }
        }
        else
        {
            assert(false);
        }
    }
}
