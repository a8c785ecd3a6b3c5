/*
 * Routes each list subgroup of the list table to a single ListHandler built with the converter,
 * and ignores its own control words.
 */
package com.fenlerel.office.word.convert.rtf.list;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.convert.rtf.destinations.RtfDestination;

public class ListGroupHandler extends RtfDestination {

  public ListGroupHandler(RtfDocumentConverter converter) {
    children.put("list", new ListHandler(converter));
  }

  @Override
  public void handleControl(String word, Long param, DecoderState state) {
    // nothing here
  }
}
