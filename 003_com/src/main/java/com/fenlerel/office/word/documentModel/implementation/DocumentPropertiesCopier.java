/*
 * Carries the references inside pasted properties from a source document model over to a target
 * one, so that style, character-property, element-property, graphic and sub-document indexes point
 * into the target. Callers pass property holders to copyProperties, which records remapped values
 * as new versions at a target index, while remapSpanProperties rewrites loose property maps in
 * place. The three map methods each translate one kind of index: the first time an index is seen,
 * they copy the referenced object into the target and cache the result, so repeated references
 * share one copy. Styles, list properties and sub documents can reference further styles and
 * properties, so the mappers and remap helpers call each other recursively. Unless source and
 * target share a creation time, entries 1 and 2 and several graphic entries are stripped from what
 * is copied.
 */
package com.fenlerel.office.word.documentModel.implementation;

import android.util.SparseIntArray;

import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.HashMapElementProperties;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.NullProperty;
import com.fenlerel.office.word.documentModel.properties.SingleElementProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.PathProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.ShadowProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.StrokeProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.TextPathProperties;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.TableStyle;

public class DocumentPropertiesCopier
{
	/**
	 * Indexes are read from sourceDocument and copied objects are added to targetDocument; both
	 * are set once in the constructor.
	 */
	DocumentModelImpl sourceDocument;
	DocumentModelImpl targetDocument;

	/**
	 * This is a map that holds the sourceID and TargetID of the style
	 */
	SparseIntArray styleIdCache = new SparseIntArray();
	/**
	 * This is a map that holds the sourceID and TargetID of the charProperties
	 */
	SparseIntArray charPropertyCache = new SparseIntArray();
	/**
	 * This is a map that holds the sourceID and TargetID of the changed elementProperties
	 */
	SparseIntArray elementPropertyCache = new SparseIntArray();
	/**
	 * True only when the source text is one character long and carries a picture whose layout wrap
	 * type is non-zero; every graphic this copier pastes then has its position reset.
	 */
	boolean pruneDrawingData = false;

	public DocumentPropertiesCopier(DocumentModelImpl sourceDocument, DocumentModelImpl targetDocument)
	{
		// Only a one-character source is considered, and only its span properties at offset 0 are
		// checked for a picture id.
		pruneDrawingData = sourceDocument.getTextDocument().getLength() == 1;
		if (pruneDrawingData)
		{
			int drawingLayoutIndex = sourceDocument.getTextDocument().getProperties(0, ElementPropertiesType.spanProperties).getIntProperty(SpanProperties.RAW_PICTURE_ID, -1);
			if (drawingLayoutIndex == -1)
				pruneDrawingData = false;
			else
			{
				DrawingLayout drawingLayout = sourceDocument.getGraphic(drawingLayoutIndex);
				// A wrap type of 0 turns pruning off again; any other wrap type leaves it on.
				if (drawingLayout.getWrapType() == 0)
					pruneDrawingData = false;
			}
		}

		this.sourceDocument = sourceDocument;
		this.targetDocument = targetDocument;

		// Equal creation times are the only test for same-document pasting. That test switches off
		// the stripping of entries and lets element-property indexes be reused unchanged.
		sameDocument = sourceDocument.creationTime == targetDocument.creationTime;
	}

