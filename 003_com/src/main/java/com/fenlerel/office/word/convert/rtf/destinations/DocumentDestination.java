/*
 * Main destination for the body of an RTF document. It maps control words to handlers that change
 * the reader's character, paragraph, section, list and table state, and maps group names to child
 * destinations for tables, style data, bookmarks and other groups. Plain text and the symbol words
 * reach the reader only while state.hasHexEscape is clear. Each nested group saves the reader's
 * state on entry and restores it on exit, so formatting set inside braces ends with them, and
 * closing this destination's own group ends the document.
 */
package com.fenlerel.office.word.convert.rtf.destinations;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.FontInfo;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.convert.rtf.UnsupportedRTFFormat;
import com.fenlerel.office.word.convert.rtf.ControlWordHandler;
import com.fenlerel.office.word.convert.rtf.charprops.SpanControlRegistry;
import com.fenlerel.office.word.convert.rtf.controls.formatting.FormattingControlRegistry;
import com.fenlerel.office.word.convert.rtf.controls.paragraph.ParagraphControlRegistry;
import com.fenlerel.office.word.convert.rtf.control.BooleanPropertyHandler;
import com.fenlerel.office.word.convert.rtf.control.ColumnWidthHandler;
import com.fenlerel.office.word.convert.rtf.control.FixedIntPropertyHandler;
import com.fenlerel.office.word.convert.rtf.control.ColumnSpacingHandler;
import com.fenlerel.office.word.convert.rtf.control.IntPropertyHandler;
import com.fenlerel.office.word.convert.rtf.control.ColumnNumberHandler;
import com.fenlerel.office.word.convert.rtf.tablecontrols.TableControlRegistry;
import com.fenlerel.office.word.convert.rtf.list.ListGroupHandler;
import com.fenlerel.office.word.convert.rtf.list.ListOverrideTableHandler;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.HighlightProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;

public class DocumentDestination extends RtfDestination {
    private RtfDocumentConverter reader;

