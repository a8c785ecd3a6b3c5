/*
 * Builds one list override. It records the ls and listid control values, collects the level
 * definitions produced by the nested lfolevel handler, and registers the result with the converter
 * under the ls value when the group ends. The override handler under lfolevel calls back into
 * apply, which stores each level in the next of up to nine level slots. reset clears both ids, the
 * properties and the slot counter.
 */
package com.fenlerel.office.word.convert.rtf.list;

import com.fenlerel.office.word.convert.rtf.ControlWordHandler;
import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.ListEntry;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.convert.rtf.destinations.RtfDestination;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;

public class ListEntryHandler extends RtfDestination implements ListLevelHandler.LevelListener {

  private RtfDocumentConverter converter;
  private Long listId;
  private ListProperties listProps;
  private int levelIndex;
  private Long lsId;

  public ListEntryHandler(RtfDocumentConverter converter) {
    this.converter = converter;
    handlers.put("ls", new LsIdHandler());
    handlers.put("listid", new ListIdTarget());

    children.put("lfolevel", new ListOverrideHandler(this.converter, this));
  }

  @Override
  public void apply(LvlProperties properties) {
    // Levels past the ninth are dropped; levelIndex counts the levels received, so the third
    // lfolevel fills levelIds[2].
    if (levelIndex < 9) {
      listProps.setProperty(ListProperties.levelIds[levelIndex], new LvlDefinitionProperty(properties));
      levelIndex++;
    }
  }

  @Override
  public void endGroup() {
    super.endGroup();
    // Nothing is registered unless both ids were seen and the converter knows the list they refer
    // to; the override then carries that list's own id under property 800.
    if (listId != null && lsId != null) {
      // find list properties entry
      ListEntry entry = converter.getList(listId);
      if (entry != null) {
        listProps.setProperty(800, IntProperty.valueOf(entry._listId));
        converter.addListOverride(lsId, listProps);
      }
    }
  }

  @Override
  public void reset() {
    super.reset();
    listId = null;
    lsId = null;
    listProps = new ListProperties();
    levelIndex = 0;
  }

  class LsIdHandler implements ControlWordHandler {

    @Override
    public void handle(String word, Long param, DecoderState s) {
      // A bare ls without a parameter sets lsId to null, which blocks registration when the group
      // ends.
      lsId = param;
    }
  }

  class ListIdTarget implements ControlWordHandler {

    @Override
    public void handle(String word, Long param, DecoderState s) {
      listId = param;
    }
  }
}
