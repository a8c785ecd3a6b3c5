/*
 * Builds one list definition from a list group. listid sets the key, listsimple and listhybrid set
 * property 801, and ListLevelHandler turns each nested listlevel group into level properties that
 * come back through apply. When the group ends and an id was seen, the collected properties are
 * registered with the converter; reset clears them for the next group.
 */
package com.fenlerel.office.word.convert.rtf.list;

import com.fenlerel.office.word.convert.rtf.ControlWordHandler;
import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.convert.rtf.destinations.RtfDestination;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.ListProperties;
import com.fenlerel.office.word.documentModel.properties.LvlDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;

public class ListHandler extends RtfDestination implements ListLevelHandler.LevelListener {

  private RtfDocumentConverter converter;
  private Long listId;
  private ListProperties listProps;
  private int levelIndex;

  public ListHandler(RtfDocumentConverter converter) {
    this.converter = converter;
    handlers.put("listsimple", new ListSimpleHandler());
    handlers.put("listhybrid", new ListHybridHandler());
    handlers.put("listid", new ListIdHandler());
    children.put("listlevel", new ListLevelHandler(converter, this));
  }

  @Override
  public void apply(LvlProperties properties) {
    // The cap comes from the length of the levelIds array, so levels beyond it are ignored.
    if (levelIndex < ListProperties.levelIds.length) {
      listProps.setProperty(ListProperties.levelIds[levelIndex], new LvlDefinitionProperty(properties));
      levelIndex++;
    }
  }

  @Override
  public void endGroup() {
    super.endGroup();
    // A list without a listid is dropped.
    if (listId != null) {
      converter.addList(listId, listProps);
    }
  }

  @Override
  public void reset() {
    super.reset();
    listId = null;
    listProps = new ListProperties();
    levelIndex = 0;
  }

  class ListSimpleHandler implements ControlWordHandler {

    @Override
    public void handle(String word, Long param, DecoderState s) {
      // Property 801 gets 1 for a parameter of 0 and 0 for any other value, so listsimple1 stores
      // 0. Without a parameter nothing is set.
      if (param != null) {
        if (param.intValue() == 0) {
          listProps.setProperty(801, IntProperty.valueOf(1));
        } else {
          listProps.setProperty(801, IntProperty.valueOf(0));
        }
      }
    }
  }

  class ListHybridHandler implements ControlWordHandler {

    @Override
    public void handle(String word, Long param, DecoderState s) {
      // Stores 2 whatever the parameter, overwriting an earlier listsimple value; a later
      // listsimple overwrites it in turn.
      listProps.setProperty(801, IntProperty.valueOf(2));
    }
  }

  class ListIdHandler implements ControlWordHandler {

    @Override
    public void handle(String word, Long param, DecoderState s) {
      // A listid without a parameter leaves any earlier id in place.
      if (param != null) {
        listId = param;
      }
    }
  }
}
