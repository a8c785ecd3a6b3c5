/*
 * Loads a slide layout in two passes over the same part. A first parse under the sldLayout root is
 * followed by a full parse through a SlideHandler with progress. The layout is registered with the
 * shared shape styles before the passes and finished after them.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.powerpoint.formats.slidemaster.SlideHandler;

import java.util.zip.ZipFile;

import org.apache.poi.hslf.model.l;
import org.apache.poi.hslf.model.p;

public class LayoutParser extends SlideLoader
{
  public LayoutParser(ZipFile zipFile, SlideContext context)
  {
    super(zipFile, context);
  }
  
  @Override
  public void loadSlide(String name, ProgressListener2 listener)
  {
    SlideContext context = (SlideContext)getState();
    slideSource = new PartRels(zipFile, name);
    p slideLayout = resolveLayout(context);
    context.getShapeStyles().addLayout(slideLayout);
    parsePart(name, "sldLayout");
    // The id is read after the first pass and is stored under the part name once the layout is
    // finished.
    int id = context.currentSlideId();
    l minfo = (l)context.getCurrentSlide();
    minfo.d(slideLayout);
    context.getShapeStyles().addMasterInfo(minfo);
    handler = new SlideHandler("sldLayout");
    parsePart(name, listener);
    context.onSlideIdle();
    context.getShapeStyles().finishLayout();
    context.putShapeId(name, id);
  }
}
