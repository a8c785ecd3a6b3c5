package com.fenlerel.office.OOXML.shape.values;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;

import org.xml.sax.Attributes;

/**
 * An element with integer x and y attributes (a point or a pair of percentages); a missing
 * attribute counts as 0.
 */
public class PointHandler extends ParseState {
    protected Callback callback;

    public PointHandler(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void open(String qname, Attributes attributes, BaseOoxmlHandler parser) throws OOXMLException {
        super.open(qname, attributes, parser);
        callback.onPoint(parseInt(attributes.getValue("x")), parseInt(attributes.getValue("y")));
    }

    private static int parseInt(String value) {
        if (value == null)
            return 0;
        return Integer.parseInt(value.trim());
    }

    public interface Callback {
        void onPoint(int x, int y);
    }
}
