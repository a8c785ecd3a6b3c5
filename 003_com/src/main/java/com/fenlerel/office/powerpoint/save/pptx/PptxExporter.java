/*
 * Exports an in-memory slide show as a PowerPoint OOXML package written into a ZIP stream,
 * encrypted when the show has a password. start stores the listener and mode and calls
 * writeDocument, which writes the parts in a fixed order: root rels, core properties, notes
 * master, layouts, masters with their themes, layout-to-master rels, slides with notes, images,
 * presentation properties, the presentation, its rels and finally [Content_Types].xml. Part
 * writers such as SlideWriter and MasterWriter call back into the public helpers here for fills,
 * lines, colors, transforms, text properties and hyperlinks. Those helpers add relationships to
 * subDocumentRels, the rels of the part being written, and record pictures in imageNames. Maps
 * from masters and layouts to their relationship targets are filled as parts are written, so later
 * parts can link to earlier ones.
 */
package com.fenlerel.office.powerpoint.save.pptx;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.OOXML.ContentTypes;
import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.OoxmlAttributes;
import com.fenlerel.office.OOXML.XMLRelationship;
import com.fenlerel.office.OOXML.crypt.EncryptingOutputStream;
import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.OOXML.shape.text.bullets.AutoNumberCodes;
import com.fenlerel.office.OOXML.writers.RelationshipsWriter;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.exceptions.ExportCanceledException;
import com.fenlerel.office.powerpoint.formats.pictures.ZipEntryPicture;
import com.fenlerel.office.powerpoint.save.SlideExporter;
import com.fenlerel.office.powerpoint.save.pptx.background.CorePropertiesWriter;
import com.fenlerel.office.powerpoint.save.pptx.background.LayoutWriter;
import com.fenlerel.office.powerpoint.save.pptx.background.MasterWriter;
import com.fenlerel.office.powerpoint.save.pptx.background.NotesMasterWriter;
import com.fenlerel.office.powerpoint.save.pptx.background.NotesSlideWriter;
import com.fenlerel.office.powerpoint.save.pptx.background.PresPropsWriter;
import com.fenlerel.office.powerpoint.save.pptx.background.PresentationWriter;
import com.fenlerel.office.powerpoint.save.pptx.background.SlideWriter;
import com.fenlerel.office.powerpoint.save.pptx.rels.PptxDocumentRels;
import com.fenlerel.office.powerpoint.save.pptx.rels.PptxStreamNames;
import com.fenlerel.office.powerpoint.save.pptx.rels.PptxSubDocumentRels;
import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.util.DualOutputStream;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.a.aa;
import org.apache.poi.hslf.b.a.f;
import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.b.ah;
import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.aj;
import org.apache.poi.hslf.b.au;
import org.apache.poi.hslf.b.g;
import org.apache.poi.hslf.b.l;
import org.apache.poi.hslf.b.p;
import org.apache.poi.hslf.b.r;
import org.apache.poi.hslf.b.u;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.b.y;
import org.apache.poi.hslf.c.a;
import org.apache.poi.hslf.c.d;
import org.apache.poi.hslf.record.TxMasterStyleAtom;

public class PptxExporter
{
	/**
	 * Indexed by the alignment value from ahF(). writeParagraphProperties uses it only when that
	 * value is not -1, so 0 maps to l and 3 maps to just.
	 */
	private static final byte[][] ALIGN_NAMES = new byte[][]
				 {
					 "l".getBytes(),
					 "ctr".getBytes(),
					 "r".getBytes(),
					 "just".getBytes()
				 };


	/**
	 * Indexed by the value of the line property read with id 462 in writeLine. Values outside 0 to
	 * 10 leave the line without a prstDash element. Index 2 and index 5 both map to sysDot.
	 */
	private static final byte[][] DASH_NAMES = new byte[][]
				 {
					 "solid".getBytes(),
					 "sysDash".getBytes(),
					 "sysDot".getBytes(),
					 "dashDot".getBytes(),
					 "sysDashDotDot".getBytes(),
					 "sysDot".getBytes(),
					 "dash".getBytes(),
					 "lgDash".getBytes(),
					 "sysDashDot".getBytes(),
					 "lgDashDot".getBytes(),
					 "lgDashDotDot".getBytes()
				 };

	/**
	 * Loaded from the bundled resource the first time writeTheme needs it, then reused for every
	 * master's theme.
	 */
	private String themeTemplate;


	/**
	 * Source of all exported content; release sets it to null.
	 */
	d _slideShow;

	/**
	 * Open only during writeDocument and set to null once closed, so parts can be written only
	 * from inside that call.
	 */
	ZipOutputStream zipStream;

	/**
	 * Created fresh by each writeDocument. Supplies part names, relationship targets and the
	 * relationship set of each part.
	 */
	PptxStreamNames streamNames;

	/**
	 * Relationship set of the part being written. The hyperlink and image helpers add their
	 * relationships here. It is null between parts; writeHyperlink then writes an empty r:id and
	 * writeBlipFill writes no r:embed.
	 */
	PptxSubDocumentRels subDocumentRels;

	/**
	 * Receives progress in percent; null means no reporting.
	 */
	SlideExporter.SaveListener progressListener;

	/**
	 * Collects Default and Override entries from every part and is written last as
	 * [Content_Types].xml.
	 */
	ContentTypes contentTypes;

	/**
	 * Progress on a scale of 0 to 1000. It grows by progressStep per finished step and is capped
	 * at 999 until the final report.
	 */
	float progress;

	float progressStep;

	File outputFile;

	TempFileManager tempFiles;

	boolean exporting = false;

	/**
	 * Names of some written parts: core properties, content types, and each relationships part
	 * written by writeRelationships or writePresentationRels.
	 */
	protected HashSet<String> writtenParts;

	/**
	 * Maps each written master, by identity, to its relationship target. writeMasters fills it so
	 * that writeLayoutRelations can link layouts to their masters.
	 */
	IdentityHashMap<aj, String> masterNames
	= new IdentityHashMap<aj, String>();
	/**
	 * Maps each written layout, by identity, to its relationship target. writeLayout fills it;
	 * slides, writeMasterRelation and getLayoutName read it.
	 */
	IdentityHashMap<p, String> layoutNames
	= new IdentityHashMap<p, String>();

	/**
	 * Number of the next layout part. Title masters and slide layouts share this one sequence,
	 * which starts at 1.
	 */
	int layoutCounter = 1;

	/**
	 * Set by start; chooses the slideshow or presentation content type for the main part.
	 */
	boolean isSlideShow;

	/**
	 * Next value handed out by nextId. The first call returns 2147483648 (0x80000000) and each
	 * later call returns one more. It is not reset between exports.
	 */
	long idCounter = 0x80000000L;

	/**
	 * When true, writeTransform skips normalizeRect and writes shape bounds unchanged.
	 */
	private boolean preserveSizes;

	/**
	 * Set only after an encrypted package has been finished; null for unencrypted exports.
	 */
	private OOXMLDecrypter decrypter;

	/**
	 * Unencrypted copy of the package, written only when the slide show
	 * has a password.
	 */
	private File tempOutputFile;

	/**
	 * Only stores its inputs; nothing is written until start is called.
	 */
	public PptxExporter(d slideShow, File outputFile, TempFileManager tempFiles)
	{
		_slideShow = slideShow;
		this.outputFile = outputFile;
		this.tempFiles = tempFiles;
		this.writtenParts = new HashSet<String>();
	}

