/*
 * Picture subclass that x.c chooses for interactive type 5 or an aw atom.
 */
package org.apache.poi.hslf.b;

public class s extends u {
	protected s(final org.apache.poi.a.k shapeContainer,
			w ctx) {
		super(shapeContainer, ctx);
	}
}
