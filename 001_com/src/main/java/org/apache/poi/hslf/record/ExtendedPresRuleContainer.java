package org.apache.poi.hslf.record;

import java.io.OutputStream;

/**
 * Extended Presentation Rule Container, which just passes its children through.
 */
public class ExtendedPresRuleContainer extends bj
{
		private byte[] header = new byte[8];
    protected ExtendedPresRuleContainer( byte[] source, int start, int len )
    {
        // Grab the header
        System.arraycopy(source,start,header,0,8);
        // And grab the contents
        fcB = bk.K(source, start+8, len-8);
    }


    /**
     * Fetch the RecordType for this Record
     * @return the RecordType for this Record
     */
    @Override
    public long bqu() { return bn.ExtendedPresRuleContainer.fcF; }

    @Override
    public void m(OutputStream out)
    {
        a(header[0],header[1],bqu(),fcB,out);
    }

    /**
     * Returns the size of this record
     *
     * @return the size of this record
     */
    @Override
    public int getSize(){
        return b(fcB);
    }
}
