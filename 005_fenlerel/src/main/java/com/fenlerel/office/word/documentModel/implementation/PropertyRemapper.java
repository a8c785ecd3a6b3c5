/*
 * Carries index-based references from a source WordDocument over to a target WordDocument as
 * content is copied between them. Styles are matched by name or appended, shared and list
 * properties are appended or reused, and three SparseIntArray caches make repeated references to
 * one source index resolve to the same target index. remapHolderProperties records its changes as
 * new versions of a PropertiesHolder and also copies graphics, adjustments, footnotes, endnotes,
 * headers, footers and text boxes. remapElementProperties edits HashMapElementProperties in place.
 * Whether both documents share a properties pool decides whether list indices are kept as they are
 * and whether property ids 1 and 2 and several shape ids are dropped.
 */
package com.fenlerel.office.word.documentModel.implementation;

import android.util.SparseIntArray;

import com.fenlerel.office.word.documentModel.graphics.Drawing;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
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
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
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

public class PropertyRemapper {
    /**
     * Cache from source style index to target style index, filled by mapStyleIndex; a get result
     * of -1 means the index is not mapped yet.
     */
    SparseIntArray styleIndexMap;
    /**
     * Cache from source shared-properties index to the index that addSharedProperties returned in
     * the target.
     */
    SparseIntArray elementIndexMap;
    /**
     * Cache from source list-properties index to target list-properties index, filled by
     * mapProperties.
     */
    SparseIntArray propertiesIndexMap;
    /**
     * Set in the constructor; when true, every graphic copied by remapHolderProperties gets
     * refreshLayout before it is added to the target.
     */
    boolean hasSingleDrawingSpan;
    WordDocument sourceDocument;
    WordDocument targetDocument;
    /**
     * True when both documents use the same propertiesPool object; it enables identity mapping of
     * list indices and skips clearing ids 1, 2 and the shape ids.
     */
    boolean sameTemplate;

    public PropertyRemapper(WordDocument wordDocument, WordDocument wordDocument2) {
        this.styleIndexMap = new SparseIntArray();
        this.elementIndexMap = new SparseIntArray();
        this.propertiesIndexMap = new SparseIntArray();
        this.hasSingleDrawingSpan = false;
        // Example: a source main text of length 1 whose span at 0 holds GRAPHIC 3, where graphic 3
        // has wrap type 2, leaves this true; a length of 2, a missing GRAPHIC (-1) or a wrap type
        // of 0 makes it false.
        this.hasSingleDrawingSpan = wordDocument.getMainTextDocument().getTextLength() == 1;
        if (this.hasSingleDrawingSpan) {
            int graphicIndex = wordDocument.getMainTextDocument().getPropertiesAt(0, ElementPropertiesType.spanProperties).getIntProperty(SpanProperties.GRAPHIC, -1);
            if (graphicIndex == -1) {
                this.hasSingleDrawingSpan = false;
            } else if (wordDocument.getGraphic(graphicIndex).getWrapType() == 0) {
                this.hasSingleDrawingSpan = false;
            }
        }
        this.sourceDocument = wordDocument;
        this.targetDocument = wordDocument2;
        boolean same = true;
        // This is a reference comparison, so two pools with equal contents still count as
        // different templates.
        if (wordDocument.propertiesPool != wordDocument2.propertiesPool) {
            same = false;
        }
        this.sameTemplate = same;
    }

    /**
     * Returns the target index for a source style, matched by name: a name already present in the
     * target reuses that style, and otherwise the source Style is added to the target and its own
     * references are remapped through this remapper. A TableStyle has its themed colours resolved
     * before the lookup, so this also happens when the style is reused.
     */
    public int mapStyleIndex(int index) {
        int mapped = this.styleIndexMap.get(index, -1);
        if (mapped == -1) {
            Style style = this.sourceDocument.getStyles().getStyle(index);
            if (style instanceof TableStyle) {
                ((TableStyle) style).resolveThemedColors();
            }
            String name = style.getName();
            mapped = this.targetDocument.getStyles().getStyleIndex(name);
            // The style is reused only when the target actually holds a style at the index the
            // name lookup gave; otherwise it is appended.
            if (this.targetDocument.getStyles().getStyle(mapped) != null) {
                this.styleIndexMap.append(index, mapped);
            } else {
                mapped = this.targetDocument.getStyles().addStyle(style);
                // The mapping is stored before remapProperties runs, so a reference back to this
                // same source index reached while remapping returns the cached target index
                // instead of adding the style a second time.
                this.styleIndexMap.append(index, mapped);
                style.remapProperties(this);
            }
        }
        return mapped;
    }

