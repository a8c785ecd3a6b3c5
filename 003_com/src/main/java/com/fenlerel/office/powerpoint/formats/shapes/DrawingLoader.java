/*
 * Parses a zip entry with a new PresentationHandler as the root parse state, and builds a
 * relationship resolver for an entry only when initSource is called. The two steps are
 * independent: loadEntry never sets the resolver, so getSource returns null until initSource has
 * run.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

import com.fenlerel.office.OOXML.PackageRelationships;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.powerpoint.formats.presentation.handlers.PresentationHandler;

import java.io.IOException;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DrawingLoader extends BaseOoxmlParser {

    RelsResolver source;

    public DrawingLoader(ZipFile input, SlideShowContext context) {
        super(input, context);
    }

    public PackageRelationships getSource() {
        return source;
    }

    public void loadEntry(String entry, ProgressListener2 listener) throws IOException, ParserConfigurationException, SAXException {
        parseEntry(entry, listener);
    }

    public void initSource(String entry) throws IOException, ParserConfigurationException, SAXException {
        source = new RelsResolver(zipFile, entry);
    }

    @Override
    public ParseState createRootState() {
        // A new handler object is returned on each call.
        return new PresentationHandler();
    }
}
