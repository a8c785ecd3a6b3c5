/*
 * Holds the local names of OOXML math elements and attributes as byte arrays, plus string tables
 * of the values some attributes take. Each name is ASCII, so String.getBytes() with any
 * ASCII-compatible default charset yields one byte per character; for example "oMath" becomes five
 * bytes. Two static blocks run when the class loads and fill maps from a value string to its table
 * index. That index is the numeric code stored for the value.
 */
package com.fenlerel.office.math2;

import java.util.HashMap;

public class MathTagNames {
    /**
     * Attribute that carries the value of most property elements; MathColumnCountHandler names it
     * by the same literal when it reads count and mcJc.
     */
    public final static byte VAL[] = "val".getBytes();
    
    /* MATH TAG NAMES */
    public final static byte O_MATH[] = "oMath".getBytes();

    /**
     * Names ending in Pr are the property children of the element with the same stem, such as fPr
     * for f, accPr for acc and mPr for m.
     */
    public final static byte O_MATH_PARA[] = "oMathPara".getBytes();

    public final static byte O_MATH_PARA_PR[] = "oMathParaPr".getBytes();

    public final static byte JC[] = "jc".getBytes();

    public final static byte F[] = "f".getBytes();
    
    public final static byte ARG_PR[] = "argPr".getBytes();
    
    public final static byte ARG_SZ[] = "argSz".getBytes();
    
    public final static byte CTRL_PR[] = "ctrlPr".getBytes();
    
    public final static byte NUM[]  = "num".getBytes();
    
    public final static byte DEN[] = "den".getBytes();
    
    public final static byte F_PR[] = "fPr".getBytes();
    
    /**
     * r is a run inside math content and t its text child.
     */
    public final static byte R[] = "r".getBytes();
    
    public final static byte T[] = "t".getBytes();
    
    public final static byte TYPE[] = "type".getBytes();
    
    public final static byte R_PR[] = "rPr".getBytes();

    /**
     * Fraction type values; an index here equals the matching MathAlignment TYPE_ code, so "noBar"
     * at index 2 is TYPE_NO_BAR.
     */
    public final static String FRACTION_TYPES[] = { "bar", "lin", "noBar", "skw" };
    
    public final static byte ALN[] = "aln".getBytes();
    
    public final static byte BRK[] = "brk".getBytes();
    
    public final static byte LIT[] = "lit".getBytes();
    
    public final static byte NOR[] = "nor".getBytes();
    
    public final static byte SCR[] = "scr".getBytes();
    
    public final static byte STY[] = "sty".getBytes();
    
    /**
     * Values of the sty attribute; unlike the vertJc and alignment tables, no map from value to
     * index is built for them here.
     */
    public final static String STYLE_VALUES[] = { "b", "bi", "i", "p" };

    public final static byte S_SUP[] = "sSup".getBytes();

    public final static byte S_SUP_PR[] = "sSupPr".getBytes();

    public final static byte SUP[] = "sup".getBytes();

    public final static byte S_SUB[] = "sSub".getBytes();

    public final static byte S_SUB_PR[] = "sSubPr".getBytes();

    public final static byte SUB[] = "sub".getBytes();

    public final static byte S_SUB_SUP[] = "sSubSup".getBytes();

    public final static byte S_SUB_SUP_PR[] = "sSubSupPr".getBytes();

    public final static byte S_PRE[] = "sPre".getBytes();

    public final static byte S_PRE_PR[] = "sPrePr".getBytes();

    public final static byte E[] = "e".getBytes();

    public final static byte ALN_SCR[] = "alnScr".getBytes();

    public final static byte RAD[] = "rad".getBytes();

    public final static byte RAD_PR[] = "radPr".getBytes();

    public final static byte DEG[] = "deg".getBytes();

    public final static byte DEG_HIDE[] = "degHide".getBytes();

    public final static byte NARY[] = "nary".getBytes();

    public final static byte NARY_PR[] = "naryPr".getBytes();

    public final static byte CHR[] = "chr".getBytes();

    public final static byte LIM_LOC[] = "limLoc".getBytes();

    public final static byte GROW[] = "grow".getBytes();

    public final static byte SUB_HIDE[] = "subHide".getBytes();

    public final static byte SUP_HIDE[] = "supHide".getBytes();

    public final static byte EQ_ARR[] = "eqArr".getBytes();

    public final static byte EQ_ARR_PR[] = "eqArrPr".getBytes();

    public final static byte BASE_JC[] = "baseJc".getBytes();

    public final static byte MAX_DIST[] = "maxDist".getBytes();

    public final static byte OBJ_DIST[] = "objDist".getBytes();

    public final static byte R_SP_RULE[] = "rSpRule".getBytes();

    public final static byte R_SP[] = "rSp".getBytes();

    public final static byte FUNC[] = "func".getBytes();

    public final static byte FUNC_PR[] = "funcPr".getBytes();

    public final static byte F_NAME[] = "fName".getBytes();

    public final static byte LIM[] = "lim".getBytes();

    public final static byte LIM_LOW[] = "limLow".getBytes();

    public final static byte LIM_LOW_PR[] = "limLowPr".getBytes();

    public final static byte LIM_UPP[] = "limUpp".getBytes();

    public final static byte LIM_UPP_PR[] = "limUppPr".getBytes();

    public final static byte ACC[] = "acc".getBytes();

    public final static byte ACC_PR[] = "accPr".getBytes();

    public final static byte BAR[] = "bar".getBytes();

    public final static byte BAR_PR[] = "barPr".getBytes();

    public final static byte POS[] = "pos".getBytes();

    public final static byte GROUP_CHR[] = "groupChr".getBytes();

