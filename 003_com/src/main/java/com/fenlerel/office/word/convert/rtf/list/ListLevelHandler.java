/*
 * Collects one list level. Level control words, indents, a style, a font and span formatting are
 * written into three property sets that reset creates fresh. This handler is the sink for the
 * level-text child, the level and indent handlers, and the span control registry, so their output
 * lands in these sets. When the group ends, the paragraph and span sets are nested in the level
 * set as properties 909 and 910. The level set is then passed to the listener given at
 * construction.
 */
package com.fenlerel.office.word.convert.rtf.list;

import com.fenlerel.office.word.convert.rtf.ControlWordHandler;
import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.RtfDocumentConverter;
import com.fenlerel.office.word.convert.rtf.destinations.SkipDestination;
import com.fenlerel.office.word.convert.rtf.destinations.RtfDestination;
import com.fenlerel.office.word.convert.rtf.properties.LevelIntPropertyHandler;
import com.fenlerel.office.word.convert.rtf.properties.LevelNfcHandler;
import com.fenlerel.office.word.convert.rtf.properties.LevelPropertySink;
import com.fenlerel.office.word.convert.rtf.charprops.SpanControlRegistry;
import com.fenlerel.office.word.convert.rtf.charprops.SpanSink;
import com.fenlerel.office.word.convert.rtf.properties.paraprops.IndentHandler;
import com.fenlerel.office.word.convert.rtf.handlers.paragraph.ParagraphSink;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ContainerProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.LvlProperties;
import com.fenlerel.office.word.documentModel.properties.ParagraphProperties;
import com.fenlerel.office.word.documentModel.properties.Property;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.StringProperty;

public class ListLevelHandler extends RtfDestination implements LevelTextHandler.LevelTextSink,
    LevelPropertySink,
    ParagraphSink,
    SpanSink {

  public interface LevelListener {
    void apply(LvlProperties lvlProperties);
  }

  private RtfDocumentConverter converter;
  private LevelListener listener;
  private LvlProperties levelProps;
  private SpanProperties spanProps;
  private ParagraphProperties paraProps;

  public ListLevelHandler(RtfDocumentConverter converter, LevelListener listener) {
    this.converter = converter;
    this.listener = listener;

    // levelstartat writes property 900, and both justification words write property 908 through
    // setLevelProperty.
    handlers.put("levelstartat", new LevelIntPropertyHandler(this, 900));
    handlers.put("levelnfc", new LevelNfcHandler(this));
    handlers.put("levelnfcn", new LevelNfcHandler(this));
    handlers.put("leveljc", new LevelIntPropertyHandler(this, 908));
    handlers.put("leveljcn", new LevelIntPropertyHandler(this, 908));
    handlers.put("leveljcn", new LevelIntPropertyHandler(this, 908));
    handlers.put("levellegal", new LegalHandler());
    handlers.put("levelfollow", new FollowHandler());
    // fi and li write paragraph indent properties 202 and 200 through setParagraphProperty.
    handlers.put("fi", new IndentHandler(this, 202));
    handlers.put("li", new IndentHandler(this, 200));
    handlers.put("s", new StyleHandler());
    SpanControlRegistry.registerControls(handlers, converter, this);
    // f is put after the registry call, so if the registry also maps f, FontHandler replaces that
    // entry.
    handlers.put("f", new FontHandler());
    // listname content is skipped. leveltext is decoded by LevelTextHandler, and its result comes
    // back through accept as property 907.
    children.put("listname", new SkipDestination());
    children.put("leveltext", new LevelTextHandler(this));
  }

  @Override
  public void endGroup() {
    super.endGroup();
    // The nested sets are attached only at group end, after every control word, so formatting
    // given anywhere in the group is included.
    levelProps.setProperty(909, new ContainerProperty(paraProps));
    levelProps.setProperty(910, new ContainerProperty(spanProps));
    listener.apply(levelProps);
  }

  @Override
  public void reset() {
    super.reset();
    levelProps = new LvlProperties();
    spanProps = new SpanProperties();
    paraProps = new ParagraphProperties();
  }

  @Override
  public void setCharacterProperty(int num, Property prop) {
    spanProps.setProperty(num, prop);
  }

  @Override
  public void setParagraphProperty(int num, Property prop) {
    paraProps.setProperty(num, prop);
  }

  @Override
  public void accept(String text) {
    levelProps.setProperty(907, new StringProperty(text));
  }

  @Override
  public void setLevelProperty(int num, Property prop) {
    levelProps.setProperty(num, prop);
  }

  class LegalHandler implements ControlWordHandler {

    @Override
    public void handle(String word, Long param, DecoderState s) {
      if (param != null) {
        // levellegal1 stores true and any other parameter stores false; without a parameter the
        // property stays unset.
        levelProps.setProperty(905, BooleanProperty.fromBoolean(param.intValue() == 1));
      }
    }
  }

  class FollowHandler implements ControlWordHandler {

    @Override
    public void handle(String word, Long param, DecoderState s) {
      if (param != null) {
        // Only 0, 1 and 2 pass through unchanged; any other value, such as 5, is stored as 0.
        int value = 0;
        if (param.intValue() == 0) {
          value = 0;
        } else if (param.intValue() == 1) {
          value = 1;
        } else if (param.intValue() == 2) {
          value = 2;
        }
        levelProps.setProperty(906, IntProperty.valueOf(value));
      }
    }
  }

  class StyleHandler implements ControlWordHandler {

    @Override
    public void handle(String word, Long param, DecoderState s) {
      if (param != null) {
        // The converter maps the RTF style number to an index; -1 means the style is unknown, and
        // the property is left unset.
        int idx = converter.getStyleIndex(param);
        if (idx != -1) {
          levelProps.setProperty(904, IntProperty.valueOf(idx));
        }
      }
    }
  }

  class FontHandler implements ControlWordHandler {

    @Override
    public void handle(String word, Long param, DecoderState s) {
      if (param != null) {
        int fontIndex = converter.getFontIndex(param);
        if (fontIndex != -1) {
          // The same font index goes to both the primary and the secondary font.
          spanProps.setProperty(SpanProperties.PRIMARY_FONT, IntProperty.valueOf(fontIndex));
          spanProps.setProperty(SpanProperties.SECONDARY_FONT, IntProperty.valueOf(fontIndex));
        }
      }
    }
  }
}
