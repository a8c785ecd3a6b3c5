package com.fenlerel.office.excel.drawing;

import org.apache.poi.hssf.usermodel.h;

/**
 * The shape that places a chart on a sheet: a cell shape that stands for the chart it shows.
 */
public class ChartImage extends CellShape
{
    protected h chart;

    public ChartImage(h chart)
    {
        this.chart = chart;
    }

    public h getChart()
    {
        return chart;
    }
}
