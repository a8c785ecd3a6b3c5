/*
 * Builds Android shaders for gradient fills, from either a Shape or a FillProperties set.
 * Reference kinds 2 and 5 derive one LinearGradient axis from the bounds, a stored angle and a
 * focus percentage. Kinds 3 and 4 place two perpendicular LinearGradients at a center point and
 * merge them in a ComposeShader. Colours come from fillGradientStops when a stop array is stored,
 * otherwise from the fill colour paired with the opacity-adjusted second colour. Any other
 * reference value gives null, and mirrorPoint supplies the axis end for diagonal angles.
 */
package com.fenlerel.office.word.view.fill;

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
import com.fenlerel.office.word.documentModel.properties.graphics.FillProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.GradientColorElement;
import com.fenlerel.office.word.documentModel.properties.graphics.GraphicsProperties;
import com.fenlerel.office.word.documentModel.properties.graphics.VMLColorProperty;
import com.fenlerel.util.ColorUtil;

public class GradientFill {
	/**
	 * Shape variant: every property is read straight from the shape with no default, so 2201 and
	 * 2206 (kinds 2 and 5), 2206 to 2208 (kinds 3 and 4) and 2213 and 2214 must be stored; only
	 * the two colours are checked for null.
	 */
	protected static Shader createShapeShader(Shape shape, RectF boundsRectF, int effectiveReference) {
		VMLColorProperty color1;
		VMLColorProperty color2;
		double angle;
		int focus;
		float x1;
		float y1;
		float x2;
		float y2;
	    int[] colors;
	    float[] positions;
	    ArrayProperty<GradientColorElement> array;
		boolean invert;
		float centerX;
		float centerY;
		float radiusX;
		float radiusY;
	    IntProperty ip;
	    PorterDuff.Mode blendMode;
	    Shader gradient1;
	    Shader gradient2;
		int color;
		int color2opacity;
		int startColor;
		int endColor;
		switch (effectiveReference) {
			case 2 : 
			case 5 :
				color1 = (VMLColorProperty)shape.getProperty(GraphicsProperties.strokeColor);
				color2 = (VMLColorProperty)shape.getProperty(2204);
				if (color1 == null || color2 == null)
					return null;
				angle = ((DoubleProperty)shape.getProperty(2201)).getValue();
				focus = ((IntProperty)shape.getProperty(2206)).getValue();
				// A negative angle flips the focus sign, which turns on inversion below. The angle
				// is then normalised into [0, 360): -30 and -390 both become 330, while -360 first
				// gives 360 and the next check takes it to 0.
				if (angle < 0)
					focus = -focus;
				if (angle < 0)
					angle = 360 - ((-angle) % 360);
				if (angle >= 360)
					angle = angle % 360;
				x1 = boundsRectF.left;
				y1 = boundsRectF.top;
				x2 = boundsRectF.right;
				y2 = boundsRectF.bottom;
				// Exact angles: 0 runs bottom-left to top-left, 180 top-left to bottom-left, 90
				// top-left to top-right, 270 top-right to top-left.
				if (angle == 0 || angle == 180) {
					x2 = boundsRectF.left;
					if (angle == 0) {
						y1 = boundsRectF.bottom;
						y2 = boundsRectF.top;
					}
				} else if (angle == 90 || angle == 270) {
					y2 = boundsRectF.top;
					if (angle == 270) {
						x1 = boundsRectF.right;
						x2 = boundsRectF.left;
					}
				} else if (angle == 45 || angle == 225) {
					x1 = boundsRectF.left;
					y1 = boundsRectF.top;
					PointF result = mirrorPoint(x1, y1, boundsRectF.right, boundsRectF.top, boundsRectF.left, boundsRectF.bottom);
					x2 = result.x;
					y2 = result.y;
					if (angle == 225) {
						float t = x1;
						x1 = x2;
						x2 = t;
						t = y1;
						y1 = y2;
						y2 = t;
					}
				} else if (angle == 135 || angle == 315) {
					x1 = boundsRectF.left;
					y1 = boundsRectF.bottom;
					PointF result = mirrorPoint(x1, y1, boundsRectF.left, boundsRectF.top, boundsRectF.right, boundsRectF.bottom);
					x2 = result.x;
					y2 = result.y;
					if (angle == 315) {
						float t = x1;
						x1 = x2;
						x2 = t;
						t = y1;
						y1 = y2;
						y2 = t;
					}
				} else {
					x1 = boundsRectF.left;
					y1 = boundsRectF.top;
					x2 = boundsRectF.left;
					y2 = boundsRectF.bottom;
					if (angle >= 180) {
						float t = x1;
						x1 = x2;
						x2 = t;
						t = y1;
						y1 = y2;
						y2 = t;
					}
				}
				invert = false;
				// Focus 100 or any negative focus reverses the colour order; the sign is then
				// dropped so the scaling below uses the magnitude.
				if (focus == 100 || focus < 0) {
					invert = true;
					if (focus < 0)
						focus = -focus;
				}
				// A partial focus pulls the end toward the start: focus 50 on (0, 0) to (0, 100)
				// ends at (0, 50), and MIRROR repeats the ramp reflected beyond it. Focus 0 and
				// 100 keep the whole axis.
				if (focus != 0 && Math.abs(focus) != 100) {
					y2 = (y2 - y1) * focus / 100 + y1;
					x2 = (x2 - x1) * focus / 100 + x1;
				}
				// A stored stop array defines the gradient; it needs at least two elements, since
				// LinearGradient rejects fewer colours.
				array = (ArrayProperty<GradientColorElement>)shape.getProperty(2205);
				if (array != null) {
				    colors = new int[array.size()];
				    positions = new float[array.size()];
					fillGradientStops(colors, positions, invert, 
							((DoubleProperty)shape.getProperty(2213)).getValue(),
							((DoubleProperty)shape.getProperty(2214)).getValue(),
							array);
					return new LinearGradient(x1, y1, x2, y2, colors, positions, Shader.TileMode.MIRROR);					
				}
				// Without stops, a two-colour ramp runs from the fill colour to the
				// opacity-adjusted second colour, swapped when inverted.
				color = VectorRenderer.shapeFillColor(shape);
				color2opacity = getShapeOpacityColor(shape);
				
				if (invert) {
					startColor = color2opacity;
					endColor = color;
				} else {
					startColor = color;
					endColor = color2opacity;
				}
				return new LinearGradient(x1, y1, x2, y2, startColor, endColor, Shader.TileMode.MIRROR);
			// Kinds 3 and 4 build a pattern centred on a point from two perpendicular linear
			// gradients instead of a single axis.
			case 4 :
			case 3 :
				color1 = (VMLColorProperty)shape.getProperty(GraphicsProperties.strokeColor);
				color2 = (VMLColorProperty)shape.getProperty(2204);
				if (color1 == null || color2 == null)
					return null;
				ip = (IntProperty)shape.getProperty(2206);
				centerX = (float)((DoubleProperty)shape.getProperty(2207)).getValue();
				centerY = (float)((DoubleProperty)shape.getProperty(2208)).getValue();
				// The center is stored as fractions of the bounds, and each radius reaches the
				// farther edge: bounds (0, 0, 200, 100) with center 0.25, 0.5 give (50, 50),
				// radiusX 150 and radiusY 50.
				x1 = boundsRectF.left + centerX * boundsRectF.width();
				y1 = boundsRectF.top + centerY * boundsRectF.height();
				radiusX = Math.max(x1 - boundsRectF.left, boundsRectF.right - x1);
				radiusY = Math.max(y1 - boundsRectF.top, boundsRectF.bottom - y1);
					invert = false;
					// Unlike the linear case, inversion is on whenever the focus magnitude is
					// anything but 100.
					if (Math.abs(ip.getValue()) != 100) {
						invert = true;
					}
					array = (ArrayProperty<GradientColorElement>)shape.getProperty(2205);
					if (array != null) {
					    colors = new int[array.size()];
					    positions = new float[array.size()];
						fillGradientStops(colors, positions, invert, 
								((DoubleProperty)shape.getProperty(2213)).getValue(),
								((DoubleProperty)shape.getProperty(2214)).getValue(),
								array);
						// Both gradients share the stops and mirror around the center. For a ramp
						// that darkens, DARKEN keeps the darker of the two axis colours at each
						// pixel; for one that lightens, LIGHTEN keeps the lighter.
						blendMode = ColorUtil.getBrightness(colors[0]) > ColorUtil.getBrightness(colors[colors.length -1]) ? PorterDuff.Mode.DARKEN : PorterDuff.Mode.LIGHTEN;
						gradient1 = new LinearGradient(x1, y1, x1, y1+ radiusY, 
			                    colors, positions, Shader.TileMode.MIRROR);
						gradient2 = new LinearGradient(x1, y1, x1 +radiusX, y1,
							                    colors, positions, Shader.TileMode.MIRROR);					
						
						return new ComposeShader(gradient1, gradient2, blendMode);											
					}
					// The fallback chooses its blend mode the same way, from the chosen start and
					// end colours.
					color = VectorRenderer.shapeFillColor(shape);
					color2opacity = getShapeOpacityColor(shape);			
					if (invert) {
						startColor = color2opacity;
						endColor = color;				
					} else {
						startColor = color;
						endColor = color2opacity;
					} 
					blendMode = ColorUtil.getBrightness(startColor) > ColorUtil.getBrightness(endColor) ? PorterDuff.Mode.DARKEN : PorterDuff.Mode.LIGHTEN;
					return new ComposeShader(
							new LinearGradient(x1, y1, x1, y1+ radiusY, 
		                    startColor, endColor, Shader.TileMode.MIRROR),
		                    new LinearGradient(x1, y1, x1 +radiusX, y1,
		                    startColor, endColor, Shader.TileMode.MIRROR), 
		                    blendMode);
		}
		return null;
	}

