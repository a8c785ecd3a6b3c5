package com.fenlerel.office.word.view.pageView;

import java.util.ArrayList;

/**
 * List of values paired with text positions. Positions are shifted when text is inserted or deleted.
 */
public class PositionList {
  ArrayList<PositionEntry> entries;

  /**
   * Updates the first entry at pos in place and marks it valid, or appends a new one if none
   * matches. ext is used only for a new entry.
   */
  public void setEntry(int pos, int val, int ext) {
    if (entries == null) {
      entries = new ArrayList<PositionEntry>();
    }

    for (int i = 0; i < entries.size(); i++) {
      PositionEntry e = entries.get(i);
      if (e.position == pos) {
        e.valid = true;
        e.value = val;
        return;
      }
    }

    entries.add(new PositionEntry(true, pos, val, ext));
  }

  /**
   * True only when an entry at pos exists, is valid and holds val. A null list or a missing
   * position gives false.
   */
  public boolean matches(int pos, int val) {
    if (entries != null) {
      for (int i = 0; i < entries.size(); i++) {
        PositionEntry e = entries.get(i);
        if (e.position == pos) {
          return e.valid && (e.value == val);
        }
      }
    }
    return false;
  }

  public void shiftPositions(int threshold, int offset) {
    if (entries != null) {
      // Deletion of -offset characters ending at threshold. Entries strictly inside (threshold +
      // offset, threshold) are dropped, and entries after threshold move left. For example,
      // threshold 10 and offset -4 drop positions 7 to 9 and move 10 to 6 and 12 to 8. An entry
      // at 6 stays.
      if (offset < 0) {
        // delete case
        int left = threshold + offset;
        int i = 0;
        while (i < entries.size()) {
          PositionEntry e = entries.get(i);
          if ((e.position > left) && (e.position < threshold)) {
            // i is not advanced because the next entry slides into slot i.
            entries.remove(i);
          } else {
            if (e.position >= threshold) {
              e.position += offset;
            }
            i++;
          }
        }
      } else {
        // insertion case
        for (int i = 0; i < entries.size(); i++) {
          PositionEntry e = entries.get(i);
          // An entry exactly at threshold does not move on insertion.
          if (e.position > threshold) {
            e.position += offset;
          }
        }
      }
    }
  }

  public void removeAt(int pos) {
    if (entries != null) {
      for (int i = 0; i < entries.size(); i++) {
        PositionEntry e = entries.get(i);
        if (e.position == pos) {
          entries.remove(i);
          return;
        }
      }
    }
  }

  public PositionEntry findEntry(int pos) {
    if (entries != null) {
      for (int i = 0; i < entries.size(); i++) {
        PositionEntry e = entries.get(i);
        if (e.position == pos) {
          return e;
        }
      }
    }
    return null;
  }
}
