/*
 * Supplies preview text for the encoding dialog from the first bytes of a file, read once in the
 * constructor. Each preview request decodes those same bytes again with the chosen or detected
 * charset. Control characters are replaced with the decoder's replacement string. When the file
 * was only partly read, the preview is cut back to a whole line. Subclasses decide how read errors
 * are reported and which encoding to fall back on when detection finds none.
 */
package com.fenlerel.office.ui.textenc;

import android.content.Context;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.EncodingDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public abstract class FilePreviewSource implements TextEncodingPreview.PreviewSource
{
	/**
	 * Only this many head bytes, 8192, are ever read and decoded.
	 */
	private byte[] rawBytes = new byte[8192];
	private int byteCount;
	private ByteBuffer byteBuffer;
	/**
	 * True when the bytes read are known to be the whole file; detection and the decoder both use
	 * it.
	 */
	private boolean endOfInput;
	
	private CharBuffer decodedChars;
	
	private String encoding;
	
	private WeakReference<StringBuilder> cachedBuilder;
	
	protected FilePreviewSource(Context ctx, File file)
	{
		readHead(file);
	}
	
	private void readHead(File file)
	{
		FileInputStream input = null;
		try
		{
			input = new FileInputStream(file);
			
			byteCount = input.read(rawBytes);
			if (byteCount < 0)
			{
				byteCount = 0;
				endOfInput = true;
			}
			else if (byteCount < rawBytes.length)
			{
				endOfInput = true;
			}
			else
			{
				// A full buffer is ambiguous, so a one-byte probe tells whether the file goes on.
				endOfInput = input.read() < 0;
			}
			
			byteBuffer = ByteBuffer.wrap(rawBytes, 0, byteCount);
			decodedChars = CharBuffer.allocate(byteCount);
		}
		catch (IOException e)
		{
			onReadError(e);
		}
		finally
		{
			try
			{
				if (input != null)
				{
					input.close();
				}
			}
			catch (IOException e)
			{
				if (DebugFlags.DEBUG)
					e.printStackTrace();
			}
		}
	}
	
	private CharSequence replaceControlChars(CharSequence cs, String replacement)
	{
		StringBuilder b = null;
		for (int i = 0; i < cs.length(); i++)
		{
			char c = cs.charAt(i);
			if (EncodingDetector.isControlChar(c))
			{
				if (b == null)
				{
					b = obtainBuilder(cs.length());
					b.append(cs, 0, i);
				}
				
				b.append(replacement);
			}
			else
			{
				if (b != null)
				{
					b.append(c);
				}
			}
		}
		
		return b == null ? cs : b;
	}
	
	private String decode(String charset)
	{
		// Rewinding lets every call decode the same head bytes from the start.
		byteBuffer.rewind();
		decodedChars.clear();
		
		Charset cs = Charset.forName(charset);
		CharsetDecoder decoder = cs.newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		
		// With endOfInput false, a multibyte sequence cut off at the buffer end is left undecoded
		// instead of being turned into a replacement character.
		decoder.decode(byteBuffer, decodedChars, endOfInput);
		
		// Limit is set to the written length and position to zero, so only the decoded chars are
		// scanned.
		decodedChars.limit(decodedChars.position());
		decodedChars.rewind();
		
		// toString is needed because the builder is reused by the next obtainBuilder call.
		return replaceControlChars(decodedChars, decoder.replacement()).toString();
	}
	
	/**
	 * Reuses one builder through a weak reference, clearing it before each use. If the garbage
	 * collector has dropped it, a new builder is made.
	 */
	private StringBuilder obtainBuilder(int toAppendCount)
	{
		StringBuilder result = cachedBuilder == null ? null : cachedBuilder.get();
		if (result == null)
		{
			result = new StringBuilder(toAppendCount);
			cachedBuilder = new WeakReference<StringBuilder>(result);
		}
		else
		{
			result.delete(0, result.length());
			result.ensureCapacity(toAppendCount);
		}
		
		return result;
	}
	
	protected abstract void onReadError(Throwable error);
	
	protected abstract String getFallbackEncoding();
	
	@Override
	public final void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}
	
	@Override
	public final CharSequence getPreviewText(String encoding)
	{
		String csName;
		// Null or empty, as from the auto-detect entry, means the charset is detected from the
		// bytes.
		if (encoding == null || encoding.length() <= 0)
		{
			EncodingDetector.DetectionResult dr = new EncodingDetector.DetectionResult();
			EncodingDetector.detect(rawBytes, 0, byteCount, dr, true, endOfInput);
			csName = dr.detectedCharset;
		}
		else
		{
			csName = EncodingDetector.normalizeCharset(encoding);
		}
		
		String preview = decode(csName);
		
		if (preview != null)
		{
			// drop the trailing partial line if the last "\n" lies past the middle:
			preview = preview.trim();
			int c = preview.lastIndexOf('\n');
			// For a partial file, the last line is dropped only if its newline lies past half the
			// byte count. For example, with 8192 bytes and the last newline at 5000, which is
			// above 4096, the text is cut there.
			if (!endOfInput && c > byteCount / 2)
			{
				preview = preview.substring(0, c);
			}
			
			preview = preview.replace("\r", "");
		}
		
		return preview;
	}
	
	@Override
	public final String getDetectedEncoding()
	{
		EncodingDetector.DetectionResult dr = new EncodingDetector.DetectionResult();
		EncodingDetector.detect(rawBytes, 0, byteCount, dr, false, endOfInput);
		
		// If detection gives no charset, the subclass fallback is used.
		String detectedEnc = dr.detectedCharset != null
				? dr.detectedCharset
				: getFallbackEncoding();

		return detectedEnc;
	}
	
	public final String getEncoding()
	{
		return encoding;
	}
}
