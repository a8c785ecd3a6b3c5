/*
 * Handles an lfolevel group inside a list override. It reads listoverridestartat and sits between
 * its ListLevelHandler child and the outer listener. Each level the child delivers goes through
 * apply, which adds the start value as property 901 when one was seen, then forwards the level.
 */
package com.fenlerel.office.word.convert.rtf.list;

import com.fenlerel.office.word.convert.rtf.ControlWordHandler;
import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.convert.rtf.destinations.RtfDestination;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;

public class ListOverrideHandler extends RtfDestination implements ListLevelHandler.LevelListener {

  private RtfDocumentConverter converter;
  private ListLevelHandler.LevelListener listener;
  private Long startAt;

  public ListOverrideHandler(RtfDocumentConverter converter, ListLevelHandler.LevelListener listener) {
    this.converter = converter;
    this.listener = listener;
    handlers.put("listoverridestartat", new StartAtHandler());
    children.put("listlevel", new ListLevelHandler(this.converter, this));
  }

  @Override
  public void apply(LvlProperties properties) {
    if (startAt != null) {
      // The cast keeps only the low 32 bits of a Long outside int range; an ordinary value such as
      // 3 stays 3.
      properties.setProperty(901, IntProperty.valueOf((int) (long) startAt));
    }
    listener.apply(properties);
  }

  @Override
  public void reset() {
    super.reset();
    // Clearing startAt stops an earlier value from being applied to levels that arrive after
    // reset.
    startAt = null;
  }

  class StartAtHandler implements ControlWordHandler {

    @Override
    public void handle(String word, Long param, DecoderState s) {
      startAt = param;
    }
  }
}
