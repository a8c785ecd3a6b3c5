/*
 * Parses the groupChrPr element of a group character and passes each setting to a
 * GroupChrPrTarget. Child elements chr, pos and vertJc go to ValueParsers that call onValue with
 * their tag name and val attribute. ctrlPr goes to a CtrlPrParser whose results come through
 * setSpanProperties and are forwarded as they are. onValue turns the text into a character code or
 * a boolean flag before calling the target.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.word.convert.docx.DocxContext;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

public class GroupChrPrHandler
    extends MappedElementHandler
    implements ValueParser.Listener, CtrlPrParser.Listener {

    public interface GroupChrPrTarget {

        public void setSpanProperties(SpanProperties props);
        public void setTopFlag(boolean flag);
        public void setVertJcFlag(boolean flag);
        public void setChar(int ch);

    }

    protected WeakReference<GroupChrPrTarget> targetRef;
    protected WeakReference<DocxContext> docRef;

    protected CtrlPrParser ctrlPrParser;
    protected ValueParser  chrParser;
    protected ValueParser  topParser;
    protected ValueParser  vertJcParser;

    public GroupChrPrHandler(GroupChrPrTarget groupChrPrTarget,
                             DocxContext doc) {
        super("groupChrPr");

        targetRef = new WeakReference<GroupChrPrTarget>(groupChrPrTarget);
        docRef = new WeakReference<DocxContext>(doc);

        ctrlPrParser = new CtrlPrParser(this, doc);
        chrParser    = new ValueParser("chr", -9, "val", this);
        // This parser is named "top" but receives the pos element in parseChild, so onValue sees
        // pos values under the tag name "top".
        topParser    = new ValueParser("top", -9, "val", this);
        vertJcParser = new ValueParser("vertJc", -9, "val",
                                                                     this);
    }

    public void parseChild(BaseOoxmlHandler ctx, String qName,
                           Attributes atts)
    {
        String local = localName(qName, ctx.getNamespace(-9));
        if (local.compareTo("ctrlPr") == 0)
            delegateTo(ctrlPrParser, ctx, qName, atts);

        else if (local.compareTo("chr") == 0)
            delegateTo(chrParser, ctx, qName, atts);

        else if (local.compareTo("pos") == 0)
            delegateTo(topParser, ctx, qName, atts);

        else if (local.compareTo("vertJc") == 0)
            delegateTo(vertJcParser, ctx, qName, atts);

        else
            assert false;
    }

    @Override
    public void setSpanProperties(SpanProperties props) {
        targetRef.get().setSpanProperties(props);
    }

    @Override
    public void onValue(String tagName, String value) {
        if (tagName.compareTo("chr") == 0) {
            // Exactly one char is required. "x" is sent as its code, while an empty value or a
            // character stored as a surrogate pair (length 2) is rejected.
            if (value != null && value.length() == 1)
                targetRef.get().setChar(value.toCharArray()[0]);
            else
                assert false;
        }
        else if (tagName.compareTo("top") == 0) {
            // The comparison ignores case and surrounding space, so " Top " sets true and "BOT"
            // sets false.
            if (value.toLowerCase().trim().compareTo("top") == 0)
                targetRef.get().setTopFlag(true);
            else if (value.toLowerCase().trim().compareTo("bot") == 0)
                 targetRef.get().setTopFlag(false);
            else {
                // Any other value still sets the flag to false before the assertion, so the target
                // still gets a value for an unexpected pos.
                targetRef.get().setTopFlag(false);
                assert false;
            }
        }
        else if (tagName.compareTo("vertJc") == 0) {
             if (value.toLowerCase().trim().compareTo("top") == 0)
                targetRef.get().setVertJcFlag(true);
            else if (value.toLowerCase().trim().compareTo("bot") == 0)
                 targetRef.get().setVertJcFlag(false);
            else {
                // As with pos, an unrecognised vertJc falls back to false.
                targetRef.get().setVertJcFlag(false);
                assert false;
            }
        }
        else assert false;
    }

}
