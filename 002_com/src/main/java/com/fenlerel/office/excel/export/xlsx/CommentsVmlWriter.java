/*
 * Produces the VML drawing part for one sheet's cell comments: a shape layout, one shared shape
 * type, and a hidden note shape for each comment the sheet returns from jM. The sheet and its
 * index come from the VmlDrawingNode at construction, and the index fixes both the id prefix and
 * the shape ids, so ids differ between sheets. Each shape's margins are derived by summing the
 * sheet's column and row sizes up to the comment's cell. The measured character width is cached
 * and reused for every later shape of the same writer.
 */
package com.fenlerel.office.excel.export.xlsx;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.t;

public class CommentsVmlWriter extends PartWriter {
	
	private am _sheet  = null;	
	private int sheetIndex = 0;
	private String shapeIdPrefix = null;
	/**
	 * Width of the digit "0" in whole units; -1 means not measured yet, and defaultCharWidth fills
	 * it on first use.
	 */
	private int charWidth = -1;	

	public CommentsVmlWriter(WriterContext context, VmlDrawingNode node) {
		super(context);
		
		_sheet = node.getSheet();
		sheetIndex = node.getIndex();
		// Must run after sheetIndex is set, since the prefix is built from it; the shape type and
		// every shape id reuse this prefix.
		shapeIdPrefix = buildShapeIdPrefix();		
	}

	@Override
	void write(XmlWriter writer) {
		
		// Write root
		
		writer.startElement("xml", null);						
		writer.declareNamespace("urn:schemas-microsoft-com:vml", "v");
		writer.declareNamespace("urn:schemas-microsoft-com:office:office", "o");
		writer.declareNamespace("urn:schemas-microsoft-com:office:excel", "x");
		writer.closeStartTag();
		
		// The shape type is written before the shapes because each shape's type attribute points
		// to its id.
		writeShapeLayout(writer);
		
		writeShapeType(writer);			
		
		writeShapes(writer);
		
		writer.endElement();	
	}	
	
	private void writeShapeLayout(XmlWriter writer) {
		writer.startElement("shapelayout", "o");			
		writer.addAttribute("ext", "v", "edit");
		writer.closeStartTag();			
		writer.startElement("idmap", "o");
		writer.addAttribute("ext", "v", "edit");
		writer.addAttribute("data", null, 1);				
		writer.endEmptyElement();				
		writer.endElement();		
	}
	
	private void writeShapeType(XmlWriter writer) {		
		writer.startElement("shapetype", "v");
		String id = shapeIdPrefix + "_t202";
		writer.addAttribute("id", null, id);
		writer.addAttribute("coordsize", null, "21600,21600");
		writer.addAttribute("spt", "o", "202");
		writer.addAttribute("path", null, "m,l,21600r21600,l21600,xe");
		writer.closeStartTag();				
		
		writer.startElement("stroke", "v");
		writer.addAttribute("joinstyle", null, "miter");				
		writer.endEmptyElement();
		
		writer.startElement("path", "v");
		writer.addAttribute("gradientshapeok", null, "t");
		writer.addAttribute("connecttype", "o", "rect");				
		writer.endEmptyElement();
				
		writer.endElement();	
	}	
			
	/**
	 * Left-pads the sheet index with zeros to four digits and adds "_x", so index 7 gives
	 * "_x0007"; an index of four or more digits is used as is.
	 */
	private String buildShapeIdPrefix() {
		String prefix = new String();
		prefix += sheetIndex;
		int len = prefix.length();
		
		for (int i = len; i < 4; i++)
			prefix = "0" + prefix;
		
		prefix = "_x" + prefix;
		
		return prefix;
	}
	
	private void writeShapes(XmlWriter writer) {
		if (_sheet == null)
			return;		
		int count = _sheet.bSk();
			
		for (int i = 0; i < count; i++) {
			t cn = _sheet.jM(i);
			writeShape(writer, i, cn);
		}
	}
	
