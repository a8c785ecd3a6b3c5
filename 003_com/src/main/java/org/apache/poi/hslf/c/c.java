package org.apache.poi.hslf.c;

import com.fenlerel.drawing.ArgbColor;

import org.apache.poi.hslf.b.a.b;
import org.apache.poi.hslf.b.a.f;
import org.apache.poi.hslf.b.a.g;
import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.b.ar;
import org.apache.poi.hslf.b.p;
import org.apache.poi.hslf.record.ah;

/**
 * A run of a text with one paragraph style and one character style. A property the run does not
 * set comes from the master's style for the text type and indent level; flags then read as
 * tri-state, unset when no style has them.
 */
public class c {

    private final ar erh;
    private int eri;
    private int erj;
    private g erk;
    private g erl;
    private boolean erm;
    private boolean ern;
    private ah ero;
    private int erp;

    public c(ar parent, int start, int length) {
        this(parent, start, length, null, null, false, false);
    }

    public c(ar parent, int start, int length, g paragraphStyle, g characterStyle, boolean paragraphShared,
            boolean characterShared) {
        this.erh = parent;
        this.eri = start;
        this.erj = length;
        this.erk = paragraphStyle;
        this.erl = characterStyle;
        this.erm = paragraphShared;
        this.ern = characterShared;
    }

    public ar aQV() {
        return this.erh;
    }

    public int getStartIndex() {
        return this.eri;
    }

    public void AK(int start) {
        this.eri = start;
    }

    public int getLength() {
        return this.erj;
    }

    public void setLength(int length) {
        this.erj = length;
    }

    public int getEndIndex() {
        return this.eri + this.erj;
    }

    public String aKQ() {
        if (this.erh == null) {
            return "";
        }
        String text = this.erh.getRawText();
        int start = Math.min(this.eri, text.length());
        return text.substring(start, Math.min(text.length(), start + this.erj));
    }

    public void setText(String text) {
        if (this.erh != null) {
            this.erh.a(this, text);
        }
    }

    /**
     * The text type of the parent text.
     */
    public int aKS() {
        return this.erh == null ? 4 : this.erh.aKS();
    }

    /**
     * The hyperlinks of the parent text.
     */
    public org.apache.poi.hslf.b.g[] aKT() {
        return this.erh == null ? null : this.erh.aKT();
    }

    /**
     * How many runs were split off this one by a formatting change.
     */
    public int aQt() {
        return this.erp;
    }

    public void AR(int splits) {
        this.erp = splits;
    }

    public g aQU() {
        return this.erk;
    }

    public g aQX() {
        return this.erl;
    }

    public boolean aQY() {
        return this.erm;
    }

    public boolean aQZ() {
        return this.ern;
    }

    public void a(g paragraphStyle, boolean shared) {
        this.erk = paragraphStyle;
        this.erm = shared;
    }

    public void b(g characterStyle, boolean shared) {
        this.erl = characterStyle;
        this.ern = shared;
    }

    private p aRa() {
        if (this.erh == null) {
            return null;
        }
        af sheet = this.erh.aKV();
        if (sheet instanceof p) {
            return (p) sheet;
        }
        return sheet == null ? null : sheet.aIO();
    }

    /**
     * The property by name: the run's own, else the master's for this text type and level.
     */
    private f a(boolean isCharacter, String name) {
        g style = isCharacter ? this.erl : this.erk;
        f prop = style == null ? null : style.lR(name);
        if (prop == null) {
            p master = aRa();
            if (master != null) {
                prop = master.c(aKS(), aQD(), name, isCharacter);
            }
        }
        return prop;
    }

    private int b(boolean isCharacter, String name) {
        f prop = a(isCharacter, name);
        return prop == null ? -1 : prop.getValue();
    }

    private org.apache.poi.hslf.d.b a(boolean isCharacter, int bit) {
        f prop = a(isCharacter, isCharacter ? "char_flags" : "paragraph_flags");
        if (prop instanceof b) {
            return org.apache.poi.hslf.d.b.fy(((b) prop).Ev(bit));
        }
        return org.apache.poi.hslf.d.b.UNSET;
    }