	/**
	 * With no password, the ZIP goes straight to outputFile. With a password, DualOutputStream
	 * sends the same bytes both to the encrypting stream for outputFile and to a plain temporary
	 * file.
	 */
	private void writeDocument() throws OOXMLException, ExportCanceledException, IOException
	{
		String password = _slideShow.apz();
		EncryptingOutputStream eos = null;
		OutputStream os;
		tempOutputFile = null;
		if (password == null)
		{
			os = new FileOutputStream(outputFile);
		}
		else
		{
			eos = EncryptingOutputStream.createEncrypter(password, outputFile, null);

			tempOutputFile = tempFiles.createTempFile("eorth348h9g8");
			os = new DualOutputStream(eos, new FileOutputStream(tempOutputFile));
		}

		zipStream = new ZipOutputStream(os);

		try
		{
			// The order matters. writeLayoutRelations reads masterNames, so it must follow
			// writeMasters. Slides need layoutNames from writeLayouts. writeImages writes only
			// pictures already in imageNames, so it runs after every part that may call
			// writeBlipFill. Content types come last so every registered entry is included.
			computeProgressStep();

			initContentTypes();

			streamNames = new PptxStreamNames();

			writeRootRels();

			writeCoreProperties();

			writeNotesMaster();
			advanceProgress();

			writeLayouts();

			writeMasters();

			writeLayoutRelations();

			writeSlides();

			writeImages();
			advanceProgress();

			writePresProperties();
			advanceProgress();

			writePresentation();
			advanceProgress();

			writePresentationRels();

			writeContentTypes();

			// Only this call reaches 1000, which reportProgress turns into 100 percent;
			// advanceProgress stops at 999.
			reportProgress(1000);

			// The ZIP is finished and closed before the decrypter is taken from eos, so the
			// encrypting stream has received the whole package.
			zipStream.finish();

			zipStream.close();
			zipStream = null;

			if (eos != null) // Encrypted
			{
				decrypter = eos.toDecrypter();
			}

			// The plain copy moves to a fresh temporary name: createTempFile reserves the name,
			// the empty file is deleted, and the copy is renamed onto it. tempOutputFile then
			// refers to the new name.
			if(password != null) // rename file
			{
				File file = tempFiles.createTempFile("re6536541");
				//noinspection ResultOfMethodCallIgnored
				file.delete();
				//noinspection ResultOfMethodCallIgnored
				tempOutputFile.renameTo(file);
				tempOutputFile = file;
			}
		}
		catch (OOXMLCanceledException ex)
		{
			// A cancellation raised by any writer reaches callers as ExportCanceledException; the
			// finally block still closes the ZIP stream.
			throw new ExportCanceledException();
		}
		finally
		{
			// zipStream is non-null here only when writing stopped before the normal close, so a
			// failed export still closes its output.
			if (zipStream != null)
			{
				zipStream.close();
				zipStream = null;
			}
		}
	}

	/**
	 * Counts one step per master, layout, title master and slide, plus six for the remaining fixed
	 * phases. A null array adds nothing.
	 */
	private void computeProgressStep()
	{
		progress = 0;

		int steps = 6;

		if (_slideShow.getSlideMasters() != null)
		{
			steps += _slideShow.getSlideMasters().length;
		}

		if (_slideShow.getSlideLayouts() != null)
			// layouts
		{
			steps += _slideShow.getSlideLayouts().length;
		}

		if (_slideShow.getTitleMasters() != null)
		{
			steps += _slideShow.getTitleMasters().length;
		}

		if (_slideShow.SF() != null)
		{
			steps += _slideShow.SF().length;
		}

		// There are always at least 6 steps, so the division never divides by zero. E.g. 1 master,
		// 2 layouts, 0 getTitleMasters entries and 10 slides give 19 steps of about 52.6.
		progressStep = 1000.0f / steps;
	}

	/**
	 * Adds one step and reports it. The cap at 999 keeps progress below 1000 however many steps
	 * are taken.
	 */
	private void advanceProgress()
	{
		progress += progressStep;

		if (progress > 999)
		{
			progress = 999;
		}

		reportProgress((int) progress);
	}

	private void writeContentTypes() throws IOException
	{
		// Must run after every other part, because each part adds its content type to contentTypes
		// while it is written.
		writtenParts.add("[Content_Types].xml");

		XmlWriter xmlWriter =
				new XmlWriter(zipStream, "[Content_Types].xml", false);
		contentTypes.writeTo(xmlWriter);
		xmlWriter.close();
	}

	/**
	 * Reads /Resources/PptTheme.xml from the class path while available() reports bytes, asking
	 * for 8192 bytes per read. The buffer doubles whenever less than that is free: after the first
	 * full read, used is 8192, free space is 0, and capacity grows to 16384. The bytes are decoded
	 * as UTF-8; a missing resource leaves themeTemplate unchanged.
	 */
	private void loadThemeTemplate() throws IOException
	{
		InputStream it = getClass().getResourceAsStream("/Resources/PptTheme.xml");

		if (it != null)
		{
			try
			{
				int size = 8192;
				int used = 0;
				int capacity = 8192;
				byte[] targetArray = new byte[capacity];

				while (it.available() > 0)
				{
					byte[] newTargetArray;

					if (size > (capacity - used))
					{
						capacity *= 2;
						newTargetArray = new byte[capacity];
						System.arraycopy(targetArray, 0, newTargetArray, 0, used);
					}
					else
					{
						newTargetArray = targetArray;
					}

					int count = it.read(newTargetArray, used, size);
					used += count;
					targetArray = newTargetArray;
				}

				themeTemplate = new String(targetArray, 0, used, "UTF-8");
			}
			finally
			{
				it.close();
			}
		}
	}

	/**
	 * Writes one ZIP entry per picture recorded by writeBlipFill, named from its assigned file
	 * name, and registers a default content type for its extension. Type 7 is copied through
	 * copyStreamRaw and the other types through copyStream.
	 */
	private void writeImages() throws OOXMLException, IOException
	{
		for (Map.Entry<a, String> entry : imageNames.entrySet())
		{
			String streamName = streamNames.getImageStreamName(entry.getValue());

			a photo = entry.getKey();

			ZipEntry ze = new ZipEntry(streamName);
			zipStream.putNextEntry(ze);

			short fileType = photo.PA();
			try
			{
				InputStream is = photo.aQi();

				try
				{
					if (fileType == 7)
					{
						FileUtils.copyStreamRaw(is, zipStream);
					}
					else
					{
						FileUtils.copyStream(is, zipStream);
					}
				}
				finally
				{
					is.close();
				}
			}
			catch (RuntimeException e)
			{
				// A RuntimeException while copying is printed and swallowed. The entry is still
				// closed and its content type still added, possibly with partial data.
				e.printStackTrace();
			}

			zipStream.closeEntry();

			contentTypes.addDefault(IMAGE_EXTENSIONS[fileType],
					IMAGE_MIME_TYPES[fileType]);
		}
	}

	/**
	 * Wraps the color returned by aIl() in a solidFill element.
	 */
	private void writeSolidFill(XmlWriter xmlWriter,
			org.apache.poi.hslf.b.d fill) throws IOException
	{
		byte[] solidFillName = "solidFill".getBytes();
		xmlWriter.writeStartTag(solidFillName);

		writeColor(xmlWriter, fill.aIl());

		xmlWriter.writeClosingTag(solidFillName);
	}

	/**
	 * Writes the attribute only when the flag is set; an unset flag leaves it out of the element.
	 */
	private void writeOptionalFlag(XmlWriter xmlWriter,
			byte[] attrName, org.apache.poi.hslf.d.b flag) throws IOException
	{
		if (flag.isSet())
		{
			xmlWriter.writeFlagAttr(attrName, flag.isTrue());
		}
	}

	/**
	 * subDocumentRels points at the notes rels only while NotesSlideWriter runs, so hyperlinks and
	 * images in the notes attach to that part. Those rels also hold the slide and notes master
	 * links that writeSlides added before calling here.
	 */
	private void writeNotesSlide(r notes, String streamName, PptxSubDocumentRels notesRels) throws OOXMLCanceledException, IOException
	{
		XmlWriter xmlWriter = new XmlWriter(zipStream, streamName, false);

		subDocumentRels = notesRels;

		NotesSlideWriter writer = new NotesSlideWriter(this, notes);
		writer.writeElement(xmlWriter);

		xmlWriter.close();

		subDocumentRels = null;

		writeRelationships(streamName);

		contentTypes.addOverride("/"+streamName, "application/vnd.openxmlformats-officedocument.presentationml.notesSlide+xml");
	}

