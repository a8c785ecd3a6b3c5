/*
 * Creates the built-in styles a document model may need and returns their ids in the model's style
 * list. getOrCreateStyleId first looks a name up, and only if that fails calls getStyleIdForName,
 * which matches the exact name to a creator that always adds a new style. Creators that need a
 * base style get it through getNormalStyleId, getDefaultParagraphFontStyleId or
 * getOrCreateStyleId, so asking for one style can add its bases first. Paired paragraph and
 * character styles (heading 1 with Heading 1 Char, Plain Text with Plain Text Char) create each
 * other and are then joined with swapLinkedStyles.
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
     * Matching is exact and case-sensitive: "heading 1" is lower case but "Heading 1 Char" is not,
     * so "Heading 1" falls through and gives -1, as does any unknown name. Each match adds a style
     * even if one of that name already exists; use getOrCreateStyleId to avoid duplicates. A null
     * name throws on the first equals call.
     */
    public static int getStyleIdForName(final String name, final DocumentModel documentModel)
    {
        int styleId = -1;

        if (name.equals("Normal"))
        {
            styleId = createNormalStyle(documentModel);
        }
        else if (name.equals("Default Paragraph Font"))
        {
            styleId = createDefaultParagraphFontStyle(documentModel);
        }
        else if (name.equals("heading 1"))
        {
            styleId = createHeading1Style(documentModel);
        }
        else if (name.equals("Heading 1 Char"))
        {
            styleId = createHeading1CharStyle(documentModel);
        }
        else if (name.equals("Plain Text"))
        {
            styleId = createPlainTextStyle(documentModel);
        }
        else if (name.equals("Plain Text Char"))
        {
            styleId = createPlainTextCharStyle(documentModel);
        }
        else if (name.equals("Hyperlink"))
        {
            styleId = createHyperlinkStyle(documentModel);
        }
        else if (name.equals("Normal Table"))
        {
            styleId = createNormalTableStyle(documentModel);
        }
        else if (name.equals("No List"))
        {
            styleId = createNoListStyle(documentModel);
        }
        else if (name.equals("footnote reference"))
        {
        	styleId = createFootnoteReferenceStyle(documentModel);
        }
        else if (name.equals("endnote reference"))
        {
        	styleId = createEndnoteReferenceStyle(documentModel);
        }
        else if (name.equals("Table Grid"))
        {
        	styleId = createTableGridStyle(documentModel);
        }
        
        return styleId;
    }

    /**
     * Returns the existing index when the style list already holds the name. A -1 from the lookup
     * means absent, and the style is then created, so the result stays -1 only for names
     * getStyleIdForName does not know.
     */
    public static int getOrCreateStyleId(final String styleName, final DocumentModel documentModel)
    {
    	int styleId = documentModel.getStyles().indexOfStyle(styleName);
    	if (styleId == -1)
    		styleId = getStyleIdForName(styleName, documentModel);
    	
    	return styleId;
    }
    
    private static int createNormalStyle(final DocumentModel documentModel)
    {
        return documentModel.getStyles().addStyle(new Normal());
    }

    private static int createDefaultParagraphFontStyle(final DocumentModel documentModel)
    {
        final DefaultParagraphFont text = new DefaultParagraphFont();
        return documentModel.getStyles().addStyle(text);
    }

    private static int createNormalTableStyle(final DocumentModel documentModel)
    {
        return documentModel.getStyles().addStyle(new NormalTable());
    }

    /**
     * Table Grid is based on Normal Table. That base is looked up or created first so its id can
     * go to the TableGrid constructor, and an existing Normal Table is reused rather than added
     * twice.
     */
    private static int createTableGridStyle(final DocumentModel documentModel)
    {
        int normalTableId = getOrCreateStyleId("Normal Table", documentModel);
        final TableGrid style = new TableGrid(normalTableId);
        return documentModel.getStyles().addStyle(style);
    }

    private static int createNoListStyle(final DocumentModel documentModel)
    {
        return documentModel.getStyles().addStyle(new NoList());
    }

    /**
     * The heading is added before its character partner is looked up. So when that lookup has to
     * create Heading 1 Char, the partner's own lookup of "heading 1" can find this entry instead
     * of creating it again. Both sides pass the paragraph style id first and the character style
     * id second to swapLinkedStyles.
     */
    private static int createHeading1Style(final DocumentModel documentModel)
    {
        final Heading1 heading1 = new Heading1(DefaultStyles.getNormalStyleId(documentModel));
        final int styleId = documentModel.getStyles().addStyle(heading1);

        final int linkedStyleId = getOrCreateStyleId("Heading 1 Char", documentModel);
        documentModel.getStyles().swapLinkedStyles(styleId, linkedStyleId);
        return styleId;
    }

    /**
     * Mirrors createHeading1Style but is based on Default Paragraph Font rather than Normal, so
     * asking for either heading style leaves both in the list.
     */
    private static int createHeading1CharStyle(final DocumentModel documentModel)
    {
        final Heading1Char heading1Char = new Heading1Char(DefaultStyles.getDefaultParagraphFontStyleId(documentModel));
        final int styleId = documentModel.getStyles().addStyle(heading1Char);

        final int linkedStyleId = getOrCreateStyleId("heading 1", documentModel);
        documentModel.getStyles().swapLinkedStyles(linkedStyleId, styleId);
        return styleId;
    }

    /**
     * The model's default paragraph style is taken as Normal. Only when the model reports -1 is a
     * Normal style created through getStyleIdForName. The assert runs only with assertions
     * enabled.
     */
    public static int getNormalStyleId(final DocumentModel documentModel)
    {
        int styleId = documentModel.getStyles().getDefaultParagraphStyleId();
        
        if (styleId == -1)
        	styleId = getStyleIdForName("Normal", documentModel);

        
        assert(styleId != -1);
        
        return styleId;
    }

    /**
     * Follows the same pattern for the default span style, creating Default Paragraph Font when
     * none is set. Heading 1 Char, Plain Text Char, Hyperlink and the two note reference styles
     * all use this id as their base.
     */
    public static int getDefaultParagraphFontStyleId(final DocumentModel documentModel)
    {
        int styleId = documentModel.getStyles().getDefaultSpanStyleId();
        
        if (styleId == -1)
        	styleId = getStyleIdForName("Default Paragraph Font", documentModel);

        assert(styleId != -1);
        
        return styleId;
    }

    /**
     * Plain Text is based on Normal. Like the heading pair, it is added before Plain Text Char is
     * looked up or created, and then the two are linked.
     */
    private static int createPlainTextStyle(final DocumentModel documentModel)
    {
    	final int baseId = getNormalStyleId(documentModel);

    	final PlainText plainText = new PlainText(baseId, documentModel);
        final int styleId = documentModel.getStyles().addStyle(plainText);

        final int linkedStyleId = getOrCreateStyleId("Plain Text Char", documentModel);
        assert(linkedStyleId != -1); 

        documentModel.getStyles().swapLinkedStyles(styleId, linkedStyleId);
        return styleId;
    }

    /**
     * The base is fetched first, so a model with no default span style gains Default Paragraph
     * Font before Plain Text Char itself is added.
     */
    private static int createPlainTextCharStyle(final DocumentModel documentModel)
    {
        final int defaultParagraphFontStyleId = getDefaultParagraphFontStyleId(documentModel);

        assert(defaultParagraphFontStyleId != -1);
        
        final PlainTextChar plainTextChar = new PlainTextChar(defaultParagraphFontStyleId, documentModel);
        final int styleId = documentModel.getStyles().addStyle(plainTextChar);

        final int linkedStyleId = getOrCreateStyleId("Plain Text", documentModel);
        assert(linkedStyleId != -1);
        
        documentModel.getStyles().swapLinkedStyles(linkedStyleId, styleId);
        return styleId;
    }

    private static int createHyperlinkStyle(final DocumentModel documentModel)
    {
        final int defaultParagraphFontStyleId = DefaultStyles.getDefaultParagraphFontStyleId(documentModel);

        assert (defaultParagraphFontStyleId != -1);
        
        return documentModel.getStyles().addStyle(new Hyperlink(defaultParagraphFontStyleId));
    }

	/**
	 * Built directly as a SpanStyle rather than a dedicated class. It is named, based on Default
	 * Paragraph Font, and given a single span property, REFERENCE_STYLE_FLAG set to 1, which
	 * replaces whatever span properties the new style started with.
	 */
	private static int createFootnoteReferenceStyle( final DocumentModel documentModel )
	{
		final int baseId = getDefaultParagraphFontStyleId(documentModel);
		assert (baseId != -1);
		
		SpanStyle footnoteReference = new SpanStyle();
		footnoteReference.setName("footnote reference");
		footnoteReference.setBaseId(baseId);
		
		final IntProperty referenceStyleFlag = IntProperty.create(1);
    	footnoteReference.setSpanProperties( new SingleElementProperties( SpanProperties.REFERENCE_STYLE_FLAG, referenceStyleFlag));
		
        return documentModel.getStyles().addStyle(footnoteReference);
	}

	/**
	 * Built the same way as the footnote reference style; only the name differs.
	 */
	private static int createEndnoteReferenceStyle( final DocumentModel documentModel )
	{
		final int baseId = getDefaultParagraphFontStyleId(documentModel);
		assert (baseId != -1);
		
		SpanStyle endnoteReference = new SpanStyle();
		endnoteReference.setName("endnote reference");
		endnoteReference.setBaseId(baseId);
    	
		final IntProperty referenceStyleFlag = IntProperty.create(1);
    	endnoteReference.setSpanProperties( new SingleElementProperties( SpanProperties.REFERENCE_STYLE_FLAG, referenceStyleFlag  ));
        return documentModel.getStyles().addStyle(endnoteReference);
	}    

}
