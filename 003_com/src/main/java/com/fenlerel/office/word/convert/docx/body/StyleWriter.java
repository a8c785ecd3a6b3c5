/*
 * Writes every style in the document model as a style element. writeStyles walks the style list
 * and, for each entry, stores the style and its index in fields before calling the inherited
 * write. The overridden writeAttributes and writeChildren read those fields, so they see only what
 * writeStyles last set. Children cast the XmlWriter to DocumentView to write paragraph, run,
 * table, row and cell properties, so the writer passed in must be a DocumentView.
 */
package com.fenlerel.office.word.convert.docx.body;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.OOXML.writers.XmlWriter;
import com.fenlerel.office.word.convert.docx.DocxExportContext;
import com.fenlerel.office.word.convert.docx.DocxTagNames;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.styles.NumberingStyle;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

import java.io.IOException;

public class StyleWriter extends ElementWriter 
{
	/**
	 * The style being written and its position in the style list; that position is also the id
	 * passed to getStyleNameById.
	 */
	Style 	style;
	int     styleIndex;

	public StyleWriter(DocxExportContext context)
	{
		super("style".getBytes(), context);
	}
	  
	/**
	 * Maps model types 0..3 to paragraph, character, table and numbering. Any other type returns
	 * null after a failed assertion.
	 */
	private byte[] getStyleTypeName()
	{
		byte[] res = null;
		
		int type = style.getType();
		if ( type == 0 ) {
			res = DocxTagNames.paragraphTag;
		}
		else  if ( type == 1 ) {
			res = DocxTagNames.characterTag;
		}
		else if ( type == 2 ) {
			res = DocxTagNames.tableTag;
		}
		else if ( type == 3 ) {
			res = DocxTagNames.numberingTag;
		}
		else {
			assert( false );
		}

		return res;
	}
    
	public void writeStyles(XmlWriter writer) throws OOXMLCanceledException, IOException 
	{
		Styles ss = context.getDocumentModel().getStyles();
		for ( int i = 0; i < ss.getStyleCount(); i++ ) {
			style = ss.getStyle(i);
			styleIndex = i;
			write(writer);
		}
	}
	
	/**
	 * Writes one conditional table format as tblStylePr with a type attribute, then its property
	 * groups in the order pPr, rPr, tblPr, trPr, tcPr, skipping any group that is null. A null
	 * format writes nothing, not even the wrapper.
	 */
	protected void writeTableFormat(XmlWriter xmlWriter, byte[] typeName, TableStyle.TableFormat tFormat) throws OOXMLCanceledException, IOException 
	{
		if ( tFormat == null )
			return;

		xmlWriter.writeOpenTagWithBytes(DocxTagNames.tblStylePrTag, DocxTagNames.typeTag, typeName);

		((DocumentView)xmlWriter).writeParagraphPropertiesElement( tFormat.getParagraphProps() );
		((DocumentView)xmlWriter).writeRunProperties( tFormat.getSpanProps() );
		((DocumentView)xmlWriter).writeTableProperties( tFormat.getTableProps() );
		((DocumentView)xmlWriter).writeTableRowProperties( tFormat.getRowProps() );
		((DocumentView)xmlWriter).writeTableCellProperties( tFormat.getCellProps() );

		xmlWriter.writeClosingTag(DocxTagNames.tblStylePrTag);
	}
	
	@Override
	public void writeAttributes( XmlWriter xmlWriter ) throws IOException 
	{
		assert( style != null );
		
		xmlWriter.writeRawAttr(DocxTagNames.typeTag, getStyleTypeName());

		if ( style.isDefault() )
			xmlWriter.writeRawAttr(DocxTagNames.defaultTag, DocxTagNames.FLAG_ON);

		if (style.isSemiHiddenFlag())				
			xmlWriter.writeRawAttr(DocxTagNames.customStyleTag, DocxTagNames.FLAG_ON);

		// The style id comes from the context by list index, which makes it match the names
		// written in basedOn, next and link.
		xmlWriter.writeStringAttr( DocxTagNames.styleIdTag, context.getStyleNameById( styleIndex ) );
	}