	/**
	 * Builds gradFill from the shape's fill: a list of stops, then either a linear angle or a path
	 * with fillToRect.
	 */
	private void writeGradientFill(XmlWriter xmlWriter,
			w shape) throws IOException
	{
		byte[] gradFillName = "gradFill".getBytes();

		xmlWriter.writeOpenTagName(gradFillName);

		// The flag read with id 442 becomes rotWithShape, but only when it is set.
		org.apache.poi.hslf.d.b rotWithShape = shape.d((short) 442, false);

		if (rotWithShape.isSet())
		{
			xmlWriter.writeFlagAttr("rotWithShape".getBytes(), rotWithShape.isTrue());
		}

		xmlWriter.writeTagEnd();

		org.apache.poi.hslf.b.d fill = shape.aJx();

		int fillAngle = fill.b((short) 396, -100);

		int linAng = 0;

		aa prop = shape.ad((short) 395);
		if (prop != null)
		{
			linAng = prop.aHr();
		}

		// When aIp() gives no stops, two stops are built from the colors of aIl() and aIm().
		int count = fill.aIp();
		boolean useBackColor = false;

		if (count == 0)
		{
			count = 2;
			useBackColor = true;
		}

		boolean reverse = false;
		// A negative value read with id 396 (default -100) flips the color order, and its
		// magnitude is used from here on.
		if (fillAngle < 0)
		{
			fillAngle = -fillAngle;
			reverse = true;
		}

		// Any magnitude other than 100 doubles the stop count so the gradient can be mirrored
		// below.
		if (fillAngle != 100)
		{
			count *= 2;
		}

		int[] argb = new int[count];
		float[] pos = new float[count];

		if (fillAngle != 100 && linAng != 0)
		{
			// Reverse the color order
			reverse = !reverse;
		}

		if (useBackColor)
		{
			pos[0] = 0.0f;
			pos[1] = 1.0f;

			if (reverse)
			{
				argb[0] = fill.aIm().getArgb();
				argb[1] = fill.aIl().getArgb();
			}
			else
			{
				argb[0] = fill.aIl().getArgb();
				argb[1] = fill.aIm().getArgb();
			}
		}
		else
		{
			fill.a(argb, pos, reverse);
		}

		// Mirrors the first half into the second. Positions in the first half are halved, and the
		// tail gets 1 minus them with the same colors. Two stops at 0 and 1 with colors A and B
		// become stops 0, 0.5, 0.5 and 1 with colors A, B, B, A.
		if (fillAngle != 100)
		{
			int half = count >> 1;
			for (int i = 0; i < half; i++)
			{
				argb[count - i - 1] = argb[i];
				pos[i] /= 2.0f;
				pos[count - i - 1] = 1.0f - pos[i];
			}
		}

		byte[] gsLstName = "gsLst".getBytes();
		byte[] gsName = "gs".getBytes();
		byte[] posName = "pos".getBytes();

		xmlWriter.writeStartTag(gsLstName);

		for (int i = 0; i < argb.length; i++)
		{
			xmlWriter.writeOpenTagName(gsName);

			// 100000 = 3125 * 32

			long posVal = (long) (pos[i] * 65536 * 3125);

			// pos * 65536 * 3125 >> 11 equals pos * 100000, so a position of 0.5 gives 102400000
			// >> 11 = 50000.
			xmlWriter.writeIntAttr(posName, (int) (posVal >> 11));
			xmlWriter.writeTagEnd();

			ArgbColor curColor = new ArgbColor(argb[i], true);
			writeColor(xmlWriter, curColor);

			xmlWriter.writeClosingTag(gsName);
		}

		xmlWriter.writeClosingTag(gsLstName);

		// Fill types 4 and 7 become a linear gradient; every other type that reaches here becomes
		// a path gradient.
		int fillType = fill.aIk();

		if (fillType == 4
				|| fillType == 7)
		{
			// The angle read with id 395 is offset by 5898240 and scaled by 1875/2048. A missing
			// property (linAng 0) gives (5898240 * 1875) >> 11 = 5400000. A result of 2700000
			// becomes 18900000, and -2700000 becomes 2700000, before the sign is dropped.
			linAng += 5898240;

			int ang = (int) ((linAng * 1875L) >> 11);

			if (ang == 2700000)
			{
				ang = 18900000;
			}

			if (ang == -2700000)
			{
				ang = 2700000;
			}

			if (ang < 0)
			{
				ang = -ang;
			}

			xmlWriter.writeOpenTagName("lin".getBytes());
			xmlWriter.writeIntAttr("ang".getBytes(), ang);

			// Only type 7 adds scaled, set to true.
			if (fillType == 7)
			{
				xmlWriter.writeFlagAttr("scaled".getBytes(), true);
			}

			xmlWriter.writeEmptyTagEnd();

		}
		else
		{
			byte[] pathName = "path".getBytes();

			xmlWriter.writeOpenTagName(pathName);

			// Type 6 writes path="shape"; types 5 and 8 write the path element with no attribute.
			if (fill.aIk() == 6)
			{
				xmlWriter.writeRawAttr("path".getBytes(), "shape".getBytes());
			}
			
			xmlWriter.writeTagEnd();

			xmlWriter.writeOpenTagName("fillToRect".getBytes());

			aa p;
			
			// t and l take the converted values of ids 398 and 397 as they are. b and r start at
			// 100000 and subtract the converted values of ids 400 and 399, so a converted 25000
			// gives 75000.
			p = shape.ad((short) 398);
			if (p != null)
			{
				int val = UnitConverter.toPercentUnits(p.aHr());
				xmlWriter.writeIntAttr("t".getBytes(), val);
			}

			p = shape.ad((short) 397);
			if (p != null)
			{
				int val = UnitConverter.toPercentUnits(p.aHr());
				xmlWriter.writeIntAttr("l".getBytes(), val);
			}

			p = shape.ad((short) 400);
			int val = 100000;
			if (p != null)
			{
				val -= UnitConverter.toPercentUnits(p.aHr());
			}
			xmlWriter.writeIntAttr("b".getBytes(), val);

			p = shape.ad((short) 399);
			val = 100000;
			if (p != null)
			{
				val -= UnitConverter.toPercentUnits(p.aHr());
			}
			xmlWriter.writeIntAttr("r".getBytes(), val);

			xmlWriter.writeEmptyTagEnd();

			xmlWriter.writeClosingTag(pathName);
		}

		xmlWriter.writeClosingTag(gradFillName);
	}

	/**
	 * Registers the theme's content type and fills the template, putting the HTML-escaped title in
	 * place of ${THEME_NAME}. The template is loaded only on first use.
	 */
	private void writeTheme(String fileName, String title) throws IOException
	{
		contentTypes.addOverride(
				"/ppt/theme/" + fileName,
				"application/vnd.openxmlformats-officedocument.theme+xml");

		XmlWriter xmlWriter = new XmlWriter(zipStream, "ppt/theme/" + fileName);

		if (themeTemplate == null)
		{
			loadThemeTemplate();
		}

		String encoded = TextUtils.htmlEncode(title);
		String resolved = themeTemplate.replace("${THEME_NAME}", encoded);
		byte[] bytes = resolved.getBytes("UTF-8");
		xmlWriter.write(bytes, 0, bytes.length);

		xmlWriter.close();
	}

	/**
	 * Keeps the low 24 bits and drops alpha, so 0xFF3366CC gives the bytes of "3366CC".
	 */
	private byte[] toHex(ArgbColor color)
	{
		int argb = color.getArgb();

		argb &= 0x00FFFFFF;

		byte[] buffer = new byte[6];

		writeHexDigits(argb, buffer, 0, buffer.length - 1);

		return buffer;
	}

	/**
	 * Finds corresponding layout for given slide.
	 *
	 * @return layout of the slide, or null if none matches
	 */
	private p findLayout(ai shape)
	{
		// When aRy() is 0 and the slide's aIO() is neither an l nor an au, the layout is looked up
		// among _slideShow.h(masterSlide) by the name m.yu gives for the slide's geometry. The
		// first exact match wins; failing that, the last candidate named like m.yu(1) is used. In
		// every other case aIO() is returned as it is.
		p masterShape;
		p masterSlide;

		if (_slideShow.aRy() == 0)
		{
			masterSlide = shape.aIO();

			if ( (masterSlide instanceof l) || (masterSlide instanceof au) )
			{
				masterShape = masterSlide;
			}
			else
			{
				masterShape = null;

				// Not a layout; look one up by the slide's layout type
				String needed = org.apache.poi.hslf.b.m.yu(shape.aKw().aNv().getGeometry());
				String fallback = org.apache.poi.hslf.b.m.yu(1);

				l found = null;
				l bestFallback = null;

				for (l candidate : _slideShow.h(masterSlide))
				{
					if (candidate.getName().equals(needed))
					{
						found = candidate;
						break;
					}
					else if (candidate.getName().equals(fallback))
					{
						bestFallback = candidate;
					}

				}

				if (found != null)
				{
					masterShape = found;
				}
				else if (bestFallback != null)
				{
					masterShape = bestFallback;
				}
			}
		}
		else
		{
			masterShape = shape.aIO();
		}

		return masterShape;
	}

