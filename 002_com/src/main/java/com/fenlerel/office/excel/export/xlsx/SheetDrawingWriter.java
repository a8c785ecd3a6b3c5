/*
 * Writes a sheet's drawing part as a DrawingML spreadsheetDrawing document whose root is xdr:wsDr.
 * write walks the top-level shapes of the sheet's ShapeController, and each written shape gets a
 * twoCellAnchor opened by writeAnchorFrom and closed by writeClientData, with a group, picture or
 * chart frame between them. Groups recurse through writeGroup, and positions from layoutShape or
 * resolveBounds are left in the shared _x, _y, extentWidth and extentHeight fields for the next
 * off/ext elements. Pictures and charts point to targets by "rId" plus their 1-based index in the
 * sheet's relationships part, and are skipped when none matches. With no controller and shape type
 * 1, one absoluteAnchor carries the sheet's first chart instead.
 */
package com.fenlerel.office.excel.export.xlsx;

import android.graphics.Rect;

import com.fenlerel.office.excel.shapes.CellShape;
import com.fenlerel.office.excel.shapes.ChartDrawable;
import com.fenlerel.office.excel.shapes.DrawingContext;
import com.fenlerel.office.excel.shapes.DrawingShape;
import com.fenlerel.office.excel.shapes.ImageShape;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.util.UnitConverter;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.l;

public class SheetDrawingWriter extends PartWriter
{
	private DrawingNode sheet;
	/**
	 * Next cNvPr id: reset to 1 per write and incremented once per group, picture or chart element
	 * actually written.
	 */
	private int _id;
	/**
	 * Null until the first shape needs output; start() runs lazily, so a sheet with nothing to
	 * draw produces no document.
	 */
	private XmlWriter xmlWriter;
	private at _workbook;
	/**
	 * Scratch results of layoutShape and resolveBounds, read by the off/ext elements written right
	 * after the call.
	 */
	private int _x, _y;
	private int extentHeight;
	private int extentWidth;
	
	
	public SheetDrawingWriter(WriterContext context, DrawingNode sheet, at book)
	{
		super(context);
		this.sheet = sheet;
		this._workbook = book;
	}
	
	/**
	 * Matches by reference: the id is "rId" plus the 1-based index of the first ImageNode whose
	 * entry from bSY() is the same object as entry; null when the relationships part is missing or
	 * nothing matches.
	 */
	private String findImageRelId(DrawingContext.ImageEntry entry)
	{
		RelationshipsPart part = sheet.getRelationships();
		String rId = null;
		if (part != null)
		{
			DrawingContext bounds = _workbook.bSY();
			int count = part.getRelationshipCount();
			for (int i = 0; i < count; i++)
			{
				PartNode node = part.getRelationshipPart(i);
				if (node instanceof ImageNode)
				{
					DrawingContext.ImageEntry image = bounds.getEntry(((ImageNode)node).getImageIndex());
					if (image == entry)
					{
						rId = "rId" + (i + 1);
						break;
					}
				}
			}
		}
		return rId;
	}

	/**
	 * Maps the shape's anchor from the group's inset coordinate space onto the parent rectangle;
	 * with no parent the result is offset 0,0 and a fixed 1905000 by 1905000 extent.
	 */
	private void layoutShape(DrawingShape group,
			Rect parent,
			DrawingShape shape)
	{
		_x = 0;
		_y = 0;
		extentWidth = 1905000;
		extentHeight = 1905000;
		if (parent != null)
		{
			Rect dest = shape.getAnchor();
			int left = group.getInsetLeft();
			int top = group.getInsetTop();
			int right = group.getInsetRight();
			int bottom = group.getInsetBottom();
			// Example: insets 0..1000 on both axes and parent (0,0,2000,4000) give sx 2 and sy 4,
			// so anchor (100,100,300,200) maps to (200,400,600,800), written as offset 200,400 and
			// extent 400 by 400.
			float sx = (float)parent.width() / (right - left);
			float sy = (float)parent.height() / (bottom - top);
			int dl = (int)(parent.left + (dest.left - left) * sx);
			int dt = (int)(parent.top + (dest.top - top) * sy);
			int dr = (int)(parent.left + (dest.right - left) * sx);
			int db = (int)(parent.top + (dest.bottom - top) * sy);
			// A quarter-turned shape keeps its centre but swaps width and height: mapped box
			// (200,400,600,600) has centre 400,500 and becomes offset 300,300 with extent 200 by
			// 400.
			if (shape.isQuarterTurn())
			{
				int width = db - dt;
				int height = dr - dl;
				int cx = (dr + dl) >> 1;
				int cy = (db + dt) >> 1;
				_x = cx - (width >> 1);
				_y = cy - (height >> 1);
				extentWidth = width;
				extentHeight = height;
			}
			else
			{
				_x = dl;
				_y = dt;
				extentWidth = dr - dl;
				extentHeight = db - dt;
			}
		}
	}
	
