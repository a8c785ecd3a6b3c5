package org.apache.poi.hslf.record;

import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * Container for all the new info on a video in a slideshow.
 */
public class ExVideoContainer extends bm
{
	private byte[] header;
	private y exMediaAtom;
	private f cString;
	
	/**
	 * Constructor for ExVideoContainer, which grabs and resolves
	 *  the child records
	 */
	protected ExVideoContainer(byte[] source, int start, int len) {
		// Grab the header
		header = new byte[8];
		System.arraycopy(source,start,header,0,8);
		
		// Find our children
		fcB = bk.K(source, start+8, len-8);
		
        resolveChildren();
	}
	
    private void resolveChildren() {
        if(fcB.length > 0 && fcB[0] instanceof y) {
            exMediaAtom = (y)fcB[0];
        } else {
            eUK.f(7, "First child record wasn't a ExMediaAtom, was of type " + (fcB.length > 0 ? String.valueOf(fcB[0].bqu()) : "none"));
        }
        
        if(fcB.length > 1 && fcB[1] instanceof f) {
            cString = (f)fcB[1];
        } else {
            eUK.f(7, "Second child record wasn't a CString, was of type " + (fcB.length > 1 ? String.valueOf(fcB[1].bqu()) : "none"));
        }
    }	
	
	/**
	 * Create a new ExVideoContainer
	 */
	public ExVideoContainer() {
		fcB = new bk[2];
		
		// Setup our header block
		header = new byte[8];
    	LittleEndian.E(header,0,(short)(0xf));  
    	LittleEndian.a(header,2,(short)(int)bqu());
    	
    	// Setup our child records
    	exMediaAtom = new y();
    	cString = new f(); 
    	fcB[0] = exMediaAtom;
    	fcB[1] = cString;
	}
	
	/* *************** record code follows ********************** */
	
	/**
	 * Return the value we were given at creation
	 * @return Record type
	 */
	@Override
	public long bqu() { return bn.ExVideoContainer.fcF; }

	/**
	 * Write the contents of the record back, so it can be written
	 *  to disk
	 */
	@Override
	public void m(OutputStream out) {
		a(header[0],header[1],bqu(),fcB,out);
	}
	
	/* *************** getter/setter follows ********************** */
	
	/**
	 * Gets the ExMediaAtom
	 */
	public y getExMediaAtom() {
		return exMediaAtom;
	}
	
	/**
	 * Gets the CString child record.
	 */
	public f getCString() {
		return cString;
	}

	/**
	 * Returns the overall size of everything included in this container
	 * @return the full size of this container
	 */
	@Override
	public int getSize() {
		return b(fcB);
	}
}
