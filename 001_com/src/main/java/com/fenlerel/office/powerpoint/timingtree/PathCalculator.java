/*
 * Parses a space-separated path string such as "M 0 0 L 0.5 0.25 E" into an Android Path, then
 * gives the point lying a given fraction of the way along it. Each coordinate is its own token and
 * each command a single character; parse hands each command to a helper that consumes the tokens
 * it needs. The PathMeasure is reset at the end of every parse, so getPointAt always measures the
 * last parsed path.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

/**
 * Android implementation for calculating points at a given length of a custom
 * path
 * 
 *
 */
public class PathCalculator
{
    class ParseError extends Exception
    {
        private static final long serialVersionUID = -7174444338396510567L;

        public ParseError(String msg) {
            super(msg);
        }
    }

    private Path path;
    private PathMeasure pathMeasure;
    private float[] tempPos;
    private float[] tempTan;
    {
        path = new Path();
        pathMeasure = new PathMeasure(path, false);
        tempPos = new float[2];
        tempTan = new float[2];
    }

    public PathCalculator(String pathData) throws ParseError
    {
        parse(pathData);
    }

    public void parse(String pathData) throws ParseError
    {
        String[] tokens = pathData.split(" ");
        // Clears the previous path, so calling parse again replaces it.
        path.reset();

        for (int i = 0; i < tokens.length; i++)
        {
            char command;

            // An empty token, left by a leading space or by three or more spaces before a command,
            // fails here too.
            if (tokens[i].length() != 1)
            {
                throw new ParseError("Unkown command: " + tokens[i]);
            }

            command = tokens[i].charAt(0);

            switch (command)
            {
                case 'M':
                    // Each helper returns the index of the last token it read, and the loop's i++
                    // moves to the next command: for "M 0 0 L 1 1", M at 0 reads tokens 1 and 2
                    // and returns 2, so L is read at 3.
                    i = moveTo(tokens, i, false);
                    break;
                case 'm':
                    i = moveTo(tokens, i, true);
                    break;
                case 'L':
                    i = lineTo(tokens, i, false);
                    break;
                case 'l':
                    i = lineTo(tokens, i, true);
                    break;
                case 'C':
                    i = cubicTo(tokens, i, false);
                    break;
                case 'c':
                    i = cubicTo(tokens, i, true);
                    break;
                case 'Z':
                case 'z':
                    close();
                    break;
                case 'E':
                case 'e': /* end token */
                    end();
                    break;
                default:
                    throw new ParseError("Unkown command: " + tokens[i]);
            }
        }
        // PathMeasure takes the path's shape when setPath runs, so this must follow all the
        // commands.
        pathMeasure.setPath(path, false);
    }

    private int skipEmpty(String[] tokens, int i)
    {
        // Skips empties left by repeated spaces; running off the end throws
        // ArrayIndexOutOfBoundsException.
        for (; tokens[i].length() == 0; i++)
        {
        }
        return i;
    }

    private int parsePoint(String[] tokens, int i, PointF point)
    {
        i = skipEmpty(tokens, i);
        point.x = Float.parseFloat(tokens[i++]);
        point.y = Float.parseFloat(tokens[i]);

        // One empty token after y is consumed here so the loop does not read it as a command.
        if (tokens.length > i + 1 && tokens[i + 1].length() == 0)
        {
            i++;
        }

        return i;
    }

    private int moveTo(String[] tokens, int i, boolean relative)
    {
        PointF point = new PointF();

        i = parsePoint(tokens, i + 1, point);

        if (relative)
        {
            path.rMoveTo(point.x, point.y);
        }
        else
        {
            path.moveTo(point.x, point.y);
        }
        return i;
    }

    private int lineTo(String[] tokens, int i, boolean relative)
    {
        PointF point = new PointF();

        i = parsePoint(tokens, i + 1, point);

        if (relative)
        {
            path.rLineTo(point.x, point.y);
        }
        else
        {
            path.lineTo(point.x, point.y);
        }
        return i;
    }

    private int cubicTo(String[] tokens, int i, boolean relative)
    {
        PointF p1 = new PointF();
        PointF p2 = new PointF();
        PointF p3 = new PointF();

        i = parsePoint(tokens, i + 1, p1);
        i = parsePoint(tokens, i + 1, p2);
        i = parsePoint(tokens, i + 1, p3);

        if (relative)
        {
            path.rCubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
        }
        else
        {
            path.cubicTo(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y);
        }

        return i;
    }

    private void close()
    {
        path.close();
    }

    private void end()
    {
        // nothing to do
    }

    public PointF getPointAt(float where)
    {
        // where is a fraction of the length: on a path 200 long, 0.25 gives the point 50 along it.
        // PathMeasure measures only the first contour, so parts after a second move are never
        // reached.
        float at = pathMeasure.getLength() * where;

        pathMeasure.getPosTan(at, tempPos, tempTan);

        // tempPos is reused by every call, so its values are copied into a new PointF.
        PointF point = new PointF(tempPos[0], tempPos[1]);

        return point;
    }

    public Path getPath()
    {
        return path;
    }
}
