/*
 * Changes a chosen set of properties on one shape as a single undoable step. Callers pass the
 * shape to setShape and the wanted values to the setters, which fill _newData. apply copies the
 * shape's current values into _oldData and then calls redo, so redo writes _newData and undo
 * writes _oldData through the same applyData. Only the rotation, transparency, fill color, line
 * color and line style values that were set are written; visible and locked are written every
 * time. save stores the base fields and _newData only, and load reads the old values from the
 * document as it stands before replaying.
 */
package com.fenlerel.office.powerpoint.commands;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.util.ColorUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.b.ah;
import org.apache.poi.hslf.c.d;

public class ShapePropertiesChangeCommand extends ShapeChangeCommand
{
	private ah _shape;
	
	private ShapeData _newData = new ShapeData();
	private ShapeData _oldData = new ShapeData();
	
	/**
	 * Property values, each with a flag, set by its setter, that tells applyData whether to write
	 * it; visible and locked have no flag and are always written.
	 */
	private static class ShapeData
	{
		float transparency;
		int   rotation;
		int   fillColor;
		int   lineColor;
		int   lineStyle;
		boolean visible;
		boolean locked;
		

		boolean hasAlpha;
		boolean hasRotation;
		boolean hasFillColor;
		boolean hasLineColor;
		boolean hasLineStyle;
		
		/**
		 * writeState and readState must keep the same field order, because the stream holds bare
		 * values.
		 */
		public void writeState(RandomAccessFile writer) throws IOException
		{
			writer.writeFloat(transparency);
			writer.writeInt(rotation);

			writer.writeInt(fillColor);
			writer.writeInt(lineColor);
			writer.writeInt(lineStyle);

			writer.writeBoolean(visible);
			writer.writeBoolean(locked);

			writer.writeBoolean(hasAlpha);
			writer.writeBoolean(hasRotation);
			writer.writeBoolean(hasFillColor);
			writer.writeBoolean(hasLineColor);
			writer.writeBoolean(hasLineStyle);
		}
		
		public void readState  (RandomAccessFile reader) throws IOException
		{
			transparency = reader.readFloat();
			rotation     = reader.readInt();

			fillColor = reader.readInt();
			lineColor = reader.readInt();
			lineStyle = reader.readInt();

			visible = reader.readBoolean();
			locked = reader.readBoolean();

			hasAlpha = reader.readBoolean();
			hasRotation = reader.readBoolean();
			hasFillColor = reader.readBoolean();
			hasLineColor = reader.readBoolean();
			hasLineStyle = reader.readBoolean();
		}
		
		public boolean hasRotation()
		{
			return hasRotation;
		}
		
		public boolean hasFillColor()
		{
			return hasFillColor;
		}
		
		public boolean hasLineColor()
		{
			return hasLineColor;
		}
		
		public boolean hasLineStyle()
		{
			return hasLineStyle;
		}
		
		public boolean hasAlpha()
		{
			return hasAlpha;
		}
		
		public void setTransparency(float transparency)
		{
			this.transparency = transparency;
			hasAlpha = true;
		}
		
		public void setRotation(int rotation)
		{
			this.rotation = rotation;
			hasRotation = true;
		}
		
		public void setFillColor(int fillColor)
		{
			this.fillColor = fillColor;
			hasFillColor = true;
		}
		
		public void setLineColor(int lineColor)
		{
			this.lineColor = lineColor;
			hasLineColor = true;
		}
		
		public void setLineStyle(int lineStyle)
		{
			this.lineStyle = lineStyle;
			hasLineStyle = true;
		}

		public void setVisible(boolean visible)
		{
			this.visible = visible;
		}

		public void setLocked(boolean locked)
		{
			this.locked = locked;
		}
	}
	
	/**
	 * Reads from _shape only what _newData will change, so undo restores exactly those values plus
	 * visible and locked. It must run before redo, or the captured values would be the new ones.
	 */
	private void captureOldData()
	{
		if (_newData.hasAlpha())
		{
			_oldData.setTransparency((float) _shape.aKk()); 
		}
		
		if (_newData.hasRotation())
		{
			_oldData.setRotation(_shape.aKn());
		}
		
		if (_newData.hasFillColor())
		{
			// Colors go through ColorUtils.toArgb with 0xff000000 as the second argument, so old
			// and new colors are both plain ints for ArgbColor.
			int c = ColorUtils.toArgb(_shape.aKm(), 0xff000000);
			_oldData.setFillColor(c);
		}
		
		if (_newData.hasLineColor())
		{
			int c = ColorUtils.toArgb(_shape.aKo(), 0xff000000);
			_oldData.setLineColor(c);
		}

		if (_newData.hasLineStyle())
		{
			_oldData.setLineStyle(_shape.aJx().aIk());
		}

		_oldData.setVisible(_shape.aJA());
		_oldData.setLocked(_shape.aKt());
		
	}
	
	private void applyData(ShapeData data)
	{
		// The shape is looked up again by position rather than through _shape, so this writes to
		// whatever shape the base class resolves at call time.
		ah shape = (ah) getShape();

		shape.ca(data.locked);

		if (data.hasAlpha())
		{
			shape.B(data.transparency);
		}
		
		if (data.hasRotation())
		{
			// A negative rotation is kept in the data but never applied, so the shape's rotation
			// stays as it is.
			if (data.rotation >= 0)
			{
				shape.yX(data.rotation);
			}
		}

		if (data.hasFillColor())
		{
			shape.h(new ArgbColor(data.fillColor));
		}
		if (data.hasLineColor())
		{
			shape.i(new ArgbColor(data.lineColor));
		}

		shape.bZ(data.visible);
		if (data.hasLineStyle())
		{
			shape.aJx().getGreen(data.lineStyle);
		}

		// aJs() is called once, after all properties are written.
		shape.aJs();
	}

	@Override
    public void load(d slideShow, RandomAccessFile in) throws IOException
	{
		super.load(slideShow, in);

		// _shape must be resolved here, because captureOldData reads from it.
		_shape = (ah) getShape();
		_newData.readState(in);

		captureOldData();

		redo();
	}

	public void setShape(ah shape)
	{
		_shape = shape;
		bindShape(shape);
	}

	@Override
    public void save(RandomAccessFile out) throws IOException
	{
		super.save(out);
		_newData.writeState(out);
	}

	@Override
    public void clear()
	{
	}

	public void setTransparency(float transparency)
	{
		_newData.setTransparency(transparency);
	}
	
	public void setRotation(int rotation)
	{
		_newData.setRotation(rotation);
	}
	
	public void setFillColor(int color)
	{
		_newData.setFillColor(color);
	}
	
	public void setLineColor(int color)
	{
		_newData.setLineColor(color);
		// Setting a line color also sets line style 0, so both are captured and restored together.
		_newData.setLineStyle(0);
	}

	public void setVisible(boolean visible)
	{
		_newData.setVisible(visible);
	}

	public void setLocked(boolean locked)
	{
		_newData.setLocked(locked);
	}

	@Override
    public void undo()
	{
		applyData(_oldData);
	}

	public void apply()
	{
		captureOldData();
		redo();
	}

	@Override
    public void redo()
	{
		applyData(_newData);
	}

	@Override
    public int getType()
	{
		return 15;
	}
}
