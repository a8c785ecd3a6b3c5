/*
 * Represents one picture-store entry: fixed metadata, an optional name, and either an embedded
 * blip record or an offset into a separate data stream where the blip lives. Entries come from
 * reading, which keeps the shared data stream for later lookups, or from wrapping a blip record
 * built elsewhere. getInputStream returns picture bytes from the embedded blip or by seeking the
 * data stream to the offset. When saving, write with two streams first places the blip data in the
 * output data stream and updates offset and size, then writes the entry itself to the document
 * stream.
 */
package com.fenlerel.office.word.convert.doc.escher.officeart;

import com.fenlerel.office.word.convert.doc.IOLEDataStream;
import com.fenlerel.office.word.convert.doc.escher.EscherBlipRecord;
import com.fenlerel.office.word.convert.doc.escher.EscherBlipFactory;
import com.fenlerel.office.word.convert.doc.escher.EscherBlip;
import com.fenlerel.office.word.convert.doc.escher.EscherHeader;
import com.fenlerel.office.word.convert.doc.escher.EscherRecord;
import com.fenlerel.office.word.convert.doc.DocumentStream;
import com.fenlerel.olewriter.OLEOutputStream2;

import java.io.IOException;
import java.io.InputStream;

public class OfficeArtFBSE 
    extends EscherRecord 
    implements EscherBlip 
{

    public static final short RECORD_ID = (short) 0xF007;
    
    protected byte _btWin32;
    protected byte _btMacOS;
    protected byte _rgbUid[] = new byte[16];
    protected short _tag;
    protected int _size;
    protected int _cRef;
    protected int _foDelay;
    protected byte _unused1;
    protected short _cbName;
    protected byte _unused2;
    protected byte _unused3;
    protected String _nameData;
    protected EscherBlipRecord _embeddedBlip;

    protected int blipFileDataSize;
    protected transient DocumentStream dataStream;
    /**
     * Set only by the blip-record constructor; when present, the two-stream write appends it to
     * the data output.
     */
    protected transient EscherBlipRecord blipRecord;
    
    /**
     * The header version is the blip type and is also copied into both platform type bytes. _size
     * and _foDelay stay 0 until the two-stream write fills them. The header size comes out as 36
     * because there is no name and no embedded blip.
     */
    public OfficeArtFBSE(EscherBlipRecord blipRecord, short version) {
        super(new EscherHeader((byte)2, (short) 0, RECORD_ID, 0));
        _header.setVersion(version);

        this.blipRecord = blipRecord;
        this._btWin32 = (byte) _header.getVersion();
        this._btMacOS = (byte) _header.getVersion();
        this._rgbUid = this.blipRecord.getUid();
        this._tag = (short) 0xFF;
        this._cbName = 0;
        this._cRef = 1;
        this._unused1 = 0;
        this._unused2 = 0;
        this._unused3 = 0;
        this._nameData = null;
        this._embeddedBlip = null;
        this.dataStream = null;

        _header.setSize(getDataSize());
    }
    
    public OfficeArtFBSE(EscherHeader header, DocumentStream dataStream) {
        super(header);
        assert(dataStream != null);
        this.dataStream = dataStream;
    }

    @Override
    public int getDataSize() {
        // 36 bytes of fixed fields (1+1+16+2+4+4+4+1+1+1+1), then two bytes per name unit, then
        // the embedded blip with its header. Example: _cbName 5 and no embedded blip gives 46.
        int result = 36 + (_cbName * 2);
        if (_embeddedBlip != null) {
            result += _embeddedBlip.getTotalSize();
        }
        return result;
    }
        
    @Override
    public void read(DocumentStream stream) {
        _btWin32 = stream.readByte();
        _btMacOS = stream.readByte();
        stream.read(_rgbUid);
        _tag = stream.getShort();
        _size = stream.getInt();
        _cRef = stream.getInt();
        _foDelay = stream.getInt();
        _unused1 = stream.readByte();
        
        // _cbName is a single byte in the stream though held as a short, and write emits it back
        // as one byte.
        _cbName = (short) stream.readByte();
        _unused2 = stream.readByte();
        _unused3 = stream.readByte();

        // The name is read with one unit fewer than _cbName, and then a single byte is consumed
        // after it.
        if (_cbName != 0) {
            _nameData = stream.readCharString(_cbName - 1);
            stream.readByte(); //skip trailing 0
        }
        if (!stream.readBoolean()) { //if embedded is empty then we have just FBSE data
            _embeddedBlip = EscherBlipFactory.createRecord(new EscherHeader(stream));
            _embeddedBlip.read(stream);
        }
    }

    @Override
    public void write(OLEOutputStream2 os) {
        // Field order mirrors read. The two-stream write must update _foDelay and _size before
        // this runs, so the values written point at the rewritten data.
        os.writeByte(_btWin32);
        os.writeByte(_btMacOS);
        os.write(_rgbUid);
        os.writeShort(_tag);
        os.writeInt(_size);
        os.writeInt(_cRef);
        os.writeInt(_foDelay);
        os.writeByte(_unused1);
        
        os.writeShortAsByte(_cbName);
        os.writeByte(_unused2);
        os.writeByte(_unused3);

        if (_nameData != null) {
            os.writeString(_nameData);
        }
        // The embedded blip's header is written before its body, matching read, which takes the
        // header first.
        if (_embeddedBlip != null) {
            _embeddedBlip.writeHeader(os);
            _embeddedBlip.write(os);
        }
    }
    
    @Override
    public String toString(String padding) {
        String newLine = System.getProperty("line.separator");
        String result = super.toString(padding);
        String newPadding = padding + " ";
        // Only some fields are dumped; the uid, tag, reference count and name length are left out.
        result += 
            newPadding + "_btWin32 = " + _btWin32 + newLine + 
            newPadding + "_btMacOS = " + _btMacOS + newLine + 
            newPadding + "_size = " + _size + newLine +
            newPadding + "_foDelay = " + _foDelay + newLine;
        if (_nameData != null) {
            result += newPadding + "_nameData = " + _nameData + newLine;
        }
        if (_embeddedBlip != null) {
            result +=
                newPadding + "_embeddedBlip : " + newLine;
            result += _embeddedBlip.toString(newPadding);
        }
        return result;
    }
    
    /**
     * An embedded blip is used first. Otherwise -1 in _foDelay means there is no offset to follow,
     * and null is returned.
     */
    @Override
    public InputStream getInputStream() {
        InputStream result = null;
        if (_embeddedBlip != null) {
            result = _embeddedBlip.getInputStream();
        } else
        if (_foDelay != -1) {
            assert(dataStream != null);
            if (dataStream != null) {
                // Locking on the data stream keeps the seek and the following reads together,
                // since the store hands this same stream to all its entries.
                synchronized(dataStream) {
                    try {
                        dataStream.seek(IOLEDataStream.SeekType.begin, _foDelay);
                        EscherHeader header = new EscherHeader(dataStream);
                        EscherBlipRecord blipRecord = EscherBlipFactory.createRecord(header);
                        // The limit confines reading to this blip record's body, and the finally
                        // puts the old limit back even when reading throws.
                        long oldLimit = dataStream.setLimit(dataStream.position() + header.getSize());
                        try {
                            blipRecord.read(dataStream);
                        } finally {
                            dataStream.setLimit(oldLimit);
                        }
                        result = blipRecord.getInputStream();
                    } catch (IOException ex) {
                        assert(false);
                    }
                }
            }
        }
        return result;
    }
    
    @Override
    public String getMimeType() {
        String result = null;
        // Header version values 2 to 7 map to MIME types; any other value yields null.
        switch (_header.getVersion()) { // version  = blip type !!!
            case 0x02: result = "image/x-emf"; break;
            case 0x03: result = "image/x-wmf"; break;
            case 0x04: result = "image/pict"; break;
            case 0x05: result = "image/jpeg"; break;
            case 0x06: result = "image/png"; break; 
            case 0x07: result = "image/dib"; break; 
        }
        return result;
    }
    
    /**
     * Reverses getMimeType for its six types. GIF also maps to 6, so it reads back as "image/png",
     * and unknown types give 0. A null argument throws NullPointerException because equals is
     * called on it.
     */
    public static int mimeTypeToBlipType(String mimeType) {
        int result;
        if (mimeType.equals("image/x-emf")) {
            result = 2;
        } else
        if (mimeType.equals("image/x-wmf")) {
            result = 3;
        } else
        if (mimeType.equals("image/pict")) {
            result = 4;
        } else
        if (mimeType.equals("image/jpeg")) {
            result = 5;
        } else
        if (mimeType.equals("image/png")) {
            result = 6;
        } else
        if (mimeType.equals("image/dib")) {
            result = 7;
        } else
        if (mimeType.equals("image/gif")) {
            result = 6; // same blip type as PNG
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Handles three cases. A blip record set by the constructor is appended to the data output,
     * and both offset and size are updated. With no embedded blip and a known offset, _size bytes
     * are copied from the source data stream to the end of the output. Otherwise the offset is
     * kept. In each case the entry is then written to docOS.
     */
    public void write(OLEOutputStream2 docOS, OLEOutputStream2 dataOS) {
        if (blipRecord != null) {
            // save blip record from outside into the data stream
            
            // remember where record starts, write record without fbse data
            int oldOffset;
            // Seeking to the end before taking the position makes the new offset the start of this
            // record, after whatever other entries already wrote.
            dataOS.seek(OLEOutputStream2.SeekType.end, 0);
            oldOffset = (int) dataOS.position();
            
            blipRecord.writeHeader(dataOS);
            blipRecord.write(dataOS);
            
            // override values that were read, to point at the newly written record
            this._foDelay = oldOffset;
            // The size covers both the header and the body just written.
            this._size = blipRecord.getTotalSize();
        } else if (_embeddedBlip == null && _foDelay != -1) {
            // copy blip data from the source data stream into the new one
            
            int oldOffset;
            dataOS.seek(OLEOutputStream2.SeekType.end, 0);
            oldOffset = (int) dataOS.position();
            
            writeBlipData(dataOS);
            
            // override the offset that was read, to point at the copied data
            this._foDelay = oldOffset;
        }
        
        // Must run last so the written entry carries the updated offset and size.
        write(docOS);
    }
    
    private void writeBlipData(OLEOutputStream2 dataOS) {
        // only writing of blip data
        assert(dataStream != null);
        dataStream.seek(IOLEDataStream.SeekType.begin, _foDelay);

        // Copies _size bytes starting at _foDelay in chunks of up to 0x2000 (8192) bytes. Example:
        // _size 20000 reads 8192, 8192, then 3616. A read that returns 0 ends the loop early.
        byte[] buffer = new byte[0x2000];
        int bufferSizeRemainingAll = _size;
        while (bufferSizeRemainingAll > 0) {
            int bufferSizeReadData = Math.min(bufferSizeRemainingAll, buffer.length);
            int bufferSizeReadActual = dataStream.readInto(buffer, bufferSizeReadData);
            if (bufferSizeReadActual == 0) {
                assert(false); // this should not happen...
                break;
            }
            bufferSizeRemainingAll -= bufferSizeReadActual;
            dataOS.write(buffer, 0, bufferSizeReadActual);
        }
    }

    private static final long serialVersionUID = 1765682298676274802L;

}
