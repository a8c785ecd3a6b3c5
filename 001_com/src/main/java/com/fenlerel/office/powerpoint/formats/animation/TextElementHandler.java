/*
 * Handles a txEl element. It refines the dr record it gets from the TimingParser's time list
 * through btj. A charRg child passes its st and end straight to FQ and FR as character offsets. A
 * pRg child turns paragraph indices into character offsets by splitting the target shape's text on
 * newlines. Both children set the record's type to 2.
 */
package com.fenlerel.office.powerpoint.formats.animation;

import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.loader.TimingParser;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.record.dr;
import org.xml.sax.Attributes;

public class TextElementHandler extends MappedElementHandler
{
    private TimingParser context;

    // Converts a paragraph index range into character offsets within the shape's text.
    private void setParagraphRange(int start, int end, dr shape)
    {
        shape.setType(2);
        w slideListener = shape.getShape();
        // If an index falls outside the paragraphs, -1 stays in st or e. With no shape, neither FQ
        // nor FR is called.
        int st = -1;
        int e = -1;
        if (slideListener != null) {
            // The shape is cast to at to read its text. The text is split only on \n.
            at textShape = (at)slideListener;
            String[] paras = textShape.getText().split("\n");
            int pos = 0;
            // Example: for the text "ab\ncde\nf" with start 1 and end 1, paragraph 0 moves pos to
            // 3. Paragraph 1 then sets st to 3, adds 4 and sets e to 7, so the range covers "cde"
            // and its newline.
            for (int i = 0; i < paras.length; ++i) {
                if (i == start) {
                    st = pos;
                }
                // The +1 counts the newline removed by split, even after the last paragraph, so e
                // can be one past the end of the text: end 2 in the example above gives 9 for 8
                // characters.
                pos += paras[i].length() + 1;
                if (i == end) {
                    e = pos;
                }
            }
            shape.FQ(st);
            shape.FR(e);
        }
    }

    public TextElementHandler(TimingParser context) {
        super("txEl");
        this.context = context;
        this.childRules = new ElementRule[]{
            new ElementRule(-1, "charRg", new ElementHandler("charRg") {
                @Override
                public void startElement(String namespace, Attributes attrs, BaseOoxmlHandler ctx) {
                    String startStr = attrs.getValue("st");
                    // charRg values are parsed as long and narrowed to int. A missing st or end
                    // counts as 0.
                    int start = startStr != null ? (int)Long.parseLong(startStr) : 0;
                    String endStr = attrs.getValue("end");
                    int end = endStr != null ? (int)Long.parseLong(endStr) : 0;
                    dr textVisualShape = (dr)context.getTimeList().btj();
                    textVisualShape.setType(2);
                    textVisualShape.FQ(start);
                    textVisualShape.FR(end);
                    super.startElement(namespace, attrs, ctx);
                }
            }),
            new ElementRule(-1, "pRg", new ElementHandler("pRg") {
                @Override
                public void startElement(String namespace, Attributes attrs, BaseOoxmlHandler ctx) {

                    String startStr = attrs.getValue("st");
                    // pRg values are parsed as int. A missing one counts as 0, meaning the first
                    // paragraph.
                    int start = startStr != null ? Integer.parseInt(startStr) : 0;
                    String endStr = attrs.getValue("end");
                    int end = endStr != null ? Integer.parseInt(endStr) : 0;

                    dr textVisualShape = (dr)context.getTimeList().btj();
                    setParagraphRange(start, end, textVisualShape);

                    super.startElement(namespace, attrs, ctx);
                }
            })
        };
    }

}
