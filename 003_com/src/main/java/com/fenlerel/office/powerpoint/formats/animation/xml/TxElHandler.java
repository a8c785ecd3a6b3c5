/*
 * Handles a txEl element inside spTgt. charRg stores a character range directly, while pRg
 * converts a paragraph range into character offsets in the shape's text. Both edit the do_ that
 * SpTargetHandler placed in the TimingParser's target list and set its type to 2.
 */
package com.fenlerel.office.powerpoint.formats.animation.xml;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementRule;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.SequentialElementHandler;
import com.fenlerel.office.powerpoint.formats.shapes.TimingParser;

import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.record.do_;
import org.xml.sax.Attributes;

public class TxElHandler extends SequentialElementHandler {

    private TimingParser timingState;

    public TxElHandler(TimingParser timingState) {
        super("txEl");
        this.timingState = timingState;
        rules = new ElementRule[]{
                new ElementRule(-1, "charRg", new ElementHandler("charRg") {
                    @Override
                    public void open(String elementName, Attributes attributes, BaseOoxmlHandler config) throws OOXMLException {
                        // Missing st or end attributes default to 0, so an empty charRg gives the
                        // range 0 to 0. Non-numeric values throw NumberFormatException.
                        int start = 0;
                        String stAttr = attributes.getValue("st");
                        if (stAttr != null) start = Integer.parseInt(stAttr);

                        int end = 0;
                        String endAttr = attributes.getValue("end");
                        if (endAttr != null) end = Integer.parseInt(endAttr);

                        // The cast takes the target list's element to be the do_ set by
                        // SpTargetHandler, which opens before any txEl child.
                        do_ mediaSource = (do_) TxElHandler.this.timingState.getTargetList().getElement();
                        mediaSource.setType(2);
                        mediaSource.AE(start);
                        mediaSource.AF(end);

                        super.open(elementName, attributes, config);
                    }
                }),

                new ElementRule(-1, "pRg", new ElementHandler("pRg") {
                    @Override
                    public void open(String elementName, Attributes attributes, BaseOoxmlHandler config) throws OOXMLException {
                        int start = 0;
                        String stAttr = attributes.getValue("st");
                        if (stAttr != null) start = Integer.parseInt(stAttr);

                        int end = 0;
                        String endAttr = attributes.getValue("end");
                        if (endAttr != null) end = Integer.parseInt(endAttr);

                        do_ mediaSource = (do_) TxElHandler.this.timingState.getTargetList().getElement();
                        // Unlike charRg, the paragraph numbers are not stored as given but
                        // converted by applyParagraphRange.
                        applyParagraphRange(start, end, mediaSource);

                        super.open(elementName, attributes, config);
                    }
                }),
        };

    }

    // Converts a paragraph index range into a character range of the target shape's text.
    private void applyParagraphRange(int start, int end, do_ mediaSource) {
        mediaSource.setType(2);

        // When RE yields null, only the type changes and no range is written.
        w node = mediaSource.RE();

        if (node != null)  {
            // -1 stays when the index is past the last paragraph, so an out-of-range start or end
            // is written as -1.
            int st = -1;
            int en = -1;

            String text = ((at)node).getText();

            // String.split drops trailing empty strings, so blank paragraphs at the end of the
            // text are not counted.
            String paras[] = text.split("\n");

            int charPos = 0;
            for (int i=0; i < paras.length; i++) {

                if (i == start) {
                    st = charPos;
                }
                // Each paragraph adds its length plus one for the newline. For text "ab\ncde\nf"
                // with start 1 and end 1, paragraph 0 moves charPos to 3, then paragraph 1 sets st
                // to 3 and en to 7. The range covers "cde" and its newline.
                charPos += paras[i].length() + 1;
                if (i == end)
                    en = charPos;
            }
            mediaSource.AE(st);
            mediaSource.AF(en);
        }
    }
}
