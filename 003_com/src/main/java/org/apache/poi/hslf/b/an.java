/*
 * Splits a range of text into animation units, times when each unit starts, and drives an
 * AnimationNode over them. The constructor fills parallel arrays ejd (starts) and eje (ends) with
 * ejf entries, according to the unit type: the whole range, words, or single non-blank characters.
 * ay must run before timing is read, because it fills ejg with each unit's offset from the first.
 * The seek methods compare the current time against those offsets to decide whether a unit has not
 * started, is running, or is done.
 */
package org.apache.poi.hslf.b;

import com.fenlerel.office.powerpoint.timingtree.AnimationNode;
import com.fenlerel.office.powerpoint.timingtree.IAnimationNode;
import com.fenlerel.office.powerpoint.timingtree.SetBehaviorNode;

import org.apache.poi.hslf.record.cu;
import org.apache.poi.hslf.record.VariantAtom;

public class an {

  public int ejd[];
  public int eje[];
  public int ejf;
  long ejg[] = null;
  Long ejh = 0L;
  cu coU;

  public an(String text, cu unit, int start,
      int end) {
    this.coU = unit;
    a(unit, text, start, end);
  }

  /**
   * end is an exclusive index. For example, type 1 on "ab cd" from 0 to 5 gives starts 0, 3 and
   * ends 2, 5. The arrays are sized to the range length, which is enough for type 2's one unit per
   * character.
   */
  private void a(cu iter, String text, int offset,
      int end) {
    int length = end - offset;
    int start;
    switch (iter.getType()) {
    case 0:
      ejd = new int[1];
      eje = new int[1];
      ejd[0] = offset;
      eje[ejf++] = end;
      break;
    case 1:
      start = offset;
      ejd = new int[length];
      eje = new int[length];
      int p0 = -1;
      while (start < end) {
        char ch = text.charAt(start);
        // Blanks are space, tab and newline. A run of them closes the current word only once.
        if (ch == ' ' || ch == '\t' || ch == '\n') {
          if (p0 != -1)
            eje[ejf++] = start;
          p0 = -1;
        } else {
          if (p0 == -1) {
            ejd[ejf] = start;
            p0 = start;
          }
        }
        ++start;
      }
      if (p0 != -1)
        eje[ejf++] = end;
      break;
    case 2:
      start = offset;
      ejd = new int[length];
      eje = new int[length];

      while (start < end) {
        char ch = text.charAt(start);
        if (ch == ' ' || ch == '\t' || ch == '\n') {
        } else {
          ejd[ejf] = start;
          eje[ejf++] = start + 1;
        }
        ++start;
      }

      break;
    }

    // When no unit was found, a single unit from end to end+1 is used, so index 0 and ejg[ejf-1]
    // still exist. An empty range had zero-length arrays, so new ones are made first.
    if (ejf == 0) { // can't compute timing
      if (ejd.length == 0) {
        ejd = new int[1];
        eje = new int[1];
      }
      ejd[ejf] = end; // fake one
      eje[ejf++] = end + 1;
    }
  }

  /**
   * Offsets start at 0 and grow by a fixed step: aOT() when aOV() is 0, otherwise aOU() times
   * duration truncated to long. For example, 3 units with a step of 100 give 0, 100, 200.
   */
  private long[] az(long duration) {
    long times[] = new long[ejf];
    if (coU.aOV() == 0) {
      times[0] = 0;
      for (int i = 1; i < ejf; ++i)
        times[i] = times[i - 1] + coU.aOT();
    } else {
      times[0] = 0;
      for (int i = 1; i < ejf; ++i)
        times[i] = times[i - 1] + (long) (coU.aOU() * duration);
    }

    return times;
  }

  /**
   * The end time is the last unit's offset plus start plus duration, with duration doubled when
   * reversed; a duration of -1 adds nothing. For example, offsets 0, 100, 200 with start 50,
   * duration 300 and reversed give 200 + 50 + 600 = 850.
   */
  public long a(long start, long duration, boolean reverse) {
    if (duration != -1)
      duration = reverse ? 2 * duration : duration;
    else
      duration = 0;
    return ejg[ejf - 1] + start + duration;
  }

