/*
 * Turns a DrawingML table into one grouped table shape. The builder is reset when the table opens.
 * Nested states then feed it in document order: the style flags and id, the column widths, and
 * each row followed by its cells. When the table element closes, the builder builds the result and
 * hands it to the slide context. Cells are collected by CellState, which also acts as the fill
 * listener, so a fill read from tcPr lands on the cell being read.
 */
package com.fenlerel.office.OOXML.shape.handlers;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.BlipFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.FillListener;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.GradientFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.NoFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.PatternFillHandler;
import com.fenlerel.office.OOXML.drawingml.handlers.fill.SolidFillHandler;
import com.fenlerel.office.OOXML.shape.TableLayoutBuilder;
import com.fenlerel.office.OOXML.shape.handlers.text.TextBodyHandler;
import com.fenlerel.office.OOXML.theme.BoxHost;
import com.fenlerel.office.OOXML.theme.FillStyle;
import com.fenlerel.office.OOXML.theme.LineRef;
import com.fenlerel.office.OOXML.theme.LineStyle;
import com.fenlerel.office.powerpoint.formats.shapes.ShapeConverter;
import com.fenlerel.office.powerpoint.formats.shapes.SlideShowContext;
import com.fenlerel.office.powerpoint.formats.shapes.TableCellBuilder;
import com.fenlerel.office.util.UnitConverter;

import org.xml.sax.Attributes;

/**
 * Reads a table (a:tbl of a graphic frame) into a table shape: tblPr's flags and table style
 * id, the grid's column widths, and each row (a:tr, its height) with its cells (a:tc: the span,
 * the text body, tcPr's margins, borders lnL, lnR, lnT, lnB and fill). A cell that continues a
 * horizontal merge (hMerge) is covered by the cell before it. When the table ends it is built at
 * the frame's position and added to the current group.
 */
public class TableHandler extends ParseState {
	protected ShapeConverter frame;
	/**
	 * One builder per handler, shared by all nested states. It is reset in open and consumed in
	 * close.
	 */
	protected TableLayoutBuilder builder = new TableLayoutBuilder();

	public TableHandler(ShapeConverter frame) {
		this.frame = frame;
	}

	static String plainName(String qname) {
		return qname.substring(qname.lastIndexOf(':') + 1);
	}

	/**
	 * Null-safe: an absent attribute counts as false, and only "1" or "true" count as true.
	 */
	static boolean isTrue(String val) {
		return val != null && (val.equals("1") || val.equals("true"));
	}

	/**
	 * An absent attribute gives 0. The value is parsed as a long and narrowed to int before the
	 * EMU conversion.
	 */
	static int emu(String val) {
		return val != null ? UnitConverter.fromEmu((int) Long.parseLong(val)) : 0;
	}

	@Override
	public void open(String qname, Attributes attrs, BaseOoxmlHandler parser) throws OOXMLException {
		// Clears anything a previous table left and binds the builder to this frame before any
		// child element is read.
		builder.reset(frame);
	}