	/**
	 * Copies sub document documentId into a fresh sub document appended to the target container.
	 * Text is copied first, then span, paragraph, section and table properties. Returns the new
	 * id, or -1 when the source has no such sub document. The parameters shadow the fields of the
	 * same names and are sub-document containers, not document models.
	 */
	private int pasteSubDocument(
		IndexedTextDocument sourceDocument, int documentId,
		IndexedTextDocument targetDocument, int targetIndex)
	{
		//	get subdocument
		IndexedTextDocument.SubDocument currentSubDocument = (IndexedTextDocument.SubDocument)sourceDocument.getSubDocument(documentId);
		int newSubDocumentId;
		if (null != currentSubDocument)
		{
			//	add new empty sub document
			newSubDocumentId = targetDocument.addTextInfo();
			IndexedTextDocument.SubDocument newSubDocument = (IndexedTextDocument.SubDocument)targetDocument.getSubDocument(newSubDocumentId);

			//	copy content
			int curEnd = currentSubDocument.getLength();
			int targetStart = newSubDocument.getStartOffset();
			DocumentRangeCopier.copyText(0, curEnd, currentSubDocument, newSubDocument);
			// The new text sits at targetStart, so every range structure is shifted by the copied
			// length from there on; the tables tree starts shifting one position later.
			targetDocument._paragraphsTree.shiftFrom(targetStart, curEnd);
			targetDocument._sectionsTree.shiftFrom(targetStart, curEnd);
			targetDocument._spansTree.shiftFrom(targetStart, curEnd);
			targetDocument._tablesTree.shiftFrom(targetStart + 1, curEnd);
			targetDocument._comments.insertSpace(targetStart, curEnd);
			targetDocument._bookmarks.insertSpace(targetStart, curEnd);
			targetDocument._fields.insertSpace(targetStart, curEnd);

			//	copy properties
			int curBegin = currentSubDocument.getStartOffset();
			int curLimit = curBegin + currentSubDocument.getLength();
			// Source ranges are in source coordinates, and offset moves them onto the new text.
			// For example, a sub document starting at 40 with length 10, copied to start 100,
			// gives offset 60, so the range 40..50 lands at 100..110.
			int offset = newSubDocument.getStartOffset() - curBegin;
			// Each range copy receives this copier, so nested content shares its caches and its
			// sameDocument setting.
			PasteDocumentUndoCommand.copyPropertiesRange
				(sourceDocument._spansTree, targetDocument._spansTree,
				curBegin, curLimit, offset, targetIndex, null, null,
				this);
			PasteDocumentUndoCommand.copyPropertiesRange
				(sourceDocument._paragraphsTree, targetDocument._paragraphsTree,
				curBegin, curLimit, offset, targetIndex, null, null,
				this);
			PasteDocumentUndoCommand.copyPropertiesRange
				(sourceDocument._sectionsTree, targetDocument._sectionsTree,
				curBegin, curLimit, offset, targetIndex, null, null,
				this);
			PasteDocumentUndoCommand.copyTablesRange
				(sourceDocument, targetDocument,
				curBegin, curLimit, offset, targetIndex, null, null,
				this);
		}
		else
		{
			// Reached only when the id names no sub document; with assertions off, the callers in
			// copyProperties turn the -1 into a null id property.
			assert false;
			newSubDocumentId = -1;
		}

		return newSubDocumentId;
	}

	/**
	 * Version-based counterpart of remapIntPropertyInPlace: a found index is mapped through the
	 * character-properties cache and written through addVersion at targetIndex instead of being
	 * set directly; -1 means the entry is absent and nothing is added.
	 */
	private void remapIntProperty(int type, PropertiesHolder holder, int targetIndex)
	{
		int documentId = holder.getIntProperty(type, -1);
		if (documentId != -1)
		{
			int newDocumentId = mapCharPropertiesIndex(documentId);
			ElementProperties newProperty = new SingleElementProperties(type, IntProperty.create(newDocumentId));
			holder.addVersion(newProperty, targetIndex);
		}
	}

	/**
	 * Same mapping applied directly to a property map, replacing the stored index.
	 */
	private void remapIntPropertyInPlace(int type, HashMapElementProperties properties)
	{
		int documentId = properties.getIntProperty(type, -1);
		if (documentId != -1)
		{
			int newDocumentId = mapCharPropertiesIndex(documentId);
			properties.setProperty(type, IntProperty.create(newDocumentId));
		}
	}

