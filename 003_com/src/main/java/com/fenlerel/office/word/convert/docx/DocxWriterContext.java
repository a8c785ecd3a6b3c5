/*
 * Combines the content-listener callbacks of BaseOoxmlHandler, the name-to-id lookups of
 * DocxIdResolver and the style collection of StyleSink into one context. It sets namespaces,
 * comment properties and properties by integer id. It receives paired begin and end calls for
 * hyperlinks, fields and text boxes. It applies table, row, cell, section, span and list
 * properties, and resolves numbering, font, color and shape-template references.
 */
package com.fenlerel.office.word.convert.docx;

import com.fenlerel.office.OOXML.BaseOoxmlHandler;
import com.fenlerel.office.OOXML.OOXMLException;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.OOXML.writers.XMLNamespace;
import com.fenlerel.office.word.documentModel.DocumentWriter;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.ShapeTemplate;
import com.fenlerel.office.word.documentModel.math.MathBox;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.CommentDocumentProperties;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SectionProperties;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.TableProperties;
import com.fenlerel.office.word.documentModel.properties.TableRowProperties;
import com.fenlerel.office.word.documentModel.properties.TextboxProperties;
import com.fenlerel.office.word.documentModel.properties.UnknownDataElement;
import com.fenlerel.util.Pair2;

import java.util.LinkedList;

public interface DocxWriterContext extends BaseOoxmlHandler.ContentListener, DocxIdResolver, StyleSink {
   void setNamespace(int id, XMLNamespace namespace);

   void setCommentProperties(int id, CommentDocumentProperties properties);

   void setProperty(int id, Property property);

   void setNamespaces(int id, LinkedList<XMLNamespace> namespaces);

   int mapListLevel(int level);

   void setListLevel(int level);

   void applyListOverride(ListProperties properties, int level);

   void applyNumbering(ListProperties properties, int level);

   void addField(String name, String value);

   void addHyperlink(String url, String anchor, String tooltip, String frame);

   /**
    * Graphics, text boxes and math objects are each registered through a call that returns an int,
    * which the caller keeps to refer to that object.
    */
   int addGraphic(DrawingLayout layout);

   int addTextbox(TextboxProperties properties);

   int addMath(MathBox math);

   void addShapeTemplate(ShapeTemplate template, String id);

   void closeRun();

   ThemeBase getXmlWriter();

   void flushWriter();

   void applySpanProperties(SpanProperties spanProperties, SectionProperties sectionProperties);

   /**
    * Hyperlinks, fields and text boxes each come as a begin call and a matching end call.
    */
   void beginHyperlink();

   void endHyperlink();

   void beginField();

   void endField();

   void applySectionProperties(SectionProperties properties);

   void beginTextBox();

   void endTextBox();

   void flushRuns();

   void applyCellProperties(CellProperties properties);

   void applyTableRowProperties(TableRowProperties properties);

   void applyTableProperties(TableProperties properties);

   void applyUnknownData(UnknownDataElement element);

   void updateTableProperties(TableProperties properties);

   /**
    * Both addRelationship and getNumberingId declare OOXMLException, so callers must handle a
    * failed relationship or numbering lookup.
    */
   void addRelationship(String id, String target) throws OOXMLException;

   void addHyperlinkAttributes(int id, LinkedList<Pair2<String, String>> attributes);

   void startParagraphStyle(String name);

   void startCharStyle(String name);

   void startTableStyle(String name);

   /**
    * Pairs with defineStyle, letting a caller test a style name before defining it.
    */
   boolean isStyleDefined(String name);

   void defineStyle(String name);

   DocumentWriter getTargetModel();

   int getNumberingId(String value) throws OOXMLException;

   int getFontId(String name);

   int getColorId(String value);

   ShapeTemplate findShapeTemplate(String id);
}
