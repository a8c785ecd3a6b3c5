/*
 * Writes one spreadsheet drawing part (an xdr:wsDr root) for a DrawingNode. With a shapes manager,
 * each top-level shape that has children, is an ImageCell with an entry, or is a SheetObjectView
 * with a sheet gets a two-cell anchor holding a group, picture or chart frame. With no manager and
 * shape type 1, one absolute anchor holds a single chart frame. Pictures and charts link to their
 * parts through rIds found by scanning the node's relationships. The fields out, _id, _x, _y and
 * the extents pass the writer and the last computed geometry between methods, so each helper runs
 * only after out is set.
 */
package com.fenlerel.office.excel.chart3;

import android.graphics.Rect;

import java.io.IOException;

import com.fenlerel.office.excel.drawing.CellShape;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ImageCache;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.SheetObjectView;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.util.UnitConverter;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.h;

public class DrawingWriter extends PartWriter
{
	/**
	 * cNvPr id for the next frame, picture or group. It is bumped after each one so ids stay
	 * unique within the part, and reset to 1 at the start of each writeXml that writes.
	 */
	private int _id;

	/**
	 * Width and height of the last shape computed by computeShapeBounds or resolveShapeBounds,
	 * read back right afterwards by the off/ext and chOff/chExt writers.
	 */
	private int extentCx;

	private int extentCy;
	
	/**
	 * Offset of the last computed shape. Like the extents, it is overwritten on every bounds
	 * computation, so each shape must write its xfrm before the next shape is computed.
	 */
	private int _x;
	
	private int _y;

	/**
	 * Writer used by the helper methods. It is null outside a write and is set lazily in writeXml,
	 * so the wsDr root is started only when the first shape is written.
	 */
	private XmlWriter out;

	private DrawingNode sheet;
	
	private an _workbook;

	public DrawingWriter(ExportContext writer, DrawingNode sheet,
		an workbook)
	{
		super(writer);

		this.sheet = sheet;
		_workbook = workbook;
	}

	/**
	 * Returns the rId of the first relationship whose ImageNode maps, via its image index in
	 * _workbook.bmE(), to the very same entry object; this is an identity test, not equality. Ids
	 * follow relationship position: the part at index 0 is rId1 and index 2 is rId3. Returns null
	 * when nothing matches or the node has no relationships.
	 */
	private String findImageRelationId(ImageCache.ImageEntry image)
	{
		String id = null;
		RelationshipCollection rels = sheet.getRelationships();

		if (rels != null)
		{
			ImageCache charts = _workbook.bmE();
			
			int relCount = rels.getRelationshipCount();

			for (int i = 0; i < relCount; i++)
			{
				PackageNode part = rels.getRelationshipPart(i);

				if (part instanceof ImageNode)
				{
					if (charts.getEntry(((ImageNode)part).getImageIndex()) == image)
					{
						id = "rId" + (i + 1);
						break;
					}
				}
			}
		}

		return id;
	}

