package org.apache.poi.util;

import android.util.Log;

/**
 * A logger for the file format code. Messages go to the Android log under the name of the class
 * that logs; levels run from 1 (debug) to 9 (fatal) and those below the threshold are dropped.
 */
public class m {

    /** The lowest level that is written: 5 keeps warnings, errors and fatal messages. */
    static int threshold = 5;

    private final String _tag;

    protected m(String name) {
        int dot = name.lastIndexOf('.');
        String tag = dot >= 0 ? name.substring(dot + 1) : name;
        // the Android log takes tags of up to 23 characters
        _tag = tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    /**
     * @return whether messages of this level are written
     */
    public boolean Gv(int level) {
        return level >= threshold;
    }

    /**
     * Writes the message at the level.
     */
    public void f(int level, Object message) {
        if (Gv(level)) {
            Log.println(priority(level), _tag, String.valueOf(message));
        }
    }

    /**
     * Writes the message at the level with each % replaced by the next of the values, e.g.
     * "row %" with new int[] { 5 } gives "row 5". An exception among the values is written after
     * the message.
     */
    public void a(int level, String message, Object values) {
        if (!Gv(level)) {
            return;
        }
        Object[] params;
        if (values instanceof int[]) {
            int[] ints = (int[]) values;
            params = new Object[ints.length];
            for (int i = 0; i < ints.length; i++) {
                params[i] = Integer.valueOf(ints[i]);
            }
        } else if (values instanceof Object[]) {
            params = (Object[]) values;
        } else {
            params = new Object[] { values };
        }
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            if (c == '%' && next < params.length) {
                sb.append(params[next++]);
            } else {
                sb.append(c);
            }
        }
        for (; next < params.length; next++) {
            if (params[next] instanceof Throwable) {
                sb.append('\n').append(Log.getStackTraceString((Throwable) params[next]));
            }
        }
        Log.println(priority(level), _tag, sb.toString());
    }

    private static int priority(int level) {
        if (level >= 7) {
            return Log.ERROR;
        }
        if (level >= 5) {
            return Log.WARN;
        }
        if (level >= 3) {
            return Log.INFO;
        }
        return Log.DEBUG;
    }
}
