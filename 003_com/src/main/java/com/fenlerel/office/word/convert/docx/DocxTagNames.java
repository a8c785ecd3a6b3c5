/*
 * Holds the fixed names that the DOCX conversion code matches against or writes: element,
 * attribute and value names as public static final byte arrays, plus ordered String and byte-array
 * tables of enumerated values. The class has no methods and no instance state. Each array is built
 * once, when the class is loaded, by running every initializer in declaration order, so no call
 * order is needed before use. Every array is shared by all users through a static reference, so
 * callers must treat the contents as read-only: final fixes the reference, not the elements, and a
 * write into any element would be seen everywhere.
 */
package com.fenlerel.office.word.convert.docx;

import com.fenlerel.office.OOXML.OoxmlAttributes;

/**
 * Extends OoxmlAttributes so that its inherited names and the DOCX-specific names declared here
 * can be reached through one class. Each byte-array field holds the name's characters as produced
 * by String.getBytes() with the platform default charset. For the plain ASCII names used here, any
 * ASCII-compatible default gives one byte per character. For example, "numbering" becomes a 9-byte
 * array. Matching against these arrays is therefore an exact, case-sensitive byte comparison.
 */
public class DocxTagNames extends OoxmlAttributes {

    /**
     * "fonts" is 5 bytes and fontTag's "font" is its first 4 bytes. A comparison that only checks
     * the leading bytes of the input against one of these arrays, without also checking the
     * length, cannot tell the two names apart. Any matcher using them must compare the full
     * length.
     */
    static final public byte[] fontsTag = "fonts".getBytes();
    /**
     * Four bytes, equal to the first four bytes of fontsTag. Input "fonts" matches this array only
     * if the comparison ignores the trailing 's'.
     */
    static final public byte[] fontTag = "font".getBytes();
    /**
     * A separate array object from any other "name" array, even one with equal contents, so only a
     * content comparison, not ==, finds them equal.
     */
    static final public byte[] nameTag = "name".getBytes();

    /**
     * "tbl" is the leading three bytes of many later names, such as tblStyleTag, tblWTag,
     * tblGridTag, tblLookTag and tblLayoutTag. A match against this array must check that the
     * input is exactly 3 bytes long, or every one of those longer names would also match here.
     */
    static final public byte[] tblTag = "tbl".getBytes();
    /**
     * Paired with bookmarkEndTag. Both share the 8-byte prefix "bookmark", so a match must run
     * past that prefix and check the full length to pick the right one.
     */
    static final public byte[] bookmarkStartTag = "bookmarkStart".getBytes();
    /**
     * "bookmarkEnd" is 11 bytes and "bookmarkStart" is 13. The two differ only after their common
     * prefix, so the length check alone already separates them.
     */
    static final public byte[] bookmarkEndTag = "bookmarkEnd".getBytes();
    //numbering
    static final public byte[] numberingTag = "numbering".getBytes(),
            abstractNumTag = "abstractNum".getBytes(),
            numTag = "num".getBytes(),
            nsidTag = "nsid".getBytes(),
            multiLevelTypeTag = "multiLevelType".getBytes(),
            tmplTag = "tmpl".getBytes(),
            styleLinkTag = "styleLink".getBytes(),
            numStyleLinkTag = "numStyleLink".getBytes(),
            lvlTag = "lvl".getBytes(),
            startTag = "start".getBytes(),
            numFmtTag = "numFmt".getBytes(),
            lvlRestartTag = "lvlRestart".getBytes(),
            noneTag = "none".getBytes(),
            abstractNumIdTag = "abstractNumId".getBytes(),
            ilvlTag = "ilvl".getBytes(),
            lvlOverrideTag = "lvlOverride".getBytes(),
            numIdTag = "numId".getBytes(),
            startOverrideTag = "startOverride".getBytes(),
            isLglTag = "isLgl".getBytes(),
            suffTag = "suff".getBytes(),
            lvlTextTag = "lvlText".getBytes(),
            lvlPicBulletIdTag = "lvlPicBulletId".getBytes(),
            legacyTag = "legacy".getBytes(),
            lvlJcTag = "lvlJc".getBytes();

