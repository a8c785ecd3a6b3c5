/*
 * Splits a path string into number literals and single-letter commands separated by spaces or
 * tabs. It uses the same growing-window scan as Token.tokenize, but has no parenthesis or operator
 * handling.
 */
package com.fenlerel.office.word.convert.odt.formula;

import java.util.ArrayList;

public class PathTokenizer {

    public static char[] SEPARATORS = { ' ', '\t' };

    /**
     * Returns null instead of throwing, so the scan silently drops pieces that are empty or not
     * valid tokens.
     */
    protected static Token parseToken(String token) {
        Token parsed = null;
        try {
            parsed = createToken(token);
        } catch (Exception e) {
        }
        return parsed;
    }

    protected static Token createToken(String token) {
        Token parsed;
        if (NumberLiteral.isNumberStrict(token))
            parsed = new NumberLiteral(token);
        else if (PathCommand2.isCommand(token))
            parsed = new PathCommand2(token);
        else
            throw new IllegalArgumentException();
        return parsed;
    }

    public static boolean isToken(String s) {
        return NumberLiteral.isNumber(s) || PathCommand2.isCommand(s);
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
    
    public static ArrayList<Token> tokenize(String formula) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        // The appended "@" gives the scan a final character; reaching an "@" as the first
        // character of a window stops the loop, even one inside the formula.
        char[] chars = formula.concat("@").toCharArray();

        int i = 0;
        int j = 1;
        while (i + j <= chars.length) {
            boolean canAdd = isToken(String.valueOf(chars, i, j));
            boolean wasSeparator = isSeparator(chars[i + j - 1]);
            if (j == 1 && chars[i + j - 1] == '@') {
                break;
            }
            // The window chars[i..i+j) grows while it is still a token prefix; once the newest
            // character is a separator or breaks the prefix, the window minus that character is
            // parsed. A lone rejected character at j = 1 still advances i by one, so the loop
            // cannot stall.
            if (wasSeparator || !canAdd) {
                if (j >= 1) {
                    String parsable = String.valueOf(chars, i, j - 1);
                    Token parsed = parseToken(parsable);
                    if (parsed != null) {
                        tokens.add(parsed);
                    }
                }
                // skip a separator, otherwise start the next token at the char that ended this one
                i += Math.max(1, j - (wasSeparator ? 0 : 1));
                j = 1;
                continue;
            }
            if (canAdd) {
                j++;
            }

        }

        return tokens;
    }

}