	@Override
	public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
		String name = plainName(qname);
		if (name.equals("tblPr")) {
			// All six flags come from tblPr's attributes, so they are set before the child state
			// reads its elements.
			builder.setFirstRow(isTrue(attrs.getValue("firstRow")));
			builder.setFirstCol(isTrue(attrs.getValue("firstCol")));
			builder.setLastRow(isTrue(attrs.getValue("lastRow")));
			builder.setLastCol(isTrue(attrs.getValue("lastCol")));
			builder.setBandRows(isTrue(attrs.getValue("bandRow")));
			builder.setBandCols(isTrue(attrs.getValue("bandCol")));
			startChild(new TablePropertiesState(), parser, qname, attrs);
		} else if (name.equals("tblGrid")) {
			startChild(new GridState(), parser, qname, attrs);
		} else if (name.equals("tr")) {
			// The row is added with its height before RowState reads its cells, so every cell
			// added later belongs after this row in the builder.
			builder.addRow(emu(attrs.getValue("h")));
			startChild(new RowState(), parser, qname, attrs);
		} else {
			parser.redirectToSkip();
		}
	}

	@Override
	protected void close(BaseOoxmlHandler parser) throws OOXMLException {
		// The owner must be a SlideShowContext, otherwise the cast throws. By this point every row
		// and cell has been added.
		SlideShowContext context = (SlideShowContext) parser.getOwner();
		context.applyGroup(builder.build(frame));
	}

	/** tblPr: the table style id. */
	class TablePropertiesState extends ParseState {
		/**
		 * Character data can arrive in several chunks, so it is collected here and trimmed only at
		 * close.
		 */
		StringBuilder styleId = new StringBuilder();

		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			if (plainName(qname).equals("tableStyleId")) {
				startChild(new ParseState() {
					@Override
					public void characters(BaseOoxmlHandler parser, char[] ch, int start, int length) {
						styleId.append(ch, start, length);
					}
				}, parser, qname, attrs);
			} else {
				parser.redirectToSkip();
			}
		}

		@Override
		protected void close(BaseOoxmlHandler parser) throws OOXMLException {
			// With no tableStyleId, or an empty one, no style name is set.
			if (styleId.length() > 0) {
				builder.setStyleName(styleId.toString().trim());
			}
		}
	}

	/** tblGrid: the column widths. */
	class GridState extends ParseState {
		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			if (plainName(qname).equals("gridCol")) {
				builder.addCellWidth(emu(attrs.getValue("w")));
			}
			// Every child is skipped, gridCol included, because a width comes from the attribute
			// alone. The order of the gridCol elements gives the order of the columns.
			parser.redirectToSkip();
		}
	}

	/** tr: its cells. */
	class RowState extends ParseState {
		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			// A cell with hMerge set is skipped whole: it gets no builder cell and its text is
			// dropped. The cell before it covers that column through its gridSpan.
			if (plainName(qname).equals("tc") && !isTrue(attrs.getValue("hMerge"))) {
				TableCellBuilder cell = new TableCellBuilder();
				cell.initialize(frame.getContext(), frame.getDrawing());
				// a table cell shape
				cell.setLocked(true);
				String span = attrs.getValue("gridSpan");
				if (span != null) {
					// For example, gridSpan="2" passes 2 here. Without the attribute the builder's
					// default stays.
					cell.setLevel(Integer.parseInt(span));
				}
				startChild(new CellState(cell), parser, qname, attrs);
			} else {
				parser.redirectToSkip();
			}
		}

		@Override
		protected void close(BaseOoxmlHandler parser) throws OOXMLException {
			// Runs after the row's last cell has been added.
			builder.updateMaxRowSize();
		}
	}

	/** tc: its text and properties. */
	class CellState extends ParseState implements FillListener {
		TableCellBuilder cell;

		CellState(TableCellBuilder cell) {
			this.cell = cell;
		}

		@Override
		public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
			String name = plainName(qname);
			if (name.equals("txBody")) {
				startChild(new TextBodyHandler(cell.getTextContext()), parser, qname, attrs);
			} else if (name.equals("tcPr")) {
				String left = attrs.getValue("marL");
				String top = attrs.getValue("marT");
				String right = attrs.getValue("marR");
				String bottom = attrs.getValue("marB");
				// Margins are passed as written, without the EMU conversion that widths and
				// heights get. An absent margin is sent as -1.
				cell.setMargins(left != null ? Integer.parseInt(left) : -1, top != null ? Integer.parseInt(top) : -1,
						right != null ? Integer.parseInt(right) : -1, bottom != null ? Integer.parseInt(bottom) : -1);
				startChild(new CellPropertiesState(), parser, qname, attrs);
			} else {
				parser.redirectToSkip();
			}
		}

		@Override
		protected void close(BaseOoxmlHandler parser) throws OOXMLException {
			// A cell reaches the builder only when its tc closes, after its text and tcPr are
			// complete.
			builder.addChild(cell);
		}

		@Override
		public void applyFill(FillStyle fill) {
			// Called by the fill handlers started in CellPropertiesState.
			cell.setFill(fill);
		}

		@Override
		public BoxHost getBoxHost() {
			return cell.getShape();
		}

		/** tcPr: the borders and the fill. */
		class CellPropertiesState extends ParseState {
			@Override
			public void handleElement(BaseOoxmlHandler parser, String qname, Attributes attrs) throws OOXMLException {
				String name = plainName(qname);
				// Border slots run left, right, top, bottom as 0 to 3. Any other element gives -1
				// and is treated as a fill or skipped.
				final int index = name.equals("lnL") ? 0 : name.equals("lnR") ? 1 : name.equals("lnT") ? 2
						: name.equals("lnB") ? 3 : -1;
				ParseState child = null;
				if (index != -1) {
					// The anonymous handler captures the final index, so the finished line is
					// stored in the border slot of the element that started it.
					child = new ShapePropertiesHandler.LineHandler(cell) {
						@Override
						protected void applyLine(LineRef line) {
							LineStyle border = new LineStyle();
							border.line = line;
							cell.setBorder(index, border);
						}
					};
				} else if (name.equals("noFill")) {
					child = new NoFillHandler(CellState.this);
				} else if (name.equals("solidFill")) {
					child = new SolidFillHandler(CellState.this);
				} else if (name.equals("gradFill")) {
					child = new GradientFillHandler(CellState.this);
				} else if (name.equals("pattFill")) {
					child = new PatternFillHandler(CellState.this);
				} else if (name.equals("blipFill")) {
					child = new BlipFillHandler(CellState.this);
				}
				// Effects and any other tcPr child not listed above are skipped.
				if (child == null) {
					parser.redirectToSkip();
				} else {
					startChild(child, parser, qname, attrs);
				}
			}
		}
	}
}
