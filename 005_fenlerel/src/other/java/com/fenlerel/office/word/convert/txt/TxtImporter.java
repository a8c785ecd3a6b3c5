/*
 * Reads a text file into the document model. decodeFile turns the bytes into chars with a detected
 * or given charset, and processChar splits them into paragraphs at CR, LF or CRLF. Pending
 * characters collect in charBuffer until a break or a full buffer hands them to the editor. Each
 * paragraph break is stamped with a style created as Plain Text for the run of doImport and
 * released at its end. lastChar and atParagraphStart carry state from one character to the next,
 * even across separate reads.
 */
package com.fenlerel.office.word.convert.txt;

import com.fenlerel.office.util.CharsetUtils;
import com.fenlerel.office.word.convert.ImporterBase;
import com.fenlerel.office.word.documentModel.DocumentEditor;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class TxtImporter extends ImporterBase
{
	private static final long serialVersionUID = 1L;
	
	private transient DocumentEditor documentWriter;
	
	/**
	 * decodeFile replaces _charset with the detected or normalised name, so after an import
	 * getCharset reports the charset actually used.
	 */
	private String _charset;
	
	protected transient RandomAccessFile inputFile3;
	/**
	 * This persists across calls to appendBuffer, so a CR at the end of one read and its LF at the
	 * start of the next still give one break.
	 */
	private transient char lastChar;
	private transient boolean atParagraphStart;
	/**
	 * Pending text waits here, up to 8192 characters, until a paragraph break or a full buffer
	 * passes it to the editor.
	 */
	private transient CharBuffer charBuffer =
			CharBuffer.allocate(8 * 1024);
	private transient IntProperty plainTextStyle;
	
	public TxtImporter(String charset)
	{
		_charset = charset;
	}
	
	public String getCharset()
	{
		return _charset;
	}
	
	@Override
	protected boolean detectEncryption()
	{
		return false;
	}
	
	@Override
	protected void doImport() throws FileNotFoundException
	{
		inputFile3 = new RandomAccessFile(inputFile, "r");
		document.beginUpdate();
		
		document.endUpdate();
		
		int plainTextStyleIndex = document
				.createStyle("Plain Text");
		assert plainTextStyleIndex != -1;
		
		plainTextStyle = IntProperty.create(plainTextStyleIndex);
		
		documentWriter = document.createEditor();
		documentWriter.setEditable(true);
		
		decodeFile();
		
		// atParagraphStart starts false, so text without a trailing line break gets a closing
		// paragraph, and so does an empty file.
		if (!atParagraphStart)
			startNewParagraph();
		
		documentWriter.endSection();
		documentWriter.undo();
		document.releaseStyle(plainTextStyleIndex);
		document.setLayoutEnabled(false);
	}
	
	@Override
	public int getProgressValue()
	{
		return 2;
	}
	
	@Override
	public void prepare(File f, DocumentModel doc)
	{
		
	}
	
	@Override
	public void reset2() throws IOException
	{
		inputFile3.close();
		inputFile3 = null;
		charBuffer = null;
		documentWriter = null;
		
		super.reset2();
	}
	
	private void decodeFile()
	{
		try
		{
			// An empty file returns before detection, leaving the document with only the break
			// added by doImport.
			if (inputFile3.length() == 0)
				return;
			
			CharsetUtils.Detection detection = new CharsetUtils.Detection();
			CharsetUtils.detect(inputFile3, detection, true);
			
			// A missing or empty charset falls back to the detected name, while a given one is
			// normalised.
			if (_charset == null || _charset.length() == 0)
			{
				_charset = detection._canonicalName;
			}
			else
			{
				_charset = CharsetUtils.normalizeCharset(_charset);
			}
			
			Charset cs = Charset.forName(_charset);
			cs.newDecoder();
			
			CharsetDecoder decoder = cs.newDecoder();
			// Malformed or unmappable bytes are replaced instead of ending the import.
			decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
			decoder.onMalformedInput(CodingErrorAction.REPLACE);
			
			CharBuffer chars = CharBuffer.allocate(8 * 1024);
			ByteBuffer bytes = ByteBuffer.allocateDirect(8 * 1024);
			
			// Skip the byte order mark only when the detected encoding is the one used
			int offset = 0;
			// detection.offset is skipped only when the detected encoding is the one being used,
			// and a requested UTF-16 accepts any detected name starting with UTF-16. If the caller
			// asks for ISO-8859-1 but detection found another charset, reading starts at byte 0.
			if (detection._canonicalName != null)
			{
				if ("UTF-16".equalsIgnoreCase(_charset))
				{
					if (detection._canonicalName.startsWith("UTF-16"))
						offset = detection.offset;
				}
				else if (detection._canonicalName.equalsIgnoreCase(_charset))
					offset = detection.offset;
			}
			
			inputFile3.seek(offset);
			
			ReadableByteChannel channel = inputFile3.getChannel();
			
			try
			{
				decoder.reset();
				
				while (channel.read(bytes) != -1)
				{
					bytes.flip();
					// Decoding with endOfInput false leaves an incomplete multi-byte sequence in
					// bytes, and compact keeps it at the front for the next read.
					decoder.decode(bytes, chars, false);
					chars.flip();
					appendBuffer(chars);
					chars.clear();
					bytes.compact();
					
					reportProgress((int) (1000 * inputFile3.getFilePointer() / inputFile3
							.length()));
					
					throwIfCanceled();
				}
				
				// After the last read, the leftover bytes are decoded as final input and the
				// decoder is flushed. The pending text then goes to the editor.
				bytes.flip();
				decoder.decode(bytes, chars, true);
				decoder.flush(chars);
				chars.flip();
				appendBuffer(chars);
				
				flushBuffer();
			}
			finally
			{
				channel.close();
			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}
	
	protected void flushBuffer()
	{
		charBuffer.flip();
		// A flip with nothing written gives limit 0, so an empty buffer inserts nothing.
		if (charBuffer.limit() > 0)
		{
			documentWriter.insertText(charBuffer);
		}
		charBuffer.clear();
	}
	
	private void appendBuffer(CharBuffer buffer)
	{
		int limit = buffer.limit();
		
		for (int i = 0; i < limit; i++)
			processChar(buffer.get());
	}
	
	protected void processChar(char ch)
	{
		// CR always breaks, and LF breaks only when it does not follow CR. Example: a\r\nb and
		// a\nb give one break each, while a\n\nb gives two. NUL is dropped but still becomes
		// lastChar, so \r\0\n gives two breaks.
		if (ch == '\r')
		{
			startNewParagraph();
		}
		else if (ch == '\n')
		{
			if (lastChar != '\r')
				startNewParagraph();
		}
		else if (ch == '\0')
		{
			// NUL characters are skipped
		}
		else
		{
			appendChar(ch);
		}
		
		lastChar = ch;
	}
	
	protected void appendChar(char ch)
	{
		this.charBuffer.put(ch);
		
		atParagraphStart = false;
		
		// After clear the limit equals the 8192 capacity, so this flushes exactly when the buffer
		// is full.
		if (this.charBuffer.position() == this.charBuffer.limit())
			flushBuffer();
	}
	
	private void startNewParagraph()
	{
		// Pending text is flushed first, so it lands before the break rather than after it.
		flushBuffer();
		
		documentWriter.insertText("\n");
		documentWriter.redo();
		
		ParagraphProperties paragraphProperties =
				new ParagraphProperties();
		
		// The Plain Text style index is stored under property id 0 and applied through
		// setParagraphProperties before insertBreak.
		paragraphProperties.putProperty(0,
				plainTextStyle);
		
		documentWriter.setParagraphProperties(paragraphProperties);
		documentWriter.insertBreak();
		
		atParagraphStart = true;
	}
	
	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