	private void writePicture(DrawingShape group,
			Rect parent,
			ImageShape shape)
	{
		// Nothing, not even an id, is written when the picture has no image relationship.
		String rId = this.findImageRelId(shape.getImageEntry());
		if (rId != null)
		{
			xmlWriter.writeOpenElement("pic", "xdr");
			xmlWriter.writeOpenElement("nvPicPr", "xdr");
			xmlWriter.startElement("cNvPr", "xdr");
			xmlWriter.addAttribute("id", null, _id);
			xmlWriter.addAttribute("name", null, "Picture " + _id);
			_id++;
			xmlWriter.endEmptyElement();
			xmlWriter.writeOpenElement("cNvPicPr", "xdr");
			xmlWriter.startElement("picLocks", "a");
			xmlWriter.addAttribute("noChangeAspect", null, 1L);
			xmlWriter.endEmptyElement();
			xmlWriter.endElement();
			xmlWriter.endElement();
			xmlWriter.writeOpenElement("blipFill", "xdr");
			xmlWriter.startElement("blip", "a");
			xmlWriter.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r");
			xmlWriter.addAttribute("embed", "r", rId);
			xmlWriter.addAttribute("cstate", null, "print");
			xmlWriter.endEmptyElement();
			xmlWriter.writeOpenElement("stretch", "a");
			xmlWriter.writeEmptyElement("fillRect", "a");
			xmlWriter.endElement();
			xmlWriter.endElement();
			xmlWriter.writeOpenElement("spPr", "xdr");
			if (shape.hasRotation())
			{
				xmlWriter.startElement("xfrm", "a");
				// rot counts 60000ths of a degree, so getRotation() is scaled by 60000; e.g. 90
				// becomes 5400000.
				int rot = shape.getRotation() * 60000;
				xmlWriter.addAttribute("rot", null, rot);
				xmlWriter.closeStartTag();
			}
			else
			{
				xmlWriter.writeOpenElement("xfrm", "a");
			}
			// Only off and ext below read the fields this sets; a top-level picture, with no
			// parent, gets the default offset and extent.
			layoutShape(group, parent, shape);
			xmlWriter.startElement("off", "a");
			xmlWriter.addAttribute("x", null, _x);
			xmlWriter.addAttribute("y", null, _y);
			xmlWriter.endEmptyElement();
			xmlWriter.startElement("ext", "a");
			xmlWriter.addAttribute("cx", null, extentWidth);
			xmlWriter.addAttribute("cy", null, extentHeight);
			xmlWriter.endEmptyElement();
			xmlWriter.endElement();
			xmlWriter.startElement("prstGeom", "a");
			xmlWriter.addAttribute("prst", null, "rect");
			xmlWriter.closeStartTag();
			xmlWriter.writeEmptyElement("avLst", "a");
			xmlWriter.endElement();
			xmlWriter.endElement();
			xmlWriter.endElement();
		}
	}
	