	/**
	 * Remaps the element properties and style references of the list and of its level definitions
	 */
	private void remapListProperties(ElementProperties elementProperties)
	{
		if (elementProperties != null)
		{
			HashMapElementProperties listProperties = (HashMapElementProperties) elementProperties;
			//Mapping the element properties index
			int documentId = listProperties.getIntProperty(800, -1);
			if (documentId != -1)
			{
				int newDocumentId = mapElementPropertiesIndex(documentId);
				listProperties.setProperty(800, IntProperty.create(newDocumentId));
			}
			//Mapping the styles
			int p = listProperties.getIntProperty(802, -1);
			if (p != -1)
			{
				int newDocumentId = mapStyleIndex(p);
				listProperties.setProperty(802, IntProperty.create(newDocumentId));
			}
			int s = listProperties.getIntProperty(803, -1);
			if (s != -1)
			{
				int newDocumentId = mapStyleIndex(s);
				listProperties.setProperty(803, IntProperty.create(newDocumentId));
			}
			//remapping the level definitions
			for(int i=0;i<ListProperties.levelIds.length;i++)
			{
				LvlDefinitionProperty lvlProperty = (LvlDefinitionProperty) listProperties.getProperty(ListProperties.levelIds[i]);
				if(lvlProperty != null)
				{
					remapContainerProperties(lvlProperty.getProperties());
				}
			}
		}
	}
	
	/**
	 * Here the style and the contained span properties are changed from the sourceDocument to the targetDocument
	 * @param elementProperties - ConteinerProperties
	 */
	private void remapContainerProperties(ElementProperties elementProperties)
	{
		if (elementProperties != null)
		{
			HashMapElementProperties listProperties = (HashMapElementProperties) elementProperties;
			//Mapping the style
			int p = listProperties.getIntProperty(904, -1);
			if (p != -1)
			{
				int newDocumentId = mapStyleIndex(p);
				listProperties.setProperty(904, IntProperty.create(newDocumentId));
			}
			ContainerProperty containerProperty = (ContainerProperty) listProperties.getProperty(909);
			if (containerProperty != null)
				remapSpanProperties(containerProperty.getProperties());
			containerProperty = (ContainerProperty) listProperties.getProperty(910);
			if (containerProperty != null)
				remapSpanProperties(containerProperty.getProperties());
		}
	}
	
	
	/**
	 * Set in the constructor from equal creation times. When false, copied properties lose entries
	 * 1 and 2, and graphics lose the entries removed by the reset methods.
	 */
	boolean sameDocument;
	
	/**
	 * Strips entry 1 from the drawing's own property map; copyProperties calls this only for
	 * non-vector graphics pasted into another document.
	 */
	private void resetDrawingProperties(Drawing drawing)
	{
		Drawing sourceDrawing = drawing;
		HashMapElementProperties basicStyleDrawingProperties = (HashMapElementProperties) sourceDrawing.getProperties();
		
		basicStyleDrawingProperties.removeProperty(1);
	}
	
	/**
	 * Removes a fixed set of entries from the shape's properties and from its nested path, text
	 * box, text path, shadow, extended shape and extended text containers, each only when present.
	 * A null shape is accepted because copyProperties also passes the shape's template, which may
	 * be absent.
	 */
	private void resetShapeProperties(Shape shape)
	{
		if(null == shape) return;
		GraphicsProperties shapeStyle = (GraphicsProperties) shape.getProperties();
		
		shapeStyle.removeProperty(1);
		shapeStyle.removeProperty(2);
		shapeStyle.removeProperty(GraphicsProperties.unknownPropertyOne);
		shapeStyle.removeProperty(GraphicsProperties.unknownPropertyTwo);
		shapeStyle.removeProperty(GraphicsProperties.unknownPropertyThree);
		ContainerProperty pathProp = (ContainerProperty)shapeStyle.getProperty(GraphicsProperties.path3d);
		if(pathProp!=null)
		{
			PathProperties pathProps = (PathProperties) pathProp.getProperties();
			pathProps.removeProperty(2115);
		}
		ContainerProperty textboxProp = (ContainerProperty)shapeStyle.getProperty(GraphicsProperties.textBox);
		if(textboxProp!=null)
		{
			StrokeProperties textboxProps = (StrokeProperties) textboxProp.getProperties();
			textboxProps.removeProperty(2033);
			textboxProps.removeProperty(2034);
		}
		
		ContainerProperty textPathProp = (ContainerProperty)shapeStyle.getProperty(GraphicsProperties.textPath);
		if(textPathProp!=null)
		{
			FillProperties textPathProps = (FillProperties) textPathProp.getProperties();
			textPathProps.removeProperty(2220);
		}
		ContainerProperty shadowProp = (ContainerProperty)shapeStyle.getProperty(GraphicsProperties.shadowProps);
		if(shadowProp!=null)
		{
			ShapeStyleProperties shadowProps = (ShapeStyleProperties) shadowProp.getProperties();
			shadowProps.removeProperty(1);
			shadowProps.removeProperty(2);
		}

		ContainerProperty extendedShapeProp = (ContainerProperty)shapeStyle.getProperty(GraphicsProperties.extShape);
		if(extendedShapeProp!=null)
		{
			ShadowProperties extendedShapeProps = (ShadowProperties) extendedShapeProp.getProperties();
			extendedShapeProps.removeProperty(2400);
		}
		ContainerProperty extendedTextProp = (ContainerProperty)shapeStyle.getProperty(GraphicsProperties.extText);
		if(extendedTextProp!=null)
		{
			TextPathProperties extendedTextProps = (TextPathProperties) extendedTextProp.getProperties();
			extendedTextProps.removeProperty(2500);
		}
	}

