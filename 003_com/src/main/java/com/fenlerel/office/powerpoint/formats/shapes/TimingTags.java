/*
 * Holds the element and attribute names used under timing and transition markup as byte arrays,
 * plus the direction and speed names as string arrays. Each byte array is made once, when the
 * class initialises, by String.getBytes with the platform default charset. For these ASCII names
 * that gives one byte per character in any ASCII-compatible charset. Each constant is its own
 * array, so matching input against one must compare contents, as Arrays.equals does, not
 * references.
 */
package com.fenlerel.office.powerpoint.formats.shapes;

/**
 * Timing  subtree tags
 */
public class TimingTags {

    /**
     * Holds eight direction names, the single letters first and then the two-letter combinations.
     * A name's position is its index, so lu is at 4 and rd is at 7.
     */
    public final static String[] DIRECTIONS = new String[]{"l", "u", "r", "d", "lu", "ru", "ld", "rd"};
    /**
     * Three speed names by index: slow is 0, med is 1 and fast is 2.
     */
    public final static String[] SPEEDS = new String[]{"slow", "med", "fast"};
    public final static byte[] SPD_ATTR = "spd".getBytes();
    public final static byte[] ADV_CLICK_ATTR = "advClick".getBytes();
    public final static byte[] ADV_TM_ATTR = "advTm".getBytes();
    public final static byte[] ORIENT_ATTR = "orient".getBytes();
    public final static byte[] DIR_ATTR = "dir".getBytes();
    public final static byte[] THRU_BLK_ATTR = "thruBlk".getBytes();
    public final static byte[] SPOKES_ATTR = "spokes".getBytes();
    public final static byte[] TRANSITION_TAG = "transition".getBytes();
    public final static byte[] TIMING_TAG = "timing".getBytes();
    public final static byte[] TN_LST_TAG = "tnLst".getBytes();
    public final static byte[] PAR_TAG = "par".getBytes();
    public final static byte[] SEQ_TAG = "seq".getBytes();
    public final static byte[] ANIM_TAG = "anim".getBytes();
    public final static byte[] ANIM_CLR_TAG = "animClr".getBytes();
    public final static byte[] ANIM_EFFECT_TAG = "animEffect".getBytes();
    public final static byte[] ANIM_MOTION_TAG = "animMotion".getBytes();
    public final static byte[] ANIM_ROT_TAG = "animRot".getBytes();
    public final static byte[] ANIM_SCALE_TAG = "animScale".getBytes();
    public final static byte[] SET_TAG = "set".getBytes();
    public final static byte[] CMD_TAG = "cmd".getBytes();
    public final static byte[] CTN_TAG = "cTn".getBytes();
    /**
     * tnLst is the tail of childTnLst, so a name match must cover the whole name, not just its
     * end.
     */
    public final static byte[] CHILD_TN_LST_TAG = "childTnLst".getBytes();
    public final static byte[] CBHVR_TAG = "cBhvr".getBytes();
    public final static byte[] ITERATE_TAG = "iterate".getBytes();
    public final static byte[] TM_ABS_ATTR = "tmAbs".getBytes();
    public final static byte[] TM_PCT_ATTR = "tmPct".getBytes();
    public final static byte[] COND_TAG = "cond".getBytes();
    public final static byte[] ST_COND_LST_TAG = "stCondLst".getBytes();
    public final static byte[] END_COND_LST_TAG = "endCondLst".getBytes();
    public final static byte[] PREV_COND_LST_TAG = "prevCondLst".getBytes();
    public final static byte[] NEXT_COND_LST_TAG = "nextCondLst".getBytes();
    public final static byte[] END_SYNC_TAG = "endSync".getBytes();
    public final static byte[] TGT_EL_TAG = "tgtEl".getBytes();
    public final static byte[] TN_ATTR = "tn".getBytes();
    /**
     * In the same way, tn is the tail of rtn.
     */
    public final static byte[] RTN_ATTR = "rtn".getBytes();
    public final static byte[] SLD_TGT_TAG = "sldTgt".getBytes();
    public final static byte[] SP_TGT_TAG = "spTgt".getBytes();
    public final static byte[] TX_EL_TAG = "txEl".getBytes();
    public final static byte[] CHAR_RG_TAG = "charRg".getBytes();
    public final static byte[] P_RG_TAG = "pRg".getBytes();
    public final static byte[] ATTR_NAME_LST_TAG = "attrNameLst".getBytes();
    public final static byte[] ATTR_NAME_TAG = "attrName".getBytes();
    /**
     * BY_ATTR, BY_ANIM_ATTR and BY_SET_ATTR hold equal bytes but are separate arrays. The same
     * holds for the from group and for the to group, together with TO_VALUE_ATTR. So no comparison
     * by content can tell these contexts apart.
     */
    public final static byte[] BY_ATTR = "by".getBytes();
    public final static byte[] FROM_ATTR = "from".getBytes();
    public final static byte[] TO_ATTR = "to".getBytes();
    public final static byte[] BY_ANIM_ATTR = "by".getBytes();
    public final static byte[] FROM_ANIM_ATTR = "from".getBytes();
    public final static byte[] TO_ANIM_ATTR = "to".getBytes();
    public final static byte[] BY_SET_ATTR = "by".getBytes();
    public final static byte[] FROM_SET_ATTR = "from".getBytes();
    public final static byte[] TO_SET_ATTR = "to".getBytes();
    public final static byte[] RGB_TAG = "rgb".getBytes();
    public final static byte[] HSL_TAG = "hsl".getBytes();
    public final static byte[] BOOL_VAL_TAG = "boolVal".getBytes();
    public final static byte[] INT_VAL_TAG = "intVal".getBytes();
    public final static byte[] FLT_VAL_TAG = "fltVal".getBytes();
    public final static byte[] STR_VAL_TAG = "strVal".getBytes();
    public final static byte[] CLR_VAL_TAG = "clrVal".getBytes();
    public final static byte[] TO_VALUE_ATTR = "to".getBytes();
    public final static byte[] PROGRESS_ATTR = "progress".getBytes();
    public final static byte[] TAV_TAG = "tav".getBytes();
    public final static byte[] VAL_ATTR = "val".getBytes();
    public final static byte[] TAV_LST_TAG = "tavLst".getBytes();
}
