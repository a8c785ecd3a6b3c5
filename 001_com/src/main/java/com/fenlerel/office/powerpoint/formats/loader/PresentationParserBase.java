/*
 * Common base for the presentation part parsers: it fixes the namespace table passed to the ZIP
 * part parser and offers parse helpers that turn a part name into an absolute path before parsing.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import com.fenlerel.office.OOXML.DocumentPart;
import com.fenlerel.office.OOXML.NamespaceEntry;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.ZipPartParser;

import java.util.zip.ZipFile;

public abstract class PresentationParserBase extends ZipPartParser
{
  /**
   * Each namespace URI is paired with a number, for example -200 for relationships, and the list
   * ends with an entry for a null URI and 0.
   */
  protected static final NamespaceEntry[] namespaces = {
      new NamespaceEntry("http://schemas.openxmlformats.org/presentationml/2006/main",
          -1),
      new NamespaceEntry("http://schemas.openxmlformats.org/officeDocument/2006/relationships",
          -200),
      new NamespaceEntry("http://schemas.openxmlformats.org/drawingml/2006/main",
          -1000),
      new NamespaceEntry("http://schemas.openxmlformats.org/drawingml/2006/chart",
          -1003),
      new NamespaceEntry(null, 0) };

  public PresentationParserBase(ZipFile zipFile, Object state)
  {
    super(zipFile, state);
    setNamespaces(namespaces);
  }
  
  /**
   * Parse an OOXML part stored in the ZIP package.
   */
  protected final void parsePart(String fileName, ProgressListener2 listener)
  {
    super.parsePart(absolutePath(fileName), listener);
  }

  /**
   * Does the same as parsePart but passes a null progress listener.
   */
  protected final void parse(String fileName)
  {
    super.parsePart(absolutePath(fileName), null);
  }
  
  public DocumentPart getDocumentPart()
  {
    // Returns the part registered under -1, the same number that the presentationml namespace has
    // in the table.
    return getPart(-1);
  }
}