	/**
	 * The id is "rId" plus the 1-based position of the first ChartNode whose sheet index lies in
	 * 0..bSy()-1 and whose LB(index).GK(chartIndex) is the same object as chart; otherwise null.
	 */
	private String findChartRelId(l chart)
	{
		RelationshipsPart part = sheet.getRelationships();
		String rId = null;
		if (part != null)
		{
			int count = part.getRelationshipCount();
			for (int i = 0; i < count; i++)
			{
				PartNode node = part.getRelationshipPart(i);
				if (node instanceof ChartNode)
				{
					int pageNumber = ((ChartNode)node).getSheetIndex();
					if (pageNumber >= 0 && pageNumber < _workbook.bSy())
					{
						am page = _workbook.LB(pageNumber);
						if (page != null && page.GK(((ChartNode)node).getChartIndex()) == chart)
						{
							rId = "rId" + (i + 1);
							break;
						}
					}
				}
			}
		}
		return rId;
	}
	
	/**
	 * Used only for the absolute anchor, whose pos and ext carry the placement, so the frame's own
	 * xfrm is all zeros.
	 */
	private void writeChartFrame(XmlWriter writer, l chart)
	{
		if (chart != null)
		{
			String rId = findChartRelId(chart);
			if (rId != null)
			{
				writer.startElement("graphicFrame", "xdr");
				writer.addAttribute("macro", null, "");
				writer.closeStartTag();
				writer.writeOpenElement("nvGraphicFramePr", "xdr");
				writer.startElement("cNvPr", "xdr");
				writer.addAttribute("id", null, _id);
				writer.addAttribute("name", null, "Chart " + _id);
				_id++;
				writer.endEmptyElement();
				writer.writeOpenElement("cNvGraphicFramePr", "xdr");
				writer.startElement("graphicFrameLocks", "a");
				writer.addAttribute("noGrp", null, 1L);
				writer.endEmptyElement();
				writer.endElement();
				writer.endElement();
				writer.writeOpenElement("xfrm", "xdr");
				writer.startElement("off", "a");
				writer.addAttribute("x", null, 0L);
				writer.addAttribute("y", null, 0L);
				writer.endEmptyElement();
				writer.startElement("ext", "a");
				writer.addAttribute("cx", null, 0L);
				writer.addAttribute("cy", null, 0L);
				writer.endEmptyElement();
				writer.endElement();
				writer.writeOpenElement("graphic", "a");
				writer.startElement("graphicData", "a");
				writer.addAttribute("uri", null, "http://schemas.openxmlformats.org/drawingml/2006/chart");
				writer.closeStartTag();
				writer.startElement("chart", "c");
				writer.declareNamespace("http://schemas.openxmlformats.org/drawingml/2006/chart", "c");
				writer.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r");
				writer.addAttribute("id", "r", rId);
				writer.endEmptyElement();
				writer.endElement();
				writer.endElement();
				writer.endElement();
			}
		}
	}
	
	/**
	 * Same graphicFrame as writeChartFrame, but its xfrm comes from layoutShape, so charts inside
	 * groups get mapped coordinates.
	 */
	private void writeChartShape(DrawingShape group,
			Rect parent,
			ChartDrawable shape)
	{
		String rId = findChartRelId(shape.getChart());
		if (rId != null)
		{
			xmlWriter.startElement("graphicFrame", "xdr");
			xmlWriter.addAttribute("macro", null, "");
			xmlWriter.closeStartTag();
			xmlWriter.writeOpenElement("nvGraphicFramePr", "xdr");
			xmlWriter.startElement("cNvPr", "xdr");
			xmlWriter.addAttribute("id", null, _id);
			xmlWriter.addAttribute("name", null, "Chart " + _id);
			_id++;
			xmlWriter.endEmptyElement();
			xmlWriter.writeEmptyElement("cNvGraphicFramePr", "xdr");
			xmlWriter.endElement();
			xmlWriter.writeOpenElement("xfrm", "xdr");
			layoutShape(group, parent, shape);
			xmlWriter.startElement("off", "a");
			xmlWriter.addAttribute("x", null, _x);
			xmlWriter.addAttribute("y", null, _y);
			xmlWriter.endEmptyElement();
			xmlWriter.startElement("ext", "a");
			xmlWriter.addAttribute("cx", null, extentWidth);
			xmlWriter.addAttribute("cy", null, extentHeight);
			xmlWriter.endEmptyElement();
			xmlWriter.endElement();
			xmlWriter.writeOpenElement("graphic", "a");
			xmlWriter.startElement("graphicData", "a");
			xmlWriter.addAttribute("uri", null, "http://schemas.openxmlformats.org/drawingml/2006/chart");
			xmlWriter.closeStartTag();
			xmlWriter.startElement("chart", "c");
			xmlWriter.declareNamespace("http://schemas.openxmlformats.org/drawingml/2006/chart", "c");
			xmlWriter.declareNamespace("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r");
			xmlWriter.addAttribute("id", "r", rId);
			xmlWriter.endEmptyElement();
			xmlWriter.endElement();
			xmlWriter.endElement();
			xmlWriter.endElement();
		}
	}
	
