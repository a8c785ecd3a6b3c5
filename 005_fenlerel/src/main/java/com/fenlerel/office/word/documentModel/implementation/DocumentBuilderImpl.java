package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.image.IImageSource;
import com.fenlerel.office.word.documentModel.AssetOpener;
import com.fenlerel.office.word.documentModel.DocumentBuilder;
import com.fenlerel.office.word.documentModel.DocumentEditor;
import com.fenlerel.office.word.documentModel.ElementPropertiesSource;
import com.fenlerel.office.word.documentModel.graphics.GraphicElement;
import com.fenlerel.office.word.documentModel.math.MathElement;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.styles.Style;

import java.io.IOException;

import lombok.SneakyThrows;

/**
 * Forwards loading calls to the WordDocument it was created with.
 */
public class DocumentBuilderImpl implements DocumentBuilder {

	private WordDocument _document;

	DocumentBuilderImpl(WordDocument document) {
		_document = document;
	}

	@Override
	public DocumentEditor getMainBuilder() {
		// The main text document must be a TextDocument; its helper is the editor that receives
		// the main text.
		return ((TextDocument) _document.getMainTextDocument()).getHelper();
	}

	@Override
	public int addParagraphProperties(ElementProperties paraProps) {
		return _document.addParagraphProperties(paraProps);
	}

	@Override
	public int addListProperties(ListProperties listProps) {
		// The returned id is the index of the entry just added, so the first list gets 0.
		_document.listProperties.add(listProps);
		return _document.listProperties.size() - 1;
	}

	@Override
	public int addStyle(Style style) {
		return _document.getMainTextSettings().addStyle(style);
	}

	@Override
	public ElementPropertiesSource getFootnotesDocument() {
		// The notes and part getters cast to IndexedTextDocument and return its properties source.
		return ((IndexedTextDocument) _document.getFootnotesTextDocument()).getPropertiesSource();
	}

	@Override
	public int addUri(String uri) {
		return _document.addUri(uri);
	}

	@Override
	public int findStyleId(String url) {
		return _document.getMainTextSettings().findStyleId(url);
	}

	@Override
	@SneakyThrows
	public void finishLoading(boolean editable) {
		try {
			_document.setEditable(editable);

			_document.setModified(false);

			_document.completeLoading();

			// The loading state is set only after completeLoading succeeds.
			_document.setLoadingState(1);

			_document.loader = null;
		} catch (IOException e) {
			// The loader reference is also cleared on IOException, before the exception is
			// rethrown.
			_document.loader = null;
			throw e;
		}
	}

	@Override
	public void setDefaultParagraphProperties(ElementProperties docProps) {
		_document.getMainTextSettings().setDefaultParagraphProperties(docProps);
	}

	@Override
	public void setDefaultSpanProperties(ElementProperties docProps) {
		_document.getMainTextSettings().setDefaultSpanProperties(docProps);
	}

	@Override
	public void setDocumentProperties(ElementProperties docProps) {
		_document.setDocumentProperties(docProps);
	}

	@Override
	public ElementPropertiesSource getEndnotesDocument() {
		return ((IndexedTextDocument)_document.getEndnotesTextDocument()).getPropertiesSource();
	}

	@Override
	public ElementPropertiesSource getCommentsDocument() {
		return ((IndexedTextDocument)_document.getCommentsTextDocument()).getPropertiesSource();
	}

	@Override
	public int addImage(IImageSource imageSource) {
		return _document.addImage(imageSource);
	}

	@Override
	public ElementPropertiesSource getFootersDocument() {
		return ((IndexedTextDocument)_document.getFootersTextDocument()).getPropertiesSource();
	}

	@Override
	public ElementPropertiesSource getHeadersDocument() {
		return ((IndexedTextDocument)_document.getHeadersTextDocument()).getPropertiesSource();
	}

	@Override
	public void addStyleName(String style) {
		_document.addStyleName(style);
	}

	@Override
	public void flushDocument() {
		_document.flushDocument();
	}

	@Override
	public int getStyleNameIndex(String style) {
		return _document.getStyleNameIndex(style);
	}

	@Override
	public ElementPropertiesSource getTextBoxesDocument() {
		return ((IndexedTextDocument)_document.getTextBoxesTextDocument()).getPropertiesSource();
	}

	@Override
	public ElementPropertiesSource getSeparatorsDocument() {
		return ((IndexedTextDocument)_document.getSeparatorsTextDocument()).getPropertiesSource();
	}

	@Override
	public int addGraphic(GraphicElement shapeGraphic) {
		return _document.addGraphic(shapeGraphic);
	}

	@Override
	public int addMathElement(MathElement layoutElement) {
		return _document.addMathElement(layoutElement);
	}

	@Override
	public void finishDocument() {
		_document.finishDocument();
	}

	@Override
	public void setDefaultStyle(int defaultStyleId) {
		// The id must name a style in the main text settings; that style is marked as default.
		_document.getMainTextSettings().getStyle(defaultStyleId).markAsDefault();
	}

	@Override
	public AssetOpener getDocumentInfo() {
		return _document.getDocumentInfo();
	}

	@Override
	public WordDocument getDocument() {
		return _document;
	}

}
