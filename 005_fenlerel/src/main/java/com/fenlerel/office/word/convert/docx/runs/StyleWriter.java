/*
 * Writes every style of the document as a style element. writeAllStyles walks the style list in
 * order, storing the current style and its index in fields, and then calls the inherited write.
 * writeExtraAttributes emits the type, default, qFormat and styleId attributes from those fields,
 * and writeStyle emits the child elements. Style references are resolved to ids through the export
 * context by style index. writeStyle casts the output writer to PropertiesWriter to write property
 * sets, so the writer passed in must be one.
 */
package com.fenlerel.office.word.convert.docx.runs;

import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxAttributeValues;
import com.fenlerel.office.word.convert.docx.ExportContext;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.styles.NumberingStyle;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

public class StyleWriter extends ElementWriter
{
	/**
	 * Per-iteration state set by writeAllStyles; writeStyle and writeExtraAttributes assert that
	 * style is non-null, so they depend on it being set first.
	 */
	Style	style = null;
	int		styleIndex;

	public StyleWriter(ExportContext ctx)
	{
		super("style".getBytes(), ctx);

	}

	public void writeStyle(XmlWriter writer)
	{
		assert(style != null);

		writer.writeStringElement(DocxAttributeValues.NAME, style.getName());
		// A default style never gets a basedOn element, and it is also left out when the context
		// has no id for the base index.
		if(! style.isDefault())
		{	
			int baseId = style.getBaseID();
			String tag = context.getStyleId(baseId);
			if (tag != null)
				writer.writeStringElement(DocxAttributeValues.BASED_ON, tag);
		}

		if (style instanceof ParagraphStyle)
		{
			int nextId = ((ParagraphStyle)style).getNextStyleId();
			// -1 means no next style is set; the same convention applies to the link id below.
			if (nextId != -1)
			{
				String nextStyle = context.getStyleId(nextId);
				writer.writeStringElement(DocxAttributeValues.NEXT, nextStyle);
			}
		}

		if (style instanceof SpanStyle)
		{
			int linkId = ((SpanStyle)style).getLinkStyleId();
			if (linkId != -1)
			{
				String linkStyle = context.getStyleId(linkId);
				writer.writeStringElement(DocxAttributeValues.LINK, linkStyle);
			}
		}
		if (style.isHidden())
		{
			writer.writeBooleanElement(DocxAttributeValues.HIDDEN, true);
		}

		// Written for every style, whatever its priority value.
		writer.writeIntElement(DocxAttributeValues.UI_PRIORITY, style.getUiPriority());
		if (style.isPersonal())
		{
			writer.writeBooleanElement(DocxAttributeValues.PERSONAL, true);
		}
    	if (style.isSemiHidden())
		{
			writer.writeBooleanElement(DocxAttributeValues.SEMI_HIDDEN, true);
		}

		// Written only when property 1207 is explicitly present on the style; its value is cast to
		// BooleanProperty.
		Property rsidRp = style.getProperty(1207);
		if(rsidRp!=null)
			writer.writeBooleanElement(DocxAttributeValues.RSID_RP, ((BooleanProperty)rsidRp).getValue());
		
		// These type checks are independent, so a style that matches more than one writes each
		// matching property set, in the order paragraph, run, numbering, table.
		if (style instanceof ParagraphStyle)
			((PropertiesWriter)writer).writeParagraphProps(((ParagraphStyle)style).getParagraphProps());

		if (style instanceof SpanStyle)
			((PropertiesWriter)writer).writeRunProps( ((SpanStyle)style).getSpanProps());

		if (style instanceof NumberingStyle)
			((PropertiesWriter)writer).writeParagraphProps(((NumberingStyle)style).getParagraphProperties());

		// The whole-table format's property sets are written directly inside the style, before the
		// conditional formats. All of the conditional formats are written only when this
		// whole-table format is non-null.
		if (style instanceof TableStyle)
		{
			TableStyle.TableFormat tf = ((TableStyle)style).getWholeTableFormat();
			if (tf != null)
			{
				ElementProperties props = tf.getParagraphProperties();
				((PropertiesWriter)writer).writeParagraphProps(props);

				props = tf.getSpanProperties();
				((PropertiesWriter)writer).writeRunProps( props);

				props = tf.getTableProperties();
				((PropertiesWriter)writer).writeTableProps(props);

				props = tf.getCellProperties();
				((PropertiesWriter)writer).writeTableCellProps(props);

				writeTableFormat(writer, DocxAttributeValues.WHOLE_TABLE, ((TableStyle)style).getWholeTableCondFormat());
				writeTableFormat(writer, DocxAttributeValues.FIRST_ROW, ((TableStyle)style).getFirstRowFormat());
				writeTableFormat(writer, DocxAttributeValues.LAST_ROW, ((TableStyle)style).getLastRowFormat());
				writeTableFormat(writer, DocxAttributeValues.FIRST_COLUMN, ((TableStyle)style).getFirstColumnFormat());
				writeTableFormat(writer, DocxAttributeValues.LAST_COLUMN, ((TableStyle)style).getLastColumnFormat());
				writeTableFormat(writer, DocxAttributeValues.COLUMN_BANDING_ODD, ((TableStyle)style).getColumnBandingOddFormat());
				writeTableFormat(writer, DocxAttributeValues.COLUMN_BANDING_EVEN, ((TableStyle)style).getColumnBandingEvenFormat());
				writeTableFormat(writer, DocxAttributeValues.ROW_BANDING_ODD, ((TableStyle)style).getRowBandingOddFormat());
				writeTableFormat(writer, DocxAttributeValues.ROW_BANDING_EVEN, ((TableStyle)style).getRowBandingEvenFormat());
				// Corner formats are fetched by position: 0 left top, 1 right top, 3 left bottom,
				// 2 right bottom.
				writeTableFormat(writer, DocxAttributeValues.CELL_LEFT_TOP, ((TableStyle)style).getCellFormat(0));
				writeTableFormat(writer, DocxAttributeValues.CELL_RIGHT_TOP, ((TableStyle)style).getCellFormat(1));
				writeTableFormat(writer, DocxAttributeValues.CELL_LEFT_BOTTOM, ((TableStyle)style).getCellFormat(3));
				writeTableFormat(writer, DocxAttributeValues.CELL_RIGHT_BOTTOM, ((TableStyle)style).getCellFormat(2));
			}
		}
	}

