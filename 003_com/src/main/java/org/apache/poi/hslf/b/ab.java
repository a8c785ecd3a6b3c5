/*
 * Paints a shape onto a ShapeRenderer in a fixed order. It builds the path for the bounds,
 * optionally scales the canvas, and bakes any flips and rotation into the path. It then draws the
 * offset effect described by the shape's ad format, and last it fills and strokes the shape
 * itself. The effect pass reuses paintSolidFill or paintStroke with the format passed in, and
 * those helpers switch to the format's colour whenever the ad argument is non-null. The canvas
 * transform set up for the effect is restored before the main fill and stroke; so is a blur mask
 * filter, if one was set.
 */
package org.apache.poi.hslf.b;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.fenlerel.drawing.ShapeRenderer;
import com.fenlerel.util.ColorUtils;

import org.apache.poi.util.POILogFactory;
import org.apache.poi.util.POILogger;

public class ab {
	protected static POILogger log = POILogFactory.getLogger(ab.class);

	public static void a(ah shape, ShapeRenderer renderer) {
		// Paints within the shape's own TK() rectangle.
		paintShapeInBounds(shape, renderer, shape.TK());
	}

	public static void paintShapeInBounds(ah shape, ShapeRenderer renderer, RectF boundsRect) {
        final t pathPair = shape.a(boundsRect, renderer);

        final ad shapeFormat = shape.aJz();

        final float shapeAngle = shape.getRotation();

		// When aJD() holds, the canvas is scaled by aJC()'s two factors around the bounds centre.
		// This method never undoes that scale, so it also affects later drawing on the same
		// canvas.
		if (shape.aJD()) {

			renderer.canvas.scale(shape.aJC().aIH(),
					shape.aJC().aII(),
					boundsRect.centerX(),
					boundsRect.centerY());
		}

        // Flips and rotation are applied to the path through a matrix, not to the canvas, and both
        // pivot on the bounds centre. When aRy() of SE() is 1, the path is flipped and then
        // rotated; otherwise it is rotated and then flipped.
        if (shape.aKq() || shape.aKp() || shapeAngle != 0) { // flip horizontal/vertical
            float centx = boundsRect.left + boundsRect.width() / 2;
            float centy = boundsRect.top + boundsRect.height() / 2;

            Matrix m = new Matrix();

            boolean mirrorOut = (shape.Vy().SE().aRy() == 1);

            if (mirrorOut) {
                m.setScale(shape.aKp() ? -1 : 1, shape.aKq() ? -1 : 1, centx, centy);

                if (shapeAngle != 0) {
                    m.postRotate(shapeAngle, centx, centy);
                }
            } else {
                if (shapeAngle != 0) {
                    m.setRotate(shapeAngle, centx, centy);
                }

                m.postScale(shape.aKp() ? -1 : 1, shape.aKq() ? -1 : 1, centx,
                        centy);
            }

            pathPair.ehR.transform(m);

            // ehS is transformed separately only when it is a different object, so a single shared
            // path is not transformed twice.
            if (pathPair.ehR != pathPair.ehS) {
                pathPair.ehS.transform(m);
            }
        }

		applyEffects(shape, renderer, boundsRect, pathPair, shapeFormat);

		paintFill(shape, pathPair, renderer, null);
		paintStroke(shape, pathPair, renderer, null);
	}

	public static void applyEffects(ah abstractShape,	ShapeRenderer renderer, RectF boundsRect, t pathPair, ad shapeFormat) {
		if (shapeFormat.hasOffset()) {
			// This save pairs with the restore at the end of the block. The translation, scale and
			// skew below therefore apply only to the effect drawing.
			renderer.canvas.save(1);
			renderer.translate(shapeFormat.getOffsetX(), shapeFormat.getOffsetY());

			float cx = boundsRect.left;
			float cy = boundsRect.top;
			// The pivot starts at the top-left corner. Alignment 0 picks the centre, 1 the left or
			// top edge and 3 the right or bottom edge; any other value keeps the corner.
			switch (shapeFormat.getHorizontalAlignment()) {
				case 0:
					cx = boundsRect.centerX();
					break;
				case 1:
					cx = boundsRect.left;
					break;
                case 3:
                    cx = boundsRect.right;
                    break;
			}

			switch (shapeFormat.getVerticalAlignment()) {
				case 0:
					cy = boundsRect.centerY();
					break;
				case 1:
					cy = boundsRect.top;
					break;
                case 3:
                    cy = boundsRect.bottom;
                    break;
			}

			renderer.canvas.scale(shapeFormat.getScaleX(), shapeFormat.getScaleY(), cx, cy);

			if (shapeFormat.getSkewX() != 0 || shapeFormat.getSkewY() != 0) {
				final Matrix m = renderer.canvas.getMatrix();
				m.preSkew(shapeFormat.getSkewX(), shapeFormat.getSkewY(),
						cx, cy);
				renderer.canvas.setMatrix(m);
			}

			if (shapeFormat.getBlurRadius() != 0) {
				renderer.paint.setMaskFilter(new BlurMaskFilter(shapeFormat.getBlurRadius(), BlurMaskFilter.Blur.NORMAL));
			}

			// If property 443 reads true, or the shape is a u, the effect is filled in the format
			// colour unless isSkipTransform is set. In every other case it goes to paintStroke,
			// which strokes it in the format colour only when aKt() holds.
			boolean useStrocke = abstractShape.c((short) 443, false);

			if (!useStrocke) {
				useStrocke |= (abstractShape instanceof u);
			}

			if (useStrocke && !shapeFormat.isSkipTransform()) {
				paintSolidFill(abstractShape, pathPair, renderer, shapeFormat);
			} else {
				paintStroke(abstractShape, pathPair, renderer, shapeFormat);
			}

			// The blur filter sits on the renderer's shared paint, so it is removed here before
			// the main fill and stroke use that paint.
			if (shapeFormat.getBlurRadius() != 0) {
				renderer.paint.setMaskFilter(null);
			}

			// reset translation matrix
            renderer.canvas.restore();
		}
	}