    /**
     * Maps a source list-properties index to the target. With a shared pool, indices below the
     * target's list-properties count are kept as they are; for example, with a count of 5, index 3
     * maps to 3 while index 7 is copied. Otherwise the source entry has its nested list, style and
     * level references rewritten, and it is appended with addListProperties.
     */
    public int mapProperties(int index) {
        int mapped = this.propertiesIndexMap.get(index, -1);
        if (mapped == -1) {
            if (!this.sameTemplate || index >= this.targetDocument.getListPropertiesCount()) {
                ElementProperties listProperties = this.sourceDocument.getListProperties(index);
                remapListProperties(listProperties);
                mapped = this.targetDocument.addListProperties(listProperties);
            } else {
                mapped = index;
            }
            this.propertiesIndexMap.append(index, mapped);
        }
        return mapped;
    }

    /**
     * Unlike mapProperties, this has no shared-pool shortcut: the first time a source index is
     * seen, its shared properties are appended to the target, and later calls return the cached
     * target index.
     */
    public int mapSimpleProperties(int index) {
        int mapped = this.elementIndexMap.get(index, -1);
        if (mapped == -1) {
            mapped = this.targetDocument.addSharedProperties(this.sourceDocument.getSharedProperties(index));
            this.elementIndexMap.append(index, mapped);
        }
        return mapped;
    }

