/*
 * Imports a DOCX package into a DocumentModel. When the source is flagged as encrypted, it is
 * first decrypted into a temp file, and the package is then opened as a zip. Its parts are parsed
 * in a fixed order by part importers that each receive this object and call back into it. doImport
 * drives the sequence and sets importPhase before each step, and callbacks such as
 * beginCommentRange, addNote and addSection check that phase, so comments and notes must be read
 * before the main document that refers to them. Content callbacks write into whichever
 * DocumentEditor activeDocument points at; that editor is switched for comments, notes, headers,
 * footers and textboxes and restored afterwards. Raw XML passed to the write methods is appended
 * as tagged records to a RandomAccessFile, and progress is mapped from per-step ranges onto a 0 to
 * 1000 scale.
 */
package com.fenlerel.office.word.convert.docx;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.OOXMLStreamMissing;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.XMLRelationship;
import com.fenlerel.office.OOXML.parsing.content.relations.IdListener;
import com.fenlerel.office.OOXML.parsing.core.PartParser;
import com.fenlerel.office.OOXML.parsing.core.XmlContextSource;
import com.fenlerel.office.OOXML.parsing.core.XmlParseContext;
import com.fenlerel.office.OOXML.crypt.DecryptionListener;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.OOXML.crypt.EncryptionInfo;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.util.IntHolder;
import com.fenlerel.office.word.convert.ImportCanceledException;
import com.fenlerel.office.word.convert.ImporterBase;
import com.fenlerel.office.word.convert.docx.body.BodyPartImporter;
import com.fenlerel.office.word.convert.docx.comments.CommentsImporter;
import com.fenlerel.office.word.convert.docx.parsers.DocumentParser;
import com.fenlerel.office.word.convert.docx.parsers.DocxImageLoader;
import com.fenlerel.office.word.convert.docx.document.MainDocumentParser;
import com.fenlerel.office.word.convert.docx.elements.SectionCache;
import com.fenlerel.office.word.convert.docx.elements.ShadingParser;
import com.fenlerel.office.word.convert.docx.elements.UnderlineHandler;
import com.fenlerel.office.word.convert.docx.elements.BorderHandler;
import com.fenlerel.office.word.convert.docx.font.FontTablePart;
import com.fenlerel.office.word.convert.docx.headers.FooterPartImporter;
import com.fenlerel.office.word.convert.docx.headers.HeaderPartImporter;
import com.fenlerel.office.word.convert.docx.notes.NotesImporter;
import com.fenlerel.office.word.convert.docx.parts.SubPartImporterFour;
import com.fenlerel.office.word.convert.docx.settings.SettingsPartParser;
import com.fenlerel.office.word.convert.docx.shared.ImportStateCache;
import com.fenlerel.office.word.convert.docx.styles.StylesPart;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;
import com.fenlerel.office.word.documentModel.AssetOpener;
import com.fenlerel.office.word.documentModel.ElementPropertiesSource;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.graphics.ShapeTemplate;
import com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource;
import com.fenlerel.office.word.documentModel.math.LayoutElement;
import com.fenlerel.office.word.documentModel.styles.StylesParser;
import com.fenlerel.office.word.documentModel.DocumentEditor;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelHost;
import com.fenlerel.office.word.documentModel.properties.BookmarkProperties;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.CommentDocumentProperties;
import com.fenlerel.office.word.documentModel.properties.DocumentProperties;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.FieldProperties;
import com.fenlerel.office.word.documentModel.properties.HeaderFooterProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.NoteProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.TextboxProperties;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.util.SerializablePair;
import com.fenlerel.util.SerializableSparseArray;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.zip.ZipArchiveFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Acts as the callback target for the part importers created below, each of which is given this
 * object, so the overridden methods depend on the maps, editors and phase that doImport has set up
 * before parsing starts.
 */
public class DocxImporter extends ImporterBase implements DecryptionListener, ProgressListener2, PermissionRequester
{
    // Opens source document
    @Override
    public void open(File path, DocumentModel document) throws IOException
    {
        // Reopens an already imported document: the base class opens first, then the package file
        // is chosen, since an encrypted source is read through its decrypted temp copy rather than
        // directly.
        super.open(path, document);
        this.documentModel = document.getAssetOpener();
        if (_encrypted)
        {
            String tempFileName;
            // The temp name depends on _updated: prepare sets it to true and doImport sets it to
            // false, so open after prepare uses the first name and open after a plain import uses
            // the file decryptToTempFile wrote.
            tempFileName = _updated ? "re653654" : "e9t4evmk";
            path = tempFiles.getFile(tempFileName);
        }

        this.zipFile = new ZipArchiveFile(path);

        // The capture file is opened rather than created, so records written during import are
        // kept; tempFile is transient while _documentRels is not, so the stream names object is
        // pointed at the new handle here.
        tempFile = tempFiles.openFile("unknowndocx.bin");
        this._documentRels.setTempFile(tempFile);

        // images of the document read their data from the reopened package
        int imageCount = document.getImageCount();
        for (int i = 0; i < imageCount; ++i)
        {
            IImageSource imgSrc = document.getImage(i);
            // Images may be wrapped in a ReplaceableImageSource; the wrapped source is checked
            // instead, so wrapped DocxImage objects also get the new zip.
            if (imgSrc instanceof ReplaceableImageSource)
            {
                imgSrc = ((ReplaceableImageSource)imgSrc).getSource();
            }
            if ( imgSrc instanceof DocxImage )
            {
                DocxImage docxImage = (DocxImage) imgSrc;
                docxImage.setZipFile( this.zipFile );
            }
            // updateImage is called for every index, whether or not the source turned out to be a
            // DocxImage.
            document.updateImage(i);
        }
    }

    @Override
    protected boolean detectEncryption() throws IOException
    {
        // Only the first byte is read; an empty file makes read return -1, which counts as not
        // encrypted.
        FileInputStream s = new FileInputStream(inputFile);

        try
        {
            // an encrypted document starts with byte 0xD0 instead of a zip header
            return s.read() == 0xd0;
        }
        finally
        {
            try
            {
                // A failure to close is ignored so it cannot replace the detection result.
                s.close();
            }
            catch ( IOException ex )
            {
            }
        }
    }

