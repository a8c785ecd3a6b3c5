/*
 * Copies a position range of a TextDocument into another document model. It copies the text, then
 * the span, paragraph and section property trees, the tables and the fields. As each property
 * object is copied, collectReferences flags the styles, fonts, list definitions and image sources
 * it reaches, in boolean arrays sized to the source counts. Graphics, footnotes and endnotes it
 * meets are copied at once into the target's sub-documents, and the copied properties are
 * rewritten to the new ids. After the ranges are copied, the target receives font, style and
 * element-property lists built from those flags, plus the flagged images saved to temp files. The
 * instance fields are filled only inside copyRange, so the private helpers depend on running
 * within it.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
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

/**
 * Утилитка для извелечения фрагментов документа в новый документ.
 */
public class DocumentRangeCopier {
	/**
	 * Source model for the current copyRange call, read for styles, fonts, list definitions and
	 * graphics; it is set to null again when copyRange returns normally.
	 */
	DocumentModelImpl sourceState;
	/**
	 * Target model for the current copyRange call; copySubDocument also reads its _documentVersion
	 * for every holder it creates.
	 */
	DocumentModelImpl targetState;
	
	/**
	 * Styles of the source model; markStyleUsed looks styles up here by id.
	 */
	Styles styles;
	/**
	 * One flag per source font index, sized from the source fonts list; at the end it is handed to
	 * the FontsList constructor together with that list.
	 */
	boolean[] usedFonts;
	/**
	 * One flag per source style id, sized from styles.getStyleCount() and handed to the Styles
	 * constructor at the end.
	 */
	boolean[] usedStyles;
	/**
	 * One flag per index of the source elementPropertiesList; entries left false are set to null
	 * in the target's copy of that list.
	 */
	boolean[] usedListProperties;
	/**
	 * One flag per source image source index; flagged images are written to temp files, and the
	 * others get a null placeholder in the target.
	 */
	boolean[] usedGraphics;
	
	/**
	 * Document passed to copyRange, used only for the selection-boundary test there.
	 */
	TextDocument sourceDocument;
	
	/**
	 * A font index at or beyond the array length is ignored rather than growing the array.
	 */
	private void markFontUsed(int fontIndex) {
		if (fontIndex < usedFonts.length)
			usedFonts[fontIndex] = true;
	}
	
	/**
	 * Marks a style, then recursively the styles and resources it depends on: its base style, its
	 * properties, and a link, next or table-format reference, depending on the style's type. Ids
	 * at or past the array length are ignored.
	 */
	private void markStyleUsed(int styleId) {
		if (styleId >= usedStyles.length)
			return;
		if (usedStyles[styleId])
			return;
		// The flag is set before any reference is followed, so a cycle stops at the check above.
		// For example, if style 3 is based on style 5 and style 5 links back to 3, the second
		// visit to 3 returns at once.
		usedStyles[styleId] = true;
		Style style = styles.getStyle(styleId);
		
		int baseId = style.getBaseId();
		if (baseId != -1)
			markStyleUsed(baseId);
		
		// The three type checks are independent rather than else-if, so a style matching more than
		// one type is scanned for each of them.
		if (style instanceof SpanStyle) {
			SpanStyle spanStyle = (SpanStyle)style;
			collectReferences(spanStyle.getSpanProperties());
			
			int linkStyleId = spanStyle.getLinkStyleId();
			if (linkStyleId != -1)
				markStyleUsed(linkStyleId);
		}
		
		if (style instanceof ParagraphStyle) {
			ParagraphStyle paragraphStyle = (ParagraphStyle)style;
			collectReferences(paragraphStyle.getParagraphProperties());
			
			int nextStyleId = paragraphStyle.getNextStyleId();
			if (nextStyleId != -1)
				markStyleUsed(nextStyleId);
		}
		
		if (style instanceof TableStyle) {
			TableStyle tableStyle = (TableStyle)style;
			collectTableStyleReferences(tableStyle);
		}
	}
	