	/**
	 * Fill-properties variant of the same construction, with defaults where the shape variant
	 * needs stored values: angle 0, focus 100, and opacity bounds from FillProperties.DEFAULT.
	 * Because focus defaults to 100, a fill without property 2206 gets inverted colours along the
	 * bottom-to-top axis.
	 */
	protected static Shader createFillShader(FillProperties prop, RectF boundsRectF, int effectiveReference) {
		VMLColorProperty color, color2;
		int colorInt, color2opacity, startColor, endColor;
		double angle = 0;
		IntProperty effect;
		int focus;
		float x1, y1, x2, y2;
	    int[] colors;
	    float[] positions;
	    ArrayProperty<GradientColorElement> array;
		boolean invert;
		float centerX, centerY, radiusX, radiusY;
	    IntProperty ip;
	    PorterDuff.Mode blendMode;
	    Shader gradient1, gradient2;

		switch (effectiveReference) {
			case 2 : 
			case 5 :
				// The first colour is property 2225 when present, else 2203; both it and property
				// 2204 are required.
				color = (VMLColorProperty)prop.getProperty(2225);
				if (color == null)
					color = (VMLColorProperty)prop.getProperty(2203);
				color2 = (VMLColorProperty)prop.getProperty(2204);
				if (color == null || color2 == null)
					return null;
				
				DoubleProperty angleProp = (DoubleProperty)prop.getProperty(2201);
				if (angleProp != null)
					angle = angleProp.getValue();
				
				focus = 100;
				effect = (IntProperty)prop.getProperty(2206);
				if (effect != null)
					focus = effect.getValue();
	
				if (angle < 0)
					focus = -focus;
				if (angle < 0)
					angle = 360 - ((-angle) % 360);
				if (angle >= 360)
					angle = angle % 360;
				x1 = boundsRectF.left;
				y1 = boundsRectF.top;
				x2 = boundsRectF.right;
				y2 = boundsRectF.bottom;
				if (angle == 0 || angle == 180) {
					x2 = boundsRectF.left;
					if (angle == 0) {
						y1 = boundsRectF.bottom;
						y2 = boundsRectF.top;
					}
				} else if (angle == 90 || angle == 270) {
					y2 = boundsRectF.top;
					if (angle == 270) {
						x1 = boundsRectF.right;
						x2 = boundsRectF.left;
					}
				} else if (angle == 45 || angle == 225) {
					x1 = boundsRectF.left;
					y1 = boundsRectF.top;
					PointF result = mirrorPoint(x1, y1, boundsRectF.right, boundsRectF.top, boundsRectF.left, boundsRectF.bottom);
					x2 = result.x;
					y2 = result.y;
					if (angle == 225) {
						float t = x1;
						x1 = x2;
						x2 = t;
						t = y1;
						y1 = y2;
						y2 = t;
					}
				} else if (angle == 135 || angle == 315) {
					x1 = boundsRectF.left;
					y1 = boundsRectF.bottom;
					PointF result = mirrorPoint(x1, y1, boundsRectF.left, boundsRectF.top, boundsRectF.right, boundsRectF.bottom);
					x2 = result.x;
					y2 = result.y;
					if (angle == 315) {
						float t = x1;
						x1 = x2;
						x2 = t;
						t = y1;
						y1 = y2;
						y2 = t;
					}
				} else {
					x1 = boundsRectF.left;
					y1 = boundsRectF.top;
					x2 = boundsRectF.left;
					y2 = boundsRectF.bottom;
					if (angle >= 180) {
						float t = x1;
						x1 = x2;
						x2 = t;
						t = y1;
						y1 = y2;
						y2 = t;
					}
				}
				invert = false;
				if (focus == 100 || focus < 0) {
					invert = true;
					if (focus < 0)
						focus = -focus;
				}
				if (focus != 0 && Math.abs(focus) != 100) {
					y2 = (y2 - y1) * focus / 100 + y1;
					x2 = (x2 - x1) * focus / 100 + x1;
				}
				array = (ArrayProperty<GradientColorElement>)prop.getProperty(2205);
				if (array != null) {
				    colors = new int[array.size()];
				    positions = new float[array.size()];
				    DoubleProperty fp = (DoubleProperty)prop.getProperty(2213);
				    if (fp == null)
				    	fp = (DoubleProperty)FillProperties.DEFAULT.getProperty(2213);
				    DoubleProperty fs = (DoubleProperty)prop.getProperty(2214);
				    if (fs == null)
				    	fs = (DoubleProperty)FillProperties.DEFAULT.getProperty(2214);
					fillGradientStops(colors, positions, invert, fp.getValue() ,fs.getValue() ,array);
					return new LinearGradient(x1, y1, x2, y2, colors, positions, Shader.TileMode.MIRROR);					
				}
				colorInt = VectorRenderer.colorFillOf(prop);
				color2opacity = getFillOpacityColor(prop);
				
				if (invert) {
					startColor = color2opacity;
					endColor = colorInt;
				} else {
					startColor = colorInt;
					endColor = color2opacity;
				}
				return new LinearGradient(x1, y1, x2, y2, startColor, endColor, Shader.TileMode.MIRROR);
			case 4 :
			case 3 :
				color = (VMLColorProperty) prop.getProperty(2225);
				if (color == null)
					color = (VMLColorProperty) prop.getProperty(2203);
				color2 = (VMLColorProperty) prop.getProperty(2204);
				if (color == null || color2 == null)
					return null;
				ip = (IntProperty) prop.getProperty(2206);
				// Unlike the focus, center fractions 2207 and 2208 have no default and must be
				// stored.
				centerX = (float)((DoubleProperty) prop.getProperty(2207)).getValue();
				centerY = (float)((DoubleProperty) prop.getProperty(2208)).getValue();
				x1 = boundsRectF.left + centerX * boundsRectF.width();
				y1 = boundsRectF.top + centerY * boundsRectF.height();
				radiusX = Math.max(x1 - boundsRectF.left, boundsRectF.right - x1);
				radiusY = Math.max(y1 - boundsRectF.top, boundsRectF.bottom - y1);
					invert = false;
					// A missing focus property leaves this gradient uninverted.
					if (ip != null && Math.abs(ip.getValue()) != 100) {
						invert = true;
					}
					array = (ArrayProperty<GradientColorElement>)prop.getProperty(2205);
					if (array != null) {
					    colors = new int[array.size()];
					    positions = new float[array.size()];
					    fillGradientStops(colors, positions, invert, 
								 ((DoubleProperty)(prop.getProperty(2213) != null ? prop.getProperty(2213) : FillProperties.DEFAULT.getProperty(2213))).getValue(), 
								 ((DoubleProperty)(prop.getProperty(2214) != null ? prop.getProperty(2214) : FillProperties.DEFAULT.getProperty(2214))).getValue(),
								 array);
						blendMode = ColorUtil.getBrightness(colors[0]) > ColorUtil.getBrightness(colors[colors.length -1]) ? 
								PorterDuff.Mode.DARKEN : PorterDuff.Mode.LIGHTEN;
						gradient1 = new LinearGradient(x1, y1, x1, y1+ radiusY, 
			                    colors, positions, Shader.TileMode.MIRROR);
						gradient2 = new LinearGradient(x1, y1, x1 +radiusX, y1,
							                    colors, positions, Shader.TileMode.MIRROR);					
						
						return new ComposeShader(gradient1, gradient2, blendMode);											
					}
					colorInt = VectorRenderer.colorFillOf(prop);
					color2opacity = getFillOpacityColor(prop);			
					if (invert) {
						startColor = color2opacity;
						endColor = colorInt;				
					} else {
						startColor = colorInt;
						endColor = color2opacity;
					} 
					blendMode = ColorUtil.getBrightness(startColor) > ColorUtil.getBrightness(endColor) ? PorterDuff.Mode.DARKEN : PorterDuff.Mode.LIGHTEN;
					return new ComposeShader(
							new LinearGradient(x1, y1, x1, y1+ radiusY, 
		                    startColor, endColor, Shader.TileMode.MIRROR),
		                    new LinearGradient(x1, y1, x1 +radiusX, y1,
		                    startColor, endColor, Shader.TileMode.MIRROR), 
		                    blendMode);
		}
		return null;
	}

