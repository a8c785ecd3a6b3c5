/*
 * Writes a word document model out as a DOCX zip package, either from scratch or on top of a
 * previously imported DOCX whose zip, relationships, content types and temp data it reuses.
 * exportDocument runs a fixed sequence of part writers, and those writers call back into the
 * DocxExportContext methods here to register images, queue header and footer parts, and record
 * ids. Later steps consume that shared state: queued sections are written by
 * writeHeadersAndFooters, registered images by writeImages, and the accumulated content types by
 * writeContentTypes, which must come after every override is added. When the source was DOCX,
 * copyUnknownEntries then copies each source entry whose name is not in writtenParts.
 */
package com.fenlerel.office.word.convert.docx;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fenlerel.office.OOXML.ContentTypes;
import com.fenlerel.office.OOXML.ContentTypesParser;
import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.OoxmlAttributes;
import com.fenlerel.office.OOXML.crypt.EncryptingOutputStream;
import com.fenlerel.office.OOXML.writers.RelationshipsWriter;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.exceptions.ExportCanceledException;
import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.convert.Converter;
import com.fenlerel.office.word.convert.ExporterBase;
import com.fenlerel.office.word.convert.Importer;
import com.fenlerel.office.word.convert.docx.body.CommentsWriter;
import com.fenlerel.office.word.convert.docx.body.CorePropertiesWriter;
import com.fenlerel.office.word.convert.docx.body.DocumentRelsWriter;
import com.fenlerel.office.word.convert.docx.body.DocumentView;
import com.fenlerel.office.word.convert.docx.body.EndnotesWriter;
import com.fenlerel.office.word.convert.docx.body.FontTableWriter;
import com.fenlerel.office.word.convert.docx.body.FootnotesWriter;
import com.fenlerel.office.word.convert.docx.body.MainDocumentWriter;
import com.fenlerel.office.word.convert.docx.body.NumberingWriter;
import com.fenlerel.office.word.convert.docx.body.SettingsWriter;
import com.fenlerel.office.word.convert.docx.body.StoryWriter;
import com.fenlerel.office.word.convert.docx.body.StylesWriter;
import com.fenlerel.office.word.convert.docx.rels.DocxDocumentRels;
import com.fenlerel.office.word.convert.docx.rels.DocxStreamNames;
import com.fenlerel.office.word.convert.docx.rels.DocxSubDocumentRels;
import com.fenlerel.office.word.documentModel.DocumentHost;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.implementation.ReplaceableImageSource;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SimpleUnknownDataProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataArrayProperty;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.util.DualOutputStream;
import com.fenlerel.util.Pair2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DocxExporter extends ExporterBase implements DocxExportContext
{
	protected com.fenlerel.office.image.BitmapLoader imageFactory;
	/**
	 * Maps a style index to the sanitized, unique name built by buildStyleNames.
	 */
	protected SparseArray<String> styleNames;
	protected DocxStreamNames streamNames;
	/**
	 * Filled by getFontName and getColorName, then drained by writeParts; each entry pairs a
	 * sub-document index with a relative part name.
	 */
	protected LinkedList<SectionPart> headerParts;
	protected LinkedList<SectionPart> footerParts;
	/**
	 * Every zip entry name written by this export; copyUnknownEntries skips these names so an
	 * imported part is never copied over a rewritten one.
	 */
	protected HashSet<String> writtenParts;
	/**
	 * Keyed by the unwrapped image source, so a ReplaceableImageSource and its inner source share
	 * one media entry.
	 */
	protected HashMap<IImageSource, ImageEntry> imageEntries;
	/**
	 * Next numeric suffix for header and footer part names; exportDocument resets both to 1.
	 */
	protected int headerCounter;
	protected int footerCounter;
	/**
	 * Three slots each, with -1 meaning unset; writeBody emits only the slots that setRunEnd or
	 * setRunStart have filled.
	 */
	protected int[] headerIds;
	protected int[] footerIds;
	/**
	 * Last id handed out by getTableDepth when the export does not come from DOCX.
	 */
	protected int idCounter;
	/**
	 * Last numeric suffix used for a media file name.
	 */
	protected int imageCounter;
	/**
	 * 0 while parts are written, 1 from the settings step on (so reportProgress forwards), 2 while
	 * imported entries are copied.
	 */
	protected int phase;
	/**
	 * Kind of part being written: 0 unknown, 1 main, 2 comments, 3 footnotes, 4 endnotes, 5
	 * header, 6 footer; read by resolvePartName and isPreserveSpace.
	 */
	protected int partType;
	/**
	 * Built by buildPropertyIndexes and read by getNumberingLevel and getTabPosition.
	 */
	protected SparseIntArray plainIndexes;
	protected SparseIntArray propIndexes;

	/** String naming the current part beeing written. */
	private String _subDocumentStreamName = null;
	/**
	 * Open only during exportDocument; it is closed and nulled in that method's finally block.
	 */
	private ZipOutputStream zipOutput;
	/**
	 * Created by initContentTypes, added to by the writers, and serialized last by
	 * writeContentTypes.
	 */
	private ContentTypes contentTypes;
	private boolean fromDocx;
	/**
	 * Set only when fromDocx; methods that read the importer's zip, temp file or namespaces depend
	 * on it.
	 */
	private DocxImporter docxImporter;

	static class SectionPart
	{
		String partName;
		/**
		 * Index into the DocumentHost passed to getSubDocument, and also the number of earlier
		 * sub-documents whose lengths writeParts adds up.
		 */
		int sectionCount;

		public SectionPart (int sectionCount, String partName)
		{
			this.partName = partName;
			this.sectionCount = sectionCount;
		}

	};

	static class ImageEntry
	{
		/**
		 * Relationship id returned by resolvePartName when the image was first registered.
		 */
		String relativeName;
		String _streamName; // full stream name
	};

	public DocxExporter (com.fenlerel.office.image.BitmapLoader imageFactory)
	{
		// Every id slot starts at -1 so writeBody writes nothing until a run id is recorded.
		headerIds = new int[3];
		footerIds = new int[3];
		phase = 0;
		partType = 0;
		this.imageFactory = imageFactory;
		styleNames = new SparseArray<String> ();
		headerParts = new LinkedList<SectionPart> ();
		footerParts = new LinkedList<SectionPart> ();
		writtenParts = new HashSet<String> ();
		imageEntries = new HashMap<IImageSource, ImageEntry> ();

		headerIds[0] = -1;
		headerIds[1] = -1;
		headerIds[2] = -1;
		footerIds[0] = -1;
		footerIds[1] = -1;
		footerIds[2] = -1;
	}

	/**
	 * Must run after all other writers, because they add the defaults and overrides it serializes;
	 * recording the name stops copyUnknownEntries from copying the imported [Content_Types].xml as
	 * well.
	 */
	private void writeContentTypes () throws java.io.IOException
	{
		String entryName = "[Content_Types].xml";
		writtenParts.add (entryName);

		XmlWriter xmlWriter = new XmlWriter (zipOutput, entryName);
		contentTypes.writeTo (xmlWriter);
		xmlWriter.close ();
	}

	/**
	 * partType is only the word inserted into the content type, e.g. "header" gives the override
	 * type ending in wordprocessingml.header+xml.
	 */
	private void writeParts (byte [] tag, String partType, java.util.List<SectionPart> parts, DocumentHost fields) throws OOXMLException, java.io.IOException
	{
		for (SectionPart part: parts)
		{
			String partName = streamNames.resolveRootPath (part.partName);
			// Images registered while this story is written resolve against this part's
			// relationships, through resolvePartName.
			_subDocumentStreamName = partName;
			writtenParts.add (partName);

			contentTypes.addOverride ("/" + partName,
						"application/vnd.openxmlformats-officedocument.wordprocessingml." + partType + "+xml");

			ElementRangeSink sink = fields.getSubDocument (part.sectionCount);
			assert sink != null;

			// The offset is the sum of the lengths of every sub-document before this one: with
			// lengths 10 and 5 and sectionCount 2, headerLength is 15.
			int headerLength = 0;

			for (int i = 0; i < part.sectionCount; ++ i)
				headerLength += fields.getSubDocument (i).getLength();

			DocumentView xml = new DocumentView (zipOutput, partName, this);
			new StoryWriter (this, tag, sink, headerLength).writeElement (xml);
			xml.close ();

			// Written after the story, so relationships added while images were registered during
			// it are included.
			writeSubDocumentRels (partName);
		}
	}

	/**
	 * Used only for exports that do not come from DOCX; the bundled theme resource is copied byte
	 * for byte, and if the resource is missing nothing is copied into the part.
	 */
	private void writeTheme () throws OOXMLException, java.io.IOException
	{
		String themePart = streamNames.getExistingTheme ();
		if (themePart == null)
			themePart = streamNames.addTheme ();

		writtenParts.add (themePart);
		contentTypes.addOverride ("/" + themePart, "application/vnd.openxmlformats-officedocument.theme+xml");

		XmlWriter xml = new XmlWriter (zipOutput, themePart);

		java.io.InputStream is = getClass ().getResourceAsStream ("/Resources/WordTheme.xml");
		if (is != null)
		{
			try
			{
				byte [] buffer = new byte [8192];
				while (is.available () > 0)
				{
					int n = is.read (buffer);
					xml.write (buffer, 0, n);
				}
			}
			finally
			{
				is.close ();
			}
		}

		xml.close ();
	}

	/**
	 * Applies the same MIME whitelist as registerImage; sources with no MIME type or no stream are
	 * skipped, and each accepted image is stored under the full stream name chosen at
	 * registration.
	 */
	private void writeImages () throws java.io.IOException
	{
		for (Map.Entry<IImageSource, ImageEntry> entry: imageEntries.entrySet())
		{
			ImageEntry imageEntry = entry.getValue ();
			IImageSource source = entry.getKey ();

			String mimeType = source.getMimeType ();
			if (mimeType == null)
				continue;

			if (mimeType.compareTo ("image/png")   != 0 &&
				mimeType.compareTo ("image/jpeg")  != 0 &&
				mimeType.compareTo ("image/x-wmf") != 0 &&
				mimeType.compareTo ("image/x-emf") != 0 &&
				mimeType.compareTo ("image/gif")   != 0)
				continue;

			InputStream is = source.openStream ();
			if (is == null)
				continue;

			XmlWriter xml = new XmlWriter (zipOutput, imageEntry._streamName);
			try
			{
				byte [] buffer = new byte [8192];
				int n;
				while ((n = is.read (buffer)) != -1)
				{
					xml.write (buffer, 0, n);
				}
			}
			catch (Exception ex)
			{
				// A read failure is logged and fails the export.
				ex.printStackTrace ();
				throw new java.io.IOException (ex);
			}
			finally
			{
				is.close ();
			}
			xml.close ();
		}
	}

	/**
	 * Returns the relationship id for an image within the current part: the main document's rels
	 * for type 1, otherwise the rels of _subDocumentStreamName, which must already point at the
	 * part being written. Type 0 and unknown types give null.
	 */
	private String resolvePartName (String imageName)
	{
		String result = null;
		switch (partType)
		{
		case 0: // unknown part type
			assert false;
			break;


		case 1: // the main part
			result = streamNames.addImageRelId (imageName);
			break;


		case 2: // the comment part
		case 3: // the footnote part
		case 4: // the endnote part
		case 5: // the header part
		case 6: // the footer part
			result = streamNames.addSubDocImageId (_subDocumentStreamName, imageName);
			break;


		default:
			break;
		}

		return result;
	}

	/**
	 * Returns a name relative to the office document root. For DOCX sources it skips any number
	 * already used in the source zip with the same extension: if image1.png and image2.png exist
	 * and the counter is 0, the loop stops at 3 and gives media/image3.png.
	 */
	private String nextImageName (String extension)
	{
		String result;

		String uri = streamNames.getOfficeDocumentRoot() + "media/image";

		if (fromDocx)
		{
			ZipFile zipFile = docxImporter.getZipFile ();

			do {
				imageCounter++;
			} while (zipFile.getEntry (uri + imageCounter + "." + extension) != null);

			result = "media/image" + imageCounter + "." + extension;
		}
		else
		{
			imageCounter++;
			result = "media/image" + imageCounter + "." + extension;
		}

		return result;
	}

	/**
	 * Writes a footnotePr holding one footnote per set headerIds slot, then an endnotePr holding
	 * one endnote per set footerIds slot; SettingsCompatFilter calls it to inject these into
	 * imported settings.
	 */
	@Override
	public void writeBody (XmlWriter xml) throws java.io.IOException
	{
		xml.writeStartTag (DocxTagNames.footnotePrTag);
		for (int i = 0 ; i < headerIds.length; ++i)
		{
			if (headerIds[i] != -1)
			{
				xml.writeOpenTagName(DocxTagNames.footnoteTag);

				xml.writeIntAttr(OoxmlAttributes.idAttr, headerIds[i]);

				xml.writeEmptyTagEnd();
			}
		}
		xml.writeClosingTag (DocxTagNames.footnotePrTag);

		xml.writeStartTag (DocxTagNames.endnotePrTag);
		for (int i = 0 ; i < footerIds.length; ++i)
		{
			if (footerIds[i] != -1)
			{
				xml.writeOpenTagName(DocxTagNames.endnoteTag);

				xml.writeIntAttr(OoxmlAttributes.idAttr, footerIds[i]);

				xml.writeEmptyTagEnd();
			}
		}
		xml.writeClosingTag (DocxTagNames.endnotePrTag);
	}

	/**
	 * Points every image source in the model at the newly written zip. With a password, srcFile is
	 * replaced by the temp file under the same key that exportDocument renames its plain copy to,
	 * because the output itself is encrypted.
	 */
	@Override
	public void setTargetFile(File srcFile) throws IOException {
		if (_wordDocument.getPassword() != null) {
			srcFile = tempFiles.createTempFile("re653654");
		}

		ZipFile zipFile = new ZipFile(srcFile);

		for (int i = 0; i < _wordDocument.getImageSourceCount(); ++i) {
			IImageSource source = _wordDocument.acquireImageSource(i);
			// Released before the source is replaced: setImageSource waits for every release.
			_wordDocument.releaseImageSource(i);

			// Unwrapped so the lookup in imageEntries uses the same key registerImage stored.
			if (source instanceof ReplaceableImageSource) {
				source = ((ReplaceableImageSource)source).getSource();
			}

			if (source instanceof DocxImage) {
				// copy the docx image
				DocxImage docxImage = new DocxImage((DocxImage)source);
				docxImage.setZipFile(zipFile);
				_wordDocument.setImageSource(i, docxImage);
			}
			else {
				ImageEntry entry = imageEntries.get(source);

				if (entry != null) {
					DocxImage docxImage = new DocxImage(zipFile, entry._streamName, source.getMimeType());
					_wordDocument.setImageSource(i, docxImage);
				}
				// Images not registered during this export have no entry in the output; the model
				// holds no way to drop an image source, so they keep the source they have.
			}
		}
	}

	/**
	 * Progress runs from 1 to 1000, and each setProgress call is also a cancel check.
	 */
	@Override
	protected void exportDocument () throws com.fenlerel.office.exceptions.ExportCanceledException, java.io.IOException, ParserConfigurationException, SAXException
	{
		setProgress (1);

		OutputStream os;
		File encryptedFile = null;

		String pwd = _wordDocument.getPassword();

		if (pwd == null)
		{
			os = new FileOutputStream (outputFile);
		}
		else
		{
			EncryptingOutputStream eos = EncryptingOutputStream.createEncrypter (pwd, outputFile, null);
			encryptedFile = tempFiles.createTempFile("eorth348h9g8");
			// The zip is written through a DualOutputStream that joins the encrypter and a temp
			// file. After export, that temp file is renamed to the key relinkImages opens as a
			// zip.
			os = new DualOutputStream (eos, new FileOutputStream(encryptedFile));
		}

		zipOutput = new ZipOutputStream (os);

		// Starting at 1 makes the first queued header part header1.xml and the first footer
		// footer1.xml.
		headerCounter = 1;
		footerCounter = 1;

		// The instanceof test alone is already false for null.
		fromDocx = (importer != null) && (importer instanceof DocxImporter);
		if (fromDocx)
			docxImporter = (DocxImporter) importer;

		try
		{
			initContentTypes ();
			buildPropertyIndexes ();
			buildStyleNames ();

			setProgress (50);
			// DOCX sources reuse the importer's relationship names. Package rels, core properties
			// and theme are not rewritten on that path and reach the output through
			// copyUnknownEntries, because they are never added to writtenParts.
			if (fromDocx)
				streamNames = docxImporter.getDocumentRels ();
			else
			{
				streamNames = new DocxStreamNames ();
				writePackageRels ();
				writeCoreProperties ();
				writeTheme ();
			}

			writeFontTable ();

			setProgress (150);
			writeStyles ();

			setProgress (200);
			writeNumbering ();

			setProgress (240);
			writeComments ();

			setProgress (260);
			writeFootnotes ();

			setProgress (280);
			writeEndnotes ();

			setProgress (880);
			// Header and footer parts are only written if they were queued through getFontName or
			// getColorName by this point.
			writeMainDocument ();

			setProgress (900);
			writeHeadersAndFooters ();

			setProgress (999);
			// From here on, reportProgress forwards to the base class.
			phase = 1;

			if (fromDocx)
				writeImportedSettings ();
			else
				writeSettings ();

			// Written after every image and header/footer relationship has been added to
			// streamNames.
			writeDocumentRels ();
			writeImages ();

			// The content types go first, then each imported entry that has not been rewritten is
			// copied.
			if (fromDocx)
			{
				phase = 2;
				writeContentTypes ();
				copyUnknownEntries ();
			}
			else
				writeContentTypes ();

			setProgress (1000);
			zipOutput.finish ();

		}
		catch (OOXMLCanceledException ex)
		{
			throw new ExportCanceledException ();
		}
		finally
		{
			// Close errors are only printed, so they cannot mask an exception already in flight.
			try
			{
				zipOutput.close ();
			}
			catch (Exception ex)
			{
				ex.printStackTrace ();
			}
			zipOutput = null;
		}

		// Any existing file at that temp key is deleted first, so the rename can put the plain zip
		// copy there for setTargetFile.
		if (encryptedFile != null)
		{
			File dst = tempFiles.createTempFile("re653654");
			dst.delete ();
			encryptedFile.renameTo (dst);
		}
	}

	/**
	 * For DOCX sources the content types are seeded from the source package, so copied entries
	 * keep their declared types.
	 */
	protected void initContentTypes () throws java.io.IOException, ParserConfigurationException, SAXException
	{
		contentTypes = new ContentTypes ();
		if (fromDocx)
			new ContentTypesParser (docxImporter.getZipFile (), contentTypes).parse ();
	}

	/**
	 * Registers the rels extension default because every relationship part relies on it.
	 */
	protected void writePackageRels ()
							throws OOXMLCanceledException, java.io.IOException
	{
		XmlWriter xmlWriter = new XmlWriter (zipOutput, "_rels/.rels");
		new RelationshipsWriter (streamNames.getRels ()).writeElement (xmlWriter);
		xmlWriter.close ();

		contentTypes.addDefault ("rels", "application/vnd.openxmlformats-package.relationships+xml");
	}

	protected void writeCoreProperties ()
							throws OOXMLCanceledException, java.io.IOException
	{
		String path = streamNames.getCorePropsPath ();
		writtenParts.add (path);

		DocumentView xml = new DocumentView (zipOutput, path, this);
		new CorePropertiesWriter (this).writeElement (xml);
		xml.close ();

		contentTypes.addOverride ("/" + path,
			"application/vnd.openxmlformats-package.core-properties+xml");
	}

	/**
	 * Requires streamNames to carry document rels; the stream name is recorded only after the part
	 * is fully written.
	 */
	protected void writeDocumentRels ()
						throws OOXMLCanceledException, java.io.IOException
	{
		DocxDocumentRels val = streamNames.getDocumentRels ();
		assert (val != null);

		String streamName = val.getStreamName ();
		XmlWriter xmlWriter = new XmlWriter (zipOutput, streamName);
		new DocumentRelsWriter (val).writeElement (xmlWriter);
		xmlWriter.close ();

		writtenParts.add (streamName);
	}

	/**
	 * Replays the stored byte range [offset, offset + length) from the importer's temp file
	 * through writeImage, so it requires a DOCX importer.
	 */
	@Override
	public void writeUnknownProperty(XmlWriter xml,
										 SimpleUnknownDataProperty prop) throws java.io.IOException
	{
		int offset = prop.getOffset();
		writeImage (xml, offset, offset + prop.getLength());
	}

	@Override
	public void writeUnknownElement(XmlWriter xml,
										UnknownDataElement elem) throws java.io.IOException
	{
		int offset = elem.getOffset();
		writeImage (xml, offset, offset + elem.getLength());
	}

	/**
	 * A deflated entry gets compressed size -1 because recompressing can produce a different size,
	 * and ZipOutputStream rejects an entry whose compressed size does not match.
	 */
	protected void copyEntry (ZipEntry entry, ZipFile input,
							ZipOutputStream output) throws java.io.IOException
	{
		ZipEntry outEntry = new ZipEntry (entry);
		if (outEntry.getMethod () == ZipEntry.DEFLATED)
			outEntry.setCompressedSize (-1);

		byte [] buffer = new byte [8192];
		output.putNextEntry (outEntry);

		InputStream is = input.getInputStream (entry);
		try
		{
			int numRead;
			// A read of 0 or -1 ends the copy; closeEntry runs only after a complete copy.
			while ((numRead = is.read (buffer)) > 0)
				output.write (buffer, 0, numRead);

			output.closeEntry ();
		}
		finally
		{
			is.close ();
		}
	}

	@Override
	public boolean isCompatible (Converter visitor)
	{
		if (visitor instanceof Importer)
		{
			Importer parse = 
				(Importer) visitor;
			// An Importer is accepted only if its compat mode matches, which here is always
			// 0.
			return parse.getImportType () == getCompatMode();
		}

		return (visitor instanceof DocxImageRestorer);
	}

	@Override
	public Converter createConverter()
	{
		return new DocxImageRestorer ();
	}

	/**
	 * The imported styles part name is kept when one exists; otherwise a new one is added.
	 */
	protected void writeStyles () throws OOXMLException, java.io.IOException
	{
		String partName = streamNames.getExistingStyles ();
		if (partName == null)
			partName = streamNames.addStyles ();

		writtenParts.add (partName);
		DocumentView xml = new DocumentView (zipOutput, partName, this);
		new StylesWriter (this).writeElement (xml);
		xml.close ();

		contentTypes.addOverride ("/" + partName,
						"application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml");
	}

	/**
	 * Splits the element-property lists by whether property 800 is present. Lists without it get
	 * consecutive 0-based indexes in plainIndexes, and lists with it get 1-based indexes in
	 * propIndexes: for lists 0 (absent), 1 (present) and 2 (absent) this gives plain {0:0, 2:1}
	 * and prop {1:1}.
	 */
	protected void buildPropertyIndexes ()
	{
		plainIndexes = new SparseIntArray ();
		propIndexes = new SparseIntArray ();

		int numLists = _wordDocument.getElementPropertiesCount();
		for (int i = 0; i < numLists; ++i)
		{
			// The cast throws ClassCastException if property 800 is stored with a type other than
			// IntProperty.
			IntProperty prop = (IntProperty) _wordDocument.getElementProperties (i).getProperty (800);
			if (prop == null)
				plainIndexes.append (i, plainIndexes.size());
			else
				propIndexes.append (i, propIndexes.size() + 1);
		}
	}

	/**
	 * Builds names by dropping whitespace and non-ASCII characters, then appending the smallest
	 * unused number to resolve clashes. "Heading 1" becomes "Heading1", and three styles all named
	 * "Normal" become "Normal", "Normal1" and "Normal2". A name made entirely of dropped
	 * characters becomes empty.
	 */
	protected void buildStyleNames ()
	{
		Styles styles = _wordDocument.getStyles ();
		TreeSet<String> set = new TreeSet<String> ();

		for (int i = 0; i < styles.getStyleCount (); ++i)
		{
			String styleName = styles.
								getStyle (i).getName ();
			String orig = "";

			for (int k = 0; k < styleName.length (); ++k)
			{
				char ch = styleName.charAt (k);

				if (!Character.isWhitespace (ch) &&
					ch <= 0x7F)
					orig = orig + ch;

			}

			String name = orig;
			if (set.contains (name))
			{
				int counter;
				for (counter = 1; set.contains (name + counter); ++counter);

				name = orig + counter;
			}

			styleNames.append (i, name);
			set.add (name);
		}
	}

	protected void writeMainDocument () throws OOXMLCanceledException, java.io.IOException
	{
		partType = 1;
		String partName = streamNames.getDocumentPath ();
		_subDocumentStreamName = partName;

		DocumentView xml = new DocumentView (zipOutput, partName, this);
		new MainDocumentWriter (this).writeElement (xml);
		xml.close ();

		writtenParts.add (partName);

		String fname = "/" + partName;
		// This local hides the field partType. An imported macro-enabled main content type is
		// kept, and any other type is replaced with the plain main document type.
		String partType = contentTypes.getOverride (fname);
		if (partType == null ||
				partType.compareTo ("application/vnd.ms-word.document.macroEnabled.main+xml") != 0)
		{
			contentTypes.addOverride (fname,
							"application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml");
		}
	}

	/**
	 * With no comments, an imported comments part is still added to writtenParts so
	 * copyUnknownEntries does not carry it over; with comments, the existing part name is reused
	 * if present.
	 */
	protected void writeComments () throws OOXMLException, java.io.IOException
	{
		partType = 2;

		DocumentHost fields = getDocumentModel().getComments ();
		assert (fields != null);

		String partName = streamNames.getExistingComments ();

		if (fields.getDocumentCount() > 0)
		{
			if (partName == null)
				partName = streamNames.addComments ();

			_subDocumentStreamName = partName;
			writtenParts.add (partName);

			DocumentView xml = new DocumentView (zipOutput, partName, this);
			new CommentsWriter (this).writeElement (xml);
			xml.close ();

			contentTypes.addOverride ("/" + partName,
						"application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml");

			writeSubDocumentRels (partName);
		}
		else
		{
			if (partName != null)
				writtenParts.add (partName);
		}
	}

	/**
	 * Follows the same write-or-suppress pattern as writeComments, for footnotes.
	 */
	protected void writeFootnotes () throws OOXMLException, java.io.IOException
	{
		partType = 3;

		DocumentHost fields = getDocumentModel().getFootnotes ();
		assert (fields != null);

		String partName = streamNames.getExistingFootnotes ();

		if (fields.getDocumentCount() > 0)
		{
			if (partName == null)
				partName = streamNames.addFootnotes ();

			_subDocumentStreamName = partName;
			writtenParts.add (partName);

			DocumentView xml = new DocumentView (zipOutput, partName, this);
			new FootnotesWriter (this).writeElement (xml);
			xml.close ();

			contentTypes.addOverride ("/" + partName,
						"application/vnd.openxmlformats-officedocument.wordprocessingml.footnotes+xml");

			writeSubDocumentRels (partName);
		}
		else
		{
			if (partName != null)
				writtenParts.add (partName);
		}
	}

	/**
	 * Follows the same write-or-suppress pattern as writeComments, for endnotes.
	 */
	protected void writeEndnotes () throws OOXMLException, java.io.IOException
	{
		partType = 4;

		DocumentHost fields = getDocumentModel().getEndnotes ();
		assert (fields != null);

		String partName = streamNames.getExistingEndnotes ();

		if (fields.getDocumentCount() > 0)
		{
			if (partName == null)
				partName = streamNames.addEndnotes ();

			_subDocumentStreamName = partName;
			writtenParts.add (partName);

			DocumentView xml = new DocumentView (zipOutput, partName, this);
			new EndnotesWriter (this).writeElement (xml);
			xml.close ();

			contentTypes.addOverride ("/" + partName,
						"application/vnd.openxmlformats-officedocument.wordprocessingml.endnotes+xml");

			writeSubDocumentRels (partName);
		}
		else
		{
			if (partName != null)
				writtenParts.add (partName);
		}
	}

	/**
	 * The font table is always written, reusing the imported part name when one exists.
	 */
	protected void writeFontTable () throws OOXMLException, java.io.IOException
	{
		String partName = streamNames.getExistingFontTable ();
		if (partName == null)
			partName = streamNames.addFontTable ();

		DocumentView xml = new DocumentView (zipOutput, partName, this);
		new FontTableWriter (this).writeElement (xml);
		xml.close ();

		contentTypes.addOverride ("/" + partName,
				"application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml");
		writtenParts.add (partName);
	}

	/**
	 * Prefers to replay the imported settings element through SettingsCompatFilter and falls back
	 * to SettingsWriter when property 2 or a settings element is absent.
	 */
	protected void writeImportedSettings () throws OOXMLException, java.io.IOException
	{
		String partName = streamNames.getExistingSettings ();
		if (partName == null)
			partName = streamNames.addSettings ();

		writtenParts.add (partName);
		contentTypes.addOverride ("/" + partName,
				"application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml");

		// Property 2 holds the elements kept from the source; the settings are the one of type
		// unknownPropId4. The element's byte range in the importer's temp file is replayed through
		// SettingsCompatFilter.
		boolean written = false;
		UnknownDataArrayProperty prop = (UnknownDataArrayProperty) _wordDocument.getDocumentProperties ().getProperty (2);
		if (prop != null)
		{
			com.fenlerel.office.word.documentModel.properties.UnknownDataElement elem = null;
			// The first element whose data type is unknownPropId4 is taken; any later ones are
			// ignored.
			for (int i = 0; i < prop.size () && elem == null; ++i)
				if (prop.getElement (i).getDataType () == DocxPropertyIds.unknownPropId4)
					elem = prop.getElement (i);
			if (elem != null)
			{
				DocumentView xml = new DocumentView (zipOutput, partName, this);

				xml.write (OoxmlAttributes.xmlDeclaration);
				xml.write (OoxmlAttributes.lineSeparator);

				SettingsCompatFilter filter = new SettingsCompatFilter ();
				RandomAccessFile tempFile = docxImporter.getTempFile ();
				int offset = elem.getOffset();
				int dataOffset = elem.getOffset();

				xml.parseBinaryXml (tempFile, offset, dataOffset + elem.getLength(), filter);
				xml.close ();
				written = true;
			}
		}

		if (!written)
		{
			DocumentView xml = new DocumentView (zipOutput, partName, this);
			new SettingsWriter (this).writeElement (xml);
			xml.close ();
		}
	}

	/**
	 * Used only for exports that do not come from DOCX, where copyUnknownEntries never runs, so
	 * the name is not added to writtenParts.
	 */
	protected void writeSettings () throws OOXMLException, java.io.IOException
	{
		String partName = streamNames.getExistingSettings ();
		if (partName == null)
			partName = streamNames.addSettings ();

		DocumentView xml = new DocumentView (zipOutput, partName, this);
		new SettingsWriter (this).writeElement (xml);
		xml.close ();

		contentTypes.addOverride ("/" + partName,
				"application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml");
	}

	protected void writeNumbering () throws OOXMLException, java.io.IOException
	{
		String partName = streamNames.getExistingNumbering ();

		// The numbering part is written only when there is at least one element-properties list;
		// otherwise any imported numbering part is suppressed.
		if (_wordDocument.getElementPropertiesCount() > 0)
		{
			if (partName == null)
				partName = streamNames.addNumbering ();

			writtenParts.add (partName);

			DocumentView xml = new DocumentView (zipOutput, partName, this);
			new NumberingWriter (this).writeElement (xml);
			xml.close ();

			contentTypes.addOverride ("/" + partName,
						"application/vnd.openxmlformats-officedocument.wordprocessingml.numbering+xml");
		}
		else
		{
			if (partName != null)
				writtenParts.add (partName);
		}
	}

	/**
	 * Image entries are not in writtenParts, but nextImageName picks names that are absent from
	 * the source zip, so copying cannot collide with them. Any other name written without being
	 * recorded would make ZipOutputStream reject it as a duplicate entry.
	 */
	protected void copyUnknownEntries () throws java.io.IOException
	{
		ZipFile input = docxImporter.getZipFile ();
		Enumeration<? extends ZipEntry> entries = input.entries ();

		for (;entries.hasMoreElements();)
		{
			ZipEntry entry = entries.nextElement ();
			String name = entry.getName ();

			if (!writtenParts.contains (name))
				copyEntry (entry, input, zipOutput);
		}
	}

	@Override
	public XMLNamespace getDefaultNamespace ()
	{
		// For fresh exports the default namespace is the WordprocessingML main namespace with
		// prefix w.
		return fromDocx? docxImporter.getDefaultNamespace () : 
			new XMLNamespace ("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
	}

	@Override
	public java.util.LinkedList<XMLNamespace> getNamespaces ()
	{
		List<XMLNamespace> result;

		if (!fromDocx)
		{
			result = new LinkedList<XMLNamespace> ();

			result.add (new XMLNamespace ("ve", "http://schemas.openxmlformats.org/markup-compatibility/2006"));
			result.add (new XMLNamespace ("o", "urn:schemas-microsoft-com:office:office"));
			result.add (new XMLNamespace ("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"));
			result.add (new XMLNamespace ("m", "http://schemas.openxmlformats.org/officeDocument/2006/math"));
			result.add (new XMLNamespace ("v", "urn:schemas-microsoft-com:vml"));
			result.add (new XMLNamespace ("wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing"));
			result.add (new XMLNamespace ("w10", "urn:schemas-microsoft-com:office:word"));
			result.add (new XMLNamespace ("wne", "http://schemas.microsoft.com/office/word/2006/wordml"));
			result.add (new XMLNamespace ("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main"));
		}
		else
			result = docxImporter.getNamespaces ();

		// The cast requires the importer's list to actually be a LinkedList at runtime.
		return (java.util.LinkedList<XMLNamespace>) result;
	}

	/* (non-Javadoc)
	 * @see com.fenlerel.office.word.convert.docx.DocxExportContext#getFieldAttributes()
	 */
	@Override
	public LinkedList<Pair2<String, String>> getFieldAttributes() {
		return docxImporter.getUnknownAttributes();
	}

	@Override
	public boolean hasPendingContent ()
	{
		return fromDocx;
	}

	@Override
	public DocxImporter getImporter ()
	{
		return docxImporter;
	}

	@Override
	public DocumentModel getDocumentModel()
	{
		return _wordDocument;
	}

	/**
	 * partType is set before each batch so that resolvePartName and isPreserveSpace see header (5)
	 * and then footer (6).
	 */
	protected void writeHeadersAndFooters ()
								throws OOXMLException, java.io.IOException
	{
		DocumentModel doc = getDocumentModel ();

		partType = 5;
		writeParts (DocxTagNames.hdrTag, "header", headerParts, doc.getHeaders ());
		partType = 6;
		writeParts (DocxTagNames.ftrTag, "footer", footerParts, doc.getFooters ());
	}

	/**
	 * Returns a fresh id on each call; DOCX exports continue the importer's own sequence instead
	 * of the local counter.
	 */
	@Override
	public int getTableDepth ()
	{
		if (fromDocx)
			idCounter = docxImporter.nextDrawingId ();
		else
			++idCounter;

		return  idCounter;
	}

	@Override
	public boolean isPreserveSpace ()
	{
		return partType == 5 || partType == 6;
	}

	/**
	 * Progress is forwarded only in phase 1 (settings, rels, images, content types), not while
	 * parts are written or imported entries are copied.
	 */
	@Override
	public void reportProgress (long total, long sofar)
	{
		if (phase == 1)
			super.reportProgress (total, sofar);
	}

	/**
	 * Types 1 to 3 are stored in footerIds[partType - 1]; types 4 and above are ignored, and a
	 * type below 1 would index outside the array. For example, partType 2 with runId 7 sets
	 * footerIds[1] to 7, which writeBody then emits as an endnote id.
	 */
	@Override
	public void setRunStart (int partType, int runId)
	{
		if (partType < 4)
			footerIds [partType - 1] = runId;
	}

	/**
	 * Same as setRunStart, but the id goes into headerIds, which writeBody emits under footnotePr.
	 */
	@Override
	public void setRunEnd (int partType, int runId)
	{
		if (partType < 4)
			headerIds [partType - 1] = runId;
	}

	/**
	 * Returns a relationship id for the current part, or null for a missing or unsupported MIME
	 * type. Registering a source again reuses its media file but resolves a relationship for
	 * whichever part is being written now.
	 */
	@Override
	public String registerImage (IImageSource imageSource)
	{
		String result = null;

		if (imageSource instanceof ReplaceableImageSource) 
			imageSource = ((ReplaceableImageSource)imageSource).getSource();
			
		assert (imageSource != null);
		String mimeType = imageSource.getMimeType();

		if (mimeType == null)
			return result;

		String extension;
		if(mimeType.compareTo("image/png") == 0)
			extension = "png";
		else if(mimeType.compareTo("image/jpeg") == 0)
			extension = "jpeg";
		else if(mimeType.compareTo("image/x-wmf") == 0)
			extension = "wmf";
		else if(mimeType.compareTo("image/x-emf") == 0)
			extension = "emf";
		else if(mimeType.compareTo("image/gif") == 0)
			extension = "gif";
		else
			return result;
			
		// register the file extension for this mime type
		contentTypes.addDefault(extension, mimeType);
		
		// A source registered before keeps its media entry and only gets a new relationship.
		ImageEntry registered = imageEntries.get (imageSource);
		if (registered != null)
			return resolvePartName (registered._streamName.substring (streamNames.getOfficeDocumentRoot().length()));

		// Any other source takes a fresh name.
		String fileName = nextImageName (extension);
		String streamName = streamNames.getOfficeDocumentRoot() + fileName;
		result = resolvePartName (fileName);

		ImageEntry imageEntry = new ImageEntry ();
		imageEntry.relativeName = result;
		imageEntry._streamName = streamName;

		imageEntries.put (imageSource, imageEntry);

		return result;
	}

	/**
	 * The second argument is an end offset, not a length: callers pass offset + length, and the
	 * bytes in between are replayed from the importer's temp file.
	 */
	@Override
	public void writeImage(XmlWriter xml, int offset, int dataOffset) throws java.io.IOException
	{
		assert (docxImporter != null);

		RandomAccessFile tempFile = docxImporter.getTempFile ();
		assert (tempFile != null);

		xml.writeBinaryXml (tempFile, offset, dataOffset);
	}

	/**
	 * Parts with no relationships of their own get no rels entry.
	 */
	protected void writeSubDocumentRels (String partName) throws OOXMLCanceledException, java.io.IOException
	{
		DocxSubDocumentRels rels = streamNames.getSubDocumentRels (partName);
		if (rels != null)
		{
			String streamName = rels.getStreamName ();
			XmlWriter xmlWriter = new XmlWriter (zipOutput, streamName);
			new DocumentRelsWriter (rels).writeElement (xmlWriter);
			xmlWriter.close ();

			writtenParts.add (streamName);
		}
	}

	/**
	 * Each progress step is also a cancellation point.
	 */
	@Override
	protected void setProgress(int workDone) throws OOXMLCanceledException
	{
		super.setProgress(workDone);
		checkCanceled();
	}

	@Override
	public String getStyleNameById(int styleId)
	{
		return styleNames.get (styleId);
	}

	/**
	 * SparseIntArray returns 0 for an unknown id, which is the same value as the first plain
	 * index.
	 */
	@Override
	public int getNumberingLevel(int id)
	{
		assert (plainIndexes != null);
		return plainIndexes.get (id);
	}

	/**
	 * Indexes here are 1-based, so the 0 returned for an unknown id stays distinguishable.
	 */
	@Override
	public int getTabPosition(int id)
	{
		assert (propIndexes != null);
		return propIndexes.get (id);
	}

	@Override
	public byte[] getEncodedText(int runId) throws UnsupportedEncodingException
	{
		String localText = _wordDocument.getFontNameAt (runId);
		assert (localText != null);

		return localText.getBytes("UTF-8");
	}

	/**
	 * Allocates the next header part name (header1.xml on the first call), adds its relationship,
	 * queues it with docIndex for writeParts, and returns the relationship id.
	 */
	@Override
	public String getFontName(int docIndex)
	{
		String partFname = "header" + headerCounter + ".xml";
		String resId = streamNames.addRelationshipId (partFname,
				"officeDocument/2006/relationships/header");

		++headerCounter;
		headerParts.add (new SectionPart (docIndex, partFname));

		return resId;
	}

	/**
	 * Does the same as getFontName for footers, queuing footerN.xml with pageIndex.
	 */
	@Override
	public String getColorName (int pageIndex)
	{
		String partFname = "footer" + footerCounter + ".xml";
		String resId = streamNames.addRelationshipId (partFname,
				"officeDocument/2006/relationships/footer");

		++footerCounter;
		footerParts.add (new SectionPart (pageIndex, partFname));

		return resId;
	}

	@Override
	public void checkCanceled() throws OOXMLCanceledException
	{
		if (isCanceled())
			throw new OOXMLCanceledException();
	}

	public int getCompatMode ()
	{
		return 0;
	}

	/**
	 * Streams the imported settings XML through unchanged, except that writeBody's output is
	 * injected at depth 1 before the first child named in compatElements, or before the root's end
	 * tag if none appears. Children named in keptElements that occur before that point are dropped
	 * along with their content.
	 */
	class SettingsCompatFilter implements XmlWriter.ParseHandler
	{
		boolean compatWritten = false;
		/**
		 * 0 before the root, 1 inside the root among its direct children.
		 */
		int depth = 0;
		boolean copying = true;
		/**
		 * The root element's prefix including the colon, e.g. "w:" for "w:settings"; it stays null
		 * when the root has no prefix.
		 */
		String prefix;
		HashSet<String> compatElements;
		HashSet<String> keptElements;

		public SettingsCompatFilter ()
		{
			compatElements = new HashSet<String> (20);
			compatElements.add ("compat");
			compatElements.add ("docVars");
			compatElements.add ("rsids");
			compatElements.add ("m:mathPr");
			compatElements.add ("uiCompat97To2003");
			compatElements.add ("attachedSchema");
			compatElements.add ("themeFontLang");
			compatElements.add ("clrSchemeMapping");
			compatElements.add ("doNotIncludeSubdocsInStats");
			compatElements.add ("doNotAutoCompressPictures");
			compatElements.add ("forceUpgrade");
			compatElements.add ("captions");
			compatElements.add ("readModeInkLockDown");
			compatElements.add ("sl:schemaLibrary");
			compatElements.add ("shapeDefaults");
			compatElements.add ("doNotEmbedSmartTags");
			compatElements.add ("decimalSymbol");
			compatElements.add ("listSeparator");

			keptElements = new HashSet<String> (3);
			keptElements.add ("footnotePr");
			keptElements.add ("endnotePr");
			keptElements.add ("proofState");
		}

		@Override
		public void onEndElement(XmlWriter xmlWriter, String element) throws IOException
		{
			// depth 1 at an end tag means the root is closing, which is the last chance to inject
			// the body.
			if (depth == 1)
			{
				if (!compatWritten)
					writeBody (xmlWriter);
			}
			// A dropped element's end tag is still skipped, because copying is only restored
			// below.
			if (copying)
			{
				xmlWriter.writeChar ('<');
				xmlWriter.writeChar ('/');
				xmlWriter.write (element.getBytes());
				xmlWriter.writeChar ('>');
			}

			if (prefix != null && element.startsWith (prefix))
			{
				String name = element.substring (prefix.length());
				if (keptElements.contains (name))
					copying = true;
			}

			--depth;
		}

		@Override
		public void onStartElement(XmlWriter xmlWriter, String element, XmlWriter.Attribute []attributes) throws IOException
		{
			if (depth == 0)
			{
				// The root's prefix is rebound to the WordprocessingML main namespace, e.g.
				// "w:settings" binds prefix w.
				int idx = element.lastIndexOf (':');
				if (idx != -1)
				{
					prefix = element.substring (0, idx + 1);
					xmlWriter.setNamespace (
						new XMLNamespace (prefix.substring(0, idx), 
							"http://schemas.openxmlformats.org/wordprocessingml/2006/main"));
				}
			}

			if (depth == 1 && !compatWritten)
			{
				// Prefixed names from other namespaces stay whole, so "m:mathPr" under root prefix
				// "w:" is matched as written in compatElements.
				String elemName = prefix != null && 
					element.startsWith (prefix)?
					element.substring (prefix.length()) :
					element;

				if (compatElements.contains (elemName))
				{
					writeBody (xmlWriter);
					compatWritten = true;
				}
				else if (prefix != null && element.startsWith (prefix))
				{
					String name = element.substring (prefix.length());
					if (keptElements.contains (name))
						copying = false;
				}
			}

			// Attribute values go through writeText while names and element names are written as
			// raw bytes.
			if (copying)
			{
				xmlWriter.writeChar ('<');
				xmlWriter.write (element.getBytes());
				for (int i = 0; i < attributes.length; i++)
				{
					xmlWriter.writeChar (' ');
					xmlWriter.write (attributes [i]._name.getBytes());
					xmlWriter.writeChar ('=');
					xmlWriter.writeChar ('"');
					xmlWriter.writeText (attributes [i]._value);
					xmlWriter.writeChar ('"');
				}
				xmlWriter.writeChar ('>');
			}
			++depth;
		}

		@Override
		public void onText(XmlWriter xmlWriter, String text) throws IOException
		{
			// Text inside a dropped element is discarded with it.
			if (copying)
			{
				xmlWriter.writeText (text);
			}
		}

	};

}
