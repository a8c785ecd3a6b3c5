/*
 * Turns a space element into text entries. The count attribute "c" (default 1) gives the number of
 * spaces. These are prefixed to any text passed to appendText, or added alone at the end if no
 * text came, all in the run style on the style stack at start.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.TextElement;
import com.fenlerel.office.OOXML.drawing.ListState;
import com.fenlerel.office.OOXML.drawing.model.text.ListEntry;
import com.fenlerel.office.powerpoint.formats.odp.OdpSlideShowState;

import java.util.Arrays;

import org.xml.sax.Attributes;

public class SpaceElement extends TextElement {

    private int spaceCount = 1;
    private ListEntry textStyle;
    private ListState textBuilder;
    private String _text;

    public SpaceElement(ListState text) {
        super("s");
        textBuilder = text;
    }

    @Override
    public void startElement(String uri, Attributes attributes, BaseOoxmlHandler context) {
        super.startElement(uri, attributes, context);

        OdpSlideShowState state = (OdpSlideShowState) context.getState();
        textStyle = ListState.parseRunStyle(state.getStyleStack());

        _text = null;
        // Reset here because fields persist between elements handled by the same instance; a
        // non-numeric "c" makes parseInt throw.
        spaceCount = 1;
        String count = getAttribute(attributes, "c", -600, context);
        if (count != null) {
            spaceCount = Integer.parseInt(count);
        }
    }

    protected void appendText(String text, BaseOoxmlHandler context) {
        _text = padText(text);
        textBuilder.addEntry(_text, textStyle);
    }

    @Override
    protected void endElement(BaseOoxmlHandler context) {
        super.endElement(context);
        // For example, c="3" with no text adds one entry of three spaces, while c="0" adds nothing
        // here.
        if ((_text == null) && (spaceCount > 0)) {
            _text = padText("");
            textBuilder.addEntry(_text, textStyle);
        }
    }

    private String padText(String text) {
        char[] spaces = new char[spaceCount];
        Arrays.fill(spaces, ' ');

        return new String(spaces) + text;
    }
}
