/*
 * Receives each math element a handler finishes building, such as a Lim.
 */
package com.fenlerel.office.ooxml.math;

import com.fenlerel.office.word.documentModel.math.MathElement;

public interface MathElementConsumer
{
	public void addMathElement(MathElement elt);
}