    /**
     * Writes the decrypted package to the temp file that doImport then opens as a zip; the
     * password comes from the listener, and a null password cancels with ImportCanceledException
     * before anything is written.
     */
    private void decryptToTempFile() throws Exception
    {
        RandomAccessFile decryptedDoc = null;
        RandomAccessFile encryptedRandomFile = new RandomAccessFile(inputFile, "r");
        try
        {
            EncryptionInfo encryptInfo = EncryptionInfo.read(encryptedRandomFile);

            String password = listener.getPassword();
            if (password == null)
                throw new ImportCanceledException();
            // This object is the DecryptionListener, so decryption progress comes back through
            // reportProgress2; passwordAccepted and setPassword run only once createDecrypter has
            // returned without throwing.
            OOXMLDecrypter decrypter = encryptInfo.createDecrypter(password, this);
            listener.passwordAccepted();
            document.setPassword(password);

            InputStream encryptedDataInput = null;

            try
            {
                // The decrypted size is the total passed to updateProgress; a size of zero makes
                // updateProgress report nothing.
                long unzippedSize = decrypter.size();
                long readCount = 0;
                encryptedDataInput = decrypter.getInputStream();

                decryptedDoc = tempFiles.createFile("e9t4evmk");
                byte[] readData = new byte[1024];
                int countRead = 0;
                // With progressEnd still at its initial 0, an encrypted import gets the range 0 to
                // 200 here, so the copy fills the first fifth of the scale. Example: 512 of 2048
                // bytes gives 0 + 200 * 512 / 2048 = 50.
                advanceProgress(0);

                // Copies in 1024-byte blocks and stops at the first read returning 0 or -1;
                // checkCanceled before each write throws OOXMLCanceledException out of this
                // method.
                while ((countRead = encryptedDataInput.read(readData)) > 0)
                {
                    checkCanceled();
                    decryptedDoc.write(readData, 0, countRead);
                    readCount += countRead;
                    updateProgress(readCount, unzippedSize);
                }
            }
            finally
            {
                // Both the decrypter stream and the temp file are closed in finally, so a cancel
                // or read error still releases them.
                if (encryptedDataInput != null)
                {
                    try
                    {
                        encryptedDataInput.close();
                    }
                    catch ( Exception ex )
                    {
                    }
                }
                if (decryptedDoc != null)
                {
                    decryptedDoc.close();
                }
            }
        }
        finally
        {
            try
            {
                encryptedRandomFile.close();
            }
            catch ( IOException ex )
            {
            }
        }
    }

    /**
     * Forwards byte counts from the decrypter straight to the listener, bypassing the 0 to 1000
     * scale.
     */
    public void reportProgress2(int bytesRead)
    {
        listener.onDecryptProgress(bytesRead);
    }

    // Runs the importer
    // throws ImportCanceledException if canceled
    @Override
    protected void doImport() throws Exception
    {
        // Cleared so that a later open picks the temp file written by decryptToTempFile rather
        // than the one prepare uses.
        this._updated = false; // used only in update

        File unzipped;
        if (_encrypted)
        {
            decryptToTempFile();
            unzipped = tempFiles.getFile("e9t4evmk");
        }
        else
        {
            unzipped = inputFile;
        }

        // ZipException and IOException pass through unchanged; any other failure while opening the
        // package becomes OOXMLException.
        try
        {
            this.zipFile = new ZipArchiveFile(unzipped);
        }
        catch ( ZipException ex )
        {
            throw ex;
        }
        catch ( IOException ex )
        {
            throw ex;
        }
        catch ( Exception ex )
        {
            throw new OOXMLException();
        }
        // A fresh capture file is created for each import; the write methods append raw XML
        // records to it, and getCurrentPosition reports offsets into it.
        tempFile = tempFiles.createFile("unknowndocx.bin");
        this.documentModel = document.getAssetOpener();

        try
        {
            // DocumentRels for the whole document: maps streams to relation ids
            this._documentRels = new DocxStreamNames(this.zipFile, this.tempFile);

            // The parse context must exist before the first part is loaded, since parsers reach it
            // through getXmlContext and getContextSource.
            this.xmlContext = new XmlParseContext();

            // Each advanceProgress closes the previous range and opens the next; for an
            // unencrypted file the ranges are 0-50, 50-60, 60-80, 80-150, 150-200, 200-240,
            // 240-260, 260-280 and 280-999.
            advanceProgress(50);
            this.importNumberingPart();

            checkCanceled();

            // Phase 2 is set here rather than inside importBodyPart, and importSettingsPart sets
            // no phase, so the settings part also runs in phase 2.
            importPhase = 2;

            advanceProgress(60);
            this.importBodyPart();

            this.importSettingsPart();
            checkCanceled();

            advanceProgress(80);
            this.importNotesPart();
            checkCanceled();

            advanceProgress(150);
            // The styles step (phase 5) runs before SubPartImporterFour (phase 4), and
            // resolveStyles runs only after both have finished.
            this.importDefaultStyles();
            checkCanceled();

            advanceProgress(200);
            this.importSubPartFour();
            checkCanceled();

            this.styleRegistry.resolveStyles( this );

            advanceProgress(240);
            // Comments, footnotes and endnotes are loaded before the main document because they
            // fill commentRefs, footnoteIndexes and endnoteIndexes, which the main document's
            // callbacks look up.
            this.importCommentsPart();

            advanceProgress(260);
            this.importFootnotesPart();

            advanceProgress(280);
            this.importEndnotesPart();

            advanceProgress(999);
            this.importMainDocument();
            // The final report is 1000 directly, a value updateProgress never reports because it
            // caps computed values at 999.
            reportProgress(1000);

            // Collected unknown elements are stored as document property 2 only when at least one
            // exists, before applyDocumentProperties hands the whole set to the document.
            if ( this.unknownElements.size() > 0 )
            {
                this.documentProperties.putProperty(
                        2,
                        new UnknownDataArrayProperty(unknownElements)
                    );
            }

            applyDocumentProperties();

            // Cleared last so that the freshly imported document starts out as unmodified.
            document.setModified(false);
        }
        catch ( OOXMLCanceledException ex )
        {
            // A cancel raised while loading parts surfaces as ImportCanceledException, and a SAX
            // error as FileCorruptedException.
            throw new ImportCanceledException();
        }
        catch ( SAXException ex )
        {
            throw new FileCorruptedException(ex);
        }
        finally
        {
            // The per-import maps are dropped in finally, so they are released whether the import
            // succeeds, fails or is canceled; callbacks using them would find null after doImport
            // returns.
            this.xmlContext = null;

            this.styleRegistry = null;
            this.styleIds = null;
            this.activeDocument = null;
            this.bookmarks = null;
            this.fieldStack = null;
            this.commentRefs = null;
            this.footnoteIndexes = null;
            this.endnoteIndexes = null;
            this.listFormatIds = null;
            this.listOverrideIds = null;
            this.shapeTemplates = null;
            // The static caches are cleared in the same finally, so this cleanup also happens when
            // parsing throws.
            this.resetSharedState();
        }
    }

    @Override
    public void close() throws IOException
    {
        // The field is set to null after closing, so a second close does nothing.
        if (zipFile != null)
        {
            zipFile.close();
            zipFile = null;
        }
    }

// clears static caches that would otherwise keep state between imports

    protected void resetSharedState()
    {
        UnderlineHandler.clearCache();
        ShadingParser.clearPatterns();
        BorderHandler.clearCache();
        SectionCache.clearCache();
        ImportStateCache.clearCache();
    }