    /**
     * Rewrites each index-valued reference in a PropertiesHolder to its target equivalent and
     * records each change as a new SingleElementProperties version tagged with the given version,
     * rather than editing the existing value. Property 0 holds a style index, the four
     * PROPERTIES_REF ids hold shared-properties indices and 209 holds a list-properties index; a
     * value of -1 means absent and is skipped.
     */
    public void remapHolderProperties(PropertiesHolder propertiesHolder, int version) {
        GraphicElement graphic;
        int styleIndex = propertiesHolder.getIntProperty(0, -1);
        if (styleIndex != -1) {
            propertiesHolder.addVersion(new SingleElementProperties(0, IntProperty.create(mapStyleIndex(styleIndex))), version);
        }
        // When the pools differ, properties 1 and 2 are overridden with NullProperty in the new
        // version rather than removed from the holder.
        if (!this.sameTemplate) {
            if (propertiesHolder.getProperty(1) != null) {
                propertiesHolder.addVersion(new SingleElementProperties(1, NullProperty.nullProperty), version);
            }
            if (propertiesHolder.getProperty(2) != null) {
                propertiesHolder.addVersion(new SingleElementProperties(2, NullProperty.nullProperty), version);
            }
        }
        remapElementProperty(SpanProperties.PROPERTIES_REF_FIRST, propertiesHolder, version);
        remapElementProperty(SpanProperties.PROPERTIES_REF_SECOND, propertiesHolder, version);
        remapElementProperty(SpanProperties.PROPERTIES_REF_THIRD, propertiesHolder, version);
        remapElementProperty(SpanProperties.PROPERTIES_REF_FOURTH, propertiesHolder, version);
        int listIndex = propertiesHolder.getIntProperty(209, -1);
        if (listIndex != -1) {
            propertiesHolder.addVersion(new SingleElementProperties(209, IntProperty.create(mapProperties(listIndex))), version);
        }
        int graphicIndex = propertiesHolder.getIntProperty(SpanProperties.GRAPHIC, -1);
        // A GRAPHIC index whose source graphic is null leaves the property as it is.
        if (graphicIndex != -1 && (graphic = this.sourceDocument.getGraphic(graphicIndex)) != null) {
            if (graphic instanceof VectorGraphic) {
                // Both the shape and its template are cleared; clearShapeFlags itself skips a null
                // template.
                if (!this.sameTemplate) {
                    clearShapeFlags(((VectorGraphic) graphic).getShape());
                    clearShapeFlags(((VectorGraphic) graphic).getShape().getTemplate());
                }
                IntProperty textBoxProperty = (IntProperty) ((VectorGraphic) graphic).getShape().getProperty(GraphicsProperties.TEXT_BOX);
                if (textBoxProperty != null) {
                    // The text box is copied as a new sub-document of the target's text boxes, and
                    // its new index replaces the old one in the shape properties.
                    int textBoxIndex = copySubDocument((IndexedTextDocument) this.sourceDocument.getTextBoxes(), textBoxProperty.getValue(), (IndexedTextDocument) this.targetDocument.getTextBoxes(), version);
                    IntProperty textBoxValue = textBoxIndex != -1 ? IntProperty.create(textBoxIndex) : null;
                    // When copySubDocument returns -1, TEXT_BOX is set to null; the edited
                    // properties are then stored back on the shape with setProperties.
                    GraphicsProperties graphicsProperties = (GraphicsProperties) ((VectorGraphic) graphic).getShape().getProperties();
                    graphicsProperties.putProperty(GraphicsProperties.TEXT_BOX, textBoxValue);
                    ((VectorGraphic) graphic).getShape().setProperties(graphicsProperties);
                }
            } else if (!this.sameTemplate) {
                clearDrawingFlags((Drawing) graphic);
            }
            // Each adjustment slot other than -1 is copied into the target and removed from the
            // source, and the slot takes the target's index; for example, {4, -1}, with 4 copied
            // to 9, becomes {9, -1}.
            int[] adjustments = graphic.getAdjustments();
            for (int index = 0; index < adjustments.length; index++) {
                if (adjustments[index] != -1) {
                    int copied = DocumentCopier.copyAdjustment(this.sourceDocument.getAdjustment(adjustments[index]), this.targetDocument);
                    this.sourceDocument.removeAdjustment(adjustments[index]);
                    adjustments[index] = copied;
                }
            }
            // The updated array is stored on the graphic before the graphic itself is added to the
            // target.
            graphic.setAdjustments(adjustments);
            if (this.hasSingleDrawingSpan) {
                graphic.refreshLayout();
            }
            // The graphic object is appended to the target, and its new index replaces GRAPHIC in
            // this version of the holder.
            propertiesHolder.addVersion(new SingleElementProperties(SpanProperties.GRAPHIC, IntProperty.create(this.targetDocument.addGraphic(graphic))), version);
        }
        // Footnotes and endnotes are copied as new sub-documents; a -1 result is written as a null
        // property value in the new version.
        int footnoteIndex = propertiesHolder.getIntProperty(SpanProperties.FOOTNOTE, -1);
        if (footnoteIndex != -1) {
            int copiedFootnote = copySubDocument((IndexedTextDocument) this.sourceDocument.getFootnotes(), footnoteIndex, (IndexedTextDocument) this.targetDocument.getFootnotes(), version);
            propertiesHolder.addVersion(new SingleElementProperties(SpanProperties.FOOTNOTE, copiedFootnote != -1 ? IntProperty.create(copiedFootnote) : null), version);
        }
        int endnoteIndex = propertiesHolder.getIntProperty(SpanProperties.ENDNOTE, -1);
        if (endnoteIndex != -1) {
            int copiedEndnote = copySubDocument((IndexedTextDocument) this.sourceDocument.getEndnotes(), endnoteIndex, (IndexedTextDocument) this.targetDocument.getEndnotes(), version);
            propertiesHolder.addVersion(new SingleElementProperties(SpanProperties.ENDNOTE, copiedEndnote != -1 ? IntProperty.create(copiedEndnote) : null), version);
        }
        // Each id in HEADERS, and likewise in FOOTERS, is checked on its own with no cache, so two
        // ids that name the same source index each get a separate copied sub-document.
        for (int index = 0; index < SectionProperties.HEADERS.length; index++) {
            int propertyId = SectionProperties.HEADERS[index];
            int headerIndex = propertiesHolder.getIntProperty(propertyId, -1);
            if (headerIndex != -1) {
                int copiedHeader = copySubDocument((IndexedTextDocument) this.sourceDocument.getHeaders(), headerIndex, (IndexedTextDocument) this.targetDocument.getHeaders(), version);
                propertiesHolder.addVersion(new SingleElementProperties(propertyId, copiedHeader != -1 ? IntProperty.create(copiedHeader) : null), version);
            }
        }
        for (int index = 0; index < SectionProperties.FOOTERS.length; index++) {
            int propertyId = SectionProperties.FOOTERS[index];
            int footerIndex = propertiesHolder.getIntProperty(propertyId, -1);
            if (footerIndex != -1) {
                int copiedFooter = copySubDocument((IndexedTextDocument) this.sourceDocument.getFooters(), footerIndex, (IndexedTextDocument) this.targetDocument.getFooters(), version);
                propertiesHolder.addVersion(new SingleElementProperties(propertyId, copiedFooter != -1 ? IntProperty.create(copiedFooter) : null), version);
            }
        }
    }