	public static void paintFill(ah abstractShape, t pathPair,	ShapeRenderer renderer, ad shapeFormat) {
		final int shapeType = abstractShape.aJl();

		// Types 24 to 31 and 136 to 175 are never filled. Every other type is filled only when
		// aJA() holds.
		if (((shapeType < 24) || (shapeType > 31)) && ((shapeType < 136) || (shapeType > 175)) ) {
			if (abstractShape.aJA()) {
					// With a format, the fill uses the format colour. Without one, the shape's own
					// fill from aJx() is applied and the path is filled along with its flips and
					// rotation.
					if (null != shapeFormat) {
							paintSolidFill(abstractShape, pathPair, renderer, shapeFormat);
					} else {
							renderer.applyFill(abstractShape.aJx());
							renderer.fillPath(pathPair, abstractShape.aKp(), abstractShape.aKq(), abstractShape.getRotation());
					}
			}
		}
	}

	public static void paintSolidFill(ah abstractShape,
			t pathPair, ShapeRenderer renderer, ad shapeFormat) {
		// Color.WHITE is passed to toArgb as the fallback colour.
		final int fillColor = ColorUtils.toArgb(shapeFormat.getFillColor(), Color.WHITE);

		renderer.fillPathWithColor(pathPair, abstractShape.aKp(), abstractShape.aKq(), abstractShape.getRotation(), fillColor);
	}

	public static void paintStroke(ah shape, t pathPair, ShapeRenderer renderer, ad shapeFormat) {
		// Nothing is drawn when aKt() is false.
		if (shape.aKt()) {
			int fillColor = ColorUtils.toArgb(shape.aKm(), Color.BLACK);

			final int oldColor = renderer.getStrokeColor();

			float w = (float) shape.aKk();
            // A zero width is replaced by 0.75, so the dash lengths below are scaled from a
            // non-zero width.
            if (w == 0) {
                w = 0.75f;
            }

            int dashing = shape.aKn();
            float[] dash_array;

            // Dash lengths are multiples of the stroke width; for example, width 2 with style 7
            // gives 16 on and 6 off. Style 0 is solid, and unknown styles are logged and use equal
            // on and off lengths.
            switch (dashing) {
                case 0:
                    dash_array = null;
                    break;

                case 1:
                    dash_array = new float[] { w, w };
                    break;

                case 2:
                    dash_array = new float[] { w, w };
                    break;

                case 3:
                    dash_array = new float[] { 4 * w, 3 * w, w, 3 * w };
                    break;

                case 4:
                    dash_array = new float[] { 4 * w, 3 * w, w, 3 * w, w, 3 * w };
                    break;

                case 5:
                    dash_array = new float[] { w, w };
                    break;

                case 6:
                    dash_array = new float[] { 4 * w, 3 * w };
                    break;

                case 7:
                    dash_array = new float[] { 8 * w, 3 * w };
                    break;

                case 8:
                    dash_array = new float[] { 4 * w, 3 * w, w, 3 * w };
                    break;

                case 9:
                    dash_array = new float[] { 8 * w, 3 * w, w, 3 * w };
                    break;

                case 10:
                    dash_array = new float[] { 8 * w, 3 * w, w, 3 * w, w, 3 * w };
                    break;

                default:
                    log.log(5, "unsupported dashing: " + dashing);
                    dash_array = new float[] { w, w };
                    break;
            }

            // The previous width and colour are saved and put back after stroking. The dash
            // pattern, however, is cleared to null rather than restored.
            float oldSW = renderer.getStrokeWidth();
            renderer.setStrokeWidth(w);
            renderer.setDashPattern(dash_array);

			// With a format, the stroke is drawn in the format colour. Afterwards the colour and
			// width are restored and the dash pattern is cleared to solid.
			if (null != shapeFormat) {
				renderer.setStrokeColor(ColorUtils.toArgb(shapeFormat.getFillColor(), Color.WHITE));
				renderer.strokePath(pathPair);
				renderer.setStrokeColor(oldColor);
				renderer.setStrokeWidth(oldSW);
				renderer.setDashPattern((float[]) null);
			} else {
				renderer.setStrokeColor(fillColor);
				renderer.strokePath(pathPair);
				renderer.setStrokeColor(oldColor);

                renderer.setStrokeWidth(oldSW);

                renderer.setDashPattern((float[]) null);
			}
		}
	}
}
