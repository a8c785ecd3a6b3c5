package org.apache.poi.hslf.b;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.b.a.g;
import org.apache.poi.hslf.c.c;
import org.apache.poi.hslf.record.MetaCharacterAtom;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.StyleTextPropAtom;
import org.apache.poi.hslf.record.TextBytesAtom;
import org.apache.poi.hslf.record.TextCharsAtom;
import org.apache.poi.hslf.record.TextHeaderAtom;
import org.apache.poi.hslf.record.TxInteractiveInfoAtom;
import org.apache.poi.hslf.record.ao;

/**
 * The text of a shape: the records that hold it (its type, its characters, its styles and any
 * fields and hyperlinks) and the runs that split it by style. Paragraphs end with a carriage
 * return.
 */
public class ar {

    private List<Record> eji;
    private TextHeaderAtom ejj;
    private TextCharsAtom ejk;
    private TextBytesAtom ejl;
    private StyleTextPropAtom ejm;
    private c[] ejn;
    private af ejo;
    private at ejq;

    /**
     * The text held by these records.
     */
    public ar(Record[] records) {
        this.eji = new ArrayList<>();
        for (Record record : records) {
            this.eji.add(record);
            if (record instanceof TextHeaderAtom) {
                this.ejj = (TextHeaderAtom) record;
            } else if (record instanceof TextCharsAtom) {
                this.ejk = (TextCharsAtom) record;
            } else if (record instanceof TextBytesAtom) {
                this.ejl = (TextBytesAtom) record;
            } else if (record instanceof StyleTextPropAtom) {
                this.ejm = (StyleTextPropAtom) record;
            }
        }
        if (this.ejj == null) {
            this.ejj = new TextHeaderAtom();
            this.eji.add(0, this.ejj);
        }
        if (this.ejk == null && this.ejl == null) {
            this.ejk = new TextCharsAtom();
            this.eji.add(this.eji.indexOf(this.ejj) + 1, this.ejk);
        }
        if (this.ejm == null) {
            this.ejm = new StyleTextPropAtom(getRawText().length() + 1);
            this.eji.add(this.eji.indexOf(this.ejk != null ? (Record) this.ejk : this.ejl) + 1, this.ejm);
        }
        this.ejm.AN(getRawText().length() + 1);
        aLc();
    }

    /**
     * An empty text of type body.
     */
    public ar() {
        this(new Record[0]);
    }

    public Record[] aKP() {
        return this.eji.toArray(new Record[this.eji.size()]);
    }

    /**
     * The shape that keeps the text; it writes the records back after every change.
     */
    void e(at owner) {
        this.ejq = owner;
    }

    private void aLe() {
        if (this.ejq != null) {
            this.ejq.aLf();
        }
    }

    public af aKV() {
        return this.ejo;
    }

    public void g(af sheet) {
        this.ejo = sheet;
    }

    /**
     * The text type: 0 title, 1 body, 2 notes, 4 other, 5 center body, 6 center title, 7 half body,
     * 8 quarter body.
     */
    public int aKS() {
        return this.ejj.getTextType();
    }

    public void zd(int type) {
        this.ejj.setTextType(type);
        aLe();
    }

    /**
     * The raw text, paragraphs ending with a carriage return.
     */
    public String getRawText() {
        return this.ejk != null ? this.ejk.getText() : this.ejl.getText();
    }