    /**
     * Used for non-vector graphics when the pools differ; removes property 1 from the drawing's
     * properties.
     */
    private void clearDrawingFlags(Drawing drawing) {
        ((HashMapElementProperties) drawing.getProperties()).removeProperty(1);
    }

    /**
     * Removes ids 1 and 2 and the three DOCUMENT_REF ids from the shape properties, plus fixed ids
     * inside each path, stroke, fill, shape style, shadow and text path container that is present.
     * A null shape or a missing container is skipped.
     */
    private void clearShapeFlags(Shape shape) {
        if (shape != null) {
            GraphicsProperties graphicsProperties = (GraphicsProperties) shape.getProperties();
            graphicsProperties.removeProperty(1);
            graphicsProperties.removeProperty(2);
            graphicsProperties.removeProperty(GraphicsProperties.DOCUMENT_REF_FIRST);
            graphicsProperties.removeProperty(GraphicsProperties.DOCUMENT_REF_SECOND);
            graphicsProperties.removeProperty(GraphicsProperties.DOCUMENT_REF_THIRD);
            ContainerProperty containerProperty = (ContainerProperty) graphicsProperties.getProperty(GraphicsProperties.PATH);
            if (containerProperty != null) {
                ((PathProperties) containerProperty.getProperties()).removeProperty(2115);
            }
            ContainerProperty containerProperty2 = (ContainerProperty) graphicsProperties.getProperty(GraphicsProperties.STROKE);
            if (containerProperty2 != null) {
                StrokeProperties strokeProperties = (StrokeProperties) containerProperty2.getProperties();
                strokeProperties.removeProperty(2033);
                strokeProperties.removeProperty(2034);
            }
            ContainerProperty containerProperty3 = (ContainerProperty) graphicsProperties.getProperty(GraphicsProperties.FILL);
            if (containerProperty3 != null) {
                ((FillProperties) containerProperty3.getProperties()).removeProperty(2220);
            }
            ContainerProperty containerProperty4 = (ContainerProperty) graphicsProperties.getProperty(GraphicsProperties.SHAPE_STYLE);
            if (containerProperty4 != null) {
                ShapeStyleProperties shapeStyleProperties = (ShapeStyleProperties) containerProperty4.getProperties();
                shapeStyleProperties.removeProperty(1);
                shapeStyleProperties.removeProperty(2);
            }
            ContainerProperty containerProperty5 = (ContainerProperty) graphicsProperties.getProperty(GraphicsProperties.SHADOW);
            if (containerProperty5 != null) {
                ((ShadowProperties) containerProperty5.getProperties()).removeProperty(2400);
            }
            ContainerProperty containerProperty6 = (ContainerProperty) graphicsProperties.getProperty(GraphicsProperties.TEXT_PATH);
            if (containerProperty6 != null) {
                ((TextPathProperties) containerProperty6.getProperties()).removeProperty(2500);
            }
        }
    }

    /**
     * Versioned form of the in-place overload below: a present shared-properties reference is
     * mapped and added as a new version, and -1 leaves the holder unchanged.
     */
    private void remapElementProperty(int propertyId, PropertiesHolder propertiesHolder, int version) {
        int propertiesIndex = propertiesHolder.getIntProperty(propertyId, -1);
        if (propertiesIndex != -1) {
            propertiesHolder.addVersion(new SingleElementProperties(propertyId, IntProperty.create(mapSimpleProperties(propertiesIndex))), version);
        }
    }

