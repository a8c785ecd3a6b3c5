/*
 * Turns the attributes of a spacing element into calls on a SpacingListener. The before, after and
 * line attributes are parsed as integers and passed on as IntProperty values, and lineRule is
 * mapped to a small code. The listener is held weakly; if it has been collected, the element is
 * still started but nothing is reported.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class SpacingHandler extends ElementHandler
{
    public static interface SpacingListener
    {
        void setSpacingBefore(IntProperty value);
        void setSpacingAfter(IntProperty value);
        void setLineSpacing(IntProperty value);
        void setLineRule(IntProperty value);
    }

    protected WeakReference<SpacingListener> lref;

    public SpacingHandler(SpacingListener listener)
    {
        super("spacing");
        lref = new WeakReference<SpacingListener>(listener);
    }

    @Override
    public void startElement(String tagName, Attributes attrs, BaseOoxmlHandler handler) throws OOXMLException
    {
        super.startElement(tagName, attrs, handler);

        SpacingListener listener = lref.get();

        if (listener != null)
        {
            // Attribute names are built as the prefix of namespace -1 followed by the local name,
            // so only attributes written with that exact prefix are found.
            String uri = handler.findNamespaceById(-1).getPrefix();

            // One IntegerProperty is reused for before and after, and each is parsed just before
            // it is reported; a missing attribute produces no call for it.
            IntegerProperty ip = new IntegerProperty();
            String v;
            v = attrs.getValue(uri + "before");
            if (v != null)
            {
                ip.parseString(v);
                listener.setSpacingBefore(IntProperty.valueOf(ip.getValue().intValue()));
            }

            v = attrs.getValue(uri + "after");
            if (v != null)
            {
                ip.parseString(v);
                listener.setSpacingAfter(IntProperty.valueOf(ip.getValue().intValue()));
            }

            // The line attribute gets a fresh IntegerProperty rather than reusing the one from
            // before and after.
            ip = new IntegerProperty();
            v = attrs.getValue(uri + "line");
            if (v != null)
            {
                ip.parseString(v);
                listener.setLineSpacing(IntProperty.valueOf(ip.getValue().intValue()));

                // lineRule is read only when line is present, so a lineRule without line is
                // ignored.
                String rule = attrs.getValue(uri + "lineRule");
                if (rule != null)
                {
                    // auto and any unrecognised rule give 0, atLeast gives 1 and exact gives 2;
                    // for example, lineRule="exact" reports IntProperty 2.
                    listener.setLineRule(rule.compareTo("auto") == 0 ? IntProperty.valueOf(0) :
                        rule.compareTo("exact") == 0 ? IntProperty.valueOf(2) :
                        rule.compareTo("atLeast") == 0 ? IntProperty.valueOf(1) : IntProperty.valueOf(0));
                }
            }
        }
    }
}
