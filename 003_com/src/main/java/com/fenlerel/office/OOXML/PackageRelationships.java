/*
 * Reads the package-level relationship part _rels/.rels of an OOXML zip archive into a map keyed
 * by relationship id, and answers lookups by id or by type. Parsing runs two SAX handlers in turn:
 * RootHandler checks the Relationships root element, then installs RelationshipHandler, which
 * turns each later start element into an XMLRelationship. addRelationship adds entries with fresh
 * rId values, and resolveTargetPath turns relative targets into archive paths.
 */
package com.fenlerel.office.OOXML;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PackageRelationships {
    protected XMLReader _parser;
    /**
     * Keyed by relationship id, so a duplicate id in the XML replaces the earlier entry.
     */
    protected HashMap<String, XMLRelationship> _Relationships;
    protected SAXParser _saxParser;
    protected RelationshipHandler relationshipHandler;
    /**
     * Counter behind generated ids. Only addRelationship advances it, and parsed ids do not change
     * it.
     */
    private int _lastRelId;

    protected PackageRelationships() {
        super();
        _Relationships = new HashMap<>();
        _lastRelId = 0;
    }

    public PackageRelationships(ZipFile archive) throws IOException, ParserConfigurationException, SAXException {
        this();
        final ZipEntry entry = archive.getEntry("_rels/.rels");
        if (entry == null) {
            // A package without a root relationship part is rejected.
            throw new OOXMLException();
        }
        try (InputStream stream = archive.getInputStream(entry)) {
            parseRelationships(stream);
        }
    }

    /**
     * The type test is left to the relationship's type object. Iteration follows HashMap order, so
     * with several matches the one returned first need not be the first in the XML.
     */
    private List<String> findTargets(final String type, final boolean stopAtFirst) {
        List<String> retval = new LinkedList<>();
        Collection<XMLRelationship> rels = _Relationships.values();
        for (XMLRelationship relationship : rels) {
            if (relationship._Type.matches(type)) {
                retval.add(relationship._Target);
                if (stopAtFirst) {
                    break;
                }
            }
        }
        return retval;
    }

    public XMLRelationship addRelationship(final String targetType, final String targetName, final String targetMode) {
        String id;
        // Raises the counter until it gives an id not yet in the map. For example, with rId1 and
        // rId2 parsed and the counter at 0, the loop tries rId1, then rId2, and returns rId3.
        do {
            ++_lastRelId;
            id = "rId" + _lastRelId;
        } while (_Relationships.get(id) != null);
        final XMLRelationship retval = new XMLRelationship(id, targetName, new XMLOfficePrefixedString(targetType), targetMode);
        _Relationships.put(id, retval);
        return retval;
    }

    public List<String> getTargetsByType(final String targetType) {
        return findTargets(targetType, false);
    }

    public String getFirstTargetByType(final String targetType) {
        List<String> targets = findTargets(targetType, true);
        if (targets.isEmpty()) {
            return null;
        } else {
            return targets.get(0);
        }
    }

    public String getTargetById(String id) {
        String retval = null;
        XMLRelationship relationship = getRelationshipById(id);
        if (relationship != null) {
            retval = relationship._Target;
        }
        return retval;
    }

    public XMLRelationship getRelationshipById(final String id) {
        return _Relationships.get(id);
    }

    public void parseRelationships(final InputStream stream) throws IOException, ParserConfigurationException, SAXException {
        final RootHandler rootHandler = new RootHandler();
        // The handlers match local names and namespace URIs, which a parser reports only when it
        // is namespace aware.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        _saxParser = factory.newSAXParser();
        _parser = _saxParser.getXMLReader();
        // External general and parameter entities are turned off, so the reader does not resolve
        // them from outside the stream.
        _parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        _parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This must exist before parsing starts, because RootHandler installs it as the content
        // handler once it has seen the root element.
        relationshipHandler = new RelationshipHandler();
        _parser.setContentHandler(rootHandler);
        final InputSource inputSource = new InputSource(stream);
        _parser.parse(inputSource);
    }

    public Collection<XMLRelationship> getAllRelationships() {
        return _Relationships.values();
    }

    public String resolveTargetPath(String target, String basePath) {
        if (target != null) {
            if (target.charAt(0) != '/') {
                // Each leading "../" removes one directory from basePath, which should end with a
                // slash. The search for the previous slash begins before the trailing one. For
                // example, target "../media/a.png" with base "word/sub/" turns the base into
                // "word/" and gives "word/media/a.png".
                while (target.startsWith("../")) {
                    target = target.substring(3);
                    basePath = basePath.substring(0, basePath.lastIndexOf(47, basePath.length() - 2) + 1);
                }
                target = basePath + target;
            }
        }
        return target;
    }

    /**
     * Receives every element after the root. Each one must be a Relationship in the package
     * relationships namespace, or parsing aborts with OOXMLException.
     */
    class RelationshipHandler extends DefaultHandler {
        @Override
        public void startElement(
                final String namespace,
                final String localname,
                final String qname,
                final Attributes attributes) throws OOXMLException {
            if (localname.compareTo("Relationship") != 0
                    || namespace.compareTo("http://schemas.openxmlformats.org/package/2006/relationships") != 0) {
                throw new OOXMLException();
            }
            final XMLRelationship value = new XMLRelationship(attributes);
            _Relationships.put(value._Id, value);
        }
    }

    /**
     * Sees only the first start element. It checks the root, then passes the reader to
     * relationshipHandler, so no later element reaches this class.
     */
    class RootHandler extends DefaultHandler {
        @Override
        public void startElement(
                final String namespace,
                final String localname,
                final String qname,
                final Attributes attributes) throws OOXMLException {
            if (localname.compareTo("Relationships") != 0
                    || namespace.compareTo("http://schemas.openxmlformats.org/package/2006/relationships") != 0) {
                throw new OOXMLException();
            }
            _parser.setContentHandler(relationshipHandler);
        }
    }
}
