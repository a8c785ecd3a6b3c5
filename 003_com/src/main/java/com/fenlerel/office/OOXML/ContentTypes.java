/*
 * Collects an OOXML package's content types and serializes them as the [Content_Types].xml body.
 * Both maps are LinkedHashMaps, so entries are written in first-insertion order, even when a later
 * add replaces a value. All Default elements come before all Override elements. ContentTypesParser
 * can fill an instance from an existing package, and writeTo emits it through an XmlWriter.
 */
package com.fenlerel.office.OOXML;

import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The content types of a package ([Content_Types].xml): a type per file extension (Default) and a
 * type per part (Override). Adding an extension or a part again replaces its type.
 */
public class ContentTypes
{
    public static final String NAMESPACE = "http://schemas.openxmlformats.org/package/2006/content-types";

    /**
     * Keyed by extension. The LinkedHashMap keeps the output order stable across writes.
     */
    protected Map<String, String> defaults = new LinkedHashMap<String, String>();
    protected Map<String, String> overrides = new LinkedHashMap<String, String>();

    public void addDefault(String extension, String contentType)
    {
        defaults.put(extension, contentType);
    }

    /**
     * partName starts with '/', for example "/ppt/presentation.xml".
     */
    public void addOverride(String partName, String contentType)
    {
        overrides.put(partName, contentType);
    }

    public String getOverride(String partName)
    {
        return overrides.get(partName);
    }

    /**
     * Whether some extension has this content type.
     */
    public boolean containsDefault(String contentType)
    {
        // containsValue scans every entry, so the cost grows with the number of extensions.
        return defaults.containsValue(contentType);
    }

    /**
     * Whether some part has this content type.
     */
    public boolean containsOverride(String contentType)
    {
        return overrides.containsValue(contentType);
    }

    public void writeTo(XmlWriter writer) throws IOException
    {
        writer.write(OoxmlAttributes.XML_PROLOG);
        writer.write(OoxmlAttributes.XML_PROLOG_END);
        // The empty prefix makes the content-types namespace the default one, so Types, Default
        // and Override are written unprefixed.
        XMLNamespace ns = new XMLNamespace("", NAMESPACE);
        LinkedList<XMLNamespace> namespaces = new LinkedList<XMLNamespace>();
        namespaces.add(ns);
        // The writer's previous namespace is kept so the last line can restore it after Types is
        // closed.
        XMLNamespace old = writer.setNamespace(ns);

        writer.writeOpenTagName("Types".getBytes());
        writer.writeNamespaceDecls(namespaces);
        writer.writeTagEnd();
        for (Map.Entry<String, String> entry : defaults.entrySet())
        {
            writer.writeOpenTagName("Default".getBytes());
            writer.writeStringAttr("Extension".getBytes(), entry.getKey());
            writer.writeStringAttr("ContentType".getBytes(), entry.getValue());
            writer.writeEmptyTagEnd();
        }
        for (Map.Entry<String, String> entry : overrides.entrySet())
        {
            writer.writeOpenTagName("Override".getBytes());
            writer.writeStringAttr("PartName".getBytes(), entry.getKey());
            writer.writeStringAttr("ContentType".getBytes(), entry.getValue());
            writer.writeEmptyTagEnd();
        }
        writer.writeClosingTag("Types".getBytes());
        // Closes the namespace scope opened for Types, then puts back the earlier namespace,
        // leaving the writer as it was found for whatever it writes next.
        writer.popNamespaceMap();
        writer.setNamespace(old);
    }
}
