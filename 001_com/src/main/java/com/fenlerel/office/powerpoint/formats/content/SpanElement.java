/*
 * Handles a span. Its style-name is looked up and pushed onto the shared style stack, and the run
 * style is computed once from that stack. Every character chunk becomes an entry in the shared
 * ListState with that style, and the s, a, page-number, date-time, time and date child handlers
 * write into the same ListState. The stack is popped at the end so enclosing elements see their
 * own style again.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.drawing.ListState;
import com.fenlerel.office.OOXML.drawing.model.text.ListEntry;
import com.fenlerel.office.odf.styles.Style;
import com.fenlerel.office.odf.styles.StyleStack;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class SpanElement extends MappedElementHandler {

    private ListEntry textStyle;
    private Style style;
    private StyleStack styleContext;
    private ListState textBuilder;
    private String _text;

    public SpanElement(ListState text) {
        super("span");
        textBuilder = text;

        HashMap childLoaders = new HashMap<>();
        childLoaders.put("s", new SpaceElement(textBuilder));
        childLoaders.put("a", new TextSpanHandler(textBuilder));
        childLoaders.put("page-number", new PageNumberHandler(textBuilder));
        childLoaders.put("date-time", new DateTimeHandler(textBuilder));
        childLoaders.put("time", new StyleNameHandler("time", textBuilder));
        childLoaders.put("date", new StyleNameHandler("date", textBuilder));
        namespaceHandlers.put(-600, childLoaders);
    }

    @Override
    public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
        super.startElement(uri, attributes, context);

        OdpSlideShowState state = (OdpSlideShowState) context.getState();
        this.styleContext = state.getStyleStack();

        String styleName = getAttribute(attributes, "style-name", -600, context);
        // Without a style-name, textStyle stays null and characters are added with a null run
        // style.
        textStyle = null;
        if (styleName != null) {
            this.style = state.getStyles().getStyle(styleName);
            this.styleContext.push(style);

            textStyle = ListState.parseRunStyle(this.styleContext);
        }
    }

    @Override
    protected void endElement(BaseOoxmlHandler context) {
        // The base handler ends first. Then the pushed style is removed and style is cleared, so a
        // later span on this instance does not pop again.
        super.endElement(context);
        if (style != null) {
            styleContext.pop();
            style = null;
            _text = null;
        }
    }

    @Override
    public void characters(BaseOoxmlHandler context, char[] ch, int start, int length) {
        super.characters(context, ch, start, length);

        // SAX may split one text run into several calls, and each chunk becomes its own entry.
        _text = new String(ch, start, length);
        textBuilder.addEntry(_text, textStyle);
    }
}