    private void lS(String text) {
        boolean oneByte = true;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xFF) {
                oneByte = false;
                break;
            }
        }
        if (oneByte && this.ejl != null) {
            this.ejl.setText(text);
        } else if (this.ejk != null) {
            this.ejk.setText(text);
        } else {
            // characters beyond one byte need the UTF-16 record
            this.ejk = new TextCharsAtom();
            this.ejk.setText(text);
            this.eji.set(this.eji.indexOf(this.ejl), this.ejk);
            this.ejl = null;
        }
    }

    public String getText() {
        return getRawText();
    }

    /**
     * Replaces the whole text by one run with the style of the first run.
     */
    public void setText(String text) {
        lS(text);
        List<g> paragraphs = this.ejm.getParagraphStyles();
        List<g> characters = this.ejm.getCharacterStyles();
        g paragraph = paragraphs.isEmpty() ? new g(0, (short) 0) : paragraphs.get(0).bqg();
        g character = characters.isEmpty() ? new g(0) : characters.get(0).bqg();
        paragraph.Ew(text.length() + 1);
        character.Ew(text.length() + 1);
        List<g> newParagraphs = new ArrayList<>();
        newParagraphs.add(paragraph);
        List<g> newCharacters = new ArrayList<>();
        newCharacters.add(character);
        this.ejm.setParagraphStyles(newParagraphs);
        this.ejm.setCharacterStyles(newCharacters);
        aLc();
        aLe();
    }

    /**
     * Splits the text into runs at every change of paragraph or character style.
     */
    private void aLc() {
        List<g> paragraphs = this.ejm.getParagraphStyles();
        List<g> characters = this.ejm.getCharacterStyles();
        int length = getRawText().length();
        List<c> runs = new ArrayList<>();
        int pos = 0;
        int pIndex = 0;
        int cIndex = 0;
        int pEnd = paragraphs.isEmpty() ? Integer.MAX_VALUE : paragraphs.get(0).bqe();
        int cEnd = characters.isEmpty() ? Integer.MAX_VALUE : characters.get(0).bqe();
        while (pos < length) {
            int end = Math.min(Math.min(pEnd, cEnd), length);
            if (end <= pos) {
                end = length;
            }
            g paragraph = pIndex < paragraphs.size() ? paragraphs.get(pIndex) : null;
            g character = cIndex < characters.size() ? characters.get(cIndex) : null;
            boolean paragraphShared = paragraph != null && (pos > pEnd - paragraph.bqe() || end < pEnd);
            boolean characterShared = character != null && (pos > cEnd - character.bqe() || end < cEnd);
            runs.add(new c(this, pos, end - pos, paragraph, character, paragraphShared, characterShared));
            pos = end;
            if (pos >= pEnd && pIndex + 1 < paragraphs.size()) {
                pIndex++;
                pEnd += paragraphs.get(pIndex).bqe();
            }
            if (pos >= cEnd && cIndex + 1 < characters.size()) {
                cIndex++;
                cEnd += characters.get(cIndex).bqe();
            }
        }
        if (runs.isEmpty()) {
            g paragraph = paragraphs.isEmpty() ? null : paragraphs.get(0);
            g character = characters.isEmpty() ? null : characters.get(0);
            runs.add(new c(this, 0, 0, paragraph, character, false, false));
        }
        this.ejn = runs.toArray(new c[runs.size()]);
    }

    public c[] aKR() {
        return this.ejn;
    }

    /**
     * The run at index, or null past the last run.
     */
    public c ze(int index) {
        return index >= 0 && index < this.ejn.length ? this.ejn[index] : null;
    }

    /**
     * The index of the run holding character position, or -1 past the last run.
     */
    public int zf(int position) {
        for (int i = 0; i < this.ejn.length; i++) {
            if (position >= this.ejn[i].getStartIndex() && position < this.ejn[i].getEndIndex()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets the text of one run; the runs after it move and the styles it uses grow or shrink.
     */
    public void a(c run, String text) {
        String old = getRawText();
        int start = Math.min(run.getStartIndex(), old.length());
        int end = Math.min(run.getEndIndex(), old.length());
        lS(old.substring(0, start) + text + old.substring(end));
        int delta = text.length() - (end - start);
        run.setLength(text.length());
        boolean after = false;
        for (c other : this.ejn) {
            if (after) {
                other.AK(other.getStartIndex() + delta);
            }
            if (other == run) {
                after = true;
            }
        }
        aKN();
    }

    /**
     * Appends text as a new run with the style of the last run. A newline in the text ends a
     * paragraph; it is stored as the carriage return of the binary text. continuing is the
     * caller's note whether the run goes on in the text before it (the pptx loader passes it for
     * every run but the first of a paragraph that changes the style); a paragraph starts only
     * after a newline either way.
     */
    public c n(String text, boolean continuing) {
        String old = getRawText();
        String added = text.replace('\n', '\r');
        lS(old + added);
        c last = this.ejn[this.ejn.length - 1];
        g paragraph = last.aQU() == null ? new g(0, (short) 0)
                : old.endsWith("\r") ? last.aQU().bqg() : last.aQU();
        g character = last.aQX() == null ? new g(0) : last.aQX().bqg();
        c run = new c(this, old.length(), added.length(), paragraph, character, false, false);
        c[] runs = new c[this.ejn.length + 1];
        System.arraycopy(this.ejn, 0, runs, 0, this.ejn.length);
        runs[this.ejn.length] = run;
        this.ejn = runs;
        return run;
    }

    /**
     * Joins the count runs that follow index back into it.
     */
    public void eC(int index, int count) {
        if (index < 0 || index >= this.ejn.length || count <= 0) {
            return;
        }
        int last = Math.min(this.ejn.length - 1, index + count);
        c run = this.ejn[index];
        run.setLength(this.ejn[last].getEndIndex() - run.getStartIndex());
        run.AR(0);
        c[] runs = new c[this.ejn.length - (last - index)];
        System.arraycopy(this.ejn, 0, runs, 0, index + 1);
        System.arraycopy(this.ejn, last + 1, runs, index + 1, this.ejn.length - last - 1);
        this.ejn = runs;
        aKN();
    }

    /**
     * Writes the runs' styles back into the style record: consecutive runs sharing a style are
     * stored once, and the last style covers the final carriage return too.
     */
    public void aKN() {
        List<g> paragraphs = new ArrayList<>();
        List<g> characters = new ArrayList<>();
        g lastParagraph = null;
        g lastCharacter = null;
        for (c run : this.ejn) {
            g paragraph = run.aQU() == null ? new g(0, (short) 0) : run.aQU();
            g character = run.aQX() == null ? new g(0) : run.aQX();
            if (paragraph != lastParagraph) {
                paragraph.Ew(0);
                paragraphs.add(paragraph);
                lastParagraph = paragraph;
                run.a(paragraph, run.aQY());
            }
            if (character != lastCharacter) {
                character.Ew(0);
                characters.add(character);
                lastCharacter = character;
                run.b(character, run.aQZ());
            }
            paragraph.Ew(paragraph.bqe() + run.getLength());
            character.Ew(character.bqe() + run.getLength());
        }
        if (!paragraphs.isEmpty()) {
            g paragraph = paragraphs.get(paragraphs.size() - 1);
            paragraph.Ew(paragraph.bqe() + 1);
            g character = characters.get(characters.size() - 1);
            character.Ew(character.bqe() + 1);
        }
        this.ejm.setParagraphStyles(paragraphs);
        this.ejm.setCharacterStyles(characters);
        this.ejm.SM();
        aLe();
    }

    /**
     * Notes that a run's style changed.
     */
    public void aKY() {
        this.ejm.SM();
        aLe();
    }

    /**
     * The name of the font with this index in the document's font list.
     */
    public String zi(int index) {
        if (this.ejo == null || this.ejo.SE() == null || this.ejo.SE().aMm() == null) {
            return null;
        }
        return this.ejo.SE().aMm().zA(index);
    }

    private MetaCharacterAtom aLd() {
        for (Record record : this.eji) {
            if (record instanceof MetaCharacterAtom) {
                return (MetaCharacterAtom) record;
            }
        }
        return null;
    }

    /**
     * The position of the field (slide number or date) in the text, or -1.
     */
    public int aKW() {
        MetaCharacterAtom field = aLd();
        return field == null ? -1 : field.getPosition();
    }

    /**
     * The record type of the field, or -1.
     */
    public long aKX() {
        MetaCharacterAtom field = aLd();
        return field == null ? -1 : field.getRecordType();
    }

    /**
     * Puts a field of this record type at position.
     */
    public void g(short type, int position) {
        MetaCharacterAtom old = aLd();
        if (old != null) {
            this.eji.remove(old);
        }
        this.eji.add(new MetaCharacterAtom(type & 0xFFFF, position));
        aLe();
    }

    /**
     * The hyperlinks on parts of the text.
     */
    public org.apache.poi.hslf.b.g[] aKT() {
        List<org.apache.poi.hslf.b.g> links = new ArrayList<>();
        for (int i = 0; i + 1 < this.eji.size(); i++) {
            if (this.eji.get(i) instanceof ao && this.eji.get(i + 1) instanceof TxInteractiveInfoAtom) {
                ao info = (ao) this.eji.get(i);
                TxInteractiveInfoAtom range = (TxInteractiveInfoAtom) this.eji.get(i + 1);
                org.apache.poi.hslf.b.g link = new org.apache.poi.hslf.b.g();
                link.setId(info.aMN().aMO());
                link.setType(info.aMN().aMR());
                link.ad(range.getStartIndex(), range.getEndIndex());
                links.add(link);
            }
        }
        return links.isEmpty() ? null : links.toArray(new org.apache.poi.hslf.b.g[links.size()]);
    }

    /**
     * Adds a hyperlink on the characters start to end.
     */
    public void a(org.apache.poi.hslf.b.g link, int start, int end) {
        ao info = new ao();
        info.aMN().zG(link.getId());
        info.aMN().E((byte) link.getType());
        info.aMN().C((byte) (link.getType() == 8 || link.getType() == 7 ? 4 : 3));
        TxInteractiveInfoAtom range = new TxInteractiveInfoAtom();
        range.setStartIndex(start);
        range.setEndIndex(end);
        this.eji.add(info);
        this.eji.add(range);
        aLe();
    }

    /**
     * Stores a record with the text, replacing one of the same type.
     */
    public void d(Record record) {
        for (int i = 0; i < this.eji.size(); i++) {
            if (this.eji.get(i).getRecordType() == record.getRecordType()) {
                this.eji.set(i, record);
                return;
            }
        }
        this.eji.add(record);
    }

    public Record zj(long type) {
        for (Record record : this.eji) {
            if (record.getRecordType() == type) {
                return record;
            }
        }
        return null;
    }
}