	/**
	 * Top-level shapes take their bounds from _workbook.a for this sheet's index; nested ones are
	 * mapped by layoutShape. Either way the four scratch fields are set, and the returned
	 * rectangle is the parent for the shape's children.
	 */
	private Rect resolveBounds(DrawingShape group,
			Rect parent,
			DrawingShape shape)
	{
		Rect bounds;
		if (parent == null)
		{
			int pageNumber = sheet.getSheetIndex();
			bounds = _workbook.a(pageNumber, shape);
			_x = bounds.left;
			_y = bounds.top;
			extentWidth = bounds.width();
			extentHeight = bounds.height();
		}
		else
		{
			layoutShape(group, parent, shape);
			bounds = new Rect(_x, _y, _x + extentWidth, _y + extentHeight);
		}
		return bounds;
	}
	
	private void writeGroup(DrawingShape parent,
			Rect bounds,
			CellShape group)
	{
		xmlWriter.writeOpenElement("grpSp", "xdr");
		xmlWriter.startElement("nvGrpSpPr", "xdr");
		xmlWriter.startElement("cNvPr", "xdr");
		xmlWriter.addAttribute("id", null, _id);
		xmlWriter.addAttribute("name", null, "Group " + _id);
		_id++;
		xmlWriter.endEmptyElement();
		xmlWriter.writeEmptyElement("cNvGrpSpPr", "xdr");
		xmlWriter.endElement();
		xmlWriter.writeOpenElement("grpSpPr", "xdr");
		if (group.hasRotation())
		{
			xmlWriter.startElement("xfrm", "a");
			int rot = group.getRotation() * 60000;
			xmlWriter.addAttribute("rot", null, rot);
			xmlWriter.closeStartTag();
		}
		else
		{
			xmlWriter.writeOpenElement("xfrm", "a");
		}
		// Must run before the off and ext writes below, which read the fields it sets.
		Rect parentBounds = resolveBounds(parent, bounds, group);
		xmlWriter.startElement("off", "a");
		xmlWriter.addAttribute("x", null, _x);
		xmlWriter.addAttribute("y", null, _y);
		xmlWriter.endEmptyElement();
		xmlWriter.startElement("ext", "a");
		xmlWriter.addAttribute("cx", null, extentWidth);
		xmlWriter.addAttribute("cy", null, extentHeight);
		xmlWriter.endEmptyElement();
		// Child offset and extent equal the group's own, so children are placed in the same
		// coordinates as the group itself.
		xmlWriter.startElement("chOff", "a");
		xmlWriter.addAttribute("x", null, _x);
		xmlWriter.addAttribute("y", null, _y);
		xmlWriter.endEmptyElement();
		xmlWriter.startElement("chExt", "a");
		xmlWriter.addAttribute("cx", null, extentWidth);
		xmlWriter.addAttribute("cy", null, extentHeight);
		xmlWriter.endEmptyElement();
		xmlWriter.endElement();
		xmlWriter.endElement();
		// Children that are not CellShape are skipped; a child passing more than one test is
		// written once per matching branch.
		int count = group.getChildCount();
		for (int i = 0; i < count; i++)
		{
			DrawingShape shape = group.getChild(i);
			if (shape instanceof CellShape)
			{
				CellShape child = (CellShape)shape;
				if (child.getChildCount() > 0)
				{
					writeGroup(group, parentBounds, child);
				}
				if (child instanceof ImageShape)
				{
					writePicture(group, parentBounds, (ImageShape)child);
				}
				if (child instanceof ChartDrawable)
				{
					writeChartShape(group, parentBounds, (ChartDrawable)child);
				}
			}
		}
		xmlWriter.endElement();
	}
	
