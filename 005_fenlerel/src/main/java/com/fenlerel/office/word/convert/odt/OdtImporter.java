/*
 * Imports an OpenDocument text package into a DocumentModel by opening it as a zip archive and
 * letting readers call back into this object. importDocument runs fixed phases in order: model
 * setup, the manifest and password check, metadata, an OdtStylesReader pass, an OdtContentReader
 * pass that writes the body, then property merging and closing of each sink. During the reader
 * passes the OdtDocumentWriter methods keep a stack of ImportState objects. Headers, footers, text
 * boxes, comments, footnotes and endnotes each go to their own sink, and the outer state resumes
 * when they close. Tables, empty paragraphs after tables, section breaks and symbol text are held
 * in the current state and written on a later call. Separate record methods append tagged element,
 * attribute and character entries to a temp file.
 */
package com.fenlerel.office.word.convert.odt;

import android.util.SparseArray;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.odf.crypto.ManifestReader;
import com.fenlerel.office.odf.crypto.OdfManifestFileRegistry;
import com.fenlerel.office.odf.meta.MetaData;
import com.fenlerel.office.odf.meta.MetaReader;
import com.fenlerel.office.odf.styles.StyleSheet;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.ImportCanceledException;
import com.fenlerel.office.word.convert.ImporterBase;
import com.fenlerel.office.word.convert.odt.elements.DocumentContentHandler;
import com.fenlerel.office.word.convert.odt.elements.MasterPageHandler;
import com.fenlerel.office.word.convert.odt.elements.OdtStyleConverter;
import com.fenlerel.office.word.convert.odt.reader.OdtContentReader;
import com.fenlerel.office.word.convert.odt.reader.OdtStylesReader;
import com.fenlerel.office.word.documentModel.DocumentWriter;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.TextInfoSink;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource;
import com.fenlerel.office.word.documentModel.properties.BookmarkProperties;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.CommentDocumentProperties;
import com.fenlerel.office.word.documentModel.properties.DocumentProperties;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.FieldProperties;
import com.fenlerel.office.word.documentModel.properties.FontProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.NoteProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TextboxProperties;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.fields.HyperlinkFieldParser;
import com.fenlerel.util.ObjectCloner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Stack;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class OdtImporter extends ImporterBase implements ProgressListener2, OdtDocumentWriter
{
	/**
	 * Apart from _subDocumentStreamName, the fields below are transient and so are skipped by Java
	 * serialization; reopen restores the archive and the record file.
	 */
	private static final long serialVersionUID = 3582419629248586212L;
	
	protected String _subDocumentStreamName;
	
	/**
	 * Import phase: 1 manifest, 2 metadata, 3 OdtStylesReader pass, 4 OdtContentReader pass.
	 * beginParagraph writes section breaks only in phase 4.
	 */
	private transient int phase = 0;
	
	/**
	 * Maps a registered element style name to the id returned by addFontProperties; getImageId
	 * reads it before falling back to a font-name lookup.
	 */
	protected transient HashMap<String, Integer> elementIdByName = new HashMap<String, Integer>();
    /**
     * Created by importMetadata, then receives the root-derived properties in
     * mergeDocumentProperties before it is set on the document.
     */
    transient DocumentProperties documentProperties;
    /**
     * Replaced by a fresh object in beginTable, filled by setProperty, and passed to startTextInfo
     * in endTable.
     */
    protected transient CommentDocumentProperties commentProperties;
    /**
     * Created empty in initDocumentModels and loaded in verifyEncryption; later used for
     * decryption, entry sizes and the image lookups in getBookmarkId.
     */
    protected transient OdfManifestFileRegistry manifestRegistry;
    /**
     * Kept open after import because OdtImage sources read from it; close releases it and reopen
     * assigns a new one.
     */
    private transient ZipFile zipFile;
    /**
     * Returned by getStateManager; fontRegistry is returned by getSpanContext. Both are nulled
     * when import ends.
     */
    private transient OdtStateManager styleRegistry;
    private transient StyleStack fontRegistry;
    /**
     * Temp file written by the record methods; each write seeks to the end first, so entries are
     * appended in call order.
     */
    protected transient RandomAccessFile recordFile;
    /**
     * Holds an OdtStylesReader, run by importContent in phase 3.
     */
    protected transient OdtStylesReader contentImporter;
    /**
     * Holds an OdtContentReader, run by importStyles in phase 4 with the body state on the stack.
     */
    protected transient OdtContentReader stylesImporter;
    
    /**
     * Cleared while a comment or note state is open, so beginSection and section breaks are
     * ignored inside those stories.
     */
    private transient boolean sectionsEnabled = true;
    /**
     * Style name to list id, filled by registerListStyle and read by getNoteId; the first
     * registration of a name is kept.
     */
    protected transient HashMap<String, Integer> listIdByName = new HashMap<String, Integer>();
    /**
     * Image ids keyed by the path as passed to getBookmarkId; only images that were added are
     * cached.
     */
    protected transient HashMap<String, Integer> imageIdByPath = new HashMap<String, Integer>();
    /**
     * Original list name to its ListProperties; getMarkId stores a lazily allocated list id in
     * them under property 800.
     */
    protected transient HashMap<String, ListProperties> listPropsByName = new HashMap<String, ListProperties>();
    /**
     * Bookmark properties by label, so the start and the end of a bookmark share one object.
     */
    protected transient HashMap<String, BookmarkProperties> bookmarkPropsByName = new HashMap<String, BookmarkProperties>();

    /**
     * Progress runs from 0 to 1000. _progressStart and _progressEnd bound the current step, and
     * _progressCurrent is the highest value reported within it.
     */
    protected transient int _progressStart;
    protected transient int _progressCurrent;
    protected transient int _progressEnd;

    // Each sub-document writer registers the text written since its last registration through
    // startTextInfo, which returns the id of that text.
    protected transient TextInfoSink currentModel;
    /**
     * Main sink; also the writer of the fresh state used whenever the state stack is found empty.
     */
    protected transient DocumentWriter bodyModel;
    protected transient TextInfoSink headerModel;
    protected transient TextInfoSink footerModel;
    /**
     * Receives text boxes opened outside headers and footers; importStyles, pushElement and
     * pushSpan make it currentModel again.
     */
    protected transient TextInfoSink mainModel;
    protected transient TextInfoSink footnoteModel;
    protected transient TextInfoSink endnoteModel;
    protected transient TextInfoSink commentModel;
    protected transient TextInfoSink noteModel;
    
    /**
     * Style id to Style, filled by registerStyle and read by getStyleAt; SparseArray.get gives
     * null for an id never put.
     */
    protected transient SparseArray<Style> stylesById = new SparseArray<Style>();
    
    /**
     * Text box nesting, raised by endParagraph and lowered by registerTextbox. Above 1, the
     * paragraph, text and span methods return early, so boxes nested inside a box get no text.
     */
    private transient int nestingDepth = 0;
	protected transient int paragraphCount = 0;
	/**
	 * Set when finishPendingTable closes a table. flushPendingParagraph and flushPending then
	 * write an empty paragraph, unless another call has cleared the flag first.
	 */
	private transient boolean pendingParagraph = false;
	/**
	 * The top is currentState. Each nested story pushes a state and its closing method pops it,
	 * falling back to a fresh body state when the stack runs empty.
	 */
	protected transient Stack<ImportState> stateStack = new Stack<ImportState>();
	protected transient ImportState currentState; 
    /**
     * Full 64-bit file pointer stored by saveFilePosition.
     */
    transient protected long savedPosition;
    /**
     * Stack handed in by setNodeStack and returned unchanged by getElementStack.
     */
    protected transient ElementStack customListener;

	/**
	 * Write state of one story: the sink that receives text, plus the section, paragraph, span and
	 * table properties pending for it. _textLength counts text added since the last flush or
	 * reset; hasText and flushSpan use it to decide whether there is anything to close.
	 */
	static class ImportState
    {
		public DocumentWriter documentWriter;
		public SectionProperties sectionProps;
		public SectionProperties lastSectionProps;
		public ParagraphProperties paragraphProps;
		public SpanProperties spanProps;
		public Stack<TableProperties> tableStack;
		private int _textLength = 0;
		/**
		 * Text containing a character whose high byte is 0xF0 is parked here by appendText until
		 * flushSpan writes it as split runs.
		 */
		public ArrayList<CharSequence> pendingTextRuns;
		/**
		 * True after a section break was written with no paragraph or text since; importStyles
		 * checks it to decide whether a final section must still be closed.
		 */
		public boolean sectionEnded = false;
		/**
		 * Set by writeSpanFlagged after it wrote a run with its own properties, so the next
		 * popping flushSpan leaves the run properties alone.
		 */
		public boolean spanTextPending = false;
		/**
		 * True right after applyStyleProperties ended a paragraph and before any text. When it is
		 * false, beginParagraph ends a paragraph before the section break.
		 */
		public boolean paragraphOpen = false;
		/**
		 * Set by endBody. The table is ended lazily by finishPendingTable, or continued if
		 * startBody comes next.
		 */
		public boolean tableOpen = false;
		
		public ImportState(DocumentWriter dw)
		{
			documentWriter = dw;
			sectionProps = null;
			lastSectionProps = null;
			paragraphProps = null;
			spanProps = null;
			tableStack = new Stack<TableProperties>();
		}
		
		/**
		 * Writes through to the sink and counts the characters, so appending "abc" raises the
		 * count by 3.
		 */
		public void appendText(CharSequence text)
		{
			documentWriter.appendText(text);
			_textLength += text.length();
		}
		
		public void resetTextLength()
		{
			_textLength = 0;
		}
		
		public boolean hasText()
		{
			return _textLength != 0;
		}
	}

	/**
	 * Returns the same object as getStateManager, typed as a StyleSheet.
	 */
	public StyleSheet getOdfStyles() {
		return getStateManager();
	}
	
	public ParseState getElementFactory() {
		return createElementFactory();
	}
	
	/**
	 * Reopens the archive and the temp record file after the document was restored. Images of the
	 * document that are OdtImage, directly or inside a ReplaceableImageSource, are pointed at the
	 * new archive.
	 */
	@Override
	public void reopen(File inputFile, DocumentModel document) throws IOException {
		super.reopen(inputFile, document);
		
		// A new archive object is needed because zipFile is transient; the record file is opened
		// under the same name that importDocument created.
		zipFile = new ZipFile(inputFile);
		recordFile = tempFiles.openFile("unknowndocx.bin");
		
		// set zip for images
		for (int i = 0; i < document.getImageSourceCount(); i++) {
			// Each source is acquired and released in a pair. A ReplaceableImageSource is
			// unwrapped one level, so an OdtImage held inside one is also pointed at the new
			// archive.
			IImageSource imageSource = document.acquireImageSource(i);
			if (imageSource instanceof ReplaceableImageSource) {
				ReplaceableImageSource ris = (ReplaceableImageSource)imageSource; 
				imageSource = ris.getSource();
			}
            if(imageSource instanceof OdtImage) {
            	OdtImage oimg = (OdtImage) imageSource;
            	oimg.setZipFile(zipFile);
			}
			document.releaseImageSource(i);
		}
	}
	
	/**
	 * ODT import type; the others are docx 0, doc 1, txt 2 and rtf 3.
	 */
	@Override
	public int getImportType() {
		return 4;
	}
	
    /**
     * Progress steps: 0-50 model setup, 50-100 manifest and password, 100-120 metadata, then the
     * two reader passes share 120-950 in proportion to their file sizes, 950-970 merging, and 1000
     * at the end.
     */
    @Override
    protected void importDocument()
    {
    	try
    	{
            // open file as zip archive
			zipFile = new ZipFile(sourceFile);
							
			// The record file is created fresh here; reopen later opens it by this same name.
			recordFile = tempFiles.createFile("unknowndocx.bin");
			
			styleRegistry = new OdtStateManager();
            fontRegistry = new StyleStack();
    		
    		try
    		{
    			advanceProgress(50);
    			initDocumentModels();
    			advanceProgress(100);
    			verifyEncryption();
    			advanceProgress(120);
    			importMetadata();
    			contentImporter = new OdtStylesReader(zipFile, this);
    			stylesImporter = new OdtContentReader(zipFile, this);
    			long contentSize = contentImporter.getFileSize();
    			long stylesSize = stylesImporter.getFileSize();
    			// Example: readers of 300 and 700 bytes give 120 + 300 / 1000 * 830 = 369, so the
    			// OdtStylesReader pass reports 120-369 and the OdtContentReader pass 369-950.
    			advanceProgress(120 + (int)((double)contentSize / (double)(contentSize + stylesSize) * 830 ));
    			importContent();
    			advanceProgress(950);
    			importStyles();
    			advanceProgress(970);
    			mergeDocumentProperties();
    			// Runs after both reader passes so the last body run and every sink's text info
    			// are closed before the document properties are set.
    			releaseDocumentModels();
    			
    			_document.setDocumentProperties(documentProperties);
    			_document.setModified(false);
    			setProgress(1000);
    		}
    		catch(OOXMLCanceledException exc)
    		{
    			// checkCanceled signals cancellation with OOXMLCanceledException; it becomes the
    			// importer-level ImportCanceledException. SAX parse errors become
    			// FileCorruptedException.
    			throw new ImportCanceledException();
    		}
    		catch(SAXException exc)
    		{
    			throw new FileCorruptedException(exc);
    		}
    		finally
    		{
    			// The lookup tables are dropped whether import succeeded or failed; zipFile is
    			// kept, as OdtImage sources still read from it.
    			currentState = null;
    			
			    listIdByName = null;
			    elementIdByName = null;
			    listPropsByName = null;
			    bookmarkPropsByName = null;
			    imageIdByPath = null;

    			styleRegistry = null;
    			fontRegistry = null;

				stateStack = null;
    			stylesById = null;
    			contentImporter = null;
    			stylesImporter = null;
    		}
		}
        catch(Throwable exc)
        {
        	// Any throwable, checked or not, leaves unchanged through rethrow, so importDocument
        	// needs no throws clause.
        	throw rethrow(exc);
        }
    }
    
    /**
     * A package is encrypted when its manifest lists encryption data for an entry.
     */
    @Override
    protected boolean detectEncryption() throws IOException {
    	// A separate archive is opened and closed here, so this works without importDocument
    	// having run; load gets a null listener, so no progress is reported.
    	ZipFile zip = new ZipFile(sourceFile);
    	try {
    		OdfManifestFileRegistry registry = new OdfManifestFileRegistry();
    		new ManifestReader(zip, registry).load("META-INF/manifest.xml", null);
    		return registry.isEncrypted();
    	} catch (IOException e) {
    		throw e;
    	} catch (Exception e) {
    		// Parse and other non-IO failures are wrapped, so callers see only IOException.
    		throw new IOException(e);
    	} finally {
    		zip.close();
    	}
    }

    private void initDocumentModels()
    {
        _document.beginImport();
        bodyModel = _document.getMainSink();
        headerModel = _document.getHeaderSink();
        footerModel = _document.getFooterSink();
        
        // Text boxes inside headers and footers go to their own story.
        noteModel = _document.getTextboxAltSink();

        mainModel = _document.getTextboxSink();
        commentModel = _document.getCommentSink();
        footnoteModel = _document.getFootnoteSink();
        endnoteModel = _document.getEndnoteSink();
        

        _document.setDefaultParagraphProperties(new ParagraphProperties());
        
        // Left empty here; verifyEncryption loads the manifest into it.
        manifestRegistry = new OdfManifestFileRegistry();
    }
    
    private void releaseDocumentModels()
    {
    	// endRun flushes the last open body run before each sink's text info is closed.
    	bodyModel.endRun();
    	bodyModel.closeTextInfo();
    	headerModel.closeTextInfo();
    	footerModel.closeTextInfo();
    	mainModel.closeTextInfo();
    	noteModel.closeTextInfo();
    	commentModel.closeTextInfo();
    	footnoteModel.closeTextInfo();
    	endnoteModel.closeTextInfo();
    	
    	bodyModel = headerModel = footerModel = mainModel = null;
    	currentState = null;
    	noteModel = commentModel = footnoteModel = endnoteModel = null;
    }
	
	@Override
	public int registerElementStyle(ElementProperties element, String name) { 
		// The element properties go into the document's font table, and the id is remembered under
		// the style name for getImageId.
		int id = _document.getDocument().addFontProperties(element);
		
		elementIdByName.put(name, id);
		
		return id;
	}
	
	@Override
	public int getImageId(String name) {
		// Names registered through registerElementStyle win; otherwise the result of
		// indexOfFontName is returned as is.
		Integer img = elementIdByName.get(name);
		
		if(img == null) 
			return _document.getDocument().indexOfFontName(name);
		else 
			return img;
	}
    
    @Override
    public void close()
    {
    	// zipFile is nulled after closing, so a second close does nothing; an IOException is
    	// rethrown unchecked.
    	if (zipFile != null)
    	{
    		try
    		{
	    		zipFile.close();
	    		zipFile = null;
    		}
    		catch(IOException exc)
    		{
    			throw rethrow(exc);
    		}
    	}
    }
    
    /**
     * The value passed is the end of the step that follows. That step starts where the previous
     * one ended, and onProgress interpolates in between.
     */
    private void advanceProgress(int nextValue)
	{
		// Example: after advanceProgress(100), advanceProgress(120) sets start and current to 100,
		// reports 100, and onProgress then maps the next step into 100..120.
		_progressStart = _progressEnd;
		_progressCurrent = _progressEnd;
		
		setProgress(_progressCurrent);
		_progressEnd = nextValue;
    }

	/**
	 * Throws OOXMLCanceledException, which importDocument turns into ImportCanceledException.
	 */
	public void checkCanceled()
	{
		if(isCanceled())
			throw new OOXMLCanceledException();
	}

	@Override
	public void onProgress(long current, long end)
	{
		// A zero total would divide by zero; such calls report nothing.
		if(end == 0)
			return;
		
		// Linear interpolation within the step. Start 120, end 369 and current 50 of 100 give 120
		// + 249 * 50 / 100 = 244 after integer division.
		int value = (int)(_progressStart + (_progressEnd - _progressStart) * current / end);
		
		// 1000 is left for the final setProgress in importDocument, so interpolation stops at 999.
		if(value == 1000)
			value = 999;
		
		// Reported progress never moves backwards within a step.
		if(value > _progressCurrent)
		{
			_progressCurrent = value;
			setProgress(_progressCurrent);
		}
	}
    
    protected void verifyEncryption() throws Exception
    {
    	phase = 1;
    	
    	// parse manifest here, fill in manifestRegistry object
  		ManifestReader parser = new ManifestReader(zipFile, manifestRegistry);
  		// Passing this as the listener makes manifest loading report through onProgress.
  		parser.load("META-INF/manifest.xml", this);
  		
  		if (manifestRegistry.isEncrypted()) {
  			// this document requires a password to display
  			OdtContentReader contentimporter = new OdtContentReader(zipFile, this);
  			// A null password means none was given and the import is canceled; a wrong one raises
  			// PasswordInvalidException after progress is set to 100.
  			String password = listener.requestPassword();
  			setProgress(10);
  			if (password != null) {
  				boolean passcorrect = manifestRegistry.checkPassword(password, "content.xml", contentimporter.openContentStream());
  				
  				// On success the password is stored on the document model before the listener is
  				// told.
  				if (passcorrect) {
  					setProgress(100);
  					// password correct - save password to document model
  					_document.setPassword(password);
  	  				listener.onPasswordAccepted();
  				} else {
  					setProgress(100);
  					throw new PasswordInvalidException();
  				}
  			}
  			else
  				// no password was given
  				throw new ImportCanceledException();
  		}
    }
    
    
	@Override
	public InputStream wrapDecryptingStream(String name, InputStream in) {
		// Both calls delegate to manifestRegistry and so rely on the entries verifyEncryption
		// loaded into it.
		return manifestRegistry.wrapDecryptingStream(name, in);
	}
	
	@Override
	public long getSizeOrDefault(String name, long defaultValue) {
		return manifestRegistry.getSizeOrDefault(name, defaultValue);
	}
    
    protected void importContent() throws Exception
    {
    	phase = 3;
    	
    	// Runs the OdtStylesReader pass with this object as its writer. No text state is pushed
    	// yet, and beginParagraph writes no section breaks in this phase.
    	contentImporter.applyNamespaces(this);
    }

    protected void importMetadata() throws Exception
    {
    	phase = 2;
    	
    	// parse metadata here, fill in 'documentProperties' object accordingly
    	
    	MetaReader metareader = new MetaReader(zipFile, manifestRegistry);
    	// MetaReader receives the manifest registry loaded just before by verifyEncryption.
    	metareader.parse("meta.xml", null);
    	
    	// Created only if nothing made it earlier; mergeDocumentProperties adds more after the
    	// reader passes.
    	if (documentProperties == null) {
    		documentProperties = new DocumentProperties();
    	}
    	
    	MetaData meta = metareader.getMetadata();
    	String out = meta.getAuthor();
    	if (out != null) {
    		// Author, description, subject and title each go under their own numeric property id;
    		// a null value leaves that id unset.
    		documentProperties.putProperty(602, new StringProperty(out));
    	}
    	out = meta.getDescription();
    	if (out != null) {
    		documentProperties.putProperty(603, new StringProperty(out));
    	}
    	out = meta.getSubject();
    	if (out != null) {
    		documentProperties.putProperty(601, new StringProperty(out));
    	}
    	out = meta.getTitle();
    	if (out != null) {
    		documentProperties.putProperty(600, new StringProperty(out));
    	}
    }

    protected void importStyles() throws Exception
    {
    	phase = 4;
    	
    	// Body text goes to bodyModel through the pushed state, while text boxes opened at this
    	// level use mainModel.
    	currentModel = mainModel;
    	currentState = new ImportState(bodyModel);
    	stateStack.push(currentState);
    	stylesImporter.applyNamespaces(this);
    	
    	// If the last thing written was not a section break, the final section is closed with
    	// properties from getSectionProperties.
    	if (!currentState.sectionEnded)
    		closeSection(true);
    }

    @Override
    public void beginSpan()
    {
    	// A table still waiting to be ended is closed in the outer story before the footer state
    	// takes over; text boxes inside the footer go to noteModel.
    	finishPendingTable();
    	currentState = new ImportState(footerModel);
    	stateStack.push(currentState);
    	currentModel = noteModel;
    }

    @Override
    public int pushElement(ElementProperties props)
    {
    	if (footerModel == null)
    		beginSpan();
    	// A paragraph still owed after a table is written into the footer before its text is
    	// registered.
    	flushPendingParagraph( true );
    	int elementId = -1;
    	// A footer text info is created only when the footer state received text; otherwise -1 is
    	// returned.
    	if (currentState.hasText())
    		elementId = footerModel.startTextInfo(props);
    	currentState.resetTextLength();
    	try {
    		// Underflow is tolerated: the failure is printed only in debug builds, and an empty
    		// stack leaves a fresh body state as current.
    		stateStack.pop();
    	} catch (EmptyStackException e) {
    		if (DebugFlags.DEBUG) e.printStackTrace();
    	}
    	try {
    		currentState = stateStack.peek();
    	} catch (EmptyStackException e) {
    		if (DebugFlags.DEBUG) e.printStackTrace();
    		currentState = new ImportState(bodyModel);
    	}
    	// Text boxes after the footer go back to mainModel.
    	currentModel = mainModel;
    	
    	return elementId;
    }

    @Override
    public void endSpan()
    {
    	finishPendingTable();
    	// Same as beginSpan, but the pushed state writes to headerModel; pushSpan closes it.
    	currentState = new ImportState(headerModel);
    	stateStack.push(currentState);
    	currentModel = noteModel;
    }

    @Override
    public int pushSpan(ElementProperties props)
    {
    	if (headerModel == null)
    		endSpan();
    	flushPendingParagraph( true );
    	int spanId = -1;
    	// A header text info is created only when the header state received text; otherwise -1 is
    	// returned.
    	if (currentState.hasText())
    		spanId = headerModel.startTextInfo(props);
    	currentState.resetTextLength();
    	try {
    		stateStack.pop();
    	} catch (EmptyStackException e) {
    		if (DebugFlags.DEBUG) e.printStackTrace();
    	}
    	try {
    		currentState = stateStack.peek();
    	} catch (EmptyStackException e) {
    		if (DebugFlags.DEBUG) e.printStackTrace();
    		currentState = new ImportState(bodyModel);
    	}
    	currentModel = mainModel;
    	
    	return spanId;
    }
    

    @Override
    public void beginSection(SectionProperties sectionProperties)
    {
    	// While sections are disabled, incoming section properties are dropped.
    	if (sectionsEnabled) {
	        if (sectionProperties != null)
	        {
	        	if (currentState.sectionProps == null)
	        		currentState.sectionProps = new SectionProperties();
	        	// The properties are merged into the pending section properties, so several calls
	        	// before one break accumulate.
	        	sectionProperties.copyTo(currentState.sectionProps);
	        }
    	}
    }

    @Override
    public SectionProperties getSectionProperties()
    {
    	SectionProperties currentSectionProps;
    	
    	// Order of preference: the state's pending properties, then those of the last section
    	// written in this state, then properties built from the root style element. Stored values
    	// are cloned, so the caller may change the result without altering the state.
    	if (currentState.sectionProps == null) {
    		if (currentState.lastSectionProps == null) {
    			OdtNumericProperties root = (OdtNumericProperties) styleRegistry.getRootElement();
    			return OdtStyleConverter.createSectionProperties(root);
    		} else {
    			currentSectionProps = (SectionProperties) ObjectCloner.clone(currentState.lastSectionProps);
    		}
    	}
    	else
    		currentSectionProps = (SectionProperties) ObjectCloner.clone(currentState.sectionProps);
		return currentSectionProps;
    }
    
    public void mergeDocumentProperties() {
    	// The root-derived properties are copied onto the existing metadata object rather than
    	// replacing it.
    	OdtNumericProperties root = (OdtNumericProperties) styleRegistry.getRootElement();
    	DocumentProperties newProperties = OdtStyleConverter.createDocumentProperties(root);
    	if (documentProperties == null) {
    		documentProperties = newProperties;
    	} else {
    		newProperties.copyTo(documentProperties);
    	}
    }

    public void closeSection(boolean newSection)
    {
    	if (sectionsEnabled) {
	        // A new section with nothing pending takes the current or default properties;
	        // beginParagraph then writes the break.
	        if (newSection &&
	                        (currentState.sectionProps == null))
	        {
	        	currentState.sectionProps = getSectionProperties();
	        }
	        beginParagraph();
    	}
    }

    public void setSectionsEnabled(boolean enabled)
    {
    	sectionsEnabled = enabled;
    }
    
    @Override
    public void beginParagraph()
    {
    	// A paragraph still owed after a table is written first.
    	flushPendingParagraph( true );
    	if (currentState.sectionProps != null)
    	{
    		if (!sectionsEnabled)
    			return;
    		// Breaks are written only in phase 4, the OdtContentReader pass; in earlier phases the
    		// properties stay pending.
    		if (phase != 4)
    			return;
    		// When text was written since the last paragraph end, that paragraph is ended first,
    		// so the break follows a closed paragraph.
    		if (!currentState.paragraphOpen)
    			applyStyleProperties(null, null);
    		currentState.documentWriter.setSectionProperties(currentState.sectionProps);
    		currentState.documentWriter.endSection();
    		// lastSectionProps lets getSectionProperties repeat this section's properties for the
    		// next one.
    		currentState.lastSectionProps = currentState.sectionProps;
    		currentState.sectionEnded = true;
    		currentState.sectionProps = null;
    	}
    }

    public long getSavedPosition()
    {
        return savedPosition;
    }

    public int getCurrentPosition()
    {
        try
        {
            // Returns the low 32 bits of the file pointer as an int.
            return (int) (recordFile.getFilePointer() & 0xFFFFFFFFL);
        }
        catch(IOException exc)
        {
            throw rethrow(exc);
        }
    }

    public void writeLabel(String label)
    {
        try
        {
            // Each record entry is a tag byte followed by data: 0 element, 1 label, 2 character
            // chunk, 3 attribute value chunk, 4 end of an attribute value, 5 attribute list.
            recordFile.seek(recordFile.length());
            recordFile.writeByte(1);
            // writeUTF stores a two-byte length and modified UTF-8, so a label over 65535 encoded
            // bytes throws UTFDataFormatException, which is rethrown unchecked.
            recordFile.writeUTF(label);
        }
        catch(IOException exc)
        {
            throw rethrow(exc);
        }
    }


    public void startElement(String namespace, Attributes atts)
    {
        try
        {
            recordFile.seek(recordFile.length());
            // Element entry: tag 0, the namespace string and the attribute count, then for each
            // attribute its qualified name followed by its chunked value.
            recordFile.writeByte(0);

            recordFile.writeUTF(namespace);

            int cnt = atts.getLength();
            
            recordFile.writeInt(cnt);

            for (int i = 0; i < cnt; i++)
            {
                
                String value = atts.getValue(i);
                String name = atts.getQName(i);
                recordFile.writeUTF(name);
				int len = value.length();
				int pos = 0;
				while (pos < len) {
					// writeUTF allows at most 65535 encoded bytes, and a char takes at most 3 of
					// them, so values are cut into chunks of 21845 chars, each tagged 3. A
					// 50000-char value gives chunks of 21845, 21845 and 8310, then tag 4; an empty
					// value writes only tag 4.
					int amount = Math.min(65535 / 3, len - pos);
					recordFile.writeByte(0x03);
					recordFile.writeUTF(value.substring(pos, pos+amount));
					pos += amount;
				}
				recordFile.writeByte(0x04);
            }
        }
        catch(IOException exc)
        {
        	throw rethrow(exc);
        }
    }


    public void writeAttributes(Attributes atts)
    {
        try
        {
            recordFile.seek(recordFile.length());
            // Same attribute layout as startElement, under tag 5 and without a namespace.
            recordFile.writeByte(5);

            int cnt = atts.getLength();
            
            recordFile.writeInt(cnt);

            for (int i = 0; i < cnt; i++)
            {
                
                String value = atts.getValue(i);
                String name = atts.getQName(i);
                recordFile.writeUTF(name);
				int len = value.length();
				int pos = 0;
				while (pos < len) {
					int amount = Math.min(65535 / 3, len - pos);
					recordFile.writeByte(0x03);
					recordFile.writeUTF(value.substring(pos, pos+amount));
					pos += amount;
				}
				recordFile.writeByte(0x04);
            }
        }
        catch(IOException exc)
        {
        	throw rethrow(exc);
        }
    }
    
    public void writeChars(char[] chars, int start, int length)
    {
        try
        {
            recordFile.seek(recordFile.length());

            // Characters go out as tag-2 chunks of at most 21845 chars, for the same writeUTF
            // limit; a length of 0 writes nothing.
            while (length > 0)
            {
                recordFile.writeByte(2);
                int count = Math.min(65535 / 3, length);
                String sss = new String(chars, start, count);
                recordFile.writeUTF(sss);
                start += count;
                length -= count;
            }
        }
        catch(IOException exc)
        {
        	throw rethrow(exc);
        }
    }

    public void saveFilePosition()
    {
        try
        {
            // Keeps the full pointer, unlike getCurrentPosition.
            savedPosition = recordFile.getFilePointer();
        }
        catch(IOException exc)
        {
        	throw rethrow(exc);
        }

    }

    @Override
    public void applyStyleProperties(SpanProperties spanProps, ParagraphProperties paragraphProps)
    {
    	// Inside a text box nested in another text box, no paragraph is written.
    	if (nestingDepth > 1)
    		return;
    	finishPendingTable();
    	// The paragraph mark is appended as "\n" text before the run and paragraph are closed.
    	currentState.appendText("\n");
    	currentState.paragraphOpen = true;
    	if (spanProps != null) {
    		// The span properties apply to the run holding the mark. Copies are kept in the state,
    		// so later edits to the caller's object do not change them.
    		currentState.documentWriter.setSpanProperties(spanProps);
    		currentState.spanProps = new SpanProperties();
    		spanProps.copyTo(currentState.spanProps);
    	} else
    		currentState.spanProps = null;
    	currentState.documentWriter.endRun();

    	if (paragraphProps != null) {
    		currentState.documentWriter.setParagraphProperties(paragraphProps);
    		currentState.paragraphProps = new ParagraphProperties();
    		paragraphProps.copyTo(currentState.paragraphProps);
    	} else
    		currentState.paragraphProps = null;
    	// The paragraph owed after a table is satisfied by this one.
    	pendingParagraph = false;

    	currentState.documentWriter.endParagraph();
    	currentState.sectionEnded = false;

    	paragraphCount++;
    }

    @Override
    public void writeText( CharSequence text )
    {
    	appendText(text, true);
    }
    
    public void appendText( CharSequence text, boolean checkforPrivateUse )
    {
    	if (nestingDepth > 1)
    		return;
    	finishPendingTable();
    	boolean pendingRuns = false;
    	
    	/*
    	 * characters in the range U+F000..U+F0FF are written later with the Symbol font
    	 */
    	if (checkforPrivateUse) {
			int len = text.length();
			// Scanning stops at the first character whose high byte is 0xF0, such as U+F041; such
			// text is parked whole in pendingTextRuns instead of reaching the sink.
			for (int i = 0; !pendingRuns && (i < len); i++) {
				int codepoint = Character.codePointAt(text, i);
				if ((codepoint & 0xFF00) == 0xF000)
					pendingRuns = true;
			}
		}
    	
    	// Parked text is counted too, so flushSpan sees there is something to flush.
    	currentState._textLength += text.length();
    	if (pendingRuns == false)
    		currentState.appendText( text );
    	else {
    		if (currentState.pendingTextRuns == null)
    			currentState.pendingTextRuns = new ArrayList<CharSequence>();
			currentState.pendingTextRuns.add(text);
    	}
    	
    	currentState.sectionEnded = false;
    	
    	// Writing text drops the stored paragraph and span properties and reopens the paragraph.
    	currentState.paragraphProps = null;
    	currentState.spanProps = null;
    	currentState.spanTextPending = false;

    	currentState.paragraphOpen = false;
    }

    /**
     * Returns a new DocumentContentHandler on every call; getElementFactory goes through this
     * method.
     */
    public DocumentContentHandler createElementFactory()
    {
    	return new DocumentContentHandler();
    }
    
    @Override
    public OdtStateManager getStateManager() {
    	return styleRegistry;
    }
    
    @Override
    public StyleStack getSpanContext() {
    	return fontRegistry;
    }
    
    public ParseState createStyleHandler()
    {
    	return new MasterPageHandler();
    }

    
    @Override
    public void applySpanProperties(SpanProperties spanProps)
    {
    	// Flushes the current run, first merging spanProps into the state's span properties when
    	// it is given.
    	flushSpan(spanProps, false);
    }

	/**
	 * With pop, the counted text is closed as one run carrying the given or stored properties,
	 * unless a flagged span already set them. Without pop, the given properties are merged into
	 * the state and parked symbol text is split into runs. Nothing happens when no text is counted
	 * or inside a nested text box.
	 */
	public void flushSpan(SpanProperties newSpanProps, boolean pop)
	{
    	finishPendingTable();
    	if ((currentState._textLength == 0) || (nestingDepth > 1))
    		return;

    	if (pop)
    	{
	        // Parked symbol text needs the splitting path, so pop mode delegates to it and ignores
	        // newSpanProps.
	        if (currentState.pendingTextRuns != null) {
	        	flushSpan(null, false);
	        	return;
	        }
	        if (!currentState.spanTextPending)
	        {
	        	if (newSpanProps == null)
	                currentState.documentWriter.setSpanProperties(currentState.spanProps);
	            else
	                currentState.documentWriter.setSpanProperties(newSpanProps);
	        }
	        currentState._textLength = 0;
	        currentState.documentWriter.endRun();	
	       
    	} else {
    		if (newSpanProps != null) {
    			if (currentState.spanProps == null) 
    				currentState.spanProps = new SpanProperties();
    			newSpanProps.copyTo(currentState.spanProps);
    		}
    		if (currentState.pendingTextRuns != null) {
    			SpanProperties symbolProps = new SpanProperties();
    			if (currentState.spanProps != null)
    				currentState.spanProps.copyTo(symbolProps);
    			// The Symbol font is looked up by name and added when missing, with its name
    			// stored under property 1700; its id becomes the character style of the symbol
    			// runs.
    			int charstyleId = _document.getDocument().indexOfFontName("Symbol");
    			
    			if (charstyleId == -1) {
    				FontProperties symbolFont = new FontProperties();
    				symbolFont.putProperty(1700, new StringProperty("Symbol"));
    				charstyleId = _document.getDocument().addFontProperties(symbolFont);
    			}
    			symbolProps.putProperty(SpanProperties.charStyleId, IntProperty.create(charstyleId));
	    		for (CharSequence text: currentState.pendingTextRuns) {
	    			int len = text.length();
	    			int tempstart = 0;
	    			int symstart = -1;
	    			// Each parked text is split into alternating plain and symbol runs, and the
	    			// loop runs one past the end to flush the tail. Example: "ab", U+F041, "c"
	    			// gives "ab" with the state's span properties, U+F041 with symbolProps, then
	    			// "c" with the state's span properties.
	    			for (int i = 0; i <= len; i++) {
	    				if ((i < len) && ((0xFF00 & Character.codePointAt(text, i)) == 0xF000)) {
	    					if (symstart == -1) {
	    						if (i - tempstart > 0) {
		    						currentState.appendText(text.subSequence(tempstart, i));
		    						currentState.documentWriter.setSpanProperties(currentState.spanProps);
		    				        currentState.documentWriter.endRun();
	    						}
	    						symstart = i;
	    					}
	    				} else if (symstart != -1) {
	    					if (i - symstart > 0) {
		    					currentState.appendText(text.subSequence(symstart, i));
		    					currentState.documentWriter.setSpanProperties(symbolProps);
		    			        currentState.documentWriter.endRun();
	    					}
	    					symstart = -1;
	    					tempstart = i;
	    				} else if (i == len) {
	    					if (i - tempstart > 0) {
	    						currentState.appendText(text.subSequence(tempstart, i));
	    						currentState.documentWriter.setSpanProperties(currentState.spanProps);
	    				        currentState.documentWriter.endRun();
	    					}
	    					symstart = i;
	    				}
	    			}
		    	}
	    		currentState.pendingTextRuns = null;
    		} else {
    			if (currentState.spanProps != null)
    				currentState.documentWriter.setSpanProperties(currentState.spanProps);
    	        currentState.documentWriter.endRun();	
    		}
    		currentState._textLength = 0;
            currentState.sectionEnded = false;
            pendingParagraph = false;
    	}
	}
	
	@Override
	public void beginList() {
        finishPendingTable();
        // beginList opens a PAGE field and endList closes it.
        FieldProperties field = new FieldProperties();
        field.putProperty(700, new StringProperty("PAGE"));
        currentState.documentWriter.beginField(field);
	}
	
	@Override
	public void endList() {		
		currentState.documentWriter.endField();
	}
	
	@Override
	public void setLinkTarget( String target ) {
        finishPendingTable();
		FieldProperties field = new FieldProperties();
		// The field code is built from the link target; endStyle closes this field.
		String linkStart = HyperlinkFieldParser.buildFieldCode(target);
		field.putProperty(700, new StringProperty(linkStart));
		currentState.documentWriter.beginField(field);
	}
	
	@Override
	public int getElementDepth() {
		// The style added last.
		return _document.getStyles().getStyleCount() - 1;
	}
	
	@Override
	public Style getCurrentStyle() {
		int styleIndex = getElementDepth();
		// With no styles the index is -1 and null is returned.
		return (styleIndex < 0) ? null : _document.getStyles().getStyle(styleIndex);
	}
	
	@Override
	public void endStyle() {
		// Besides closing the field, this clears any paragraph still owed after a table.
		pendingParagraph = false;
		currentState.documentWriter.endField();
	}
	
	@Override
	public void setNoteText( String labelName ) {
        finishPendingTable();
		BookmarkProperties labelBookmark = new BookmarkProperties();
		// The start properties are stored by label, so setFootnoteRef ends the same object.
		labelBookmark.putProperty(400, new StringProperty(labelName));
		bookmarkPropsByName.put(labelName, labelBookmark);
		currentState.documentWriter.startBookmark(labelBookmark);
	}
	
	@Override
	public void setFootnoteRef( String labelName ) { 
		pendingParagraph = false;
		BookmarkProperties labelBookmark = bookmarkPropsByName.get(labelName);
		// An end with no prior start still writes an end bookmark, using new properties that are
		// then stored under that label.
		if(labelBookmark == null) {
			labelBookmark = new BookmarkProperties();
			labelBookmark.putProperty(400, new StringProperty(labelName));
			bookmarkPropsByName.put(labelName, labelBookmark);
		}
		currentState.documentWriter.endBookmark(labelBookmark);
	}

	@Override
	public int getMarkId( String name ) {
		// return a numeric identifier for a list
		ListProperties lst = listPropsByName.get(name);
		int id = -1;
		
		// Trace: a registered list without an id gets a new document list, and its id is stored on
		// it, so the next call returns that same id. A name never registered gets a new list on
		// every call.
		if(lst != null) 
			id = lst.getIntProperty(800, -1);
		
		if(id == -1) {
			ListProperties newList = new ListProperties();
			id = _document.addList(newList);
			if (lst != null) {
				lst.putProperty(800, IntProperty.create(id));
			}
		}
		
		return id;
	}
	
	@Override
	public int registerListStyle( ListProperties lst, String name, String originalName ) {
		// A list is added to the document on every call, but each map keeps only the first
		// registration of a name, so a repeated name still resolves to the earlier id.
		int id = _document.addList(lst);
		if (!listIdByName.containsKey(name))
			listIdByName.put(name, id);
		
		if (!listPropsByName.containsKey(originalName))
			listPropsByName.put(originalName, lst);
		return id;
	}
	
	@Override
	public int getNoteId( String name ) {
		Integer id = listIdByName.get(name);
		// Unknown names give -1.
		return (id == null) ? -1 : id.intValue();
	}
	
	@Override
	public void setNodeStack(ElementStack stack) {
		customListener = stack;
	}
	
	@Override
	public ElementStack getElementStack() {
		return customListener;
	}
	
	@Override
	public int registerStyle( Style style ) {
		int id = _document.addStyle(style);
		stylesById.put(id, style);
		return id;
	}
	
	@Override
	public Style getStyleAt( int index ) {
		return stylesById.get(index);
	}
	
	@Override
	public void startBody() {
		// When endBody left a table pending, startBody continues that table, so tables with
		// nothing between them become one. Otherwise a new table starts, with empty properties
		// pushed on the state's table stack.
		if (currentState.tableOpen != true) {
			currentState.documentWriter.startTable(null);
			currentState.tableStack.push(new TableProperties());
		}
		pendingParagraph = false;
    	currentState.tableOpen = false;
	}
	
	@Override
	public void endBody() {
		// The table is not ended here; finishPendingTable ends it on the next other call.
		currentState.tableOpen = true;
	}
		
	public void flushPendingParagraph(boolean forceFlush)
	{
		finishPendingTable();
    	// With forceFlush false, only a pending table is closed and no paragraph is written.
    	if (forceFlush) {
    		if (pendingParagraph) {
    			applyStyleProperties(null, null);
    			pendingParagraph = false;
    		}
    	}
	}

	public void finishPendingTable() {
    	// currentState is null before importStyles pushes the first state and after import ends.
    	if (currentState != null) {
    		if (currentState.tableOpen != false) {
    			if (currentState.tableStack.size() > 0) {
    				// Properties gathered by openElement during the table are applied just before
    				// endTable.
    				TableProperties tblprops = currentState.tableStack.pop();
    				if (tblprops != null)
    					currentState.documentWriter.setTableProperties(tblprops);
    			}
        		currentState.documentWriter.endTable();
        		// Every closed table leaves an empty paragraph owed.
        		pendingParagraph = true;
        		currentState.tableOpen = false;
    		}
    	}
    }
	
	@Override
	public void flushText() {
		finishPendingTable();
		pendingParagraph = false;
		currentState.documentWriter.endRow();
	}
	
	@Override
	public void flushPending() {
		finishPendingTable();
		// A cell whose last content was a table gets an empty paragraph before the cell ends.
		if (pendingParagraph) {
			applyStyleProperties(null, null);
		}
		currentState.documentWriter.endCell();
	}
	
	@Override
	public void openElement(ElementProperties ep) {
		
		// The element's properties are merged into the innermost table's properties; when both
		// carry a width of the same type, the larger one is kept.
		if (currentState.tableStack.size() > 0) {
			TableProperties tblprops = currentState.tableStack.peek();
			WidthProperty cellprop, outerprop;
			if (tblprops == null)
				outerprop = null;
			else
				outerprop = (WidthProperty)tblprops.getPropertyIfSet(1000);
			cellprop = (WidthProperty)ep.getPropertyIfSet(1000);
			// The table width is read before copyTo overwrites it, so the comparison uses the old
			// table width: 5000 against an element width of 7000 of the same type keeps 7000.
			ep.copyTo(tblprops);
			if ((outerprop != null) && (cellprop != null) && 
					(outerprop.getType() == cellprop.getType())) {
				tblprops.putProperty(1000, 
						new WidthProperty(outerprop.getType(), 
								Math.max(outerprop.getValue(), 
								cellprop.getValue())));
			}
		}
	}
	
	@Override
	public void closeElement(ElementProperties outerprops) {
		currentState.documentWriter.setTableRowProperties(outerprops);
	}
	
	@Override
	public void updateElement(ElementProperties outerprops) {
		currentState.documentWriter.setCellProperties(outerprops);
	}
	
	@Override
	public int addGraphic(DrawingLayout image) {		
		return _document.addGraphic(image);
	}
	
	@Override
	public int getBookmarkId( String id ) {
		// Failures are not cached, so a path that yields no image is examined again on each call.
		if(imageIdByPath.containsKey(id))
			return imageIdByPath.get(id);
		
		// A leading "./" is removed for the archive lookup, while the cache and the manifest check
		// use the id as given.
		String path = (id.startsWith("./")) ? id.substring(2) : id;
		
		String lower = path.toLowerCase();
		// Paths containing "://" point outside the package and give -1.
		if(lower.contains("://"))
			return -1;

		String mimetype = null;

		// check manifest for mimetype

		if (manifestRegistry.hasFile(id)) {
			// Manifest-listed entries are typed by extension; .svm and unknown extensions fall
			// through to sniffing.
			if ((lower.endsWith(".jpg") || lower.endsWith(".jpeg"))) 
				mimetype = "image/jpeg";
			else if (lower.endsWith(".png")) 
				mimetype = "image/png";
			else if (lower.endsWith(".gif")) 
				mimetype = "image/gif";
			else if (lower.endsWith(".emf")) 
				mimetype = "image/x-emf";
			else if (lower.endsWith(".wmf")) 
				mimetype = "image/x-wmf";
			else if (lower.endsWith(".tiff")) 
				mimetype = "image/tiff";
			else if (lower.endsWith(".svm")) 
				mimetype = null;
		}

		if (mimetype == null) {
			// sniff mimetype
			OdtImage img = new OdtImage(zipFile, path, null, manifestRegistry);
			try {
				InputStream file = img.openStream();
				byte[] header = new byte[10];
				int count = file.read(header);
				if ((count >= 3) &&
						(header[0] == (byte)0xFF) &&
						(header[1] == (byte)0xD8) &&
						(header[2] == (byte)0xFF)) { 
					mimetype = "image/jpeg" ; 
				} else if ((count >= 8) &&
						(header[0] == (byte)0x89) &&
						(header[1] == (byte)0x50) &&
						(header[2] == (byte)0x4E) &&
						(header[3] == (byte)0x47) &&
						(header[4] == (byte)0x0D) &&
						(header[5] == (byte)0x0A) &&
						(header[6] == (byte)0x1A) &&
						(header[7] == (byte)0x0A)) { 
					mimetype = "image/png" ; 
				} else if ((count >= 6) &&
						(header[0] == (byte)0x47) &&
						(header[1] == (byte)0x49) &&
						(header[2] == (byte)0x46) &&
						(header[3] == (byte)0x38) &&
						((header[4] == (byte)0x37) ||
								(header[4] == (byte)0x39)) &&
						(header[5] == (byte)0x61)) { 
					mimetype = "image/gif" ; 
				} else if ((count >= 4) &&
						(header[0] == (byte)0x01) &&
						(header[1] == (byte)0x00) &&
						(header[2] == (byte)0x00) &&
						(header[3] == (byte)0x00)) { 
					mimetype = "image/x-emf"; 
				} else if 
						(
								((count >= 4) &&
								(header[0] == (byte)0xD7) &&
								(header[1] == (byte)0xCD) &&
								(header[2] == (byte)0xC6) &&
								(header[3] == (byte)0x9A)) ||
								 (count >= 6) &&
								(header[0] == (byte)0x01) &&
								(header[1] == (byte)0x00) &&
								(header[2] == (byte)0x09) &&
								(header[3] == (byte)0x00) &&
								(header[4] == (byte)0x00) &&
								(header[5] == (byte)0x03)) 
				{ 
					mimetype = "image/x-wmf"; 
				} else if (
						((count >= 3) && 
								(header[0] == (byte)0x49) &&
								(header[1] == (byte)0x20) &&
								(header[2] == (byte)0x49)) ||
								 (count >= 4) &&
								(header[0] == (byte)0x49) &&
								(header[1] == (byte)0x49) &&
								(header[2] == (byte)0x2A) &&
								(header[3] == (byte)0x00)
								 ||
								 (count >= 4) &&
								(header[0] == (byte)0x4D) &&
								(header[1] == (byte)0x4D) &&
								(header[2] == (byte)0x00) &&
								((header[3] == (byte)0x2A) ||
								(header[3] == (byte)0x2B)) 
								 
						) 
				{ 
					mimetype = "image/tiff"; 
				} else if ((count >= 6) &&
						(header[0] == (byte)0x56) &&
						(header[1] == (byte)0x43) &&
						(header[2] == (byte)0x4C) &&
						(header[3] == (byte)0x4D) &&
						(header[4] == (byte)0x54) &&
						(header[5] == (byte)0x46)) { 
					mimetype = null; 
				} else { 
					mimetype = null; // disregard other flat file formats
				}
					file.close();
			} catch (Exception e) {
				if (DebugFlags.DEBUG)
					e.printStackTrace();
			}
		} 
		
		if(mimetype != null)
		{
			// A new OdtImage is created with the found mimetype; its id is stored on the image and
			// cached under the original id.
			OdtImage img = new OdtImage(zipFile, path, mimetype, manifestRegistry);
			int imgid = _document.addImage(img);
			img.setImageId(imgid);
			imageIdByPath.put(id, imgid);
			return imgid;
		}

		return -1;
	}
	
	@Override
	public void writeRawText( CharSequence text )
	{
		// Raw text is written as a flagged span with no extra properties.
		writeMarkedSpan(text, null);
	}
	
	public void writeMarkedSpan( CharSequence text, SpanProperties spanProps )
	{
		writeSpanFlagged(text, spanProps, true);
	}

	@Override
	public void writeSpanFlagged( CharSequence text, SpanProperties spanProps, boolean flagged )
	{
		if (nestingDepth > 1)
			return;
		finishPendingTable();
		// Nothing is written when the state holds no text and the text is exactly U+E000, U+E001
		// or "\n".
		if ((currentState._textLength != 0) || !(text.equals("\ue000") || text.equals("\ue001") || text.equals("\n"))) {
			
			// currentProps keeps the state's span properties for restoring afterwards.
			// writingProps adds the given properties and, when flagged, allCaps.
			SpanProperties currentProps = new SpanProperties();
			SpanProperties writingProps = new SpanProperties();

			if (currentState.spanProps != null) {
				currentState.spanProps.copyTo(currentProps);
				currentState.spanProps.copyTo(writingProps);
			}
			
			if (spanProps != null)
				spanProps.copyTo(writingProps);
			
			if (flagged)
				writingProps.putProperty(SpanProperties.allCaps, BooleanProperty.TRUE);
			
			// The first flush closes earlier text with its own properties, and the second writes
			// just this text as a run with writingProps. appendText skips the private-use scan, so
			// this text is never parked.
			flushSpan(null, true);
			appendText(text, false);
			flushSpan(writingProps, true);
			
			currentState.spanProps = currentProps;
			// Marks that the run already carries its properties, so the next popping flush does
			// not replace them.
			currentState.spanTextPending = true;
			currentState.paragraphOpen = false;
		}
	}
	
	
	@Override
	public void setProperty(int id, Property prop) {
		// Collects properties for the comment opened by beginTable; endTable passes them to the
		// comment's text info.
		commentProperties.putProperty(id, prop);
	}
	
	@Override
	public void beginTable() {
		finishPendingTable();
		
		// Opens a comment story; section handling stays off until endTable.
		currentState = new ImportState(commentModel);
    	stateStack.push(currentState);
		commentProperties = new CommentDocumentProperties();
		
		setSectionsEnabled(false);
	}
	
	@Override
	public void endTable() {
		
    	flushPendingParagraph( true );
    	int elementId = -1;
    	// A comment text info is created only when the comment received text.
    	if (currentState.hasText())
    		elementId = commentModel.startTextInfo(commentProperties);
    	currentState.resetTextLength();
    	try {
    		stateStack.pop();
    	} catch (EmptyStackException e) {
    		if (DebugFlags.DEBUG) e.printStackTrace();
    	}
    	try {
    		currentState = stateStack.peek();
    	} catch (EmptyStackException e) {
    		if (DebugFlags.DEBUG) e.printStackTrace();
    		currentState = new ImportState(bodyModel);
    	}
	
		// The comment is anchored at the current position of the outer story as a range with
		// nothing between its start and end.
		if (elementId >= 0) {
			currentState.documentWriter.beginCommentRange(elementId);
			currentState.documentWriter.endCommentRange(elementId);
		}
		
		setSectionsEnabled(true);
	}
	
    @Override
    public void beginFrame()
    {
    	finishPendingTable();
    	// beginFrame opens a footnote story that writeSpan closes; endFrame and writeSpanText do
    	// the same for endnotes.
    	currentState = new ImportState(footnoteModel);
    	stateStack.push(currentState);
    	
    	setSectionsEnabled(false);   	
    }

    @Override
    public void endFrame()
    {
    	finishPendingTable();
    	currentState = new ImportState(endnoteModel);
    	stateStack.push(currentState);
    	setSectionsEnabled(false);
    }

    @Override
    public void writeSpan(CharSequence text, SpanProperties spanProps)
    {
    	NoteProperties noteProps = new NoteProperties();
    	// Property 1500 is set to 0 for each footnote and endnote.
    	noteProps.putProperty(1500, IntProperty.create(0));

    	flushPendingParagraph( true );
    	// Unlike the other stories, a footnote text info is created even when empty, since the
    	// reference mark needs its id.
    	int footnoteid = footnoteModel.startTextInfo(noteProps);
    	currentState.resetTextLength();
    	try {
    		stateStack.pop();
    	} catch (EmptyStackException e) {
    		if (DebugFlags.DEBUG) e.printStackTrace();
    	}
    	try {
    		currentState = stateStack.peek();
    	} catch (EmptyStackException e) {
    		if (DebugFlags.DEBUG) e.printStackTrace();
    		currentState = new ImportState(bodyModel);
    	}

		SpanProperties savedProps = new SpanProperties();
		SpanProperties writingProps = new SpanProperties();

		if (currentState.spanProps != null)
		{
			currentState.spanProps.copyTo(writingProps);
			currentState.spanProps.copyTo(savedProps);
		}
		if (spanProps != null)
			spanProps.copyTo(writingProps);
		
		// A null mark text is replaced by the default character U+E004.
		if (text == null)
			text = "\ue004";
		
		// The mark is written as its own run: pending text is flushed first, then the mark is
		// flushed with the footnote id in textPosition and allCaps set.
		writingProps.putProperty(SpanProperties.textPosition, IntProperty.create(footnoteid));
		writingProps.putProperty(SpanProperties.allCaps, BooleanProperty.TRUE);
		applySpanProperties(null);
		writeText(text);
		applySpanProperties(writingProps);

    	// applySpanProperties copied writingProps into the state, so the saved properties are
    	// restored for the text that follows.
    	currentState.spanProps = savedProps;
    	setSectionsEnabled(true);
    }

    @Override
    public void writeSpanText(CharSequence text, SpanProperties spanProps)
    {
      	NoteProperties noteProps = new NoteProperties();
    	noteProps.putProperty(1500, IntProperty.create(0));

    	flushPendingParagraph( true );
    	int endnoteid = endnoteModel.startTextInfo(noteProps);
    	currentState.resetTextLength();
    	try {
    		stateStack.pop();
    	} catch (EmptyStackException e) {
    		if (DebugFlags.DEBUG) e.printStackTrace();
    	}
    	try {
    		currentState = stateStack.peek();
    	} catch (EmptyStackException e) {
    		if (DebugFlags.DEBUG) e.printStackTrace();
    		currentState = new ImportState(bodyModel);
    	}

    	SpanProperties savedProps = new SpanProperties();
		SpanProperties writingProps = new SpanProperties();
		
		if (currentState.spanProps != null)
		{
			currentState.spanProps.copyTo(writingProps);
			currentState.spanProps.copyTo(savedProps);
		}
		if (spanProps != null)
			spanProps.copyTo(writingProps);
		
		if (text == null)
			text = "\ue003";
		
		// For endnotes the id goes into emphasisMark, and the default mark is U+E003.
		writingProps.putProperty(SpanProperties.emphasisMark, IntProperty.create(endnoteid));
		writingProps.putProperty(SpanProperties.allCaps, BooleanProperty.TRUE);
		applySpanProperties(null);
		writeText(text);
		applySpanProperties(writingProps);

    	currentState.spanProps = savedProps;
		setSectionsEnabled(true);
    }
    
	@Override
	public void endParagraph() {
		finishPendingTable();
		// Opens a text box story: nesting rises, and the new state writes to currentModel, which
		// is mainModel or noteModel; registerTextbox closes it.
		nestingDepth++;
		currentState = new ImportState(currentModel);
		stateStack.push(currentState);
	}
	
	@Override
	public int getListLevel() {
		return nestingDepth;
	}
	
	@Override
	public int registerTextbox(TextboxProperties elp) {
		int textboxid = -1;
		
    	flushPendingParagraph( true );
    	// Only a box at depth 1 registers its text; deeper boxes return -1.
    	if (nestingDepth <= 1) {
	    	if (currentState.hasText())
	    		textboxid = currentModel.startTextInfo(elp);
	    	currentState.resetTextLength();
    	}
    	try {
    		stateStack.pop();
    	} catch (EmptyStackException e) {
    		if (DebugFlags.DEBUG) e.printStackTrace();
    	}
    	try {
    		currentState = stateStack.peek();
    	} catch (EmptyStackException e) {
    		if (DebugFlags.DEBUG) e.printStackTrace();
    		currentState = new ImportState(bodyModel);
    	}
    	// Depth is lowered even when the stack was found empty.
    	nestingDepth--;
    	
    	return textboxid;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable leaves unchanged; the
		// RuntimeException return type lets callers write throw rethrow(e) so the compiler sees
		// the path end.
		throw (T) thrown;
	}

}
