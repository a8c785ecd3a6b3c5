package com.fenlerel.office.OOXML.drawingml.theme;

import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.OOXML.NamespaceMapping;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.ZipReaderBase;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.OOXML.theme.ThemeRoot;

import java.io.IOException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Reads one theme part (a:theme) of a package into a ThemeBase: its name, color, font and format
 * schemes and the object defaults. The theme's elements are in the drawingml main namespace,
 * which is the part's main namespace (-1) here.
 */
public class ThemeParser extends ZipReaderBase {
    protected static final NamespaceMapping[] namespaces = { new NamespaceMapping("http://schemas.openxmlformats.org/drawingml/2006/main", -1), new NamespaceMapping("http://schemas.openxmlformats.org/officeDocument/2006/relationships", -200), new NamespaceMapping(null, 0) };

    protected String fileName;
    protected ThemeBase theme;

    public ThemeParser(ZipFile zipFile, String fileName, ThemeBase theme, Object context) {
        super(zipFile, context);
        this.fileName = fileName;
        this.theme = theme;
        setNamespaces(namespaces);
    }

    public void parse(ProgressListener2 listener) throws IOException, ParserConfigurationException, SAXException
    {
        parseStream(openEntry(fileName), listener);
    }

    @Override
    public Namespace createRootNamespace()
    {
        return getNamespace(-1);
    }

    @Override
    public ParseState createRootState()
    {
        return new ThemeRoot(theme);
    }
}