    /**
     * A single byte, 'r'. It is the first byte of rPrTag, rStyleTag, rFontsTag and rtlTag. An
     * exact-length comparison is what keeps input "rPr" from matching here.
     */
    static final public byte[]
    rTag = "r".getBytes();
    // formatting
    static final public byte[]
            pStyleTag = "pStyle".getBytes(),
            rStyleTag = "rStyle".getBytes(),
            numPrTag = "numPr".getBytes(),
            spacingTag = "spacing".getBytes(),
            indTag = "ind".getBytes();
    /**
     * Built from char casts rather than getBytes(), so its contents never depend on the default
     * charset. With any ASCII-compatible default, the result equals "jc".getBytes(). It is still a
     * distinct array from any other "jc" array, so == against one would be false.
     */
    static final public byte[] jcTag = {(byte) 'j', (byte) 'c'};
    /**
     * Several later fields hold the same bytes as fields in this list but are separate objects:
     * vmlFillTag and fillTag, vmlShadowTag and shadowTag, vmlColorTag and colorTag, vmlTypeTag and
     * typeTag, and vmlTopTag and topTag. Only a content comparison treats such pairs as equal.
     * Case matters byte for byte, so fallbackTag's "Fallback" does not match "fallback", and
     * csThemeTag holds "cstheme", not "csTheme". oneValue is the single byte '1', a value rather
     * than a name.
     */
    static final public byte[] rPrTag = "rPr".getBytes(),
            positionTag = "position".getBytes(),
            beforeTag = "before".getBytes(),
            afterTag = "after".getBytes(),
            lineTag = "line".getBytes(),
            lineRuleTag = "lineRule".getBytes(),
            autoTag = "auto".getBytes(),
            exactTag = "exact".getBytes(),
            atLeastTag = "atLeast".getBytes(),
            leftTag = "left".getBytes(),
            rightTag = "right".getBytes(),
            hangingTag = "hanging".getBytes(),
            firstLineTag = "firstLine".getBytes(),
            pgSzTag = "pgSz".getBytes(),
            pgMarTag = "pgMar".getBytes(),
            pgNumTypeTag = "pgNumType".getBytes(),
            colsTag = "cols".getBytes(),
            continuousTag = "continuous".getBytes(),
            evenPageTag = "evenPage".getBytes(),
            nextColumnTag = "nextColumn".getBytes(),
            nextPageTag = "nextPage".getBytes(),
            oddPageTag = "oddPage".getBytes(),
            wTag = "w".getBytes(),
            hTag = "h".getBytes(),
            orientTag = "orient".getBytes(),
            landscapeTag = "landscape".getBytes(),
            portraitTag = "portrait".getBytes(),
            topTag = "top".getBytes(),
            bottomTag = "bottom".getBytes(),
            centerTag = "center".getBytes(),
            gutterTag = "gutter".getBytes(),
            headerTag = "header".getBytes(),
            footerTag = "footer".getBytes(),
            spaceTag = "space".getBytes(),
            nothingTag = "nothing".getBytes(),
    sepTag = "sep".getBytes(),
            brTag = "br".getBytes(),
            tTag = "t".getBytes(),
            noBreakHyphenTag = "noBreakHyphen".getBytes(),
            softHyphenTag = "softHyphen".getBytes(),
            symTag = "sym".getBytes(),
            crTag = "cr".getBytes(),
            tabTag = "tab".getBytes(),
            objectTag = "object".getBytes(),
            pictTag = "pict".getBytes(),
            fldCharTag = "fldChar".getBytes(),
            drawingTag = "drawing".getBytes(),
    //pr tags
    rFontsTag = "rFonts".getBytes(),
            bTag = "b".getBytes(),
            iTag = "i".getBytes(),
            strikeTag = "strike".getBytes(),
            dstrikeTag = "dstrike".getBytes(),
            colorTag = "color".getBytes(),
            szTag = "sz".getBytes(),
            highlightTag = "highlight".getBytes(),
            uTag = "u".getBytes(),
            vertAlignTag = "vertAlign".getBytes(),
            asciiTag = "ascii".getBytes(),
            hAnsiTag = "hAnsi".getBytes(),
            eastAsiaTag = "eastAsia".getBytes(),
            csTag = "cs".getBytes(),
            asciiThemeTag = "asciiTheme".getBytes(),
            hAnsiThemeTag = "hAnsiTheme".getBytes(),
            eastAsiaThemeTag = "eastAsiaTheme".getBytes(),
            csThemeTag = "cstheme".getBytes(),
            superscriptTag = "superscript".getBytes(),
            subscriptTag = "subscript".getBytes(),
            baselineTag = "baseline".getBytes(),
            themeColorTag = "themeColor".getBytes(),
            themeTintTag = "themeTint".getBytes(),
            themeShadeTag = "themeShade".getBytes(),
            typeTag = "type".getBytes(),
            pageTag = "page".getBytes(),
            textWrappingTag = "textWrapping".getBytes(),
            columnTag = "column".getBytes(),
            basedOnTag = "basedOn".getBytes(),
            linkTag = "link".getBytes(),
            characterTag = "character".getBytes(),
            paragraphTag = "paragraph".getBytes(),
            tableTag = "table".getBytes(),
            styleIdTag = "styleId".getBytes(),
    defaultTag = "default".getBytes(),
            tblStyleTag = "tblStyle".getBytes(),
            tblStylePrTag = "tblStylePr".getBytes(),
            tblWTag = "tblW".getBytes(),
            tcWTag = "tcW".getBytes(),
            tblGridTag = "tblGrid".getBytes(),
            dxaTag = "dxa".getBytes(),
            nilTag = "nil".getBytes(),
            pctTag = "pct".getBytes(),
            trTag = "tr".getBytes(),
            tcTag = "tc".getBytes(),
            tcPrTag = "tcPr".getBytes(),
            fldCharTypeTag = "fldCharType".getBytes(),
            beginTag = "begin".getBytes(),
            endTag = "end".getBytes(),
            separateTag = "separate".getBytes(),
            instrTextTag = "instrText".getBytes(),
            instrTag = "instr".getBytes(),
            capsTag = "caps".getBytes(),
            smallCapsTag = "smallCaps".getBytes(),
            outlineTag = "outline".getBytes(),
            shadowTag = "shadow".getBytes(),
            embossTag = "emboss".getBytes(),
            vanishTag = "vanish".getBytes(),
            pBdrTag = "pBdr".getBytes(),
            betweenTag = "between".getBytes(),
            barTag = "bar".getBytes(),
            bdrTag = "bdr".getBytes(),
            shdTag = "shd".getBytes(),
    fillTag = "fill".getBytes(),
            themeFillTag = "themeFill".getBytes(),
            themeFillTintTag = "themeFillTint".getBytes(),
            themeFillShadeTag = "themeFillShade".getBytes(),
            imprintTag = "imprint".getBytes(),
            commentTag = "comment".getBytes(),
            commentRangeStartTag = "commentRangeStart".getBytes(),
            commentRangeEndTag = "commentRangeEnd".getBytes(),
            footnoteTag = "footnote".getBytes(),
            endnoteTag = "endnote".getBytes(),
            commentReferenceTag = "commentReference".getBytes(),
            footnoteReferenceTag = "footnoteReference".getBytes(),
            endnoteReferenceTag = "endnoteReference".getBytes(),
            footnoteRefTag = "footnoteRef".getBytes(),
            endnoteRefTag = "endnoteRef".getBytes(),
            annotationRefTag = "annotationRef".getBytes(),
            trHeightTag = "trHeight".getBytes(),
            tblHeaderTag = "tblHeader".getBytes(),
            tblCellSpacingTag = "tblCellSpacing".getBytes(),
            hiddenTag = "hidden".getBytes(),
            hRuleTag = "hRule".getBytes(),
            tblIndTag = "tblInd".getBytes(),
            tblBordersTag = "tblBorders".getBytes(),
    insideHTag = "insideH".getBytes(),
            insideVTag = "insideV".getBytes(),
            tblCellMarTag = "tblCellMar".getBytes(),
            tcBordersTag = "tcBorders".getBytes(),
            tcMarTag = "tcMar".getBytes(),
            vAlignTag = "vAlign".getBytes(),
            bothTag = "both".getBytes(),
            gridColTag = "gridCol".getBytes(),
    charTag = "char".getBytes(),
    customMarkFollowsTag = "customMarkFollows".getBytes(),
    dxaOrigTag = "dxaOrig".getBytes(),
    dyaOrigTag = "dyaOrig".getBytes(),
    customStyleTag = "customStyle".getBytes(),
    nextTag = "next".getBytes(),
    uiPriorityTag = "uiPriority".getBytes(),
    semiHiddenTag = "semiHidden".getBytes(),
    unhideWhenUsedTag = "unhideWhenUsed".getBytes(),
    lockedTag = "locked".getBytes(),
    clearTag = "clear".getBytes(),
    bidiTag = "bidi".getBytes(),
    rtlTag = "rtl".getBytes(),
    langTag = "lang".getBytes(),
    bidiVisualTag = "bidiVisual".getBytes(),
    singleLevelTag = "singleLevel".getBytes(),
    multilevelTag = "multilevel".getBytes(),
    hybridMultilevelTag = "hybridMultilevel".getBytes(),
    qFormatTag = "qFormat".getBytes(),
    tabsTag = "tabs".getBytes(),
    leaderTag = "leader".getBytes(),
    posTag = "pos".getBytes(),
    footnotePrTag = "footnotePr".getBytes(),
    endnotePrTag = "endnotePr".getBytes(),
    numStartTag = "numStart".getBytes(),
    numRestartTag = "numRestart".getBytes(),
    cnfStyleTag = "cnfStyle".getBytes(),
    cantSplitTag = "cantSplit".getBytes(),
    gridSpanTag = "gridSpan".getBytes(),
    vMergeTag = "vMerge".getBytes(),
    tblLookTag = "tblLook".getBytes(),
    tblStyleRowBandSizeTag = "tblStyleRowBandSize".getBytes(),
    tblStyleColBandSizeTag = "tblStyleColBandSize".getBytes(),
    oneValue = {(byte) '1'},
    wholeTableTag = "wholeTable".getBytes(),
    firstRowTag = "firstRow".getBytes(),
    lastRowTag = "lastRow".getBytes(),
    firstColTag = "firstCol".getBytes(),
    lastColTag = "lastCol".getBytes(),
    band1VertTag = "band1Vert".getBytes(),
    band2VertTag = "band2Vert".getBytes(),
    band1HorzTag = "band1Horz".getBytes(),
    band2HorzTag = "band2Horz".getBytes(),
    neCellTag = "neCell".getBytes(),
    nwCellTag = "nwCell".getBytes(),
    swCellTag = "swCell".getBytes(),
    seCellTag = "seCell".getBytes(),
    majorAsciiTag = "majorAscii".getBytes(),
    majorHAnsiTag = "majorHAnsi".getBytes(),
    majorBidiTag = "majorBidi".getBytes(),
    majorEastAsiaTag = "majorEastAsia".getBytes(),
    minorAsciiTag = "minorAscii".getBytes(),
    minorHAnsiTag = "minorHAnsi".getBytes(),
    minorBidiTag = "minorBidi".getBytes(),
    minorEastAsiaTag = "minorEastAsia".getBytes(),
    continueTag = "continue".getBytes(),
    restartTag = "restart".getBytes(),
    tl2brTag = "tl2br".getBytes(),
    tr2blTag = "tr2bl".getBytes(),
    pageBottomTag = "pageBottom".getBytes(),
    beneathTextTag = "beneathText".getBytes(),
    sectEndTag = "sectEnd".getBytes(),
    docEndTag = "docEnd".getBytes(),
    eachSectTag = "eachSect".getBytes(),
    eachPageTag = "eachPage".getBytes(),
    colTag = "col".getBytes(),
    equalWidthTag = "equalWidth".getBytes(),
    authorTag = "author".getBytes(),
    initialsTag = "initials".getBytes(),
    dateTag = "date".getBytes(),
    separatorTag = "separator".getBytes(),
    continuationSeparatorTag = "continuationSeparator".getBytes(),
    continuationNoticeTag = "continuationNotice".getBytes(),
    headerReferenceTag = "headerReference".getBytes(),
    footerReferenceTag = "footerReference".getBytes(),
    evenTag = "even".getBytes(),
    firstTag = "first".getBytes(),
    hdrTag = "hdr".getBytes(),
    ftrTag = "ftr".getBytes(),
    titlePgTag = "titlePg".getBytes(),
    altNameTag = "altName".getBytes(),
    panose1Tag = "panose1".getBytes(),
    charsetTag = "charset".getBytes(),
    familyTag = "family".getBytes(),
    notTrueTypeTag = "notTrueType".getBytes(),
    pitchTag = "pitch".getBytes(),
    sigTag = "sig".getBytes(),
    usb0Tag = "usb0".getBytes(),
    usb1Tag = "usb1".getBytes(),
    usb2Tag = "usb2".getBytes(),
    usb3Tag = "usb3".getBytes(),
    csb0Tag = "csb0".getBytes(),
    csb1Tag = "csb1".getBytes(),
    tblLayoutTag = "tblLayout".getBytes(),
    fixedTag = "fixed".getBytes(),
    keepNextTag = "keepNext".getBytes(),
    keepLinesTag = "keepLines".getBytes(),
    pageBreakBeforeTag = "pageBreakBefore".getBytes(),
    textboxTag = "textbox".getBytes(),
    txbxContentTag = "txbxContent".getBytes(),
    shapeTag = "shape".getBytes(),
    rectTag = "rect".getBytes(),
    ovalTag = "oval".getBytes(),
    roundrectTag = "roundrect".getBytes(),
    shapetypeTag = "shapetype".getBytes(),
    groupTag = "group".getBytes(),
    wrapTag = "wrap".getBytes(),
    anchorlockTag = "anchorlock".getBytes(),
    borderBottomTag = "borderbottom".getBytes(),
    borderTopTag = "bordertop".getBytes(),
    borderLeftTag = "borderleft".getBytes(),
    borderRightTag = "borderright".getBytes(),
    topAndBottomTag = "topAndBottom".getBytes(),
    squareTag = "square".getBytes(),
    tightTag = "tight".getBytes(),
    throughTag = "through".getBytes(),
    fTag = "f".getBytes(),
    formulasTag = "formulas".getBytes(),
    largestTag = "largest".getBytes(),
    marginTag = "margin".getBytes(),
    textTag = "text".getBytes(),
    sideTag = "side".getBytes(),
    anchorxTag = "anchorx".getBytes(),
    anchoryTag = "anchory".getBytes(),
    contextualSpacingTag = "contextualSpacing".getBytes(),
    fallbackTag = "Fallback".getBytes(),
    alternateContentTag = "AlternateContent".getBytes(),
    compatTag = "compat".getBytes(),
    adjustLineHeightInTableTag = "adjustLineHeightInTable".getBytes(),
    docGridTag = "docGrid".getBytes(),
    charSpaceTag = "charSpace".getBytes(),
    linePitchTag = "linePitch".getBytes(),
    snapToGridTag = "snapToGrid".getBytes(),
    absoluteTag = "absolute".getBytes(),
    insideTag = "inside".getBytes(),
    outsideTag = "outside".getBytes(),
    commentReferenceStyle = "CommentReference".getBytes();
    /**
     * Unlike the byte arrays above, this is a String array of four entries, with "default" at
     * index 0 and "snapToChars" at index 3. Position is the only link between a word and its
     * index. Any code that stores or compares the index instead of the word depends on this order,
     * so inserting or reordering entries changes what such an index means.
     */
    static final public String docGridTypes[] = {"default", "linesAndChars", "lines", "snapToChars"};
    // VML. Shapes
    static final public byte[] vmlFillTag = "fill".getBytes(),
            vmlShadowTag = "shadow".getBytes(),
            pathTag = "path".getBytes(),
            strokeTag = "stroke".getBytes(),
            textpathTag = "textpath".getBytes(),
            adjTag = "adj".getBytes(),
            imagedataTag = "imagedata".getBytes(),
            altTag = "alt".getBytes(),
            wrapcoordsTag = "wrapcoords".getBytes(),
            toTag = "to".getBytes(),
            fromTag = "from".getBytes(),
            arcsizeTag = "arcsize".getBytes(),
            fillcolorTag = "fillcolor".getBytes(),
            strokecolorTag = "strokecolor".getBytes(),
            strokeweightTag = "strokeweight".getBytes(),
            filledTag = "filled".getBytes(),
            strokedTag = "stroked".getBytes(),
            coordoriginTag = "coordorigin".getBytes(),
            coordsizeTag = "coordsize".getBytes(),
            idTag = "id".getBytes(),
            cropleftTag = "cropleft".getBytes(),
            croptopTag = "croptop".getBytes(),
            croprightTag = "cropright".getBytes(),
            cropbottomTag = "cropbottom".getBytes(),
            styleTag = "style".getBytes(),
    //atti
    vmlColorTag = "color".getBytes(),
            color2Tag = "color2".getBytes(),
            dashstyleTag = "dashstyle".getBytes(),
            endarrowTag = "endarrow".getBytes(),
            endarrowlengthTag = "endarrowlength".getBytes(),
            endarrowwidthTag = "endarrowwidth".getBytes(),
            endcapTag = "endcap".getBytes(),
            filltypeTag = "filltype".getBytes(),
            forcedashTag = "forcedash".getBytes(),
            hrefTag = "href".getBytes(),
            imagealignshapeTag = "imagealignshape".getBytes(),
            imageaspectTag = "imageaspect".getBytes(),
            imagesizeTag = "imagesize".getBytes(),
            insetpenTag = "insetpen".getBytes(),
            joinstyleTag = "joinstyle".getBytes(),
            linestyleTag = "linestyle".getBytes(),
            limoTag = "limo".getBytes(),
            mitterlimitTag = "mitterlimit".getBytes(),
            onTag = "on".getBytes(),
            opacityTag = "opacity".getBytes(),
            relidTag = "relid".getBytes(),
            srcTag = "src".getBytes(),
            startarrowTag = "startarrow".getBytes(),
            startarrowlengthTag = "startarrowlength".getBytes(),
            startarrowwidthTag = "startarrowwidth".getBytes(),
            titleTag = "title".getBytes(),
            weightTag = "weight".getBytes(),
            // text path
            stringTag = "string".getBytes(),
            trimTag = "trim".getBytes(),
            fitpathTag = "fitpath".getBytes();
    // VML. Variants
    static final public byte[] vmlTopTag = "top".getBytes(),
            vmlBottomTag = "bottom".getBytes(),
            vmlLeftTag = "left".getBytes(),
            vmlRightTag = "right".getBytes(),
            vmlColumnTag = "column".getBytes();
    // VML shape cases
    static final public byte[]
    arrowokTag = "arrowok".getBytes(),
            connectanglesTag = "connectangles".getBytes(),
            connectlocsTag = "connectlocs".getBytes(),
            connecttypeTag = "connecttype".getBytes(),
            extrusionokTag = "extrusionok".getBytes(),
            fillokTag = "fillok".getBytes(),
            gradientshapeokTag = "gradientshapeok".getBytes(),
            insetpenokTag = "insetpenok".getBytes(),
            shadowokTag = "shadowok".getBytes(),
            strokeokTag = "strokeok".getBytes(),
            textboxrectTag = "textboxrect".getBytes(),
            textpathokTag = "textpathok".getBytes();
    // VML. Atributes
    static final public byte[] vTag = "v".getBytes(),
            alignshapeTag = "alignshape".getBytes(),
            angleTag = "angle".getBytes(),
            aspectTag = "aspect".getBytes(),
            colorsTag = "colors".getBytes(),
            focusTag = "focus".getBytes(),
            focuspositionTag = "focusposition".getBytes(),
            focussizeTag = "focussize".getBytes(),
            methodTag = "method".getBytes(),
            opacity2Tag = "opacity2".getBytes(),
            recolorTag = "recolor".getBytes(),
            rotateTag = "rotate".getBytes(),
            vmlTypeTag = "type".getBytes(),
            // different types
            matrixTag = "matrix".getBytes(),
            obscuredTag = "obscured".getBytes(),
            offsetTag = "offset".getBytes(),
            offset2Tag = "offset2".getBytes(),
            originTag = "origin".getBytes(),
            insetTag = "inset".getBytes(),
    //Style
    msoFitShapeToTextTag = "mso-fit-shape-to-text".getBytes(),
            fontFamilyCssTag = "font-family".getBytes(),
            fontStyleCssTag = "font-style".getBytes(),
            fontSizeCssTag = "font-size".getBytes(),
    vRotateLettersTag = "v-rotate-letters".getBytes(),// Defines whether to rotate each individual character for vertically oriented text. It is an on/off value.
    vSameLetterHeightsTag = "v-same-letter-heights".getBytes();         // Defines whether the geometry of the text is to be altered to conform to the same height in rendered text.
    /**
     * Declared on its own, after the CSS names font-family, font-style and font-size, but it
     * follows the same pattern: the hyphenated property name "font-weight" as 11 bytes. The hyphen
     * and all letters are ASCII, so they are one byte each.
     */
    static final public byte[] fontWeightCssTag = "font-weight".getBytes();
    /**
     * Three lowercase position words, indexed 0 to 2: "static" 0, "absolute" 1, "relative" 2. As
     * with the other String tables, a lookup by equals() returns -1 or nothing for any other
     * spelling. This includes capitalised forms, since String.equals is case-sensitive.
     */
    static final public String[] positionModes = {
            "static",
            "absolute",
            "relative",
    };
    /**
     * Nine lowercase background fill modes, in alphabetical order from "background" at index 0 to
     * "tile" at index 8. Several gradient variants share the prefix "gradient", so only
     * whole-string comparison tells "gradient" at index 2 apart from "gradientcenter" at index 3.
     */
    static final public String[] backgroundModes = {
            "background",
            "frame",
            "gradient",
            "gradientcenter",
            "gradientradial",
            "gradientunscaled",
            "pattern",
            "solid",
            "tile"
    };
    /**
     * Five entries, one of which, "linear sigma" at index 2, contains a space. It must be matched
     * as one whole string; splitting the input on whitespace first would yield "linear" (index 1)
     * and "sigma" (index 4) instead. "none" sits at index 3.
     */
    static final public String[] shadeTypes = {
            "any",
            "linear",
            "linear sigma",
            "none",
            "sigma",
    };
    /**
     * Six entries that line up slot for slot with verticalAlignments. Index 0 is "absolute" in
     * both, 2 is "center" in both, and 4 and 5 are "inside" and "outside" in both. Index 1 is
     * "left" here and "top" there; index 3 is "right" here and "bottom" there. An index taken from
     * one table therefore names the matching position in the other.
     */
    static final public String[] horizontalAlignments = {
            "absolute",
            "left",
            "center",
            "right",
            "inside",
            "outside",
    };
    /**
     * Ten entries, and the fourth, at index 3, is empty, which pushes the margin-area words to
     * indexes 4 through 9. These words appear here in a different order from relativeToVertical.
     * For example, "inner-margin-area" is index 4 here but index 6 there, so an index found in one
     * table must never be looked up in the other.
     */
    static final public String[] relativeToHorizontal = {
            "margin",
            "page",
            "text",
            "",
            "inner-margin-area",
            "right-margin-area",
            "left-margin-area",
            "outer-margin-area",
            "bottom-margin-area",
            "top-margin-area",
    };
    /**
     * Shares slots 0, 2, 4 and 5 with horizontalAlignments: "absolute", "center", "inside" and
     * "outside". It differs only at index 1 ("top") and index 3 ("bottom"). Six entries, so valid
     * indexes run 0 to 5.
     */
    static final public String[] verticalAlignments = {
            "absolute",
            "top",
            "center",
            "bottom",
            "inside",
            "outside",
    };
    /**
     * Eight entries with no empty slot: "margin" 0, "page" 1, then the six margin-area words from
     * "left-margin-area" at index 2 to "outer-margin-area" at index 7. Only the first two indexes
     * agree with relativeToHorizontal; "left-margin-area", for instance, is 2 here but 6 there.
     */
    static final public String[] relativeToVertical = {
            "margin",
            "page",
            "left-margin-area",
            "right-margin-area",
            "top-margin-area",
            "bottom-margin-area",
            "inner-margin-area",
            "outer-margin-area",
    };
    /**
     * Six lowercase shadow type words, indexed 0 ("single") to 5 ("emboss"). "emboss" here is a
     * String, while embossTag above is a byte array with the same characters; the two are never
     * equal to each other under equals(), since they are different types.
     */
    static final public String[] shadowTypes = {
            "single",
            "double",
            "perspective",
            "shaperelative",
            "drawingrelative",
            "emboss",
    };
    /**
     * The twelve black-and-white modes of a VML background (o:bwmode, o:bwpure, o:bwnormal),
     * lowercase like backgroundModes, from "color" at index 0 to "blacktextandlines" at index 11.
     */
    static final public String[] blackWhiteModes = {
            "color",
            "auto",
            "grayscale",
            "lightgrayscale",
            "inversegray",
            "grayoutline",
            "highcontrast",
            "black",
            "white",
            "hide",
            "undrawn",
            "blacktextandlines",
    };
    /**
     * The six target screen sizes of a VML background (o:targetscreensize), width then height.
     */
    static final public String[] targetScreenSizes = {
            "544,376",
            "640,480",
            "720,512",
            "800,600",
            "1024,768",
            "1152,862",
    };
    /**
     * Numbering format names as byte arrays, 61 entries from "decimal" at index 0 to "none" at
     * index 60. Unlike the single tag fields, this is a table: position is the only link between a
     * name and its index. Inserting or reordering entries shifts the index of every later name;
     * inserting at index 5, for example, would move "none" to index 61. "decimal" appears at index
     * 0 and again at index 40, so a lookup by content can land on either slot depending on how it
     * searches.
     */
    static final public byte[][] numberFormatNames =
    {
        "decimal".getBytes(),
        "upperRoman".getBytes(),
        "lowerRoman".getBytes(),
        "upperLetter".getBytes(),
        "lowerLetter".getBytes(),
        "ordinal".getBytes(),
        "cardinalText".getBytes(),
        "ordinalText".getBytes(),
        "hex".getBytes(),
        "chicago".getBytes(),
        "ideographDigital".getBytes(),
        "japaneseCounting".getBytes(),
        "aiueo".getBytes(),
        "iroha".getBytes(),
        "decimalFullWidth".getBytes(),
        "decimalHalfWidth".getBytes(),
        "japaneseLegal".getBytes(),
        "japaneseDigitalTenThousand".getBytes(),
        "decimalEnclosedCircle".getBytes(),
        "decimalFullWidth2".getBytes(),
        "aiueoFullWidth".getBytes(),
        "irohaFullWidth".getBytes(),
        "decimalZero".getBytes(),
        "bullet".getBytes(),
        "ganada".getBytes(),
        "chosung".getBytes(),
        "decimalEnclosedFullstop".getBytes(),
        "decimalEnclosedParen".getBytes(),
        "decimalEnclosedCircleChinese".getBytes(),
        "ideographEnclosedCircle".getBytes(),
        "ideographTraditional".getBytes(),
        "ideographZodiac".getBytes(),
        "ideographZodiacTraditional".getBytes(),
        "taiwaneseCounting".getBytes(),
        "ideographLegalTraditional".getBytes(),
        "taiwaneseCountingThousand".getBytes(),
        "taiwaneseDigital".getBytes(),
        "chineseCounting".getBytes(),
        "chineseLegalSimplified".getBytes(),
        "chineseCountingThousand".getBytes(),
        "decimal".getBytes(),
        "koreanDigital".getBytes(),
        "koreanCounting".getBytes(),
        "koreanLegal".getBytes(),
        "koreanDigital2".getBytes(),
        "hebrew1".getBytes(),
        "arabicAlpha".getBytes(),
        "hebrew2".getBytes(),
        "arabicAbjad".getBytes(),
        "hindiVowels".getBytes(),
        "hindiConsonants".getBytes(),
        "hindiNumbers".getBytes(),
        "hindiCounting".getBytes(),
        "thaiLetters".getBytes(),
        "thaiNumbers".getBytes(),
        "thaiCounting".getBytes(),
        "vietnameseCounting".getBytes(),
        "numberInDash".getBytes(),
        "russianLower".getBytes(),
        "russianUpper".getBytes(),
        "none".getBytes()
    };
}
