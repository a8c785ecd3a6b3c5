package com.fenlerel.office.word.convert.doc.escher.document;

/**
 * One fixed-size entry of an Escher "IMsoArray" property value (path segments, points, gradient
 * stops, formulas, shape flags).
 */
abstract class ArrayElement {
	/** Size of the entry in bytes. */
	abstract short getRecordSize();

	/** Writes the entry at offset in buffer, taking getRecordSize() bytes. */
	abstract void writeTo(byte[] buffer, int offset);
}