    /**
     * In-place counterpart of the first part of remapHolderProperties: the style, ids 1 and 2, the
     * shared-properties references and list reference 209 are changed with putProperty and
     * removeProperty instead of versions. A null argument is ignored, and any other argument must
     * be a HashMapElementProperties for the cast to succeed.
     */
    public void remapElementProperties(ElementProperties elementProperties) {
        if (elementProperties != null) {
            HashMapElementProperties hashMapElementProperties = (HashMapElementProperties) elementProperties;
            int styleIndex = hashMapElementProperties.getIntProperty(0, -1);
            if (styleIndex != -1) {
                hashMapElementProperties.putProperty(0, IntProperty.create(mapStyleIndex(styleIndex)));
            }
            if (!this.sameTemplate) {
                if (hashMapElementProperties.getProperty(1) != null) {
                    hashMapElementProperties.removeProperty(1);
                }
                if (hashMapElementProperties.getProperty(2) != null) {
                    hashMapElementProperties.removeProperty(2);
                }
            }
            remapElementProperty(SpanProperties.PROPERTIES_REF_FIRST, hashMapElementProperties);
            remapElementProperty(SpanProperties.PROPERTIES_REF_SECOND, hashMapElementProperties);
            remapElementProperty(SpanProperties.PROPERTIES_REF_THIRD, hashMapElementProperties);
            remapElementProperty(SpanProperties.PROPERTIES_REF_FOURTH, hashMapElementProperties);
            int listIndex = hashMapElementProperties.getIntProperty(209, -1);
            if (listIndex != -1) {
                hashMapElementProperties.putProperty(209, IntProperty.create(mapProperties(listIndex)));
            }
            // Graphics are not copied on this path, so the assertion expects that no GRAPHIC
            // reference is present.
            assert hashMapElementProperties.getIntProperty(SpanProperties.GRAPHIC, -1) == -1;
        }
    }

    /**
     * Rewrites one shared-properties reference in place; -1 means absent and leaves the entry
     * untouched.
     */
    private void remapElementProperty(int propertyId, HashMapElementProperties hashMapElementProperties) {
        int propertiesIndex = hashMapElementProperties.getIntProperty(propertyId, -1);
        if (propertiesIndex != -1) {
            hashMapElementProperties.putProperty(propertyId, IntProperty.create(mapSimpleProperties(propertiesIndex)));
        }
    }

    /**
     * Prepares a source list-properties entry for the target in place. Property 800 is mapped with
     * mapProperties, 802 and 803 are mapped as style indices, and each level definition stored
     * under ListProperties.LEVELS has its properties rewritten.
     */
    private void remapListProperties(ElementProperties elementProperties) {
        if (elementProperties != null) {
            HashMapElementProperties hashMapElementProperties = (HashMapElementProperties) elementProperties;
            int listIndex = hashMapElementProperties.getIntProperty(800, -1);
            if (listIndex != -1) {
                hashMapElementProperties.putProperty(800, IntProperty.create(mapProperties(listIndex)));
            }
            int styleIndex = hashMapElementProperties.getIntProperty(802, -1);
            if (styleIndex != -1) {
                hashMapElementProperties.putProperty(802, IntProperty.create(mapStyleIndex(styleIndex)));
            }
            int secondStyleIndex = hashMapElementProperties.getIntProperty(803, -1);
            if (secondStyleIndex != -1) {
                hashMapElementProperties.putProperty(803, IntProperty.create(mapStyleIndex(secondStyleIndex)));
            }
            for (int level = 0; level < ListProperties.LEVELS.length; level++) {
                LvlDefinitionProperty lvlDefinitionProperty = (LvlDefinitionProperty) hashMapElementProperties.getProperty(ListProperties.LEVELS[level]);
                if (lvlDefinitionProperty != null) {
                    remapLevelProperties(lvlDefinitionProperty.getProperties());
                }
            }
        }
    }