    public final static byte GROUP_CHR_PR[] = "groupChrPr".getBytes();

    public final static byte VERT_JC[] = "vertJc".getBytes();

    /**
     * Values of vertJc; a value's position in this array is the code the map below returns for it.
     */
    public final static String VERT_JC_VALUES[] = { "bot", "center", "top" };
    
    /**
     * Maps a vertJc value to its index, so "top" gives 2. Lookups are case-sensitive and an
     * unknown value gives null. The map is public and not final, so any code can alter it.
     */
    public static HashMap<String, Integer> VERT_JC_INDEX = new HashMap<String, Integer>();
    
    static {
        // Static initializers run in text order, so the array above is already built here; moving
        // it below this block would leave it null and fail at class load.
        VERT_JC_INDEX.put(VERT_JC_VALUES[0], 0);
        VERT_JC_INDEX.put(VERT_JC_VALUES[1], 1);
        VERT_JC_INDEX.put(VERT_JC_VALUES[2], 2);
    }

    public final static byte BOX[] = "box".getBytes();

    public final static byte BOX_PR[] = "boxPr".getBytes();

    public final static byte OP_EMU[] = "opEmu".getBytes();

    public final static byte NO_BREAK[] = "noBreak".getBytes();

    public final static byte DIFF[] = "diff".getBytes();

    public final static byte ALN_AT[] = "alnAt".getBytes();

    public final static byte BORDER_BOX[] = "borderBox".getBytes();

    public final static byte BORDER_BOX_PR[] = "borderBoxPr".getBytes();

    public final static byte HIDE_TOP[] = "hideTop".getBytes();

    public final static byte HIDE_BOT[] = "hideBot".getBytes();

    public final static byte HIDE_LEFT[] = "hideLeft".getBytes();

    public final static byte HIDE_RIGHT[] = "hideRight".getBytes();

    public final static byte STRIKE_H[] = "strikeH".getBytes();

    public final static byte STRIKE_V[] = "strikeV".getBytes();

    public final static byte STRIKE_BLTR[] = "strikeBLTR".getBytes();

    public final static byte STRIKE_TLBR[] = "strikeTLBR".getBytes();

    public final static byte D[] = "d".getBytes();

    public final static byte D_PR[] = "dPr".getBytes();

    public final static byte BEG_CHR[] = "begChr".getBytes();

    public final static byte SEP_CHR[] = "sepChr".getBytes();

    public final static byte END_CHR[] = "endChr".getBytes();

    public final static byte SHP[] = "shp".getBytes();

    public final static byte M[] = "m".getBytes();

    public final static byte MR[] = "mr".getBytes();

    public final static byte M_PR[] = "mPr".getBytes();

    public final static byte PLC_HIDE[] = "plcHide".getBytes();

    public final static byte C_GP_RULE[] = "cGpRule".getBytes();

    public final static byte C_GP[] = "cGp".getBytes();

    public final static byte C_SP[] = "cSp".getBytes();

    public final static byte MCS[] = "mcs".getBytes();

    public final static byte MC[] = "mc".getBytes();

    public final static byte MC_PR[] = "mcPr".getBytes();

    public final static byte COUNT[] = "count".getBytes();

    public final static byte MC_JC[] = "mcJc".getBytes();

    /**
     * ON, OFF, ONE and ZERO spell the four values BooleanParser expects, and only ON and ONE parse
     * as true there.
     */
    public final static byte ON[] = "on".getBytes();

    public final static byte OFF[] = "off".getBytes();

    public final static byte ONE[] = "1".getBytes();

    public final static byte ZERO[] = "0".getBytes();

    public final static byte SUP_SUB[] = "supSub".getBytes();

    public final static byte UND_OVR[] = "undOvr".getBytes();

    public final static byte SUB_SUP[] = "subSup".getBytes();

    public final static byte OVR_UND[] = "ovrUnd".getBytes();

    public final static byte TOP[] = "top".getBytes();

    public final static byte BOT[] = "bot".getBytes();

    public final static byte MATCH[] = "match".getBytes();

    public final static byte CENTERED[] = "centered".getBytes();

    public final static byte LEFT[] = "left".getBytes();

    public final static byte RIGHT[] = "right".getBytes();

    public final static byte CENTER[] = "center".getBytes();

    /**
     * Alignment values; an index equals the MathAlignment code, so "left" at index 2 is
     * MathAlignment.LEFT. MathColumnCountHandler maps mcJc to its own codes instead: left 0,
     * center 1, right 2.
     */
    public final static String ALIGNMENT_LEGEND[] = { "center", "centerGroup", "left", "right" };

    /**
     * Filled from ALIGNMENT_LEGEND by the block below. A lookup of "Left" or any unlisted value
     * gives null, which throws NullPointerException if unboxed into an int.
     */
    public static HashMap<String, Integer> ALIGNMENT_INDEX = new HashMap<String, Integer>();
    
    static {
        // Each put uses the array position as the value, so the map and the legend agree only
        // while this order matches the array.
        ALIGNMENT_INDEX.put(ALIGNMENT_LEGEND[0], 0);
        ALIGNMENT_INDEX.put(ALIGNMENT_LEGEND[1], 1);
        ALIGNMENT_INDEX.put(ALIGNMENT_LEGEND[2], 2);
        ALIGNMENT_INDEX.put(ALIGNMENT_LEGEND[3], 3);
    }
    
    // n-ary operator characters (integrals, sums, products, unions, ...)
    public static final String NARY_CHARS[] = { "\u222b", "\u222c", "\u222d",
            "\u222e", "\u222f", "\u2230", "\u2211", "\u220f", "\u2210",
            "\u22c3", "\u22c2", "\u22c0", "\u22c1" };
}
