/*
 * Reads the val and hRule attributes of a trHeight element on its start tag and reports them to a
 * listener as IntProperty values. Each attribute is reported only when present, and a null
 * listener makes the element a no-op.
 */
package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.properties.IntegerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import org.xml.sax.Attributes;

public class TableRowHeightHandler extends ElementHandler
{
    /**
     * Held strongly, unlike the weak references kept by the other handlers shown, and allowed to
     * be null.
     */
    protected TableRowHeightListener listener;

    public interface TableRowHeightListener
    {
        void setHeight(IntProperty height);

        void setHeightRule(IntProperty heightRule);
    }

    public TableRowHeightHandler(TableRowHeightListener listener) {
        super("trHeight");
        this.listener = listener;
    }

    @Override
    public void startElement(String elementName, Attributes atts, BaseOoxmlHandler parser) throws OOXMLException {
        String vrule;
        int i;
        super.startElement(elementName, atts, parser);
        if (this.listener == null) {
            return;
        }
        String val2 = getAttributeValue(atts, "val", parser);
        if (val2 != null) {
            IntegerProperty property = new IntegerProperty();
            // val is parsed as an integer, so val="400" reports height 400.
            property.parseString(val2);
            this.listener.setHeight(IntProperty.valueOf(property.getValue().intValue()));
        }
        vrule = getAttributeValue(atts, "hRule", parser);
        if (vrule != null) {
            // "auto" maps to 0, "exact" to 1 and "atLeast" to 2; any other value also reports 0,
            // the same as "auto".
            if (vrule.compareTo("auto") == 0) {
                i = 0;
            } else if (vrule.compareTo("exact") == 0) {
                i = 1;
            } else {
                i = vrule.compareTo("atLeast") == 0 ? 2 : 0;
            }
            this.listener.setHeightRule(IntProperty.valueOf(i));
        }
    }
}