    private g aRb() {
        if (this.erl == null) {
            this.erl = new g(this.erj);
        }
        return this.erl;
    }

    private g aRc() {
        if (this.erk == null) {
            this.erk = new g(this.erj, (short) 0);
        }
        return this.erk;
    }

    /**
     * Sets flag bit of the character flags (isCharacter) or paragraph flags.
     */
    public void c(boolean isCharacter, int bit, boolean value) {
        g style = isCharacter ? aRb() : aRc();
        f prop = style.qH(isCharacter ? "char_flags" : "paragraph_flags");
        ((b) prop).k(value, bit);
        aRd();
    }

    private void a(boolean isCharacter, String name, int value) {
        g style = isCharacter ? aRb() : aRc();
        style.qH(name).setValue(value);
        aRd();
    }

    /**
     * Marks the text's styles as changed.
     */
    private void aRd() {
        if (this.erh != null) {
            this.erh.aKY();
        }
    }

    private ArgbColor ex(int value, int defaultRgb) {
        if (value == -1) {
            return new ArgbColor((defaultRgb >> 16) & 0xFF, (defaultRgb >> 8) & 0xFF, defaultRgb & 0xFF);
        }
        int bgr = value;
        // values from 0x08000000 on name a color of the sheet's scheme
        if (value >= 0x08000000) {
            int index = value % 0x08000000;
            af sheet = this.erh == null ? null : this.erh.aKV();
            org.apache.poi.hslf.record.g scheme = sheet == null ? null : sheet.aIQ();
            bgr = scheme != null && index >= 0 && index <= 7 ? scheme.getColor(index) : 0;
        }
        int red = bgr & 0xFF;
        int green = (bgr >> 8) & 0xFF;
        int blue = (bgr >> 16) & 0xFF;
        return new ArgbColor(red, green, blue);
    }

    private static int bgr(ArgbColor color) {
        // an explicit RGB color is marked by 0xFE in the top byte
        return 0xFE000000 | (color.getBlue() << 16) | (color.getGreen() << 8) | color.getRed();
    }

    public org.apache.poi.hslf.d.b aQu() {
        return a(true, 0);
    }

    public void fq(boolean bold) {
        c(true, 0, bold);
    }

    public org.apache.poi.hslf.d.b aQv() {
        return a(true, 1);
    }

    public void fr(boolean italic) {
        c(true, 1, italic);
    }

    public org.apache.poi.hslf.d.b aQw() {
        return a(true, 2);
    }

    public void fs(boolean underline) {
        c(true, 2, underline);
    }

    public org.apache.poi.hslf.d.b aQx() {
        return a(true, 8);
    }

    public void ft(boolean strikethrough) {
        c(true, 8, strikethrough);
    }

    /**
     * The superscript (positive) or subscript (negative) offset in percent, or null.
     */
    public f aQy() {
        return a(true, "superscript");
    }

    public void AL(int offset) {
        a(true, "superscript", offset);
    }

    /**
     * The font size in points, or null.
     */
    public f aQz() {
        return a(true, "font.size");
    }

    public void AM(int points) {
        a(true, "font.size", points);
    }

    /**
     * The font index property, or null.
     */
    public f aQA() {
        return a(true, "font.index");
    }

    /**
     * The east Asian font index property, or null.
     */
    public f aQB() {
        return a(true, "asian.font.index");
    }

    public int aQP() {
        return b(true, "font.index");
    }

    public void zB(int fontIndex) {
        a(true, "font.index", fontIndex);
    }

    public String oQ() {
        int index = aQP();
        return index == -1 || this.erh == null ? null : this.erh.zi(index);
    }

    public ArgbColor aQC() {
        return ex(b(true, "font.color"), 0x000000);
    }

    public void j(ArgbColor color) {
        a(true, "font.color", bgr(color));
    }

