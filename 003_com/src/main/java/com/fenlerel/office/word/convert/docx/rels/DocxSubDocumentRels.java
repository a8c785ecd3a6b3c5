package com.fenlerel.office.word.convert.docx.rels;

/**
 * The relationships of a part other than the main document (a header, footer or notes part), read
 * from the part's own rels entry: "word/header1.xml" has "word/_rels/header1.xml.rels".
 */
public class DocxSubDocumentRels extends DocxBaseRels
{
  private static final long serialVersionUID = 5153049208367270611L;

  public DocxSubDocumentRels(String docummentRoot, String documentFileName)
  {
    super(docummentRoot, documentFileName);
  }
}
