/*
 * Opens the settings entry of the package and parses it with a SettingsHandler rooted in the main
 * wordprocessing namespace.
 */
package com.fenlerel.office.word.convert.docx.settings;

import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.Namespace;
import com.fenlerel.office.word.convert.docx.DocxWriterContext;
import com.fenlerel.office.word.convert.docx.parts.BasePart;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class SettingsPart extends BasePart
{
    protected SettingsHandler settingsHandler;

    public SettingsPart(ZipFile zipFile,
                              DocxStreamNames streamNames,
                              DocxWriterContext ctx)
    {
        // Uses the constructor without a text context; the handler receives the context directly
        // instead.
        super(zipFile, streamNames);
        settingsHandler = new SettingsHandler(ctx);
    }

    @Override
    public InputStream openStream() throws OOXMLException, IOException
    {
        String name = streamNames.getExistingSettings();
        // A package without a settings entry fails here with OOXMLStreamMissing, whereas the
        // numbering part returns a null stream in the same situation.
        if (name == null) {
            throw new OOXMLStreamMissing();
        }
        return openEntry(name);
    }

    @Override
    public Namespace createRootNamespace()
    {
        return findNamespaceById(-1);
    }

    @Override
    public ParseState createRootState()
    {
        return settingsHandler;
    }

}
