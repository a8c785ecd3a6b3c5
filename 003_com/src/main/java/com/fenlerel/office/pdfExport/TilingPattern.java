/*
 * Writes a colored tiling pattern that paints one image per unit cell. The image is placed in the
 * pattern's own resource dictionary and drawn with the Do operator. A Matrix scales the 1x1 cell
 * to the image's pixel size.
 */
package com.fenlerel.office.pdfExport;

import com.fenlerel.office.image.ImageInfo;

public class TilingPattern extends PdfPattern
{
	private PdfImage source;
	
	public TilingPattern(String name, PdfImage source)
	{
		super(name);
		this.source = source;
	}

	@Override
	protected void writeContent(PdfWriter w)
	{
		w.beginStreamDictionary();
		
		// type
		w.writeName("PatternType");
		w.writeInt(1); // TilingPattern

		w.writeName("PaintType");
		w.writeInt(1); // colored pattern

		w.writeName("TilingType");
		w.writeInt(1);
		
		// size
		w.writeName("BBox");
		// A unit cell with unit steps, so each tile is exactly the image drawn in 1x1 space.
		w.writeRect(0, 0, 1, 1);

		w.writeName("XStep");
		w.writeInt(1);

		w.writeName("YStep");
		w.writeInt(1);
		
		// resource - put here the bitmap
		PdfResourceDict resources = new PdfResourceDict();
		resources.addImage(source);
		
		w.writeName("Resources");
		w.beginDictionary();
		resources.writeResources(w);
		w.endDictionary();

		ImageInfo info = source.getImageInfo();
		w.writeName("Matrix");
		w.beginArray();
		// Scales the unit cell to pixel size; for example, a 640x480 image gives [640 0 0 480 0
		// 0].
		w.writeInt(info.w); w.writeInt(0); w.writeInt(0); w.writeInt(info.height); w.writeInt(0); w.writeInt(0);
		w.endArray();
		
		// content stream
		w.beginStreamContent();
		
		resources.writeImage(w, source);
		
		w.writeOperator("Do");

		w.endStream();
	}
}