	/**
	 * Scans the ten named conditional formats and the four cell formats of a table style, skipping
	 * null ones, so that styles, lists, fonts and embedded objects used only by table formatting
	 * are kept.
	 */
	private void collectTableStyleReferences(TableStyle tableStyle) {
		if (tableStyle == null)
			return;
		
		if (tableStyle.getWholeTableFormat() != null)
			collectTableFormatReferences(tableStyle.getWholeTableFormat());
		
		if (tableStyle.getWholeTableCondFormat() != null)
			collectTableFormatReferences(tableStyle.getWholeTableCondFormat());
		
		if (tableStyle.getFirstRowFormat() != null)
			collectTableFormatReferences(tableStyle.getFirstRowFormat());
		
		if (tableStyle.getLastRowFormat() != null)
			collectTableFormatReferences(tableStyle.getLastRowFormat());
		
		if (tableStyle.getFirstColumnFormat() != null)
			collectTableFormatReferences(tableStyle.getFirstColumnFormat());
		
		if (tableStyle.getLastColumnFormat() != null)
			collectTableFormatReferences(tableStyle.getLastColumnFormat());

		if (tableStyle.getRowBandingFormat0() != null)
			collectTableFormatReferences(tableStyle.getRowBandingFormat0());
		
		if (tableStyle.getRowBandingFormat1() != null)
			collectTableFormatReferences(tableStyle.getRowBandingFormat1());
		
		if (tableStyle.getColumnBandingFormat0() != null)
			collectTableFormatReferences(tableStyle.getColumnBandingFormat0());
		
		if (tableStyle.getColumnBandingFormat1() != null)
			collectTableFormatReferences(tableStyle.getColumnBandingFormat1());
		
		// Cell formats are read at indexes 0 through 3.
		for (int i = 0; i < 4; i++) {
			if (tableStyle.getCellFormat(i) != null)
				collectTableFormatReferences(tableStyle.getCellFormat(i));
		}
	}
	
	/**
	 * Only a format's paragraph and span properties are scanned; collectReferences itself also
	 * returns on null.
	 */
	private void collectTableFormatReferences(TableStyle.TableFormat tableFormat) {
		if (tableFormat == null)
			return;

		collectReferences(tableFormat.getParagraphProps());
		collectReferences(tableFormat.getSpanProps());
	}
	
	/**
	 * Marks one list definition and follows its integer keys: key 800 is followed as another list
	 * definition, and keys 802 and 803 as style ids. It then scans the properties of every level
	 * found under ListProperties.levelIds. An id that is already marked returns early, which
	 * guards against cycles the same way markStyleUsed does.
	 */
	private void markListUsed(int listDefinitionId) {
		if (listDefinitionId >= usedListProperties.length)
			return;
		
		if (usedListProperties[listDefinitionId])
			return;
		usedListProperties[listDefinitionId] = true;
		
		// A list definition id is an index into the source elementPropertiesList, the same index
		// space as usedListProperties.
		ElementProperties props = sourceState.elementPropertiesList.get(listDefinitionId);
		
		int listDefinitionLinkId = props.getIntProperty(800, -1);
		if (listDefinitionLinkId != -1)
			markListUsed(listDefinitionLinkId);

		int numberedStyleLinkId = props.getIntProperty(802, -1);
		if (numberedStyleLinkId != -1)
			markStyleUsed(numberedStyleLinkId);
		
		int styleLinkId = props.getIntProperty(803, -1);
		if (styleLinkId != -1)
			markStyleUsed(styleLinkId);

		// Levels with no property are skipped; any property stored under a level id is cast to
		// LvlDefinitionProperty.
		for (int i = 0; i < ListProperties.levelIds.length; i++) {
			LvlDefinitionProperty def = (LvlDefinitionProperty)props.getProperty(ListProperties.levelIds[i]);
			if (def != null)
				collectContainerReferences(def.getProperties());
		}
	}
	
	/**
	 * Scans one list level: key 904 as a style id, and the containers under keys 909 and 910
	 * through collectReferences, which can in turn flag fonts and copy graphics reached from them.
	 */
	private void collectContainerReferences(ElementProperties props) {
		int linkedStyleId = props.getIntProperty(904, -1);
		if (linkedStyleId != -1) {
			markStyleUsed(linkedStyleId);
		}

		ContainerProperty textListProp = (ContainerProperty)props.getProperty(909);
		if (textListProp != null)
			collectReferences(textListProp.getProperties());

		ContainerProperty numberListProp = (ContainerProperty)props.getProperty(910);
		if (numberListProp != null)
			collectReferences(numberListProp.getProperties());
	}
	
