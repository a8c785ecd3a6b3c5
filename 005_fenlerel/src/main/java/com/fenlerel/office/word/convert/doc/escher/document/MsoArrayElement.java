package com.fenlerel.office.word.convert.doc.escher.document;

/**
 * writeTo must fill exactly getSize() bytes starting at offset.
 */
abstract class MsoArrayElement {
	abstract short getSize();
	abstract void writeTo(byte[] buffer, int offset);
}
