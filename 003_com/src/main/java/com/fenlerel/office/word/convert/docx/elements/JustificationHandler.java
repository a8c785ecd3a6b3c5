package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * The alignment of a paragraph or table row (jc). The codes are those the writer puts back: left
 * 0, center 1, right 2, both 3, distribute 4; start and end are the newer names of left and
 * right. Another value leaves the alignment unset.
 */
public class JustificationHandler extends ElementHandler
{
    public interface JustificationListener
    {
        void setJustification(IntProperty justification);
    }

    protected static final String[] alignNames = { "left", "center", "right", "both", "distribute" };

    protected WeakReference<JustificationListener> listenerRef;

    public JustificationHandler(JustificationListener listener)
    {
        super("jc");
        assert listener != null;
        listenerRef = new WeakReference<JustificationListener>(listener);
    }

    @Override
    public void open(String name, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException
    {
        super.open(name, attrs, parser);
        String val = getAttributeValue(attrs, "val", parser);
        if (val == null)
            return;
        if (val.compareTo("start") == 0)
            val = "left";
        else if (val.compareTo("end") == 0)
            val = "right";
        for (int i = 0; i < alignNames.length; i++)
        {
            if (alignNames[i].compareTo(val) == 0)
            {
                listenerRef.get().setJustification(IntProperty.valueOf(i));
                return;
            }
        }
    }
}
