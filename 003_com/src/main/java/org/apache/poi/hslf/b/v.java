/*
 * Text box shape. A new record gets a client textbox container holding a serialized av record with
 * yI set to -1 and yH set to 14. yH and yI later change the type and style on the object returned
 * by aLs.
 */
package org.apache.poi.hslf.b;

import java.io.ByteArrayOutputStream;

import org.apache.poi.hslf.exceptions.HSLFException;
import org.apache.poi.hslf.record.av;

public class v extends am {
	public v(final org.apache.poi.a.k shapeContainer,
			w ctx) {
		super(shapeContainer, ctx);
	}

	public v() {
	}

	@Override
	protected org.apache.poi.a.k eP(boolean inherited) {
		ehW = super.eP(inherited);

		ehW.Q((short) -4086).setFlags(544);

		org.apache.poi.a.i clientTextBox = new org.apache.poi.a.i();
		clientTextBox.W((short) 15);

		org.apache.poi.a.q opt = (org.apache.poi.a.q) a(ehW, -4085);
		a(opt, (short) 127, 0x40000);

		av text = new av();
		text.yI(-1);
		text.yH(14);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			text.writeOut(bytes);
		} catch (Exception e) {
			// A failure while writing the text record is rethrown as an unchecked HSLFException.
			throw new HSLFException(e);
		}
		clientTextBox.O(bytes.toByteArray());
		ehW.b(clientTextBox);
		return ehW;
	}

	public void yH(int type) {
		aLs().yH(type);
	}

	public void yI(int style) {
		aLs().yI(style);
	}
}
