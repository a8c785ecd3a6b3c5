/*
 * Maps a progress value through a piecewise-linear curve parsed from "x,y;x,y" pairs. The input
 * comes back unchanged when it lies outside [0,1] or fewer than two points were read.
 */
package com.fenlerel.office.powerpoint.timingtree;

public class CurveInterpolator
{
    /**
     * Number of pairs actually parsed; the arrays are longer when malformed pairs were skipped.
     */
    private int _size;
    private float[] ys, xs;

    public CurveInterpolator(String values)
    {
        try
        {
            // parse curve
            String shifts[] = values.split(";");
            xs = new float[shifts.length];
            ys = new float[shifts.length];
            for (String shift : shifts)
            {
                String vec[] = shift.split(",");
                if (vec == null || vec.length != 2)
                    continue;
                xs[_size] = Float.parseFloat(vec[0]);
                ys[_size] = Float.parseFloat(vec[1]);
                _size++;
            }
        }
        catch (Exception err)
        {
            // Any parse failure drops every point, so interpolate then returns its input.
            err.printStackTrace();
            _size = 0;
            xs = new float[0];
            ys = new float[0];
        }
    }

    public float interpolate(float x)
    {
        if (x < 0 || x > 1)
            return x;
        if (_size <= 1 || _size <= 1)
            return x;

        // do the interpolation
        int index = -_size - 1;
        for (int i = 0; i < _size; i++)
        {
            if (x == xs[i])
            {
                index = i;
                break;
            }
            if (x < xs[i])
            {
                index = -i - 1;
                break;
            }
        }

        // hit?
        if (index >= 0)
        {
            return ys[index];
        }

        index = -(index + 1);
        // With points (0,0),(0.5,0.8),(1,1) and x=0.25: index becomes -2 and decodes to 1, alpha =
        // 0.25/0.5 = 0.5, and the result is 0 + 0.8*0.5 = 0.4.
        float alpha = (x - xs[index - 1]) / (xs[index] - xs[index - 1]);
        x = ys[index - 1] + (ys[index] - ys[index - 1]) * alpha;

        return x;
    }
}
