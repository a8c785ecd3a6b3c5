/*
 * Handles a text element that names a style. Its start pushes the named style onto the slide
 * show's shared style stack and derives run properties from the whole stack, and its text is added
 * to the ListState with those properties. Its end pops the style again, keeping the stack balanced
 * for enclosing elements.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.TextElementHandler;
import com.fenlerel.office.OOXML.geometry.ListState;
import com.fenlerel.office.OOXML.geometry.properties.text.PropertyBase;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import org.xml.sax.Attributes;

public class StyleNameHandler extends TextElementHandler {
    private Style styleRef;
    private PropertyBase attrTarget;
    private StyleStack activeStyle;
    private ListState context;

    public StyleNameHandler(String tag, ListState ctx) {
        super(tag);
        context = ctx;
    }

    @Override
    public void startElement(String name, Attributes attrs,
                             BaseOoxmlHandler context) {
        super.startElement(name, attrs, context);
        OdpSlideShowState t = (OdpSlideShowState) context.getState();
        activeStyle = t.getStyleStack();
        String styleName = getAttribute(attrs, "style-name", -600, context);
        if (styleName != null) {
            styleRef = t.getStyles().findStyle(styleName);
            // Only a style that was found is pushed, and a non-null styleRef records that
            // endElement owes a pop.
            if (styleRef != null) {
                activeStyle.push(styleRef);
            }
        }
        // Computed even when nothing was pushed, so the text then takes the enclosing styles.
        attrTarget = ListState.parseRunStyle(activeStyle);
    }


    @Override
    protected void endElement(BaseOoxmlHandler context) {
        super.endElement(context);
        if (styleRef != null) {
            activeStyle.pop();
            styleRef = null;
        }
    }

    protected void flushText(String source, BaseOoxmlHandler context) {
        // pass the text to context
        this.context.addEntry(source, attrTarget);
    }
}
