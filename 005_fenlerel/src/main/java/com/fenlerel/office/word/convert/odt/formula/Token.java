/*
 * Converts a formula string into tokens, reorders them into postfix form and builds an expression
 * tree from the result. createToken decides which subclass each piece becomes, while tokenize
 * grows a window that isToken accepts as a prefix and repairs two kinds of operator misuse.
 * toPostfix takes tokenize's list and applies precedence and parentheses with a stack, treating
 * functions as prefix operators closed by their parenthesis. buildTree then takes the postfix list
 * and lets each operator pop its operands.
 */
package com.fenlerel.office.word.convert.odt.formula;

import java.util.ArrayList;
import java.util.Stack;

public class Token {

    public static char[] SEPARATORS = { ' ', '\t' };

    protected Token() {
    }

    /**
     * Swallows any exception from createToken and returns null, so tokenize can skip fragments
     * that are empty or unknown.
     */
    protected static Token parseToken(String token) {
        Token parsed = null;
        try {
            parsed = createToken(token);
        } catch (Exception e) {
        }
        return parsed;
    }

    /**
     * Numbers are tried first, then the name and symbol lists by exact match. A string starting
     * with "?" becomes a NamedReference and one starting with "$" becomes an ArgumentReference;
     * anything else throws IllegalArgumentException.
     */
    protected static Token createToken(String token) {
        Token parsed;
        if (NumberLiteral.isNumberStrict(token))
            parsed = new NumberLiteral(token);
        else if (containsString(token, MathFunction.NAMES))
            parsed = new MathFunction(token);
        else if (containsString(token, BinaryFunction.functionNames))
            parsed = new BinaryFunction(token);
        else if (containsString(token, IfFunction.NAMES))
            parsed = new IfFunction(token);
        else if (containsString(token, BinaryOperator.OPERATORS))
            parsed = new BinaryOperator(token);
        else if (containsString(token, ShapeVariable.shapeNames))
            parsed = new ShapeVariable(token);
        else if (containsString(token, Parenthesis.PARENTHESES))
            parsed = new Parenthesis(token);
        else if (token.startsWith("?"))
            parsed = new NamedReference(token);
        else if (token.startsWith("$"))
            parsed = new ArgumentReference(token);
        else
            throw new IllegalArgumentException();
        return parsed;
    }

    public static boolean isToken(String s) {
        // Accepts prefixes as well as whole tokens, so for example "s" passes through MathFunction
        // and the scan can keep extending it toward "sqrt".
        return NumberLiteral.isNumber(s) || MathFunction.matchesPrefix(s) || BinaryFunction.isOperatorPrefix(s) || IfFunction.matchesPrefix(s) || BinaryOperator.isOperator(s) || ShapeVariable.isShapeVariable(s)
                || Parenthesis.isParenthesis(s) || NamedReference.isNamedReference(s) || ArgumentReference.isArgumentReference(s);
    }

    private static boolean containsString(String s, String[] ss) {
        boolean b = false;
        for (String s2 : ss) {
            if (s2.equals(s)) {
                b = true;
                break;
            }
        }
        return b;
    }