	/**
	 * Here the styles and the referenced indexes are changed from the sourceDocument to the targetDocument
	 * @param elementProperties
	 */
	public void remapSpanProperties(ElementProperties elementProperties)
	{
		if (elementProperties != null)
		{
			HashMapElementProperties spanProperties = (HashMapElementProperties) elementProperties;

			int p;
			p = spanProperties.getIntProperty(0, -1);
			if (p != -1)
			{
				int newDocumentId = mapStyleIndex(p);
				spanProperties.setProperty(0, IntProperty.create(newDocumentId));
			}

			//	properties 1 and 2 are stripped unless source and target are the same document
			if (!sameDocument)
			{
				if(spanProperties.getProperty(1)!=null)
					spanProperties.removeProperty(1);
				if(spanProperties.getProperty(2)!=null)
					spanProperties.removeProperty(2);
			}

			// These four entries are mapped through the character-properties cache, which adds
			// each distinct source entry to the target once.
			remapIntPropertyInPlace(SpanProperties.RAW_LTR,			spanProperties);
			remapIntPropertyInPlace(SpanProperties.RAW_BOLD,		spanProperties);
			remapIntPropertyInPlace(SpanProperties.RAW_ITALIC,		spanProperties);
			remapIntPropertyInPlace(SpanProperties.RAW_IS_FIELD_TYPE,		spanProperties);

			// Entry 209 is mapped as an element-properties index.
			p = spanProperties.getIntProperty(209, -1);
			if (p != -1)
			{
				int newDocumentId = mapElementPropertiesIndex(p);
				spanProperties.setProperty(209, IntProperty.create(newDocumentId));
			}

			// Span maps remapped here must not reference a picture, because picture copying
			// happens only in copyProperties.
			assert spanProperties.getIntProperty(SpanProperties.RAW_PICTURE_ID, -1) == -1;
		}
	}

