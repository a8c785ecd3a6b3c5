package com.fenlerel.office.excel.chart;

import java.util.ArrayList;

/**
 * Base renderer for one series on one axis. The draw methods do nothing here, and layout code sets
 * scale, offset and pads.
 */
public class SeriesRenderer
{

    public SeriesRenderer()
    {
        offset = 0.0F;
        scale = 1.0F;
        hidden = false;
        leftPad = 0.0F;
        rightPad = 0.0F;
        axis = null;
        series = null;
        m_color = -16777216;
        hidden = false;
        leftPad = 0.0F;
        rightPad = 0.0F;
    }

    // Sum of the values of all series up to and including the given one.
    protected double cumulativeTo(double d, ArrayList<DataSeries> arraylist, DataSeries dataseries)
    {
        double d1 = 0.0D;
        if(arraylist != null)
        {
            int k = arraylist.size();
            d1 = 0.0D;
            // Null entries add nothing. If the given series is not in the list, the total of all
            // entries is returned.
            for(int i = 0; i < k; i++)
            {
                DataSeries dataseries1 = arraylist.get(i);
                if(dataseries1 != null)
                    d1 += dataseries1.getValueAt(d);
                if(dataseries1 == dataseries)
                    return d1;
            }

        }
        return d1;
    }

    public void drawStacked(CanvasPainter canvaspainter, ArrayList<DataSeries> arraylist)
    {
    }

    // Share (in percent) of the total absolute value taken by the series up to and including the given one.
    protected double percentTo(double d, ArrayList<DataSeries> arraylist, DataSeries dataseries)
    {
        if(arraylist == null)
            return 0.0D;
        int j = arraylist.size();
        double d1 = 0.0D;
        double d3 = 0.0D;
        boolean flag = false;
        // The numerator adds signed values up to and including the given series, while the
        // denominator adds the absolute values of every entry. E.g. values 2, -3, 5 with the
        // second given: 100 * (2 - 3) / 10 = -10. When every value is zero the share is 0.
        for(int i = 0; i < j; i++)
        {
            DataSeries dataseries1 = arraylist.get(i);
            if(dataseries1 != null)
            {
                double d2 = dataseries1.getValueAt(d);
                if(!flag)
                    d1 += d2;
                if(d2 < 0.0D)
                    d2 = -d2;
                d3 += d2;
            }
            // flag is set after the value is added, so the given series counts in the numerator.
            // percentBefore sets it first to leave the series out.
            if(dataseries1 == dataseries)
                flag = true;
        }
        return d3 == 0.0D ? 0.0D : 100D * d1 / d3;
    }

    public void drawStackedPercent(CanvasPainter canvaspainter, ArrayList<DataSeries> arraylist)
    {
    }

    // True if the given series is the last one with a value of the same sign at this point.
    protected boolean isExtremeAt(double d, ArrayList<DataSeries> arraylist, DataSeries dataseries)
    {
        if(arraylist == null)
            return false;
        int j = arraylist.size();
        DataSeries lastPositive = null;
        DataSeries lastNegative = null;
        // The given series must be non-null. A series without a point here is never extreme.
        if(!dataseries.hasPointAt(d))
            return false;
        double d1 = dataseries.getValueAt(d);
        for(int i = 0; i < j; i++)
        {
            DataSeries dataseries1 = arraylist.get(i);
            if(dataseries1 != null && dataseries1.hasPointAt(d))
            {
                double d2 = dataseries1.getValueAt(d);
                // Zero counts as positive. The result can be true only when the given series is
                // itself in the list.
                if(d1 >= 0.0D && d2 >= 0.0D)
                    lastPositive = dataseries1;
                if(d1 < 0.0D && d2 < 0.0D)
                    lastNegative = dataseries1;
            }
        }
        return lastPositive == dataseries || lastNegative == dataseries;
    }

    // Sum of the values of all series before the given one.
    protected double stackedBefore(double d, ArrayList<DataSeries> arraylist, DataSeries dataseries)
    {
        double d1 = 0.0D;
        if(arraylist != null)
        {
            double d2 = 0.0D;
            int j = arraylist.size();
            int i = 0;
            // d1 takes the running sum at the top of each pass, so at break it holds the sum of
            // the entries before the given one. E.g. values 4, 6, 3 with the third given return
            // 10. A series not in the list yields the total of all.
            do
            {
                d1 = d2;
                if(i >= j)
                    break;
                DataSeries dataseries1 = arraylist.get(i);
                if(dataseries1 == dataseries)
                    break;
                if(dataseries1 != null)
                    d2 += dataseries1.getValueAt(d);
                i++;
            } while(true);
        }
        return d1;
    }

    // Share (in percent) of the total absolute value taken by the series before the given one.
    protected double percentBefore(double d, ArrayList<DataSeries> arraylist, DataSeries dataseries)
    {
        if(arraylist == null)
            return 0.0D;
        int j = arraylist.size();
        double d1 = 0.0D;
        double d3 = 0.0D;
        boolean flag = false;
        for(int i = 0; i < j; i++)
        {
            DataSeries dataseries1 = arraylist.get(i);
            // flag is set before the value is added, so the given series is left out of the
            // numerator but still counts in the absolute total. For values 2, -3, 5 with the
            // second given: 100 * 2 / 10 = 20.
            if(dataseries1 == dataseries)
                flag = true;
            if(dataseries1 != null)
            {
                double d2 = dataseries1.getValueAt(d);
                if(!flag)
                    d1 += d2;
                double d4 = d2;
                if(d2 < 0.0D)
                    d4 = -d2;
                d3 += d4;
            }
        }
        return d3 == 0.0D ? 0.0D : 100D * d1 / d3;
    }

    public void setAxis(ChartAxis chartaxis)
    {
        axis = chartaxis;
    }

    public void draw(CanvasPainter canvaspainter)
    {
    }

    public void setSeries(DataSeries dataseries)
    {
        series = dataseries;
    }

    public void setColor(int i)
    {
        m_color = i;
    }

    public void setOffset(float f)
    {
        offset = f;
    }

    public void setLeftPad(float f)
    {
        leftPad = f;
    }

    public void setRightPad(float f)
    {
        rightPad = f;
    }

    public void setScale(float f)
    {
        scale = f;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public float getBarWidth()
    {
        return 5F;
    }

    public boolean isLabeled()
    {
        return false;
    }

    protected float offset;
    protected float scale;
    protected boolean hidden;
    protected float leftPad;
    protected float rightPad;
    protected ChartAxis axis;
    protected DataSeries series;
    protected int m_color;
}
