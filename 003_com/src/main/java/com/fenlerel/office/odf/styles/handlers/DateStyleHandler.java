package com.fenlerel.office.odf.styles.handlers;

import com.fenlerel.office.OOXML.MappedElementHandler;

/**
 * A number:date-style. The text documents show dates as the text their fields hold, so the
 * format itself is not kept: the element and its parts are read past.
 */
public class DateStyleHandler extends MappedElementHandler {
    public DateStyleHandler() {
        super("date-style");
    }
}