	/**
	 * Fills buffer from last back to first with uppercase hex digits of argb, lowest digit last,
	 * then pads the remaining leading positions with '0'. For example, 0x0000FF gives "0000FF" and
	 * 0 gives "000000".
	 */
	private void writeHexDigits(int argb, byte[] buffer, int first, int last)
	{
		while (last >= first && argb > 0)
		{
			int digit = argb & 0x0F;
			argb >>= 4;
			if (digit < 10)
			{
				digit += '0';
				buffer[last] = (byte) digit;
			}
			else
			{
				digit += 'A' - 10;
				buffer[last] = (byte) digit;
			}
			last--;
		}

		while (last >= first)
		{
			buffer[last] = (byte) '0';
			last--;
		}
	}

	/**
	 * Writes a relationships part for partName only when streamNames returns a set for it, and
	 * records the part's name in writtenParts.
	 */
	private void writeRelationships(String partName) throws OOXMLCanceledException, IOException
	{
		PptxSubDocumentRels rels = streamNames.getSubDocumentRels(partName);

		if (rels != null)
		{
			String relName = rels.getPartName();
			XmlWriter xmlWriter = new XmlWriter(zipStream, relName, false);

			RelationshipsWriter writer = new RelationshipsWriter(rels);
			writer.writeElement(xmlWriter);

			xmlWriter.close();

			writtenParts.add(relName);
		}
	}

	OOXMLDecrypter getDecrypter()
	{
		// Null unless the last export was encrypted.
		return decrypter;
	}

	public PptxStreamNames getStreamNames()
	{
		return streamNames;
	}

	public File getTempOutputFile()
	{
		// The unencrypted copy of an encrypted export, after its final rename; null when no
		// password was set.
		return tempOutputFile;
	}

	protected void initContentTypes()
	{
		contentTypes = new ContentTypes();
	}

	protected void writeRootRels() throws OOXMLCanceledException, IOException
	{
		XmlWriter xmlWriter = new XmlWriter(zipStream, "_rels/.rels", false);

		RelationshipsWriter writer =
				new RelationshipsWriter(streamNames.getRootRelations());
		writer.writeElement(xmlWriter);

		xmlWriter.close();

		// Registers rels once as a Default content type, which covers every .rels part written
		// later without separate overrides.
		contentTypes.addDefault(
				"rels",
				"application/vnd.openxmlformats-package.relationships+xml");
	}

	protected void writeCoreProperties() throws OOXMLCanceledException, IOException
	{
		String coreName = streamNames.getCorePropertiesName();
		writtenParts.add(coreName);

		XmlWriter xmlWriter = new XmlWriter(zipStream, coreName, false);

		CorePropertiesWriter writer =
				new CorePropertiesWriter(this);
		writer.writeElement(xmlWriter);

		xmlWriter.close();

		contentTypes.addOverride(
				"/"+coreName,
				"application/vnd.openxmlformats-package.core-properties+xml");
	}

	/**
	 * If no master already names theme1.xml, the first master is given theme1.xml. A master with
	 * no theme name gets "theme" plus its 1-based position. For example, masters naming null and
	 * theme3.xml produce theme1.xml and theme3.xml.
	 */
	protected void writeMasters() throws OOXMLException, IOException
	{
		aj[] masters = _slideShow.getSlideMasters();

		boolean foundFirst = false;

		for (aj master : masters)
		{
			String themeName = master.aKC();
			if ("theme1.xml".equals(themeName))
			{
				foundFirst = true;
				break;
			}
		}

		for (int i = 0; i < masters.length; i++)
		{
			String themeFileName;

			if (!foundFirst && i == 0)
			{
				themeFileName = "theme1.xml";
			}
			else
			{
				themeFileName = masters[i].aKC();
			}

			if (themeFileName == null)
			{
				themeFileName = "theme" + (i + 1 - 0) + ".xml";
			}

			String title = masters[i].getName();

			if (title == null)
			{
				title = "Office Theme";
			}

			// Each master's theme part is written before the master part itself.
			writeTheme(themeFileName, title);

			String masterName = streamNames.getMasterPartName(i + 1 - 0);

			aj shape = masters[i];

			XmlWriter xmlWriter = new XmlWriter(zipStream, masterName, false);

			PptxSubDocumentRels masterRels = streamNames.getSubDocumentRels(masterName);

			subDocumentRels = masterRels;

			MasterWriter writer = new MasterWriter(this, shape, masterRels);
			writer.writeElement(xmlWriter);

			xmlWriter.close();

			// The theme link is added after MasterWriter runs and before writeRelationships writes
			// the set, so it lands in the same .rels part.
			masterRels.addRelationship("../theme/" + themeFileName,
					"officeDocument/2006/relationships/theme");

			subDocumentRels = null;

			writeRelationships(masterName);

			contentTypes.addOverride(
					"/" + masterName,
					"application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml");

			String name = streamNames.getMasterRelTarget(i + 1 - 0);

			// Recorded for writeLayoutRelations, which links each layout to its master.
			masterNames.put(shape, name);

			advanceProgress();
		}
	}

	protected void writeLayouts() throws OOXMLException, IOException
	{
		// Title masters are written only when aRy() is 0, and before the slide layouts. A null
		// getSlideLayouts() array is skipped.
		if (_slideShow.aRy() == 0)
		{
			au[] parts = _slideShow.getTitleMasters();

			for (int i = 0; i < parts.length; i++)
			{
				au step = parts[i];

				// Only the first getTitleMasters entry gets the name "title" and the title "Title Slide".
				// layoutCounter keeps counting across both arrays, so the l layouts continue the
				// numbering.
				String name = i == 0 ? "title" : null;
				String title = i == 0 ? "Title Slide" : null;

				writeLayout(step, name, title);

				advanceProgress();
			}
		}

		l[] sounds = _slideShow.getSlideLayouts();

		if (sounds != null)
		{
			for (int i = 0; i < sounds.length; i++)
			{
				l sound = sounds[i];

				String title = sound.getName();
				// The layout's name goes in as the third argument to writeLayout; the second is
				// null.
				writeLayout(sound, null, title);

				advanceProgress();
			}
		}
	}

	/**
	 * Visits the layouts in the same order as writeLayouts. For each one it adds a link to the
	 * master from aIO() and writes the layout's .rels part, which can be completed only once the
	 * masters exist.
	 */
	protected void writeLayoutRelations() throws OOXMLException, IOException
	{
		if (_slideShow.aRy() == 0)
		{
			au[] parts = _slideShow.getTitleMasters();

			for (au step : parts)
			{
				writeMasterRelation(step, (aj)step.aIO());
			}
		}

		l[] sounds = _slideShow.getSlideLayouts();

		if (sounds != null)
		{
			for (int i = 0; i < sounds.length; i++)
			{
				l sound = sounds[i];

				writeMasterRelation(sound, (aj)sound.aIO());
			}
		}
	}