	/**
	 * Looks up the id passed as newDrawingId in the source, adds a clone of that graphic to the
	 * target, and points graphicId in props at the clone's new index. For a vector graphic with a
	 * shapeId, the text box sub-document is first copied into the target's text boxes and shapeId
	 * is replaced by the new sub-document id.
	 */
	private void remapGraphic(HashMapElementProperties props, int newDrawingId) {
		DrawingLayout newDrawing = null;
		if (sourceState.getGraphic(newDrawingId) instanceof VectorGraphic)
			newDrawing = (DrawingLayout)((VectorGraphic)sourceState.getGraphic(newDrawingId)).clone();
		else
		if (sourceState.getGraphic(newDrawingId) instanceof Drawing)
			newDrawing = (DrawingLayout)((Drawing)sourceState.getGraphic(newDrawingId)).clone();
		else
			assert(false);	//TODO тут будет ошибка при неизвестном типе графики
		
		if (newDrawing != null) {
			if (newDrawing instanceof VectorGraphic) {
				
				IntProperty shapeIdProp = ((IntProperty)((VectorGraphic)newDrawing).getShape().getProperty(GraphicsProperties.shapeId));
				if (shapeIdProp != null) {
					int subDocId = copySubDocument((IndexedTextDocument)sourceState.getTextBoxes(), shapeIdProp.getValue(), (IndexedTextDocument)targetState.getTextBoxes());
					IntProperty newProp = null;
					// -1 from copySubDocument means the source has no such sub-document; shapeId
					// is then set to a null property.
					if (subDocId != -1)
						newProp = IntProperty.create(subDocId);
					
					GraphicsProperties shapeProps = (GraphicsProperties)((VectorGraphic)newDrawing).getShape().getProperties();
					shapeProps.setProperty(GraphicsProperties.shapeId, newProp);
					((VectorGraphic)newDrawing).getShape().setProperties(shapeProps);
				}
			}
			
			// props is edited in place. When the call comes from copyPropertiesRange, props is the
			// fresh copy, so the source tree keeps the old id.
			int newGraphicOldId = targetState.addGraphic(newDrawing);
			props.setProperty(SpanProperties.graphicId, IntProperty.create(newGraphicOldId));
			
			// getShapeIds values are used as indexes into usedGraphics, so the image sources they
			// name get copied; -1 entries and values past the array are skipped.
			int shapeIds[] = newDrawing.getShapeIds();
			for (int i = 0; i < shapeIds.length; i++) {
				if (shapeIds[i] != -1)
					if (shapeIds[i] < usedGraphics.length)
						usedGraphics[shapeIds[i]] = true;
			}
		}
	}
	
	/**
	 * Copies the footnote sub-document with the given source id into the target's footnotes and
	 * points footnoteReference at the new id. If the source has no such sub-document, the old
	 * value stays.
	 */
	private void remapFootnotes(HashMapElementProperties props, int newFootnoteId) {
		int subDocId = copySubDocument((IndexedTextDocument)sourceState.getFootnotes(), newFootnoteId, (IndexedTextDocument)targetState.getFootnotes());
		if (subDocId != -1)
			props.setProperty(SpanProperties.footnoteReference, IntProperty.create(subDocId));
	}
	
	/**
	 * Does the same as remapFootnotes, but for endnotes and the endnoteReference key.
	 */
	private void remapEndnotes(HashMapElementProperties props, int newEndnoteId) {
		int subDocId = copySubDocument((IndexedTextDocument)sourceState.getEndnotes(), newEndnoteId, (IndexedTextDocument)targetState.getEndnotes());
		if (subDocId != -1)
			props.setProperty(SpanProperties.endnoteReference, IntProperty.create(subDocId));
	}
	
