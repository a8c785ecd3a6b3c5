package com.fenlerel.office.OOXML;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The package relationships (_rels/.rels): where the main part of the document and its core
 * properties are. A new package gets the two relationships from the paths it is given.
 */
public class OODocumentRels extends PackageRelationships implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String OFFICE_DOCUMENT_TYPE = "officeDocument/2006/relationships/officeDocument";
    public static final String CORE_PROPERTIES_TYPE = "package/2006/relationships/metadata/core-properties";

    public OODocumentRels(ZipFile archive) throws IOException, ParserConfigurationException, SAXException
    {
        super(archive);
    }

    public OODocumentRels(String officeDocumentPath, String corePropertiesPath)
    {
        super();
        addRelationship(OFFICE_DOCUMENT_TYPE, officeDocumentPath, null);
        addRelationship(CORE_PROPERTIES_TYPE, corePropertiesPath, null);
    }

    /**
     * The target of the first relationship of the type; a leading '/' (a target given from the
     * package root) is dropped so that the path names the zip entry.
     */
    public String getTargetByType(String type)
    {
        String target = getFirstTargetByType(XMLOfficePrefixedString.PREFIX + type);
        if (target != null && target.startsWith("/"))
            target = target.substring(1);
        return target;
    }

    public String getOfficeDocumentPath()
    {
        return getTargetByType(OFFICE_DOCUMENT_TYPE);
    }

    public String getMainPartName()
    {
        return getOfficeDocumentPath();
    }

    public String getCorePropertiesPath()
    {
        return getTargetByType(CORE_PROPERTIES_TYPE);
    }

    /**
     * The entry that holds these relationships.
     */
    public String getDocumentRelsName()
    {
        return "_rels/.rels";
    }

    public String getCorePropsName()
    {
        return getCorePropertiesPath();
    }

    /**
     * The stream names of a document are kept with its state (DocxStreamNames is serializable);
     * the relationships go with them, the parser fields of the base do not.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        out.writeObject(_Relationships);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        _Relationships = (HashMap<String, XMLRelationship>) in.readObject();
    }
}