    /**
     * Maps style index 904 and passes the element properties inside containers 909 and 910 through
     * remapElementProperties; missing entries are skipped.
     */
    private void remapLevelProperties(ElementProperties elementProperties) {
        if (elementProperties != null) {
            HashMapElementProperties hashMapElementProperties = (HashMapElementProperties) elementProperties;
            int styleIndex = hashMapElementProperties.getIntProperty(904, -1);
            if (styleIndex != -1) {
                hashMapElementProperties.putProperty(904, IntProperty.create(mapStyleIndex(styleIndex)));
            }
            ContainerProperty containerProperty = (ContainerProperty) hashMapElementProperties.getProperty(909);
            if (containerProperty != null) {
                remapElementProperties(containerProperty.getProperties());
            }
            ContainerProperty containerProperty2 = (ContainerProperty) hashMapElementProperties.getProperty(910);
            if (containerProperty2 != null) {
                remapElementProperties(containerProperty2.getProperties());
            }
        }
    }

    // Copies a sub-document into a newly appended sub-document of the target; returns its index or -1.
    private int copySubDocument(IndexedTextDocument indexedTextDocument, int index, IndexedTextDocument indexedTextDocument2, int version) {
        int result;
        int appendedIndex;
        // The index must name an existing sub-document of the source; a null one fails the
        // assertion and yields -1, which callers store as a null reference.
        IndexedTextDocument.SubDocument subDocument = (IndexedTextDocument.SubDocument) indexedTextDocument.getSubDocument(index);
        if (subDocument != null) {
            // A fresh sub-document is always appended, so copying the same source index twice
            // gives two target sub-documents.
            appendedIndex = indexedTextDocument2.appendSubdocument();
            IndexedTextDocument.SubDocument subDocument2 = (IndexedTextDocument.SubDocument) indexedTextDocument2.getSubDocument(appendedIndex);
            int beginPosition = subDocument2.getStartOffset();
            int textLength = subDocument.getLength();
            DocumentCopier.copyText(0, textLength, subDocument, subDocument2);
            // After the text copy, the paragraph, section, span and table trees and the comment,
            // bookmark and field lists are told about the inserted length at the new start, so
            // their positions account for it before properties for the new range are copied.
            indexedTextDocument2._paragraphsTree.onTextInserted(beginPosition, textLength);
            indexedTextDocument2._sectionsTree.onTextInserted(beginPosition, textLength);
            indexedTextDocument2._spansTree.onTextInserted(beginPosition, textLength);
            indexedTextDocument2._tablesTree.onTextInserted(beginPosition + 1, textLength);
            indexedTextDocument2._comments.insertSpace(beginPosition, textLength);
            indexedTextDocument2._bookmarks.insertSpace(beginPosition, textLength);
            indexedTextDocument2._fields.insertSpace(beginPosition, textLength);
            int sourceBegin = subDocument.getStartOffset();
            int sourceEnd = subDocument.getLength() + sourceBegin;
            // shift turns source positions into target positions; for example, a source
            // sub-document at 40 with length 10 and a target start of 100 give the range 40..50
            // and a shift of 60, so the properties land at 100..110.
            int shift = subDocument2.getStartOffset() - sourceBegin;
            result = appendedIndex;
            int from = sourceBegin;
            // The span, paragraph and section trees, then the table properties, are copied over
            // the same range, and each call receives the version and this remapper.
            PasteDocumentUndoCommand.copyPropertiesTree(indexedTextDocument._spansTree, indexedTextDocument2._spansTree, from, sourceEnd, shift, version, null, null, this);
            PasteDocumentUndoCommand.copyPropertiesTree(indexedTextDocument._paragraphsTree, indexedTextDocument2._paragraphsTree, from, sourceEnd, shift, version, null, null, this);
            PasteDocumentUndoCommand.copyPropertiesTree(indexedTextDocument._sectionsTree, indexedTextDocument2._sectionsTree, from, sourceEnd, shift, version, null, null, this);
            PasteDocumentUndoCommand.copyTableProperties(indexedTextDocument, indexedTextDocument2, from, sourceEnd, shift, version, null, null, this);
        } else {
            assert false;
            result = -1;
        }
        return result;
    }
}
