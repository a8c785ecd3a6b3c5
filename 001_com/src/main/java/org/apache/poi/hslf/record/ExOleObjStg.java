package org.apache.poi.hslf.record;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.zip.InflaterInputStream;

import org.apache.poi.util.LittleEndian;

/**
 * This record stores the OLE object in compressed form
 */
public class ExOleObjStg extends bl implements be, bh
{
    /**
     * The ID of the OLE object in the PersistList.
     */
    private int persistId;

    /**
     * The index of this object.
     */
    protected int index;

        /** Header, as an array of 8 bytes */
        private byte[] header;

        /** Data, which this atom joyfully puts straight into... */
        private byte[] _data;

    /**
     * Create a new ExOleObjStg, with blank data
     */
    public ExOleObjStg()
    {
        header = new byte[8];
        _data = new byte[0];

        // Set our header
        LittleEndian.a(header,0,(short)0x10);
        LittleEndian.a(header,2,(short)(int)bqu());
        LittleEndian.E(header,4,_data.length);
    }

    /**
     * Create a ExOleObjStg from a pre-existing one
     */
    protected ExOleObjStg(byte[] source, int start, int len)
    {
        header = new byte[8];
        System.arraycopy(source, start, header, 0, 8);
        _data = new byte[len-8];
        System.arraycopy(source, start+8, _data, 0, len-8);
    }

    /**
     * Returns a stream that inflates the stored data, skipping its first 4 bytes.
     *
     * @return the inflating stream
     */
    public InputStream getData() {
        ByteArrayInputStream bais = new ByteArrayInputStream(_data,4,_data.length);
        InflaterInputStream iis = new InflaterInputStream(bais);
        return iis;
    }

    /**
     * Fetch the RecordType for this Record
     *
     * @return the RecordType for this Record
     */
    @Override
    public long bqu() { return bn.ExOleObjStg.fcF; }


    /**
     * Write the contents of the record back, so it can be written
     *  to disk
     */
    @Override
    public void m(OutputStream out) {
        try {
            out.write(header);
            out.write(_data);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public int getPersistId()
    {
        return persistId;
    }

    /**
     * Set the persist id
     * 
     * @param persistId the persist id
     */
    @Override
    public void EF(int persistId)
    {
        this.persistId = persistId;
    }

    /**
     * @return the index of this object
     */
    @Override
    public int brk()
    {
        return index;
    }

    /**
     * Set the index id
     *
     * @param externalId the index
     */
    @Override
    public void EG(int externalId)
    {
        this.index = externalId;
    }

    // Nothing to register
    @Override
    public void a(Hashtable containerRecords) {
    }

    /**
     * Returns the record size
     *
     * @return the record size
     */
    @Override
    public int getSize()
    {
        return header.length + _data.length;
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
