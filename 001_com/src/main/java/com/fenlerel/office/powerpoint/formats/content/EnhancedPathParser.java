/*
 * Converts a path string into a ShapePath of numbered commands: the letters M, Z, L, Q, C and A
 * become codes 0, 1, 2, 3, 4 and 5. parseAbsolutePath splits on commas and whitespace and handles
 * only those uppercase letters. parsePath first tokenizes SVG-style text, and also handles
 * lowercase relative commands and H/V lines, which it rewrites into line pairs. Both methods walk
 * the token list and hand each command's operands to readCoordinates, which emits one command per
 * operand group and tracks the current point in lastX and lastY. Each parse call replaces
 * pathBuilder and the size fields; lastX, lastY and the subpath start are not reset between calls.
 */
package com.fenlerel.office.powerpoint.formats.content;

import com.fenlerel.office.OOXML.geometry.ShapePath;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnhancedPathParser {

    private ShapePath pathBuilder;
    /**
     * True at the start of a parse and after each close. The next coordinate command then opens a
     * subpath with the stored size and stretch flags before adding itself.
     */
    private boolean startPending;
    private int _width;
    private int _height;
    /**
     * Never changed in this class, so every subpath is begun with both stretch flags true.
     */
    private boolean stretchWidth = true;
    private boolean stretchHeight = true;

    private float lastX = 0;
    private float lastY = 0;

    /**
     * Point of the last move command, where the current point returns after a close.
     */
    private float subStartX = 0;
    private float subStartY = 0;


    private boolean isCommandLetter(char p) {
        return  'a' <= p  &&  p <= 'z'  ||
                'A' <= p  &&  p <= 'Z';
    }

    /**
     * Consumes count operand tokens after index i for each group, and repeats while the next token
     * is not a command letter, so "L 1 2 3 4" yields two line commands and repeated move pairs
     * become further moves. It returns the index of the last token read, so the caller's k++ lands
     * on the next command. Reading past the end of the list throws IndexOutOfBoundsException.
     */
    private int readCoordinates( List<String> commands, int i, int cmd, int count, boolean relative) {

        while (true) {
            String[] coord = new String[count];

            for (int s = 0; s < count; s++) {
                i++;
                if (relative) {
                    float c = Float.parseFloat(commands.get(i));
                    // Relative values are offset from the point at the start of the group, x for
                    // even slots and y for odd ones, then truncated to int. With lastX 10 and
                    // lastY 20, "c 1 2 3 4 5 6" gives 11 22 13 24 15 26.
                    int off = (int) (s % 2 == 0 ? lastX + c : lastY + c);
                    coord[s] = Integer.toString(off);
                } else {
                    // Absolute operands pass through as raw text, so non-numeric tokens such as
                    // equation references reach the ShapePath unchanged.
                    coord[s] = commands.get(i);
                }

            }

            // The last pair is the end point; for an arc's eight values these are the seventh and
            // eighth.
            // An end point given as an equation or modifier reference keeps the previous point.
            try {
                float endX = Float.parseFloat(coord[coord.length - 2]);
                float endY = Float.parseFloat(coord[coord.length - 1]);
                lastX = endX;
                lastY = endY;
            } catch (NumberFormatException e) {
            }
            // Only a move records the subpath start, which parsePath restores on a close.
            if (cmd == 0) {
                subStartX = lastX;
                subStartY = lastY;
            }

            if (startPending) {
                pathBuilder.beginSubPath(_width, _height, stretchWidth, stretchHeight);
                startPending = false;
            }

            pathBuilder.addCommand(cmd, coord);
            // A token starting with any non-letter, such as a digit, a sign or '?', counts as
            // another operand.
            if (i+1< commands.size() &&  !isCommandLetter(commands.get(i+1).charAt(0))) {
            } else {
                return i;
            }
        }
    }

    // Parses a path of absolute commands only; returns null if the path is malformed.
    public ShapePath parseAbsolutePath(String cmd, int w, int h) {
        pathBuilder = new ShapePath();
        startPending = true;
        _width = w;
        _height = h;

        // For example, "M 0,0 L 100,50 Z" becomes the tokens M 0 0 L 100 50 Z, giving a move, a
        // line and a close.
        cmd = cmd.replace(',',' ');
        String[] crt = cmd.split("\\s+");

        List<String> commands = new ArrayList<String>();
        commands.addAll( Arrays.asList( crt));
        try {

        for (int k = 0; k < commands.size(); k++) {
            // Non-letter tokens and letters without a case below, such as lowercase ones, are
            // skipped together with their operands. An empty token, as produced by leading
            // whitespace or an empty string, throws here.
            char cc = commands.get(k).charAt(0);
            if (isCommandLetter(cc)) {
                switch (cc) {
                    case 'M':
                            k = readCoordinates(commands, k, 0, 2, false);
                            break;
                    case 'C':
                            k = readCoordinates(commands, k, 4, 6, false);
                            break;
                    case 'L':
                            k = readCoordinates(commands, k, 2, 2, false);
                            break;
                    case 'Q':
                            k = readCoordinates(commands, k, 3, 4, false);
                            break;
                    case 'A':
                            k = readCoordinates(commands, k, 5, 8, false);
                            break;
                    case 'Z':
                        pathBuilder.addCommand(1, null);
                        startPending = true;
                        break;

                }
            }
        }
        } catch (Exception e) {
            // Running out of operands or meeting an empty token ends the parse with null rather
            // than a partial path.
            return null;
        }
        return pathBuilder;
    }



    /**
     * Separates command letters, numbers and negative signs into tokens. Each letter from the set
     * gets a space on both sides, a space goes before each '-', and commas become spaces; the
     * builder passed in is modified in place. For example, "M10-5L3,4" yields M 10 -5 L 3 4.
     */
    private  String [] tokenize( StringBuilder separators) {
        final char[] svgCommands = {
            'A', 'a', 'C', 'c', 'H', 'h', 'L', 'l', 'M', 'm',
            'Q', 'q', 'S', 's', 'T', 't', 'V', 'v', 'Z', 'z'};

        Set<Character> svgSet = new HashSet<Character>();
        for (char c: svgCommands) {
            svgSet.add(c);
        }



        for (int i = 0; i < separators.length(); i++) {
                final char chr = separators.charAt(i);

                if (svgSet.contains(chr)) {
                    // svg command, add space before and after
                    separators.insert(i, ' ');
                    if (i + 2 < separators.length()) {
                        separators.insert(i + 2, ' ');
                    }

                    // After the two inserts, i points at the space before the letter, so adding 2
                    // lands on the trailing space and the loop's increment moves past it.
                    i += 2;
                } else if (chr == '-') {
                    // negative sign, add space before
                    separators.insert(i, ' ');
                    // Steps onto the '-' so that the following increment does not see it again and
                    // insert another space.
                    i++;

                } else if (chr == ',') {
                    // comma, change to space
                    separators.setCharAt(i, ' ');
                }
         }



        String str = separators.toString().trim();

        String[] fTokens = str.split("\\s+");
        return fTokens;
    }

    // Inserts the missing coordinate after (vertical) or before each value that follows the command.
    private void  insertRepeated(  List<String> commands, int start ,  boolean vertical , String coord0) {
        // Stepping by two skips the value just paired, so each original number gets one companion.
        // With vertical true and coord0 "7", H 30 40 becomes H 30 7 40 7; with vertical false and
        // "5", V 30 40 becomes V 5 30 5 40.
        for (int k = start + 1; k < commands.size() &&  !isCommandLetter(commands.get(k).charAt(0)); k += 2) {
            if (vertical) {
                commands.add(k+1,coord0);
            } else
            {
                commands.add(k,coord0);
            }
        }
    }

    // Parses an SVG-like path, including relative commands and horizontal/vertical lines.
    public ShapePath parsePath(String cmd, int w, int h) {
        
        pathBuilder = new ShapePath();
        startPending = true;
        _width = w;
        _height = h;


        StringBuilder sb = new StringBuilder(cmd);
        // An empty or blank input yields a single empty token, which the length check below skips,
        // leaving an empty ShapePath.
        String[] lcmd = tokenize(sb);


        List<String> commands = new ArrayList<String>();
        commands.addAll( Arrays.asList( lcmd));

        // This loop catches nothing, so a short operand list or a non-numeric relative operand
        // throws to the caller.
        for (int k = 0; k < commands.size(); k++) {
            String crtTokens = commands.get(k);
            if (crtTokens.length() >= 1) {
                char cc = crtTokens.charAt(0);
                if (isCommandLetter(cc)) {
                    switch (cc) {
                        case 'a':
                                k = readCoordinates(commands, k, 5, 8, true);
                                break;
                        case 'A':
                                k = readCoordinates(commands, k, 5, 8, false);
                                break;
                        case 'm':
                                k = readCoordinates(commands, k, 0, 2, true);
                                break;
                        case 'M':
                                k = readCoordinates(commands, k, 0, 2, false);
                                break;
                        case 'c':
                                k = readCoordinates(commands, k, 4, 6, true);
                                break;
                        case 'C':
                                k = readCoordinates(commands, k, 4, 6, false);
                                break;
                        case 'l':
                                k = readCoordinates(commands, k, 2, 2, true);
                                break;
                        case 'L':
                                k = readCoordinates(commands, k, 2, 2, false);
                                break;
                        case 'q':
                                k = readCoordinates(commands, k, 3, 4, true);
                                break;
                        case 'Q':
                                k = readCoordinates(commands, k, 3, 4, false);
                                break;
                        case 'H':
                                // Absolute H keeps the current y, and V keeps the current x, as
                                // the fixed coordinate of each generated line. Relative h and v
                                // insert 0 so that coordinate stays unchanged.
                                insertRepeated(commands, k, true, Integer.toString( (int) lastY));
                                k = readCoordinates(commands, k, 2, 2, false);
                                break;
                        case 'h':
                                insertRepeated(commands, k, true, "0");
                                k = readCoordinates(commands, k, 2, 2, true);
                                break;
                        case 'V':
                                insertRepeated(commands, k, false, Integer.toString((int) lastX));
                                k = readCoordinates(commands, k, 2, 2, false);
                                break;
                        case 'v':
                                insertRepeated(commands, k, false, "0");
                                k = readCoordinates(commands, k, 2, 2, true);
                                break;
                        case 'z':
                        case 'Z':
                                pathBuilder.addCommand(1, null);
                                startPending = true;
                                // Moving the current point back to the last move lets a relative
                                // command after a close start from the subpath's first point.
                                lastX = subStartX;
                                lastY = subStartY;
                                break;

                    }
                } else {
                    // A token where a command is expected is logged and skipped, and parsing
                    // continues with the next token.
                    Log.e("EnhancedPathParser", "The current token should be a command but it is not! : " + crtTokens);
                }
            }
        }
        
        return pathBuilder;
    }
    

}
