/*
 * Byte forms of element and attribute names from slide transition and timing markup, plus string
 * values for directions and speeds. Each byte array comes from String.getBytes() with the platform
 * default charset and is built once when the class loads. Some names appear under more than one
 * field, and each such field holds its own array with equal contents.
 */
package com.fenlerel.office.powerpoint.formats.loader;

public class TimingTags
{
    /**
     * Three transition attribute names.
     */
    public static final byte[] speedAttr = "spd".getBytes();
    public static final byte[] advClickAttr = "advClick".getBytes();
    public static final byte[] advTimeAttr = "advTm".getBytes();
    /**
     * Eight direction strings kept as String, not bytes; an index selects one, e.g. index 4 is
     * "lu" and index 7 is "rd".
     */
    public static final String[] cornerDirs = new String[]
    {
        "l", "u", "r", "d", "lu", "ru", "ld", "rd"
    };
    /**
     * Three speed strings in array order, index 0 "slow" through index 2 "fast".
     */
    public static final String[] speeds = new String[]
    {
        "slow", "med", "fast"
    };
    /**
     * Four more attribute names.
     */
    public static final byte[] orientAttr = "orient".getBytes();
    public static final byte[] dirAttr = "dir".getBytes();
    public static final byte[] thruBlkAttr = "thruBlk".getBytes();
    public static final byte[] spokesAttr = "spokes".getBytes();

    /**
     * Tag names begin here, with the top-level transition and timing tags and the list tag below
     * them.
     */
    public static final byte[] transitionTag = "transition".getBytes();
    public static final byte[] timingTag = "timing".getBytes();
    public static final byte[] tnLstTag = "tnLst".getBytes();
    /**
     * Tag names for the node and effect kinds found inside a list.
     */
    public static final byte[] parTag = "par".getBytes();
    public static final byte[] seqTag = "seq".getBytes();
    public static final byte[] animTag = "anim".getBytes();
    public static final byte[] animClrTag = "animClr".getBytes();
    public static final byte[] animEffectTag = "animEffect".getBytes();
    public static final byte[] animMotionTag = "animMotion".getBytes();
    public static final byte[] animRotTag = "animRot".getBytes();
    public static final byte[] animScaleTag = "animScale".getBytes();
    public static final byte[] setTag = "set".getBytes();
    public static final byte[] cmdTag = "cmd".getBytes();
    /**
     * Tag names for the inner node, behaviour and iteration parts.
     */
    public static final byte[] cTnTag = "cTn".getBytes();
    public static final byte[] childTnLstTag = "childTnLst".getBytes();
    public static final byte[] cBhvrTag = "cBhvr".getBytes();
    public static final byte[] iterateTag = "iterate".getBytes();
    public static final byte[] tmAbsTag = "tmAbs".getBytes();
    public static final byte[] tmPctTag = "tmPct".getBytes();
    /**
     * Condition tag and the four condition list tags.
     */
    public static final byte[] condTag = "cond".getBytes();
    public static final byte[] stCondLstTag = "stCondLst".getBytes();
    public static final byte[] endCondLstTag = "endCondLst".getBytes();
    public static final byte[] prevCondLstTag = "prevCondLst".getBytes();
    public static final byte[] nextCondLstTag = "nextCondLst".getBytes();
    public static final byte[] endSyncTag = "endSync".getBytes();
    /**
     * Target tag names down to the character and paragraph range tags, with rtn the one attribute
     * among them.
     */
    public static final byte[] tgtElTag = "tgtEl".getBytes();
    public static final byte[] tnTag = "tn".getBytes();
    public static final byte[] rtnAttr = "rtn".getBytes();
    public static final byte[] sldTgtTag = "sldTgt".getBytes();
    public static final byte[] spTgtTag = "spTgt".getBytes();
    public static final byte[] txElTag = "txEl".getBytes();
    public static final byte[] charRgTag = "charRg".getBytes();
    public static final byte[] pRgTag = "pRg".getBytes();
    /**
     * Attribute name list and its entry tag.
     */
    public static final byte[] attrNameLstTag = "attrNameLst".getBytes();
    public static final byte[] attrNameTag = "attrName".getBytes();
    /**
     * "by", "from" and "to" appear in three groups, each field its own array with equal contents.
     */
    public static final byte[] byAttr = "by".getBytes();
    public static final byte[] fromAttr = "from".getBytes();
    public static final byte[] toAttr = "to".getBytes();
    public static final byte[] byAttr2 = "by".getBytes();
    public static final byte[] fromAttr2 = "from".getBytes();
    public static final byte[] toAttr2 = "to".getBytes();
    public static final byte[] byAttr3 = "by".getBytes();
    public static final byte[] fromAttr3 = "from".getBytes();
    public static final byte[] toAttr3 = "to".getBytes();
    /**
     * Color value tags.
     */
    public static final byte[] rgbTag = "rgb".getBytes();
    public static final byte[] hslTag = "hsl".getBytes();
    /**
     * Value tags for boolean, integer, float, string and color values.
     */
    public static final byte[] boolValTag = "boolVal".getBytes();
    public static final byte[] intValTag = "intVal".getBytes();
    public static final byte[] fltValTag = "fltVal".getBytes();
    public static final byte[] strValTag = "strVal".getBytes();
    public static final byte[] clrValTag = "clrVal".getBytes();
    /**
     * A fourth separate "to" array.
     */
    public static final byte[] toAttr4 = "to".getBytes();
    /**
     * Remaining tags, with val the one attribute name.
     */
    public static final byte[] progressTag = "progress".getBytes();
    public static final byte[] tavTag = "tav".getBytes();
    public static final byte[] valAttr = "val".getBytes();
    public static final byte[] tavLstTag = "tavLst".getBytes();

}
