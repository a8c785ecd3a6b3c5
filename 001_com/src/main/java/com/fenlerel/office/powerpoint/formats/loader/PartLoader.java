/*
 * Loads one package part through the inherited loadPart, parsing it with a PresentationHandler and
 * exposing the PartRels opened by openPart as its part source. getPartSource returns null until
 * openPart has run.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.PartSource;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.powerpoint.formats.loader.handlers.presentation.PresentationHandler;

import java.util.zip.ZipFile;

public class PartLoader extends PresentationParserBase
{
    PartRels partSource;

    public PartLoader(ZipFile zipFile, SlideContext context)
    {
        super(zipFile, context);
    }

    public void openPart(String partName)
    {
        partSource = new PartRels(zipFile, partName);
    }

    public void load(String partName, ProgressListener2 progressListener)
    {
        loadPart(partName, progressListener);
    }

    public PartSource getPartSource()
    {
        return partSource;
    }

    /**
     * A new handler on each call, so no handler object is shared between parses.
     */
    public ParseState getHandler()
    {
        return new PresentationHandler();
    }
}