	/**
	 * Rewrites one holder's references for the target by adding new versions at targetIndex, in
	 * this order: style, entries 1 and 2, character indexes, element-properties index, picture,
	 * then the sub documents behind the section and table-layout ids. Each step reads the holder's
	 * current value and is skipped when that value is -1.
	 */
	public void copyProperties(PropertiesHolder holder, int targetIndex)
	{
		ElementProperties newProperty;

		//	mapping the style index
		int p;
		p = holder.getIntProperty(0, -1);
		if (p != -1)
		{
			int newDocumentId = mapStyleIndex(p);
			newProperty = new SingleElementProperties(0, IntProperty.create(newDocumentId));
			holder.addVersion(newProperty, targetIndex);
		}

		//	properties 1 and 2 are cleared unless source and target are the same document
		if (!sameDocument)
		{
			if (holder.getProperty(1) != null)
			{
				// A NullProperty version stands for the cleared entry, since changes to a holder
				// are recorded as versions.
				newProperty = new SingleElementProperties(1, NullProperty.INSTANCE);
				holder.addVersion(newProperty, targetIndex);
			}
			if (holder.getProperty(2) != null)
			{
				newProperty = new SingleElementProperties(2, NullProperty.INSTANCE);
				holder.addVersion(newProperty, targetIndex);
			}
		}

		//	mapping the character properties
		remapIntProperty(SpanProperties.RAW_LTR,		holder, targetIndex);
		remapIntProperty(SpanProperties.RAW_BOLD,		holder, targetIndex);
		remapIntProperty(SpanProperties.RAW_ITALIC,		holder, targetIndex);
		remapIntProperty(SpanProperties.RAW_IS_FIELD_TYPE,			holder, targetIndex);

		int elementPropertiesId;

		//	mapping the element properties index
		elementPropertiesId = holder.getIntProperty(209, -1);
		if (elementPropertiesId != -1)
		{
			int newElementPropertiesId = mapElementPropertiesIndex(elementPropertiesId);
			newProperty = new SingleElementProperties(209, IntProperty.create(newElementPropertiesId));
			holder.addVersion(newProperty, targetIndex);
		}

		//	copy picture
		{
			int graphicCode = holder.getIntProperty(SpanProperties.RAW_PICTURE_ID , -1);
			if (graphicCode != -1)
			{
				// The source graphic object itself is edited and then added to the target, so its
				// shape ids and properties end up describing target content.
				DrawingLayout oldGraphic = sourceDocument.getGraphic(graphicCode);
				if (oldGraphic != null)
				{
					if(oldGraphic instanceof VectorGraphic )
					{
						if(!sameDocument)
						{
							// Both the shape and its template lose their reset entries;
							// resetShapeProperties returns early on a null template.
							final Shape shape = ((VectorGraphic)oldGraphic).getShape();
							resetShapeProperties(shape);
							resetShapeProperties(shape.getTemplate());
						}

						//	copy the shape's sub document and point the shape id to the copy
						IntProperty vectorGraphicsProp = (IntProperty) (((VectorGraphic)oldGraphic).getShape().getProperty(GraphicsProperties.shapeId));
						if(vectorGraphicsProp!= null)
						{
							int newShapeId = pasteSubDocument(
								(IndexedTextDocument)sourceDocument.getTextBoxes(), vectorGraphicsProp.getValue(),
								(IndexedTextDocument)targetDocument.getTextBoxes(), targetIndex);
							vectorGraphicsProp = newShapeId != -1 ? IntProperty.create(newShapeId) : null;
							GraphicsProperties nProp = (GraphicsProperties) ((VectorGraphic)oldGraphic).getShape().getProperties();
							nProp.setProperty(GraphicsProperties.shapeId, vectorGraphicsProp);
							((VectorGraphic)oldGraphic).getShape().setProperties(nProp);
						}
					}
					else if(!sameDocument)
					//Resetting the style of the drawing properties
						resetDrawingProperties((Drawing)oldGraphic);

					// Each image source id other than -1 is copied into the target as a whole
					// document, with acquire and release kept paired, and its slot takes the
					// returned id; slots holding -1 are left as they are.
					int[] oldShapeIds = oldGraphic.getShapeIds();
					for (int i=0; i<oldShapeIds.length; i++)
					{
						if (oldShapeIds[i] != -1)
						{
							int n = DocumentRangeCopier.copyDocument(sourceDocument.acquireImageSource(oldShapeIds[i]), targetDocument);
							sourceDocument.releaseImageSource(oldShapeIds[i]);
							oldShapeIds[i] = n;
						}
					}
					oldGraphic.setShapeIds(oldShapeIds);

					// pruneDrawingData is fixed in the constructor, so this reset applies to every
					// graphic this copier pastes.
					if (pruneDrawingData)
						oldGraphic.resetPosition();
					int graphicId = targetDocument.addGraphic(oldGraphic);
					newProperty = new SingleElementProperties(SpanProperties.RAW_PICTURE_ID, IntProperty.create(graphicId));
					holder.addVersion(newProperty, targetIndex);
				}
			}
		}

		//	copy section
		{
			// The section id is resolved in the footnotes container: its sub document is pasted
			// into the target's footnotes, and the id is replaced, or nulled when -1 comes back.
			int currentDocumentId = holder.getIntProperty(SpanProperties.RAW_SECTION_ID, -1);
			if (currentDocumentId != -1)
			{
				int newDocumentId = pasteSubDocument(
					(IndexedTextDocument)sourceDocument.getFootnotes(), currentDocumentId,
					(IndexedTextDocument)targetDocument.getFootnotes(), targetIndex);
				IntProperty newIdProperty = newDocumentId != -1 ? IntProperty.create(newDocumentId) : null;
				newProperty = new SingleElementProperties(SpanProperties.RAW_SECTION_ID, newIdProperty);
				holder.addVersion(newProperty, targetIndex);
			}
		}

		//	copy table
		{
			// The table-layout id is handled the same way, through the endnotes container.
			int currentDocumentId = holder.getIntProperty(SpanProperties.RAW_TABLELAYOUT_ID, -1);
			if (currentDocumentId != -1)
			{
				int newDocumentId = pasteSubDocument(
					(IndexedTextDocument)sourceDocument.getEndnotes(), currentDocumentId,
					(IndexedTextDocument)targetDocument.getEndnotes(), targetIndex);
				IntProperty newIdProperty = newDocumentId != -1 ? IntProperty.create(newDocumentId) : null;
				newProperty = new SingleElementProperties(SpanProperties.RAW_TABLELAYOUT_ID, newIdProperty);
				holder.addVersion(newProperty, targetIndex);
			}
		}
	}