	@Override
	public void writeExtraAttributes(XmlWriter writer)
	{
		assert(style != null);

		writer.writeAttribute(DocxAttributeValues.TYPE, styleTypeTag());

		if (style.isDefault())
			writer.writeAttribute(DocxAttributeValues.DEFAULT, DocxAttributeValues.ON_VALUE);

		if (style.isQFormat())
			writer.writeAttribute(DocxAttributeValues.QFORMAT, DocxAttributeValues.ON_VALUE);

		writer.writeStringAttribute(DocxAttributeValues.STYLE_ID, context.getStyleId(styleIndex));
	}

	/**
	 * Wraps one conditional format in an element whose type attribute is tag. Unlike the direct
	 * whole-table block, it also writes row properties. A null format writes nothing, and each
	 * null property set inside is skipped by its PropertiesWriter method.
	 */
	protected void writeTableFormat(XmlWriter writer, byte [] tag, TableStyle.TableFormat tf)
	{
		if (tf != null)
		{
			writer.startElementWithAttribute(DocxAttributeValues.TABLE_STYLE_FORMAT, DocxAttributeValues.TYPE, tag);

			ElementProperties props = tf.getParagraphProperties();
			((PropertiesWriter)writer).writeParagraphProps(props);

			props = tf.getSpanProperties();
			((PropertiesWriter)writer).writeRunProps(props);

			props = tf.getTableProperties();
			((PropertiesWriter)writer).writeTableProps(props);

			props = tf.getRowProperties();
			((PropertiesWriter)writer).writeTableRowProps(props);

			props = tf.getCellProperties();
			((PropertiesWriter)writer).writeTableCellProps(props);

			writer.endElement(DocxAttributeValues.TABLE_STYLE_FORMAT);
		}
	}


	/**
	 * Style i is written with styleIndex i, so the id written for each style is
	 * context.getStyleId(i).
	 */
	public void writeAllStyles(XmlWriter writer)
	{
		Styles styles = context.getDocument().getStyles();

		for (int i=0; i < styles.getStyleCount(); i++)
		{
			style = styles.getStyle(i);
			styleIndex = i;
			write(writer);
		}
	}


	/**
	 * Maps type 0 to 3 to paragraph, character, table and numbering. Any other value fails the
	 * assertion, or returns null when assertions are off.
	 */
	private byte[] styleTypeTag()
	{
		byte [] tag = null;

		switch(style.getType())
		{
		case 0: tag = DocxAttributeValues.STYLE_TYPE_PARAGRAPH; break;
		case 1: tag = DocxAttributeValues.STYLE_TYPE_CHARACTER; break;
		case 2: tag = DocxAttributeValues.STYLE_TYPE_TABLE; break;
		case 3: tag = DocxAttributeValues.STYLE_TYPE_NUMBERING; break;
		default:
			assert(false);
		}

		return tag;
	}
}
