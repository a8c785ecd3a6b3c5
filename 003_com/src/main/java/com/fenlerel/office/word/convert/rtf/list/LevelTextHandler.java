/*
 * Gathers the text of a level-text group and, when the group closes, turns it into a numbering
 * format string for the sink given at construction. Text arrives through onText into a buffer that
 * reset creates, and endGroup passes the result of encodeText to the sink. Control words are
 * ignored.
 */
package com.fenlerel.office.word.convert.rtf.list;

import com.fenlerel.office.word.convert.rtf.DecoderState;
import com.fenlerel.office.word.convert.rtf.destinations.RtfDestination;

public class LevelTextHandler extends RtfDestination {

  public interface LevelTextSink {
    void accept(String builder);
  }

  private StringBuilder buffer;
  private LevelTextSink sink;

  public LevelTextHandler(LevelTextSink sink) {
    this.sink = sink;
  }

  @Override
  public void onText(CharSequence text, DecoderState s) {
    // The buffer exists only after reset, so reset has to run before any text arrives for a group.
    buffer.append(text);
  }

  @Override
  public void endGroup() {
    sink.accept(encodeText());
  }

  @Override
  public void handleControl(String word, Long param, DecoderState s) {

  }

  @Override
  public void reset() {
    buffer = new StringBuilder();
  }

  // Skips the first and last character; level placeholders 0..8 become %1..%9, a literal % becomes %%
  public String encodeText() {
    String sb = new String();
    if (buffer.length() > 0) {
      for (int i = 1; i < buffer.length() - 1; i++) {
        // Example: a buffer holding a lead character, char 0, '.', and a trailing character yields
        // "%1."; a buffer of one or two characters yields an empty string, because the loop range
        // is empty.
        int ch = buffer.charAt(i);
        if (ch <= 8) {
          ch = (char) (ch + '1');
          sb = sb + '%' + (char) ch;
        } else if (ch == '%') {
          sb = sb + '%' + '%';
        } else {
          sb = sb + (char) ch;
        }
      }
    }
    return sb;
  }
}
