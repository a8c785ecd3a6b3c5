/*
 * Represents a single-letter path command, stored as its index in COMMANDS, so that PathTokenizer
 * can place commands among number literals.
 */
package com.fenlerel.office.word.convert.odt.formula;

public class PathCommand2 extends Token {

    public static final char[] COMMANDS = { 'M', 'm', 'Z', 'z', 'L', 'l', 'H', 'h', 'V', 'v', 'C', 'c', 'S', 's', 'Q', 'q', 'T', 't', 'A', 'a' };

    protected int _type;

    protected PathCommand2(String signature) {
        // Rejects a null signature, one that is not exactly one character long, or any letter
        // missing from COMMANDS.
        if (signature != null && signature.length() == 1) {
            char c = signature.charAt(0);
            for (int i = 0; i < COMMANDS.length; i++) {
                if (COMMANDS[i] == c) {
                    _type = i;
                    return;
                }
            }
        }
        throw new IllegalArgumentException();
    }

    @Override
    public String toString() {
        return String.valueOf(COMMANDS[_type]);
    }

    public char getCommand() {
        return COMMANDS[_type];
    }

    public static boolean isCommand(String s) {
        // Null and multi-character strings return false, so a command window never grows past one
        // letter.
        if (s != null && s.length() == 1) {
            char c = s.charAt(0);
            for (char cmd : COMMANDS) {
                if (cmd == c)
                    return true;
            }
        }
        return false;
    }

}
