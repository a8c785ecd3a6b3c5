/*
 * Writes a relationships part as a root element in the package relationships namespace, with one
 * child element for each relationship held by the given PackageRelationships.
 */
package com.fenlerel.office.OOXML.writers;

import com.fenlerel.office.OOXML.PackageRelationships;
import com.fenlerel.office.OOXML.XMLRelationship;
import com.fenlerel.office.OOXML.OoxmlAttributes;

import java.io.IOException;
import java.util.LinkedList;

public class RelationshipsWriter extends NamespacedElementWriter {
    protected PackageRelationships relationships;

    public RelationshipsWriter(PackageRelationships rls) {
        super(OoxmlAttributes.RELATIONSHIPS);
        // Both fields hold the same object: namespaces makes XmlElementWriter declare it on the
        // start tag, and namespace makes it current for prefixes.
        namespaces = new LinkedList<XMLNamespace>();
        namespace = new XMLNamespace("", "http://schemas.openxmlformats.org/package/2006/relationships");
        namespaces.add(namespace);
        assert(rls != null);
        relationships = rls;
    }

    @Override
    public void writeChildren(XmlWriter writer) throws IOException {
        // hasChildren is not overridden, so a start and end tag pair is written even when there
        // are no relationships.
        for (XMLRelationship rl: relationships.getAllRelationships()) {
            writer.writeRelationship(rl);
        }
    }
}
