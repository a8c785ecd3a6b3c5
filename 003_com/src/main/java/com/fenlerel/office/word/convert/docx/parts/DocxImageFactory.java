/*
 * Supplies images for one package part: the constructor reads that part's relationships file, if
 * there is one, and the two lookups then wrap a zip entry path in a DocxImage, either resolved
 * from a relationship id or taken as given.
 */
package com.fenlerel.office.word.convert.docx.parts;

import com.fenlerel.office.OOXML.PackageRelationships;
import com.fenlerel.office.OOXML.shape.ImageData;
import com.fenlerel.office.OOXML.shape.ImageProvider;
import com.fenlerel.office.OOXML.drawingml.theme.ThemeParser;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.word.convert.docx.DocxImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DocxImageFactory extends ThemeParser implements ImageProvider
{
    /**
     * The relationships of the part (empty when it has none) and the folder its targets are
     * relative to.
     */
    protected PackageRelationships relations;
    protected String basePath;

    public DocxImageFactory(ZipFile zipFile, String partName,
                                  ThemeBase themeBase,
                                  Object ctx)
            throws IOException, ParserConfigurationException, SAXException
    {
        super(zipFile, partName, themeBase, ctx);
        // The base path keeps everything up to and including the last '/', so "word/document.xml"
        // gives "word/"; a name without '/' gives an empty base path.
        basePath = partName.substring(0, partName.lastIndexOf('/') + 1);
        relations = new PackageRelationships() {};
        // For "word/document.xml" this looks for "word/_rels/document.xml.rels"; when that entry
        // is absent, relations stays empty.
        ZipEntry relsEntry = zipFile.getEntry(basePath + "_rels/" + partName.substring(basePath.length()) + ".rels");
        if (relsEntry != null)
            try (InputStream stream = zipFile.getInputStream(relsEntry)) {
                relations.parseRelationships(stream);
            }
    }

    @Override
    public ImageData getImageByRelId(String relId)
    {
        // resolve the relationship target against the part's base path
        String path = relations.resolveTargetPath(relations.getTargetById(relId), basePath);
        return new DocxImage(zipFile, path, null);
    }

    @Override
    public ImageData getImageByPath(String imgId)
    {
        // The path is used exactly as passed, with no resolution against basePath.
        String path = imgId;
        return new DocxImage(zipFile, path, null);
    }
}
