/*
 * Reads the type attribute of a fill element, turns it into a numeric code with
 * ValueParser.lookupFillType and passes that code to the FillListener given at construction. The
 * listener is held through a WeakReference, so this handler does not keep it reachable.
 */
package com.fenlerel.office.word.convert.docx.fill;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.shapes.vml.parsing.ValueParser;

import java.lang.ref.WeakReference;

public class FillHandler extends ElementHandler
{
    public interface FillListener
    {
        public void onFillType(int type);
    }

    protected WeakReference<FillListener> owner;

    public FillHandler(FillListener owner)
    {
        super(-7, "fill");
        assert (owner != null);
        this.owner = new WeakReference<FillListener>(owner);
    }

    @Override
    public void startElement(String name, org.xml.sax.Attributes attrs, BaseOoxmlHandler context)
    {
        super.startElement(name, attrs, context);

        String typeString;
        typeString = getAttribute(attrs, "type", context);
        // A fill element without a type attribute produces no callback at all.
        if (typeString != null)
        {
            int type = ValueParser.lookupFillType(typeString);
            owner.get().onFillType(type);
        }
    }
}
