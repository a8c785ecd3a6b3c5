package com.fenlerel.office.OOXML.drawing.shape;

import com.fenlerel.office.OOXML.MappedElementHandler;
import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

/***************************************
 * <p> Title: AttributesParser </p>
 * <p> Description: Passes all attributes of an element to the current drawing context </p>
 **************************************/
public class AttributesParser extends MappedElementHandler {


    public AttributesParser(String itemName) {
        super(itemName);
    }

    public AttributesParser(int nsId, String name) {
        super(nsId, name);
    }

    /**
     * Collects every attribute by qualified name, prefix included, skipping null names or values,
     * and hands the whole map to the drawing context in one call.
     */
    @Override
    public void startElement(String whoName, Attributes attList, BaseOoxmlHandler context) {
        Map<String, String> candidate = new HashMap<String, String>();
        int count = attList.getLength();
        for(int i=0; i<count; i++) {
            String att = attList.getQName(i);
            String val = attList.getValue(i);
            if (att!=null && val!=null)
                candidate.put(att, val);
        }
        // The color map of the sheet (bg1="lt1"...): the theme translates color names through it, and
        // the master keeps it (ThemeBase.addStyle) for its slides.
        ((SlideShowContext)context.getContext()).getStyleTable().setNameMap(candidate);
        super.startElement(whoName, attList, context);
    }

    /**
     * Because every child is skipped, only this element's own attributes are ever recorded.
     */
    public void startChildElement(BaseOoxmlHandler context, String id, Attributes params) {
        // child elements are skipped
        context.skipElement();
    }
}
