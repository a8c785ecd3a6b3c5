package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.documentModel.DocumentElements;
import com.fenlerel.office.word.documentModel.DocumentWriter;
import com.fenlerel.office.word.documentModel.TextInfoSink;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.math.MathBox;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.styles.DefaultStyles;
import com.fenlerel.office.word.documentModel.styles.Style;
import com.fenlerel.office.word.documentModel.styles.Styles;

import java.io.IOException;

/**
 * Forwards loading calls to the DocumentModelImpl it was created with.
 */
public class DocumentModelHelper implements DocumentElements {

	private DocumentModelImpl _document;

	DocumentModelHelper(DocumentModelImpl document) {
		_document = document;
	}

	@Override
	public DocumentModelImpl getDocument() {
		return _document;
	}

	@Override
	public Styles getStyles() {
		return _document.getStyles();
	}

	@Override
	public void beginImport() {
		// An imported document has no texts of its own yet: fonts, the required default styles
		// and the sub-document texts are set up here, without the bundled style sheet.
		_document.initializeDocuments(false);
	}

	@Override
	public void initDefaultStyles() {
		_document.refreshStyles();
	}

	@Override
	public DocumentWriter getMainSink() {
		// The main text document must be a TextDocument; its helper is the writer that receives
		// the main text.
		return ((TextDocument) _document.getTextDocument()).getHelper();
	}

	@Override
	public TextInfoSink getHeaderSink() {
		// The sub-document getters return the text's writer.
		return _document.getHeaders().getHelper();
	}

	@Override
	public TextInfoSink getFooterSink() {
		return _document.getFooters().getHelper();
	}

	@Override
	public TextInfoSink getFootnoteSink() {
		return _document.getFootnotes().getHelper();
	}

	@Override
	public TextInfoSink getEndnoteSink() {
		return _document.getEndnotes().getHelper();
	}

	@Override
	public TextInfoSink getCommentSink() {
		return _document.getComments().getHelper();
	}

	@Override
	public TextInfoSink getTextboxSink() {
		return _document.getTextBoxes().getHelper();
	}

	@Override
	public TextInfoSink getTextboxAltSink() {
		return _document.getHeaderTextBoxes().getHelper();
	}

	@Override
	public int addList(ElementProperties listProperties) {
		// The returned id is the index of the entry just added, so the first list gets 0.
		return _document.addElementProperties(listProperties);
	}

	@Override
	public int addStyle(Style style) {
		return _document.getStyles().addStyle(style);
	}

	@Override
	public int findStyleId(String name) {
		int styleId = _document.getStyles().indexOfStyle(name);
		// A built-in style that the document does not hold yet is created on first use.
		if (styleId == -1)
			styleId = DefaultStyles.getOrCreateStyleId(name, _document);
		return styleId;
	}

	@Override
	public void setDefaultParagraphStyle(int styleId) {
		// The id must name a style of the document; that style becomes the default of its type.
		Styles styles = _document.getStyles();
		Style style = styles.getStyle(styleId);
		style.setDefault(true);
		styles.registerDefaultStyle(style, styleId);
	}

	@Override
	public void setDefaultParagraphProperties(ElementProperties properties) {
		_document.getStyles().setDefaultParagraphProperties(properties);
	}

	@Override
	public void setDefaultSpanProperties(ElementProperties properties) {
		_document.getStyles().setDefaultSpanProperties(properties);
	}

	@Override
	public void setDocumentProperties(ElementProperties properties) {
		_document.setDocumentProperties(properties);
	}

	@Override
	public int addImage(IImageSource imageSource) {
		return _document.addImageSource(imageSource);
	}

	@Override
	public int addGraphic(DrawingLayout graphic) {
		return _document.addGraphic(graphic);
	}

	@Override
	public int addMath(MathBox box) {
		return _document.addMathObject(box);
	}

	@Override
	public void setPassword(String password) {
		try {
			_document.setSavedPassword(password);
			_document.setPassword(password);
		} catch (IOException e) {
			_document.setState(2);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setModified(boolean modified) {
		if (modified)
			return;
		// The imported document counts as saved in its file: its version is recorded as the
		// saved one in a checkpoint. Then it is loaded (state 1), as the editor marks a new or
		// recovered document.
		try {
			_document.markSaved();
			_document.setState(1);
		} catch (IOException e) {
			_document.setState(2);
			throw new RuntimeException(e);
		}
	}
}
