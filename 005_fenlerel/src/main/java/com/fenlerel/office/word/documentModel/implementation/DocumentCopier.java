/*
 * Copies a character range of one Word document, with everything it depends on, into another
 * document's main text. copyContent drives the copy: text first, then the span, paragraph, section
 * and table element trees and the field ranges, with each copied properties object passing through
 * markProperties. That marking records which fonts, styles, list definitions and images the copied
 * content references. It also copies the footnotes, endnotes, headers, footers and text boxes the
 * content points at into the target's sub-documents, rewriting their IDs. The source and target
 * references and the visited flags are shared state set by copyContent; once the copy is done, the
 * target receives font, style, list and image tables filtered by those flags.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentRangeEditor;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.styles.ParagraphStyle;
import com.fenlerel.office.word.documentModel.styles.SpanStyle;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;
import com.fenlerel.office.word.documentModel.styles.TableStyle;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class DocumentCopier
{
	/**
	 * Set by copyContent for the length of one copy and cleared at its end; the private helpers
	 * read them instead of taking parameters.
	 */
	WordDocument sourceState;
	WordDocument targetState;
	Styles sourceStyles;
	TextDocument sourceDocument;
	/**
	 * Each visited array is indexed by the source ID of a font, style, list definition or image,
	 * and an entry becomes true once copied content references it; the markers ignore IDs at or
	 * past an array's length.
	 */
	boolean[] visitedFonts;
	boolean[] visitedStyles;
	boolean[] visitedListDefinitions;
	boolean[] visitedGraphics;

	/**
	 * Copies [startPos, endPos) of sourceDocument into targetState's main text. It also carries
	 * over the source's document settings, fonts, styles, lists and images, keeping only those the
	 * copied content uses.
	 */
	public void copyContent(int startPos, int endPos, TextDocument sourceDocument, WordDocument targetState)
	{
		TextDocument targetDocument = (TextDocument)targetState.getMainTextDocument();
		this.sourceDocument = sourceDocument;

		int endAddition = 0;
		// When the range starts a paragraph and the character at endPos is a one-character
		// paragraph outside any table, the copy is widened by one so that paragraph comes along.
		// For example, range 0..40 with such a paragraph at 40 copies 0..41, while sections below
		// still stop at 40 through endAddition.
		if(sourceDocument.getElementStart(startPos, ElementPropertiesType.paragraphProperties) == startPos &&
			sourceDocument.getElementLength(endPos,ElementPropertiesType.paragraphProperties) == 1 &&
			sourceDocument.getTableLevel(endPos) == 0)
		{
			endPos++;
			endAddition = 1;
		}

		((IndexedTextDocument)targetState.getTextBoxesDocument()).addSentinels();
		((IndexedTextDocument)targetState.getFootnotesDocument()).addSentinels();
		((IndexedTextDocument)targetState.getEndnotesDocument()).addSentinels();
		((IndexedTextDocument)targetState.getHeadersDocument()).addSentinels();
		((IndexedTextDocument)targetState.getFootersDocument()).addSentinels();

		sourceState = sourceDocument.getWordDocument();
		this.targetState = targetState;

		// The target's existing version is stamped on every copied properties holder, while its
		// settings are replaced by the source's.
		int documentVersion = targetState._documentVersion;
		targetState._documentSettings = sourceState._documentSettings;
		sourceStyles = sourceState.getStyles();

		// Allocated before any copy step, because each step below marks into them.
		visitedFonts = new boolean[sourceState._fonts.getSize()];
		visitedStyles = new boolean[sourceStyles.getStylesCount()];
		visitedListDefinitions = new boolean[sourceState._lists.size()];
		visitedGraphics = new boolean[sourceState.getImagesCount()]; 

		// Text is appended before the trees are filled, so the copied elements, placed from target
		// offset 0, land on the copied characters. Spans are copied with copyZeroLength set;
		// paragraphs and sections are copied without it.
		copyText(startPos, endPos, sourceDocument, targetDocument);
		copyElements(sourceDocument._spansTree, targetDocument._spansTree, startPos, endPos, documentVersion, true);
		copyElements(sourceDocument._paragraphsTree, targetDocument._paragraphsTree, startPos, endPos, documentVersion, false);
		if(endAddition != 0)
			copyElements(sourceDocument._sectionsTree, targetDocument._sectionsTree, startPos, endPos - endAddition, documentVersion, false);
		else
			copyElements(sourceDocument._sectionsTree, targetDocument._sectionsTree, startPos, endPos, documentVersion, false);
		copyTables(sourceDocument, targetDocument._tablesTree, startPos, endPos);
		copyRanges(sourceDocument._fields, targetDocument._fields, startPos, endPos);

		// Runs only after every copy step, because the flag arrays are complete only then;
		// FontsList and Styles receive the full source table together with the flags.
		targetState.setFonts(new FontsList(sourceState._fonts, visitedFonts));
		targetState.setStyles(new Styles(sourceStyles, visitedStyles));

		// Unused list definitions become null instead of being removed, so the list keeps the
		// source size and list IDs in copied properties still index the same entries.
		ArrayList lists = (ArrayList)sourceState._lists.clone();
		for(int i=0; i<visitedListDefinitions.length; i++)
			if(!visitedListDefinitions[i])
				lists.set(i,null);
		targetState.setLists(lists);

		// One target entry is added for every source image index, null when the image is unused.
		// Each used image is written to a temp file before its source copy is released.
		for(int i=0; i<visitedGraphics.length; i++)
			if(visitedGraphics[i])
			{
				addImage(sourceState.getImageSource(i), targetState);
				sourceState.releaseImage(i);
			}
			else
				targetState.addImage(null);

		// Dropping these references lets the source go; the visited arrays keep their values until
		// the next copyContent call.
		sourceState = null;
		this.sourceDocument = null;
		this.targetState = null;
	}

	/**
	 * Appends a copy of source sub-document id to target and returns the new ID, or -1 when the
	 * source has no sub-document with that ID. The text goes in first, then every position-keyed
	 * tree and range set of the target is opened by the copied length at the new start offset.
	 * Only then are the source elements inserted, moved from the source offset to the target one:
	 * a source sub-document at 40 of length 12, appended at 100, maps 40..52 onto 100..112.
	 */
	private int copySubDocument(IndexedTextDocument source, int id, IndexedTextDocument target)
	{
		int nId = -1;

		IndexedTextDocument.SubDocument subDocument = (IndexedTextDocument.SubDocument)source.getSubDocument(id);
		if(subDocument != null)
		{
			nId = target.appendSubdocument();
			IndexedTextDocument.SubDocument subDocument2 = (IndexedTextDocument.SubDocument)target.getSubDocument(nId);
			int targetStartPos = subDocument2.getStartOffset();
			int endPos = subDocument.getLength();

			copyText(0, endPos, subDocument, subDocument2);
			target._paragraphsTree.shiftAt(targetStartPos, endPos);
			target._sectionsTree.shiftAt(targetStartPos, endPos);
			target._spansTree.shiftAt(targetStartPos, endPos);
			target._tablesTree.shiftAt(targetStartPos + 1, endPos);
			target._comments.insertSpace(targetStartPos, endPos);
			target._bookmarks.insertSpace(targetStartPos, endPos);
			target._fields.insertSpace(targetStartPos, endPos);

			int startPos = subDocument.getStartOffset();
			endPos += startPos;

			// These copies run markProperties again, so a sub-document that itself references
			// graphics or notes triggers nested copies.
			copyElementsWithVersion(source._spansTree, target._spansTree, startPos, endPos, targetStartPos, targetState._documentVersion, true);
			copyElementsWithVersion(source._paragraphsTree, target._paragraphsTree, startPos, endPos, targetStartPos, targetState._documentVersion, false);
			copyElementsWithVersion(source._sectionsTree, target._sectionsTree, startPos, endPos, targetStartPos, targetState._documentVersion, false);
			copyTablesAt(source, target._tablesTree, startPos, endPos, targetStartPos);
		}

		return nId;
	}

	/**
	 * Stores the image in a temp file from the target's temp file manager and returns the index
	 * that target.addImage gives it; when the image has no stream, null is added.
	 */
	static public int addImage(IImageSource image, WordDocument target)
	{
		ImageFile imgFile = saveImageToFile(image, target, target._tempFileManager);
		return target.addImage(imgFile);
	}

	/**
	 * Copies the image stream to a new temp file in 8 KB chunks and wraps the file with the
	 * image's MIME type. It returns null, creating no file, when openStream gives null. Read and
	 * write failures are rethrown unchecked, while errors on close are ignored so that both
	 * streams still get closed.
	 */
	static public ImageFile saveImageToFile(IImageSource image, DocumentModel wd, TempFileManager fileManager)
	{
		byte[] buffer = new byte[1024 * 8];
		int length;
		RandomAccessFile fileOut = null;
		InputStream fileIn = null;
		ImageFile img = null;
		try
		{
			fileIn = image.openStream();
			if(fileIn == null)
				return null;
			File imgFile = fileManager.createTempFile();
			fileOut = new RandomAccessFile(imgFile, "rw");
			while((length = fileIn.read(buffer)) != -1)
				fileOut.write(buffer, 0, length);

			img = new ImageFile(imgFile,image.getMimeType());
		}
		catch(IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
		finally
		{
			if(fileOut != null)
				try
				{
					fileOut.close();
				}
				catch(IOException ioe)
				{
				}
			if(fileIn != null)
				try
				{
					fileIn.close();
				}
				catch(IOException ioe)
				{
				}
		}

		return img;
	}

	/**
	 * Ranges are placed from target offset 0, like the other main-text copies.
	 */
	private void copyRanges(RangesTree<ElementProperties> source, RangesTree<ElementProperties> target, int startPos, int endPos)
	{
		target.copyRangesFrom(source, startPos, endPos, 0);
	}

	private void copyElements(IElementsTree<PropertiesHolder> source, IElementsTree<PropertiesHolder> target, int startPos, int endPos, int docVersion, boolean copyZeroLength)
	{
		copyElementsWithVersion(source, target, startPos, endPos, 0, docVersion, copyZeroLength);
	}

	/**
	 * Inserts a copy of every source element that starts in [startPos, endPos), at the same
	 * distance from targetStartPos. Each copy then passes through markProperties, which may
	 * rewrite its IDs; because copying comes first, the source properties stay unchanged. With
	 * copyZeroLength, if no element starts at endPos - 1, the element the iterator reaches next is
	 * also copied and placed on the range's last character. For startPos 10, endPos 20 and a last
	 * start of 15, it goes in at targetStartPos + 9.
	 */
	public void copyElementsWithVersion(IElementsTree<PropertiesHolder> source, IElementsTree<PropertiesHolder> target, int startPos, int endPos, int targetStartPos, int docVersion, boolean copyZeroLength)
	{
		ElementsTreeIterator<PropertiesHolder> iter;
		// n keeps the start of the last copied element; it stays -1 when none was copied, which
		// also triggers the extra copy.
		int n = -1;

		iter = source.listIterator(startPos);
		while(iter.hasNext())
		{
			int pos = iter.nextPosition();
			if(pos >= endPos)
				break;
			ElementProperties props = (ElementProperties)iter.next();
			props = props.copy();
			n = pos;
			markProperties(props);
			target.insert(new PropertiesHolder(props,docVersion), targetStartPos + pos - startPos);
		}
		if(copyZeroLength && n < endPos - 1)
		{
			ElementProperties props = (ElementProperties)iter.next();
			props = props.copy();
			markProperties(props);
			target.insert(new PropertiesHolder(props,docVersion), targetStartPos + endPos - 1 - startPos);
		}
	}

	/**
	 * Marks the resources used by each conditional format of a table style: whole table, first and
	 * last row and column, row and column bands, cell, and the four corner cells. Absent formats
	 * are skipped.
	 */
	private void markTableStyle(TableStyle style)
	{
		if(style == null)
			return;

		if(style.getWholeTableFormat() != null)
			markTableFormat(style.getWholeTableFormat());

		if(style.getFirstRowFormat() != null)
			markTableFormat(style.getFirstRowFormat());

		if(style.getLastRowFormat() != null)
			markTableFormat(style.getLastRowFormat());

		if(style.getFirstColumnFormat() != null)
			markTableFormat(style.getFirstColumnFormat());

		if(style.getLastColumnFormat() != null)
			markTableFormat(style.getLastColumnFormat());

		if(style.getOddRowBandFormat() != null)
			markTableFormat(style.getOddRowBandFormat());

		if(style.getOddColumnBandFormat() != null)
			markTableFormat(style.getOddColumnBandFormat());

		if(style.getEvenRowBandFormat() != null)
			markTableFormat(style.getEvenRowBandFormat());

		if(style.getCellFormat() != null)
			markTableFormat(style.getCellFormat());

		if(style.getEvenColumnBandFormat() != null)
			markTableFormat(style.getEvenColumnBandFormat());

		for(int i=0; i<4; i++)
			if(style.getCornerCellFormat(i) != null)
				markTableFormat(style.getCornerCellFormat(i));
	}

	private void markTableFormat(TableStyle.TableFormat format)
	{
		if(format == null)
			return;

		markProperties(format.getTableProps());
		markProperties(format.getSpanProps());
	}

	/**
	 * Walks one properties object. Property 0, property 209 and the four font properties only mark
	 * source IDs as styles, list definitions and fonts. The graphic, footnote, endnote, header and
	 * footer references are copied into the target at once, and their IDs in props are replaced
	 * with the new ones. The header and footer pass casts every non-null props to
	 * HashMapElementProperties.
	 */
	private void markProperties(ElementProperties props)
	{
		if(props == null)
			return;

		int n;

		n = props.getIntProperty( 0, -1);
		if(n != -1)
			markStyle(n);
		n = props.getIntProperty( 209, -1);
		if(n != -1)
			markListDefinition(n);
		n = props.getIntProperty( SpanProperties.FONT_NAME, -1);
		if(n != -1)
			markFont(n);
		n = props.getIntProperty( SpanProperties.FONT_NAME_EAST_ASIAN, -1);
		if(n != -1)
			markFont(n);
		n = props.getIntProperty( SpanProperties.FONT_NAME_COMPLEX, -1);
		if(n != -1)
			markFont(n);
		n = props.getIntProperty( SpanProperties.FONT_NAME_HIGH_ANSI, -1);
		if(n != -1)
			markFont(n);

		n = props.getIntProperty( SpanProperties.GRAPHIC_ID, -1);
		if(n != -1)
			copyGraphic((HashMapElementProperties)props, n);

		// The footnote ID goes through copyStyleRef and the endnote ID through copyFieldRef; both
		// keep the old ID when the source has no such note.
		n = props.getIntProperty( SpanProperties.FOOTNOTE_ID, -1);
		if(n != -1)
			copyStyleRef((HashMapElementProperties)props, n);

		n = props.getIntProperty( SpanProperties.ENDNOTE_ID, -1);
		if(n != -1)
			copyFieldRef((HashMapElementProperties)props, n);

		copyIndexedRefs((HashMapElementProperties)props, SectionProperties.headerIntIds);
		copyAuxRefs((HashMapElementProperties)props, SectionProperties.footerIntIds);
	}

	/**
	 * Clones source graphic n, which must be a VectorGraphic or a Drawing, adds the clone to the
	 * target and stores the new graphic index in props. A vector graphic's text box is copied into
	 * the target's text boxes, and its TEXTBOX_ID is set to the new ID, or to null when the source
	 * text box is missing. Entries of getAdjustments that are not -1 and lie below the source
	 * image count mark those images for copying.
	 */
	private void copyGraphic(HashMapElementProperties props, int n)
	{
		GraphicElement element = null;

		if(sourceState.getGraphic(n) instanceof VectorGraphic)
			element = (GraphicElement)((VectorGraphic)sourceState.getGraphic(n)).clone();
		else if(sourceState.getGraphic(n) instanceof Drawing)
			element = (GraphicElement)((Drawing)sourceState.getGraphic(n)).clone();
		else
			assert(false);

		if(element == null)
			return;

		if(element instanceof VectorGraphic)
		{
			IntProperty p = (IntProperty)((VectorGraphic)element).getShape().getProperty(GraphicsProperties.TEXTBOX_ID);
			if(p != null)
			{
				int newId = copySubDocument(
					(IndexedTextDocument)sourceState.getTextBoxesDocument(),
					p.getValue(),
					(IndexedTextDocument)targetState.getTextBoxesDocument());
				p = (newId != -1) ? IntProperty.create(newId) : null;
				GraphicsProperties graphProps =
					(GraphicsProperties)((VectorGraphic)element).getShape().getProperties();
				graphProps.putProperty(GraphicsProperties.TEXTBOX_ID, p);
				((VectorGraphic)element).getShape().setProperties(graphProps);
			}
		}

		props.putProperty(SpanProperties.GRAPHIC_ID, IntProperty.create(targetState.addGraphic(element)));
		int[] ia = element.getAdjustments();
		for(int i=0; i<ia.length; i++)
			if(ia[i] != -1 && ia[i] < visitedGraphics.length)
				visitedGraphics[ia[i]] = true;
	}

	/**
	 * Copies footnote n into the target's footnotes and points FOOTNOTE_ID at the copy.
	 */
	private void copyStyleRef(HashMapElementProperties props, int n)
	{
		int newId = copySubDocument(
			(IndexedTextDocument)sourceState.getFootnotesDocument(),
			n,
			(IndexedTextDocument)targetState.getFootnotesDocument());
		if(newId != -1)
			props.putProperty(SpanProperties.FOOTNOTE_ID, IntProperty.create(newId));
	}

	/**
	 * Copies endnote n into the target's endnotes and points ENDNOTE_ID at the copy.
	 */
	private void copyFieldRef(HashMapElementProperties props, int n)
	{
		int newId = copySubDocument(
			(IndexedTextDocument)sourceState.getEndnotesDocument(),
			n,
			(IndexedTextDocument)targetState.getEndnotesDocument());
		if(newId != -1)
			props.putProperty(SpanProperties.ENDNOTE_ID, IntProperty.create(newId));
	}

	/**
	 * For each property ID in ids that is set, copies that header into the target's headers and
	 * rewrites the property to the new ID; unset IDs and headers missing from the source are left
	 * alone.
	 */
	private void copyIndexedRefs(HashMapElementProperties props, int[] ids)
	{
		int n;
		int id;

		for(int i=0; i<ids.length; i++)
		{
			id = ids[i];
			n = props.getIntProperty(id, -1);
			if(n != -1)
			{
				int newId = copySubDocument(
					(IndexedTextDocument)sourceState.getHeadersDocument(),
					n,
					(IndexedTextDocument)targetState.getHeadersDocument());
				if(newId != -1)
					props.putProperty(id, IntProperty.create(newId));
			}
		}
	}

	/**
	 * Same as copyIndexedRefs, but for footers.
	 */
	private void copyAuxRefs(HashMapElementProperties props, int[] ids)
	{
		int n;
		int id;

		for(int i=0; i<ids.length; i++)
		{
			id = ids[i];
			n = props.getIntProperty(id, -1);
			if(n != -1)
			{
				int newId = copySubDocument(
					(IndexedTextDocument)sourceState.getFootersDocument(),
					n,
					(IndexedTextDocument)targetState.getFootersDocument());
				if(newId != -1)
					props.putProperty(id, IntProperty.create(newId));
			}
		}
	}

	/**
	 * Font IDs past the source font count are ignored.
	 */
	private void markFont(int id)
	{
		if(id < visitedFonts.length)
			visitedFonts[id] = true;
	}

	/**
	 * Marks list definition id and, through it, the list definition named by property 800, the
	 * styles named by 802 and 803, and everything each level's properties reference. The visited
	 * check comes before recursion, so a chain of definitions that loops back ends instead of
	 * recursing forever.
	 */
	private void markListDefinition(int id)
	{
		if(id >= visitedListDefinitions.length || visitedListDefinitions[id])
			return;

		visitedListDefinitions[id] = true;

		ElementProperties props = (ElementProperties)sourceState._lists.get(id);
		int n = props.getIntProperty( 800 , -1);
		if(n != -1)
			markListDefinition(n);
		n = props.getIntProperty( 802 , -1);
		if(n != -1)
			markStyle(n);
		n = props.getIntProperty( 803 , -1);
		if(n != -1)
			markStyle(n);

		LvlDefinitionProperty hProp;
		int propId;
		for(int i=0; i<ListProperties.levelIds.length; i++)
		{
			propId = ListProperties.levelIds[i];
			hProp = (LvlDefinitionProperty)props.getProperty(propId);
			if(hProp != null)
				markLevelProperties(hProp.getProperties());
		}
	}

	/**
	 * Marks the style in property 904 and the contents of container properties 909 and 910 of one
	 * list level.
	 */
	private void markLevelProperties(ElementProperties props)
	{
		int n = props.getIntProperty( 904, -1);
		if(n != -1)
			markStyle(n);

		ContainerProperty hProp = null;

		hProp = (ContainerProperty)props.getProperty(909);
		if(hProp != null)
			markProperties(hProp.getProperties());

		hProp = (ContainerProperty)props.getProperty(910);
		if(hProp != null)
			markProperties(hProp.getProperties());
	}

	/**
	 * Marks style id and, recursively, its base style; for a span style, its properties and linked
	 * style; for a paragraph style, its properties and next style; and for a table style, its
	 * formats. The flag is set before recursing, so styles that name each other, such as a base
	 * chain A to B to A, stop at the second visit.
	 */
	private void markStyle(int id)
	{
		if(id >= visitedStyles.length || visitedStyles[id])
			return;

		visitedStyles[id] = true;

		Style style = sourceStyles.getStyle(id);
		int n = style.getBaseID();
		if(n != -1)
			markStyle(n);

		if(style instanceof SpanStyle)
		{
			SpanStyle span = (SpanStyle)style;
			markProperties(span.getSpanProps());
			n = span.getLinkStyleId();
			if(n != -1)
				markStyle(n);
		}
		if(style instanceof ParagraphStyle)
		{
			ParagraphStyle par = (ParagraphStyle)style;
			markProperties(par.getParagraphProps());
			n = par.getNextStyleId();
			if(n != -1)
				markStyle(n);
		}
		if(style instanceof TableStyle)
			markTableStyle((TableStyle)style);
	}

	/**
	 * Copies the table elements of [startPos, endPos] to targetTree from offset 0.
	 */
	public void copyTables(TextDocument sourceDocument, IElementsTree<TablePropertiesHolder> targetTree, int startPos, int endPos)
	{
		copyTablesAt(sourceDocument, targetTree, startPos, endPos, 0);
	}

	/**
	 * Copies the table holders starting in [startPos, endPos], both ends included, to targetTree
	 * at targetStartPos, and marks each table's style. Levels are renumbered so the shallowest
	 * copied cell level becomes 1. Nothing is copied when no holder in the range carries cell
	 * properties.
	 */
	public void copyTablesAt(TextDocument sourceDocument, IElementsTree<TablePropertiesHolder> targetTree, int startPos, int endPos, int targetStartPos)
	{
		int n=-1;
		int tableMinLevel=Integer.MAX_VALUE;

		IElementsTree<TablePropertiesHolder> sourceTree = sourceDocument._tablesTree;
		ElementsTreeIterator<TablePropertiesHolder> iter;
		TablePropertiesHolder holder = null;

		// This first pass only finds the smallest table level among holders with cell properties.
		for(iter = sourceTree.listIterator(startPos); iter.hasNext() && iter.nextPosition() < endPos + 1;)
		{
			holder = (TablePropertiesHolder)iter.next();
			if(holder.hasProperties(ElementPropertiesType.cellProperties) &&
				tableMinLevel > holder._tableLevel)
				tableMinLevel = holder._tableLevel;
		}

		if(tableMinLevel == Integer.MAX_VALUE)
			return;

		// Shift levels so that the outermost copied table becomes level one
		tableMinLevel--;
		for(iter = sourceTree.listIterator(startPos); iter.hasNext();)
		{
			int pos = iter.nextPosition();
			if(pos >= endPos + 1)
				break;
			// Holders are copied before their levels change, so the source tree is left as it was.
			holder = ((TablePropertiesHolder)iter.next()).copyHolder();
			// Only positive levels are shifted: with a minimum cell level of 3 the shift is 2, so
			// levels 3 and 4 become 1 and 2, while level 0 stays 0.
			if(holder._beginElementLevel > 0)
				holder._beginElementLevel -= tableMinLevel;
			if(holder._tableLevel > 0)
				holder._tableLevel -= tableMinLevel;

			n = pos - startPos;
			if(holder._tablePropertiesHolder != null)
			{
				int m = holder._tablePropertiesHolder.getIntProperty(0,-1);
				if(m != -1)
					markStyle(m);
			}
			targetTree.insert(holder, targetStartPos + n);
		}

		// If the last copied holder lacks table properties, it receives the table properties found
		// at endPos for that position's table level, plus row properties when it has none. It is
		// then inserted again at its own offset. Property 0 of those table properties is marked as
		// a style.
		if(holder != null && !holder.hasProperties(ElementPropertiesType.tableProperties))
		{
			int tableLevel = sourceDocument.getTableLevel(endPos);
			holder._tablePropertiesHolder =
				new PropertiesHolder(
					sourceDocument.getProperties(endPos, tableLevel, ElementPropertiesType.tableProperties),0
				);
			if(holder._tablePropertiesHolder != null)
			{
				int m = holder._tablePropertiesHolder.getIntProperty(0,-1);
				if(m != -1)
					markStyle(m);
			}
			if(holder._rowPropertiesHolder == null)
				holder._rowPropertiesHolder =
					new PropertiesHolder(
						sourceDocument.getProperties(endPos, tableLevel, ElementPropertiesType.tableRowProperties),0
					);
			targetTree.insert(holder, targetStartPos + n);
		}
	}

	/**
	 * Appends the characters in [begin, end) of the source to the end of the target; an empty
	 * range appends nothing.
	 */
	public static void copyText(int begin, int end, DocumentRangeEditor sourceDocument, DocumentRangeEditor targetDocument)
	{
		CharSequence sourceSequence = sourceDocument.getSubSequence(begin,end - begin);
		int length = sourceSequence.length();
		if(length <= 0)
			return;
		targetDocument.appendText(sourceSequence.subSequence(0, length));
	}

}
