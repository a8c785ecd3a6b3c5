/*
 * Imports a PresentationML package into a slide context in a fixed order: content types, the main
 * theme, a first pass over one master, the document part, table styles and VML drawings, then the
 * other themes, all masters, their layouts, the slides and the charts. Progress is split into
 * weighted segments, and the shares for themes, masters, layouts and slides follow how many of
 * each there are.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import com.fenlerel.office.OOXML.ContentTypes;
import com.fenlerel.office.OOXML.ContentTypesParser;
import com.fenlerel.office.OOXML.OODocumentRels;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.OOXML.Relationships;
import com.fenlerel.office.OOXML.dml.drawing.PresentationReader;
import com.fenlerel.office.OOXML.dml.drawing.TableStyleParser;
import com.fenlerel.office.OOXML.dml.drawing.XmlParseContext;
import com.fenlerel.office.OOXML.vml.ShapeImageReader;
import com.fenlerel.office.powerpoint.progress.SegmentedProgress;
import com.fenlerel.util.FileUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.hslf.cache.c;

public class PresentationImporter
{
  ZipFile zipFile;
  OODocumentRels documentRels;
  SlideContext slideShowBuilder;
  private boolean slideshowDetected;

  public boolean isSlideshow()
  {
    return slideshowDetected;
  }
  
  /**
   * Parses the content types, hands them to the context, and sets the slideshow flag when the
   * slideshow main type appears as a default or an override; nothing here clears it.
   */
  private void detectSlideshowType(ZipFile zipFile)
  {
	  ContentTypes cTypes = new ContentTypes();
	  ContentTypesParser ctp = new ContentTypesParser(zipFile, cTypes);
	  ctp.parse();
	  slideShowBuilder.setContentTypes(cTypes);
	  if (cTypes.hasType("application/vnd.openxmlformats-officedocument.presentationml.slideshow.main+xml") || cTypes.hasOverride("application/vnd.openxmlformats-officedocument.presentationml.slideshow.main+xml"))
	  {
		  this.slideshowDetected = true;
	  }
  }
    
  public void importPresentation(ZipFile zipFile, SlideContext slideShowBuilder, ProgressListener2 listener)
  {
    this.slideShowBuilder = slideShowBuilder;
    SegmentedProgress progress = new SegmentedProgress(listener);
    this.slideShowBuilder.createEmptySlideShow();
    this.zipFile = zipFile;
    detectSlideshowType(this.zipFile);
    documentRels = new OODocumentRels(this.zipFile);
    // Weights are 50 for the main theme, 50 for the document part, 890 shared by themes, masters,
    // layouts and slides, and 10 for charts.
    int segId = progress.addSegment(50);
    PartLoader pl = new PartLoader(this.zipFile, this.slideShowBuilder);
    pl.openPart(documentRels.getDocumentPath());
    // This local shadows the field of the same name: it holds the document part's relationships as
    // opened by the PartLoader, while this.documentRels only supplies the document path.
    Relationships documentRels = pl.getPartSource();
    // The main theme is read first, with declared set, and becomes the context's current shape
    // styles.
    importTheme(documentRels, progress.createSegment(segId), true);
    String sMaster = pl.getPartSource().getTargetByType("officeDocument/2006/relationships/slideMaster");
    MasterParser mp = new MasterParser(this.zipFile, this.slideShowBuilder);
    // The master returned for the slideMaster type gets a first pass without progress before the
    // document part loads; a package without one skips this pass.
    if (sMaster != null)
    {
      mp.parsePart(sMaster, "sldMaster");
    }    
    segId = progress.addSegment(50);
    pl.loadPart(this.documentRels.getDocumentPath(), progress.createSegment(segId));
    importTableStyles(documentRels);
    importVmlDrawings();
    // Both counts are taken after the document part has loaded: extra ids are the master
    // relationship ids that importMasters loads, and pending ids are the slide ids.
    int iThemes = this.slideShowBuilder.getExtraIds().size();
    int iSlides = this.slideShowBuilder.getPendingIds().size();
    this.slideShowBuilder.getSlideShow().Du(0);
    if (iSlides > 0) {    
      this.slideShowBuilder.getSlideShow().X((short)1);
    }
    else {
    	this.slideShowBuilder.getSlideShow().X((short)(0xf));
    }
    List<String> layouts = collectLayoutPaths(documentRels);
    int iLayouts = layouts.size();
    // Each master also counts as one theme, and the main theme is already loaded, which is why one
    // is subtracted.
    int iMasters = iThemes;
    // the remaining progress is shared by themes, masters, layouts and slides
    int iTotal = iMasters + iSlides + iLayouts + iThemes - 1;
    // With 2 masters, 3 layouts and 5 slides, iTotal is 2+5+3+2-1 = 11, and the segments are
    // 890*1/11 = 80, 890*2/11 = 161, 890*3/11 = 242 and 890*5/11 = 404, which sum to 887.
    segId = progress.addSegment(890 * (iThemes - 1) / iTotal);
    importThemes(documentRels, progress.createSegment(segId));
    segId = progress.addSegment(890 * iMasters / iTotal);
    importMasters(documentRels, progress.createSegment(segId));
    segId = progress.addSegment(890 * iLayouts / iTotal);
    importLayouts(layouts, progress.createSegment(segId));
    segId = progress.addSegment(890 * iSlides / iTotal);
    importSlides(documentRels, progress.createSegment(segId));
    segId = progress.addSegment(10);
    importCharts(progress.createSegment(segId));
    this.slideShowBuilder.getSlideShow().bwE();
    listener.onProgress(100, 100);
    this.slideShowBuilder = null;
  }
  
  /**
   * Styles are set on the context only when the document has a tableStyles relationship; the
   * parser is built on the context's current shape styles.
   */
  private void importTableStyles(Relationships docRels)
  {
    TableStyleParser tp = new TableStyleParser(zipFile, slideShowBuilder.getShapeStyles());
    String sStyles = docRels.getTargetByType("officeDocument/2006/relationships/tableStyles");
    if (sStyles != null)
    {
      tp.parse(sStyles);
      slideShowBuilder.setStyles(tp.getStyles());
    }
  }

  /**
   * Scans every ZIP entry ending in .vml, whether or not any part refers to it, and reads each
   * into one shared map that is then handed to the context.
   */
  private void importVmlDrawings()
  {
    HashMap<String,String> vmlParts = new HashMap<String,String>();
    Enumeration<? extends ZipEntry> e = zipFile.entries();
    while (e.hasMoreElements())
    {
      ZipEntry entry = e.nextElement();
      String sName = entry.getName();
      if (sName.endsWith(".vml"))
      {
        new ShapeImageReader(zipFile, vmlParts).readPart(sName, null);
      }
    }
    slideShowBuilder.setRelations(vmlParts);
  }
  
  /**
   * Reads the theme named by the given relationships into a new parse context, which becomes the
   * current shape styles and is stored under the theme's file base name.
   */
  protected void importTheme(Relationships docRels, ProgressListener2 listener, boolean bDeclared)
  {
    XmlParseContext parseCtx = new XmlParseContext();
    String sTheme = docRels.getTargetByType("officeDocument/2006/relationships/theme");
    String sName = FileUtils.baseName(sTheme);
    PresentationReader pr = new PresentationReader(zipFile, sTheme, parseCtx, slideShowBuilder, bDeclared);
    pr.read(listener);
    // Background and text names are aliased to the theme's light and dark colors: bg1 to lt1, tx1
    // to dk1, bg2 to lt2 and tx2 to dk2.
    parseCtx.setAlias("bg1", parseCtx.getColor("lt1"));
    parseCtx.setAlias("tx1", parseCtx.getColor("dk1"));
    parseCtx.setAlias("bg2", parseCtx.getColor("lt2"));
    parseCtx.setAlias("tx2", parseCtx.getColor("dk2"));
    slideShowBuilder.setShapeStyles(parseCtx);
    slideShowBuilder.putNamedStyle(sName, parseCtx);
  }

  /**
   * Reads each master's theme into its own named style and skips a theme whose base name matches
   * the main theme, since that one is already stored. These themes do not replace the current
   * shape styles. With 3 masters, segLen is 1000/2 = 500.
   */
  protected void importThemes(Relationships docRels, ProgressListener2 listener)
  {
  	int iThemes = slideShowBuilder.getExtraIds().size() - 1;
  	if (iThemes != 0)
  	{
  		SegmentedProgress progress = new SegmentedProgress(listener);
  		int segLen = 1000 / iThemes;
  		String sMasterTheme = docRels.getTargetByType("officeDocument/2006/relationships/theme"); 
  		sMasterTheme = FileUtils.baseName(sMasterTheme);
  		for (String sIdMaster : slideShowBuilder.getExtraIds())
  		{
  			String sMasterPart = docRels.getTargetById(sIdMaster);
	  		PartRels slideRels = new PartRels(zipFile, sMasterPart);
	  		String sTheme = slideRels.getTargetByType("officeDocument/2006/relationships/theme");
	  		String sName = FileUtils.baseName(sTheme);
		  	if (!sMasterTheme.equals(sName))
		  	{
		  		XmlParseContext parseCtx = new XmlParseContext();
		  		PresentationReader pr = new PresentationReader(zipFile, sTheme, parseCtx, slideShowBuilder, false);
		  		pr.read(progress.createSegment(progress.addSegment(segLen)));
		  		slideShowBuilder.putNamedStyle(sName, parseCtx);
		  	}
  		}
  	}
  }
  
  /**
   * Loads every master in id order with one shared MasterParser, each in an equal segment: with 3
   * masters, 1000/3 = 333.
   */
  protected void importMasters(Relationships docRels, ProgressListener2 listener)
  {
    MasterParser mp = new MasterParser(zipFile, slideShowBuilder);
    Vector<String> ids = slideShowBuilder.getExtraIds();
    int iMasters = ids.size();
    SegmentedProgress progress = new SegmentedProgress(listener);
    int segLen = 1000 / iMasters;
    for (String sIdMaster : ids)
    {
      int seg = progress.addSegment(segLen);
      mp.loadSlide(docRels.getTargetById(sIdMaster), progress.createSegment(seg));
    }
  }
  
  private List<String> collectLayoutPaths(Relationships docRels)
  {
    List<String> layouts = new LinkedList<String>();
    Vector<String> ids = slideShowBuilder.getExtraIds();
    for (String sIdMaster : ids)
    {
      String sMasterPart = docRels.getTargetById(sIdMaster);
      PartRels slideRels = new PartRels(zipFile, sMasterPart);
      List<String> aLayouts = slideRels.getTargetsByType("officeDocument/2006/relationships/slideLayout");
      layouts.addAll(aLayouts);
    }
    return layouts;
  }
  
  protected void importLayouts(List<String> layoutList, ProgressListener2 listener)
  {
    int iLayouts = layoutList.size();
    SegmentedProgress progress = new SegmentedProgress(listener);
    int segLen = 1000 / iLayouts;
    for (String sLayout : layoutList)
    {
      int seg = progress.addSegment(segLen);
      LayoutParser lp = new LayoutParser(zipFile, slideShowBuilder);
      lp.loadSlide(sLayout, progress.createSegment(seg));
    }
  }
    
  protected void importSlides(Relationships docRels, ProgressListener2 listener)
  {
    SlideLoader sp = new SlideLoader(zipFile, slideShowBuilder);
    Vector<String> pending = slideShowBuilder.getPendingIds();
    slideShowBuilder.resolveIds(docRels);
    int iSlides = pending.size();
    if (iSlides != 0)
    {
      int seg = 1000 / iSlides;
      int iSlide = 0;
      SegmentedProgress progress = null;
      // With more than 1000 slides, 1000/iSlides is 0, so no segments are created; each slide then
      // loads with a null listener, and progress goes straight to the caller as slides done out of
      // the total, for example 1 of 1500.
      if (seg != 0)
        progress = new SegmentedProgress(listener);
      for (String sSlideId : pending)
      {
        listener.checkCancelled();
        sp.loadSlide(docRels.getTargetById(sSlideId), seg != 0 ? progress.createSegment(progress.addSegment(seg)) : null);
        if (seg == 0)
        {
          iSlide++;
          listener.onProgress(iSlide, iSlides);
        }
      }
    }
  }
  
  protected void importCharts(ProgressListener2 listener)
  {
    SegmentedProgress progress = new SegmentedProgress(listener);
    c[] charts = slideShowBuilder.getSlideShow().bvg();
    if (charts.length != 0)
    {
      // Each chart gets an equal share of the segment, so 4 charts get 250 each, and one
      // ChartParser is reused for all of them.
      int segLen = 1000 / charts.length;
      ChartParser chartParser = new ChartParser(zipFile, slideShowBuilder);
      for (int i = 0; i < charts.length; ++i)
      {
        listener.checkCancelled();
        int seg = progress.addSegment(segLen);
        chartParser.parseChart(charts[i].getPath(), progress.createSegment(seg));
      }
    }
  }
}