	/**
	 * Slide parts are numbered by position from 1. Notes parts use nmCnt, which counts only slides
	 * with notes, so slides 1 to 3 with notes on 2 and 3 get notes parts 1 and 2.
	 */
	protected void writeSlides() throws OOXMLException, IOException
	{
		ai[] slides = _slideShow.SF();

		String notesMasterRel =
				"../" + streamNames.getNotesMasterName();

		int nmCnt = 0;
		for (int i = 0; i < slides.length; i++)
		{
			String partName = streamNames.getSlidePartName(i + 1);
			XmlWriter xmlWriter = new XmlWriter(zipStream, partName, false);

			ai slide = slides[i];

			String notesName = null;
			PptxSubDocumentRels notesRels = null;
			r notes = slide.aKx();

			if (notes != null)
			{
				notesName = streamNames.getNotesPartName(nmCnt + 1);
				notesRels = streamNames.getSubDocumentRels(notesName);
			}

			PptxSubDocumentRels slideRels = streamNames.getSubDocumentRels(partName);

			subDocumentRels = slideRels;

			SlideWriter writer = new SlideWriter(this, slide);
			writer.writeElement(xmlWriter);

			xmlWriter.close();

			// The layout link is added after SlideWriter runs. It is left out when findLayout
			// returns null or that layout was not written.
			p layout = findLayout(slide);

			String relName = layoutNames.get(layout);

			if (relName != null)
			{
				slideRels.addRelationship("../" + relName,
						"officeDocument/2006/relationships/slideLayout");

			}

			subDocumentRels = null;

			// The slide links to its notes, and the notes link back to the slide and to the notes
			// master, before either .rels part is written.
			if (notes != null)
			{
				// Notes:
				String back = streamNames.getSlideRelTarget(i + 1);
				String notesRelName = streamNames.getNotesRelTarget(nmCnt + 1);

				slideRels.addRelationship("../" + notesRelName,
						"officeDocument/2006/relationships/notesSlide");

				String rel = "../" + back;
				notesRels.addRelationship(rel,
						"officeDocument/2006/relationships/slide");

				notesRels.addRelationship(notesMasterRel,
						"officeDocument/2006/relationships/notesMaster");
			}

			writeRelationships(partName);

			contentTypes.addOverride(
					"/" + partName,
					"application/vnd.openxmlformats-officedocument.presentationml.slide+xml");

			if (notes != null)
			{
				// The notes part is written after the slide's rels; writeNotesSlide writes its own
				// rels.
				writeNotesSlide(notes, notesName, notesRels);

				nmCnt++;
			}

			advanceProgress();
		}
	}

	/**
	 * Reserves notes master 1 in streamNames whether or not the show has one. The part, its rels
	 * and its content type are written only when aRk() returns a notes master.
	 */
	protected void writeNotesMaster() throws OOXMLException, IOException
	{
		String relName = streamNames.getNotesMasterRelTarget(1);
		String backRel = "../" + relName;
		streamNames.reserveNotesMaster(1);

		r masterNotes = _slideShow.aRk();

		if (masterNotes != null)
		{
			String partName = streamNames.getNotesMasterPartName();
			XmlWriter xmlWriter = new XmlWriter(zipStream, partName, false);

			PptxSubDocumentRels rels = streamNames.getSubDocumentRels(partName);

			subDocumentRels = rels;

			NotesMasterWriter writer = new NotesMasterWriter(this, masterNotes);
			writer.writeElement(xmlWriter);

			xmlWriter.close();

			subDocumentRels = null;

			rels.addRelationship(backRel,
					"officeDocument/2006/relationships/theme");

			writeRelationships(partName);

			contentTypes.addOverride(
					"/" + partName,
					"application/vnd.openxmlformats-officedocument.presentationml.notesMaster+xml");

			advanceProgress();
		}
	}

	protected void writePresentation() throws OOXMLCanceledException,
			IOException
	{
		String presName = streamNames.getPresentationName();

		XmlWriter xmlWriter = new XmlWriter(zipStream, presName, false);

		PresentationWriter writer =
				new PresentationWriter(this, _slideShow);
		writer.writeElement(xmlWriter);

		xmlWriter.close();

		// The main part's content type follows isSlideShow, which start sets.
		String ct = isSlideShow ? "application/vnd.openxmlformats-officedocument.presentationml.slideshow.main+xml" :
				"application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml";

		contentTypes.addOverride("/" + presName, ct);
	}

	protected void writePresProperties() throws OOXMLException,
			IOException
	{
		String presPropsName = streamNames.getPresPropsName();

		XmlWriter xmlWriter = new XmlWriter(zipStream, presPropsName, false);

		PresPropsWriter writer = new PresPropsWriter(this);
		writer.writeElement(xmlWriter);

		xmlWriter.close();

		contentTypes.addOverride(
				"/" + presPropsName,
				"application/vnd.openxmlformats-officedocument.presentationml.presProps+xml");
	}

	/**
	 * Runs after every other part except the content types, so it writes the presentation's
	 * relationship set with everything added to it by then.
	 */
	protected void writePresentationRels() throws OOXMLCanceledException, IOException
	{
		PptxDocumentRels presentationRels = streamNames.getDocumentRels();

		assert presentationRels != null;

		String relsName = presentationRels.getPartName();
		XmlWriter xmlWriter = new XmlWriter(zipStream, relsName, false);

		RelationshipsWriter writer =
				new RelationshipsWriter(presentationRels);
		writer.writeElement(xmlWriter);

		xmlWriter.close();

		writtenParts.add(relsName);
	}

	public long nextId()
	{
		return idCounter++;
	}

	public boolean isPreserveSizes()
	{
		return preserveSizes;
	}

	/**
	 * Collects, by reference equality on aIO(), the title masters (only when aRy() is 0) and then
	 * the slide layouts that belong to masterSlide. Title masters come first; the list is empty
	 * when nothing matches.
	 */
	public ArrayList<p> findSlidesUsing(p masterSlide)
	{
		ArrayList<p> result = new ArrayList<p>();

		if (_slideShow.aRy() == 0)
		{
			for (au shape : _slideShow.getTitleMasters())
			{
				if (shape.aIO() == masterSlide)
				{
					result.add(shape);
				}
			}
		}

		l[] sounds = _slideShow.getSlideLayouts();

		if (sounds != null)
		{
			for (int i = 0, slen = sounds.length; i < slen; i++)
			{
				l slide = sounds[i];
				if (slide.aIO() == masterSlide)
				{
					result.add(slide);
				}
			}
		}

		return result;
	}

	/**
	 * Writes the four children of a group xfrm with the values exactly as given, inside a pushed
	 * and popped drawingml namespace.
	 */
	public void writeGroupTransform(XmlWriter w, int x, int y, int width, int height, int childX, int childY, int childW, int childH) throws IOException
	{
		byte[] xfrmName = "xfrm".getBytes();

		w.pushNamespaceByName("http://schemas.openxmlformats.org/drawingml/2006/main");
		w.writeStartTag(xfrmName);

		w.writeEmptyElement(
				"off".getBytes(),
				"x".getBytes(), String.valueOf(x).getBytes(),
				"y".getBytes(), String.valueOf(y).getBytes());

		w.writeEmptyElement(
				"ext".getBytes(),
				"cx".getBytes(), String.valueOf(width).getBytes(),
				"cy".getBytes(), String.valueOf(height).getBytes());

		w.writeEmptyElement(
				"chOff".getBytes(),
				"x".getBytes(), String.valueOf(childX).getBytes(),
				"y".getBytes(), String.valueOf(childY).getBytes());

		w.writeEmptyElement(
				"chExt".getBytes(),
				"cx".getBytes(), String.valueOf(childW).getBytes(),
				"cy".getBytes(), String.valueOf(childH).getBytes());

		w.writeClosingTag(xfrmName);
		w.popNamespace();
	}

	/**
	 * Writes srgbClr with the six hex digits from toHex. An alpha other than 255 adds an alpha
	 * child of alpha * 100000 >> 8, so 128 gives 50000; an alpha of 1 is treated as 0.
	 */
	public void writeColor(XmlWriter w, ArgbColor color) throws IOException
	{
		byte[] hex = toHex(color);

		w.pushNamespaceByName("http://schemas.openxmlformats.org/drawingml/2006/main");

		byte[] srgbClrName = "srgbClr".getBytes();
		w.writeOpenTagName(srgbClrName);

		w.writeRawAttr("val".getBytes(), hex);

		int alpha = color.getAlpha();

		if (alpha != 255)
		{
			if (alpha == 1)
			{
				alpha = 0;
			}

			alpha = alpha * 100000;
			alpha >>= 8;

			w.writeTagEnd();

			w.writeEmptyElement("alpha".getBytes(),
					new byte[][]{OoxmlAttributes.ATTR_VAL, String.valueOf(alpha).getBytes()});

			w.writeClosingTag(srgbClrName);
		}
		else
		{
			w.writeEmptyTagEnd();
		}

		w.popNamespace();
	}