	/**
	 * Central scan of one properties object. Key 0 is read as a style id, key 209 as a list
	 * definition id, and the four font keys as font indexes, each only flagged. Graphic, footnote
	 * and endnote references are copied straight away and rewritten in props, which is then cast
	 * to HashMapElementProperties. -1 means absent for every key.
	 */
	private void collectReferences(ElementProperties props) {
		if (props == null)
			return;
		
		int styleId = props.getIntProperty(0, -1);
		if (styleId != -1)
			markStyleUsed(styleId);
		
		int listStyleId = props.getIntProperty(209, -1);
		if (listStyleId != -1)
			markListUsed(listStyleId);
		
		int fontIndex = props.getIntProperty(SpanProperties.fontId, -1);
		if (fontIndex != -1)
			markFontUsed(fontIndex);
		
		fontIndex = props.getIntProperty(SpanProperties.fontEastAsia, -1);
		if (fontIndex != -1)
			markFontUsed(fontIndex);
		
		fontIndex = props.getIntProperty(SpanProperties.fontHAnsi, -1);
		if (fontIndex != -1)
			markFontUsed(fontIndex);
		
		fontIndex = props.getIntProperty(SpanProperties.fontComplex, -1);
		if (fontIndex != -1)
			markFontUsed(fontIndex);
		
		// These copies are made each time a reference is met. For example, two copied spans that
		// both reference footnote 4 produce two separate footnote sub-documents in the target.
		int graphicsId = props.getIntProperty(SpanProperties.graphicId, -1);
		if (graphicsId != -1)
			remapGraphic((HashMapElementProperties)props, graphicsId);
		
		int footnoteDocumentId = props.getIntProperty(SpanProperties.footnoteReference, -1);
		if (footnoteDocumentId != -1)
			remapFootnotes((HashMapElementProperties)props, footnoteDocumentId);
		
		int endnoteDocumentId = props.getIntProperty(SpanProperties.endnoteReference, -1);
		if (endnoteDocumentId != -1)
			remapEndnotes((HashMapElementProperties)props, endnoteDocumentId);
	}
	
	/**
	 * Copies tables to destination offset 0.
	 */
	public void copyTables(TextDocument source, IElementsTree<TablePropertiesHolder> destTree, int startPosition, int endPosition) {
		copyTablesAt(source, destTree, startPosition, endPosition, 0);
	}
	
	/**
	 * Copies table holders at positions startPosition through endPosition inclusive, since the
	 * loops stop only at endPosition + 1. A first pass finds the lowest _tableLevel among holders
	 * with cell properties, and returns with nothing copied if there is none. A second pass
	 * inserts copies at position - startPosition + destPosition.
	 */
	public void copyTablesAt(TextDocument source, IElementsTree<TablePropertiesHolder> destTree, int startPosition, int endPosition, int destPosition) {
		IElementsTree<TablePropertiesHolder> sourceTree = source._tablesTree;
		
		TablePropertiesHolder startProp = null;
		int lastPosition = -1;
		int minTableLevel = Integer.MAX_VALUE;

		//Вначале найдем минимальный уровень таблицы внутри скопируемого диапазона
		ElementsTreeIterator<TablePropertiesHolder> collectIterator = sourceTree.listIterator(startPosition);
		while (collectIterator.hasNext()) {
			int position = collectIterator.nextPosition();
			if (position >= endPosition + 1)
				break;
			
			TablePropertiesHolder value = collectIterator.next();
			startProp = value;
			if (startProp.hasProperties(ElementPropertiesType.cellProperties))
				if (minTableLevel > value._tableLevel)
					minTableLevel = value._tableLevel;
		}
		
		if (minTableLevel == Integer.MAX_VALUE)
			return;
		
		// Positive levels are lowered by min - 1, so the outermost copied table becomes level 1.
		// For example, with minimum level 2, levels 2 and 3 become 1 and 2.
		int minTableLevelDecrement = minTableLevel - 1;
		ElementsTreeIterator<TablePropertiesHolder> iterator = sourceTree.listIterator(startPosition);
		while (iterator.hasNext()) {
			int position = iterator.nextPosition();
			if (position >= endPosition + 1)
				break;
			
			TablePropertiesHolder value = iterator.next();
				
			startProp = value.copyHolder();
			
			// Level 0, which is outside any table, is kept as it is.
			if (startProp._beginElementLevel > 0)
				startProp._beginElementLevel -= minTableLevelDecrement;
			if (startProp._tableLevel > 0)
				startProp._tableLevel -= minTableLevelDecrement;
			
			lastPosition = position - startPosition;
			
			// The table style id under key 0 is flagged so that the target keeps that style.
			if (startProp._tablePropertiesHolder != null) {
				int tableStyleId = startProp._tablePropertiesHolder.getIntProperty(0, -1);
				if (tableStyleId != -1)
					markStyleUsed(tableStyleId);
			}
			
			destTree.insert(startProp, lastPosition + destPosition);
		}

		// If the last copied holder has no table properties, they are read from the source at
		// endPosition, with row properties added when missing, and the holder is inserted again at
		// the same destination position. startProp here is the copy from the second loop, not a
		// source holder.
		if (startProp != null && !startProp.hasProperties(ElementPropertiesType.tableProperties)) {
			int cellStart = source.getTableLevel(endPosition);
			ElementProperties tableProps = source.getTableProperties(endPosition, cellStart, ElementPropertiesType.tableProperties);
			startProp._tablePropertiesHolder = new PropertiesHolder(tableProps, 0);
			if (startProp._tablePropertiesHolder != null) {
				int tableStyleId = startProp._tablePropertiesHolder.getIntProperty(0, -1);
				if (tableStyleId != -1)
					markStyleUsed(tableStyleId);
			}
			if (startProp._rowPropertiesHolder == null) {
				ElementProperties rowProps = source.getTableProperties(endPosition, cellStart, ElementPropertiesType.tableRowProperties);
				startProp._rowPropertiesHolder = new PropertiesHolder(rowProps, 0);
			}
			destTree.insert(startProp, lastPosition + destPosition);
		}
	}

