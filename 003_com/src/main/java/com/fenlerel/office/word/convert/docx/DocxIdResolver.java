/*
 * Maps style, numbering and bookmark names and typed string ids to integer ids, converts values to
 * twips, and inherits the ThemeContext contract.
 */
package com.fenlerel.office.word.convert.docx;

import com.fenlerel.office.OOXML.shape.ThemeContext;

public interface DocxIdResolver extends ThemeContext {
   int getStyleId(String name);

   int getNumIdByName(String name);

   int getBookmarkId(String name);

   int toTwips(int value);

   int getRelId(int type, String id);

   int getImageRelId(int type, String id);
}
