/*
 * Mutable state for one paragraph: the paragraph properties being built and flags for table
 * nesting, cells, row ends and the point after a table.
 */
package com.fenlerel.office.word.convert.doc.model;

import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;

public class ParagraphState
{
  public ParagraphProperties paragraphProps = new ParagraphProperties();

  public int _tableLevel;
  public boolean inTable;
  public boolean inTableCell;
  public boolean tableRowEnd;
  public boolean afterTable;
}