    public DocumentDestination(RtfDocumentConverter reader) {
        this.reader = reader;

        // One shared instance serves all four code page words; it reads the word itself to choose
        // the decoder.
        CodePageControl codePageControl = new CodePageControl();
        this.handlers.put("ansi", codePageControl);
        this.handlers.put("mac", codePageControl);
        this.handlers.put("pc", codePageControl);
        this.handlers.put("pca", codePageControl);

        // deff records the default font number in the reader; a bare deff without a parameter is
        // ignored.
        this.handlers.put("deff", new DefaultFontControl());
        // ansicpg passes its number to the decoder state as the code page.
        this.handlers.put("ansicpg", new CharsetControl());

        // Registry calls and direct puts share one map, so a later put for the same word replaces
        // an earlier entry, and the order of these lines decides which handler wins.
        FormattingControlRegistry.registerBasicControls(this.handlers, this.reader);
        FormattingControlRegistry.registerValueControls(this.handlers, this.reader);
        FormattingControlRegistry.registerFlagControls(this.handlers, this.reader);
        FormattingControlRegistry.registerStateControls(this.handlers, this.reader, this.reader);

        this.handlers.put("plain", new PlainTextControl());
        this.handlers.put("cs", new CharStyleControl());
        SpanControlRegistry.registerControls(this.handlers, this.reader, this.reader);
        this.handlers.put("f", new FontFormatControl());
        this.handlers.put("highlight", new HighlightControl());

        this.handlers.put("par", new ParagraphEndControl());
        this.handlers.put("pard", new ParagraphDefaultsControl());
        this.handlers.put("s", new ParagraphStyleControl());
        ParagraphControlRegistry.registerFormatControls(this.handlers, this.reader, this.reader);
        ParagraphControlRegistry.registerLayoutControls(this.handlers, this.reader, this.reader);
        this.handlers.put("slmult", new MultiLineSpacingControl());
        this.handlers.put("sl", new LineSpacingRuleControl());

        this.handlers.put("ls", new ListOverrideControl());
        this.handlers.put("ilvl", new ListLevelControl());

        this.handlers.put("sectd", new SectionDefaultsControl());
        this.handlers.put("sect", new SectionBreakControl());
        this.handlers.put("paperw", new PageWidthControl());
        this.handlers.put("paperh", new PageHeightControl());
        this.handlers.put("margl", new PageLeftMarginControl());
        this.handlers.put("margr", new PageRightMarginControl());
        this.handlers.put("margt", new PageTopMarginControl());
        this.handlers.put("margb", new PageBottomMarginControl());
        this.handlers.put("gutter", new PageGutterControl());
        // The sxn words store their parameter under fixed section property ids through
        // IntPropertyHandler, unlike the page words above, which call dedicated reader setters.
        this.handlers.put("pgwsxn", new IntPropertyHandler(this.reader, 303));
        this.handlers.put("pghsxn", new IntPropertyHandler(this.reader, 302));
        this.handlers.put("marglsxn", new IntPropertyHandler(this.reader, 306));
        this.handlers.put("margrsxn", new IntPropertyHandler(this.reader, 307));
        this.handlers.put("margtsxn", new IntPropertyHandler(this.reader, 304));
        this.handlers.put("margbsxn", new IntPropertyHandler(this.reader, 305));
        this.handlers.put("guttersxn", new IntPropertyHandler(this.reader, 308));

        // cols, colsx and linebetcol store their parameter under fixed ids; colno, colw and colsr
        // go to handlers that take only the reader.
        this.handlers.put("cols", new IntPropertyHandler(this.reader, 312));
        this.handlers.put("colsx", new IntPropertyHandler(this.reader, 313));
        this.handlers.put("linebetcol", new BooleanPropertyHandler(this.reader, 314));
        this.handlers.put("colno", new ColumnNumberHandler(this.reader));
        this.handlers.put("colw", new ColumnWidthHandler(this.reader));
        this.handlers.put("colsr", new ColumnSpacingHandler(this.reader));

        // Each section break word is bound to its own constant, 0 to 4, passed to
        // FixedIntPropertyHandler.
        this.handlers.put("sbknone", new FixedIntPropertyHandler(this.reader, 2));
        this.handlers.put("sbkcol", new FixedIntPropertyHandler(this.reader, 1));
        this.handlers.put("sbkpage", new FixedIntPropertyHandler(this.reader, 0));
        this.handlers.put("sbkeven", new FixedIntPropertyHandler(this.reader, 3));
        this.handlers.put("sbkodd", new FixedIntPropertyHandler(this.reader, 4));

        // These three words insert a private-use character through reader.insertTab rather than
        // appendText; the symbol words below append ordinary Unicode text.
        this.handlers.put("line", new LiteralControl("\ue002"));
        this.handlers.put("page", new LiteralControl("\ue000"));
        this.handlers.put("column", new LiteralControl("\ue001"));
        this.handlers.put("emdash", new SymbolTextControl("\u2014"));
        this.handlers.put("endash", new SymbolTextControl("\u2013"));
        this.handlers.put("tab", new SymbolTextControl("\t"));
        this.handlers.put("emspace", new SymbolTextControl("\u2003"));
        this.handlers.put("enspace", new SymbolTextControl("\u2002"));
        this.handlers.put("qmspace", new SymbolTextControl("\u2005"));
        this.handlers.put("lquote", new SymbolTextControl("\u2018"));
        this.handlers.put("rquote", new SymbolTextControl("\u2019"));
        this.handlers.put("ldblquote", new SymbolTextControl("\u201c"));
        this.handlers.put("rdblquote", new SymbolTextControl("\u201d"));
        this.handlers.put("bullet", new SymbolTextControl("\u2022"));
        this.handlers.put("zwbo", new SymbolTextControl("\u200c"));
        this.handlers.put("zwnbo", new SymbolTextControl("\u200d"));
        this.handlers.put("zwj", new SymbolTextControl("\u200d"));
        this.handlers.put("zwnj", new SymbolTextControl("\u200c"));

        // ts is put after the table registry, so this entry wins over any ts the registry adds.
        TableControlRegistry.registerTableControls(this.handlers, reader, reader);

        this.handlers.put("ts", new TabStopControl());

        // Group names map to child destinations; each instance is created once here and reused
        // every time its group appears.
        this.children.put("nesttableprops", new NestedTablePropsDestination());
        this.children.put("nonesttables", new SkipDestination());
        this.children.put("fonttbl", new FontTableDestination(reader));
        this.children.put("colortbl", new ColorTableDestination(reader));
        this.children.put("stylesheet", new StyleSheetDestination(reader));
        this.children.put("info", new SkipDestination());
        this.children.put("pntxta", new SkipDestination());
        this.children.put("pict", new SkipDestination());
        this.children.put("shppict", new SkipDestination());
        this.children.put("pntext", new NumberingTextDestination(this.reader));
        this.children.put("header", new SkipDestination());
        this.children.put("headerl", new SkipDestination());
        this.children.put("headerr", new SkipDestination());
        this.children.put("headerf", new SkipDestination());
        this.children.put("footer", new SkipDestination());
        this.children.put("footerl", new SkipDestination());
        this.children.put("footerr", new SkipDestination());
        this.children.put("footerf", new SkipDestination());
        this.children.put("ftnsep", new SkipDestination());
        this.children.put("ftnsepc", new SkipDestination());
        this.children.put("aftnsep", new SkipDestination());
        this.children.put("aftnsepc", new SkipDestination());
        this.children.put("listtext", new SkipDestination());
        // listtable and listoverridetable are parsed by list handlers bound to the same reader.
        this.children.put("listtable", new ListGroupHandler(this.reader));
        this.children.put("listoverridetable", new ListOverrideTableHandler(this.reader));
        this.children.put("info", new InfoDestination(this.reader));
        this.children.put("footnote", new SkipDestination());
        this.children.put("upr", new UprDestination());
        this.children.put("ud", new UnicodeDestination());
        // Bookmark start and end groups collect their text and call startBookmark and endBookmark
        // on the reader when they close.
        this.children.put("bkmkstart", new TextStringDestination(this.reader));
        this.children.put("bkmkend", new TextDestination(this.reader));
    }

