package com.fenlerel.office.word.convert.docx.parts;

import com.fenlerel.office.OOXML.shape.ImageSource;
import com.fenlerel.office.OOXML.shape.ImageProvider;
import com.fenlerel.office.OOXML.shape.theme.DrawingPart;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.word.convert.docx.DocxImage;

import java.io.IOException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Turns image references from a drawing part into DocxImage objects read from the same zip file.
 */
public class DocxImageFactory extends DrawingPart implements ImageProvider
{
    public DocxImageFactory(ZipFile zipFile, String partName,
                                  ThemeBase themeBase,
                                  Object ctx)
            throws IOException, ParserConfigurationException, SAXException
    {
        super(zipFile, partName, themeBase, ctx);
    }

    @Override
    public ImageSource getImageByRelId(String relId)
    {
        // resolve the relationship target against the part's base path
        String path = relations.resolvePath(relations.getTarget(relId), basePath);
        return new DocxImage(zipFile, path, null);
    }

    @Override
    public ImageSource getImageByPath(String imgId)
    {
        // Unlike getImageByRelId, the id is used as the zip entry path as is, with no resolution
        // against basePath.
        String path = imgId;
        return new DocxImage(zipFile, path, null);
    }
}