	/**
	 * Writes a graphicFrame with zero offset and size for the given chart, or nothing when the
	 * chart is null or has no relationship id. The frame sits in whatever anchor the caller has
	 * opened.
	 */
	private void writeLegacyChartFrame(XmlWriter out,
		h chart) throws IOException
	{
		if (chart != null)
		{
			String id = findChartRelationId(chart);

			if (id != null)
			{
				out.startElement("graphicFrame", "xdr");
				out.addAttribute("macro", null, "");

				out.closeStartTag();
				out.startElementClosed("nvGraphicFramePr", "xdr");
				out.startElement("cNvPr", "xdr");

				out.addLongAttribute("id", null, _id);
				out.addAttribute("name", null, "Chart " + _id);

				_id++;
				out.endEmptyElement();

				out.startElementClosed("cNvGraphicFramePr", "xdr");
				out.startElement("graphicFrameLocks", "a");
				out.addLongAttribute("noGrp", null, 1);
				out.endEmptyElement();
				out.endElement();
				out.endElement();

				out.startElementClosed("xfrm", "xdr");
				out.startElement("off", "a");
				out.addLongAttribute("x", null, 0);
				out.addLongAttribute("y", null, 0);
				out.endEmptyElement();
				out.startElement("ext", "a");
				out.addLongAttribute("cx", null, 0);
				out.addLongAttribute("cy", null, 0);
				out.endEmptyElement();
				out.endElement();
				
				out.startElementClosed("graphic", "a");
				out.startElement("graphicData", "a");
				out.addAttribute("uri", null,
					"http://schemas.openxmlformats.org/drawingml/2006/chart");
				out.closeStartTag();

				out.startElement("chart", "c");
				out.declareNamespace(
					"http://schemas.openxmlformats.org/drawingml/2006/chart", "c");
				out.declareNamespace(
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r");
				out.addAttribute("id", "r", id);
				out.endEmptyElement(); // c:chart

				out.endElement(); // a:graphicData
				out.endElement(); // a:graphic

				out.endElement(); // xdr:graphicFrame
			}
		}
	}

	/**
	 * Writes the same frame as the legacy one but sized from computeShapeBounds; with a null
	 * childRect this gives offset 0,0 and size 1905000 by 1905000. The frame is skipped entirely
	 * when the view's sheet has no chart relationship.
	 */
	private void writeChartShape(DrawingObject parent, Rect childRect,
		SheetObjectView obj)
		throws IOException
	{
		String id = findChartRelationId(obj.getSheet());

		if (id != null)
		{
			out.startElement("graphicFrame", "xdr");
			out.addAttribute("macro", null, "");

			out.closeStartTag();
			out.startElementClosed("nvGraphicFramePr", "xdr");
			out.startElement("cNvPr", "xdr");

			out.addLongAttribute("id", null, _id);
			out.addAttribute("name", null, "Chart " + _id);

			_id++;
			out.endEmptyElement();

			out.emptyElement("cNvGraphicFramePr", "xdr");
			out.endElement();

			out.startElementClosed("xfrm", "xdr");
			// Must run before off and ext are written, because it fills the _x, _y and extent
			// fields those attributes read.
			computeShapeBounds(parent, childRect, obj);
			out.startElement("off", "a");
			out.addLongAttribute("x", null, _x);
			out.addLongAttribute("y", null, _y);
			out.endEmptyElement();

			out.startElement("ext", "a");
			out.addLongAttribute("cx", null, extentCx);
			out.addLongAttribute("cy", null, extentCy);
			out.endEmptyElement();
			out.endElement();
				
			out.startElementClosed("graphic", "a");
			out.startElement("graphicData", "a");
			out.addAttribute("uri", null,
				"http://schemas.openxmlformats.org/drawingml/2006/chart");
			out.closeStartTag();

			out.startElement("chart", "c");
			out.declareNamespace(
				"http://schemas.openxmlformats.org/drawingml/2006/chart", "c");
			out.declareNamespace(
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r");
			out.addAttribute("id", "r", id);
			out.endEmptyElement(); // c:chart

			out.endElement(); // a:graphicData
			out.endElement(); // a:graphic

			out.endElement(); // xdr:graphicFrame
		}
	}

	/**
	 * Writes an xdr:pic whose blip embeds the image through its relationship id; a picture with no
	 * matching relationship writes nothing here and consumes no id.
	 */
	private void writePictureShape(DrawingObject parent, Rect childRect,
		ImageCell obj) throws IOException
	{
		String id = findImageRelationId(obj.getEntry());

		if (id != null)
		{
			out.startElementClosed("pic", "xdr");

			out.startElementClosed("nvPicPr", "xdr");
			out.startElement("cNvPr", "xdr");
			
			out.addLongAttribute("id", null, _id);
			out.addAttribute("name", null, "Picture " + _id);

			_id++;
			out.endEmptyElement();

			out.startElementClosed("cNvPicPr", "xdr");
			out.startElement("picLocks", "a");
			out.addLongAttribute("noChangeAspect", null, 1);
			out.endEmptyElement();
			out.endElement();

			out.endElement();

			out.startElementClosed("blipFill", "xdr");
			out.startElement("blip", "a");
			out.declareNamespace(
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships",
				"r");
			
			out.addAttribute("embed", "r", id);
			out.addAttribute("cstate", null, "print");
			out.endEmptyElement();

			out.startElementClosed("stretch", "a");
			out.emptyElement("fillRect", "a");
			out.endElement();

			out.endElement();

			out.startElementClosed("spPr", "xdr");

			if (obj.hasRotationSet())
			{
				out.startElement("xfrm", "a");
				// Rotation is written in 60000ths of a degree, so a rotation of 90 becomes
				// 5400000.
				int angle = obj.getRotation() * 60000;
				out.addLongAttribute("rot", null, angle);
				out.closeStartTag();
			}
			else out.startElementClosed("xfrm", "a");

			computeShapeBounds(parent, childRect, obj);
			out.startElement("off", "a");
			out.addLongAttribute("x", null, _x);
			out.addLongAttribute("y", null, _y);
			out.endEmptyElement();

			out.startElement("ext", "a");
			out.addLongAttribute("cx", null, extentCx);
			out.addLongAttribute("cy", null, extentCy);
			out.endEmptyElement();

			out.endElement();

			out.startElement("prstGeom", "a");
			out.addAttribute("prst", null, "rect");
			out.closeStartTag();

			out.emptyElement("avLst", "a");
			out.endElement();

			out.endElement(); // spPr

			out.endElement(); // pic
		}
	}

	/**
	 * Maps obj's bounds from the parent's margin box into childRect, scaling by childRect size
	 * over the margin span. For example, margins 0..1000 and a 2000-wide childRect give sx 2, so a
	 * bounds.left of 100 lands at childRect.left + 200. Without a childRect the fields stay at
	 * offset 0,0 and size 1905000 by 1905000.
	 */
	private void computeShapeBounds(DrawingObject parent,
		Rect childRect, DrawingObject obj)
	{
		_x = 0;
		_y = 0;
		extentCx = 1905000;
		extentCy = 1905000;
		
		if (childRect != null)
		{
			Rect bounds = obj.getBounds();
			int parentCoordX1 = parent.getMarginLeft();
			int parentCoordY1 = parent.getMarginTop();
			int parentCoordX2 = parent.getMarginRight();
			int parentCoordY2 = parent.getMarginBottom();
			float factor;
			
			factor = childRect.width();
			factor /= (parentCoordX2 - parentCoordX1);
			
			float sx = factor;
			
			factor = childRect.height();
			factor /= (parentCoordY2 - parentCoordY1);
			
			float sy = factor;
			
			factor = childRect.left;
			factor += ((bounds.left - parentCoordX1) * sx);
			
			int x1 = (int)factor;
			
			factor = childRect.top;
			factor += ((bounds.top - parentCoordY1) * sy);
			
			int y1 = (int)factor;
			
			factor = childRect.left;
			factor += ((bounds.right - parentCoordX1) * sx);
			
			int x2 = (int)factor;
			
			factor = childRect.top;
			factor += ((bounds.bottom - parentCoordY1) * sy);
			
			int y2 = (int)factor;
			
			// For a shape turned 90 degrees, width and height swap and the box is re-centred on
			// the same midpoint: x 0..400 and y 0..100 give extents 100 by 400 and an offset of
			// 150, -150.
			if (obj.isRotated90Degrees())
			{
				extentCx = y2 - y1;
				extentCy = x2 - x1;
				_x = ((x2 + x1) >> 1) - (extentCx >> 1);
				_y = ((y2 + y1) >> 1) - (extentCy >> 1);
			}
			else
			{
				_x = x1;
				_y = y1;
				extentCx = x2 - x1;
				extentCy = y2 - y1;
			}
		}
	}
	
	/**
	 * Writes a grpSp and recurses into the child CellShapes. Nested groups, pictures and chart
	 * views are each positioned against this group's rectangle, and children that are not
	 * CellShape are skipped.
	 */
	private void writeShapeGroup(DrawingObject parent,
		Rect childRect, CellShape parentShape) throws IOException
	{
		out.startElementClosed("grpSp", "xdr");

		out.startElementClosed("nvGrpSpPr", "xdr");
		out.startElement("cNvPr", "xdr");
		
		out.addLongAttribute("id", null, _id);
		out.addAttribute("name", null, "Group " + _id);

		_id++;
		out.endEmptyElement();

		out.emptyElement("cNvGrpSpPr", "xdr");
		out.endElement();

		out.startElementClosed("grpSpPr", "xdr");

		if (parentShape.hasRotationSet())
		{
			out.startElement("xfrm", "a");
			int angle = parentShape.getRotation() * 60000;
			out.addLongAttribute("rot", null, angle);
			out.closeStartTag();
		}
		else out.startElementClosed("xfrm", "a");

		// Fills _x, _y and the extents, and returns the rectangle the children are mapped into.
		Rect shapeRect = resolveShapeBounds(parent,
			childRect, parentShape);
		
		out.startElement("off", "a");
		out.addLongAttribute("x", null, _x);
		out.addLongAttribute("y", null, _y);
		out.endEmptyElement();

		out.startElement("ext", "a");
		out.addLongAttribute("cx", null, extentCx);
		out.addLongAttribute("cy", null, extentCy);
		out.endEmptyElement();

		// chOff and chExt equal off and ext, so child coordinates use the same space as the group
		// itself and need no further scaling.
		out.startElement("chOff", "a");
		out.addLongAttribute("x", null, _x);
		out.addLongAttribute("y", null, _y);
		out.endEmptyElement();

		out.startElement("chExt", "a");
		out.addLongAttribute("cx", null, extentCx);
		out.addLongAttribute("cy", null, extentCy);
		out.endEmptyElement();

		out.endElement();

		out.endElement(); // grpSpPr

		int count = parentShape.getChildCount();

		for (int i = 0; i < count; i++)
		{
			DrawingObject obj = parentShape.getChildAt(i);

			if (obj instanceof CellShape)
			{
				CellShape shape = (CellShape)obj;

				if (shape.getChildCount() > 0)
					writeShapeGroup(parentShape, shapeRect, shape);
				
				if (shape instanceof ImageCell)
					writePictureShape(parentShape, shapeRect, (ImageCell)shape);

				if (shape instanceof SheetObjectView)
					writeChartShape(parentShape, shapeRect, (SheetObjectView)shape);
			}
		}

		out.endElement();
	}

	/**
	 * Opens an xdr:twoCellAnchor and writes its from/to cells and offsets, then leaves the anchor
	 * open; writeClientData closes it after the shape inside has been written.
	 */
	private void writeTwoCellAnchor(CellShape shape) throws IOException
	{
		int fromCol = shape.getLeftCell();
		int fromRow = shape.getTopCell();
		int toCol = shape.getRightCell();
		int toRow = shape.getBottomCell();
		int fromColScale = shape.getLeftScale();
		int fromRowScale = shape.getTopScale();
		int toColScale = shape.getRightScale();
		int toRowScale = shape.getBottomScale();
		
		// Offsets go through columnWidthToEmu and rowHeightToEmu unless the shape reports a
		// pending conversion, in which case they are written as stored.
		if (!shape.isPendingConversion())
		{
			fromColScale = columnWidthToEmu(fromCol, fromColScale);
			fromRowScale = rowHeightToEmu(fromRow, fromRowScale);
			toColScale = columnWidthToEmu(toCol, toColScale);
			toRowScale = rowHeightToEmu(toRow, toRowScale);
		}
		
		out.startElementClosed("twoCellAnchor", "xdr");

		out.startElementClosed("from", "xdr");
		out.startElementClosed("col", "xdr");
		out.writeLong(fromCol);
		out.endElement();
		out.startElementClosed("colOff", "xdr");
		out.writeLong(fromColScale);
		out.endElement();
		out.startElementClosed("row", "xdr");
		out.writeLong(fromRow);
		out.endElement();
		out.startElementClosed("rowOff", "xdr");
		out.writeLong(fromRowScale);
		out.endElement();
		out.endElement();

		out.startElementClosed("to", "xdr");
		out.startElementClosed("col", "xdr");
		out.writeLong(toCol);
		out.endElement();
		out.startElementClosed("colOff", "xdr");
		out.writeLong(toColScale);
		out.endElement();
		out.startElementClosed("row", "xdr");
		out.writeLong(toRow);
		out.endElement();
		out.startElementClosed("rowOff", "xdr");
		out.writeLong(toRowScale);
		out.endElement();
		out.endElement();
	}
	
	// scale is given in 1/1024 of the column width
	private int columnWidthToEmu(int col, int scale)
	{
		// Width comes from the sheet object at this node's sheet index. For example, width 10 and
		// scale 512 give 10 * 6.10230016708374 * 49.609375 * 512 / 1024 + 0.5, about 1514.16,
		// truncated to 1514. When no sheet object exists, the scale is returned unchanged. The
		// local aj named sheet hides the DrawingNode field within this method.
		int sheetPos = sheet.getSheetIndex();
		aj sheet = _workbook.FP(sheetPos);

		if (sheet != null)
		{
			int width = sheet.h(col, false);
	
			return (int)((width * 6.10230016708374 * 49.609375) * scale / 1024.0 + 0.5);
		}
		else return scale;
	}
	
	// scale is given in 1/256 of the row height
	private int rowHeightToEmu(int row, int scale)
	{
		// Row height is converted through UnitConverter and then scaled by scale/256 using a
		// shift: a converted height of 190500 with scale 128 gives 95250. A missing sheet object
		// returns the scale unchanged.
		int sheetPos = sheet.getSheetIndex();
		aj sheet = _workbook.FP(sheetPos);
		
		if (sheet != null)
		{
			int height = sheet.f(row, false);
	
			return (UnitConverter.toEmu(UnitConverter.convertRowHeight(height)) * scale) >> 8;
		}
		else return scale;
	}
	
	/**
	 * Top-level shapes (null childRect) take their rectangle from _workbook.a for this sheet
	 * index. Nested shapes are mapped by computeShapeBounds, and a new Rect is built from the
	 * result. In both cases the fields are updated for the caller to write.
	 */
	private Rect resolveShapeBounds(DrawingObject parent,
		Rect childRect, DrawingObject shape)
	{
		Rect shapeRect = null;
		
		if (childRect == null)
		{
			int sheetPos = sheet.getSheetIndex();
			Rect rect = _workbook.a(sheetPos, shape);
			_x = rect.left;
			_y = rect.top;
			extentCx = rect.width();
			extentCy = rect.height();
			shapeRect = rect;
		}
		else
		{
			computeShapeBounds(parent, childRect, shape);
			shapeRect = new Rect(_x, _y, _x + extentCx, _y + extentCy);
		}
		
		return shapeRect;
	}
	
	/**
	 * Writes the empty xdr:clientData and then closes the anchor opened by writeTwoCellAnchor.
	 */
	private void writeClientData(CellShape obj) throws IOException
	{
		out.emptyElement("clientData", "xdr");
		out.endElement();
	}
	
	/**
	 * Finds a ChartNode relationship whose sheet index lies in 0 up to but not including
	 * _workbook.bmh() and whose chart index, looked up through that sheet object's Bu, yields the
	 * same object as chart. The id is rId followed by the relationship position plus one, as in
	 * findImageRelationId.
	 */
	private String findChartRelationId(h chart)
	{
		String id = null;
		RelationshipCollection rels = sheet.getRelationships();

		if (rels != null)
		{
			int relCount = rels.getRelationshipCount();

			for (int i = 0; i < relCount; i++)
			{
				PackageNode part = rels.getRelationshipPart(i);

				if (part instanceof ChartNode)
				{
					int sheetPos = ((ChartNode)part).getSheetIndex();

					if (sheetPos >= 0 && sheetPos < _workbook.bmh())
					{
						aj sheet = _workbook.FP(sheetPos);

						if (sheet != null && sheet.Bu(((ChartNode)part).getChartIndex()) == chart)
						{
							id = "rId" + (i + 1);
							break;
						}
					}
				}
			}
		}

		return id;
	}

	/**
	 * Starts the document and opens the xdr:wsDr root with the xdr and a namespaces. The root
	 * stays open until writeXml or writeAbsoluteChartAnchor closes it.
	 */
	private void start() throws IOException
	{
		out.startDocument();
		out.startElement("wsDr", "xdr");
		out.declareNamespace(
			"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing",
			"xdr");
		out.declareNamespace(
			"http://schemas.openxmlformats.org/drawingml/2006/main", "a");
		out.closeStartTag();
	}

	/**
	 * Writes a whole drawing holding one absolute anchor at 0,0 with fixed extents. The anchor
	 * contains a frame for Bu(0) of the sheet object when the node's sheet index is valid and
	 * getChartCount is positive.
	 */
	private void writeAbsoluteChartAnchor(XmlWriter out)
		throws IOException
	{
		if (out == null)
			return;
		
		this.out = out;

		start();

		out.startElementClosed("absoluteAnchor", "xdr");
		out.startElement("pos", "xdr");
		out.addLongAttribute("y", null, 0);
		out.addLongAttribute("x", null, 0);
		out.endEmptyElement();

		out.startElement("ext", "xdr");
		out.addLongAttribute("cy", null, 6080125);
		out.addLongAttribute("cx", null, 9302750);
		out.endEmptyElement();

		h chart = null;

		// Any failure while looking up the chart is swallowed, leaving chart null, so the anchor
		// is written without a frame.
		try
		{
			int sheetPos = sheet.getSheetIndex();
			aj sheet = null;
			
			if (sheetPos >= 0 && _workbook.bmh() > sheetPos)
				sheet = _workbook.FP(sheetPos);
			
			if (sheet != null && sheet.getChartCount() > 0)
				chart = sheet.Bu(0);
		}
		catch (Throwable t)
		{
		}

		writeLegacyChartFrame(out, chart);

		// Writes the empty clientData; the endElement after it closes absoluteAnchor, and the
		// endElement in the block below closes wsDr and clears out.
		out.emptyElement("clientData", "xdr");
		out.endElement();

		if (this.out != null)
		{
			this.out.endElement();
			this.out = null;
		}
	}

	@Override
	void writeXml(XmlWriter out) throws IOException
	{
		// Without both a node and a workbook, nothing at all is written, not even the root.
		if (sheet != null && _workbook != null)
		{
			ShapeSelector shapes = sheet.getShapesManager();
	
			if (shapes == null)
			{
				// Shape type 1 with no shapes manager gets the absolute chart anchor; any other
				// type with no manager writes nothing.
				if (sheet.getShapeType() == 1)
				{
					_id = 1;
					writeAbsoluteChartAnchor(out);
				}
			}
			else
			{
				// out starts null so the root is opened only when the first writable shape is
				// found; a sheet whose shapes are all skipped produces no output.
				this.out = null;
				_id = 1;
				
				int count = shapes.getShapeCount();
	
				for (int i = 0; i < count; i++)
				{
					CellShape shape = shapes.getShape(i);
					
					if (shape == null)
						continue;
					
					// A shape with children is written as a group inside its own anchor; the
					// checks below still run for the same shape.
					if (shape.getChildCount() > 0)
					{
						if (this.out == null)
						{
							this.out = out;
							start();
						}
						
						writeTwoCellAnchor(shape);
						writeShapeGroup(null, null, shape);
						writeClientData(shape);
					}
					
					if (shape instanceof ImageCell)
					{
						// Pictures without an image entry and chart views without a sheet are
						// skipped before any anchor is opened.
						if (((ImageCell)shape).getEntry() == null)
							continue;
						
						if (this.out == null)
						{
							this.out = out;
							start();
						}
	
						writeTwoCellAnchor(shape);
						writePictureShape(null, null, (ImageCell)shape);
						writeClientData(shape);
					}
					
					if (shape instanceof SheetObjectView)
					{
						if (((SheetObjectView)shape).getSheet() == null)
							continue;
						
						if (this.out == null)
						{
							this.out = out;
							start();
						}
	
						writeTwoCellAnchor(shape);
						writeChartShape(null, null, (SheetObjectView)shape);
						writeClientData(shape);
					}
				}
				
				// Closes wsDr only if a root was started, then clears out so a later call begins
				// fresh.
				if (this.out != null)
				{
					this.out.endElement();
					this.out = null;
				}
			}
		}
	}
}
