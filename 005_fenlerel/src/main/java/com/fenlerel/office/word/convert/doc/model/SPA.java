/*
 * Holds a shape anchor: a shape id, an anchor rectangle, a 16-bit flag word and a text-box count.
 * It reads and writes them in the same 26-byte order. The flag word packs the placement fields,
 * which are read and changed through POI BitField masks, so each setter leaves the other bits
 * untouched. A second set of accessors under other names forwards to the first, so both views
 * always share the same fields.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.convert.doc.EOFStreamException;

import java.io.IOException;

import com.fenlerel.office.word.convert.doc.PoiDocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import org.apache.poi.util.BitField;
import org.apache.poi.util.BitFieldFactory;

import java.io.Serializable;

public class SPA implements Serializable
{
    private static final long serialVersionUID = 4268942844593010242L;
    
    /**
     * Layout of _options from bit 0 up: fHdr (1 bit), bx (2), by (2), wr (4), wrk (4), then rcaS,
     * fBelowText and fAnchorLock (1 each), filling all 16 bits.
     */
    private static BitField maskFHdr = BitFieldFactory.getInstance(0x1);
    private static BitField maskBx = BitFieldFactory.getInstance(0x3 << 1);
    private static BitField maskBy = BitFieldFactory.getInstance(0x3 << 3);
    private static BitField maskWr = BitFieldFactory.getInstance(0xf << 5);
    private static BitField maskWrk = BitFieldFactory.getInstance(0xf << 9);
    private static BitField maskRcaS = BitFieldFactory.getInstance(0x1 << 13);
    private static BitField maskFBelowText = BitFieldFactory.getInstance(0x1 << 14);
    private static BitField maskFAnchorLock = BitFieldFactory.getInstance(0x1 << 15);
    
    private int _spid;
    /**
     * The rectangle is kept as four edges; width and height are derived from them further down.
     */
    private int _xaLeft;
    private int _yaTop;
    private int _xaRight;
    private int _yaBottom;
    /**
     * Packed flag word, split up by the masks above.
     */
    private short _options;
    /**
     * Read and written, but no accessor exposes it.
     */
    private int _cTxbx;
    
    public SPA()
    {
        
    }
    
    public SPA(PoiDocumentStream word6file) throws EOFStreamException
    {
        // Reads follow the stream order exactly: five ints, the flag short, then _cTxbx, which
        // must match write.
        _spid = word6file.getInt();
        _xaLeft = word6file.getInt();
        _yaTop = word6file.getInt();
        _xaRight = word6file.getInt();
        _yaBottom = word6file.getInt();
        _options = word6file.getShort();
        _cTxbx = word6file.getInt();
    }
    
    /** Returns the size of the structure */
    public static int getSize()
    {
        // Five 4-byte ints, one 2-byte short and a final 4-byte int: 20 + 2 + 4.
        return 26;
    }

    public int getSpid()
    {
        return _spid;
    }

    public void setSpid(int newSpid)
    {
        _spid = newSpid;
    }

    public int getXaLeft()
    {
        return _xaLeft;
    }

    public void setXaLeft(int newXaLeft)
    {
        _xaLeft = newXaLeft;
    }

    public int getYaTop()
    {
        return _yaTop;
    }

    public void setYaTop(int newYaTop)
    {
        _yaTop = newYaTop;
    }

    public int getXaRight()
    {
        return _xaRight;
    }

    public void setXaRight(int newXaRight)
    {
        _xaRight = newXaRight;
    }

    public int getYaBottom()
    {
        return _yaBottom;
    }

    public void setYaBottom(int newYaBottom)
    {
        _yaBottom = newYaBottom;
    }

    public boolean isFHdr()
    {
        return maskFHdr.isSet(_options);
    }

    public short getBx()
    {
        // Masks bits 1-2 and shifts them down, so the result is 0..3.
        return maskBx.getShortValue(_options);
    }

    public void setBx(short newBx)
    {
        // Only bits 1-2 change; the value is shifted into place and masked, so setBx(2) on a zero
        // word gives 0x0004 and bits beyond the field are dropped (setBx(5) stores 1).
        _options = maskBx.setShortValue(_options, newBx);
    }

    public short getBy()
    {
        return maskBy.getShortValue(_options);
    }

    public void setBy(short newBy)
    {
        // Bits 3-4; setBy(1) on a zero word gives 0x0008.
        _options = maskBy.setShortValue(_options, newBy);
    }

    public short getWr()
    {
        return maskWr.getShortValue(_options);
    }

    public void setWr(short newWrap)
    {
        // The field starts at bit 5, so setWr(2) on a zero word sets 0x0040.
        _options = maskWr.setShortValue(_options, newWrap);
    }

    public short getWrk()
    {
        return maskWrk.getShortValue(_options);
    }

    public void setWrk(short newWrk)
    {
        // Bits 9-12; setWrk(1) on a zero word sets 0x0200.
        _options = maskWrk.setShortValue(_options, newWrk);
    }

    public boolean isRcaS()
    {
        return maskRcaS.isSet(_options);
    }

    public boolean isFBelowText()
    {
        return maskFBelowText.isSet(_options);
    }

    public void setFBelowText(boolean newFBelowText)
    {
        // setBoolean returns an int, which is narrowed back to the short.
        _options = (short) maskFBelowText.setBoolean(_options, newFBelowText);
    }

    public boolean isFAnchorLock()
    {
        return maskFAnchorLock.isSet(_options);
    }

    public void setFAnchorLock(boolean newFAnchorLock)
    {
        // Bit 15 is the short's sign bit, so setting it makes _options negative; the getters still
        // read it through the mask.
        _options = (short) maskFAnchorLock.setBoolean(_options, newFAnchorLock);
    }
    
    public int write(OLEOutputStream2 oleout) throws IOException
    {
        oleout.writeDword(_spid);
        oleout.writeDword(_xaLeft);
        oleout.writeDword(_yaTop);
        oleout.writeDword(_xaRight);
        oleout.writeDword(_yaBottom);
        // The flag word goes out as 2 bytes between the rectangle and _cTxbx, matching the read
        // order.
        oleout.writeWord(_options);
        oleout.writeDword(_cTxbx);
        
        // Must stay equal to getSize().
        return 26;
    }

    @Override
    public String toString()
    {
        // Uses the platform line separator; the rectangle shares one line and each flag gets its
        // own.
        String lineSeparator = System.getProperty("line.separator");
        String text = new String();
        text += "spid " + _spid + lineSeparator;
        text += " xaLeft:" + _xaLeft;
        text += " yaTop:" + _yaTop;
        text += " xaRight:" + _xaRight;
        text += " yaBottom:" + _yaBottom + lineSeparator;
        text += " fHdr:" + isFHdr() + lineSeparator;
        text += " bx:" + getBx() + lineSeparator;
        text += " by:" + getBy() + lineSeparator;
        text += " wr:" + getWr() + lineSeparator;
        text += " wrk:" + getWrk() + lineSeparator;
        text += " rcaS:" + isRcaS() + lineSeparator;
        text += " fBelowText:" + isFBelowText() + lineSeparator;
        text += " fAnchorLock:" + isFAnchorLock() + lineSeparator;
        return text;
    }

    // The names the shape converters use: the shape id, the anchor rectangle (twips), and the
    // placement fields. wrapMode/wrapDistance are the horizontal/vertical anchors (bx, by),
    // flags/lineJoin the wrap type (wr), rotation the wrap side (wrk), visible the behind-text
    // flag and stroked the anchor lock.

    public int getShapeId()
    {
        return getSpid();
    }

    public void setShapeId(Integer shapeId)
    {
        // Unboxes the argument, so a null id throws NullPointerException.
        setSpid(shapeId.intValue());
    }

    public int getLeft()
    {
        return getXaLeft();
    }

    public void setLeft(int left)
    {
        setXaLeft(left);
    }

    public int getTop()
    {
        return getYaTop();
    }

    public void setTop(int top)
    {
        setYaTop(top);
    }

    public int getRight()
    {
        return getXaRight();
    }

    public void setRight(int right)
    {
        setXaRight(right);
    }

    public int getBottom()
    {
        return getYaBottom();
    }

    public void setBottom(int bottom)
    {
        setYaBottom(bottom);
    }

    public int getWidth()
    {
        // Right edge minus left edge; xaLeft 360 and xaRight 1800 give 1440. Nothing checks the
        // order, so a reversed rectangle gives a negative width.
        return getXaRight() - getXaLeft();
    }

    public int getHeight()
    {
        // Bottom edge minus top edge, derived the same way as the width.
        return getYaBottom() - getYaTop();
    }

    public short getWrapMode()
    {
        return getBx();
    }

    public void setWrapMode(short bx)
    {
        setBx(bx);
    }

    public short getWrapDistance()
    {
        return getBy();
    }

    public void setWrapDistance(short by)
    {
        setBy(by);
    }

    public short getLineJoin()
    {
        return getWr();
    }

    public void setFlags(short wr)
    {
        setWr(wr);
    }

    public short getRotation()
    {
        return getWrk();
    }

    public void setRotation(short wrk)
    {
        setWrk(wrk);
    }

    public boolean isVisible()
    {
        return isFBelowText();
    }

    public void setVisible(boolean belowText)
    {
        setFBelowText(belowText);
    }

    public boolean isStroked()
    {
        return isFAnchorLock();
    }

    public void setStroked(boolean anchorLock)
    {
        setFAnchorLock(anchorLock);
    }
}
