package com.fenlerel.pictFormat.opcodes;

import android.graphics.Rect;
import android.util.Log;

import com.fenlerel.pictFormat.PictOpCode;
import com.fenlerel.pictFormat.PictReader;
import com.fenlerel.pictFormat.PictRenderer;

import java.io.IOException;

/**
 * Reads one rectangle and passes it to drawRect, which does nothing in this class.
 */
public class RectOp extends PictOpCode {

    protected Rect bounds;

    public RectOp() {
    	
    	code = 0;
    	bounds = new Rect();
    	size = 8; //rect
    }
    
    @Override
    public void execute(PictReader reader, PictRenderer renderer) throws IOException {
    
    	assert reader != null;
    	assert renderer != null;
    	
    	readRect(reader, bounds);
    	drawRect(renderer);
    	
		// The exact-class check logs and counts only a plain RectOp, not subclasses that override
		// drawRect.
		if (reader.logUnsupported && this.getClass().equals(RectOp.class)) {
			//Log a message in logcat that the (derived) command is not supported and ignore it.
			Log.w("PictOpCode", "Unsupportde rect command: " + this.toString());
			reader.unsupportedCount++;
		}
    }

	protected void drawRect(PictRenderer renderer) {
		//subclasses should override this method
	}

}
