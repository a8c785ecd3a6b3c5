/*
 * Builds Android shaders for VML gradient fills of a shape. createGradientShader reads the shape's
 * color, angle, focus and color-list properties. For style 2 it makes one mirrored LinearGradient
 * along an axis chosen from the angle; for styles 3 and 4 it composes two mirrored gradients that
 * run out from a focus point. reflectPoint supplies the end points for diagonal angles,
 * fillColorStops turns a color list into stop arrays with interpolated alpha, and computeColor
 * derives the second color. Every method is static and keeps no state, and the result is null when
 * either color property is missing or the style is not 2, 3 or 4.
 */
package com.fenlerel.office.word.view.shape;

import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;

import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.ArrayProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.GradientColorElement;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;
import com.fenlerel.util.ColorUtils;

public class GradientShaderFactory 
{
    /**
     * Reflects the point (x0, y0) across the line through (xS, yS) and (xE, yE).
     */
    static PointF reflectPoint(float x0, float y0, float xS, float yS, float xE, float yE)
    {
        PointF temp = null;
        
        // For a vertical line the mirror image only changes x, so (10, 5) reflected across x = 30
        // becomes (50, 5).
        if (xS == xE)
        {
            temp = new PointF(2*xS-x0, y0);
            return temp;
        }
        
        // a, b and c are the coefficients of the line a*x + b*y + c = 0 through both end points;
        // substituting (xS, yS) or (xE, yE) gives zero.
        float a=yS-yE;
        float b=xE-xS;
        float c=xS*yE-xE*yS;
        
        // t is the y coordinate of the foot of the perpendicular from (x0, y0) to the line, and
        // the next step recovers its x from the line equation, which divides by a.
        float t = -((b*x0-a*y0)*a+b*c)/(a*a+b*b);
        
        float xp = -(b*t+c)/a;
        float yp = t;
        
        // The reflection is the foot doubled minus the original point. For a 200 by 100 rect,
        // reflecting (0, 0) across the diagonal from (200, 0) to (0, 100) gives a = -100, b =
        // -200, c = 20000, t = 80, xp = 40, and so the point (80, 160).
        temp = new PointF(2*xp-x0, 2*yp-y0);
        return temp;
    }
    
