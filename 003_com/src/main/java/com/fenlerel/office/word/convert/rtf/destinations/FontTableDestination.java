package com.fenlerel.office.word.convert.rtf.destinations;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.FontInfo;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.convert.rtf.ControlWordHandler;

/**
 * Reads the font table. f starts an entry, the family, charset and pitch controls fill its fields,
 * and text forms the font name. An entry is committed when the next f arrives or when the table
 * ends.
 */
public class FontTableDestination extends RtfDestination {
    private RtfDocumentConverter reader;
    private Long fontNumber;
    private StringBuilder fontName;
    private FontInfo fontEntry;

    public FontTableDestination(RtfDocumentConverter reader) {
        this.reader = reader;

        //определяем обработчики конкретных управляющих команд таблицы шрифтов
        FontFamilyControl familyControl = new FontFamilyControl();

        this.handlers.put("f", new FontStartControl());

        this.handlers.put("fnil", familyControl);
        this.handlers.put("froman", familyControl);
        this.handlers.put("fswiss", familyControl);
        this.handlers.put("fmodern", familyControl);
        this.handlers.put("fscript", familyControl);
        this.handlers.put("fdecor", familyControl);
        this.handlers.put("ftech", familyControl);
        this.handlers.put("fbidi", familyControl);

        this.handlers.put("fcharset", new FontCharsetControl());
        this.handlers.put("fprq", new FontPitchControl());
    }

    class FontPitchControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            //--if a font entry is open and a parameter is given, use it as the pitch

            if ((FontTableDestination.this.fontEntry != null) && (parameter != null))
                FontTableDestination.this.fontEntry.setFontCodePage(parameter.intValue());
        }
    }

    class FontCharsetControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            //--if a font entry is open and a parameter is given, use it as the character set

            if ((FontTableDestination.this.fontEntry != null) && (parameter != null))
                FontTableDestination.this.fontEntry.setFontCharset(parameter.intValue());
        }
    }

    /**
     * The control name itself becomes the family name, for example froman.
     */
    class FontFamilyControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            if (FontTableDestination.this.fontEntry != null)
                FontTableDestination.this.fontEntry.setFontFamilyName(control);
        }
    }


    /**
     * The pending entry must be committed before its fields are replaced, or it would be lost. A
     * bare f leaves fontNumber null, so that entry is never committed.
     */
    class FontStartControl implements ControlWordHandler {
        @Override
        public void handle(String control, Long parameter, DecoderState state) {
            //-- started a new font, so if there was a prior entry, write
            commitFont();
            //-- save the new font number
            FontTableDestination.this.fontNumber = parameter;
            //-- set appropriate values
            FontTableDestination.this.fontEntry = new FontInfo();
            FontTableDestination.this.fontName = new StringBuilder();
        }
    }

    /**
     * Adds the entry to the reader only when it has a number and a name that is not empty after
     * trimming. One trailing ';' is removed, so " Serif;" becomes "Serif".
     */
    private void commitFont() {
        if ((this.fontEntry != null) && (this.fontNumber != null)) {
            // выделяем имя набора шрифтов
            String fontsetName = this.fontName.toString().trim();

            if (fontsetName.length() > 0) {
                int l = fontsetName.length();

                if (fontsetName.charAt(l - 1) == ';') {
                    fontsetName = fontsetName.substring(0, l - 1);
                }

                this.fontEntry.setFontName(fontsetName);
                this.reader.addFont(this.fontEntry, this.fontNumber);
            }
        }
    }

    @Override
    public void onText(CharSequence value, DecoderState state) {
        //-- only append the text if we're not inside a subgroup

        if ((!state.hasHexEscape) && (this.depth <= 1) && (this.fontName != null))
            this.fontName.append(value);
    }

    /**
     * Commits the last entry, since no later f control arrives to commit it.
     */
    @Override
    public void endGroup() {
        commitFont();
    }
}
