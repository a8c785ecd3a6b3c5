/*
 * Routes each listoverride subgroup to a ListEntryHandler and ignores its own control words. When
 * the table group closes, it asks the converter to resolve table styles.
 */
package com.fenlerel.office.word.convert.rtf.list;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.convert.rtf.destinations.RtfDestination;

public class ListOverrideTableHandler extends RtfDestination {

  private RtfDocumentConverter converter;

  public ListOverrideTableHandler(RtfDocumentConverter converter) {
    this.converter = converter;
    children.put("listoverride", new ListEntryHandler(this.converter));
  }

  @Override
  public void endGroup() {
    super.endGroup();
    // By the time the table group closes, the override groups inside it have ended and registered
    // with the converter.
    converter.resolveTableStyles();
  }

  @Override
  public void handleControl(String word, Long param, DecoderState state) {
    // nothing here
  }
}
