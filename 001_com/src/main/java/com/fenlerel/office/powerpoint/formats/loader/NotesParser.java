/*
 * Parses a notes part with a SlideHandler for the notes root after resetting the slide cursor, and
 * keeps the resulting current slide for getNotes; no progress is reported.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import com.fenlerel.office.powerpoint.formats.slidemaster.SlideHandler;

import java.util.zip.ZipFile;

import org.apache.poi.hslf.model.r;

public class NotesParser extends SlideLoader
{
  r notes;
  
  public NotesParser(ZipFile zipFile, SlideContext context)
  {
    super(zipFile, context);
  }
  
  public void loadNotes(String name)
  {
    handler = new SlideHandler("notes");
    SlideContext context = (SlideContext)getState();
    context.resetSlideCursor();
    parse(name);
    notes = (r)context.getCurrentSlide();
    context.onSlideIdle();
  }
  
  public r getNotes()
  {
    return notes;
  }
}
