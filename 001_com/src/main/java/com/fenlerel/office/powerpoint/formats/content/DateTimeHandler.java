/*
 * Adds a date-time element's text as an entry of the shared ListState. startElement derives run
 * properties from the slide show's current style stack and marks a bullet as pending, and
 * flushText later adds the text with those properties.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.TextElementHandler;
import com.fenlerel.office.OOXML.geometry.ListState;
import com.fenlerel.office.OOXML.geometry.properties.text.PropertyBase;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import org.xml.sax.Attributes;

public class DateTimeHandler extends TextElementHandler {
    private ListState context;
    private PropertyBase attrTarget;
    private String _text;

    public DateTimeHandler(ListState ctx) {
        super("date-time");
        context = ctx;
    }

    @Override
    public void startElement(String name, Attributes attrs,
                             BaseOoxmlHandler context) {
        super.startElement(name, attrs, context);
        OdpSlideShowState t = (OdpSlideShowState) context.getState();
        // Computed once here and kept in a field because flushText receives only the text.
        attrTarget = ListState.parseRunStyle(t.getStyleStack());
        this.context.markBulletPending();
    }
    protected void flushText(String source, BaseOoxmlHandler context) {
        _text = source;
        this.context.addEntry(_text, attrTarget);
    }
}