	/**
	 * Copies each holder at a position in [startPosition, endPosition) to destPosition + position
	 * - startPosition. For example, with start 10, end 20 and dest 0, a holder at 14 goes to 4.
	 * Each copy goes through collectReferences before insertion, so its embedded objects already
	 * carry target ids.
	 */
	public void copyPropertiesRange(IElementsTree<PropertiesHolder> sourceTree, IElementsTree<PropertiesHolder> destTree, int startPosition, int endPosition, int destPosition, int documentVersion, boolean fixedExtLevel) {
		int lastPosition = -1;
		ElementsTreeIterator<PropertiesHolder> iterator = sourceTree.listIterator(startPosition);
		while (iterator.hasNext()) {
			int position = iterator.nextPosition();
			if (position >= endPosition)
				break;
			ElementProperties value = iterator.next();
			ElementProperties newValue = value.copy();
			collectReferences(newValue);
			destTree.insert(new PropertiesHolder(newValue, documentVersion), destPosition + position - startPosition);
			lastPosition = position;
		}
		
		// With fixedExtLevel, if no holder was copied at endPosition - 1, the next holder from the
		// iterator, the first at or after endPosition, is placed at that last element. For
		// example, with holders at 10 and 25 and range 10 to 20, the holder at 25 goes to 9.
		if (fixedExtLevel && lastPosition < endPosition - 1) {
			ElementProperties value = iterator.next();
			ElementProperties newValue = value.copy();
			collectReferences(newValue);
			destTree.insert(new PropertiesHolder(newValue, documentVersion), destPosition + endPosition - 1 - startPosition);
		}
	}
	
	/**
	 * Copies with destination position 0.
	 */
	private void copyPropertiesRangeAt(IElementsTree<PropertiesHolder> sourceTree, IElementsTree<PropertiesHolder> destTree, int startPosition, int endPosition, int documentVersion, boolean fixedExtLevel) {
		copyPropertiesRange(sourceTree, destTree, startPosition, endPosition, 0, documentVersion, fixedExtLevel);
	}
	
	/**
	 * Copies the text of the range [startPosition, endPosition) from source to target.
	 */
	public static void copyText(int startPosition, int endPosition, ElementRangeSink source, ElementRangeSink target) {
		// The length is endPosition - startPosition; for example, range 5 to 12 reads 7
		// characters.
		CharSequence str = source.getText(startPosition, endPosition - startPosition);
		int chunkLength = str.length();
		
		// An empty range appends nothing to the target.
		if (chunkLength > 0)
			target.appendText(str.subSequence(0, chunkLength));
	}
	
	/**
	 * Fields are copied with RangesTree.copyFrom at destination offset 0.
	 */
	private void copyRangesTree(RangesTree<ElementProperties> sourceTree, RangesTree<ElementProperties> destTree, int startPosition, int endPosition) {
		destTree.copyFrom(sourceTree, startPosition, endPosition, 0);
	}
	
