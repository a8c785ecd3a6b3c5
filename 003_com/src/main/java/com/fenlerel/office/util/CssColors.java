/*
 * Defines a palette of named colors as static ArgbColor constants, plus a string-keyed map for
 * finding them by a lowercase name. When the class loads, each color field is built in textual
 * order. Each Alias field then picks up the instance held by the field just above it. Finally the
 * static block fills colorsByName from those same instances. Callers either read a constant
 * directly or pass a name to colorsByName.get, which returns the shared instance or null; the
 * class has no methods or per-instance state.
 */
package com.fenlerel.office.util;

import com.fenlerel.drawing.ArgbColor;
import java.util.HashMap;

/**
 * Holds only static members, so code reaches the palette through the class name. Every argument
 * passed to an ArgbColor constructor below lies between 0 and 255, and all but one color use the
 * three-argument constructor.
 */
public class CssColors
{
    /**
     * First of the base/alias pairs. Each base field gets its own new ArgbColor, and the alias
     * below it copies the reference rather than building a second object. Static fields are
     * initialized top to bottom, so a base must stay above every field or block that reads it.
     */
    public static final ArgbColor aliceBlue = new ArgbColor(240, 248, 255);
    /**
     * Holds the very same object as aliceBlue, so aliceBlueAlias == aliceBlue is true. The
     * reference is qualified with the class name, so moving this line above aliceBlue would still
     * compile, but it would capture null because the base is not yet assigned when this
     * initializer runs.
     */
    public static final ArgbColor aliceBlueAlias = CssColors.aliceBlue;
    public static final ArgbColor antiqueWhite = new ArgbColor(250, 235, 215);
    public static final ArgbColor antiqueWhiteAlias = CssColors.antiqueWhite;
    public static final ArgbColor aqua = new ArgbColor(0, 255, 255);
    public static final ArgbColor aquaAlias = CssColors.aqua;
    public static final ArgbColor aquamarine = new ArgbColor(127, 255, 212);
    public static final ArgbColor aquamarineAlias = CssColors.aquamarine;
    public static final ArgbColor azure = new ArgbColor(240, 255, 255);
    public static final ArgbColor azureAlias = CssColors.azure;
    /**
     * Uses the same arguments as black (0, 0, 0) but through a separate new call. So background ==
     * black is false even though their numbers match, and any code that tells colors apart by
     * identity treats them as different.
     */
    public static final ArgbColor background = new ArgbColor(0, 0, 0);
    public static final ArgbColor backgroundAlias = CssColors.background;
    public static final ArgbColor beige = new ArgbColor(245, 245, 220);
    public static final ArgbColor beigeAlias = CssColors.beige;
    public static final ArgbColor bisque = new ArgbColor(255, 228, 196);
    public static final ArgbColor bisqueAlias = CssColors.bisque;
    public static final ArgbColor black = new ArgbColor(0, 0, 0);
    public static final ArgbColor blackAlias = CssColors.black;
    public static final ArgbColor blanchedAlmond = new ArgbColor(255, 235, 205);
    public static final ArgbColor blanchedAlmondAlias = CssColors.blanchedAlmond;
    public static final ArgbColor blue = new ArgbColor(0, 0, 255);
    public static final ArgbColor blueAlias = CssColors.blue;
    public static final ArgbColor blueViolet = new ArgbColor(138, 43, 226);
    public static final ArgbColor blueVioletAlias = CssColors.blueViolet;
    public static final ArgbColor brown = new ArgbColor(165, 42, 42);
    public static final ArgbColor brownAlias = CssColors.brown;
    public static final ArgbColor burlywood = new ArgbColor(222, 184, 135);
    public static final ArgbColor burlywoodAlias = CssColors.burlywood;
    public static final ArgbColor cadetBlue = new ArgbColor(95, 158, 160);
    public static final ArgbColor cadetBlueAlias = CssColors.cadetBlue;
    public static final ArgbColor chartreuse = new ArgbColor(127, 255, 0);
    public static final ArgbColor chartreuseAlias = CssColors.chartreuse;
    public static final ArgbColor chocolate = new ArgbColor(210, 105, 30);
    public static final ArgbColor chocolateAlias = CssColors.chocolate;
    public static final ArgbColor coral = new ArgbColor(255, 127, 80);
    public static final ArgbColor coralAlias = CssColors.coral;
    public static final ArgbColor cornflowerBlue = new ArgbColor(100, 149, 237);
    public static final ArgbColor cornflowerBlueAlias = CssColors.cornflowerBlue;
    public static final ArgbColor cornsilk = new ArgbColor(255, 248, 220);
    public static final ArgbColor cornsilkAlias = CssColors.cornsilk;
    public static final ArgbColor crimson = new ArgbColor(220, 20, 60);
    public static final ArgbColor crimsonAlias = CssColors.crimson;
    /**
     * Built from 0, 255, 255, exactly like aqua above, but by its own new call. So cyan and aqua
     * are separate instances, and the map keys "cyan" and "aqua" return those two different
     * objects.
     */
    public static final ArgbColor cyan = new ArgbColor(0, 255, 255);
    public static final ArgbColor cyanAlias = CssColors.cyan;
    public static final ArgbColor darkBlue = new ArgbColor(0, 0, 139);
    public static final ArgbColor darkBlueAlias = CssColors.darkBlue;
    public static final ArgbColor darkCyan = new ArgbColor(0, 139, 139);
    public static final ArgbColor darkCyanAlias = CssColors.darkCyan;
    public static final ArgbColor darkGoldenrod = new ArgbColor(184, 134, 11);
    public static final ArgbColor darkGoldenrodAlias = CssColors.darkGoldenrod;
    /**
     * darkGray's arguments (169 each) are larger than gray's (128 each) further down. Despite the
     * name, it is the higher-valued of the two, so pick entries by their numbers rather than the
     * words in their names; dimGray, at 105 each, sits below both.
     */
    public static final ArgbColor darkGray = new ArgbColor(169, 169, 169);
    public static final ArgbColor darkGrayAlias = CssColors.darkGray;
    public static final ArgbColor darkGreen = new ArgbColor(0, 100, 0);
    public static final ArgbColor darkGreenAlias = CssColors.darkGreen;
    public static final ArgbColor darkKhaki = new ArgbColor(189, 183, 107);
    public static final ArgbColor darkKhakiAlias = CssColors.darkKhaki;
    public static final ArgbColor darkMagenta = new ArgbColor(139, 0, 139);
    public static final ArgbColor darkMagentaAlias = CssColors.darkMagenta;
    public static final ArgbColor darkOliveGreen = new ArgbColor(85, 107, 47);
    public static final ArgbColor darkOliveGreenAlias = CssColors.darkOliveGreen;
    /**
     * darkOrange differs from orange only in the middle argument, 140 against 165; both start with
     * 255 and end with 0.
     */
    public static final ArgbColor darkOrange = new ArgbColor(255, 140, 0);
    public static final ArgbColor darkOrangeAlias = CssColors.darkOrange;
    public static final ArgbColor darkOrchid = new ArgbColor(153, 50, 204);
    public static final ArgbColor darkOrchidAlias = CssColors.darkOrchid;
    public static final ArgbColor darkRed = new ArgbColor(139, 0, 0);
    public static final ArgbColor darkRedAlias = CssColors.darkRed;
    public static final ArgbColor darkSalmon = new ArgbColor(233, 150, 122);
    public static final ArgbColor darkSalmonAlias = CssColors.darkSalmon;
    public static final ArgbColor darkSeaGreen = new ArgbColor(143, 188, 139);
    public static final ArgbColor darkSeaGreenAlias = CssColors.darkSeaGreen;
    public static final ArgbColor darkSlateBlue = new ArgbColor(72, 61, 139);
    public static final ArgbColor darkSlateBlueAlias = CssColors.darkSlateBlue;
    public static final ArgbColor darkSlateGray = new ArgbColor(47, 79, 79);
    public static final ArgbColor darkSlateGrayAlias = CssColors.darkSlateGray;
    public static final ArgbColor darkTurquoise = new ArgbColor(0, 206, 209);
    public static final ArgbColor darkTurquoiseAlias = CssColors.darkTurquoise;
    public static final ArgbColor darkViolet = new ArgbColor(148, 0, 211);
    public static final ArgbColor darkVioletAlias = CssColors.darkViolet;
    public static final ArgbColor deepPink = new ArgbColor(255, 20, 147);
    public static final ArgbColor deepPinkAlias = CssColors.deepPink;
    public static final ArgbColor deepSkyBlue = new ArgbColor(0, 191, 255);
    public static final ArgbColor deepSkyBlueAlias = CssColors.deepSkyBlue;
    public static final ArgbColor dimGray = new ArgbColor(105, 105, 105);
    public static final ArgbColor dimGrayAlias = CssColors.dimGray;
    public static final ArgbColor dodgerBlue = new ArgbColor(30, 144, 255);
    public static final ArgbColor dodgerBlueAlias = CssColors.dodgerBlue;
    public static final ArgbColor fireBrick = new ArgbColor(178, 34, 34);
    public static final ArgbColor fireBrickAlias = CssColors.fireBrick;
    public static final ArgbColor floralWhite = new ArgbColor(255, 250, 240);
    public static final ArgbColor floralWhiteAlias = CssColors.floralWhite;
    public static final ArgbColor forestGreen = new ArgbColor(34, 139, 34);
    public static final ArgbColor forestGreenAlias = CssColors.forestGreen;
    /**
     * Same three arguments as magenta (255, 0, 255) but a different object. fuchsia == magenta is
     * false, and the "fuchsia" and "magenta" keys each return their own instance.
     */
    public static final ArgbColor fuchsia = new ArgbColor(255, 0, 255);
    public static final ArgbColor fuchsiaAlias = CssColors.fuchsia;
    public static final ArgbColor gainsboro = new ArgbColor(220, 220, 220);
    public static final ArgbColor gainsboroAlias = CssColors.gainsboro;
    public static final ArgbColor ghostWhite = new ArgbColor(248, 248, 255);
    public static final ArgbColor ghostWhiteAlias = CssColors.ghostWhite;
    public static final ArgbColor gold = new ArgbColor(255, 215, 0);
    public static final ArgbColor goldAlias = CssColors.gold;
    public static final ArgbColor goldenrod = new ArgbColor(218, 165, 32);
    public static final ArgbColor goldenrodAlias = CssColors.goldenrod;
    /**
     * Gray sits at 128 per argument, between dimGray (105) and darkGray (169); silver (192),
     * lightGray (211) and gainsboro (220) are higher still. Every gray field and key uses the
     * spelling "gray", so a lookup such as colorsByName.get("grey") or get("darkgrey") returns
     * null.
     */
    public static final ArgbColor gray = new ArgbColor(128, 128, 128);
    public static final ArgbColor grayAlias = CssColors.gray;
    /**
     * green is built from 0, 128, 0, not 0, 255, 0; the entry with 255 in the middle and zeros
     * elsewhere is lime. A caller asking the map for "green" gets the 128 version.
     */
    public static final ArgbColor green = new ArgbColor(0, 128, 0);
    public static final ArgbColor greenAlias = CssColors.green;
    public static final ArgbColor greenYellow = new ArgbColor(173, 255, 47);
    public static final ArgbColor greenYellowAlias = CssColors.greenYellow;
    public static final ArgbColor honeydew = new ArgbColor(240, 255, 240);
    public static final ArgbColor honeydewAlias = CssColors.honeydew;
    public static final ArgbColor hotPink = new ArgbColor(255, 105, 180);
    public static final ArgbColor hotPinkAlias = CssColors.hotPink;
    public static final ArgbColor indianRed = new ArgbColor(205, 92, 92);
    public static final ArgbColor indianRedAlias = CssColors.indianRed;
    public static final ArgbColor indigo = new ArgbColor(75, 0, 130);
    public static final ArgbColor indigoAlias = CssColors.indigo;
    public static final ArgbColor ivory = new ArgbColor(255, 255, 240);
    public static final ArgbColor ivoryAlias = CssColors.ivory;
    public static final ArgbColor khaki = new ArgbColor(240, 230, 140);
    public static final ArgbColor khakiAlias = CssColors.khaki;
    public static final ArgbColor lavender = new ArgbColor(230, 230, 250);
    public static final ArgbColor lavenderAlias = CssColors.lavender;
    public static final ArgbColor lavenderBlush = new ArgbColor(255, 240, 245);
    public static final ArgbColor lavenderBlushAlias = CssColors.lavenderBlush;
    public static final ArgbColor lawnGreen = new ArgbColor(124, 252, 0);
    public static final ArgbColor lawnGreenAlias = CssColors.lawnGreen;
    public static final ArgbColor lemonChiffon = new ArgbColor(255, 250, 205);
    public static final ArgbColor lemonChiffonAlias = CssColors.lemonChiffon;
    public static final ArgbColor lightBlue = new ArgbColor(173, 216, 230);
    public static final ArgbColor lightBlueAlias = CssColors.lightBlue;
    public static final ArgbColor lightCoral = new ArgbColor(240, 128, 128);
    public static final ArgbColor lightCoralAlias = CssColors.lightCoral;
    public static final ArgbColor lightCyan = new ArgbColor(224, 255, 255);
    public static final ArgbColor lightCyanAlias = CssColors.lightCyan;
    public static final ArgbColor lightGoldenrodYellow =
            new ArgbColor(250, 250, 210);
    public static final ArgbColor lightGoldenrodYellowAlias =
            CssColors.lightGoldenrodYellow;
    public static final ArgbColor lightGray = new ArgbColor(211, 211, 211);
    public static final ArgbColor lightGrayAlias = CssColors.lightGray;
    public static final ArgbColor lightGreen = new ArgbColor(144, 238, 144);
    public static final ArgbColor lightGreenAlias = CssColors.lightGreen;
    public static final ArgbColor lightPink = new ArgbColor(255, 182, 193);
    public static final ArgbColor lightPinkAlias = CssColors.lightPink;
    public static final ArgbColor lightSalmon = new ArgbColor(255, 160, 122);
    public static final ArgbColor lightSalmonAlias = CssColors.lightSalmon;
    public static final ArgbColor lightSeaGreen = new ArgbColor(32, 178, 170);
    public static final ArgbColor lightSeaGreenAlias = CssColors.lightSeaGreen;
    public static final ArgbColor lightSkyBlue = new ArgbColor(135, 206, 250);
    public static final ArgbColor lightSkyBlueAlias = CssColors.lightSkyBlue;
    public static final ArgbColor lightSlateGray = new ArgbColor(119, 136, 153);
    public static final ArgbColor lightSlateGrayAlias = CssColors.lightSlateGray;
    public static final ArgbColor lightSteelBlue = new ArgbColor(176, 196, 222);
    public static final ArgbColor lightSteelBlueAlias =
            CssColors.lightSteelBlue;
    public static final ArgbColor lightYellow = new ArgbColor(255, 255, 224);
    public static final ArgbColor lightYellowAlias = CssColors.lightYellow;
    /**
     * lime has 255 in the middle argument with zeros on either side, unlike green. limeGreen (50,
     * 205, 50) and lawnGreen (124, 252, 0) are separate entries with their own numbers and keys.
     */
    public static final ArgbColor lime = new ArgbColor(0, 255, 0);
    public static final ArgbColor limeAlias = CssColors.lime;
    public static final ArgbColor limeGreen = new ArgbColor(50, 205, 50);
    public static final ArgbColor limeGreenAlias = CssColors.limeGreen;
    public static final ArgbColor linen = new ArgbColor(250, 240, 230);
    public static final ArgbColor linenAlias = CssColors.linen;
    public static final ArgbColor magenta = new ArgbColor(255, 0, 255);
    public static final ArgbColor magentaAlias = CssColors.magenta;
    public static final ArgbColor maroon = new ArgbColor(128, 0, 0);
    public static final ArgbColor maroonAlias = CssColors.maroon;
    public static final ArgbColor mediumAquamarine =
            new ArgbColor(102, 205, 170);
    public static final ArgbColor mediumAquamarineAlias =
            CssColors.mediumAquamarine;
    /**
     * mediumBlue (0, 0, 205) falls between darkBlue (139) and blue (255) in its last argument.
     * navy, at 128, is lower than darkBlue despite having no "dark" in its name.
     */
    public static final ArgbColor mediumBlue = new ArgbColor(0, 0, 205);
    public static final ArgbColor mediumBlueAlias = CssColors.mediumBlue;
    public static final ArgbColor mediumOrchid = new ArgbColor(186, 85, 211);
    public static final ArgbColor mediumOrchidAlias = CssColors.mediumOrchid;
    public static final ArgbColor mediumPurple = new ArgbColor(147, 112, 219);
    public static final ArgbColor mediumPurpleAlias = CssColors.mediumPurple;
    public static final ArgbColor mediumSeaGreen = new ArgbColor(60, 179, 113);
    public static final ArgbColor mediumSeaGreenAlias = CssColors.mediumSeaGreen;
    public static final ArgbColor mediumSlateBlue = new ArgbColor(123, 104, 238);
    public static final ArgbColor mediumSlateBlueAlias =
            CssColors.mediumSlateBlue;
    public static final ArgbColor mediumSpringGreen = new ArgbColor(0, 250, 154);
    public static final ArgbColor mediumSpringGreenAlias =
            CssColors.mediumSpringGreen;
    public static final ArgbColor mediumTurquoise = new ArgbColor(72, 209, 204);
    public static final ArgbColor mediumTurquoiseAlias =
            CssColors.mediumTurquoise;
    public static final ArgbColor mediumVioletRed = new ArgbColor(199, 21, 133);
    public static final ArgbColor mediumVioletRedAlias =
            CssColors.mediumVioletRed;
    public static final ArgbColor midnightBlue = new ArgbColor(25, 25, 112);
    public static final ArgbColor midnightBlueAlias = CssColors.midnightBlue;
    public static final ArgbColor mintCream = new ArgbColor(245, 255, 250);
    public static final ArgbColor mintCreamAlias = CssColors.mintCream;
    public static final ArgbColor mistyRose = new ArgbColor(255, 228, 225);
    public static final ArgbColor mistyRoseAlias = CssColors.mistyRose;
    public static final ArgbColor moccasin = new ArgbColor(255, 228, 181);
    public static final ArgbColor moccasinAlias = CssColors.moccasin;
    public static final ArgbColor navajoWhite = new ArgbColor(255, 222, 173);
    public static final ArgbColor navajoWhiteAlias = CssColors.navajoWhite;
    public static final ArgbColor navy = new ArgbColor(0, 0, 128);
    public static final ArgbColor navyAlias = CssColors.navy;
    public static final ArgbColor oldLace = new ArgbColor(253, 245, 230);
    public static final ArgbColor oldLaceAlias = CssColors.oldLace;
    public static final ArgbColor olive = new ArgbColor(128, 128, 0);
    public static final ArgbColor oliveAlias = CssColors.olive;
    public static final ArgbColor oliveDrab = new ArgbColor(107, 142, 35);
    public static final ArgbColor oliveDrabAlias = CssColors.oliveDrab;
    public static final ArgbColor orange = new ArgbColor(255, 165, 0);
    public static final ArgbColor orangeAlias = CssColors.orange;
    public static final ArgbColor orangeRed = new ArgbColor(255, 69, 0);
    public static final ArgbColor orangeRedAlias = CssColors.orangeRed;
    public static final ArgbColor orchid = new ArgbColor(218, 112, 214);
    public static final ArgbColor orchidAlias = CssColors.orchid;
    public static final ArgbColor paleGoldenrod = new ArgbColor(238, 232, 170);
    public static final ArgbColor paleGoldenrodAlias = CssColors.paleGoldenrod;
    public static final ArgbColor paleGreen = new ArgbColor(152, 251, 152);
    public static final ArgbColor paleGreenAlias = CssColors.paleGreen;
    public static final ArgbColor paleTurquoise = new ArgbColor(175, 238, 238);
    public static final ArgbColor paleTurquoiseAlias = CssColors.paleTurquoise;
    public static final ArgbColor paleVioletRed = new ArgbColor(219, 112, 147);
    public static final ArgbColor paleVioletRedAlias = CssColors.paleVioletRed;
    public static final ArgbColor papayaWhip = new ArgbColor(255, 239, 213);
    public static final ArgbColor papayaWhipAlias = CssColors.papayaWhip;
    public static final ArgbColor peachPuff = new ArgbColor(255, 218, 185);
    public static final ArgbColor peachPuffAlias = CssColors.peachPuff;
    public static final ArgbColor peru = new ArgbColor(205, 133, 63);
    public static final ArgbColor peruAlias = CssColors.peru;
    public static final ArgbColor pink = new ArgbColor(255, 192, 203);
    public static final ArgbColor pinkAlias = CssColors.pink;
    public static final ArgbColor plum = new ArgbColor(221, 160, 221);
    public static final ArgbColor plumAlias = CssColors.plum;
    public static final ArgbColor powderBlue = new ArgbColor(176, 224, 230);
    public static final ArgbColor powderBlueAlias = CssColors.powderBlue;
    public static final ArgbColor purple = new ArgbColor(128, 0, 128);
    public static final ArgbColor purpleAlias = CssColors.purple;
    public static final ArgbColor red = new ArgbColor(255, 0, 0);
    public static final ArgbColor redAlias = CssColors.red;
    public static final ArgbColor rosyBrown = new ArgbColor(188, 143, 143);
    public static final ArgbColor rosyBrownAlias = CssColors.rosyBrown;
    public static final ArgbColor royalBlue = new ArgbColor(65, 105, 225);
    public static final ArgbColor royalBlueAlias = CssColors.royalBlue;
    public static final ArgbColor saddleBrown = new ArgbColor(139, 69, 19);
    public static final ArgbColor saddleBrownAlias = CssColors.saddleBrown;
    public static final ArgbColor salmon = new ArgbColor(250, 128, 114);
    public static final ArgbColor salmonAlias = CssColors.salmon;
    public static final ArgbColor sandyBrown = new ArgbColor(244, 164, 96);
    public static final ArgbColor sandyBrownAlias = CssColors.sandyBrown;
    public static final ArgbColor seaGreen = new ArgbColor(46, 139, 87);
    public static final ArgbColor seaGreenAlias = CssColors.seaGreen;
    public static final ArgbColor seashell = new ArgbColor(255, 245, 238);
    public static final ArgbColor seashellAlias = CssColors.seashell;
    public static final ArgbColor sienna = new ArgbColor(160, 82, 45);
    public static final ArgbColor siennaAlias = CssColors.sienna;
    public static final ArgbColor silver = new ArgbColor(192, 192, 192);
    public static final ArgbColor silverAlias = CssColors.silver;
    public static final ArgbColor skyBlue = new ArgbColor(135, 206, 235);
    public static final ArgbColor skyBlueAlias = CssColors.skyBlue;
    public static final ArgbColor slateBlue = new ArgbColor(106, 90, 205);
    public static final ArgbColor slateBlueAlias = CssColors.slateBlue;
    public static final ArgbColor slateGray = new ArgbColor(112, 128, 144);
    public static final ArgbColor slateGrayAlias = CssColors.slateGray;
    public static final ArgbColor snow = new ArgbColor(255, 250, 250);
    public static final ArgbColor snowAlias = CssColors.snow;
    public static final ArgbColor springGreen = new ArgbColor(0, 255, 127);
    public static final ArgbColor springGreenAlias = CssColors.springGreen;
    public static final ArgbColor steelBlue = new ArgbColor(70, 130, 180);
    public static final ArgbColor steelBlueAlias = CssColors.steelBlue;
    public static final ArgbColor tan = new ArgbColor(210, 180, 140);
    public static final ArgbColor tanAlias = CssColors.tan;
    public static final ArgbColor teal = new ArgbColor(0, 128, 128);
    public static final ArgbColor tealAlias = CssColors.teal;
    public static final ArgbColor thistle = new ArgbColor(216, 191, 216);
    public static final ArgbColor thistleAlias = CssColors.thistle;
    public static final ArgbColor tomato = new ArgbColor(255, 99, 71);
    public static final ArgbColor tomatoAlias = CssColors.tomato;
    /**
     * The only color built with four arguments. Its first three match white (255, 255, 255) and
     * the fourth is 0. In this file that extra 0 is what separates it from white, so the two are
     * not interchangeable even though three of their numbers agree.
     */
    public static final ArgbColor transparent = new ArgbColor(255, 255, 255, 0);
    public static final ArgbColor transparentAlias = CssColors.transparent;
    public static final ArgbColor turquoise = new ArgbColor(64, 224, 208);
    public static final ArgbColor turquoiseAlias = CssColors.turquoise;
    public static final ArgbColor violet = new ArgbColor(238, 130, 238);
    public static final ArgbColor violetAlias = CssColors.violet;
    public static final ArgbColor wheat = new ArgbColor(245, 222, 179);
    public static final ArgbColor wheatAlias = CssColors.wheat;
    /**
     * Built from three 255s with the three-argument constructor. Compare transparent above, which
     * shares these three numbers but adds a fourth argument of 0.
     */
    public static final ArgbColor white = new ArgbColor(255, 255, 255);
    public static final ArgbColor whiteAlias = CssColors.white;
    /**
     * whiteSmoke repeats 245 in all three arguments, ten below white's 255. Among the neutral
     * entries it sits above gainsboro (220) and lightGray (211).
     */
    public static final ArgbColor whiteSmoke = new ArgbColor(245, 245, 245);
    public static final ArgbColor whiteSmokeAlias = CssColors.whiteSmoke;
    public static final ArgbColor yellow = new ArgbColor(255, 255, 0);
    public static final ArgbColor yellowAlias = CssColors.yellow;
    public static final ArgbColor yellowGreen = new ArgbColor(154, 205, 50);
    public static final ArgbColor yellowGreenAlias = CssColors.yellowGreen;
    /**
     * Lookup table from a lowercase, space-free name to the shared instance in the matching base
     * field. The field is final, so the reference cannot be reassigned, but the map still accepts
     * put and remove, and any change is seen by every caller. HashMap does no case folding:
     * get("AliceBlue") or get("alice blue") returns null, and only get("aliceblue") finds
     * aliceBlue. Iteration order is unspecified and does not follow the alphabetical order of the
     * puts below.
     */
    public static final HashMap<String, ArgbColor> colorsByName =
            new HashMap<String, ArgbColor>();