	/**
	 * Converts stored stops into Android colour and position arrays, which must hold at least
	 * gradientArray.size() entries. Each stop's alpha is interpolated from factor at position 0 to
	 * origin at position 1.
	 */
	public static void fillGradientStops(int[] colors, float[] positions, boolean invert, 
			double origin, double factor, ArrayProperty<GradientColorElement> gradientArray) {
		int n = gradientArray.size();
		for (int i0 = 0; i0 < n; ++i0) {
			GradientColorElement e = gradientArray.getElement(i0);
			float pos = e.getPercentage();
			int color = e.getColor();
			// Example: origin 1, factor 0.5, position 0.25 gives 0.625, clamped to [0, 1], then
			// alpha byte 159 (0x9F).
			double opacity = (origin - factor) * pos + factor;
			if (opacity > 1)
				opacity = 1;
			if (opacity < 0)
				opacity = 0;
			int opacityInt = (int)(opacity * 255);
			// The alpha byte is ORed onto the stored colour, so the result carries exactly the
			// computed alpha only when the colour's top byte is zero.
			opacityInt = (opacityInt << 24) | color;
			// Inversion writes stops back to front and mirrors their positions, so ascending input
			// stays ascending: positions 0, 0.4, 1 become 0, 0.6, 1 with the colours reversed.
			if (invert) {
				colors[n-i0-1] = opacityInt;
				positions[n-i0-1] = 1-pos;
			} else {
				colors[i0] = opacityInt;
				positions[i0] = pos;
			}
		}
	}
	