	public void writeLine(XmlWriter w, ah shape) throws IOException
	{
		org.apache.poi.hslf.d.b lineVisible =
				shape.d((short) 508, false);

		// Nothing is written unless isSet() is set. isTrue() then chooses between a filled line and
		// noFill.
		if (lineVisible.isSet())
		{
			byte[] lnName = "ln".getBytes();

			w.pushNamespaceByName("http://schemas.openxmlformats.org/drawingml/2006/main");
			w.writeOpenTagName(lnName);

			int lineWidth = shape.aKl();

			// A width of -1 means the ln element gets no w attribute.
			if (lineWidth != -1)
			{
				w.writeIntAttr("w".getBytes(), lineWidth);
			}

			byte[] name = null;

			aa prop =
					shape.ad((short) 462);

			if (prop != null)
			{
				int value = prop.aHr();

				if (value >= 0 && value < DASH_NAMES.length)
				{
					name = DASH_NAMES[value];
				}

				// A dash value in range gives a prstDash name, and value 2 also adds cap="rnd".
				// prstDash and the color are written only for a visible line.
				if (name != null && value == 2)
				{
					w.writeRawAttr("cap".getBytes(), "rnd".getBytes());
				}
			}

			w.writeTagEnd();

			if (lineVisible.isTrue())
			{
				ArgbColor color =
						shape.aKm();

				if (color != null)
				{
					byte[] solidFillName = "solidFill".getBytes();
					w.writeStartTag(solidFillName);

					writeColor(w, color);

					w.writeClosingTag(solidFillName);
				}

				if (name != null)
				{
					w.writeEmptyElement("prstDash".getBytes(), new byte[][]{OoxmlAttributes.ATTR_VAL, name});
				}
			}
			else
			{
				w.writeEmptyTag("noFill".getBytes());
			}

			w.writeClosingTag(lnName);
			w.popNamespace();
		}
	}

	/**
	 * A null hyperlink writes nothing. Types 0 to 3 set a jump action with no relationship. Type 7
	 * links to the slide given by jQ(), and type 8 to the external address, both through
	 * subDocumentRels. r:id is written for every non-null hyperlink and stays empty when no
	 * relationship was added.
	 */
	public void writeHyperlink(XmlWriter w, g hyperlink) throws IOException
	{
		if (hyperlink != null)
		{
			String action = null;
			String rid = "";

			switch (hyperlink.getType())
			{
			case 0:

				action = "ppaction://" + "hlinkshowjump?jump=" + "nextslide";

				break;

			case 1:

				action = "ppaction://" + "hlinkshowjump?jump=" + "previousslide";

				break;

			case 2:

				action = "ppaction://" + "hlinkshowjump?jump=" + "firstslide";

				break;

			case 3:

				action = "ppaction://" + "hlinkshowjump?jump=" + "lastslide";

				break;

			case 7:
			{
				action =
						"ppaction://" + "hlinksldjump";

				if (subDocumentRels != null)
				{
					int nr = hyperlink.jQ();

					String slidePath = streamNames.getSlidePathByIndex(nr);

					XMLRelationship rel = subDocumentRels.addRelationship(
							slidePath, "officeDocument/2006/relationships/slide");

					rid = rel._Id;
				}

				break;
			}

			case 8:
			{
				if (subDocumentRels != null)
				{
					String target = hyperlink.getAddress();

					XMLRelationship rel = subDocumentRels.addExternalRelationship(
							target, "officeDocument/2006/relationships/hyperlink", "External");

					rid = rel._Id;
				}

				break;
			}
			}

			w.pushNamespaceByName("http://schemas.openxmlformats.org/drawingml/2006/main");
			w.writeOpenTagName("hlinkClick".getBytes());

			if (action != null)
			{
				w.writeRawAttr("action".getBytes(), action.getBytes());
			}

			w.writeAttribute(
					"r".getBytes(),
					"id".getBytes(), rid.getBytes());

			w.writeEmptyTagEnd();
			w.popNamespace();
		}
	}

	/**
	 * The content of a background's bgPr: its fill (none when the background sets no fill) and an
	 * empty effect list.
	 */
	public void writeBackgroundProperties(XmlWriter w, org.apache.poi.hslf.b.c background) throws IOException
	{
		// Uses the same flag read with id 443 as writeFill. When it is set, writeFill chooses
		// between a fill and noFill; when it is not, noFill is written here.
		if (background.d((short) 443, false).isSet())
		{
			writeFill(w, background);
		}
		else
		{
			w.pushNamespaceByName("http://schemas.openxmlformats.org/drawingml/2006/main");
			w.writeEmptyTag("noFill".getBytes());
			w.popNamespace();
		}

		w.pushNamespaceByName("http://schemas.openxmlformats.org/drawingml/2006/main");
		w.writeEmptyTag("effectLst".getBytes());
		w.popNamespace();
	}

	public void writeFill(XmlWriter w, w shape) throws IOException
	{
		org.apache.poi.hslf.d.b fillVisible =
				shape.d((short) 443, false);

		// Nothing is written unless isSet() is set. Fill types other than 0, 3 and 4 to 8 write
		// nothing between the namespace push and pop.
		if (fillVisible.isSet())
		{
			w.pushNamespaceByName("http://schemas.openxmlformats.org/drawingml/2006/main");

			if (fillVisible.isTrue())
			{
				org.apache.poi.hslf.b.d fill = shape.aJx();
				int ft = fill.aIk();

				switch (ft)
				{
				case 0:
					writeSolidFill(w, fill);
					break;
				case 3:
					writeBlipFill(w, fill.aIn(), shape);
					break;
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					writeGradientFill(w, shape);
					break;
				}
			}
			else
			{
				w.writeEmptyTag("noFill".getBytes());
			}

			w.popNamespace();
		}
	}

	/**
	 * A picture gets its file name on first use, keyed by identity: "image", then imageCounter,
	 * then the extension for its type. A PNG followed by a JPEG become image1.png and image2.jpeg.
	 * Types with no extension (0, 1 or out of range) make the method return before anything is
	 * written.
	 */
	public void writeBlipFill(XmlWriter xmlWriter, a photo, w shape) throws IOException
	{
		String newRel;

		// A null picture still produces a blipFill, with "NULL" as the relationship target.
		if (photo == null)
		{
			newRel = "NULL";
		}
		else
		{
			String fileName = imageNames.get(photo);

			if (fileName == null)
			{
				short fileType = photo.PA();

				if (fileType < 0 || fileType >= IMAGE_EXTENSIONS.length)
				{
					return;
				}

				String extension = IMAGE_EXTENSIONS[fileType];

				if (extension == null)
				{
					return;
				}

				fileName = "image" + imageCounter + '.' + extension;

				imageCounter++;

				imageNames.put(photo, fileName);
			}

			newRel = "../" + streamNames.getImageRelTarget(fileName);
		}

		XMLRelationship rel;

		if (subDocumentRels != null)
		{
			rel = subDocumentRels.addRelationship(newRel, "officeDocument/2006/relationships/image");
		}
		else
		{
			rel = null;
		}

		byte[] blipFillName = "blipFill".getBytes();
		xmlWriter.writeStartTag(blipFillName);

		xmlWriter.pushNamespaceByName("http://schemas.openxmlformats.org/drawingml/2006/main");

		xmlWriter.writeOpenTagName("blip".getBytes());

		if (rel != null)
		{
			xmlWriter.writeAttribute("r".getBytes(), "embed".getBytes(), rel._Id.getBytes());
		}

		xmlWriter.writeEmptyTagEnd();

		xmlWriter.writeOpenTagName("srcRect".getBytes());

		// srcRect gets crop attributes only for a u shape, each only when its property (ids 258,
		// 256, 259, 257) exists; otherwise it is written empty.
		if (shape instanceof u)
		{
			u pshape = (u)shape;
			
			aa prop;
			
			prop = pshape.ad((short) 258);
			if (prop != null)
			{
				int value = UnitConverter.toPercentUnits(prop.aHr());
				xmlWriter.writeIntAttr("l".getBytes(), value);
			}
			
			prop = pshape.ad((short) 256);
			if (prop != null)
			{
				int value = UnitConverter.toPercentUnits(prop.aHr());
				xmlWriter.writeIntAttr("t".getBytes(), value);
			}
			
			prop = pshape.ad((short) 259);
			if (prop != null)
			{
				int value = UnitConverter.toPercentUnits(prop.aHr());
				xmlWriter.writeIntAttr("r".getBytes(), value);
			}

			prop = pshape.ad((short) 257);
			if (prop != null)
			{
				int value = UnitConverter.toPercentUnits(prop.aHr());
				xmlWriter.writeIntAttr("b".getBytes(), value);
			}
		}

		xmlWriter.writeEmptyTagEnd();

		xmlWriter.writeStartTag("stretch".getBytes());

		xmlWriter.writeEmptyTag("fillRect".getBytes());

		xmlWriter.writeClosingTag("stretch".getBytes());

		xmlWriter.popNamespace();

		xmlWriter.writeClosingTag(blipFillName);
	}

