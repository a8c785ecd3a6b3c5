/*
 * Produces a plain-text dump of every property layer that can affect the character at one document
 * position. The layers are span properties, any attached graphic, the span style chain, the
 * defaults, paragraph and list properties, the paragraph style chain, section and document
 * properties, and table properties for each nesting level. The three append*Style helpers recurse
 * through base styles and print each level under a "-- base --" marker. Every helper writes into
 * the shared output field that describe rebuilds.
 */
package com.fenlerel.office.word.documentModel.properties;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

public class SpanPropertiesDumper {

	public SpanPropertiesDumper(DocumentModelCore document, int position) {
		super();
		this.document = document;
		this._position = position;
	}

	DocumentModelCore document;
	int _position = 0;
	/**
	 * Created anew by each describe call, so repeated calls do not accumulate earlier text; it
	 * stays null until the first call.
	 */
	StringBuilder output;

	public String describe() {
		appendAllProperties();
		return output.toString();
	}

	private void appendAllProperties() {
		output = new StringBuilder();
		DocumentModelCore document = this.document;
		DocumentModel model = document.getDocumentModel();

		output.append("--- Span Properties ---\n");
		ElementProperties source = document.getElementProperties(_position,
				ElementPropertiesType.spanProperties);
		output.append(source.toString());

		// A graphic section appears only when the span carries a graphic id, with -1 meaning
		// unset. Drawings print their own properties, vector graphics print their shape's type and
		// properties, and anything else is appended via toString; a null graphic appends "null".
		int graphicId = source.getIntProperty(SpanProperties.graphicId, -1);
		if (graphicId != -1) {
			output.append("\n--- Graphics Properties ---\n");
			GraphicElement graphic = model.getGraphic(graphicId);
			if (graphic instanceof Drawing) {
				ElementProperties graphicProperties = ((Drawing) graphic)
						.getProperties();
				output.append(graphicProperties.toString());
			} else if (graphic instanceof VectorGraphic) {
				Shape shape = ((VectorGraphic) graphic).getShape();
				ElementProperties graphicProperties = shape.getProperties();
				output.append("type=" + shape.getType() + "\n");
				output.append(graphicProperties.toString());
			} else
				output.append(graphic);
		}

		// property 0 holds the style id
		int styleId = source.getIntProperty(0, -1);
		if (styleId != -1) {
			output.append("\n--- Span Style Properties ---\n");
			Style st = model.getStyles().getStyle(styleId);
			appendSpanStyle(st);
		} else {
			output.append("\n--- Default Span Style Properties ---\n");
			Style st = model.getStyles().getDefaultSpanStyle();
			appendSpanStyle(st);
		}

		output.append("\n--- Default Span Properties ---\n");
		ElementProperties defSpanProps = model.getStyles()
				.getDefaultSpanProperties();
		if (defSpanProps != null) {
			output.append(defSpanProps.toString());
		} else {
			output.append("<null properties>\n");
		}

		output.append("\n--- Paragraph Properties ---\n");
		// source now switches to the paragraph properties, and the style id read further down
		// comes from these paragraph properties, not from the span.
		source = document.getElementProperties(_position,
				ElementPropertiesType.paragraphProperties);
		output.append(source.toString());

		int listId = source.getIntProperty(209, -1);
		// The list block is emitted only when the paragraph has a list id. The abstract list id is
		// then read from the list's own properties, and the level falls back to 0 when unset.
		if (listId != -1) {
			ElementProperties listProps = model.getList(listId);
			output.append("\n--- List Properties ---\n");
			output.append(listProps.toString());

			int abstractListId = listProps.getIntProperty(800, -1);
			if (abstractListId != -1) {
				ElementProperties abstractListProps = model.getList(
						abstractListId);
				output.append("\n--- Abstract List Properties ---\n");
				output.append(abstractListProps.toString());
			} else {
				output.append("\n--- No Abstract List ---\n");
			}

			int level = source.getIntProperty(210, 0);
			ListLevelProperties lp = new ListLevelProperties();
			// The level's properties are obtained through a ListLevelProperties attached to this
			// list id and level, and getListProperties supplies what is printed.
			lp.attach(model, listId, level, null);

			ElementProperties lp2 = lp.getListProperties();
			output.append("\n--- List Level Properties ---\n");
			output.append(lp2.toString());
		}

		styleId = source.getIntProperty(0, -1);
		if (styleId != -1) {
			output.append("\n--- Paragraph Style Properties ---\n");
			Style st = model.getStyles().getStyle(styleId);
			appendParagraphStyle(st);
		} else {
			output.append("\n--- Default Paragraph Style Properties ---\n");
			Style st = model.getStyles().getDefaultParagraphStyle();
			appendParagraphStyle(st);
		}

		output.append("\n--- Default Paragraph Properties ---\n");
		ElementProperties defParProps = model.getStyles()
				.getDefaultParagraphProperties();
		if (defParProps != null) {
			output.append(defParProps.toString());
		} else {
			output.append("<null properties>\n");
		}

		output.append("\n--- Section Properties ---\n");
		source = document.getElementProperties(_position,
				ElementPropertiesType.sectionProperties);
		output.append(source.toString());

		output.append("\n--- Document Properties ---\n");
		ElementProperties docProps = model.getDocumentProperties();
		if (docProps != null) {
			output.append(docProps.toString());
		} else {
			output.append("<null properties>\n");
		}

		// Table levels are printed from the depth reported for the position down to 1, and a depth
		// of 0 or less skips the loop. Each level repeats cell, row and table properties fetched
		// for that level.
		int tl = document.getTableDepth(_position);
		while (tl > 0) {
			output.append("\n--- Table Level " + tl + " ---\n");

			output.append("\n--- Cell properties ---\n");
			source = document.getTableElementProperties(_position, tl,
					ElementPropertiesType.cellProperties);
			output.append(source.toString());
			output.append("\n--- Row properties ---\n");
			source = document.getTableElementProperties(_position, tl,
					ElementPropertiesType.tableRowProperties);
			output.append(source.toString());
			output.append("\n--- Table properties ---\n");
			source = document.getTableElementProperties(_position, tl,
					ElementPropertiesType.tableProperties);
			output.append(source.toString());

			output.append("\n");
			// source holds the table properties here, so only a style id set directly on the table
			// produces a table style section. Unset means no section at all, unlike spans and
			// paragraphs, which fall back to a default style.
			IntProperty styleIdProp = (IntProperty) source
					.getPropertyIfSet(0);
			if (styleIdProp != null) {
				output.append("\n--- Table Style Properties ---\n");
				Style st = model.getStyles().getStyle(styleIdProp.getValue());
				appendTableStyle(st);
			}
			tl--;
		}

	}