    /**
     * Loads the part handled by SubPartImporterFour in phase 4; any Throwable, errors included, is
     * printed and swallowed, so a failure here never stops the import.
     */
    protected void importSubPartFour()
    {
        try
        {
            importPhase = 4;
            SubPartImporterFour subPart = new SubPartImporterFour(this.zipFile, this._documentRels, this);
            subPart.load(this);
        }
        catch ( Throwable ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the package styles part, then reads defaultStyles.xml with a StylesParser given this
     * importer and the AssetOpener, and finally copies the style registry into the document.
     */
    protected void importDefaultStyles() throws Exception
    {
        importPhase = 5;

        StylesPart stylesPart = new StylesPart(this.zipFile, this._documentRels, this);
        stylesPart.load(this);

        String path = "defaultStyles.xml";
        StylesParser parser =
            new StylesParser(path, this, this, this.documentModel);

        parser.parse();

        // applyTo runs before resolveStyles in doImport, so the document receives the registry
        // contents as they stand after these two parse steps.
        styleRegistry.applyTo(document);
    }

    /**
     * Registers a style in the registry and also in styleIds under its name for getStyleId; a
     * second style with the same name replaces the earlier styleIds entry.
     */
    @Override
    public void addStyle(StyleEntry curStyle)
    {
        styleRegistry.addStyle(curStyle);
        styleIds.put(curStyle.style.getName(), curStyle);
    }

    /**
     * Phase 1 reads the part whose path getThemePath returns, using a DocxImageLoader with null as
     * its last argument; when there is no such path, the step is skipped.
     */
    protected void importNumberingPart() throws Exception
    {
        importPhase = 1;

        String fileName = _documentRels.getThemePath();
        if ( fileName != null )
        {
            PartParser loader = new DocxImageLoader(this.zipFile, fileName, this.xmlContext, null);
            loader.load( this );
        }
    }

    /**
     * Phase 3 loads the font table part; a package without one raises OOXMLStreamMissing, which is
     * ignored.
     */
    protected void importNotesPart() throws Exception
    {
        importPhase = 3;

        try
        {
            FontTablePart fontTable = new FontTablePart(this.zipFile, this._documentRels, this.document, this);
            fontTable.load(this);
        }
        catch ( OOXMLStreamMissing ex )
        {
        }
    }

    /**
     * Loads the body part strictly, and if that throws OOXMLException, loads it once more in
     * lenient mode on the same importer; an OOXMLException from the second attempt propagates,
     * while a missing stream is ignored either way.
     */
    protected void importBodyPart() throws Exception
    {
        try
        {
            BodyPartImporter importer = new BodyPartImporter(this.zipFile, this._documentRels, this);

            try
            {
                importer.load(this);
            }
            catch(OOXMLException ex)
            {
                importer.setLenient(true);
                importer.load(this);
            }
        }
        catch ( OOXMLStreamMissing ex )
        {
        }
    }

    /**
     * A missing settings stream is skipped without error.
     */
    protected void importSettingsPart() throws Exception
    {
        try
        {
            SettingsPartParser settings = new SettingsPartParser(this.zipFile, _documentRels, this);
            settings.load(this);
        }
        catch ( OOXMLStreamMissing ex )
        {
        }
    }

    /**
     * Starts a new range at the end of the previous one and reports its start. When encrypted, the
     * requested end is squeezed into 200..999 after decryption's 0..200; for example, 50 becomes
     * 200 + 50 * 4 / 5 = 240, and 999 becomes 200 + 3996 / 5 = 999 with integer division.
     */
    private void advanceProgress(int progressEnd)
    {
        progressStart = this.progressEnd;
        progressCurrent = this.progressEnd;
        reportProgress(progressCurrent);

        this.progressEnd = _encrypted ? 200 + (progressEnd * 4) / 5 : progressEnd;
    }

    /**
     * Throws OOXMLCanceledException when the base class reports a cancel; inside doImport's try
     * block that becomes ImportCanceledException.
     */
    public void checkCanceled()
    {
        if ( this.isCanceled() )
            throw new OOXMLCanceledException();
    }

    /**
     * Maps a position within the current part onto the current range and reports only increases.
     * Example: for range 200 to 240, position 300 of 1200 gives 200 + 40 * 300 / 1200 = 210. The
     * product is computed in long so that large positions cannot overflow int before the division.
     */
    public void updateProgress(long position, long totalSize)
    {
        if ( totalSize == 0 )
        {
            return;
        }

        int current = (int) ( progressStart +
                (long)(progressEnd - progressStart) * position / totalSize
                );
        // 1000 is kept for doImport's final report, so a fully read part reports 999.
        if ( current == 1000 )
            current = 999;

        if ( current > progressCurrent )
        {
            progressCurrent = current;
            reportProgress(progressCurrent);
        }
    }

    public DocumentModelHost getDocumentModel()
    {
        return document;
    }

    @Override
    public DocumentEditor getActiveDocument()
    {
        return activeDocument;
    }

    @Override
    public int getStyleIndex(String id)
    {
        return styleRegistry.getStyleIndex(id);
    }

    /**
     * Returns the _id of the style registered under this name, or -1 when no style with that name
     * was added.
     */
    @Override
    public int getStyleId(String id)
    {
        StyleEntry curStyle = styleIds.get(id);

        if (curStyle == null)
        {
            return -1;
        }

        return curStyle._id;
    }

    @Override
    public XmlParseContext getXmlContext()
    {
        return this.xmlContext;
    }

    @Override
    public XmlContextSource getContextSource()
    {
        return getXmlContext();
    }

    /**
     * Phase 9 imports the main document. Every sub-editor is fetched up front because header,
     * footer and textbox callbacks switch activeDocument to them mid-parse; body textboxes reach
     * the textbox document through currentFootnoteDocument and swapToSavedSection.
     */
    protected void importMainDocument() throws Exception
    {
        importPhase = 9;

        activeDocument = document.getMainDocument();
        headerDocument = document.getHeaderDocument();
        footerDocument = document.getFooterDocument();
        mainTextDocument = document.getTextboxDocument();
        endnoteDocument = document.getHeaderFooterTextboxDocument();
        currentFootnoteDocument = mainTextDocument;
        // getTarget and getRelationship receive a null stream name for the main document, whereas
        // comments, notes and headers set their own part path.
        _subDocumentStreamName = null;

        MainDocumentParser parser = new MainDocumentParser(this.zipFile, this._documentRels, this);
        parser.load(this);

        // sectionEnded becomes true at the first addSection of phase 9, so endSection is called
        // here only when the main document reported no section at all.
        if (sectionEnded == false)
            activeDocument.endSection();

        // undo is then called on the main editor and on each sub-editor, and the sub-editor fields
        // are set to null.
        activeDocument.undo();

        headerDocument.undo(); headerDocument = null;
        footerDocument.undo(); footerDocument = null;
        mainTextDocument.undo(); mainTextDocument = null;
        endnoteDocument.undo(); endnoteDocument = null;
    }

    /**
     * Phase 6 parses comments into the comments document, if the model has one, with relationship
     * lookups scoped to the comments part; addComment records each comment's index in commentRefs
     * for the main document's comment ranges.
     */
    protected void importCommentsPart() throws Exception
    {
        importPhase = 6;

        activeDocument = document.getCommentsDocument();

        if ( activeDocument != null )
        {
            _subDocumentStreamName = _documentRels.getCommentsPath();
            _documentRels.loadSubDocumentRels(this.zipFile, _subDocumentStreamName);
            CommentsImporter importer = new CommentsImporter(this.zipFile, this._documentRels, this);
            importer.load(this);

            activeDocument.undo();
        }
    }

    /**
     * Phase 7 mirrors importCommentsPart for footnotes; the NotesImporter receives the part and
     * element names and the value 5, and addNote stores each footnote's index under its numeric
     * id.
     */
    protected void importFootnotesPart() throws Exception
    {
        importPhase = 7;

        activeDocument = document.getFootnotesDocument();
        if ( activeDocument != null )
        {
            _subDocumentStreamName = _documentRels.getFootnotesPath();
            _documentRels.loadSubDocumentRels(this.zipFile, _subDocumentStreamName);
            NotesImporter importer =
                new NotesImporter(this.zipFile, this._documentRels, this,
                "footnotes", "footnote", 5);
            importer.load(this);

            activeDocument.undo();
        }
    }

    /**
     * Phase 8 does the same for endnotes with the value 6, filling endnoteIndexes.
     */
    protected void importEndnotesPart() throws Exception
    {
        importPhase = 8;

        activeDocument = document.getEndnotesDocument();
        if ( activeDocument != null )
        {
            _subDocumentStreamName = _documentRels.getEndnotesPath();
            _documentRels.loadSubDocumentRels(this.zipFile, _subDocumentStreamName);
            NotesImporter importer =
                new NotesImporter(this.zipFile, this._documentRels, this,
                "endnotes", "endnote", 6);
            importer.load(this);

            activeDocument.undo();
        }
    }

    /**
     * Fields nest: each beginField pushes its own state, so a field inside another field keeps a
     * separate instruction and written flag.
     */
    @Override
    public void beginField()
    {
        final FieldState state = new FieldState();
        state.fieldWritten = false;
        fieldStack.push(state);
    }

    /**
     * A field whose result was never begun is inserted here, so a field with only an instruction
     * still appears; an endField with no open field is ignored.
     */
    @Override
    public void endField()
    {
        if (fieldStack.empty())
            return;

        final FieldState state = fieldStack.peek();
        if (!state.fieldWritten)
            beginFieldResult();
        fieldStack.pop();

        activeDocument.selectAll();
    }

    /**
     * Inserts the field into the active editor with the collected instruction as property 700, and
     * marks it written so endField does not insert it twice; it peeks the stack, so a beginField
     * must be open.
     */
    @Override
    public void beginFieldResult()
    {
        final FieldState state = fieldStack.peek();
        assert activeDocument != null;

        final FieldProperties fProps = new FieldProperties();
        // If no instruction was appended, state.instruction is still null when it is wrapped.
        fProps.putProperty(700, new StringProperty(state.instruction));
        activeDocument.insertField(fProps);

        state.fieldWritten = true;
    }

    /**
     * Instruction text may arrive in pieces, which are joined in arrival order; text arriving with
     * no open field is dropped.
     */
    @Override
    public void appendFieldInstruction(String instruction)
    {
        if (fieldStack.empty())
            return;

        final FieldState state = fieldStack.peek();
        if (state.instruction == null)
            state.instruction = instruction;
        else
            state.instruction += instruction;
    }

    @Override
    public void endHyperlink()
    {
        endField();
    }

    /**
     * Turns a hyperlink into a field: the relationship id is resolved within the current part, the
     * instruction is built, and the result is begun at once. Example: target a.html and anchor top
     * give HYPERLINK "a.html" \l "top" followed by a space; an empty or null target or anchor is
     * left out.
     */
    @Override
    public void beginHyperlink(String targetid, String anchor)
    {
        String target = this._documentRels.getTarget(this._subDocumentStreamName, targetid);

        beginField();
        appendFieldInstruction("HYPERLINK ");
        if (target != null && target.length() != 0)
            appendFieldInstruction("\"" + target + "\" ");
        if (anchor != null && anchor.length() != 0)
            appendFieldInstruction("\\l \"" + anchor + "\" ");
        beginFieldResult();
    }

    /**
     * Comment ranges are applied only while the main document is parsed; ranges met in other parts
     * are ignored. The id must be numeric, since Integer.parseInt throws on other text, and an id
     * with no comment recorded in phase 6 is skipped.
     */
    @Override
    public void beginCommentRange(String inst)
    {
        if (importPhase != 9)
            return;

        final CommentRef ref = commentRefs.get(Integer.parseInt(inst));
        if (ref != null)
            activeDocument.beginCommentRange(ref._index);
    }

    @Override
    public void endCommentRange(String inst)
    {
        if (importPhase != 9)
            return;

        final CommentRef ref = commentRefs.get(Integer.parseInt(inst));
        if (ref != null)
        {
            activeDocument.endCommentRange(ref._index);
            // The flag lets isCommentMarked report that this comment's range has been closed.
            ref.commentMarked = true;
        }
    }

    /**
     * Unlike the range methods, this runs in any phase; unknown ids give false.
     */
    @Override
    public boolean isCommentMarked(String inst)
    {
        final CommentRef ref = commentRefs.get(Integer.parseInt(inst));
        return ref != null ? ref.commentMarked : false;
    }

    /**
     * Called while the comments part is parsed: the comment's properties are stored in the
     * comments editor, and the returned index is kept under the comment's numeric id; a repeated
     * id replaces the earlier entry.
     */
    @Override
    public void addComment(int id, CommentDocumentProperties dProps)
    {
        assert importPhase == 6;

        final ElementPropertiesSource doc = (ElementPropertiesSource)activeDocument;
        assert doc != null;

        final int index = doc.getPropertyValue(dProps);
        final CommentRef ref = new CommentRef();
        ref._index = index;
        commentRefs.put(id, ref);
    }

    /**
     * Begins a bookmark with the given id and name.
     */
    @Override
    public void beginBookmark(String id, String name, String colFirst, String colLast)
    {
        assert activeDocument != null;

        // The bookmark starts in the active editor and its properties stay under the id until
        // endBookmark; names starting with an underscore, such as _Toc12, also get property 401
        // set to true. A repeated id replaces the stored properties.
        final BookmarkProperties props = new BookmarkProperties();
        props.putProperty(400, new StringProperty(name));
        if (name.length() > 0 && name.charAt(0) == '_')
        {
            final BooleanProperty hidden = BooleanProperty.TRUE;
            props.putProperty(401, hidden);
        }
        activeDocument.beginBookmark(props);
        bookmarks.put(id, props);
    }

    /**
     * Ends the bookmark begun under this id and forgets it; an end without a matching begin is
     * ignored, and a second end for the same id does nothing.
     */
    @Override
    public void endBookmark(String id)
    {
        final BookmarkProperties props = bookmarks.get(id);
        if (props != null)
        {
            activeDocument.endBookmark(props);
            bookmarks.remove(id);
        }
    }

    @Override
    public void setCellProperties(CellProperties props)
    {
        assert activeDocument != null;

        activeDocument.setCellProperties(props);
    }

    /**
     * Table properties met at the start of a table are not acted on here; setTableProperties
     * carries them to the editor.
     */
    @Override
    public void beginTableProperties(TableProperties tblProps)
    {
    }

    @Override
    public void setTableProperties(TableProperties props)
    {
        assert activeDocument != null;

        activeDocument.setTableProperties(props);
    }

    @Override
    public void setRowProperties(TableRowProperties props)
    {
        assert activeDocument != null;

        activeDocument.setRowProperties(props);
    }

    @Override
    public void beginTable()
    {
        assert activeDocument != null;

        // Starting a table, like clearing the selection, resets skipCount, so a break inserted by
        // insertParagraphBreak beforehand does not suppress the next endParagraph's break.
        skipCount = 0;

        activeDocument.beginTable();
    }

    @Override
    public void clearSelection()
    {
        assert activeDocument != null;

        skipCount = 0;

        activeDocument.clearSelection();
    }

    @Override
    public void endRow()
    {
        assert activeDocument != null;

        activeDocument.endRow();
    }

    /**
     * When insertParagraphBreak already handled this paragraph (skipCount above zero), only the
     * counter is reset; otherwise a newline and a break are inserted here. Either way, the
     * paragraph is then ended.
     */
    @Override
    public void endParagraph()
    {
        assert activeDocument != null;

        if (skipCount == 0)
        {
            activeDocument.insertText("\n");
            activeDocument.redo();
            activeDocument.insertBreak();
            // emptyParagraphCount counts every break inserted, whatever the paragraph held, and
            // addSection reads it.
            emptyParagraphCount++;
        }
        else
        {
            skipCount = 0;
        }

        activeDocument.endParagraph();
    }

    /**
     * A break is inserted before a section only while emptyParagraphCount is still 0, so at least
     * one exists. Section properties are applied and the section ended only in phase 9; in other
     * phases only the break step runs.
     */
    @Override
    public void addSection(SectionProperties props)
    {
        if (emptyParagraphCount == 0)
        {
            activeDocument.insertText("\n");
            activeDocument.redo();
            activeDocument.insertBreak();
            emptyParagraphCount++;
        }

        if (importPhase == 9)
        {
            activeDocument.setSectionProperties(props);
            activeDocument.endSection();
            // Tells importMainDocument not to close a final section itself.
            sectionEnded = true;
        }
    }

    /**
     * Stores the model's id for a list definition under the file's list id, so getListId can
     * translate file ids into model ids.
     */
    @Override
    public void addList(ListProperties props, int id)
    {
        int propId = document.addList(props);
        listFormatIds.put(id, propId);
    }

    @Override
    public void addListOverride(ListProperties props, int nid)
    {
        int propId = document.addList(props);
        listOverrideIds.put( nid, propId );
    }

    /**
     * An unknown id gives -1, as does an unknown override id in getListOverrideId.
     */
    @Override
    public int getListId(int nid)
    {
         return listFormatIds.get(nid, -1);
    }

    @Override
    public int getListOverrideId(int nid)
    {
         return listOverrideIds.get(nid, -1);
    }

    @Override
    public int findByName(String id)
    {
        return document.findByName(id);
    }

    /**
     * Internal relationships become a DocxImage that reads its target path from the package, with
     * a MIME type chosen from the extension regardless of case; for example, media/image1.PNG
     * gives image/png, and .bmp gives image/unknown. A null id, an unknown relationship or a
     * TargetMode of External yields an empty DocxImage, so every call still adds an image and
     * returns its model index.
     */
    @Override
    public int addImage(String relId)
    {
        if (relId != null)
        {
            XMLRelationship rel = _documentRels.getRelationship(_subDocumentStreamName, relId);
            if(
                    rel != null &&
                    (
                        rel._TargetMode == null ||
                        rel._TargetMode.compareTo( "External") != 0
                    )
            )
            {
                // Paths are resolved relative to the current part, so images in headers, notes and
                // comments use that part's relationships.
                String path = _documentRels.getResolvedPath(_subDocumentStreamName, relId);
                String pathLC = path.toLowerCase();

                String extension = "image/unknown";

                if (pathLC.endsWith(".jpg") || pathLC.endsWith(".jpeg"))
                    extension = "image/jpeg";
                else if (pathLC.endsWith(".png"))
                    extension = "image/png";
                else if (pathLC.endsWith(".gif"))
                    extension = "image/gif";
                else if (pathLC.endsWith(".emf"))
                    extension = "image/x-emf";
                else if (pathLC.endsWith(".wmf"))
                    extension = "image/x-wmf";
                else if (pathLC.endsWith(".tiff"))
                    extension = "image/tiff";

                DocxImage image = new DocxImage(this.zipFile, path, extension);
                return document.addImage( image );
            }
        }

        DocxImage image = new DocxImage();
        return document.addImage( image );
    }

    /**
     * Maps the note type onto property 1500: separator 1, continuationSeparator 2,
     * continuationNotice 3, and anything else or null 0. In phase 7 the index goes into
     * footnoteIndexes and in phase 8 into endnoteIndexes; in any other phase nothing is stored.
     * The id must parse as an int.
     */
    @Override
    public void addNote(String type, String id)
    {
        final NoteProperties props = new NoteProperties();

        if (type != null)
            if (type.compareTo("separator") == 0)
                props.putProperty(1500, IntProperty.create(1));
            else
                if (type.compareTo("continuationSeparator") == 0)
                    props.putProperty(1500, IntProperty.create(2));
                else
                    if (type.compareTo("continuationNotice") == 0)
                        props.putProperty(1500, IntProperty.create(3));
                    else
                        props.putProperty(1500, IntProperty.create(0));
        else
            props.putProperty(1500, IntProperty.create(0));

        final ElementPropertiesSource doc = (ElementPropertiesSource)activeDocument;
        assert doc != null;

        if (importPhase == 7)
        {
            final int index = doc.getPropertyValue(props);
            footnoteIndexes.put(Integer.parseInt(id), index);
        }
        else
        {
            if (importPhase == 8)
            {
                final int index = doc.getPropertyValue(props);
                endnoteIndexes.put(Integer.parseInt(id), index);
            }
        }
    }

    /**
     * Parses the note id and looks it up, returning -1 for unknown ids; a non-numeric id also
     * gives -1 unless assertions are enabled, in which case assert false throws AssertionError.
     */
    private static int lookupIndex(String s, SparseIntArray map)
    {
        try
        {
            int id = Integer.parseInt(s);
            return map.get(id, -1);
        }
        catch ( NumberFormatException ex )
        {
            assert false;
        }
        return -1;
    }

    @Override
    public int getEndnoteIndex(String s)
    {
        return lookupIndex(s, endnoteIndexes);
    }

    @Override
    public int getFootnoteIndex(String s)
    {
        return lookupIndex(s, footnoteIndexes);
    }

    /**
     * Per-field entry on fieldStack: the instruction gathered so far and whether the field has
     * been inserted into the editor.
     */
    static class FieldState
    {
        String instruction;
        public boolean fieldWritten;
    }

    /**
     * Links a comment id to its property index in the comments editor and records whether its
     * range end has been seen.
     */
    static class CommentRef
    {
        public int _index;
        public boolean commentMarked;
    }

    public ZipFile getZipFile()
    {
        return this.zipFile;
    }

    /**
     * These three collectors keep namespace declarations, unknown attributes and default
     * namespaces keyed by indexRef; the getters below return only the entry at key 0.
     */
    @Override
    public void addNamespaces(int indexRef, LinkedList<XMLNamespace> namespaces)
    {
        this._namespaces.append( indexRef, namespaces );
    }

    @Override
    public void addUnknownAttributes(int indexRef, LinkedList<SerializablePair<String, String>> unknownAttributes)
    {
        this._unknownAttributes.append( indexRef, unknownAttributes );
    }

    @Override
    public void addDefaultNamespace(int indexRef, XMLNamespace defaultNamespace)
    {
        this._defaultNamespaces.append( indexRef, defaultNamespace );
    }

    public LinkedList<XMLNamespace> getNamespaces()
    {
        return this._namespaces.get( 0 );
    }

    public LinkedList<SerializablePair<String, String>> getUnknownAttributes()
    {
        return this._unknownAttributes.get( 0 );
    }

    public XMLNamespace getDefaultNamespace()
    {
        return this._defaultNamespaces.get( 0 );
    }

    public DocxStreamNames getDocumentRels()
    {
        return this._documentRels;
    }

    /**
     * Resolves the header relationship id to a part path, imports that part, and writes its index
     * into dataIndex when one is given. It returns the path, or null when the id is unknown or the
     * lookup throws OOXMLException; with assertions on, those cases throw AssertionError instead.
     */
    @Override
    public String importHeader(int index, String id, IntHolder dataIndex)
    {
        String path;
        try
        {
            path = this._documentRels.getPathById(id);
            if ( path != null )
            {
                int value = this.importHeaderPart(path, index);
                if ( dataIndex != null ) dataIndex._value = value;
            }
            else
            {
                assert false;
                path = null;
            }
        }
        catch ( OOXMLException ex )
        {
            assert false;
            path = null;
        }

        return path;
    }

    /**
     * Same steps as importHeader, but for footers through importFooterPart.
     */
    @Override
    public String importFooter(int index, String id, IntHolder dataIndex)
    {
        String path;
        try
        {
            path = this._documentRels.getPathById(id);
            if ( path != null )
            {
                int value = this.importFooterPart(path, index);
                if ( dataIndex != null ) dataIndex._value = value;
            }
            else
            {
                assert false;
                path = null;
            }
        }
        catch ( OOXMLException ex )
        {
            assert false;
            path = null;
        }

        return path;
    }

    /**
     * Parses a header part into the header editor mid-way through the main document, then restores
     * every swapped field. Textboxes inside the header go to endnoteDocument, which
     * importMainDocument set from getHeaderFooterTextboxDocument, because currentFootnoteDocument
     * points there for the duration.
     */
    protected int importHeaderPart( String path, int index )
    {
        DocumentEditor savedDoc = this.activeDocument;
        ElementPropertiesSource savedFnDoc = this.currentFootnoteDocument;
        int dataIndex;
        try
        {
            this.activeDocument = headerDocument;
            this.currentFootnoteDocument = endnoteDocument;
            String backup = this._subDocumentStreamName;
            // While this path is set, callbacks such as addImage and beginHyperlink look up
            // relationships in the header part's own relationship list.
            this._subDocumentStreamName = path;
            try
            {
                this._documentRels.loadSubDocumentRels(this.zipFile, this._subDocumentStreamName);
                HeaderPartImporter hfp = new HeaderPartImporter( this.zipFile, this._documentRels, this, path );
                // A null progress listener is passed, so header parsing does not move the progress
                // bar.
                hfp.load( (ProgressListener2)null );
                // The header is recorded with its index as property 1600, and getPropertyValue's
                // result is what importHeader hands back through dataIndex.
                HeaderFooterProperties props = new HeaderFooterProperties();
                props.putProperty(
                        1600,
                        IntProperty.create( index )
                );
                dataIndex = ( (ElementPropertiesSource)this.activeDocument ).getPropertyValue(
                        props
                );
            }
            catch ( Exception ex )
            {
                // Any failure gives -1 (or AssertionError with assertions on), and the finally
                // blocks still restore the stream name, editor and textbox target.
                assert false;
                dataIndex = -1;
            }
            finally
            {
                this._subDocumentStreamName = backup;
            }
        }
        finally
        {
            this.activeDocument = savedDoc;
            this.currentFootnoteDocument = savedFnDoc;
        }

        return dataIndex;
    }

    /**
     * Mirrors importHeaderPart with the footer editor and FooterPartImporter; the same property
     * 1600, -1 on failure and restore order apply.
     */
    protected int importFooterPart( String path, int index )
    {
        DocumentEditor savedDoc = this.activeDocument;
        ElementPropertiesSource savedFnDoc = this.currentFootnoteDocument;
        int dataIndex;
        try
        {
            this.activeDocument = footerDocument;
            this.currentFootnoteDocument = endnoteDocument;
            String backup = this._subDocumentStreamName;
            this._subDocumentStreamName = path;
            try
            {
                this._documentRels.loadSubDocumentRels( this.zipFile, this._subDocumentStreamName );
                FooterPartImporter hfp = new FooterPartImporter( this.zipFile, this._documentRels, this, path );
                hfp.load( (ProgressListener2)null );
                HeaderFooterProperties props = new HeaderFooterProperties();
                props.putProperty(
                        1600,
                        IntProperty.create( index )
                );
                dataIndex = ( (ElementPropertiesSource)this.activeDocument ).getPropertyValue(
                        props
                );
            }
            catch ( Exception ex )
            {
                assert false;
                dataIndex = -1;
            }
            finally
            {
                this._subDocumentStreamName = backup;
            }
        }
        finally
        {
            this.activeDocument = savedDoc;
            this.currentFootnoteDocument = savedFnDoc;
        }

        return dataIndex;
    }

    /**
     * Every write method seeks to the end first, so after a write this position is the current
     * length of the capture file.
     */
    @Override
    public int getCurrentPosition() throws IOException
    {
        return (int)( this.tempFile.getFilePointer());
    }

    /**
     * Record layout: tag byte 1, then the end tag text in writeUTF form.
     */
    @Override
    public void writeEndElement(String text) throws IOException
    {
        this.tempFile.seek( this.tempFile.length() );
        this.tempFile.writeByte(1);
        this.tempFile.writeUTF( text );
    }

    /**
     * Start-element record layout: tag byte 0, the qualified name, an int attribute count, then
     * each attribute's name and chunked value. Example: a 50000-character value becomes chunks of
     * 21845, 21845 and 6310 characters followed by the end byte.
     */
    @Override
    public void writeStartElement(String qName, Attributes attrs) throws IOException
    {
        this.tempFile.seek( this.tempFile.length() );
        this.tempFile.writeByte(0);
        this.tempFile.writeUTF( qName );

        int count = attrs.getLength();
        this.tempFile.writeInt( count );
        for ( int index = 0; index < count; ++index )
        {
            String value = attrs.getValue(index);
            String name = attrs.getQName(index);
            this.tempFile.writeUTF( name );

            final int length = value.length();
            for(int offset = 0; offset < length;)
            {
                // The value is written as tag-3 chunks of at most 21845 characters each (65535
                // encoded bytes), and tag 4 ends the value. An empty value is therefore just the byte 4.
                int characters = Math.min(65535 / 3, length - offset);

                this.tempFile.writeByte(3);
                this.tempFile.writeUTF(value.substring(offset, offset + characters));

                offset += characters;
            }
            this.tempFile.writeByte(4);
        }
    }

    /**
     * Attribute-only record layout: tag byte 5, followed by the same count, name and chunked value
     * layout as writeStartElement, with no element name.
     */
    @Override
    public void writeAttributes(Attributes attrs) throws IOException
    {
        this.tempFile.seek( this.tempFile.length() );
        this.tempFile.writeByte(5);

        int count = attrs.getLength();
        this.tempFile.writeInt( count );
        for ( int index = 0; index < count; ++index )
        {
            String value = attrs.getValue(index);
            String name = attrs.getQName(index);
            this.tempFile.writeUTF( name );

            final int length = value.length();
            for(int offset = 0; offset < length;)
            {
                int characters = Math.min(65535 / 3, length - offset);
                this.tempFile.writeByte(3);
                this.tempFile.writeUTF(value.substring(offset, offset + characters));
                offset += characters;
            }
            this.tempFile.writeByte(4);
        }
    }

    /**
     * A reader must join consecutive tag 2 records to rebuild text longer than 21845 characters,
     * since no end marker follows them.
     */
    public void writeCharacters(char[] characters, int start, int length) throws IOException
    {
        this.tempFile.seek( this.tempFile.length() );

        while(length > 0)
        {
            // Tag 2 records carry text in pieces of at most 21845 characters (65535 encoded bytes).
            // A zero length writes nothing.
            this.tempFile.writeByte(2);
            int writable = Math.min(65535 / 3, length);
            this.tempFile.writeUTF( new String(characters, start, writable) );

            start += writable;
            length -= writable;
        }
    }

    @Override
    public long getMarkedPosition()
    {
        return this.tempFilePosition;
    }

    /**
     * Records the current file pointer, which getMarkedPosition returns until the next mark.
     */
    public void markTempPosition() throws IOException
    {
        this.tempFilePosition = this.tempFile.getFilePointer();
    }

    /**
     * Properties accumulate in one DocumentProperties object and reach the model only through
     * applyDocumentProperties, which doImport calls after the main document.
     */
    @Override
    public void setDocumentProperty(int id, Property value)
    {
        this.documentProperties.putProperty( id, value );
    }

    @Override
    public void applyDocumentProperties()
    {
        this.document.setDocumentProperties(this.documentProperties);
    }

    @Override
    public DocumentProperties getDocumentProperties()
    {
        return this.documentProperties;
    }

    /**
     * Keeps the highest drawing id seen, so nextDrawingId hands out ids above it. Example: after
     * ids 3, 7 and 5 are reported, nextDrawingId returns 8, then 9.
     */
    @Override
    public void updateLastDrawingId(int id)
    {
        if ( this._lastDrawingID < id )
            this._lastDrawingID = id;
    }

    public int nextDrawingId()
    {
        ++this._lastDrawingID;
        return this._lastDrawingID;
    }

    /**
     * Returns 0 regardless of the progress reached.
     */
    @Override
    public int getProgressValue()
    {
        return 0;
    }

    /**
     * Prepares an update of an existing document: the package is opened from the path, or from the
     * second temp name when encrypted, and _updated is set so that a following open uses that same
     * temp name.
     */
    @Override
    public void prepare(File path, DocumentModel document) throws IOException
    {
        super.prepare( path,  document);
        File unzipped = _encrypted ? tempFiles.getFile("re653654") : path;
        this.zipFile = new ZipArchiveFile(unzipped);
        this._updated = true;
    }

    public RandomAccessFile getTempFile()
    {
        return this.tempFile;
    }

    /**
     * Inserts a paragraph break carrying the run properties and, when sectionProps is given, ends
     * a section with it. If the run is marked noProof, nothing is inserted. Either way, skipCount
     * and emptyParagraphCount rise, so the following endParagraph adds no second break.
     */
    @Override
    public void insertParagraphBreak(SpanProperties textProps, SectionProperties sectionProps)
    {
        BooleanProperty nproof;
        boolean noProof;
        if ( textProps != null &&
             (
                 nproof = (BooleanProperty)textProps.getPropertyIfSet(
                         SpanProperties.noProof
                 )
             ) != null
            )
        {
            noProof = nproof.getValue();
        }
        else
            noProof = false;

        if ( noProof == false )
        {
            activeDocument.insertText("\n");

            if ( textProps != null )
                activeDocument.setSpanProperties(textProps);

            activeDocument.redo();
            activeDocument.insertBreak();

            // Section properties given here end the section in any phase and leave sectionEnded
            // untouched, unlike addSection.
            if ( sectionProps != null )
            {
                activeDocument.setSectionProperties(sectionProps);
                activeDocument.endSection();
            }
        }

            skipCount++;
            emptyParagraphCount++;
    }

    // Restores the document that was being populated before the textbox was started

    @Override
    public int endTextbox(TextboxProperties textboxProps)
    {
        // Stores the textbox properties in the textbox editor, returns their index and switches
        // back; it has to follow swapToSavedSection, since it restores activeDocument from
        // savedSection and then clears it.
        final ElementPropertiesSource dsrc = (ElementPropertiesSource)activeDocument;
        assert dsrc != null;

        int id = dsrc.getPropertyValue( textboxProps );
        activeDocument = savedSection;
        savedSection = null;

        return id;
    }

    // Called to save the origin document (the current being populated) before starting textbox adding

    @Override
    public void swapToSavedSection()
    {
        // Only one textbox may be open at a time, as the assert checks; its content goes to
        // currentFootnoteDocument, which is the textbox document in the body and the header and
        // footer textbox document inside headers and footers.
        assert savedSection == null;

        savedSection = activeDocument;
        activeDocument = currentFootnoteDocument;
    }

    @Override
    public int addGraphic(GraphicElement graphicElement)
    {
        return document.addGraphic( graphicElement );
    }

    @Override
    public int addMath(LayoutElement layoutElement)
    {
        return document.addMath( layoutElement );
    }

    /**
     * Templates are keyed by id; a later template with the same id replaces the earlier one, and
     * getShapeTemplate returns null for unknown ids.
     */
    @Override
    public void addShapeTemplate(ShapeTemplate shape, String id)
    {
        this.shapeTemplates.put(id, shape);
    }

    @Override
    public ShapeTemplate getShapeTemplate(String id)
    {
        return this.shapeTemplates.get(id);
    }

    @Override
    public void registerProperties(ElementProperties eProps)
    {
        this.getDocumentModel().registerProperties( eProps );
    }

    @Override
    public void unregisterProperties(ElementProperties eProps)
    {
        this.getDocumentModel().unregisterProperties( eProps );
    }

    /**
     * Maps a relationship id to a package path; any exception is swallowed and gives null.
     */
    @Override
    public String resolveRelTarget(String rid)
    {
        String result = null;
        try
        {
            result = _documentRels.getPathByRelId(rid);
        }
        catch(Exception ex){}
        return result;
    }

    /**
     * Loads the relationships of part sid, parses that part while collecting the ids reported
     * through IdListener, and resolves them as one relationship id within sid. Several reported
     * ids are joined into one string; with none, or on any exception, the result is null.
     */
    @Override
    public String resolveRelId(String sid)
    {
        String result = null;
        try
        {
            final StringBuilder rid = new StringBuilder();
            _documentRels.loadSubDocumentRels(zipFile, sid);
            new DocumentParser(zipFile, new IdListener(){
                @Override
                public void setId(String id) {
                    rid.append(id);
                }
            }).parse(sid);
            if(rid.length() > 0)
                result = _documentRels.getTarget(sid, rid.toString());
        }
        catch(Exception ex){}
        return result;
    }

    /**
     * Copies a package entry into a new temp file and returns that file's absolute path, or null
     * when the entry is missing or an IOException occurs. With a root, each .. token in relPath
     * drops one trailing root token. Example: if splitPath gives word, media and .., embeddings,
     * x.bin, the entry is word/embeddings/x.bin where the separator is /.
     */
    @Override
    public String extractPackagePart(String root, String relPath)
    {
        try
        {
            String packagePath = null;
            if(root != null)
            {
                final String[] rootTokens = FileUtils.splitPath(root);
                final String[] pathTokens = FileUtils.splitPath(relPath);

                int index;
                int startParts = rootTokens.length;
                int skip = 0;
                for(index = 0; index < pathTokens.length; ++index)
                    if(pathTokens[index].compareTo("..") == 0)
                    {
                        --startParts;
                        ++skip;
                    }

                final StringBuilder path = new StringBuilder();
                for(index = 0; index < startParts; ++index)
                    path.append(rootTokens[index]).append(File.separator);

                for(index = skip; index < pathTokens.length; ++index)
                {
                    path.append(pathTokens[index]);
                    if(index != pathTokens.length - 1)
                        path.append(File.separator);
                }
                packagePath = path.toString();
            }

            // The temp file is created before the entry is looked up, so it exists even when null
            // is returned.
            java.io.File tempFile = this.tempFiles.createTempFile();
            ZipEntry entry = this.zipFile.getEntry(packagePath != null ? packagePath : relPath);
            if(entry != null)
            {
                InputStream is = this.zipFile.getInputStream(entry);
                OutputStream os = new FileOutputStream(tempFile);
                FileUtils.copyStream(is, os);
                return tempFile.getAbsolutePath();
            }
        }
        catch(IOException ex){
        }

        return null;
    }

    /**
     * Transient fields are excluded from Java serialization; the only non-transient instance
     * fields are _updated, _documentRels, _subDocumentStreamName, the three namespace collectors
     * and _lastDrawingID.
     */
    protected transient HashMap<String, ShapeTemplate> shapeTemplates = new HashMap<String, ShapeTemplate>();

    private transient AssetOpener documentModel;
    private boolean _updated;

    private transient XmlParseContext xmlContext;

    /**
     * Collects styles from addStyle; doImport resolves them against this importer and drops the
     * field at the end.
     */
    transient DocxStylesWriter styleRegistry = new DocxStylesWriter();

    protected DocxStreamNames _documentRels;

    /**
     * The editor every content callback writes to; it is switched per part and for headers,
     * footers and textboxes, and the switching code restores it.
     */
    protected transient DocumentEditor activeDocument;
    protected transient ElementPropertiesSource mainTextDocument;
    protected transient ElementPropertiesSource headerDocument;
    protected transient ElementPropertiesSource footerDocument;
    protected transient ElementPropertiesSource endnoteDocument;
    /**
     * Target editor for textbox content, taken by swapToSavedSection.
     */
    protected transient ElementPropertiesSource currentFootnoteDocument;

    /**
     * Editor set aside while a textbox is open; null when none is open.
     */
    protected transient DocumentEditor savedSection;

    protected transient SparseArray<CommentRef> commentRefs = new SparseArray<CommentRef>();

    protected transient long tempFilePosition;
    protected transient RandomAccessFile tempFile;

    /**
     * Step marker set at the start of each step: 1 the getThemePath part, 2 body, 3 font table, 5
     * styles, 4 SubPartImporterFour, 6 comments, 7 footnotes, 8 endnotes, 9 main document.
     */
    private transient int importPhase = 0;

    /**
     * Counts breaks from endParagraph, addSection and insertParagraphBreak, including noProof
     * calls that insert nothing.
     */
    protected transient int emptyParagraphCount = 0;
    private transient boolean sectionEnded = false;
    /**
     * Calls of insertParagraphBreak since the last endParagraph, beginTable or clearSelection; a
     * nonzero value makes endParagraph skip its own break.
     */
    protected transient int skipCount;

    private transient ZipFile zipFile;
    /**
     * Part whose relationships are used for lookups; null while the main document is parsed.
     */
    protected String _subDocumentStreamName;

    private static final long serialVersionUID = 3582419629248586211L;

    protected transient HashMap<String, StyleEntry> styleIds = new HashMap<String, StyleEntry>();
    protected transient HashMap<String, BookmarkProperties> bookmarks = new HashMap<String, BookmarkProperties>();
    protected transient Stack<FieldState> fieldStack = new Stack<FieldState>();
    protected transient SparseIntArray listFormatIds = new SparseIntArray();
    protected transient SparseIntArray listOverrideIds = new SparseIntArray();
    protected transient SparseIntArray footnoteIndexes = new SparseIntArray();
    protected transient SparseIntArray endnoteIndexes = new SparseIntArray();

    protected SerializableSparseArray<LinkedList<XMLNamespace>> _namespaces = new SerializableSparseArray<LinkedList<XMLNamespace>>();
    protected SerializableSparseArray<LinkedList<SerializablePair<String, String>>> _unknownAttributes = new SerializableSparseArray<LinkedList<SerializablePair<String, String>>>();
    protected SerializableSparseArray<XMLNamespace> _defaultNamespaces = new SerializableSparseArray<XMLNamespace>();
    /**
     * Current progress range and the last reported value, all on the 0 to 1000 scale.
     */
    protected transient int progressStart;
    protected transient int progressCurrent;
    protected transient int progressEnd;

    transient DocumentProperties documentProperties = new DocumentProperties();
    transient ArrayList<UnknownDataElement> unknownElements = new ArrayList<UnknownDataElement>();

    /**
     * Highest drawing id so far, raised by updateLastDrawingId and nextDrawingId.
     */
    protected int _lastDrawingID;
}