    /**
     * ilvl accepts only levels 0 to 8 and stores them as paragraph property 210; ilvl9, a negative
     * level or a missing parameter leaves the property unchanged.
     */
    class ListLevelControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            if (parameter != null && parameter >= 0 && parameter < 9) {
                reader.setParagraphProperty(210, IntProperty.valueOf(parameter.intValue()));
            }
        }
    }

    class ListOverrideControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            // ls0 stores -1 in property 209; any other number goes through getListIndex, and when
            // that returns -1 nothing is stored.
            if (parameter.longValue() == 0L) {
                reader.setParagraphProperty(209, IntProperty.valueOf(-1));
            } else {
                int lfoId = reader.getListIndex(parameter);
                if (lfoId != -1) {
                    reader.setParagraphProperty(209, IntProperty.valueOf(lfoId));
                }
            }
        }
    }

    /**
     * sl passes its value to reader.setIndentValue; a bare sl without a number is ignored.
     */
    class LineSpacingRuleControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            if (parameter != null) {
                reader.setIndentValue(Integer.valueOf(parameter.intValue()));
            }
        }
    }

    /**
     * slmult passes its value to reader.applyIndentMode, again only when a number is present.
     */
    class MultiLineSpacingControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            if (parameter != null) {
                reader.applyIndentMode(Integer.valueOf(parameter.intValue()));
            }
        }
    }


    /**
     * Appends a fixed string as document text, the same path plain text takes through onText.
     */
    class SymbolTextControl implements ControlWordHandler {
        String text;

        public SymbolTextControl(String text) {
            this.text = text;
        }

        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            // Skipped while state.hasHexEscape is set, matching onText and onChar, so these words
            // add nothing in that state.
            if (!state.hasHexEscape) {
                reader.appendText(this.text);
            }
        }
    }

    /**
     * Like SymbolTextControl, but the fixed string goes through reader.insertTab.
     */
    class LiteralControl implements ControlWordHandler {
        String text;

        public LiteralControl(String text) {
            this.text = text;
        }

        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            if (!state.hasHexEscape) {
                reader.insertTab(this.text);
            }
        }
    }

    /**
     * highlight takes an index into the reader's color table and stores the matching color as the
     * HIGHLIGHT character property; if getColor gives null, the current highlight is left as it
     * is.
     */
    class HighlightControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            if (parameter != null) {
                ColorProperty highlightColor = reader.getColor(parameter.intValue());
                if (highlightColor != null) {
                    // HighlightProperty is built from the color's int value rather than from the
                    // ColorProperty object.
                    reader.setCharacterProperty(SpanProperties.HIGHLIGHT, HighlightProperty.fromColor(highlightColor.getColor()));
                }
            }
        }
    }

    /**
     * ts hands its number to reader.applyTableStyle when one is present.
     */
    class TabStopControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            if (parameter != null) {
                reader.applyTableStyle(parameter);
            }
        }
    }

    /**
     * s applies the paragraph style with the given number; the number goes unchanged to the
     * reader.
     */
    class ParagraphStyleControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            if (parameter != null) {
                reader.applyParagraphStyle(parameter);
            }
        }
    }

    /**
     * cs does the same for character styles.
     */
    class CharStyleControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            if (parameter != null) {
                reader.applyCharacterStyle(parameter);
            }
        }
    }

    /**
     * The page size, margin and gutter handlers forward the parameter unchanged, null included, to
     * the matching reader setter.
     */
    class PageGutterControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            reader.setGutter(parameter);
        }
    }

    class PageBottomMarginControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            reader.setMarginBottom(parameter);
        }
    }

    class PageTopMarginControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            reader.setMarginTop(parameter);
        }
    }

    class PageRightMarginControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            reader.setMarginRight(parameter);
        }
    }

    class PageLeftMarginControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            reader.setMarginLeft(parameter);
        }
    }

    class PageHeightControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            reader.setPageHeight(parameter);
        }
    }

    class PageWidthControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            reader.setPageWidth(parameter);
        }
    }

    /**
     * sect calls reader.endSection; its parameter is ignored.
     */
    class SectionBreakControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            reader.endSection();
        }
    }

    /**
     * sectd calls resetSectionDefaults and ignores any parameter.
     */
    class SectionDefaultsControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            reader.resetSectionDefaults();
        }
    }

    /**
     * pard calls reader.beginParagraph, ignoring any parameter.
     */
    class ParagraphDefaultsControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            reader.beginParagraph();
        }
    }

    /**
     * f selects the font by number and then switches the decoder to that font's charset decoder,
     * so bytes that follow are decoded for the new font; when getCurrentFont gives null the
     * decoder is left unchanged.
     */
    class FontFormatControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            if (parameter != null) {
                reader.setFont(parameter);
                FontInfo currentFont = reader.getCurrentFont();
                if (currentFont != null) {
                    state.setDecoder(currentFont.getCharsetDecoder());
                }
            }
        }
    }

    /**
     * plain calls reader.beginFont, ignoring any parameter.
     */
    class PlainTextControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            reader.beginFont();
        }
    }

    class DefaultFontControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            if (parameter != null) {
                reader.setCurrentFontId(parameter);
            }
        }
    }

    class CharsetControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            if (parameter != null) {
                state.applyCodePage(parameter);
            }
        }
    }

    /**
     * Only the four words registered above reach this handler: ansi keeps the current decoder, mac
     * and pc switch it, and pca, the only other one, falls to the last branch and raises
     * UnsupportedRTFFormat.
     */
    class CodePageControl implements ControlWordHandler {
        @Override
        public void handle(String value, Long parameter, DecoderState state)
                throws UnsupportedRTFFormat {
            if ("ansi".compareTo(value) == 0) {
            } else if ("mac".compareTo(value) == 0) {
                state.useMacDecoder();
            } else if ("pc".compareTo(value) == 0) {
                state.useIbm437Decoder();
            } else {
                throw new UnsupportedRTFFormat();
            }
        }
    }

    /**
     * par ends the current paragraph in the reader; both the parameter and the name are ignored.
     */
    class ParagraphEndControl implements ControlWordHandler {
        @Override
        public void handle(String controlName, Long value, DecoderState state) {
            reader.endParagraph();
        }
    }

    @Override
    public void onChar(char value, DecoderState state)
    {
        super.onChar(value, state);

        // A '-' character, unless state.hasHexEscape is set, inserts a private-use marker through
        // insertTab; other characters add nothing here.
        if ((!state.hasHexEscape) && ('-' == value)) {
            reader.insertTab("\ue00b");
        }
    }

    @Override
    public void onText(CharSequence value, DecoderState state) {
        // Text reaches the reader only when state.hasHexEscape is clear; otherwise it is dropped.
        if (!state.hasHexEscape)
            this.reader.appendText(value);
    }

    @Override
    public void enterGroup() {
        super.enterGroup();
        // Each group entry saves the reader's formatting state; it must be paired with exitGroup,
        // which restores it, or later groups restore the wrong state.
        this.reader.saveState();
    }

    @Override
    public void exitGroup() {
        super.exitGroup();
        // Restores the state saved when this group was entered, so formatting changed inside the
        // braces does not leak out.
        this.reader.restoreState();
    }

    @Override
    public void endGroup() {
        // This destination's own group closing means the body is done, so the reader finishes the
        // document.
        this.reader.endDocument();
    }
}
