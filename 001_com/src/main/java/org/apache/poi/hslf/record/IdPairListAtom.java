/*
 * Record of a fixed type holding a list of id/flag pairs, with each id wrapped in two
 * StyleHolders. The constructor splits the body into 6-byte pairs and keeps any leftover bytes.
 * writeOut rebuilds the record from the copied header, the id and flag arrays, and those leftover
 * bytes.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.poi.hslf.model.props.StyleHolder;
import org.apache.poi.util.LittleEndian;

public class IdPairListAtom extends BinaryRecord
{
    private static long recordType = 4002;
    
    byte[] header;
    int[] ids;
    short[] flags;
    byte[] trailing;
    
    LinkedList<StyleHolder> primaryShapes;
    LinkedList<StyleHolder> secondaryShapes;
    
    @Override
    public ChildRecord asChildRecord()
    {
	return getSelf();
    }
    
    @Override
    public Object clone()
    {
	return getSelf();
    }
    
    public IdPairListAtom(byte[] source, int sourceIndex, int recordLength)
    {
	// Get the header
	header = new byte[8];
	System.arraycopy(source,sourceIndex,header,0,8);

	// Grab the list of ids
	int pairCount = (recordLength-8)/6;
	// Each pair is a 4-byte id followed by a 2-byte flag. For a recordLength of 28, the 20 body
	// bytes give 3 pairs (18 bytes) and 2 trailing bytes.
	ids = new int[pairCount];
	flags = new short[pairCount];
	int startAt = sourceIndex + 8;
	int pos = startAt;

	this.primaryShapes = new LinkedList<StyleHolder>();
	this.secondaryShapes = new LinkedList<StyleHolder>();
	
	for (int i=0; i<pairCount; i++) {
	    ids[i] = (int)LittleEndian.S(source,pos); pos += 4;
	    flags[i] = LittleEndian.Q(source,pos); pos += 2;
	    StyleHolder h = new StyleHolder(ids[i], flags[i]);
	    this.primaryShapes.add(h);
	    // Secondary holders share the id but carry -1 in place of the stored flag.
	    h = new StyleHolder(ids[i], (short)-1);
	    this.secondaryShapes.add(h);
	}
	// The max guards against a length under 8. For a length of 5 the remainder is -3, which gives
	// 0 trailing bytes and 0 pairs.
	trailing = new byte[Math.max(0, (recordLength-8)%6)];
	System.arraycopy(source,pos,trailing,0,trailing.length);
    }
    
    @Override
    public long getRecordType() {
	return recordType;
    }
    
    @Override
    public int getSize() {
	// Recomputed from the pairs plus any bytes that did not fill a whole pair. The copied header
	// is written unchanged.
	return ids.length * 6 + 8 + trailing.length;
    }
    
    @Override
    public void writeOut(OutputStream out)
    {
	try {
	    out.write(header);
	    for(int id=0; id<ids.length; id++) {
		LittleEndian.d(out,ids[id]);
		LittleEndian.b(out,flags[id]);
	    }
	    out.write(trailing);
	} catch (IOException e) {
	    throw rethrow(e);
	}
    }
    
    /**
     * These are live lists. Changes to them are not written out, because writeOut uses the ids and
     * flags arrays.
     */
    public LinkedList<StyleHolder> getPrimaryShapes() {
	return this.primaryShapes;
    }
    
    public LinkedList<StyleHolder> getSecondaryShapes() {
	return this.secondaryShapes;
    }
    
    public IdPairListAtom getSelf() {
	return this;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	throw (T) thrown;
    }
}
