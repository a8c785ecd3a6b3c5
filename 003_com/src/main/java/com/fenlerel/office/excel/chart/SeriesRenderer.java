package com.fenlerel.office.excel.chart;

import android.graphics.Color;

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
        m_color = Color.BLACK;
        hidden = false;
        leftPad = 0.0F;
        rightPad = 0.0F;
    }

    // Sum of the values of all series up to and including the given one.
    protected double cumulativeTo(double x, ArrayList<DataSeries> stacked, DataSeries target)
    {
        double sum = 0.0D;
        if(stacked != null)
        {
            int count = stacked.size();
            sum = 0.0D;
            // Null entries add nothing. If the given series is not in the list, the total of all
            // entries is returned.
            for(int i = 0; i < count; i++)
            {
                DataSeries entry = stacked.get(i);
                if(entry != null)
                    sum += entry.getValueAt(x);
                if(entry == target)
                    return sum;
            }

        }
        return sum;
    }

    public void drawStacked(CanvasPainter painter, ArrayList<DataSeries> stacked)
    {
    }

    // Share (in percent) of the total absolute value taken by the series up to and including the given one.
    protected double percentTo(double x, ArrayList<DataSeries> stacked, DataSeries target)
    {
        if(stacked == null)
            return 0.0D;
        int count = stacked.size();
        double signedSum = 0.0D;
        double absoluteSum = 0.0D;
        boolean pastTarget = false;
        // The numerator adds signed values up to and including the given series, while the
        // denominator adds the absolute values of every entry. E.g. values 2, -3, 5 with the
        // second given: 100 * (2 - 3) / 10 = -10. When every value is zero the share is 0.
        for(int i = 0; i < count; i++)
        {
            DataSeries entry = stacked.get(i);
            if(entry != null)
            {
                double value = entry.getValueAt(x);
                if(!pastTarget)
                    signedSum += value;
                if(value < 0.0D)
                    value = -value;
                absoluteSum += value;
            }
            // pastTarget is set after the value is added, so the given series counts in the numerator.
            // percentBefore sets it first to leave the series out.
            if(entry == target)
                pastTarget = true;
        }
        return absoluteSum == 0.0D ? 0.0D : 100D * signedSum / absoluteSum;
    }

    public void drawStackedPercent(CanvasPainter painter, ArrayList<DataSeries> stacked)
    {
    }

    // True if the given series is the last one with a value of the same sign at this point.
    protected boolean isExtremeAt(double x, ArrayList<DataSeries> stacked, DataSeries target)
    {
        if(stacked == null)
            return false;
        int count = stacked.size();
        DataSeries lastPositive = null;
        DataSeries lastNegative = null;
        // The given series must be non-null. A series without a point here is never extreme.
        if(!target.hasPointAt(x))
            return false;
        double targetValue = target.getValueAt(x);
        for(int i = 0; i < count; i++)
        {
            DataSeries entry = stacked.get(i);
            if(entry != null && entry.hasPointAt(x))
            {
                double value = entry.getValueAt(x);
                // Zero counts as positive. The result can be true only when the given series is
                // itself in the list.
                if(targetValue >= 0.0D && value >= 0.0D)
                    lastPositive = entry;
                if(targetValue < 0.0D && value < 0.0D)
                    lastNegative = entry;
            }
        }
        return lastPositive == target || lastNegative == target;
    }

    // Sum of the values of all series before the given one.
    protected double stackedBefore(double x, ArrayList<DataSeries> stacked, DataSeries target)
    {
        double sum = 0.0D;
        if(stacked != null)
        {
            double runningSum = 0.0D;
            int count = stacked.size();
            int i = 0;
            // sum takes the running sum at the top of each pass, so at break it holds the sum of
            // the entries before the given one. E.g. values 4, 6, 3 with the third given return
            // 10. A series not in the list yields the total of all.
            do
            {
                sum = runningSum;
                if(i >= count)
                    break;
                DataSeries entry = stacked.get(i);
                if(entry == target)
                    break;
                if(entry != null)
                    runningSum += entry.getValueAt(x);
                i++;
            } while(true);
        }
        return sum;
    }

    // Share (in percent) of the total absolute value taken by the series before the given one.
    protected double percentBefore(double x, ArrayList<DataSeries> stacked, DataSeries target)
    {
        if(stacked == null)
            return 0.0D;
        int count = stacked.size();
        double signedSum = 0.0D;
        double absoluteSum = 0.0D;
        boolean pastTarget = false;
        for(int i = 0; i < count; i++)
        {
            DataSeries entry = stacked.get(i);
            // pastTarget is set before the value is added, so the given series is left out of the
            // numerator but still counts in the absolute total. For values 2, -3, 5 with the
            // second given: 100 * 2 / 10 = 20.
            if(entry == target)
                pastTarget = true;
            if(entry != null)
            {
                double value = entry.getValueAt(x);
                if(!pastTarget)
                    signedSum += value;
                double absoluteValue = value;
                if(value < 0.0D)
                    absoluteValue = -value;
                absoluteSum += absoluteValue;
            }
        }
        return absoluteSum == 0.0D ? 0.0D : 100D * signedSum / absoluteSum;
    }

    public void setAxis(ChartAxis chartAxis)
    {
        axis = chartAxis;
    }

    public void draw(CanvasPainter painter)
    {
    }

    public void setSeries(DataSeries dataSeries)
    {
        series = dataSeries;
    }

    public void setColor(int color)
    {
        m_color = color;
    }

    public void setOffset(float value)
    {
        offset = value;
    }

    public void setLeftPad(float value)
    {
        leftPad = value;
    }

    public void setRightPad(float value)
    {
        rightPad = value;
    }

    public void setScale(float value)
    {
        scale = value;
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
