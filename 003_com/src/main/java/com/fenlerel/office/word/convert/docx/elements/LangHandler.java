package com.fenlerel.office.word.convert.docx.elements;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.ElementHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.PropertyMappings;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

import java.lang.ref.WeakReference;

import org.xml.sax.Attributes;

/**
 * The languages of a run (lang): val, bidi and eastAsia are language tags ("en-US"), stored as
 * the language ids the writer maps back to the same tags. An unknown tag is left out.
 */
public class LangHandler extends ElementHandler
{
    protected WeakReference<RunPropertiesParser> ownerRef;

    public LangHandler(RunPropertiesParser owner)
    {
        super("lang");
        assert owner != null;
        ownerRef = new WeakReference<RunPropertiesParser>(owner);
    }

    @Override
    public void open(String name, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException
    {
        super.open(name, attrs, parser);
        setLanguage(getAttributeValue(attrs, "val", parser), SpanProperties.LANGUAGE);
        setLanguage(getAttributeValue(attrs, "bidi", parser), SpanProperties.BIDI_LANGUAGE);
        setLanguage(getAttributeValue(attrs, "eastAsia", parser), SpanProperties.EAST_ASIA_LANGUAGE);
    }

    protected void setLanguage(String tag, int propertyId)
    {
        Integer id = PropertyMappings.getLanguageId(tag);
        if (id != null)
            ownerRef.get().spanProperties.set(propertyId, IntProperty.valueOf(id.intValue()));
    }
}
