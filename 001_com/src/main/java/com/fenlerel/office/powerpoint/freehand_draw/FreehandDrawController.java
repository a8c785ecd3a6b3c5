/*
 * Keeps the style of the freehand shape being drawn, applies it to a FreehandDrawView's paints,
 * and turns finished strokes into an inserted freeform shape. The ShapeProperties setters change a
 * single ShapeStyle directly. Those changes reach the view only when commit runs: at construction,
 * on every scale change reported by the SlideViewScaler, or when a caller invokes it. insertShape
 * maps a list of FreehandPath commands back through the viewport scale into a ShapePath. It then
 * hands an InsertFreeformShapeCommand to the slide show.
 */
package com.fenlerel.office.powerpoint.freehand_draw;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.OOXML.geometry.ShapePath;
import com.fenlerel.office.powerpoint.SlideViewScaler;
import com.fenlerel.office.powerpoint.commands.InsertFreeformShapeCommand;
import com.fenlerel.office.powerpoint.shapestyle.ShapeStyleDialog;

import java.util.ArrayList;

import org.apache.poi.hslf.cache.j;
import org.apache.poi.hslf.model.ac;

public class FreehandDrawController implements ShapeStyleDialog.ShapeProperties
{
	private FreehandDrawView view;
	private SlideViewScaler viewport;

	public FreehandDrawController(j slideShow,
			FreehandDrawView view, SlideViewScaler viewport)
	{
        _slideShow = slideShow;
        this.view = view;
        _sp = new InsertFreeformShapeCommand.ShapeStyle();
        this.viewport = viewport;
        // Stroke width and dash lengths depend on the scale, so commit is re-run whenever the zoom
        // changes.
        this.viewport.addScaleListener(new SlideViewScaler.ScaleListener()
        {
			@Override
			public void onScaleChanged()
			{
				FreehandDrawController.this.commit();
			}
        	
        });
        // Applies the default style to the view before anything is drawn.
        commit();
	}

	/**
	 * The only style state: setters write it, while commit and insertShape read it.
	 */
	private InsertFreeformShapeCommand.ShapeStyle _sp;

    private j _slideShow;
	public void insertShape(int slideIndex, RectF bounds, int screenWidth, int screenHeight, Object path)
	{
		// Anything other than an ArrayList inserts nothing, and elements that are not FreehandPath
		// are skipped.
		if (path != null && path instanceof ArrayList<?>)
		{
			ArrayList<?> cmds = (ArrayList<?>)path;
			
			ShapePath sp = new ShapePath();
			
			RectF viewBounds = new RectF();
			viewBounds.left = viewport.toViewX(bounds.left);
			viewBounds.top = viewport.toViewY(bounds.top);
			viewBounds.right = viewport.toViewX(bounds.right);
			viewBounds.bottom = viewport.toViewY(bounds.bottom);
			
			// The shape path takes the view-space bounds' size, truncated to whole units.
			sp.setup((int) viewBounds.width(), (int) viewBounds.height(),
					_sp.hasFill, _sp.hasLine);
			
			for (int i = 0; i < cmds.size(); i++)
			{
				Object o = cmds.get(i);
				if (o != null && o instanceof FreehandPath)
				{
					FreehandPath fp = (FreehandPath)o;
					ShapePath.PathCommand2 c = new ShapePath.PathCommand2();
					c.type = fp.type;
					
					if (fp.points != null)
					{
						c.coordinates = new String[fp.points.length];
						
						// Points are handled in x,y pairs; the factory always supplies an even
						// count.
						for (int j = 0; j < (fp.points.length / 2); j++)
						{
							int shapeooffsetX = 2 * j;
							int shapeooffsetY = 2 * j + 1;
							
							//screen width and hight to path width and height
							int x = (int) ((fp.points[shapeooffsetX] - bounds.left) / viewport.getScale());
							int y = (int) ((fp.points[shapeooffsetY] - bounds.top) / viewport.getScale());
							
							c.coordinates[shapeooffsetX] = Integer.toString(x);
							c.coordinates[shapeooffsetY] = Integer.toString(y);
						}
					}
					sp.addCommand(c);
				}
			}
			

			InsertFreeformShapeCommand command = new InsertFreeformShapeCommand();
			// Passes a ShapeStyle built from the current one rather than _sp itself, because _sp
			// keeps changing through the setters.
			command.insertShape(slideIndex, _slideShow, viewBounds, sp, new InsertFreeformShapeCommand.ShapeStyle(_sp));
			_slideShow.c(command);
		}
	}

	public void finish()
	{
		viewport.addScaleListener(null);
	}
	
	@Override
	public double getLineWidth()
	{
		return _sp.lineWidth;
	}

	@Override
	public int getLineStyle()
	{
		return _sp.lineStyle;
	}

	@Override
	public ColorValue getLineColor()
	{
		return new ColorValue(_sp.lineColor);
	}

	@Override
	public ColorValue getFillColor()
	{
		return new ColorValue(_sp.fillColor);
	}

	@Override
	public boolean isLineEnabled()
	{
		return _sp.hasLine;
	}

	@Override
	public boolean isFillEnabled()
	{
		return _sp.hasFill;
	}

	@Override
	public void beginEdit()
	{
	}

	@Override
	public void setHasLine(boolean hasLine)
	{
		_sp.hasLine = hasLine;
	}

	@Override
	public void setLineWidth(float lineWidth)
	{
		_sp.lineWidth = lineWidth;
	}

	@Override
	public void setLineStyle(int lineStyle)
	{
		_sp.lineStyle = lineStyle;
	}

	@Override
	public void setLineColor(int lineColor)
	{
		_sp.lineColor = lineColor;
	}

	@Override
	public void setFillColor(int fillColor)
	{
		_sp.fillColor = fillColor;
	}

	@Override
	public void setHasFill(boolean hasFill)
	{
		_sp.hasFill = hasFill;
	}
	
	@Override
	public void commit()
	{
		// The scale is set first so the view works with the current zoom.
		view.setScale(viewport.getScale());

		view.setHasLine(_sp.hasLine);
		if(_sp.hasLine)
		{
			// The dash pattern is derived from the scaled width. When it comes back null, the path
			// effect is cleared so a dash from an earlier style does not remain.
			float[] dash = ac.d(_sp.lineWidth * viewport.getScale(),
					_sp.lineStyle);
			Paint p = view.getLinePaint();
			if(dash != null)
			{
				PathEffect dp = new DashPathEffect(dash, 0);
				p.setPathEffect(dp);
			}
			else
				p.setPathEffect(null);
			// The width is in scaled units, e.g. 2.5 at scale 2 draws 5.
			p.setStrokeWidth(_sp.lineWidth * viewport.getScale());
			p.setColor(_sp.lineColor);
		}

		view.setHasFill(_sp.hasFill);
		// With fill off, the fill paint keeps whatever color it had before.
		if(_sp.hasFill)
			view.getFillPaint().setColor(_sp.fillColor);
	}
}
