/*
 * Parses one chart part: parseChart points the shared slide context at the chart's relationships
 * and source name, creates a handler for the chartSpace root, and parses the part with progress;
 * getChartPart then returns that handler.
 */
package com.fenlerel.office.powerpoint.formats.loader;

import com.fenlerel.office.OOXML.ParseState;
import com.fenlerel.office.OOXML.ProgressListener2;
import com.fenlerel.office.powerpoint.formats.loader.handlers.external.ExternalDataContainerHandler;

import java.util.zip.ZipFile;

public class ChartParser extends PresentationParserBase
{
  private ExternalDataContainerHandler chart;
  private PartRels chartRels;

  public ChartParser(ZipFile zipFile, SlideContext context)
  {
    super(zipFile, context);
  }

  public ParseState getChartPart()
  {
    return chart;
  }

  public void parseChart(String name, ProgressListener2 listener)
  {
    SlideContext context = (SlideContext)getState();
    chartRels = new PartRels(zipFile, name);
    context.setPartRels(chartRels);
    context.setSourceName(name);
    chart = new ExternalDataContainerHandler("chartSpace");
    parsePart(name, listener);
  }

}