    public org.apache.poi.hslf.d.b aQE() {
        return a(false, 0);
    }

    public void fu(boolean bullet) {
        c(false, 0, bullet);
    }

    public org.apache.poi.hslf.d.b aQN() {
        return a(false, 1);
    }

    public void fw(boolean hardFont) {
        c(false, 1, hardFont);
    }

    public org.apache.poi.hslf.d.b aQL() {
        return a(false, 2);
    }

    public void fx(boolean hardColor) {
        c(false, 2, hardColor);
    }

    public org.apache.poi.hslf.d.b aQM() {
        return a(false, 3);
    }

    public void fv(boolean hardSize) {
        c(false, 3, hardSize);
    }

    public char aQG() {
        int value = b(false, "bullet.char");
        return value == -1 ? '\u2022' : (char) value;
    }

    public void R(char bullet) {
        a(false, "bullet.char", bullet);
    }

    /**
     * True when the bullet is a picture.
     */
    public boolean aQF() {
        return this.ero != null && this.ero.aMF() >= 0;
    }

    public ah aQW() {
        return this.ero;
    }

    public void a(ah bullet) {
        this.ero = bullet;
    }

    /**
     * The bullet size in percent of the text size.
     */
    public int aQK() {
        int value = b(false, "bullet.size");
        return value == -1 ? 100 : value;
    }

    public void AO(int percent) {
        a(false, "bullet.size", percent);
    }

    public ArgbColor aQO() {
        return ex(b(false, "bullet.color"), 0x000000);
    }

    public void k(ArgbColor color) {
        a(false, "bullet.color", bgr(color));
    }

    public String aQQ() {
        int index = b(false, "bullet.font");
        return index == -1 || this.erh == null ? null : this.erh.zi(index);
    }

    public void AP(int fontIndex) {
        a(false, "bullet.font", fontIndex);
    }

    /**
     * The first-line position of the paragraph (where the bullet goes), in points.
     */
    public int ayF() {
        int value = b(false, "bullet.offset");
        return value == -1 ? 0 : value * 72 / 576;
    }

    /**
     * The position of the text after the bullet, in points.
     */
    public int aQH() {
        int value = b(false, "text.offset");
        return value == -1 ? 0 : value * 72 / 576;
    }

    /**
     * The first-line position in master units.
     */
    public int aQI() {
        return b(false, "bullet.offset");
    }

    /**
     * The text position in master units.
     */
    public int aQJ() {
        return b(false, "text.offset");
    }

    public void AN(int offset) {
        a(false, "bullet.offset", offset);
    }

    public void AQ(int offset) {
        a(false, "text.offset", offset);
    }

    /**
     * The alignment: 0 left, 1 center, 2 right, 3 justify.
     */
    public int ahF() {
        int value = b(false, "alignment");
        return value == -1 ? 0 : value;
    }

    public void oS(int alignment) {
        a(false, "alignment", alignment);
    }

    /**
     * The line spacing: positive values in percent of a line, negative values in master units.
     */
    public int SM() {
        int value = b(false, "linespacing");
        return value == -1 ? 0 : value;
    }

    public void R(int spacing, boolean ignored) {
        a(false, "linespacing", spacing);
    }

    public int aQR() {
        int value = b(false, "spacebefore");
        return value == -1 ? 0 : value;
    }

    public void S(int spacing, boolean ignored) {
        a(false, "spacebefore", spacing);
    }

    public int aQS() {
        int value = b(false, "spaceafter");
        return value == -1 ? 0 : value;
    }

    public void T(int spacing, boolean ignored) {
        a(false, "spaceafter", spacing);
    }

    /**
     * The default tab distance in master units.
     */
    public int aQT() {
        int value = b(false, "defaultTabSize");
        return value == -1 ? 576 : value;
    }

    public int aQD() {
        return this.erk == null ? 0 : Math.max(0, this.erk.bqf());
    }

    public void P(int level, boolean ignored) {
        aRc().ag((short) level);
        aRd();
    }
}
