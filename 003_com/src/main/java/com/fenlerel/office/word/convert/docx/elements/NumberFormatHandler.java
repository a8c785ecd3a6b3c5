package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.IntProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * A number format (numFmt) of a list level or of notes: the code is the place of its name in the
 * table the writer puts the format back from, and none is -1. An unknown name leaves the format
 * unset.
 */
public class NumberFormatHandler extends ElementHandler
{
    public interface NumberFormatListener
    {
        void setNumberFormat(IntProperty format);
    }

    protected WeakReference<NumberFormatListener> listenerRef;

    public NumberFormatHandler(String elementName, NumberFormatListener listener)
    {
        super(elementName);
        assert listener != null;
        listenerRef = new WeakReference<NumberFormatListener>(listener);
    }

    @Override
    public void open(String name, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException
    {
        super.open(name, attrs, parser);
        String val = getAttributeValue(attrs, "val", parser);
        if (val == null)
            return;
        if (val.compareTo("none") == 0)
        {
            listenerRef.get().setNumberFormat(IntProperty.valueOf(-1));
            return;
        }
        for (int i = 0; i < DocxTagNames.numberFormatNames.length; i++)
        {
            if (val.compareTo(new String(DocxTagNames.numberFormatNames[i])) == 0)
            {
                listenerRef.get().setNumberFormat(IntProperty.valueOf(i));
                return;
            }
        }
    }
}
