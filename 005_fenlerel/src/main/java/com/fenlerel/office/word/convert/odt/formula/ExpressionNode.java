/*
 * Forms one node of an expression tree built from postfix tokens: operand tokens become leaves,
 * while operator tokens wait for as many children as their arity, two for a binary operator.
 * Children arrive popped off a stack, so index 0 is the rightmost operand; toString reads them in
 * that reversed order and hashCode caches the resulting text.
 */
package com.fenlerel.office.word.convert.odt.formula;

import java.util.ArrayList;

public class ExpressionNode {

    protected ArrayList<ExpressionNode> _children;
    protected Token token;

    /**
     * Counts children still expected; each addChild lowers it by one, and it stays zero for
     * leaves.
     */
    protected int pendingArgs;
    protected String cachedString;

    public ExpressionNode(Token t) {
        _children = new ArrayList<ExpressionNode>(0);
        pendingArgs = 0;
        cachedString = null;
        token = t;

        if (t instanceof FormulaOperator) {
            FormulaOperator mo = (FormulaOperator) t;
            pendingArgs = mo.getArity();
        } else if (t instanceof BinaryOperator) {
            pendingArgs = 2;
        }
    }

    public Token getToken() {
        return token;
    }

    public ArrayList<ExpressionNode> getChildren() {
        return _children;
    }

    public boolean needsChildren() {
        return (pendingArgs > 0);
    }

    public void addChild(ExpressionNode child) {
        pendingArgs--;
        _children.add(child);
        // A new child changes the printed form, so the cached text is dropped.
        cachedString = null;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (token instanceof FormulaOperator) {
            sb.append(token);
            sb.append("(");
            // Walks the children from last to first so arguments print in source order: stored
            // children [b, a] print as name(a , b).
            for (int i = _children.size() - 1; i > 0; i--) {
                sb.append(_children.get(i));
                sb.append(" , ");
            }
            if (_children.size() > 0) {
                sb.append(_children.get(0));
                sb.append(")");
            }
        } else if (token instanceof BinaryOperator) {
            sb.append("(");
            // Child 1 is the left operand and child 0 the right one.
            if (_children.size() > 1)
                sb.append(_children.get(1));
            sb.append(" ");
            sb.append(token);
            sb.append(" ");
            sb.append(_children.get(0));
            sb.append(")");
        } else {
            sb.append(token);
        }
        return sb.toString();
    }

    public void fillMissing() {
        // Pads each missing argument with a "0" literal so an operator short of operands still
        // reaches its full arity.
        while (needsChildren()) {
            this.addChild(new ExpressionNode(Token.createToken("0")));
        }
    }

    @Override
    public int hashCode() {
        if (cachedString == null)
            cachedString = toString();
        return cachedString.hashCode();
    }

}
