package com.fenlerel.office.word.convert.doc.escher.document;

/**
 * Reads one entry of an IMsoArray; returns null when the bytes do not make one.
 */
abstract class ArrayElementFactory {

	abstract ArrayElement readFrom(byte[] buffer, int offset, int size);
}
