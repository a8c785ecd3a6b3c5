/*
 * Adds built-in Word styles to a DocumentModel's style table on demand and returns their ids.
 * getStyleId picks a creator by exact, case-sensitive name, and that creator always adds a new
 * style. findOrCreateStyle first looks the name up and only creates on a miss. Styles that build
 * on others get their base ids through getNormalStyleId or getDefaultParagraphFontStyleId, which
 * create Normal or Default Paragraph Font if absent. The linked pairs, heading 1 with Heading 1
 * Char and Plain Text with Plain Text Char, each create their partner through findOrCreateStyle
 * and then link the paragraph style to the character style.
 */
package com.fenlerel.office.word.documentModel.styles;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.styles.internals.DefaultParagraphFont;
import com.fenlerel.office.word.documentModel.styles.internals.Heading1;
import com.fenlerel.office.word.documentModel.styles.internals.Heading1Char;
import com.fenlerel.office.word.documentModel.styles.internals.Hyperlink;
import com.fenlerel.office.word.documentModel.styles.internals.NoList;
import com.fenlerel.office.word.documentModel.styles.internals.Normal;
import com.fenlerel.office.word.documentModel.styles.internals.NormalTable;
import com.fenlerel.office.word.documentModel.styles.internals.PlainText;
import com.fenlerel.office.word.documentModel.styles.internals.PlainTextChar;
import com.fenlerel.office.word.documentModel.styles.internals.TableGrid;

public class DefaultStyles
{
    /**
     * Creates the style without checking whether one of that name already exists;
     * findOrCreateStyle is the entry point that reuses an existing style.
     */
    public static int getStyleId(String p_sType, DocumentModel p_documentModel)
    {
        // Stays -1 for any name not matched below, including other capitalisations such as
        // "Heading 1", since every test uses equals.
        int retVal = -1;

        if (p_sType.equals("Normal"))
            retVal = createNormalStyle(p_documentModel);
        else if (p_sType.equals("Default Paragraph Font"))
            retVal = createDefaultParagraphFontStyle(p_documentModel);
        else if (p_sType.equals("heading 1"))
            retVal = createHeading1Style(p_documentModel);
        else if (p_sType.equals("Heading 1 Char"))
            retVal = createHeading1CharStyle(p_documentModel);
        else if (p_sType.equals("Plain Text"))
            retVal = createPlainTextStyle(p_documentModel);
        else if (p_sType.equals("Plain Text Char"))
            retVal = createPlainTextCharStyle(p_documentModel);
        else if (p_sType.equals("Hyperlink"))
            retVal = createHyperlinkStyle(p_documentModel);
        else if (p_sType.equals("Normal Table"))
            retVal = createNormalTableStyle(p_documentModel);
        else if (p_sType.equals("No List"))
            retVal = createNoListStyle(p_documentModel);
        else if (p_sType.equals("footnote reference"))
            retVal = createFootnoteReferenceStyle(p_documentModel);
        else if (p_sType.equals("endnote reference"))
            retVal = createEndnoteReferenceStyle(p_documentModel);
        else if (p_sType.equals("Table Grid"))
            retVal = createTableGridStyle(p_documentModel);

        return retVal;
    }

    public static int findOrCreateStyle(String p_sType, DocumentModel p_document)
    {
        // findStyle returns -1 for a missing name, which is the only case that falls through to
        // creation.
        final int id = p_document.getStyles().findStyle(p_sType);

        return id == -1 ? getStyleId(p_sType, p_document) : id;
    }

    private static int createNormalStyle(DocumentModel p_documentModel)
    {
        Normal normal = new Normal();

        return p_documentModel.getStyles().addStyle(normal);
    }

    private static int createDefaultParagraphFontStyle(DocumentModel p_documentModel)
    {
        DefaultParagraphFont defaultParagraphFont = new DefaultParagraphFont();

        return p_documentModel.getStyles().addStyle(defaultParagraphFont);
    }

    private static int createNormalTableStyle(DocumentModel p_documentModel)
    {
        NormalTable normal = new NormalTable();

        return p_documentModel.getStyles().addStyle(normal);
    }

    private static int createTableGridStyle(DocumentModel p_documentModel)
    {
        // table grid based on normal table
        TableGrid tableGrid = new TableGrid(findOrCreateStyle("Normal Table", p_documentModel));

        return p_documentModel.getStyles().addStyle(tableGrid);
    }

    private static int createNoListStyle(DocumentModel p_documentModel)
    {
        return p_documentModel.getStyles().addStyle(new NoList());
    }

