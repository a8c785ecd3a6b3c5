/*
 * Undoable change of a shape's rectangle and rotation. applyGeometry binds the shape, records its
 * current geometry as the old state and applies the new one at once. undo and redo switch between
 * the two states. save writes only the new rectangle and rotation after the base data. load reads
 * them back, takes the old state from the shape as it then stands, and calls redo.
 */
package com.fenlerel.office.powerpoint.commands;

import android.graphics.RectF;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.c.d;

public class UpdateShapeRectCommand extends ShapeChangeCommand {

	RectF _newSize, _oldSize;
	int _newRotation, _oldRotation;
	
	public UpdateShapeRectCommand() {
		
	}
	
	/**
	 * The fields carry no tags, so the order top, bottom, left, right must match readRect exactly.
	 */
	private void writeRect(RandomAccessFile output, RectF rect) throws IOException {
		output.writeFloat(rect.top);
		output.writeFloat(rect.bottom);
		output.writeFloat(rect.left);
		output.writeFloat(rect.right);
	}
	
	private void readRect(RandomAccessFile input, RectF rect) throws IOException {
		rect.top = input.readFloat();
		rect.bottom = input.readFloat();
		rect.left = input.readFloat();
		rect.right = input.readFloat();
	}
	
	public void applyGeometry(w shape, RectF newSize, int newRotation) {
		bindShape(shape);
		
		_newRotation = newRotation;
		// The rotation is shifted left 16 bits before it is kept, and undo passes this shifted
		// value to yJ.
		_oldRotation = shape.getRotation()<<16;
		
		_oldSize = new RectF(shape.TK());
		_newSize = new RectF(newSize);
		
		shape.yJ(_newRotation);
		shape.z(_newSize);
	}
	
	@Override
	public void load(d editor, RandomAccessFile input)
			throws IOException {
		super.load(editor, input);
		_newSize = new RectF();
		readRect(input, _newSize);
		_newRotation = input.readInt();
		
		_oldSize = getShape().TL();
		_oldRotation = getShape().getRotation()<<16;
		
		redo();
	}

	@Override
	public void save(RandomAccessFile output) throws IOException {
		super.save(output);
		
		writeRect(output, _newSize);
		output.writeInt(_newRotation);

	}

	@Override
	public void clear() {
		
	}

	@Override
	public void undo() {
		w shape = getShape();
		shape.yJ(_oldRotation);
		shape.z(_oldSize);
		shape.aJr();

	}

	@Override
	public void redo() {
		w shape = getShape();
		shape.yJ(_newRotation);
		shape.z(_newSize);
		shape.aJr();
	}

	@Override
	public int getType() {
		return 10;
	}

}