	private void start()
	{
		xmlWriter.writeStartDocument();
		xmlWriter.startElement("wsDr", "xdr");
		xmlWriter.declareNamespace("http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing", "xdr");
		xmlWriter.declareNamespace("http://schemas.openxmlformats.org/drawingml/2006/main", "a");
		xmlWriter.closeStartTag();
	}
	
	/**
	 * Multiplies x by page.k(column, false) and fixed factors, divides by 1024 and rounds half up
	 * with +0.5; if LB gives no page, x is returned unchanged.
	 */
	private int toEmuWidth(int column, int x)
	{
		int pageNumber = sheet.getSheetIndex();
		am page = _workbook.LB(pageNumber);
		if (page != null)
		{
			x = (int)(page.k(column, false) * 6.10230016708374 * 49.609375 * x / 1024.0 + 0.5);
		}
		return x;
	}
	
	/**
	 * Multiplies y by the page.i(row, false) value after UnitConverter scaling, then shifts right
	 * by 8, so y counts 256ths of it; e.g. a scaled value of 190500 with y 128 gives 95250.
	 */
	private int toEmuHeight(int row, int y)
	{
		int pageNumber = sheet.getSheetIndex();
		am page = _workbook.LB(pageNumber);
		if (page != null)
		{
			y = UnitConverter.pointsToEmu(UnitConverter.pixelsToPoints(page.i(row, false))) * y >> 8;
		}
		return y;
	}
	
	/**
	 * Opens the twoCellAnchor and writes its from/to cells; the anchor stays open until
	 * writeClientData closes it, so each call must be followed by the content and then
	 * writeClientData.
	 */
	private void writeAnchorFrom(CellShape shape)
	{
		int leftCell = shape.getLeftCell();
		int topCell = shape.getTopCell();
		int rightCell = shape.getRightCell();
		int bottomCell = shape.getBottomCell();
		int leftFraction = shape.getLeftFraction();
		int topFraction = shape.getTopFraction();
		int rightFraction = shape.getRightFraction();
		int bottomFraction = shape.getBottomFraction();
		// Fractional shapes already hold offsets ready to write; others are converted here.
		if (!shape.isFractional())
		{
			leftFraction = toEmuWidth(leftCell, leftFraction);
			topFraction = toEmuHeight(topCell, topFraction);
			rightFraction = toEmuWidth(rightCell, rightFraction);
			bottomFraction = toEmuHeight(bottomCell, bottomFraction);
		}
		xmlWriter.writeOpenElement("twoCellAnchor", "xdr");
		xmlWriter.writeOpenElement("from", "xdr");
		xmlWriter.writeOpenElement("col", "xdr");
		xmlWriter.writeLong(leftCell);
		xmlWriter.endElement();
		xmlWriter.writeOpenElement("colOff", "xdr");
		xmlWriter.writeLong(leftFraction);
		xmlWriter.endElement();
		xmlWriter.writeOpenElement("row", "xdr");
		xmlWriter.writeLong(topCell);
		xmlWriter.endElement();
		xmlWriter.writeOpenElement("rowOff", "xdr");
		xmlWriter.writeLong(topFraction);
		xmlWriter.endElement();
		xmlWriter.endElement();
		xmlWriter.writeOpenElement("to", "xdr");
		xmlWriter.writeOpenElement("col", "xdr");
		xmlWriter.writeLong(rightCell);
		xmlWriter.endElement();
		xmlWriter.writeOpenElement("colOff", "xdr");
		xmlWriter.writeLong(rightFraction);
		xmlWriter.endElement();
		xmlWriter.writeOpenElement("row", "xdr");
		xmlWriter.writeLong(bottomCell);
		xmlWriter.endElement();
		xmlWriter.writeOpenElement("rowOff", "xdr");
		xmlWriter.writeLong(bottomFraction);
		xmlWriter.endElement();
		xmlWriter.endElement();
	}
	