    private static int createHeading1Style(DocumentModel p_documentModel)
    {
        Heading1 heading1 = new Heading1(getNormalStyleId(p_documentModel));
        // The style is added before its partner is looked up, so when createHeading1CharStyle
        // searches for "heading 1" it relies on finding this entry; with the steps swapped the two
        // creators would call each other without end.
        int style = p_documentModel.getStyles().addStyle(heading1);
        int linkedStyle = findOrCreateStyle("Heading 1 Char", p_documentModel);

        // Traced from findOrCreateStyle("heading 1") on an empty table: this adds heading 1, the
        // Char creator adds Heading 1 Char, finds heading 1 and links the pair, then this line
        // links the same pair again; starting from the Char style gives the same two calls.
        p_documentModel.getStyles().linkStyles(style, linkedStyle);

        return style;
    }

    private static int createHeading1CharStyle(DocumentModel p_documentModel)
    {
        Heading1Char heading1Char = new Heading1Char(getDefaultParagraphFontStyleId(p_documentModel));
        int style = p_documentModel.getStyles().addStyle(heading1Char);
        int linkedStyle = findOrCreateStyle("heading 1", p_documentModel);

        // Arguments are swapped relative to the local names so the paragraph style id always comes
        // first, matching createHeading1Style.
        p_documentModel.getStyles().linkStyles(linkedStyle, style);

        return style;
    }

    public static int getNormalStyleId(DocumentModel p_documentModel)
    {
        // -1 means the table has no Normal style yet, so one is created here; the assert below
        // only runs when assertions are enabled.
        int normalStyleId = p_documentModel.getStyles().getNormalStyleId();

        if (normalStyleId == -1)
            normalStyleId = getStyleId("Normal", p_documentModel);

        assert (normalStyleId != -1);

        return normalStyleId;
    }

    public static int getDefaultParagraphFontStyleId(DocumentModel p_documentModel)
    {
        // Same lazy creation as getNormalStyleId, applied to Default Paragraph Font.
        int defParFontStyleId = p_documentModel.getStyles().getDefaultParagraphFontStyleId();

        if (defParFontStyleId == -1)
            defParFontStyleId = getStyleId("Default Paragraph Font", p_documentModel);

        assert (defParFontStyleId != -1);

        return defParFontStyleId;
    }

    private static int createPlainTextStyle(DocumentModel p_documentModel)
    {
        int normalStyleId = getNormalStyleId(p_documentModel);
        PlainText plainText = new PlainText(normalStyleId, p_documentModel);
        // Added before looking up the Char partner, for the same reason as in createHeading1Style.
        int plainTextStyleId = p_documentModel.getStyles().addStyle(plainText);
        int linkedStyleId = findOrCreateStyle("Plain Text Char", p_documentModel);

        assert (linkedStyleId != -1);

        p_documentModel.getStyles().linkStyles(plainTextStyleId, linkedStyleId);

        return plainTextStyleId;
    }

    private static int createPlainTextCharStyle(DocumentModel p_documentModel)
    {
        int defParFontStyleId = getDefaultParagraphFontStyleId(p_documentModel);

        assert (defParFontStyleId != -1);

        PlainTextChar plainTextChar = new PlainTextChar(defParFontStyleId, p_documentModel);
        int plainTextCharStyleId = p_documentModel.getStyles().addStyle(plainTextChar);
        int linkedStyleId = findOrCreateStyle("Plain Text", p_documentModel);

        assert (linkedStyleId != -1);

        // Paragraph style id first, as in createPlainTextStyle.
        p_documentModel.getStyles().linkStyles(linkedStyleId, plainTextCharStyleId);

        return plainTextCharStyleId;
    }

    private static int createHyperlinkStyle(DocumentModel p_documentModel)
    {
        int defParFontStyleId = getDefaultParagraphFontStyleId(p_documentModel);

        assert (defParFontStyleId != -1);

        return p_documentModel.getStyles().addStyle(new Hyperlink(defParFontStyleId));
    }

    private static int createFootnoteReferenceStyle(DocumentModel p_documentModel)
    {
        int defParFontStyleId = getDefaultParagraphFontStyleId(p_documentModel);

        assert (defParFontStyleId != -1);

        // The footnote and endnote reference styles differ only in name: each is a span style
        // based on Default Paragraph Font with one span property, doubleStrikeType, set to 1.
        SpanStyle spanStyle = new SpanStyle();

        spanStyle.setName("footnote reference");
        spanStyle.setBaseID(defParFontStyleId);
        spanStyle.setSpanProps(new SingleElementProperties(SpanProperties.doubleStrikeType, IntProperty.create(1)));

        return p_documentModel.getStyles().addStyle(spanStyle);
    }

    private static int createEndnoteReferenceStyle(DocumentModel p_documentModel)
    {
        int defParFontStyleId = getDefaultParagraphFontStyleId(p_documentModel);

        assert (defParFontStyleId != -1);

        SpanStyle spanStyle = new SpanStyle();

        spanStyle.setName("endnote reference");
        spanStyle.setBaseID(defParFontStyleId);
        spanStyle.setSpanProps(new SingleElementProperties(SpanProperties.doubleStrikeType, IntProperty.create(1)));

        return p_documentModel.getStyles().addStyle(spanStyle);
    }
}
