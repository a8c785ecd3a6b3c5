/*
 * A picture type that uses the compressed layout of g, which inflates the data after a 34-byte
 * header; aom returns 2 and aon returns 15680.
 */
package org.apache.poi.hslf.render;

import org.apache.poi.hslf.b_2;

class d extends g {

	public d(b_2 accountLocationFactory, int nTotalOffsetRef, int nOffsetRef,
	         org.apache.poi.hslf.b.g pictureRecord) {
		super(accountLocationFactory, nTotalOffsetRef, nOffsetRef, pictureRecord);
	}

	@Override
	public short aom() {
		return 2;
	}

	@Override
	public short aon() {
		return 15680;
	}
}
