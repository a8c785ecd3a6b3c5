package org.apache.poi.hslf.render;

import org.apache.poi.hslf.b_2;

/**
 * Picture variant of the base class that overrides only the two codes it returns.
 */
class k extends org.apache.poi.hslf.a.a {

	protected k(b_2 accountLocationFactory, int nTotalOffsetRef, int nOffsetRef,
	            org.apache.poi.hslf.b.g pictureRecord) {
		super(accountLocationFactory, nTotalOffsetRef, nOffsetRef, pictureRecord);
	}

	@Override
	public short aom() {
		return 6;
	}

	@Override
	public short aon() {
		return 28160;
	}
}