	// Reflects the point (x, y) across the line through (l1x, l1y) and (l2x, l2y)
	static PointF mirrorPoint(float x, float y, float l1x, float l1y, float l2x, float l2y) {
		PointF result;
		// A vertical line reflects x only: across x = 10, (4, 7) becomes (16, 7).
		if (l1x == l2x) {
			result = new PointF(2 * l1x - x, y);
		} else {
			// The line is written as a*x + b*y + c = 0, and t becomes the y coordinate of the foot
			// of the perpendicular from (x, y).
			float a = l1y - l2y;
			float b = l2x - l1x;
			float c = l1x * l2y - l2x * l1y;
			float t = -((b * x - a * y) * a + b * c);
			t /= a * a + b * b;
			// The foot's x comes from the line equation divided by a, so this branch needs a
			// non-horizontal line. Doubling the foot and subtracting the point gives the image:
			// (0, 0) across the line through (100, 0) and (0, 50) has foot (20, 40) and image (40,
			// 80).
			result = new PointF(-(b *t + c) / a * 2 - x, t * 2 - y);
		}
		return result;
	}
	
	/**
	 * Second gradient colour for a shape as ARGB, with alpha taken from property 2214. Property
	 * 2204 must be present, which both shader paths check before calling.
	 */
	public static int getShapeOpacityColor(Shape shape) {
	    
		VMLColorProperty color2 = (VMLColorProperty)shape.getProperty(2204);
		int color2opacity;
		
		// With a modifier and base colour type 1, the colour comes from the shape's fill colour
		// with its HSV value scaled (the array named hsl holds HSV). Type 0 multiplies by
		// amount/255 and type 1 by 1 + amount/255, so amount 128 gives about 0.50 or 1.50; other
		// modifier types leave it unchanged.
		if (color2.hasModifier() && color2.getBaseColorType() == 1) {
			int colorInt = VectorRenderer.shapeFillColor(shape) & 0x00FFFFFF;
            float[] hsl = new float[3];
            Color.colorToHSV(colorInt, hsl);
            if (color2.getModifierType() == 0)
                hsl[2] *= color2.getModifierAmount() / 255f;
            if (color2.getModifierType() == 1)
                hsl[2] *= (color2.getModifierAmount() / 255f) + 1;
            // HSVToColor returns an opaque colour, so its alpha is masked off before the opacity
            // byte is added.
            int colorHSLValue = 0x00FFFFFF & Color.HSVToColor(hsl);
			// The (char) cast truncates, so opacity 1 gives alpha 255 and 0.5 gives 127.
			color2opacity = (((char)((((DoubleProperty)shape.getProperty(2214)).getValue()) * 255)) << 24) | colorHSLValue;
        } else {
        	// Otherwise the second colour's stored RGB is kept, with the opacity byte ORed on top.
        	double opacity = ((DoubleProperty)shape.getProperty(2214)).getValue();
        	color2opacity = color2.getRgb();
        	color2opacity = color2opacity | (((char)(opacity * 255)) << 24);
        }
		return color2opacity;
	}