    /**
     * Create the gradient shader for (Office2007) gradient fill and for VML fills 
     * (based on StyleId).
     * @param shape in what shape are applied the gradient shader
     * @param rect bounding rect in what must be drawn the shader 
     * @param styleId a VML fill styleId
     * @return the gradient shader
     */
    protected static Shader createGradientShader(Shape shape, RectF rect, int styleId)
    {
        // Any style other than 2, 3 or 4 falls through the switch, and the method returns null.
        assert styleId != 5;
        Shader shader = null;
        float left = 0, right = 0, top = 0, bottom = 0;
        switch (styleId)
        {
            // Style 2 draws one linear gradient whose start point (left, top) and end point
            // (right, bottom) are picked from the angle property.
            case 2:
                VMLColorProperty vColor1 = (VMLColorProperty)shape.getProperty(GraphicsProperties.strokeColor);
                VMLColorProperty vColor2 = (VMLColorProperty)shape.getProperty(2204);
                if (vColor1== null || vColor2 == null)
                    break;
                double ang = ((DoubleProperty)shape.getProperty(2201)).getValue();
                int focus = ((IntProperty)shape.getProperty(2206)).getValue();
                // A negative angle inverts the sign of focus before the angle itself is
                // normalized, so it also toggles the flip decided further down.
                if (ang < 0)
                    focus = -focus;
                // This normalizes the angle into [0, 360). For example, -90 becomes 360 - 90 =
                // 270, -360 becomes 360 and then 0 at the next check, and 450 becomes 90.
                if (ang < 0)
                    ang = 360 - -ang % 360;
                if (ang >= 360)
                    ang = ang % 360;
                
                // An angle of 0 runs from the bottom edge to the top edge along the left side; 180
                // swaps the ends, so it runs top to bottom.
                if (ang == 0 || ang == 180)
                {
                    left = rect.left;
                    top = rect.bottom;
                    right = rect.left;
                    bottom = rect.top;
                    if (ang == 180)
                    {
                        float swap = left;
                        left = right;
                        right = swap;
                        swap = top;
                        top = bottom;
                        bottom = swap;
                    }
                }
                else if (ang == 270 || ang == 90)
                {
                    // An angle of 90 runs from the left edge to the right edge along the top; 270
                    // swaps the ends to run right to left.
                    left = rect.left;
                    top = rect.top;
                    right = rect.right;
                    bottom = rect.top;
                    if (ang == 270)
                    {
                        float swap = left;
                        left = right;
                        right = swap;
                        swap = top;
                        top = bottom;
                        bottom = swap;
                    }
                }
                else if (ang == 45 || ang == 225)
                {
                    // Diagonal angles start at the top-left corner and end at that corner
                    // reflected across the other diagonal. This keeps the gradient axis
                    // perpendicular to that diagonal even when the rect is not square; 225 swaps
                    // the ends.
                    left = rect.left;
                    top = rect.top;
                    PointF temp = reflectPoint(rect.left, rect.top, rect.right, rect.top, rect.left, rect.bottom);
                    right = temp.x;
                    bottom = temp.y;
                    if (ang == 225)
                    {
                        float swap = left;
                        left = right;
                        right = swap;
                        swap = top;
                        top = bottom;
                        bottom = swap;
                    }
                }
                else if (ang == 135 || ang == 315)
                {
                    // Uses the same construction, starting from the bottom-left corner and
                    // reflecting across the top-left to bottom-right diagonal; 315 swaps the ends.
                    left = rect.left;
                    top = rect.bottom;
                    PointF temp = reflectPoint(rect.left, rect.bottom, rect.left, rect.top, rect.right, rect.bottom);
                    right = temp.x;
                    bottom = temp.y;
                    if (ang == 315)
                    {
                        float swap = left;
                        left = right;
                        right = swap;
                        swap = top;
                        top = bottom;
                        bottom = swap;
                    }
                }
                else
                {
                    // Any other angle falls back to a vertical top-to-bottom gradient, reversed
                    // from 180 upward. So 30 and 200 give opposite directions, with no tilt.
                    left = rect.left;
                    top = rect.top;
                    right = rect.left;
                    bottom = rect.bottom;
                    if (ang >= 180)
                    {
                        float swap = left;
                        left = right;
                        right = swap;
                        swap = top;
                        top = bottom;
                        bottom = swap;
                    }
                }
                boolean flipped = false;
                // A focus of 100, or any negative focus, swaps the color order. A negative value
                // is then made positive so that the shortening below uses its size, which means
                // -100 flips the colors without shortening.
                if (focus == 100 || focus < 0)
                {
                    flipped = true;
                    if (focus < 0)
                        focus = -focus;
                }
                // the focus shortens the gradient towards its start point
                if (focus != 0 && Math.abs(focus) != 100)
                {
                    // With focus 50 and a gradient from top 0 to bottom 200, the end moves to 100,
                    // and the MIRROR tile mode repeats the ramp back from there.
                    bottom = top + (bottom - top) * focus / 100;
                    right = left + (right - left) * focus / 100;
                }
                // MuLTI COLORS GRADIENTS on VML
                ArrayProperty<GradientColorElement> colorsArray = (ArrayProperty<GradientColorElement>)
                    shape.getProperty(2205);
                // When a color list is present it replaces the two-color ramp; the two opacity
                // properties are passed as the final opacity, then the initial opacity.
                if (colorsArray != null)
                {
                    int[] cols = new int[colorsArray.size()];
                    float[] pos = new float[colorsArray.size()];
                    fillColorStops(cols, pos, flipped,
                            ((DoubleProperty)shape.getProperty(2213)).getValue(),
                            ((DoubleProperty)shape.getProperty(2214)).getValue(),
                            colorsArray);
                    shader = new LinearGradient(left, top, right, bottom, cols, pos, Shader.TileMode.MIRROR);
                    break;
                }
                // END MuLTI COLORS GRADIENTS on VML
                int color1 = ShapeRenderer.getFillColor(shape);
                int color2 = computeColor(shape);
                shader = new LinearGradient(left, top, right, bottom, 
                        flipped ? color2 : color1, 
                        flipped ? color1 : color2, 
                        Shader.TileMode.MIRROR);
                break;          
            // Styles 3 and 4 share one path, in which two gradients radiate from a focus point
            // placed at fractional offsets of the rect.
            case 4:
            case 3:
                vColor1 = (VMLColorProperty)shape.getProperty(GraphicsProperties.strokeColor);
                vColor2 = (VMLColorProperty)shape.getProperty(2204);
                if (vColor1== null || vColor2 == null)
                    break;
                focus = ((IntProperty)shape.getProperty(2206)).getValue();
                double fcusX = ((DoubleProperty)shape.getProperty(2207)).getValue();
                double fcusY = ((DoubleProperty)shape.getProperty(2208)).getValue();
                // For a rect 100 wide starting at 0 with fcusX 0.25, x is 25.
                float x = rect.left + (float)fcusX * rect.width();
                float y = rect.top + rect.height() * (float)fcusY;
                
                // The end reaches the farther edge, measured from the focus point. With x = 25 and
                // a right edge at 100, right = 25 + max(25, 75) = 100, and the MIRROR tile mode
                // then covers both sides of the focus.
                right = Math.max(x - rect.left, rect.right - x);
                right = x + right;
                
                bottom = Math.max(y - rect.top, rect.bottom - y);
                bottom = y + bottom;
                
                flipped = false;
                // Here the colors are swapped whenever focus is anything other than 100 or -100.
                if (Math.abs(focus) != 100)
                    flipped = true;
                // MuLTI COLORS GRADIENTS on VML 
                colorsArray = (ArrayProperty<GradientColorElement>)
                    shape.getProperty(2205);
                if (colorsArray != null)
                {
                    int[] cols = new int[colorsArray.size()];
                    float[] pos = new float[colorsArray.size()];
                    fillColorStops(cols, pos, flipped, 
                            ((DoubleProperty)shape.getProperty(2213)).getValue(),
                            ((DoubleProperty)shape.getProperty(2214)).getValue(),
                            colorsArray);
                    int varColor = cols[0];
                    double var = ColorUtils.getBrightness(varColor);
                    // For opaque colors, DARKEN keeps the darker of the vertical and horizontal
                    // gradients at each pixel when the ramp gets darker outward, and LIGHTEN keeps
                    // the lighter one otherwise; this gives rectangular contours around the focus
                    // point.
                    PorterDuff.Mode cm =  var > ColorUtils.getBrightness(cols[cols.length - 1]) ? PorterDuff.Mode.DARKEN : PorterDuff.Mode.LIGHTEN;
                    shader = new ComposeShader(
                            new LinearGradient(x, y, x, bottom, cols, pos, Shader.TileMode.MIRROR),
                            new LinearGradient(x, y, right, y, cols, pos, Shader.TileMode.MIRROR),
                            cm);
                    break;
                }
                // END MuLTI COLORS GRADIENTS on VML
                color1 = ShapeRenderer.getFillColor(shape);
                color2 = computeColor(shape);
                // fColor is the color at the focus point, and fBGroundColor is the color toward
                // the far edges.
                int fColor = flipped ? color2 : color1;
                double f = ColorUtils.getBrightness(fColor);
                int fBGroundColor = flipped ? color1 : color2;
                PorterDuff.Mode m = f > ColorUtils.getBrightness(fBGroundColor) ? PorterDuff.Mode.DARKEN : PorterDuff.Mode.LIGHTEN;
                shader = new ComposeShader(
                        new LinearGradient(x, y, x, bottom, fColor, fBGroundColor, Shader.TileMode.MIRROR),
                        new LinearGradient(x, y, right, y, fColor, fBGroundColor, Shader.TileMode.MIRROR),
                        m);
        }
        return shader;
    }
    
