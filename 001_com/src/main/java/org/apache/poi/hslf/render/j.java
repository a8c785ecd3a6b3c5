package org.apache.poi.hslf.render;

import org.apache.poi.hslf.b_2;

/**
 * Compressed picture handled by g. Only the two returned codes differ.
 */
class j extends g {

	public j(b_2 accountLocationFactory, int nTotalOffsetRef, int nOffsetRef,
	         org.apache.poi.hslf.b.g pictureRecord) {
		super(accountLocationFactory, nTotalOffsetRef, nOffsetRef, pictureRecord);
	}

	@Override
	public short aom() {
		return 4;
	}

	@Override
	public short aon() {
		return 21552;
	}
}
