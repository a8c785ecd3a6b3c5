/*
 * Reads a polygon into a path and bounds and passes it to drawPolygon, which does nothing here and
 * is left for subclasses to override; a plain PolyOp also logs itself as unsupported and is
 * counted.
 */
package com.fenlerel.pictFormat.opcodes;

import android.graphics.Path;
import android.graphics.Rect;
import android.util.Log;

import com.fenlerel.pictFormat.PictOpCode;
import com.fenlerel.pictFormat.PictReader;
import com.fenlerel.pictFormat.PictRenderer;

import java.io.IOException;

public class PolyOp extends PictOpCode {

	protected Path path;
	protected Rect bounds;
	
	public PolyOp() {

		code = 0;
		path = new Path();
		bounds = new Rect();
		size = 10;
	}

	@Override
	public void execute(PictReader reader, PictRenderer renderer) throws IOException {
	
		assert reader != null;
		assert renderer != null;
		
		readPoly(reader, path, bounds);
		drawPolygon(renderer);
		
		// The exact-class check means subclass instances are never reported; only a plain PolyOp
		// is counted as unsupported.
		if (reader.logUnsupported && this.getClass().equals(PolyOp.class)) {
			//Log a message in logcat that the (derived) command is not supported and ignore it.
			Log.w("PictOpCode", "Unsupportde poly command: " + this.toString());
			reader.unsupportedCount++;
		}
	}
	
	protected void drawPolygon(PictRenderer renderer) {

	}
}
