/*
 * Receives each finished math element that a handler such as FractionHandler builds.
 */
package com.fenlerel.office.omml;

import com.fenlerel.office.word.documentModel.math.MathElement;

public interface MathElementSink {

    public void addElement(MathElement element);

}
