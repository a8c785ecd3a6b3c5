/*
 * Receives a parsed HorizontalMathContainer together with the name of the element it came from.
 */
package com.fenlerel.office.math;

import com.fenlerel.office.word.documentModel.math.HorizontalMathContainer;

public interface MathContainerListener {
    public void setContainer(HorizontalMathContainer container, String elementName);
}
