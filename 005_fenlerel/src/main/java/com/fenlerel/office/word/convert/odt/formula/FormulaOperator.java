/*
 * Base class for operator tokens. Subclass constructors set arity, for example BinaryFunction sets
 * 2.
 */
package com.fenlerel.office.word.convert.odt.formula;

public abstract class FormulaOperator extends Token
{
    protected int arity = 0;
    public int getArity() { return arity; }
}