	/**
	 * Text boxes, footnotes and endnotes of the target are prepared before copying, because
	 * copySubDocument appends to them during the property copies. Holders are stamped with the
	 * target's document version.
	 */
	public void copyRange(int startPosition, int endPosition, TextDocument source, DocumentModelImpl targetState) {
		TextDocument target = (TextDocument)targetState.getTextDocument();

		sourceDocument = source;
		// This holds when the selection starts at a paragraph start, the paragraph at endPosition
		// is one element long, and getTableLevel returns 0 there. In that case that element is
		// also copied. Sections keep the original end, which is endPosition - 1 after the
		// increment.
		boolean selectTableRowsFully = sourceDocument.getParagraphStart(startPosition, ElementPropertiesType.paragraphProperties) == startPosition &&
		 	sourceDocument.getElementLength(endPosition, ElementPropertiesType.paragraphProperties) == 1 &&
		 	source.getTableLevel(endPosition) == 0;
		// The extra element joins the text, spans, paragraphs, tables and fields, but not the
		// sections.
		if (selectTableRowsFully)
			endPosition++;
		
		((IndexedTextDocument)targetState.getTextBoxes()).initNewline();
		((IndexedTextDocument)targetState.getFootnotes()).initNewline();
		((IndexedTextDocument)targetState.getEndnotes()).initNewline();
		
		// sourceState and the flag arrays must be ready before the first copy, since
		// collectReferences uses them.
		sourceState = source.getDocument();
		this.targetState = targetState;
		int documentVersion = targetState._documentVersion;
		targetState.creationTime = sourceState.creationTime;

		styles = sourceState.getStyles();

		usedFonts = new boolean[sourceState.fontsList.getSize()];
		usedStyles = new boolean[styles.getStyleCount()];
		usedListProperties = new boolean[sourceState.elementPropertiesList.size()];
		usedGraphics = new boolean[sourceState.getImageSourceCount()];
		
		// Text is copied first, and its property trees are copied after it.
		copyText(startPosition, endPosition, source, target);
		// Only spans use fixedExtLevel, so the last copied character gets span properties even
		// when its holder begins after the range.
		copyPropertiesRangeAt(source._spansTree, target._spansTree, startPosition, endPosition, documentVersion, true);
		copyPropertiesRangeAt(source._paragraphsTree, target._paragraphsTree, startPosition, endPosition, documentVersion, false);
		if (selectTableRowsFully)
			copyPropertiesRangeAt(source._sectionsTree, target._sectionsTree, startPosition, endPosition - 1, documentVersion, false);
		else
			copyPropertiesRangeAt(source._sectionsTree, target._sectionsTree, startPosition, endPosition, documentVersion, false);

		// Tables use endPosition as an inclusive end.
		copyTables(source, target._tablesTree, startPosition, endPosition);
		
		copyRangesTree(source._fields, target._fields, startPosition, endPosition);

		// The filtered lists are built only after all trees are copied, once the flags are final.
		targetState.setFontsList(new FontsList(sourceState.fontsList, usedFonts));
		targetState.setStyles(new Styles(styles, usedStyles));
		
		// Unused entries are set to null rather than removed, so list ids in the copied properties
		// still index the same entries.
		ArrayList newElementPropertiesList = (ArrayList)sourceState.elementPropertiesList.clone();
		for (int i = 0; i < usedListProperties.length; i++)
			if (!usedListProperties[i])
				newElementPropertiesList.set(i, null);
		targetState.setElementPropertiesList(newElementPropertiesList);
		
		// One entry is appended for each source image index, in order, either the copied image or
		// null, so the numbering stays aligned.
		for (int i = 0; i < usedGraphics.length; i++) {
			if (usedGraphics[i]) {
				try {
					copyDocument(sourceState.acquireImageSource(i), targetState);
				} finally {
					// release runs in finally, so it follows every acquire even if saving the
					// image throws.
					sourceState.releaseImageSource(i);
				}
			}
			else
				targetState.addImageSourceUnlogged(null);
		}
		
		// Only these three references are cleared; styles and the flag arrays keep their values
		// until the next copyRange call.
		sourceState = null;
		sourceDocument = null;
		this.targetState = null;
	}

