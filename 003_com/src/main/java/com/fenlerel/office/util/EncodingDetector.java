package com.fenlerel.office.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Finds the character set of a text file: from its byte order mark, or else by whether its bytes
 * are valid UTF-8; text that is not is taken as windows-1252.
 */
public class EncodingDetector {
	/** Bytes read from the start of a file to decide. */
	private static final int SAMPLE_SIZE = 64 * 1024;

	/**
	 * The canonical name of a charset named by the user; "default" is the platform's default.
	 */
	public static String resolveCharset(String name) {
		if ("default".equals(name))
			return Charset.defaultCharset().name();
		return Charset.forName(name).name();
	}

	public static class DetectionResult {
		/** The charset found, or null when nothing decided it and no default was asked for. */
		public String detectedCharset;
		/** Length of the byte order mark at the start (0 when there is none). */
		public int bomLength;
	}

	/**
	 * Reads the start of the file; its position is left where it was.
	 */
	public static void detect(RandomAccessFile file, DetectionResult result, boolean useDefault) throws IOException {
		long position = file.getFilePointer();
		try {
			file.seek(0);
			byte[] sample = new byte[(int) Math.min(SAMPLE_SIZE, file.length())];
			file.readFully(sample);
			detect(sample, 0, sample.length, result, useDefault, sample.length == file.length());
		} finally {
			file.seek(position);
		}
	}

	/**
	 * endOfInput false means the bytes are only the start of the text, so a multi-byte sequence cut
	 * at their end does not count against UTF-8.
	 */
	public static void detect(byte[] data, int offset, int length, DetectionResult result, boolean useDefault, boolean endOfInput) {
		result.bomLength = 0;
		if (length >= 3 && (data[offset] & 0xff) == 0xEF && (data[offset + 1] & 0xff) == 0xBB && (data[offset + 2] & 0xff) == 0xBF) {
			result.detectedCharset = "UTF-8";
			result.bomLength = 3;
			return;
		}
		if (length >= 2 && (data[offset] & 0xff) == 0xFE && (data[offset + 1] & 0xff) == 0xFF) {
			result.detectedCharset = "UTF-16BE";
			result.bomLength = 2;
			return;
		}
		if (length >= 2 && (data[offset] & 0xff) == 0xFF && (data[offset + 1] & 0xff) == 0xFE) {
			result.detectedCharset = "UTF-16LE";
			result.bomLength = 2;
			return;
		}
		int end = offset + length;
		if (!endOfInput) {
			// Drops a UTF-8 sequence cut off at the end of the sample.
			int back = 0;
			while (back < 3 && end - back - 1 >= offset && (data[end - back - 1] & 0xC0) == 0x80) {
				back++;
			}
			if (end - back - 1 >= offset && (data[end - back - 1] & 0xC0) == 0xC0) {
				end = end - back - 1;
			}
		}
		if (isUtf8(data, offset, end - offset)) {
			result.detectedCharset = "UTF-8";
		} else {
			result.detectedCharset = useDefault ? "windows-1252" : null;
		}
	}

	private static boolean isUtf8(byte[] data, int offset, int length) {
		CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
		decoder.onMalformedInput(CodingErrorAction.REPORT);
		decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			decoder.decode(ByteBuffer.wrap(data, offset, length));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	/**
	 * The canonical name of a charset, or the name as given when the runtime does not know it.
	 */
	public static String normalizeCharset(String name) {
		try {
			return Charset.forName(name).name();
		} catch (IllegalArgumentException e) {
			return name;
		}
	}

	/**
	 * Control characters other than tab, line feed and carriage return.
	 */
	public static boolean isControlChar(char c) {
		return Character.isISOControl(c) && c != '\t' && c != '\n' && c != '\r';
	}
}