    /**
     * Prepares the colors array and positions in order to create a multicolor gradient shader 
     * @param colors the array that will be filled with the colors (shader input)
     * @param positions the array with the stops positions for every color 
     * @param flipped should the gradient be inverted ?
     * @param opacity2 the final opacity for final (2) color
     * @param opacity the initial opacity for the first color
     * @param colorsArray the colorsList property from VML
     */
    public static void fillColorStops(int[] colors, float[] positions, boolean flipped, double opacity2, double opacity, ArrayProperty<GradientColorElement> colorsArray)
    {
        // colors and positions must each hold at least colorsArray.size() entries; each element
        // fills exactly one slot of both.
        int gSize = colorsArray.size();
        for (int t = 0; t < gSize; t++)
        {
            GradientColorElement gCol = colorsArray.getElement(t);
            float pos = gCol.getPercentage(); 
            int color = gCol.getColor();
            double opacityDif = (opacity2 - opacity);

            // Alpha is interpolated linearly by the stop's position and clamped to [0, 1]. With
            // opacity 1, opacity2 0.5 and pos 0.5 it is 0.75, and the char cast then gives an
            // alpha byte of 191.
            double alpha = opacity + opacityDif * pos;
            if (alpha > 1)
                alpha = 1;
            if (alpha < 0)
                alpha = 0;
            
            // The alpha byte is OR'd into the top eight bits, so any alpha bits already set in the
            // element color stay set.
            color |= ((char)(alpha * 255)) << 24;
            if (flipped)
            {
                // Flipping writes from the end and mirrors the positions, so ascending input stays
                // ascending: positions 0, 0.3 and 1 become 0, 0.7 and 1, with the colors reversed.
                colors[gSize - t - 1] = color;
                positions[gSize - t - 1] = 1-pos; 
            }
            else
            {
                colors[t] = color;
                positions[t] = pos;                 
            }
        }
    }
    
