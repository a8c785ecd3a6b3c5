/*
 * Holds the state shared while a slide show object is built: the show itself, the slide and the
 * group that currently receive content, a flag/index pair, the style table and theme parts keyed
 * by id. createEmptyShow must run first, because every slide and group method dereferences
 * _slideShow. resetCurrentSlide, nextSlide, advanceSlide and selectSlide each replace currentSlide
 * and also clear currentGroup and flagSet, so neither carries over to the next slide.
 * getCurrentGroup, applyGroup and swapGroup read and change currentGroup, which decides where
 * added groups go.
 */
package com.fenlerel.office.powerpoint.formats;

import com.fenlerel.office.OOXML.shape.api.text.LevelStyle;
import com.fenlerel.office.OOXML.theme.ThemeBase;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.formats.shapes.RelsResolver;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.a.k;
import org.apache.poi.hslf.b.af;
import org.apache.poi.hslf.b.p;
import org.apache.poi.hslf.b.r;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.b.y;
import org.apache.poi.hslf.c.d;
import org.apache.poi.hslf.record.as;

public class PresentationContext
{
  protected ThemeBase styleTable;
  protected d _slideShow;
  protected af currentSlide;
  protected w currentGroup;
  /**
   * Starts true and is cleared by the first nextSlide call only; createEmptyShow does not set it
   * back.
   */
  protected boolean firstSlide = true;
  protected boolean flagSet;
  private int index;
  /**
   * A repeated id in putPart replaces the earlier part, since this is a plain HashMap.
   */
  protected Map<String, ThemeBase> parts = new HashMap();
  private RelsResolver loadState;
  private TempFileManager tempFactory;
  private AnimationContext fileInfo;

  public PresentationContext(TempFileManager tempFactory, AnimationContext fileInfo) {
    this.tempFactory = tempFactory;
    this.fileInfo = fileInfo;
  }

  public d getSlideShow() { return this._slideShow; }

  public void createEmptyShow() throws IOException
  {
    // Calling this again replaces the show but leaves currentSlide, currentGroup, firstSlide and
    // index as they were.
    this._slideShow = new d(this.fileInfo, "ppt/empty.ppt", this.tempFactory, false);
  }

  public void resetCurrentSlide()
  {
    this._slideShow.aRu();
    this.currentSlide = this._slideShow.a(false, true, null);
    this.currentGroup = null;
    this.flagSet = false;
  }

  /**
   * Only the first call after construction takes the getSlideMasters() path; every later call uses
   * aRw(). Both paths end the same way, with the group and flag cleared.
   */
  public int nextSlide() {
    if (this.firstSlide) {
      // The first call takes element 0 of getSlideMasters() instead of calling aRw(); firstSlide makes that
      // happen only once.
      this.currentSlide = this._slideShow.getSlideMasters()[0];
      ((as)this.currentSlide.aJZ()).a(this._slideShow.aRt());

      this.firstSlide = false;
    } else {
      this.currentSlide = this._slideShow.aRw();
    }
    this.currentGroup = null;
    this.flagSet = false;
    return this.currentSlide.aJX();
  }

  public int advanceSlide()
  {
    this.currentSlide = this._slideShow.aRx();
    this.currentGroup = null;
    this.flagSet = false;
    return this.currentSlide.aJX();
  }

  public void onReset()
  {
  }

  public af getCurrentSlide() {
    return this.currentSlide;
  }

  public boolean isMasterSlide() {
    return this.currentSlide instanceof p;
  }

  public boolean isNotesSlide() {
    return this.currentSlide instanceof r;
  }

  /**
   * With a current group, each call builds a new y from it and leaves currentGroup unchanged.
   * Without one, the group built from the slide's aKc() value is stored as currentGroup, so later
   * calls take the first branch.
   */
  public y getCurrentGroup()
  {
    y group;
    if (this.currentGroup != null) {
      group = new y(this.currentGroup);
      group.g(this.currentSlide);
    } else {
      k anchor = this.currentSlide.aKc();
      // currentGroup is always null in this branch, so the second argument is always null.
      group = new y(anchor, this.currentGroup);
      group.g(this.currentSlide);
      this.currentGroup = group;
    }
    return group;
  }

  public boolean isFlagSet() {
    return this.flagSet;
  }

  public int getIndex() {
    return this.index;
  }

  public RelsResolver getLoadState() {
    return this.loadState;
  }

  public int addPicture(org.apache.poi.hslf.c.a picture) {
    return this._slideShow.a(picture);
  }

  public void putPart(String id, ThemeBase part) {
    this.parts.put(id, part);
  }

  public void setLoadState(RelsResolver loadState) {
    this.loadState = loadState;
  }

  public void setStyleTable(ThemeBase p) {
    this.styleTable = p;
  }

  /**
   * Only the null slots of the existing formats are filled, from newFormats at the same index;
   * existing entries win. Example: old [A, null], new [X, Y] gives [A, Y]. styleTable must be set
   * first. An index past the end of newFormats throws only when the old slot there is null. With
   * no old formats, newFormats is stored as it is.
   */
  public void mergeStyles(LevelStyle[] newFormats) {
    LevelStyle[] oldFormats = this.styleTable.getFormats();
    if (oldFormats != null) {
      for (int i = 0; i < oldFormats.length; i++) {
        if (oldFormats[i] == null) {
          oldFormats[i] = newFormats[i];
        }
      }
      this.styleTable.setFormats(oldFormats);
    }
    else
    {
      this.styleTable.setFormats(newFormats);
    }
  }

  public void selectSlide(boolean isMaster)
  {
    this.currentSlide = this._slideShow.l(isMaster, true);
    this.currentGroup = null;
    this.flagSet = false;
  }

  /**
   * This is the only writer of index; the slide-changing methods clear flagSet but keep index.
   */
  public void setFlagAndIndex(boolean flag, int ind) {
    this.flagSet = flag;
    this.index = ind;
  }

  /**
   * The group goes to the current group only when that is a y; otherwise it goes to the current
   * slide. When group is the current group itself, nothing is added.
   */
  public void applyGroup(w group) {
    if ((this.currentGroup == null) || (!(this.currentGroup instanceof y)))
    {
      this.currentSlide.r(group);
    }
    else
    {
      if (this.currentGroup != group)
        ((y)this.currentGroup).r(group);
    }
  }

  public ThemeBase getPart(String id) {
    return this.parts.get(id);
  }

  /**
   * Returns the previous group, which a caller can pass back later to restore it.
   */
  public w swapGroup(w group) {
    w oldGroup = this.currentGroup;
    this.currentGroup = group;
    return oldGroup;
  }

  public AnimationContext getFileInfo() {
    return this.fileInfo;
  }

  public ThemeBase getStyleTable() {
    return this.styleTable;
  }
}