	@Override
	public void writeChildren(XmlWriter xmlWriter)throws OOXMLCanceledException, IOException 
	{
		assert( style != null );
		
		// Children are written in a fixed order: name, basedOn, next, link, the flags, uiPriority,
		// then the property blocks. WordprocessingML fixes the order of style children as a
		// sequence, so reordering these writes changes that sequence.
		xmlWriter.writeEmptyStringElement(DocxTagNames.nameTag, style.getName());

		// Default styles never get basedOn, and a base id that the context cannot name (null) is
		// skipped.
		if ( ! style.isDefault() ) {
			String baseName = context.getStyleNameById( style.getBaseId() );
			if ( baseName != null )
				xmlWriter.writeEmptyStringElement(DocxTagNames.basedOnTag, baseName);
		}

		if ( style instanceof ParagraphStyle ) {
			int nextIndex = ((ParagraphStyle)style).getNextStyleId();

			// -1 means there is no next style; any other id is looked up and written without a
			// null check.
			if ( nextIndex != -1 ) {
				String nextName = context.getStyleNameById( nextIndex );
				xmlWriter.writeEmptyStringElement(DocxTagNames.nextTag, nextName);
			}
		}

		if ( style instanceof SpanStyle ) {
			int linkIndex = ((SpanStyle)style).getLinkStyleId();

			// Follows the same -1 rule as next, for the linked style.
			if ( linkIndex != -1 ) {
				String linkName = context.getStyleNameById( linkIndex );
				xmlWriter.writeEmptyStringElement(DocxTagNames.linkTag, linkName);
			}
		}

		if (style.isHidden())
			xmlWriter.writeEmptyBoolElement(DocxTagNames.hiddenTag, true);

		// uiPriority is written for every style, whatever its value.
		xmlWriter.writeIntValueElement(DocxTagNames.uiPriorityTag, style.getPriority());

		// semiHidden comes from isLockedFlagSet and unhideWhenUsed from isQuickStyle; each element
		// is written only when its flag is set.
		if (style.isLockedFlagSet())
			xmlWriter.writeEmptyBoolElement(DocxTagNames.semiHiddenTag, true);

		if (style.isQuickStyle())
			xmlWriter.writeEmptyBoolElement(DocxTagNames.unhideWhenUsedTag, true);

		// qFormat is read as property 1207 and, when present, written with its stored value, true
		// or false. A non-BooleanProperty stored there throws ClassCastException.
		Property qFormat = style.getProperty(1207);

		if(qFormat != null)
			xmlWriter.writeEmptyBoolElement(DocxTagNames.qFormatTag, ((BooleanProperty)qFormat).getValue());		

		// locked (1205, as the reader keeps it) closes the flags, after qFormat.
		if (style.isLocked())
			xmlWriter.writeEmptyBoolElement(DocxTagNames.lockedTag, true);

		if ( style instanceof ParagraphStyle )
			((DocumentView)xmlWriter).writeParagraphPropertiesElement( ((ParagraphStyle)style).getParagraphProperties() );

		if ( style instanceof SpanStyle )
			((DocumentView)xmlWriter).writeRunProperties( ((SpanStyle)style).getSpanProperties() );

		if ( style instanceof NumberingStyle )
			((DocumentView)xmlWriter).writeParagraphPropertiesElement( ((NumberingStyle)style).getParagraphProperties() );
		
		// Conditional table formats are written whether or not a whole-table format exists.
		if ( style instanceof TableStyle ) {
			// The whole-table format's property groups become direct children of the style. The
			// result of getWholeTableCondFormat, if any, is instead wrapped in tblStylePr by
			// writeTableFormat.
			TableStyle.TableFormat tFormat = ((TableStyle)style).getWholeTableFormat();
			if ( tFormat != null ) {
				ElementProperties pProps = tFormat.getParagraphProps();
				((DocumentView)xmlWriter).writeParagraphPropertiesElement( pProps );
				ElementProperties sProps = tFormat.getSpanProps();
				((DocumentView)xmlWriter).writeRunProperties( sProps );
				ElementProperties tProps = tFormat.getTableProps();
				((DocumentView)xmlWriter).writeTableProperties( tProps );
				((DocumentView)xmlWriter).writeTableRowProperties( tFormat.getRowProps() );
				ElementProperties cProps = tFormat.getCellProps();
				((DocumentView)xmlWriter).writeTableCellProperties( cProps );
			}

				// Conditional formats follow in this fixed order. band1 takes the banding format
				// numbered 1 and band2 the one numbered 0, and the corner cells ne, nw, sw, se use
				// cell format indices 0, 1, 3, 2.
				writeTableFormat(xmlWriter, DocxTagNames.wholeTableTag, ((TableStyle)style).getWholeTableCondFormat());
				writeTableFormat(xmlWriter, DocxTagNames.firstRowTag,   ((TableStyle)style).getFirstRowFormat());
				writeTableFormat(xmlWriter, DocxTagNames.lastRowTag,    ((TableStyle)style).getLastRowFormat());
				writeTableFormat(xmlWriter, DocxTagNames.firstColTag,   ((TableStyle)style).getFirstColumnFormat());
				writeTableFormat(xmlWriter, DocxTagNames.lastColTag,    ((TableStyle)style).getLastColumnFormat());
				writeTableFormat(xmlWriter, DocxTagNames.band1VertTag,  ((TableStyle)style).getColumnBandingFormat1());
				writeTableFormat(xmlWriter, DocxTagNames.band2VertTag,  ((TableStyle)style).getColumnBandingFormat0());
				writeTableFormat(xmlWriter, DocxTagNames.band1HorzTag,  ((TableStyle)style).getRowBandingFormat1());
				writeTableFormat(xmlWriter, DocxTagNames.band2HorzTag,  ((TableStyle)style).getRowBandingFormat0());
				writeTableFormat(xmlWriter, DocxTagNames.neCellTag,     ((TableStyle)style).getCellFormat(0));
				writeTableFormat(xmlWriter, DocxTagNames.nwCellTag,     ((TableStyle)style).getCellFormat(1));
				writeTableFormat(xmlWriter, DocxTagNames.swCellTag,     ((TableStyle)style).getCellFormat(3));
				writeTableFormat(xmlWriter, DocxTagNames.seCellTag,     ((TableStyle)style).getCellFormat(2));

		}

	}
}
