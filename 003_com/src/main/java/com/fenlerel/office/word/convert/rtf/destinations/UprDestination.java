package com.fenlerel.office.word.convert.rtf.destinations;

import com.fenlerel.office.word.convert.rtf.BadRTFFormatException;

/**
 * upr holds the same text twice: an ANSI form, dropped here, and a ud group with the Unicode form,
 * which goes to the destination that opened the upr group.
 */
public class UprDestination extends RtfDestination {
    private UnicodeDestination unicodeText = new UnicodeDestination();

    @Override
    public RtfDestination openChild(String controlName, Long param, RtfDestination dest) throws BadRTFFormatException {
        if ("ud".equals(controlName)) {
            this.unicodeText.setParent(this.parent);
            return this.unicodeText;
        }
        return null;
    }
}