    /**
     * Compute a color in gradient for the end of the gradient. 
     * This means color2 for VML fills and color2Accent of Office 2007 gradient fill
     * @param shape shape in what will be drawed (to get referred colors)
     * @return the color obtained as combination between two colors.
     */
    public static int computeColor(Shape shape)
    {
        int color = 0;
        final int GRADIENT_COLOR_ACCENT = 2204;
        final int GRADIENT_DEFAULT_END_OPACITY = 2214;
        VMLColorProperty vColor1 =  (VMLColorProperty)shape.getProperty(GRADIENT_COLOR_ACCENT);
        // Second color is derived from the fill color
        if (vColor1.getColorKind() == 1)
        {
            // Only the RGB bits of the fill color are used; its alpha is dropped here and replaced
            // below.
            int fillColor = ShapeRenderer.getFillColor(shape) & 0xffffff;
            float[] hsv = new float[3];
            Color.colorToHSV(fillColor, hsv);
            // Modifier 0 scales the HSV value by amount/255, which darkens the color; modifier 1
            // scales it by 1 + amount/255, and HSVToColor pins any value above 1. With a value of
            // 0.8 and an amount of 128, modifier 0 gives about 0.40 and modifier 1 gives about
            // 1.20, pinned to 1. Any other modifier leaves the value unchanged.
            if (vColor1.getModifierType() == 0)
                hsv[2] *= (vColor1.getAmount() / 255.0f);
            if (vColor1.getModifierType() == 1)
            {
                hsv[2] *= (1 + vColor1.getAmount() / 255.0f);
            }
            color = Color.HSVToColor(hsv) & 0xffffff;
            // Add the opacity of the second color
            int alpha = (char)(255 * ((DoubleProperty)shape.getProperty(GRADIENT_DEFAULT_END_OPACITY)).getValue());
            // The opacity property times 255 is truncated by the char cast, so 0.5 gives an alpha
            // of 127, which is shifted into the top byte.
            color = color | (alpha << 24);
        }
        // another color is referred
        else
        {
            double opacity = ((DoubleProperty)shape.getProperty(GRADIENT_DEFAULT_END_OPACITY)).getValue();
            color = vColor1.getColorValue();
            // A referenced color keeps its own value and gets the same end opacity OR'd into its
            // alpha byte.
            color |= ((char)(opacity * 255)) << 24;
        }
        
        return color;
    }
}