	/**
	 * Saves the image to a temp file from the target's manager and appends it to the target's
	 * image sources, returning the new index. If the stream could not be opened, a null entry is
	 * appended.
	 */
	public static int copyDocument(IImageSource source, DocumentModelImpl target) {
		ImageFile imageFile = saveImageToTempFile(source, target, target.tempFiles);
		
		return target.addImageSourceUnlogged(imageFile);
	}
	
	/**
	 * Streams the image in 8192-byte chunks into a new temp file and wraps it in an ImageFile with
	 * the source's MIME type. It returns null without creating a file when openStream returns
	 * null. An IOException is rethrown as a RuntimeException, and both streams are closed in
	 * finally, with close errors ignored.
	 */
	public static ImageFile saveImageToTempFile(IImageSource source, DocumentModel documentModel, TempFileManager tempFiles) {
		ImageFile newImageFile = null;
		byte[] buffer = new byte[8192];
		InputStream inputStream = null;
		RandomAccessFile outputStream = null;
		try {
			InputStream inputStreamLocat = source.openStream();
			inputStream = inputStreamLocat;
			if (inputStream == null)
				return null;
			
			File tempFile = tempFiles.createTempFile();
			outputStream = new RandomAccessFile(tempFile, "rw");
			
			while (true) {
				int readen = inputStream.read(buffer);
				if (readen == -1)	//  end of stream
					break;
				// Only the bytes actually read in this pass are written.
				outputStream.write(buffer, 0, readen);
			}

			newImageFile = new ImageFile(tempFile, source.getMimeType());
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		finally {
			if (null != outputStream) {
				try {
					outputStream.close();
				} catch (IOException ex) {}					
			}
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException ex) {}
			}				
		}
		
		return newImageFile;
	}
	
	/**
	 * Appends a new sub-document to destDocument, copies the text of the source sub-document into
	 * it, and shifts every range tree of destDocument by that length from the new start. It then
	 * copies span, paragraph and section properties and tables to that start. It returns the new
	 * id, or -1 when sourceId names no sub-document.
	 */
	private int copySubDocument(IndexedTextDocument sourceDocument, int sourceId, IndexedTextDocument destDocument) {
		IndexedTextDocument.SubDocument sourceSubDoc = (IndexedTextDocument.SubDocument)sourceDocument.getSubDocument(sourceId);
		IndexedTextDocument.SubDocument destSubDoc = null;
		
		if (sourceSubDoc != null) {
			int id = destDocument.addTextInfo();
			destSubDoc = (IndexedTextDocument.SubDocument)destDocument.getSubDocument(id);
			int start = destSubDoc.getStartOffset();
			int length = sourceSubDoc.getLength();
			copyText(0, length, sourceSubDoc, destSubDoc);
			
			// The trees are shifted before the property copies are inserted at start-based
			// positions.
			destDocument._paragraphsTree.shiftFrom(start, length);
			destDocument._sectionsTree.shiftFrom(start, length);
			destDocument._spansTree.shiftFrom(start, length);
			destDocument._tablesTree.shiftFrom(start + 1, length);	// do not shift 0 position
			destDocument._comments.insertSpace(start, length);
			destDocument._bookmarks.insertSpace(start, length);
			destDocument._fields.insertSpace(start, length);
			
			// The source range is the sub-document's own span within its IndexedTextDocument.
			int startPos = sourceSubDoc.getStartOffset();
			int endPos = startPos + sourceSubDoc.getLength();
			
			// These copies run collectReferences again, so graphics and notes inside the
			// sub-document are copied too, recursively.
			copyPropertiesRange(sourceDocument._spansTree, destDocument._spansTree, startPos, endPos, start, targetState._documentVersion, true);
			copyPropertiesRange(sourceDocument._paragraphsTree, destDocument._paragraphsTree, startPos, endPos, start, targetState._documentVersion, false);
			copyPropertiesRange(sourceDocument._sectionsTree, destDocument._sectionsTree, startPos, endPos, start, targetState._documentVersion, false);
			copyTablesAt(sourceDocument, destDocument._tablesTree, startPos, endPos, start);
			
			return id;
		}
		
		return -1;
	}
}