    private static boolean isSeparator(char c) {
        boolean b = false;
        for (char c2 : SEPARATORS) {
            if (c2 == c) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * The window chars[i..i+j) grows while isToken accepts it. When the newest character is a
     * separator or ends the prefix, the window minus that character is parsed. The scan then
     * restarts at that character, or just after it if it was a separator or a lone rejected
     * character.
     */
    public static ArrayList<Token> tokenize(String formula) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        char[] chars = formula.concat("@").toCharArray();

        Token lastParsed = null;

        int i = 0;
        int j = 1;
        while (i + j <= chars.length) {
            boolean canAdd = isToken(String.valueOf(chars, i, j));
            boolean wasSeparator = isSeparator(chars[i + j - 1]);
            if (j == 1 && chars[i + j - 1] == '@') {
                break;
            }
            // A "(" or ")" at the start of a window bypasses the window logic and becomes a token
            // by itself, so it is never merged into a name or number.
            if ((chars[i + j - 1] != '(' && chars[i + j - 1] != ')') || j != 1) {
                if (wasSeparator || !canAdd) {
                    if (j >= 1) {
                        String parsable = String.valueOf(chars, i, j - 1);
                        Token parsed = parseToken(parsable);
                        if (parsed != null) {
                            // detect binary operator at the beginning of a number (user misuse)
                            if (parsed instanceof NumberLiteral && (lastParsed != null)
                                    && ((lastParsed instanceof NumberLiteral) || (lastParsed instanceof NamedReference) || (lastParsed instanceof ArgumentReference) || (lastParsed instanceof ShapeVariable) || (lastParsed instanceof Parenthesis))) {
                                // Applies when a number literal follows an operand or a
                                // parenthesis and its first character parses as a binary operator.
                                // That character is emitted as the operator and the remaining j -
                                // 2 characters from i + 1 are reparsed as the number; if -2 is
                                // read as one literal after 3, it becomes "-" and "2".
                                String operator = String.valueOf(chars, i, 1);
                                Token result = parseToken(operator);
                                if (result != null) {
                                    if (result instanceof BinaryOperator) {
                                        tokens.add(result);
                                        parsable = String.valueOf(chars, i + 1, j - 2);
                                        parsed = parseToken(parsable);
                                    }
                                }
                            } else if (parsed instanceof BinaryOperator && (lastParsed != null) && (lastParsed instanceof BinaryOperator)) {
                                // Two binary operators in a row get a "0" literal between them, so
                                // a * - b becomes a * 0 - b and the second operator has a left
                                // operand.
                                tokens.add(createToken("0"));
                            }
                            tokens.add(parsed);
                            lastParsed = parsed;
                        }
                    }
                    // skip a separator or a lone rejected char, otherwise start the next token at the char that ended this one
                    i += j - (wasSeparator || j == 1 ? 0 : 1);
                    j = 1;
                    continue;
                }
                if (canAdd) {
                    j++;
                }
            } else {
                // Here j is 1, so the parenthesis alone becomes a token, and recording it in
                // lastParsed lets a signed number right after it be split as above.
                Token parenthesis = createToken(String.valueOf(chars[i + j - 1]));
                tokens.add(parenthesis);
                lastParsed = parenthesis;
                i += j;
                j = 1;
            }
        }

        return tokens;
    }

    /**
     * Operands go straight to the output, while functions and open parentheses wait on the stack.
     * Binary operators first flush stacked operators of equal or higher priority, which makes them
     * left-associative: 2 * ( 3 + 4 ) gives 2 3 4 + *, and 8 - 3 - 1 gives 8 3 - 1 -.
     */
    public static ArrayList<Token> toPostfix(ArrayList<Token> infix) {
        ArrayList<Token> postfix = new ArrayList<Token>();
        Stack<Token> stack = new Stack<Token>();

        for (Token t : infix) {
            if (t instanceof NumberLiteral || t instanceof NamedReference || t instanceof ArgumentReference || t instanceof ShapeVariable) {
                postfix.add(t);
            } else if (t instanceof FormulaOperator) {
                stack.push(t);
            } else if (t instanceof BinaryOperator) {
                BinaryOperator o1 = (BinaryOperator) t;
                // A comma is never stacked; it only flushes operators back to the nearest open
                // parenthesis, so the finished argument is complete in the output.
                if (o1.isComma()) {
                    while (!stack.isEmpty()) {
                        Token o2 = stack.peek();
                        if ((o2 instanceof Parenthesis) && (((Parenthesis) o2).isOpen())) {
                            break;
                        }
                        postfix.add(o2);
                        stack.pop();
                    }
                } else {
                    while (!stack.isEmpty()) {
                        Token o2 = stack.peek();
                        // The loop stops at any non-operator, so a parenthesis or a pending
                        // function shields the operators below it.
                        if ((o2 instanceof BinaryOperator) && (o1.getPriority() <= ((BinaryOperator) o2).getPriority())) {
                            postfix.add(o2);
                            stack.pop();
                        } else {
                            break;
                        }
                    }
                    stack.push(o1);
                }
            } else if (t instanceof Parenthesis) {
                Parenthesis p = (Parenthesis) t;
                if (p.isOpen()) {
                    stack.push(p);
                } else {
                    while (!stack.isEmpty()) {
                        Token o2 = stack.peek();
                        if ((o2 instanceof Parenthesis) && (((Parenthesis) o2).isOpen())) {
                            stack.pop();
                            break;
                        } else {
                            postfix.add(o2);
                            stack.pop();
                        }
                    }
                    // Once the matching "(" is dropped, a function waiting directly under it is
                    // emitted, so sin ( x ) yields x sin.
                    if (!stack.isEmpty() && stack.peek() instanceof FormulaOperator) {
                        postfix.add(stack.pop());
                    }
                }
            }
        }

        // Leftover operators are flushed and unmatched parentheses are discarded.
        while (!stack.isEmpty()) {
            Token t = stack.pop();
            if (!(t instanceof Parenthesis))
                postfix.add(t);
        }

        return postfix;
    }

    /**
     * Only the top node is returned, so earlier subtrees left on the stack are ignored, and an
     * empty list makes peek throw EmptyStackException.
     */
    public static ExpressionNode buildTree(ArrayList<Token> postfix) {
        Stack<ExpressionNode> stack = new Stack<ExpressionNode>();
        for (Token t : postfix) {
            if (t instanceof BinaryOperator || t instanceof FormulaOperator) {
                ExpressionNode node = new ExpressionNode(t);
                while (node.needsChildren() && !stack.isEmpty()) {
                    ExpressionNode child = stack.pop();
                    node.addChild(child);
                }
                node.fillMissing();
                stack.push(node);
            } else {
                ExpressionNode node = new ExpressionNode(t);
                stack.push(node);
            }
        }
        return stack.peek();
    }

}
