package com.fenlerel.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Pull parser helpers.
 */
public final class Row
{
  /**
   * Skips the content of the current element from where the parser stands: every child element
   * with its subtree, and the text between them. The parser is left at the end tag that closes the
   * element. Returns the number of child elements skipped.
   */
  public static int skipSubTree(XmlPullParser parser) throws IOException, XmlPullParserException
  {
    int children = 0;
    int depth = 0;
    for (int event = parser.getEventType();; event = parser.next())
    {
      if (event == XmlPullParser.START_TAG)
      {
        if (depth == 0)
          children++;
        depth++;
      }
      else if (event == XmlPullParser.END_TAG)
      {
        if (depth == 0)
          return children;
        depth--;
      }
      else if (event == XmlPullParser.END_DOCUMENT)
      {
        throw new XmlPullParserException("unexpected end of document", parser, null);
      }
    }
  }
}