  public void a(AnimationNode node, int startIdx, int end,
      VariantAtom value, boolean holdAtEnd) {
    // Only a VariantAtom of type 1 holding Integer 2, together with holdAtEnd, changes the shape's
    // range.
    if (value != null && value.getType() == 1
        && ((Integer) value.getValue()).intValue() == 2 && holdAtEnd) {
      at baseShape = (at) node.getBehaviorState()._shape;
      baseShape.aLh().b(startIdx, end, 13, 0f);
    }
  }

  public void a(AnimationNode node, long time, long start,
      long duration, boolean reversed, boolean holdAtEnd, VariantAtom value) {
    long total;
    if (duration != -1)
      total = reversed ? 2 * duration : duration;
    else
      total = 0;
    // Each unit falls into one of three cases. It has not started if its offset is after time, or
    // whenever time is 0. It is done if time has reached its offset plus ejh. Otherwise it is
    // seeked to its local time past its offset plus start.
    for (int i = 0; i < ejg.length; ++i)
      if (ejg[i] >= time && (time == 0 || ejg[i] != time)) {
        if (node instanceof SetBehaviorNode)
          continue;
        if (node.isReady()) {
          node.setRange(ejd[i], eje[i]);
        }
      } else if (time >= ejg[i] + ejh) {
        if (holdAtEnd) {
          node.setRange2(ejd[i], eje[i]);
          a(node, ejd[i], eje[i], value, holdAtEnd);
        }
      } else {
        if (time > ejg[i] + start) {
          long lt = time - (ejg[i] + start);
          // When reversed, local time runs forward up to duration and then back from total. For
          // example, duration 100, total 200 and lt 150 seek to 50. Past total, the unit is either
          // held or skipped.
          if (reversed) {
            if (lt < duration)
              node.seekTo(lt);
            else if (lt > total) {
              if (holdAtEnd) {
                node.setRange2(ejd[i], eje[i]);
                a(node, ejd[i], eje[i], value, holdAtEnd);
              }
              continue;
            } else
              node.seekTo(total - lt);
          } else {
            if (lt > total) {
              if (holdAtEnd) {
                node.setRange2(ejd[i], eje[i]);
                a(node, ejd[i], eje[i], value, holdAtEnd);
              }
              continue;
            }
            node.seekTo(lt);
          }
          node.setTextRange(ejd[i], eje[i]);
        }
      }
  }

  /**
   * FINISHED marks every unit true. Otherwise each unit is true once time has passed its offset
   * plus start, or its offset plus ejh, and false before that.
   */
  public void a(AnimationNode node, long time, long start,
      IAnimationNode.Status status) {
    at baseShape = (at) node.getBehaviorState()._shape;
    if (status == IAnimationNode.Status.FINISHED) {
      for (int i = 0; i < ejf; ++i) {
        baseShape.c(true, ejd[i], eje[i]);
      }
    } else {
      for (int i = 0; i < ejf; ++i) {
        boolean animate = false;
        if (ejg[i] >= time && (time == 0 || ejg[i] != time))
          animate = false;
        else if (time >= ejg[i] + ejh)
          animate = true;
        else if (time > ejg[i] + start)
          animate = true;
        baseShape.c(animate, ejd[i], eje[i]);
      }
    }
  }

  public boolean a(long time, long begin, long duration, boolean reverse) {
    return time > a(begin, duration, reverse);
  }

  /**
   * ejh keeps the largest duration seen, and ejg is recomputed only when that grows or has not
   * been built yet.
   */
  public void ay(long duration) {
    if (this.ejh < duration) {
      this.ejh = duration;
      ejg = az(this.ejh);
    } else if (ejg == null)
      ejg = az(this.ejh);
  }
}