	/**
	 * Maps a style by name: a source style whose name is already found in the target reuses that
	 * target index; otherwise the source style object is added. For example, source index 7 whose
	 * name is found at target index 3 caches 7 to 3, and later calls return 3 without another
	 * lookup.
	 */
	public int mapStyleIndex(int sourceStyleIndex)
	{
		int newDocumentId = styleIdCache.get(sourceStyleIndex, -1);
		if (newDocumentId == -1)
		{
			Style style = sourceDocument.getStyles().getStyle(sourceStyleIndex);

			// Themed colors are resolved before the style is compared or added to the target.
			if (style instanceof TableStyle)
				((TableStyle)style).resolveThemedColors();
			
			String styleName = style.getName();
			newDocumentId = targetDocument.getStyles().indexOfStyle(styleName);
			// A target style at the found index counts as a match; otherwise the source style
			// object itself is added.
			if (targetDocument.getStyles().getStyle(newDocumentId) != null)
				styleIdCache.append(sourceStyleIndex, newDocumentId);
			else
			{
				newDocumentId = targetDocument.getStyles().addStyle(style);
				// The cache entry is written before resolveReferences runs, so a lookup of this
				// same source index during that call returns the new id rather than adding the
				// style a second time.
				styleIdCache.append(sourceStyleIndex, newDocumentId);
				style.resolveReferences(this);
			}
		}
		return newDocumentId;
	}

	/**
	 * Returns the target index for a source element-properties index. Within the same document, an
	 * index the target already has is reused as is; otherwise the source object is rewritten in
	 * place by remapListProperties and then added. For example, in the same document, index 5 with
	 * 12 target entries returns 5, while index 15 is copied.
	 */
	public int mapElementPropertiesIndex(int sourceElementPropertiesIndex)
	{
		int result = elementPropertyCache.get(sourceElementPropertiesIndex, -1);
		if (result == -1)
		{
			if (sameDocument && sourceElementPropertiesIndex < targetDocument.getElementPropertiesCount())
				result = sourceElementPropertiesIndex;
			else
			{
				ElementProperties sourceElementProperties = sourceDocument.getElementProperties(sourceElementPropertiesIndex);
				//changing the values
				remapListProperties(sourceElementProperties);
				result = targetDocument.addElementProperties(sourceElementProperties);
			}
			elementPropertyCache.append(sourceElementPropertiesIndex, result);
		}
		return result;
	}

	//map the chars properties index
	public int mapCharPropertiesIndex(int sourceCharPropertiesIndex)
	{
		int result = charPropertyCache.get(sourceCharPropertiesIndex, -1);
		if (result == -1)
		{
			ElementProperties sourceCharProperties = sourceDocument.getFontProperties(sourceCharPropertiesIndex);
			result = targetDocument.addFontProperties(sourceCharProperties);
			charPropertyCache.append(sourceCharPropertiesIndex, result);
		}
		return result;
	}
}
