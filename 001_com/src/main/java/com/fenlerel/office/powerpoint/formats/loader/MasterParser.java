/*
 * Loads a slide master. A first parse of the sldMaster part produces the current slide, which is
 * registered with the shape styles, named from its theme and given the context's text styles. A
 * second parse through a SlideHandler then fills it in with progress.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.dml.drawing.XmlParseContext;
import com.fenlerel.office.OOXML.dml.styles.text.TextStyle;
import com.fenlerel.office.powerpoint.formats.slidemaster.SlideHandler;
import com.fenlerel.util.FileUtils;

import java.util.zip.ZipFile;

import org.apache.poi.hslf.model.ak;

public class MasterParser extends SlideLoader
{
  public MasterParser(ZipFile zipFile, SlideContext context)
  {
    super(zipFile, context);
  }
  
  @Override
  public void loadSlide(String name, ProgressListener2 listener)
  {
    parsePart(name, "sldMaster");
    slideSource = new PartRels(zipFile, name);
    SlideContext context = (SlideContext)getState();
    int id = context.nextSlideId();
    ak master = (ak)context.getCurrentSlide();
    context.getShapeStyles().addMaster(master);
    // The theme's file base name ties this master to the style set that the theme import stored
    // under that name; if none is found, the name is left unset.
    String sTheme = slideSource.getTargetByType("officeDocument/2006/relationships/theme");
    String sMasterTheme = FileUtils.baseName(sTheme);
    master.qD(sMasterTheme);
    XmlParseContext themeStyles = context.getNamedStyle(sMasterTheme);
    if (themeStyles != null) master.setName(themeStyles.getName());
    TextStyle[] txStyles = context.getShapeStyles().getTextStyles();
    if (txStyles != null)
    {
      for (int i = 0; i < txStyles.length; ++i)
      {
        // Null entries are skipped, and each remaining style is passed together with its index i.
        if (txStyles[i] != null)
          master.a(4, i, txStyles[i], true, context);
      }
    }
    handler = new SlideHandler("sldMaster");
    parsePart(name, listener);
    context.onSlideIdle();
    context.putShapeId(name, id);
  }
}
