package com.fenlerel.office.pdfExport;

import android.graphics.Color;

import com.fenlerel.tempFiles.TempFileManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a PDF file. Pages are drawn between beginPage and endPage in the canvas's pixel
 * coordinates (origin top left); the operators go into the page's content stream. Objects added
 * with addObject are numbered at once and written, in the order added, by endDocument, so that a
 * font holds every glyph that any page used; a cancelled object is written as null.
 */
public class PdfWriter
{
	/**
	 * Wraps the I/O error that stops the export; the export task catches it.
	 */
	public static class WriteException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public WriteException(Throwable cause)
		{
			super(cause);
		}
	}

	private final OutputStream file;
	private long fileOffset;
	private final ArrayList<Long> objectOffsets = new ArrayList<Long>();
	private final LinkedList<PdfObject> pendingObjects = new LinkedList<PdfObject>();

	/** Where tokens go: the page content, a stream being built, or the file. */
	private final LinkedList<ByteArrayOutputStream> targets = new LinkedList<ByteArrayOutputStream>();
	private boolean spaceNeeded;

	private final PdfObjectCache objectCache = new PdfObjectCache();
	private final PdfResourceDict resources = new PdfResourceDict();
	private final PageTree pageTree = new PageTree();
	private int pageTreeNumber;
	private int catalogNumber;

	private float pageWidth;
	private float pageHeight;
	private float pageScale = 1;
	private int graphicsStateDepth;
	private boolean streamDictionaryOpen;
	private boolean closed;

	public PdfWriter(File file) throws IOException
	{
		this.file = new BufferedOutputStream(new FileOutputStream(file));
		writeFile("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		// object numbers start at 1
		objectOffsets.add(0L);
	}

	private void writeFile(String text)
	{
		writeFile(text.getBytes(java.nio.charset.Charset.forName("ISO-8859-1")));
	}

	private void writeFile(byte[] bytes)
	{
		try
		{
			file.write(bytes);
			fileOffset += bytes.length;
		}
		catch (IOException e)
		{
			throw new WriteException(e);
		}
	}

	private void raw(String text)
	{
		byte[] bytes = text.getBytes(java.nio.charset.Charset.forName("ISO-8859-1"));
		if (targets.isEmpty())
			writeFile(bytes);
		else
			targets.getLast().write(bytes, 0, bytes.length);
	}

	/** Separates a token from the one before it when both would run together. */
	private void token(String text)
	{
		if (spaceNeeded)
			raw(" ");
		raw(text);
		spaceNeeded = true;
	}

	private void delimiter(String text)
	{
		raw(text);
		spaceNeeded = false;
	}

	private static String number(float value)
	{
		if (value == (int) value)
			return Integer.toString((int) value);
		String text = String.format(Locale.US, "%.4f", value);
		// trailing zeros carry nothing
		while (text.endsWith("0"))
			text = text.substring(0, text.length() - 1);
		if (text.endsWith("."))
			text = text.substring(0, text.length() - 1);
		return text.equals("-0") ? "0" : text;
	}

	public PdfObjectCache getObjectCache()
	{
		return objectCache;
	}

	public PdfResourceDict getResources()
	{
		return resources;
	}

	public void setTempFileManager(TempFileManager tempFiles)
	{
		objectCache.setTempFiles(tempFiles);
	}

	/** The page size in the canvas's pixels. */
	public float getPageWidth()
	{
		return pageWidth;
	}

	public float getPageHeight()
	{
		return pageHeight;
	}

	// ---- objects

	/**
	 * Numbers the object and queues it for endDocument.
	 */
	public int addObject(PdfObject object)
	{
		int number = objectOffsets.size();
		objectOffsets.add(-1L);
		object.setId(number);
		pendingObjects.add(object);
		return number;
	}

	/**
	 * Writes the queued objects; objects that they add while written follow them.
	 */
	private void flushObjects()
	{
		while (!pendingObjects.isEmpty())
		{
			PdfObject object = pendingObjects.removeFirst();
			int number = object.getId();
			objectOffsets.set(number, fileOffset);
			writeFile(number + " 0 obj\n");
			spaceNeeded = false;
			if (object.isCanceled())
				writeFile("null");
			else
				object.writeWithNumber(number, this);
			writeFile("\nendobj\n");
		}
	}

	// ---- document and pages

	public void beginDocument()
	{
		pageTreeNumber = addObject(pageTree);
		// the page tree is written last, when it knows all its pages
		pendingObjects.remove(pageTree);
	}

	/**
	 * Starts a page of width by height canvas pixels at dpi pixels per inch.
	 */
	public void beginPage(float width, float height, float dpi)
	{
		pageWidth = width;
		pageHeight = height;
		graphicsStateDepth = 0;
		resources.clear();
		targets.add(new ByteArrayOutputStream());
		spaceNeeded = false;
		// canvas pixels, y downwards, to PDF points
		pageScale = 72.0f / dpi;
		writeFloat(pageScale);
		writeInt(0);
		writeInt(0);
		writeFloat(-pageScale);
		writeInt(0);
		writeFloat(height * pageScale);
		writeOperator("cm");
	}

	public void endPage()
	{
		final byte[] content = targets.removeLast().toByteArray();
		final float mediaWidth = pageWidth * pageScale;
		final float mediaHeight = pageHeight * pageScale;
		// the resource names are numbered now; the shared dictionary is cleared for the next page
		targets.add(new ByteArrayOutputStream());
		spaceNeeded = false;
		resources.writeResources(this);
		final byte[] pageResources = targets.removeLast().toByteArray();
		final int contentNumber = addObject(new PdfObject()
		{
			@Override
			protected void writeContent(PdfWriter w)
			{
				w.writeCompressedStream(content, null);
			}
		});
		int pageNumber = addObject(new PdfObject()
		{
			@Override
			protected void writeContent(PdfWriter w)
			{
				w.beginDictionary();
				w.writeType("Page");
				w.writeName("Parent");
				w.writeReference(pageTreeNumber);
				w.writeName("MediaBox");
				w.writeRect(0, 0, mediaWidth, mediaHeight);
				w.writeName("Resources");
				w.beginDictionary();
				w.writeFile(pageResources);
				w.endDictionary();
				w.writeName("Contents");
				w.writeReference(contentNumber);
				w.endDictionary();
			}
		});
		pageTree.addPage(pageNumber);
	}

	public void endDocument()
	{
		pendingObjects.add(pageTree);
		catalogNumber = addObject(new PdfObject()
		{
			@Override
			protected void writeContent(PdfWriter w)
			{
				w.beginDictionary();
				w.writeType("Catalog");
				w.writeName("Pages");
				w.writeReference(pageTreeNumber);
				w.endDictionary();
			}
		});
		flushObjects();
	}

	/**
	 * Writes the cross-reference table and the trailer, and closes the file.
	 */
	public void close()
	{
		if (closed)
			return;
		closed = true;
		try
		{
			if (catalogNumber > 0)
			{
				long xref = fileOffset;
				StringBuilder table = new StringBuilder();
				table.append("xref\n0 ").append(objectOffsets.size()).append('\n');
				table.append("0000000000 65535 f \n");
				for (int i = 1; i < objectOffsets.size(); i++)
					table.append(String.format(Locale.US, "%010d 00000 n \n", Math.max(0, objectOffsets.get(i))));
				table.append("trailer\n<< /Size ").append(objectOffsets.size())
					.append(" /Root ").append(catalogNumber).append(" 0 R >>\nstartxref\n")
					.append(xref).append("\n%%EOF\n");
				writeFile(table.toString());
			}
		}
		finally
		{
			try
			{
				file.close();
			}
			catch (IOException e)
			{
				throw new WriteException(e);
			}
		}
	}

	// ---- tokens

	public void writeName(String name)
	{
		StringBuilder escaped = new StringBuilder("/");
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c < 33 || c > 126 || "()<>[]{}/%#".indexOf(c) >= 0)
				escaped.append(String.format(Locale.US, "#%02X", (int) c & 0xff));
			else
				escaped.append(c);
		}
		if (spaceNeeded)
			raw(" ");
		raw(escaped.toString());
		spaceNeeded = true;
	}

	public void writeType(String type)
	{
		writeName("Type");
		writeName(type);
	}

	public void writeInt(int value)
	{
		token(Integer.toString(value));
	}

	public void writeFloat(float value)
	{
		token(number(value));
	}

	public void writeOperator(String operator)
	{
		token(operator);
		delimiter("\n");
	}

	public void writeReference(int number)
	{
		token(number + " 0 R");
	}

	public void writeRect(float left, float bottom, float right, float top)
	{
		beginArray();
		writeFloat(left);
		writeFloat(bottom);
		writeFloat(right);
		writeFloat(top);
		endArray();
	}

	/** A literal string of ASCII text. */
	public void writeString(String text)
	{
		StringBuilder escaped = new StringBuilder("(");
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '(' || c == ')' || c == '\\')
				escaped.append('\\');
			escaped.append(c);
		}
		escaped.append(')');
		if (spaceNeeded)
			raw(" ");
		delimiter(escaped.toString());
	}

	/** A 16-bit value as a hex string, as CMaps write codes. */
	public void writeHex(int value)
	{
		if (spaceNeeded)
			raw(" ");
		delimiter(String.format(Locale.US, "<%04X>", value & 0xffff));
	}

	/** Text as is, for content that has its own syntax (a CMap program). */
	public void writeRaw(String text)
	{
		if (spaceNeeded)
			raw("\n");
		delimiter(text);
	}

	public void beginDictionary()
	{
		if (spaceNeeded)
			raw(" ");
		delimiter("<<");
	}

	public void endDictionary()
	{
		delimiter(">>");
	}

	public void beginArray()
	{
		if (spaceNeeded)
			raw(" ");
		delimiter("[");
	}

	public void endArray()
	{
		delimiter("]");
	}

	/** A hex string; its bytes follow with writeByte. */
	public void beginString()
	{
		if (spaceNeeded)
			raw(" ");
		delimiter("<");
	}

	public void writeByte(int value)
	{
		delimiter(String.format(Locale.US, "%02X", value & 0xff));
	}

	public void endString()
	{
		delimiter(">");
		spaceNeeded = true;
	}

	// ---- streams

	/**
	 * Starts a stream object whose content follows; endStream writes it with its length.
	 */
	public void beginStream()
	{
		streamDictionaryOpen = false;
		targets.add(new ByteArrayOutputStream());
		spaceNeeded = false;
	}

	/**
	 * Starts a stream object's dictionary; its entries follow, then beginStreamContent.
	 */
	public void beginStreamDictionary()
	{
		beginDictionary();
		streamDictionaryOpen = true;
	}

	public void beginStreamContent()
	{
		targets.add(new ByteArrayOutputStream());
		spaceNeeded = false;
	}

	public void endStream()
	{
		byte[] content = targets.removeLast().toByteArray();
		if (!streamDictionaryOpen)
			beginDictionary();
		streamDictionaryOpen = false;
		writeName("Length");
		writeInt(content.length);
		endDictionary();
		raw("\nstream\n");
		if (targets.isEmpty())
			writeFile(content);
		else
			targets.getLast().write(content, 0, content.length);
		raw("\nendstream");
		spaceNeeded = false;
	}

	private void writeCompressedStream(byte[] content, String extraEntries)
	{
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		Deflater compressor = new Deflater(Deflater.BEST_COMPRESSION);
		try
		{
			DeflaterOutputStream deflater = new DeflaterOutputStream(compressed, compressor);
			deflater.write(content);
			deflater.close();
		}
		catch (IOException e)
		{
			throw new WriteException(e);
		}
		finally
		{
			compressor.end();
		}
		beginDictionary();
		if (extraEntries != null)
			delimiter(extraEntries);
		writeName("Filter");
		writeName("FlateDecode");
		writeName("Length");
		writeInt(compressed.size());
		endDictionary();
		raw("\nstream\n");
		writeFile(compressed.toByteArray());
		raw("\nendstream");
		spaceNeeded = false;
	}

	/**
	 * A stream whose dictionary is written when it is closed, from its length and the given
	 * entries.
	 */
	private OutputStream openObjectStream(final String entries, final boolean compress, final boolean withLength1)
	{
		return new ByteArrayOutputStream()
		{
			private boolean done;

			@Override
			public void close()
			{
				if (done)
					return;
				done = true;
				byte[] content = toByteArray();
				if (compress)
					writeCompressedStream(content, entries + (withLength1 ? " /Length1 " + content.length + " " : ""));
				else
				{
					beginDictionary();
					delimiter(entries);
					writeName("Length");
					writeInt(content.length);
					endDictionary();
					raw("\nstream\n");
					writeFile(content);
					raw("\nendstream");
					spaceNeeded = false;
				}
			}
		};
	}

	/** The data of a font file (TrueType), compressed. */
	public OutputStream openStream()
	{
		return openObjectStream("", true, true);
	}

	/**
	 * JPEG data of an image; mask, when given and not cancelled, is its soft mask.
	 */
	public OutputStream openImageStream(int width, int height, PdfObject mask)
	{
		String entries = "/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
			+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode";
		if (mask != null && !mask.isCanceled() && mask.getId() > 0)
			entries += " /SMask " + mask.getId() + " 0 R";
		return openObjectStream(entries + " ", false, false);
	}

	/** One alpha byte per pixel, compressed. */
	public OutputStream openMaskStream(int width, int height)
	{
		return openObjectStream("/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
			+ " /ColorSpace /DeviceGray /BitsPerComponent 8 ", true, false);
	}

	// ---- graphics state and paths

	public void saveGraphicsState()
	{
		writeOperator("q");
		graphicsStateDepth++;
	}

	public void restoreGraphicsState()
	{
		writeOperator("Q");
		graphicsStateDepth--;
	}

	public int getGraphicsStateDepth()
	{
		return graphicsStateDepth;
	}

	public void setLineCap(int cap)
	{
		writeInt(cap);
		writeOperator("J");
	}

	public void setLineJoin(int join)
	{
		writeInt(join);
		writeOperator("j");
	}

	public void setMiterLimit(float limit)
	{
		writeFloat(limit);
		writeOperator("M");
	}

	public void setLineWidth(float width)
	{
		writeFloat(width);
		writeOperator("w");
	}

	public void setDash(float[] intervals, float phase)
	{
		beginArray();
		if (intervals != null)
		{
			for (float interval : intervals)
				writeFloat(interval);
		}
		endArray();
		writeFloat(phase);
		writeOperator("d");
	}

	private void writeColor(int color)
	{
		writeFloat(Color.red(color) / 255.0f);
		writeFloat(Color.green(color) / 255.0f);
		writeFloat(Color.blue(color) / 255.0f);
	}

	public void setFillColor(int color)
	{
		writeColor(color);
		writeOperator("rg");
	}

	public void setStrokeColor(int color)
	{
		writeColor(color);
		writeOperator("RG");
	}

	public void setFillPattern(PdfPattern pattern)
	{
		writeName("Pattern");
		writeOperator("cs");
		resources.writeShading(this, pattern);
		writeOperator("scn");
	}

	public void setStrokePattern(PdfPattern pattern)
	{
		writeName("Pattern");
		writeOperator("CS");
		resources.writeShading(this, pattern);
		writeOperator("SCN");
	}

	public void setTextRenderingMode(int mode)
	{
		writeInt(mode);
		writeOperator("Tr");
	}

	public void moveTo(float x, float y)
	{
		writeFloat(x);
		writeFloat(y);
		writeOperator("m");
	}

	public void lineTo(float x, float y)
	{
		writeFloat(x);
		writeFloat(y);
		writeOperator("l");
	}

	public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3)
	{
		writeFloat(x1);
		writeFloat(y1);
		writeFloat(x2);
		writeFloat(y2);
		writeFloat(x3);
		writeFloat(y3);
		writeOperator("c");
	}

	public void closePath()
	{
		writeOperator("h");
	}

	public void appendRect(float x, float y, float width, float height)
	{
		writeFloat(x);
		writeFloat(y);
		writeFloat(width);
		writeFloat(height);
		writeOperator("re");
	}
}