	/**
	 * sz is the size value times 100 and baseline the value times 1000, so a size of 18 gives 1800
	 * and a baseline of 30 gives 30000. Bold, italic, underline and strike appear only when their
	 * flags are set.
	 */
	public void writeRunProperties(XmlWriter w, byte[] name, org.apache.poi.hslf.c.c props, g hyperlink) throws IOException
	{
		w.writeOpenTagName(name);

		f size = props.aQz();

		if (size != null)
		{
			w.writeIntAttr("sz".getBytes(), size.getValue() * 100);
		}

		writeOptionalFlag(w, "b".getBytes(), props.aQu());
		writeOptionalFlag(w, "i".getBytes(), props.aQv());

		org.apache.poi.hslf.d.b underline = props.aQw();

		if (underline.isSet())
		{
			w.writeRawAttr("u".getBytes(), underline.isTrue() ? "sng".getBytes() : "none".getBytes());
		}

		org.apache.poi.hslf.d.b strike = props.aQx();

		if (strike.isSet())
		{
			w.writeRawAttr("strike".getBytes(), strike.isTrue() ? "sngStrike".getBytes() : "noStrike".getBytes());
		}

		f baseline = props.aQy();

		if (baseline != null)
		{
			w.writeIntAttr("baseline".getBytes(), baseline.getValue() * 1000);
		}

		w.writeTagEnd();

		// The color is written only when aQB() is non-null; the color itself comes from aQC().
		if (props.aQB() != null)
		{
			byte[] solidFillName = "solidFill".getBytes();
			w.writeStartTag(solidFillName);

			writeColor(w, props.aQC());

			w.writeClosingTag(solidFillName);
		}

		f latinFont = props.aQA();

		// latin is written only when the font index resolves to a name through aMm().zA; its
		// typeface value comes from props.oQ().
		if (latinFont != null)
		{
			String typeface =
					_slideShow.aMm().zA(latinFont.getValue());

			if (typeface != null)
			{
				w.writeEmptyElement("latin".getBytes(),
						new byte[][]{"typeface".getBytes(), props.oQ().getBytes()});
			}
		}

		// A null hyperlink adds nothing here.
		writeHyperlink(w, hyperlink);

		w.writeClosingTag(name);
	}

	/**
	 * Attributes are written only when set: lvl when not negative, and algn, marL and indent when
	 * not -1.
	 */
	public void writeParagraphProperties(XmlWriter w, byte[] name, org.apache.poi.hslf.c.c props, boolean writeRunDefaults) throws IOException
	{
		w.writeOpenTagName(name);

		int lvl = props.aQD();

		if (lvl >= 0)
		{
			w.writeIntAttr("lvl".getBytes(), lvl);
		}

		int alignment = props.ahF();

		if (alignment != -1)
		{
			w.writeRawAttr("algn".getBytes(), ALIGN_NAMES[alignment]);
		}

		int left = props.aQJ();

		if (left != -1)
		{
			w.writeIntAttr("marL".getBytes(), UnitConverter.toEmu(left));
		}

		int indent = props.aQI();

		if (indent != -1)
		{
			// When aRy() is 0 and both values are set, indent is made relative to the left margin
			// before conversion: left 720 and indent 360 give -360.
			if (left != -1)
			{
				if (_slideShow.aRy() == 0)
				{
					indent -= left;
				}
			}

			w.writeIntAttr("indent".getBytes(), UnitConverter.toEmu(indent));
		}

		w.writeTagEnd();

		int lineSpacing = props.SM();

		// A line spacing of 0 writes nothing. A negative value is a point size, converted by
		// scaleToPoints and multiplied by 100. A positive value is a percentage multiplied by
		// 1000, so 100 gives spcPct 100000.
		if (lineSpacing != 0)
		{
			byte[] lnSpcName = "lnSpc".getBytes();
			w.writeStartTag(lnSpcName);

			if (lineSpacing < 0)
			{
				w.writeEmptyElement("spcPts".getBytes(), new byte[][]{OoxmlAttributes.ATTR_VAL_NUM,
						String.valueOf(com.fenlerel.office.powerpoint.units.UnitConverter.scaleToPoints(-lineSpacing) * 100).getBytes()});
			}
			else
			{
				w.writeEmptyElement("spcPct".getBytes(), new byte[][]{OoxmlAttributes.ATTR_VAL_NUM,
						String.valueOf(lineSpacing * 1000).getBytes()});
			}

			w.writeClosingTag(lnSpcName);
		}

		org.apache.poi.hslf.d.b bulletEnable = props.aQE();

		// Bullet details are written unless the bullet flag is set and false; in that case buNone
		// is written.
		if (!bulletEnable.isSet() || bulletEnable.isTrue())
		{
			org.apache.poi.hslf.d.b bulletColorEnable = props.aQL();

			if (bulletColorEnable.isTrue())
			{
				ArgbColor bulletColor = props.aQO();

				byte[] buClrName = "buClr".getBytes();
				w.writeStartTag(buClrName);

				writeColor(w, bulletColor);

				w.writeClosingTag(buClrName);
			}

			org.apache.poi.hslf.d.b scaleEnable = props.aQM();

			if (scaleEnable.isTrue())
			{
				w.writeEmptyElement("buSzPct".getBytes(), new byte[][]{OoxmlAttributes.ATTR_VAL_NUM,
						String.valueOf(props.aQK() * 1000).getBytes()});
			}

			org.apache.poi.hslf.d.b fontEnabled = props.aQN();

			if (fontEnabled.isTrue())
			{
				int fontRef = props.aQP();

				if (fontRef != -1)
				{
					String fontName = _slideShow.aMm().zA(fontRef);

					if (fontName != null)
					{
						w.writeEmptyElement("buFont".getBytes(),
								new byte[][]{"typeface".getBytes(), fontName.getBytes()});
					}
				}
			}

			org.apache.poi.hslf.record.ah auto = props.aQW();
			
			// Auto-numbering takes priority over a bullet character. A character of 0xFFFF means
			// no buChar.
			if (auto != null && auto.aMG())
			{
				byte[] codeName = AutoNumberCodes.
						getAutoNumberCode((short) auto.aMH());
				
				int startAt = auto.ata();
				
				w.writeEmptyElement("buAutoNum".getBytes(),
						"type".getBytes(), codeName,
						"startAt".getBytes(), String.valueOf(startAt).getBytes());
			}
			else
			{
				char ch = props.aQG();

				if (ch != 0xFFFF)
				{
					w.writeEmptyElement("buChar".getBytes(),
							new byte[][]{"char".getBytes(), String.valueOf(ch).getBytes()});
				}
			}
		}
		else
		{
			w.writeEmptyTag("buNone".getBytes());
		}

		if (writeRunDefaults)
		{
			// defRPr is written through writeRunProperties with no hyperlink.
			writeRunProperties(w, "defRPr".getBytes(), props, null);
		}

		w.writeClosingTag(name);
	}

