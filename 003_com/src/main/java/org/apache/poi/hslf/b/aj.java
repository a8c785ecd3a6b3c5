/*
 * Holds a master slide's text style records, one slot per text type 0 to 8, and looks up per-level
 * text properties through them. c(d) fills the slot array once, from the records already on the
 * underlying record, and merges the environment's style record into slot 4. The other methods
 * index into that array, so c(d) must run before them. a turns a LevelStyle into stored level
 * properties, and c resolves a lookup by searching down the levels, then through the parent slide
 * from aIO, then through related text types.
 */
package org.apache.poi.hslf.b;

import com.fenlerel.office.OOXML.shape.api.text.LevelStyle;
import com.fenlerel.office.powerpoint.formats.PresentationContext;
import com.fenlerel.office.powerpoint.formats.shapes.ShapeConverter;

import org.apache.poi.hslf.b.a.f;
import org.apache.poi.hslf.b.a.g;
import org.apache.poi.hslf.b.a.h;
import org.apache.poi.hslf.c.c;
import org.apache.poi.hslf.c.d;
import org.apache.poi.hslf.record.as;
import org.apache.poi.hslf.record.TxMasterStyleAtom;

public class aj extends p {
  private TxMasterStyleAtom[] eiW;

  public aj(final as record, final int id) {
    super(record, id);
  }

  /**
   * Writes one level of one text type. When createIfAbsent is set and both stored entries for the
   * level exist, they are wrapped and updated; otherwise fresh g objects start empty. The
   * LevelStyle's character, spacing, line-spacing and bullet settings are applied through a c
   * built over the child and parent, and the results are stored back at that level.
   */
  public void a(final int type, final int level, final LevelStyle build, final boolean createIfAbsent, final PresentationContext context) {
    g parent = null;
    g child = null;
    // a new record needed ?
    if (eiW[type] == null) {
      eiW[type] = new TxMasterStyleAtom((short) type);
      ((as) aJZ()).a(eiW[type]);
    }
    
    if (createIfAbsent) {
      // reuse the existing entries of this level
      final h parentRef = eiW[type].aPU()[level];
      final h childRef = eiW[type].aPV()[level];
      // Both entries are needed for reuse; if either is missing, both fall back to new objects
      // below.
      if (parentRef != null && childRef != null) {
        parent = new g(1, parentRef);
        child = new g(1, childRef);
      }
    }
    
    if (parent == null)
      parent = new g(1);
    if (child == null)
      child = new g(1);
    
    final c pp = new c(null, 0, 1, child, parent, true, true);

    if (build.charProperties != null)
      ShapeConverter.applyCharStyle(pp, build.charProperties, context.getStyleTable().getColor(), context.getStyleTable().getStyleId(), context);
    ShapeConverter.applyParagraphSpacing(pp, build);
    ShapeConverter.applyLineSpacing(pp, build, null);
    ShapeConverter.applyBulletFormat(pp, build, context);

    // The aPV-side value goes first and the aPU-side second, the same order c(d) uses when merging
    // levels.
    eiW[type].a((short) level, child.aLB(), parent.aLB());
  }
  
  @Override
  public p aIO() {
    // Searches layouts, then masters, then title masters for the slide whose aJX equals this
    // slide's parent id. The first match wins, and null means nothing matched. Layouts and title
    // masters may be null arrays; masters are read without a check.
    final int parentId = aIU().aNv().aNr();
    
    final l[] lists = SE().getSlideLayouts();
    if (lists != null) {
      for (int i = 0; i < lists.length; i++)
        if (parentId == lists[i].aJX())
          return lists[i];
    }
    
    final aj[] masters = SE().getSlideMasters();
    for (int i = 0; i < masters.length; i++)
      if (parentId == masters[i].aJX())
        return masters[i];
    
    final au[] notes = SE().getTitleMasters();
    if (notes != null) {
      for (int i = 0; i < notes.length; i++)
        if (parentId == notes[i].aJX())
          return notes[i];
    }
    
    return null;
  }

  public TxMasterStyleAtom[] aKB() {
    return eiW;
  }

  public String aKC() {
    return ((as) aJZ()).aKC();
  }

  @Override
  public f c(final int type, final int index, final String text, boolean first) {
    // if we have a valid shape - return it
    f shape = null;
    // Walks from the requested level down to level 0 and stops at the first stored entry whose
    // lR(text) gives a result. A level without its own entry therefore inherits from the nearest
    // lower one. first selects the aPU array, otherwise aPV is used.
    for (int i = index; i >= 0; i--) {
      if (eiW[type] != null) {
        final h[] refs = first ? eiW[type].aPU() : eiW[type].aPV();
        if (i < refs.length && refs[i] != null)
          shape = refs[i].lR(text);
      }
      if (shape != null)
        break;
    }
    
    // find in the parent shapes
    if (shape == null) {
      final aj parent = (aj) aIO();
      if (parent != null) {
        // The parent runs the same search, including its own parent, so every ancestor is tried
        // before any type fallback.
        shape = parent.c(type, index, text, first);
      }
    }
    
    if (shape != null)
      return shape;
    
    // match text fields between each other
    switch (type) {
    case 5:
    case 7:
    case 8:
      if (first)
        shape = c(1, index, text, first);
      else
        shape = c(1, index, text, first);
      break;
    case 6:
      if (first)
        shape = c(0, index, text, first);
      else
        shape = c(0, index, text, first);
      break;
    default:
      break;
    }
    
    return shape;
  }
  
  @Override
  public void c(final d editor) {
    super.c(editor);
    
    // Built only once. Records already attached are placed by their own getTextType() type, which must be
    // 0 to 8.
    if (eiW == null) {
      eiW = new TxMasterStyleAtom[9];
      final TxMasterStyleAtom[] existing = ((as) aJZ()).aMT();
      for (int i = 0; i < existing.length; i++)
        eiW[existing[i].getTextType()] = existing[i];
      
      // When present, the environment record is copied via aLU into an empty slot 4. Otherwise
      // each of its levels overwrites the matching level of the existing record.
      final TxMasterStyleAtom record = SE().aRt().getEnvironment().aMn();
      if (record != null) {
        final h[] right = record.aPV();
        final h[] left = record.aPU();
        final int len = record.getLevelCount();
        if (eiW[4] == null)
          eiW[4] = (TxMasterStyleAtom) record.aLU();
        else {
          for (int i = 0; i < len; i++)
            eiW[4].a((short) i, right[i], left[i]);
        }
      }
    }
  }

  public void lM(final String name) {
    ((as) aJZ()).lM(name);
  }
}
