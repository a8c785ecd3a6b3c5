package com.fenlerel.office.word.convert.doc.escher.document;

/**
 * Returning null makes IMsoArray skip that slot.
 */
abstract class MsoArrayElementFactory {

	abstract MsoArrayElement create(byte[] buffer, int offset, int size);
}