	/**
	 * Writes lvlNpPr for each non-null level style, with N counting from 1, inside the element
	 * called name. Null levels are skipped but keep their number, so a null level 2 leaves a gap
	 * between lvl1pPr and lvl3pPr.
	 */
	public void writeListStyles(XmlWriter w, byte[] name, TxMasterStyleAtom listStyle, af styleSheet, int styleIndex) throws IOException
	{
		w.writeStartTag(name);
		w.pushNamespaceByName("http://schemas.openxmlformats.org/drawingml/2006/main");

		org.apache.poi.hslf.b.a.h[] styles = listStyle.aPV();
		org.apache.poi.hslf.b.a.h[] osLevels = listStyle.aPU();

		for (short i = 0; i < styles.length; i++)
		{
			if (styles[i] != null)
			{
				byte[] lvlPPrName = ("lvl" + (i + 1) + "pPr").getBytes();

				// A run of an empty text of this type on the style sheet: what it does not set
				// comes from the sheet's master for the type and level.
				org.apache.poi.hslf.b.ar styleText = new org.apache.poi.hslf.b.ar();
				styleText.g(styleSheet);
				styleText.zd(styleIndex);
				org.apache.poi.hslf.c.c props = new org.apache.poi.hslf.c.c(
						styleText, 0, 0,
						new org.apache.poi.hslf.b.a.g(1, i, styles[i]),
						new org.apache.poi.hslf.b.a.g(1, i, osLevels[i]), false, false);
				writeParagraphProperties(w, lvlPPrName, props, true);
			}
		}

		w.popNamespace();
		w.writeClosingTag(name);
	}

	/**
	 * Entry point of an export. Stores the listener and the slideshow flag that writePresentation
	 * reads, then writes the whole package.
	 */
	public void start(SlideExporter.SaveListener listener, boolean tShow) throws OOXMLException,
			ExportCanceledException, IOException
	{
		progressListener = listener;
		isSlideShow = tShow;

		writeDocument();
	}

	/**
	 * Writes the layout part with subDocumentRels set to its rels but does not write those rels;
	 * writeMasterRelation does that later, after adding the master link. The second and third
	 * parameters go to LayoutWriter in this order.
	 */
	protected void writeLayout(p step, String title, String master) throws OOXMLException, IOException
	{
		String partName = streamNames.getLayoutPartName(layoutCounter);

		XmlWriter xmlWriter = new XmlWriter(zipStream, partName, false);

		subDocumentRels = streamNames.getSubDocumentRels(partName);

		LayoutWriter writer = new LayoutWriter(this, step, title, master);
		writer.writeElement(xmlWriter);

		xmlWriter.close();

		contentTypes.addOverride("/" + partName,
				"application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml");

		String name = streamNames.getLayoutRelTarget(layoutCounter);

		layoutNames.put(step, name);

		subDocumentRels = null;

		layoutCounter++;
	}

	/**
	 * The slideMaster link is added only when the master is in masterNames. The layout's .rels is
	 * written either way through writeRelationships.
	 */
	protected void writeMasterRelation(p shape, aj master) throws OOXMLException, IOException
	{
		String layoutName = layoutNames.get(shape);
		String rels = streamNames.getLayoutRelsPath(layoutName);

		String back = masterNames.get(master);
		if (back != null)
		{
			String backRel = "../" + back;
			PptxSubDocumentRels layoutRels = streamNames.getSubDocumentRels(rels);

			layoutRels.addRelationship(backRel,
					"officeDocument/2006/relationships/slideMaster");
		}

		writeRelationships(rels);
	}

	public String getLayoutName(p owner)
	{
		return layoutNames.get(owner);
	}

	public void writeTransform(XmlWriter w, w shape) throws IOException
	{
		byte[] xfrmName = "xfrm".getBytes();

		w.pushNamespaceByName("http://schemas.openxmlformats.org/drawingml/2006/main");
		w.writeOpenTagName(xfrmName);

		int angle = 0;
		
		// rot comes from the property with id 4, converted by toAngleUnits. The upper 16 bits of
		// the same raw value feed the bounds check below.
		aa rotation = shape.ad((short) 4);
		if (rotation != null)
		{
			int rotVal = UnitConverter.toAngleUnits(rotation.aHr());
			w.writeIntAttr("rot".getBytes(), rotVal);

			angle = rotation.aHr() >> 16;
		}

		// flipH and flipV are written only for ah shapes, and only when true.
		if (shape instanceof ah)
		{
			if (((ah) shape).aKp())
			{
				// Flip horizontal
				w.writeFlagAttr("flipH".getBytes(), true);
			}

			if (((ah) shape).aKq())
			{
				// Flip vertical
				w.writeFlagAttr("flipV".getBytes(), true);
			}
		}

		w.writeTagEnd();

		RectF bounds = shape.aIg();

		if (bounds != null)
		{
			if (!isPreserveSizes())
			{
				UnitConverter.normalizeRect(bounds);
			}

			// When cw() puts the angle in [45, 135) or [225, 315), the bounds are turned by -90
			// around their center, which swaps width and height. Left 0, top 0, width 200, height
			// 100 becomes left 50, top -50, width 100, height 200.
			int mangle = org.apache.poi.hslf.b.w.cw(angle);

			if ((mangle >= 45 && mangle < 135) || (mangle >= 225 && mangle < 315))
			{
				float cx = bounds.left + bounds.width() / 2.0f;
				float cy = bounds.top + bounds.height() / 2.0f;

				Matrix mtrx = new Matrix();
				mtrx.setRotate(-90, cx, cy);
				mtrx.mapRect(bounds);
			}

			// Coordinates are truncated to int, not rounded.
			w.writeEmptyElement(
					"off".getBytes(),
					"x".getBytes(), String.valueOf((int)bounds.left).getBytes(),
					"y".getBytes(), String.valueOf((int)bounds.top).getBytes());

			w.writeEmptyElement(
					"ext".getBytes(),
					"cx".getBytes(), String.valueOf((int)bounds.width()).getBytes(),
					"cy".getBytes(), String.valueOf((int)bounds.height()).getBytes());
		}

		// Shapes of type y also write their child offset and extent from aJF().
		if (shape instanceof y)
		{
			RectF childBounds = ((y) shape).aJF();

			w.writeEmptyElement(
					"chOff".getBytes(),
					"x".getBytes(), String.valueOf((int)childBounds.left).getBytes(),
					"y".getBytes(), String.valueOf((int)childBounds.top).getBytes());

			w.writeEmptyElement(
					"chExt".getBytes(),
					"cx".getBytes(), String.valueOf((int)childBounds.width()).getBytes(),
					"cy".getBytes(), String.valueOf((int)childBounds.height()).getBytes());
		}

		w.writeClosingTag(xfrmName);
		w.popNamespace();
	}

	/**
	 * For every picture written in this export, builds a ZipEntryPicture over its image entry in
	 * zip and passes it with the picture to _slideShow.b. The zip must hold the names assigned
	 * here.
	 */
	void loadImages(ZipFile zip) throws OOXMLException
	{
		for (Map.Entry<a, String> entry : imageNames.entrySet())
		{
			String streamName = streamNames.getImageStreamName(entry.getValue());

			a atom = entry.getKey();

			ZipEntryPicture entryPicture = ZipEntryPicture.create(zip, streamName, atom);

			_slideShow.b(atom, entryPicture);
		}
	}

	public void setPreserveSizes(boolean flag)
	{
		preserveSizes = flag;
	}

	public void release()
	{
		// Drops the references to the slide show and the listener.
		_slideShow = null;
		progressListener = null;
	}

	/**
	 * Converts the 0 to 1000 scale to percent by integer division, so 526 reports 52.
	 */
	public void reportProgress(int progress)
	{
		if (progressListener != null)
		{
			progressListener.onProgress(progress / 10);
		}
	}

	/**
	 * Indexed by the picture type from PA(). Types 0 and 1 have no extension, which makes
	 * writeBlipFill return without writing; 6 and 7 both map to png.
	 */
	static final String[] IMAGE_EXTENSIONS = new String[]
	{
		null,
		null,
		"emf",
		"wmf",
		"pct",
		"jpeg",
		"png",
		"png",
		"gif"
	};

	/**
	 * Parallel to IMAGE_EXTENSIONS. writeImages registers the pair for each written picture's
	 * type.
	 */
	static final String[] IMAGE_MIME_TYPES = new String[]
	{
		null,
		null,
		"image/x-emf",
		"image/x-wmf",
		"image/x-pict",
		"image/jpeg",
		"image/png",
		"image/png",
		"image/gif"
	};

	/**
	 * Number for the next new image file name. It starts at 1 and grows by one for each distinct
	 * picture.
	 */
	int imageCounter = 1;

	/**
	 * Pictures referenced during this export, keyed by identity, mapped to their file names.
	 * writeBlipFill fills it; writeImages and loadImages read it.
	 */
	IdentityHashMap<a, String> imageNames = new IdentityHashMap<a, String>();

}
