/*
 * Base for every RTF destination: the parser feeds it text, characters, control words and group
 * boundaries, and subclasses override the hooks they need while the defaults do nothing. Control
 * words dispatch through handlers, nested groups through children, and depth counts group nesting.
 */
package com.fenlerel.office.word.convert.rtf.destinations;

import com.fenlerel.office.word.convert.rtf.BadRTFFormatException;
import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.UnsupportedRTFFormat;
import com.fenlerel.office.word.convert.rtf.ControlWordHandler;

import java.util.HashMap;

public abstract class RtfDestination {
    protected int depth = 0;
    protected HashMap<String, ControlWordHandler> handlers = new HashMap();

    protected HashMap<String, RtfDestination> children = new HashMap();
    protected RtfDestination parent;

    /**
     * Returns the registered child for the group name, or null when none is registered; the same
     * instance comes back each time with its parent set to dest, so state it holds carries over
     * between groups unless reset is called.
     */
    public RtfDestination openChild(String controlName, Long param, RtfDestination dest) throws BadRTFFormatException {
        RtfDestination result = null;
        RtfDestination child = this.children.get(controlName);

        if (child != null) {
            result = child;
            result.setParent(dest);
        }
        return result;
    }

    public void onText(CharSequence text, DecoderState state) {
    }

    public void onChar(char ch, DecoderState state) {
    }

    public void setParent(RtfDestination dest) {
        this.parent = dest;
    }

    public void enterGroup() {
        this.depth += 1;
    }

    public void exitGroup() {
        this.depth -= 1;
        assert (this.depth >= 0);
    }

    public void endGroup() {
    }

    public void reset() {
    }

    public void handleControl(String controlName, Long param, DecoderState state)
            throws BadRTFFormatException,
            UnsupportedRTFFormat {
        // Control words without a registered handler are ignored silently.
        ControlWordHandler handler = this.handlers.get(controlName);

        if (handler != null) {
            handler.handle(controlName, param, state);
        }
    }
}