    /**
     * Runs once when the class is initialized, after every field initializer above it, because
     * static initializers run in textual order. That order is what makes every value passed to put
     * non-null. The block must stay below the color declarations, since the compiler rejects
     * reading a field by its simple name before it is declared.
     */
    static
    {
        // Only base fields are registered; no Alias field has a key of its own. Each alias is the
        // same object as its base, so a lookup result compares == to both. Each key appears once
        // here; putting a key twice would keep only the later value, because HashMap.put replaces
        // an existing mapping.
        colorsByName.put("aliceblue", aliceBlue);
        colorsByName.put("antiquewhite", antiqueWhite);
        colorsByName.put("aqua", aqua);
        colorsByName.put("aquamarine", aquamarine);
        colorsByName.put("azure", azure);
        // This key returns the background instance, whose numbers equal black's. A caller
        // therefore gets 0, 0, 0 for "background" just as for "black", but as a different object.
        colorsByName.put("background", background);
        colorsByName.put("beige", beige);
        colorsByName.put("bisque", bisque);
        colorsByName.put("black", black);
        colorsByName.put("blanchedalmond", blanchedAlmond);
        colorsByName.put("blue", blue);
        colorsByName.put("blueviolet", blueViolet);
        colorsByName.put("brown", brown);
        colorsByName.put("burlywood", burlywood);
        colorsByName.put("cadetblue", cadetBlue);
        colorsByName.put("chartreuse", chartreuse);
        colorsByName.put("chocolate", chocolate);
        colorsByName.put("coral", coral);
        colorsByName.put("cornflowerblue", cornflowerBlue);
        colorsByName.put("cornsilk", cornsilk);
        colorsByName.put("crimson", crimson);
        // Registered separately from "aqua". Both keys produce 0, 255, 255 but return different
        // instances, so callers comparing map results with == will see "aqua" and "cyan" as
        // unequal.
        colorsByName.put("cyan", cyan);
        colorsByName.put("darkblue", darkBlue);
        colorsByName.put("darkcyan", darkCyan);
        colorsByName.put("darkgoldenrod", darkGoldenrod);
        colorsByName.put("darkgray", darkGray);
        colorsByName.put("darkgreen", darkGreen);
        colorsByName.put("darkkhaki", darkKhaki);
        colorsByName.put("darkmagenta", darkMagenta);
        colorsByName.put("darkolivegreen", darkOliveGreen);
        colorsByName.put("darkorange", darkOrange);
        colorsByName.put("darkorchid", darkOrchid);
        colorsByName.put("darkred", darkRed);
        colorsByName.put("darksalmon", darkSalmon);
        colorsByName.put("darkseagreen", darkSeaGreen);
        colorsByName.put("darkslateblue", darkSlateBlue);
        colorsByName.put("darkslategray", darkSlateGray);
        colorsByName.put("darkturquoise", darkTurquoise);
        colorsByName.put("darkviolet", darkViolet);
        colorsByName.put("deeppink", deepPink);
        colorsByName.put("deepskyblue", deepSkyBlue);
        colorsByName.put("dimgray", dimGray);
        colorsByName.put("dodgerblue", dodgerBlue);
        colorsByName.put("firebrick", fireBrick);
        colorsByName.put("floralwhite", floralWhite);
        colorsByName.put("forestgreen", forestGreen);
        colorsByName.put("fuchsia", fuchsia);
        colorsByName.put("gainsboro", gainsboro);
        colorsByName.put("ghostwhite", ghostWhite);
        colorsByName.put("gold", gold);
        colorsByName.put("goldenrod", goldenrod);
        colorsByName.put("gray", gray);
        colorsByName.put("green", green);
        colorsByName.put("greenyellow", greenYellow);
        colorsByName.put("honeydew", honeydew);
        colorsByName.put("hotpink", hotPink);
        colorsByName.put("indianred", indianRed);
        colorsByName.put("indigo", indigo);
        colorsByName.put("ivory", ivory);
        colorsByName.put("khaki", khaki);
        colorsByName.put("lavender", lavender);
        colorsByName.put("lavenderblush", lavenderBlush);
        colorsByName.put("lawngreen", lawnGreen);
        colorsByName.put("lemonchiffon", lemonChiffon);
        colorsByName.put("lightblue", lightBlue);
        colorsByName.put("lightcoral", lightCoral);
        colorsByName.put("lightcyan", lightCyan);
        // Longest key in the table. get("lightgoldenrodyellow") returns the object in
        // lightGoldenrodYellow, built from 250, 250, 210, which is also the object in
        // lightGoldenrodYellowAlias. Each key here is its field name lowercased, so a new entry's
        // key should follow the same rule to stay consistent.
        colorsByName.put("lightgoldenrodyellow", lightGoldenrodYellow);
        colorsByName.put("lightgray", lightGray);
        colorsByName.put("lightgreen", lightGreen);
        colorsByName.put("lightpink", lightPink);
        colorsByName.put("lightsalmon", lightSalmon);
        colorsByName.put("lightseagreen", lightSeaGreen);
        colorsByName.put("lightskyblue", lightSkyBlue);
        colorsByName.put("lightslategray", lightSlateGray);
        colorsByName.put("lightsteelblue", lightSteelBlue);
        colorsByName.put("lightyellow", lightYellow);
        colorsByName.put("lime", lime);
        colorsByName.put("limegreen", limeGreen);
        colorsByName.put("linen", linen);
        // Pairs with "fuchsia" above: same arguments, distinct objects, so an identity check
        // between the two lookup results fails while their numbers agree.
        colorsByName.put("magenta", magenta);
        colorsByName.put("maroon", maroon);
        colorsByName.put("mediumaquamarine", mediumAquamarine);
        colorsByName.put("mediumblue", mediumBlue);
        colorsByName.put("mediumorchid", mediumOrchid);
        colorsByName.put("mediumpurple", mediumPurple);
        colorsByName.put("mediumseagreen", mediumSeaGreen);
        colorsByName.put("mediumslateblue", mediumSlateBlue);
        colorsByName.put("mediumspringgreen", mediumSpringGreen);
        colorsByName.put("mediumturquoise", mediumTurquoise);
        colorsByName.put("mediumvioletred", mediumVioletRed);
        colorsByName.put("midnightblue", midnightBlue);
        colorsByName.put("mintcream", mintCream);
        colorsByName.put("mistyrose", mistyRose);
        colorsByName.put("moccasin", moccasin);
        colorsByName.put("navajowhite", navajoWhite);
        colorsByName.put("navy", navy);
        colorsByName.put("oldlace", oldLace);
        colorsByName.put("olive", olive);
        colorsByName.put("olivedrab", oliveDrab);
        colorsByName.put("orange", orange);
        colorsByName.put("orangered", orangeRed);
        colorsByName.put("orchid", orchid);
        colorsByName.put("palegoldenrod", paleGoldenrod);
        colorsByName.put("palegreen", paleGreen);
        colorsByName.put("paleturquoise", paleTurquoise);
        colorsByName.put("palevioletred", paleVioletRed);
        colorsByName.put("papayawhip", papayaWhip);
        colorsByName.put("peachpuff", peachPuff);
        colorsByName.put("peru", peru);
        colorsByName.put("pink", pink);
        colorsByName.put("plum", plum);
        colorsByName.put("powderblue", powderBlue);
        colorsByName.put("purple", purple);
        // get("red") yields the instance built from 255, 0, 0. darkRed (139, 0, 0) and maroon
        // (128, 0, 0) also have only the first argument nonzero, and each is reached by its own
        // key.
        colorsByName.put("red", red);
        colorsByName.put("rosybrown", rosyBrown);
        colorsByName.put("royalblue", royalBlue);
        colorsByName.put("saddlebrown", saddleBrown);
        colorsByName.put("salmon", salmon);
        colorsByName.put("sandybrown", sandyBrown);
        colorsByName.put("seagreen", seaGreen);
        colorsByName.put("seashell", seashell);
        colorsByName.put("sienna", sienna);
        colorsByName.put("silver", silver);
        colorsByName.put("skyblue", skyBlue);
        colorsByName.put("slateblue", slateBlue);
        colorsByName.put("slategray", slateGray);
        colorsByName.put("snow", snow);
        colorsByName.put("springgreen", springGreen);
        colorsByName.put("steelblue", steelBlue);
        colorsByName.put("tan", tan);
        colorsByName.put("teal", teal);
        colorsByName.put("thistle", thistle);
        colorsByName.put("tomato", tomato);
        // Maps to the four-argument instance, the one key whose result was not built with the
        // three-argument constructor. A caller that needs to tell it apart from "white" must look
        // beyond the three numbers the two share.
        colorsByName.put("transparent", transparent);
        colorsByName.put("turquoise", turquoise);
        colorsByName.put("violet", violet);
        colorsByName.put("wheat", wheat);
        colorsByName.put("white", white);
        colorsByName.put("whitesmoke", whiteSmoke);
        colorsByName.put("yellow", yellow);
        // Last registration. A new color needs both a field declared above this block and a put
        // here; without the put it is reachable only by field name, and colorsByName.get returns
        // null for it.
        colorsByName.put("yellowgreen", yellowGreen);
    }
}
