package com.fenlerel.office.word.convert.rtf.destinations;

import com.fenlerel.office.word.convert.rtf.BadRTFFormatException;
import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.UnsupportedRTFFormat;

/**
 * A group whose content belongs to the destination that opened it (ud, the Unicode form of a
 * upr pair): text, controls and nested groups go on to that parent.
 */
public class UnicodeDestination extends RtfDestination {

    @Override
    public RtfDestination openChild(String controlName, Long param, RtfDestination dest) throws BadRTFFormatException {
        return this.parent.openChild(controlName, param, dest);
    }

    @Override
    public void onText(CharSequence text, DecoderState state) {
        this.parent.onText(text, state);
    }

    @Override
    public void onChar(char ch, DecoderState state) {
        this.parent.onChar(ch, state);
    }

    @Override
    public void enterGroup() {
        super.enterGroup();
        this.parent.enterGroup();
    }

    @Override
    public void exitGroup() {
        super.exitGroup();
        this.parent.exitGroup();
    }

    @Override
    public void handleControl(String controlName, Long param, DecoderState state)
            throws BadRTFFormatException, UnsupportedRTFFormat {
        this.parent.handleControl(controlName, param, state);
    }
}
