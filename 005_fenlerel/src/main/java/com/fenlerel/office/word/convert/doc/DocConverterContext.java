/*
 * Gives converters shared services: the file information block, the target document model,
 * applying list, list-level and element properties at a document position, and style lookups.
 * Those lookups map a style index to the style itself, its list id, its list level and its
 * character style index.
 */
package com.fenlerel.office.word.convert.doc;

import com.fenlerel.office.word.convert.doc.model.FileInformationBlock;
import com.fenlerel.office.word.documentModel.DocumentModelHost;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.styles.Style;

public interface DocConverterContext
{
	public FileInformationBlock getFileInformationBlock();

	public DocumentModelHost getDocument();

	public void applyListProperties(ListProperties listProperties, int documentPosition);

	public void applyListLevel(ListProperties listProperties, int documentPosition);

	public void applyElementProperties(ElementProperties properties, int documentPosition);

	public int getStyleIndex(int index);

	public Style getStyle(int index);

	public int getListId(int styleIndex);

	public int getListLevel(int styleIndex);

	public int getCharStyleIndex(int styleIndex);

}
