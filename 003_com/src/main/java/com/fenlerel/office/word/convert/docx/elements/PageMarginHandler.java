/*
 * Turns the seven margin attributes of a pgMar element into int values and passes each one to a
 * PageMarginListener. Each attribute is looked up by its prefixed name and parsed with
 * IntegerProperty. The setters are called in a fixed order: top, right, bottom, left, header,
 * footer, gutter. An attribute that is absent produces no call, so the listener keeps whatever
 * margin it already had for that side.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.properties.IntegerProperty;

import org.xml.sax.Attributes;

public class PageMarginHandler extends ElementHandler
{
    public interface PageMarginListener
    {
        public void setTopMargin(int measure);
        public void setRightMargin(int measure);
        public void setBottomMargin(int measure);
        public void setLeftMargin(int measure);
        public void setHeaderMargin(int measure);
        public void setFooterMargin(int measure);
        public void setGutterMargin(int measure);
    }

    protected PageMarginListener marginListener;

    /**
     * There is no null check on the listener, so a listener is required whenever the element
     * carries any of the seven attributes.
     */
    public PageMarginHandler(PageMarginListener marginListener)
    {
        super("pgMar");
        this.marginListener = marginListener;
    }

    @Override
    public void startElement(String uri, Attributes attrs, BaseOoxmlHandler parser)
        throws OOXMLException
    {
        super.startElement(uri, attrs, parser);

        // Attributes are looked up by qualified name: the prefix returned here is joined directly
        // to each local name, rather than matched by namespace URI and local name.
        String wPrefix = parser.findNamespaceById(-1).getPrefix();

        // One IntegerProperty is reused for all seven attributes. Each value is read right after its
        // parseString, before the next call overwrites it.
        IntegerProperty helper = new IntegerProperty();

        // top
        String topStr = attrs.getValue(wPrefix + "top");
        // Every block below follows this pattern: parse only when the attribute is present, then
        // call the setter at once, before the shared helper is overwritten.
        if (topStr != null)
        {
            helper.parseString(topStr);
            marginListener.setTopMargin(helper.getValue());
        }

        // right
        String rightStr = attrs.getValue(wPrefix + "right");
        if (rightStr != null)
        {
            helper.parseString(rightStr);
            marginListener.setRightMargin(helper.getValue());
        }

        // bottom
        String bottomStr = attrs.getValue(wPrefix + "bottom");
        if (bottomStr != null)
        {
            helper.parseString(bottomStr);
            marginListener.setBottomMargin(helper.getValue());
        }

        // left
        String leftStr = attrs.getValue(wPrefix + "left");
        if (leftStr != null)
        {
            helper.parseString(leftStr);
            marginListener.setLeftMargin(helper.getValue());
        }

        // header
        String headerStr = attrs.getValue(wPrefix + "header");
        if (headerStr != null)
        {
            helper.parseString(headerStr);
            marginListener.setHeaderMargin(helper.getValue());
        }

        // footer
        String footerStr = attrs.getValue(wPrefix + "footer");
        if (footerStr != null)
        {
            helper.parseString(footerStr);
            marginListener.setFooterMargin(helper.getValue());
        }

        // gutter
        String gutterStr = attrs.getValue(wPrefix + "gutter");
        if (gutterStr != null)
        {
            helper.parseString(gutterStr);
            marginListener.setGutterMargin(helper.getValue());
        }
    }
}