	private void writeShape(XmlWriter writer, int commentIndex, t comment) {		
		if (comment == null)
			return;	
		
		// Ids are grouped in blocks of 1024 per sheet and counted from 1: sheet 0, comment 2 gives
		// (0+1)*1024+2+1 = 1027, so the id is "_x0000_s1027".
		int shapeId = (sheetIndex + 1) * 1024 + commentIndex + 1;		
		String id = shapeIdPrefix + "_s" + shapeId;
		String type = "#" + shapeIdPrefix + "_t202";
		
		// Margins are in points: horizontally from the column sizes up to and including the
		// comment's column, vertically from the sizes of the rows above it.
		int leftMargin = columnPixelOffset(comment.bBd());		
		int topMargin = rowPointOffset(comment.getRow());
		
		String style = "position:absolute;&#xA;  margin-left:" + leftMargin + "pt;margin-top:" + topMargin + "pt;width:96pt;height:55.5pt;z-index:1;&#xA;  visibility:hidden";		
		
		writer.startElement("shape", "v");
		writer.addAttribute("id", null, id);
		writer.addAttribute("type", null, type);
		writer.addAttribute("style", null, style);
		writer.addAttribute("fillcolor", null, "#ffffe1");
		writer.addAttribute("insetmode", "o", "auto");
		writer.closeStartTag();
		
			writer.startElement("fill", "v");
			writer.addAttribute("color2", null, "#ffffe1");
			writer.endEmptyElement();
			writer.startElement("shadow", "v");				
			writer.addAttribute("on", null, "t");
			writer.addAttribute("color", null, "black");
			writer.addAttribute("obscured", null, "t");
			writer.endEmptyElement();			
			writer.startElement("path", "v");
			writer.addAttribute("connecttype", "o", "none");		
			writer.endEmptyElement();
			
			writer.startElement("textbox", "v");
			writer.addAttribute("style", null, "mso-direction-alt:auto");
			writer.closeStartTag();					
		
				writer.startElement("div", null);
				writer.addAttribute("style", null, "text-align:left");
				writer.endEmptyElement();
			
			writer.endElement();			
			
			writer.startElement("ClientData", "x");
			writer.addAttribute("ObjectType", null, "Note");
			writer.closeStartTag();
				
				writer.startElement("MoveWithCells", "x");
				writer.endEmptyElement();					
				writer.startElement("SizeWithCells", "x");
				writer.endEmptyElement();
					
				writer.startElement("Anchor", "x");
				writer.closeStartTag();
					// The anchor starts one column right of the cell at the cell's row and ends
					// three columns right and four rows down, each paired with a fixed offset; a
					// comment at column 2, row 5 gives "3, 15, 5, 0, 5, 15, 9, 4".
					String anchor = new String();					
					anchor += (comment.bBd() + 1) + ", 15, ";
					anchor += comment.getRow() + ", 0, ";
					anchor += (comment.bBd() + 3) + ", 15, ";
					anchor += (comment.getRow() + 4) + ", 4";					
					writer.writeEscapedText(anchor);
				writer.endElement();
				
				writer.startElement("AutoFill", "x");
				writer.closeStartTag();
					writer.writeEscapedText("False");
				writer.endElement();
						
				writer.startElement("Row", "x");
				writer.closeStartTag();
					writer.writeLong(comment.getRow());
				writer.endElement();
					
				writer.startElement("Column", "x");
				writer.closeStartTag();
					writer.writeLong(comment.bBd());
				writer.endElement();
				
		    writer.endElement();
		
		writer.endElement();		
	}	
	
	/**
	 * Sums k(i, true) for columns 0 through column, scales by the default character width, divides
	 * by 256 with rounding, then adds 10; with width 7 and a sum of 2304, (7*2304+128)/256 = 63,
	 * giving 73.
	 */
	private int columnPixelOffset(int column) {
		 int afterLeftColumns = 0;
		 
		 for (int i = 0; i <= column; i++)
			 afterLeftColumns += _sheet.k(i, true);
		 
		 int dCharSize = defaultCharWidth();		 
		 int result = (dCharSize * afterLeftColumns + 128) / 256 + 10;		 

		 return result;		
	}
	
	/**
	 * Sums the values from columnWidthPixels for rows 0 to row-1 and divides by 20 with
	 * truncation, so a total of 610 gives a top margin of 30.
	 */
	private int rowPointOffset(int row) {
		 int afterAboveRows = 0;
		 
		 for (int i = 0; i < row; i++)
			 afterAboveRows += columnWidthPixels(i, true);

		 int result = afterAboveRows / 20;
		 
		 return result;		
	}
	
	/**
	 * Measures "0" with the default typeface at text size 20, rounds to the nearest whole unit and
	 * halves it, so a measured 14.3 becomes 14 and then 7; the result is stored so the Paint is
	 * built only once per writer.
	 */
	private int defaultCharWidth() {
		if (charWidth == -1) {
			Paint dCharPaint = new Paint();
			dCharPaint.setShader(null);
			dCharPaint.setTypeface(Typeface.DEFAULT);
			dCharPaint.setTextSize(20F);
			dCharPaint.setTextAlign(Paint.Align.LEFT);
			dCharPaint.setFlags(Paint.ANTI_ALIAS_FLAG);		
			
			float width = dCharPaint.measureText("0");
			
			charWidth = (int)(width + 0.5);
			charWidth >>= 1;		
		}
		
		return charWidth;
	}
	
	/**
	 * Returns the row's bIb() value, or 0 when graphics is true and the row's bIf() is set; a row
	 * that Lr does not return falls back to the sheet's bxF().
	 */
	private int columnWidthPixels(int rowIndex, boolean graphics) {
		ai row = _sheet.Lr(rowIndex);
		if (row != null) {
			if(!graphics || !row.bIf()) {
				return (int)row.bIb();									
			} else {
				return 0;
			}			
		} else {			
			return (int)_sheet.bxF();					
		}
	}
}
