package com.fenlerel.office.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Writes text to a file at its current position in a named charset ("default" is the platform's
 * default). Characters the charset cannot hold become its replacement bytes.
 */
public class EncodedTextWriter {
	private final RandomAccessFile file;
	private final CharsetEncoder encoder;
	private final ByteBuffer bytes = ByteBuffer.allocate(8192);

	public EncodedTextWriter(RandomAccessFile file, String encoding) {
		this.file = file;
		Charset charset = Charset.forName(EncodingDetector.resolveCharset(encoding));
		encoder = charset.newEncoder();
		encoder.onMalformedInput(CodingErrorAction.REPLACE);
		encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	public void write(CharSequence text) throws IOException {
		CharBuffer chars = CharBuffer.wrap(text);
		while (true) {
			CoderResult result = encoder.encode(chars, bytes, false);
			drain();
			if (result.isUnderflow())
				break;
		}
	}

	/**
	 * Ends the text: writes what the encoder still holds. Nothing may be written after it.
	 */
	public void flush() throws IOException {
		CharBuffer empty = CharBuffer.allocate(0);
		while (encoder.encode(empty, bytes, true).isOverflow())
			drain();
		while (encoder.flush(bytes).isOverflow())
			drain();
		drain();
	}

	private void drain() throws IOException {
		bytes.flip();
		file.write(bytes.array(), 0, bytes.limit());
		bytes.clear();
	}
}
