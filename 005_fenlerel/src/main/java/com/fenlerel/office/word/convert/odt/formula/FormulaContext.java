/*
 * Declares the callbacks that tokens use while resolving. They return shared constant params,
 * adjustment params, indices of derived helper elements, and indices for named symbols.
 * FormulaBuilder implements these callbacks and appends elements as needed.
 */
package com.fenlerel.office.word.convert.odt.formula;

import com.fenlerel.office.word.documentModel.properties.graphics.FormulaParam;

public interface FormulaContext
{
    public FormulaParam zeroParam();
    public FormulaParam oneParam();
    public FormulaParam adj1Param();
    public FormulaParam adj2Param();

    public int scaleUp(FormulaParam p);
    public int scaleDown(FormulaParam p);
    public int atan22(FormulaParam p1, FormulaParam p2);

    public int piFactor();
    public int xCenterLessWidth();
    public int yCenterLessHeight();
    public int xCenterTimes2();
    public int yCenterTimes2();
    public int emuWidth36();
    public int emuHeight36();
    
    public int indexOfName(String name);
    public int identityIndex(int index);
}