	/**
	 * Fill-properties counterpart of getShapeOpacityColor. The base colour comes from
	 * VectorRenderer.colorFillOf, and a missing property 2214 falls back to
	 * FillProperties.DEFAULT.
	 */
	public static int getFillOpacityColor(FillProperties prop) {
		VMLColorProperty color2 = (VMLColorProperty)prop.getProperty(2204);
		int color2opacity;
		
		if (color2.hasModifier() && color2.getBaseColorType() == 1) {
			int colorInt = VectorRenderer.colorFillOf(prop) & 0x00FFFFFF;
            float[] hsl = new float[3];
            Color.colorToHSV(colorInt, hsl);
            if (color2.getModifierType() == 0)
                hsl[2] *= color2.getModifierAmount() / 255f;
            if (color2.getModifierType() == 1)
                hsl[2] *= (color2.getModifierAmount() / 255f) + 1;
            int colorHSLValue = 0x00FFFFFF & Color.HSVToColor(hsl);
			color2opacity = (((char)(((DoubleProperty) (prop.getProperty(2214) != null ? prop.getProperty(2214) : FillProperties.DEFAULT.getProperty(2214))).getValue() * 255)) << 24) | colorHSLValue;
        } else {
        	DoubleProperty opacityDP = (DoubleProperty)prop.getProperty(2214);
        	if (opacityDP == null)
        		opacityDP = (DoubleProperty)FillProperties.DEFAULT.getProperty(2214); 
        	double opacity = opacityDP.getValue();
        	color2opacity = color2.getRgb();
        	color2opacity = color2opacity | (((char)(opacity * 255)) << 24);
        }
		return color2opacity;
	}
}