	/**
	 * Dumps each conditional format of a table style, then recurses into its base style. A
	 * non-TableStyle, including null, prints a marker and ends the chain.
	 */
	private void appendTableStyle(Style st) {
		if (st instanceof TableStyle) {
			TableStyle st2 = (TableStyle) st;

			TableStyle.TableFormat wt = st2.getWholeTableFormat();
			appendTableFormat("\n--- Table Format ---\n", wt);

			wt = st2.getWholeTableCondFormat();
			appendTableFormat("\n--- Whole Table Format ---\n", wt);

			appendTableFormat("\n--- FirstRow Format ---\n",
					st2.getFirstRowFormat());
			appendTableFormat("\n--- LastRow Format ---\n",
					st2.getLastRowFormat());
			appendTableFormat("\n--- FirstColumn Format ---\n",
					st2.getFirstColumnFormat());
			appendTableFormat("\n--- LastColumn Format ---\n",
					st2.getLastColumnFormat());
			appendTableFormat("\n--- OddColumnBanding Format ---\n",
					st2.getColumnBandingOddFormat());
			appendTableFormat("\n--- EvenColumnBanding Format ---\n",
					st2.getColumnBandingEvenFormat());
			appendTableFormat("\n--- OddRowBanding Format ---\n",
					st2.getRowBandingOddFormat());
			appendTableFormat("\n--- EvenRowBanding Format ---\n",
					st2.getRowBandingEvenFormat());

			appendTableFormat("\n--- CellFormat NE Format ---\n",
					st2.getCellFormat(0));
			appendTableFormat("\n--- CellFormat NW Format ---\n",
					st2.getCellFormat(1));
			appendTableFormat("\n--- CellFormat SE Format ---\n",
					st2.getCellFormat(2));
			appendTableFormat("\n--- CellFormat NSW Format ---\n",
					st2.getCellFormat(3));

			// lets use base styles
			Styles sts = document.getDocumentModel().getStyles();
			st = sts.getStyle(st.getBaseID());
			if (st != null) {
				output.append("-- base --\n");
				appendTableStyle(st);
			}
		} else {
			output.append("<not TableStyle instance>\n");
		}
	}

	/**
	 * A null format prints nothing, not even its heading; within a format, each of the five
	 * property groups is printed only when non-null.
	 */
	private void appendTableFormat(String prefix, TableStyle.TableFormat wt) {
		if (wt != null) {
			output.append(prefix);
			ElementProperties ep = wt.getSpanProperties();
			if (ep != null) {
				output.append("---> Span props ---\n");
				output.append(ep);
			}
			ep = wt.getParagraphProperties();
			if (ep != null) {
				output.append("---> Paragraph props ---\n");
				output.append(ep);
			}
			ep = wt.getCellProperties();
			if (ep != null) {
				output.append("---> Cell props ---\n");
				output.append(ep);
			}
			ep = wt.getRowProperties();
			if (ep != null) {
				output.append("---> Row props ---\n");
				output.append(ep);
			}
			ep = wt.getTableProperties();
			if (ep != null) {
				output.append("---> Table props ---\n");
				output.append(ep);
			}
		}

	}

	/**
	 * The base chain is followed only while the current style has span properties. A style with
	 * null properties prints a marker and stops the walk there, even if it has a base.
	 */
	private void appendSpanStyle(Style st) {
		Styles sts = document.getDocumentModel().getStyles();
		if (st instanceof SpanStyle) {
			SpanStyle ss = (SpanStyle) st;
			ElementProperties spProps = ss.getSpanProps();
			if (spProps != null) {
				output.append(spProps.toString());
				// lets use base styles
				st = sts.getStyle(st.getBaseID());
				if (st != null) {
					output.append("-- base --\n");
					appendSpanStyle(st);
				}
			} else {
				output.append("<null properties>\n");
			}
		} else {
			output.append("<not SpanStyle instance>\n");
		}
	}

	private void appendParagraphStyle(Style st) {
		Styles sts = document.getDocumentModel().getStyles();
		if (st instanceof ParagraphStyle) {
			ParagraphStyle ps = (ParagraphStyle) st;
			ElementProperties parProps = ps.getParagraphProps();
			if (parProps != null) {
				output.append(parProps.toString());
				// lets use base styles
				st = sts.getStyle(st.getBaseID());
				if (st != null) {
					output.append("-- base --\n");
					appendParagraphStyle(st);
				}
			} else {
				output.append("<null properties>\n");
			}

			// This style's span properties are appended only after its whole base chain has been
			// printed, so for a derived style they appear after everything its bases printed.
			ElementProperties spProps = ps.getSpanProps();
			if (spProps != null) {
				output.append("-- span properties--\n");
				output.append(spProps.toString());
			}

		} else {
			output.append("<not ParagraphStyle instance>\n");
		}
	}

}
