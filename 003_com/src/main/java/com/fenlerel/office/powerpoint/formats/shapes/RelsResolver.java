/*
 * A relationship set for one part whose targets come back resolved against that part's directory
 * through resolveTargetPath. getRawTarget returns a target unresolved. If the part has no rels
 * entry in the zip, the set stays empty.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import com.fenlerel.office.OOXML.PackageRelationships;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RelsResolver extends PackageRelationships
{
    String baseDir;

    public RelsResolver(ZipFile zipFile, String fileName)
            throws IOException, ParserConfigurationException, SAXException
    {
        // Example: "ppt/slides/slide1.xml" gives baseDir "ppt/slides/" and relName "slide1.xml". A
        // name with no '/' gives -1 here, so baseDir is "" and the rels entry is looked up as
        // "_rels/<name>.rels".
        int lastUlash = fileName.lastIndexOf('/');
        CharSequence dirName = fileName.subSequence(0, lastUlash + 1);
        this.baseDir = dirName.toString();
        CharSequence relName = fileName.subSequence(lastUlash + 1, fileName.length());

        // Relationships of a part live in <dir>/_rels/<name>.rels
        ZipEntry entry = zipFile.getEntry(dirName + "_rels/" + relName + ".rels");
        if (entry != null)
            try (InputStream stream = zipFile.getInputStream(entry)) {
                parseRelationships(stream);
            }
    }

    @Override
    public List<String> getTargetsByType(String type)
    {
        // Order is kept: each raw target is resolved in the order the superclass lists them.
        List<String> targets = super.getTargetsByType(type);
        List result = new LinkedList();
        for (String target : targets) {
            result.add(resolveTarget(target));
        }
        return result;
    }

    @Override
    public String getFirstTargetByType(String type)
    {
        return resolveTarget(super.getFirstTargetByType(type));
    }

    @Override
    public String getTargetById(String id)
    {
        return resolveTarget(super.getTargetById(id));
    }

    public String getRawTarget(String id)
    {
        return super.getTargetById(id);
    }

    public String resolveTarget(String source)
    {
        return resolveTargetPath(source, this.baseDir);
    }
}