	private void writeClientData(CellShape shape)
	{
		xmlWriter.writeEmptyElement("clientData", "xdr");
		// Closes the twoCellAnchor opened in writeAnchorFrom.
		xmlWriter.endElement();
	}
	
	/**
	 * Writes a whole document by itself: opens the root, writes one absoluteAnchor at 0,0 with a
	 * fixed extent, then closes both.
	 */
	private void writeAbsoluteAnchor(XmlWriter writer)
	{
		if (writer != null)
		{
			this.xmlWriter = writer;
			start();
			writer.writeOpenElement("absoluteAnchor", "xdr");
			writer.startElement("pos", "xdr");
			{
				writer.addAttribute("y", null, 0L);
				writer.addAttribute("x", null, 0L);
			}
			writer.endEmptyElement();
			writer.startElement("ext", "xdr");
			{
				writer.addAttribute("cy", null, 6080125L);
				writer.addAttribute("cx", null, 9302750L);
			}
			writer.endEmptyElement();
			l chart = null;
			// Any failure while finding the sheet's first chart is swallowed, leaving chart null,
			// so the anchor is written with no frame.
			try
			{
				int pageNumber = sheet.getSheetIndex();
				am page = (pageNumber >= 0 && _workbook.bSy() > pageNumber) ? _workbook.LB(pageNumber) : null;
				chart = (page != null && page.bSa() > 0) ? page.GK(0) : null;
			}
			catch (Throwable error)
			{
			}
			this.writeChartFrame(writer, chart);
			writer.writeEmptyElement("clientData", "xdr");
			// Closes absoluteAnchor; the block below closes wsDr.
			writer.endElement();
			if (xmlWriter != null)
			{
				xmlWriter.endElement();
				xmlWriter = null;
			}
		}
	}

	@Override
	void write(XmlWriter writer)
	{
		if (sheet != null &&
				_workbook != null)
		{
			ShapeController controller = sheet.getShapesManager();
			if (controller != null)
			{
				xmlWriter = null;
				_id = 1;
				int count = controller.getShapeCount();
				for (int i = 0; i < count; i++)
				{
					CellShape shape = controller.getShape(i);
					if (shape != null)
					{
						if (shape.getChildCount() > 0)
						{
							if (xmlWriter == null)
							{
								xmlWriter = writer;
								start();
							}
							writeAnchorFrom(shape);
							writeGroup(null, null, shape);
							writeClientData(shape);
						}
						if (shape instanceof ImageShape)
						{
							ImageShape image = (ImageShape)shape;
							// continue also skips the chart test below, so an image shape with no
							// image entry writes nothing.
							if (image.getImageEntry() == null)
							{
								continue;
							}
							if (xmlWriter == null)
							{
								xmlWriter = writer;
								start();
							}
							writeAnchorFrom(shape);
							writePicture(null, null, (ImageShape)shape);
							writeClientData(shape);
						}
						if (shape instanceof ChartDrawable)
						{
							ChartDrawable chart = (ChartDrawable)shape;
							if (chart.getChart() != null)
							{
								if (xmlWriter == null)
								{
									xmlWriter = writer;
									start();
								}
								writeAnchorFrom(shape);
								writeChartShape(null, null, chart);
								writeClientData(shape);
							}
						}
					}
				}
				// Closes wsDr only if some shape opened the document.
				if (xmlWriter != null)
				{
					xmlWriter.endElement();
					xmlWriter = null;
				}
			}
			else if (sheet.getShapeType() == 1)
			{
				_id = 1;
				writeAbsoluteAnchor(writer);
			}
		}
	}
}
