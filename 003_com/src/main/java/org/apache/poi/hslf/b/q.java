/*
 * Picture variant whose new records also carry a client data container with an aw atom, a flag
 * record with bit 4 set, and interactive info with C set to 6 and E set to -1. x.c builds this
 * class when reading a shape whose interactive info has an aMP value of 6.
 */
package org.apache.poi.hslf.b;

import java.io.ByteArrayOutputStream;

import org.apache.poi.hslf.exceptions.HSLFException;
import org.apache.poi.hslf.record.aw;

public class q extends u {
	protected q(final org.apache.poi.a.k shapeContainer, w ctx) {
		super(shapeContainer, ctx);
	}

	@Override
	protected org.apache.poi.a.k N(int pictureId, boolean inherited) {
		ehW = super.N(pictureId, inherited);
		// This runs after super.N, so option 127 is written again here after u.N has already set
		// it.
		d((short) 127, 0x1000100);
		d((short) 447, 0x10001);

		org.apache.poi.a.i clientDataContainer = new org.apache.poi.a.i();
		clientDataContainer.W((short) 0x000F);
		ehW.getChildren().add(clientDataContainer);

		aw oleAtom = new aw();

		org.apache.poi.hslf.record.ao interactiveInfo = new org.apache.poi.hslf.record.ao();
		org.apache.poi.hslf.record.ap info = interactiveInfo.aMN();
		info.C((byte) 6);
		info.E((byte) -1);

		org.apache.poi.hslf.record.b flags = new org.apache.poi.hslf.record.b();
		flags.aLN().setFlag(4, true);

		// client data: the atom, the flag record and the interactive info, in this order
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A failure while writing is rethrown as an unchecked HSLFException.
		try {
			oleAtom.writeOut(bytes);
			flags.writeOut(bytes);
			interactiveInfo.writeOut(bytes);
		} catch (Exception e) {
			throw new HSLFException(e);
		}
		clientDataContainer.O(bytes.toByteArray());
		return ehW;
	}
}
