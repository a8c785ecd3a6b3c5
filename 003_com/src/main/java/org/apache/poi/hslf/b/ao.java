/*
 * Keeps one an per timing atom for a text string and forwards timing and seek calls to it; atoms
 * without an entry are ignored. Entries are created once per atom through a(cu, long,
 * TimeVisualElement), optionally limited to a range taken from a do_ element. aKK resets a walk
 * and must come before aKJ can return units. aKJ then yields segments: first the markers added by
 * eB, then every unit of every entry in map order.
 */
package org.apache.poi.hslf.b;

import com.fenlerel.office.powerpoint.timingtree.AnimationNode;
import com.fenlerel.office.powerpoint.timingtree.IAnimationNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.hslf.record.cu;
import org.apache.poi.hslf.record.VariantAtom;
import org.apache.poi.hslf.record.TimeVisualElement;
import org.apache.poi.hslf.record.do_;

public class ao {
  // a text segment: start, end and whether it was added as a marker
  public class a {
    public int _start;
    public int Gc;
    public boolean ejp;
  }

  private Iterator<Map.Entry<cu, an>> ejm;
  private Map.Entry<cu, an> ejo;
  private int ejn;
  private int ejj;
  private ArrayList<a> eji;
  /**
   * ejk is reused for every unit segment aKJ returns, so callers must copy its fields before the
   * next call.
   */
  private a ejk = new a();

  private HashMap<cu, an> ejl = new HashMap<cu, an>();
  private String _text;

  public ao(String text) {
    _text = text;
  }

  private void b(cu atom, long duration,
      TimeVisualElement visEl) {
    if (ejl.containsKey(atom))
      return;
    int offset = 0;
    int length = _text.length();
    // Only elements of type 7 or 2 narrow the range. An offset past the text's end skips the atom,
    // and a length that is too large is clamped to the text length. That length is then passed to
    // an as its end index.
    if (visEl != null && visEl instanceof do_) {
      do_ mediaEl = (do_) visEl;
      if (visEl.getType() == 7 || visEl.getType() == 2) {
        offset = mediaEl.aQf();
        length = mediaEl.aQg();
        if (offset > _text.length())
          return;
        if (length > _text.length())
          length = _text.length();
      }
    }
    an timing = new an(_text, atom, offset, length);
    timing.ay(duration);
    ejl.put(atom, timing);
  }

  /**
   * Tells whether a marker starts at the given index, so aKJ can flag unit segments that begin at
   * a marker.
   */
  private boolean za(int start) {
    if (eji == null)
      return false;
    for (int i = 0; i < eji.size(); ++i)
      if (start == eji.get(i)._start)
        return true;
    return false;
  }

  public long a(cu atom, long startTime,
      long duration, boolean reversed) {
    if (!ejl.containsKey(atom))
      return 0;
    return ejl.get(atom).a(startTime, duration, reversed);
  }

  public void a(AnimationNode node, cu atom,
      long time, long start, long duration, boolean reversed,
      boolean holdAtEnd, VariantAtom value) {
    if (!ejl.containsKey(atom))
      return;
    ejl.get(atom).a(node, time, start, duration, reversed,
        holdAtEnd, value);
  }

  public void a(AnimationNode node, cu atom,
      long time, long start, IAnimationNode.Status status) {
    if (!ejl.containsKey(atom))
      return;
    ejl.get(atom).a(node, time, start, status);
  }

  public void a(cu atom, long duration,
      TimeVisualElement visEl) {
    b(atom, duration, visEl);
  }

  public boolean a(cu atom, long start, long duration,
      long nativeDuration, boolean reversed) {
    // Atoms without an entry report true.
    if (!ejl.containsKey(atom))
      return true;
    return ejl.get(atom).a(start, duration, nativeDuration, reversed);
  }

  /**
   * Markers come first, in the order they were added. Units are then read entry by entry, moving
   * to the next entry when ejn reaches that entry's ejf. Returns null when ejo was never set or
   * every entry is used up.
   */
  public a aKJ() {
    //check for markers
    if (eji != null && ejj < eji.size()) {
      return eji.get(ejj++);
    }

    if (ejo == null)
      return null;
    if (ejn == ejo.getValue().ejf) {
      if (!ejm.hasNext())
        return null;
      ejo = ejm.next();
      ejn = 0;
    }
    ejk._start = ejo.getValue().ejd[ejn];
    ejk.Gc = ejo.getValue().eje[ejn];
    ejk.ejp = za(ejk._start);
    ejn++;
    return ejk;
  }

  public void aKK() {
    ejm = ejl.entrySet().iterator();
    ejn = 0;
    ejj = 0;
    if (ejm.hasNext())
      ejo = ejm.next();
  }

  public void eB(int start, int end) {
    if (eji == null)
      eji = new ArrayList<a>();
    // look for duplicates
    for (int i = 0; i < eji.size(); ++i) {
      a segm = eji.get(i);
      if (segm._start == start && segm.Gc == end)
        return;
    }
    a segm = new a();
    segm._start = start;
    segm.Gc = end;
    segm.ejp = true;
    eji.add(segm);
  }
}
