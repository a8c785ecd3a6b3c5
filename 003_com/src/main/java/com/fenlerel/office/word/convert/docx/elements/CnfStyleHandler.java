package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.documentModel.properties.CNFStyleProperty;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * The conditional table formats that apply to a row or cell (cnfStyle): its val is the twelve
 * bits the writer puts back with CNFStyleProperty.toBitString.
 */
public class CnfStyleHandler extends ElementHandler
{
    public interface CnfStyleListener
    {
        void setCnfStyle(int cnfStyle);
    }

    protected WeakReference<CnfStyleListener> listenerRef;

    public CnfStyleHandler(CnfStyleListener listener)
    {
        super("cnfStyle");
        assert listener != null;
        listenerRef = new WeakReference<CnfStyleListener>(listener);
    }

    @Override
    public void open(String name, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException
    {
        super.open(name, attrs, parser);
        String val = getAttributeValue(attrs, "val", parser);
        if (val != null)
            listenerRef.get().setCnfStyle(CNFStyleProperty.parseBits(val));
    }
}
