package com.fenlerel.office.pdfExport;

/**
 * An ExtGState entry named after a halftone, keyed by the two images (bitmap and background) it
 * is applied with; written as that name with the image ids.
 */
public class GraphicsState extends NamedPdfObject {
	private int imageId;
	private int backgroundId;

	public void setImageIds(int imageId, int backgroundId) {
		this.imageId = imageId;
		this.backgroundId = backgroundId;
	}

	@Override
	protected boolean equalsContent(Object obj) {
		GraphicsState other = (GraphicsState) obj;
		return imageId == other.imageId && backgroundId == other.backgroundId;
	}

	@Override
	protected int contentHash() {
		return imageId * 31 + backgroundId;
	}

	@Override
	protected void writeContent(PdfWriter out) {
		out.beginArray();
		out.writeInt(imageId);
		out.writeInt(backgroundId);
		out.endArray();
	}
}
