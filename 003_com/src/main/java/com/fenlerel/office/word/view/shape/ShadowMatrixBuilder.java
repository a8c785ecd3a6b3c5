/*
 * Builds the extra transform that places a shape's drop shadow relative to the shape, or returns
 * null when boolean property 2412 is false. It measures the shape's on-screen size through the
 * given matrix and reads the shape's scale, skew, offset and origin properties. It then composes
 * them into a new Matrix with pre-operations, so a point is skewed first, then scaled, then
 * shifted by the origin correction and last by the shadow offset.
 */
package com.fenlerel.office.word.view.shape;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.fenlerel.office.util.UnitConverter;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.DoubleProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.ShadowOffsetProperty;
import com.fenlerel.office.word.documentModel.properties.graphics.ShapeStyleProperties;

public class ShadowMatrixBuilder
{
	static Matrix createShadowMatrix(Shape shape, Matrix matrix, ShapeRenderer.ShapeState shapeState)
	{
		Matrix result;
		if (!((BooleanProperty)shape.getProperty(2412)).getValue())
		{
			result = null;
		}
		else
		{
			Matrix shadowMatrix = new Matrix();
			int coordWidth = ((IntProperty)shape.getProperty(ShapeStyleProperties.coordWidth)).getValue();
			int coordHeight = ((IntProperty)shape.getProperty(ShapeStyleProperties.coordHeight)).getValue();
			float aspect = (float)coordWidth / coordHeight;
			float[] xExtent = new float[] { coordWidth, 0.0F, 0.0F, 0.0F };
			float[] yExtent = new float[] { 0.0F, coordHeight, 0.0F, 0.0F };
			// Subtracting the mapped origin (indices 2 and 3) from the mapped extent cancels the
			// matrix translation, so scaledWidth and scaledHeight are the coordinate extents in
			// output units.
			matrix.mapPoints(xExtent);
			matrix.mapPoints(yExtent);
			float scaledWidth = xExtent[0] - xExtent[2];
			float scaledHeight = yExtent[1] - yExtent[3];
			RectF rectF = new RectF(shapeState.position.getX(), shapeState.position.getY(), shapeState.position.getX() + shapeState.size.getWidth(), shapeState.position.getY() + shapeState.size.getHeight());
			matrix.mapRect(rectF);

			double px = ((DoubleProperty)shape.getProperty(2405)).getValue();
			double py = ((DoubleProperty)shape.getProperty(2406)).getValue();
			float sx = (float)((DoubleProperty)shape.getProperty(2403)).getValue();
			float sy = (float)((DoubleProperty)shape.getProperty(2404)).getValue();
			double sxy = ((DoubleProperty)shape.getProperty(2408)).getValue();
			// When sy is 0 or -1 and property 2408 is non-zero, sy becomes 0.5 or -0.5 and px is
			// scaled by the fixed factor; the first branch turns 0 into 0.5, so the second cannot
			// fire after it.
			if (sy == 0.0F && sxy != 0.0)
			{
				sy = 0.5f;
				px *= 0.6123867034912109;
			}
			if (sy == -1.0F && sxy != 0.0)
			{
				sy = -0.5f;
				px *= 0.6123867034912109;
			}
			// A zero scale would collapse the shadow and make the px / sx and py / sy divisions
			// below divide by zero, so zero falls back to 1.
			if (sx == 0.0F) sx = 1.0F;
			if (sy == 0.0F) sy = 1.0F;

			ShadowOffsetProperty shadowOffsetProperty = (ShadowOffsetProperty)shape.getProperty(2410);
			float offsetX;
			float offsetY;
			// A twips offset, when present, wins over the percentage; non-embedded shapes convert
			// it with UnitConverter.fromTwips before mapping.
			if (shadowOffsetProperty.getOffsetXTwips() != null)
			{
				float twips = shadowOffsetProperty.getOffsetXTwips().intValue();
				float[] offsetPoints = new float[] { !shape.isEmbedded() ? UnitConverter.fromTwips((int)twips) : twips, 0.0F, 0.0F, 0.0F };
				matrix.mapPoints(offsetPoints);
				offsetX = offsetPoints[0] - offsetPoints[2];
			}
			else
			{
				offsetX = (float)(scaledWidth * shadowOffsetProperty.getOffsetXPerc());
			}

			if (shadowOffsetProperty.getOffsetYTwips() != null)
			{
				float twips = shadowOffsetProperty.getOffsetYTwips().intValue();
				float[] offsetPoints = new float[] { 0.0F, !shape.isEmbedded() ? UnitConverter.fromTwips((int)twips) : twips, 0.0F, 0.0F };
				matrix.mapPoints(offsetPoints);
				offsetY = offsetPoints[1] - offsetPoints[3];
			}
			else
			{
				offsetY = (float)(scaledHeight * shadowOffsetProperty.getOffsetYPerc());
			}

			// Offsets are rescaled from coordinate extents to the mapped rectangle: offsetX 10,
			// scaledWidth 200 and a rectF width of 300 give a shift of 10 / 200 * 300 = 15.
			shadowMatrix.preTranslate(offsetX / scaledWidth * rectF.width(), offsetY / scaledHeight * rectF.height());
			float originX = (float)((DoubleProperty)shape.getProperty(2414)).getValue();
			float originY = (float)((DoubleProperty)shape.getProperty(2415)).getValue();
			// Width 100, originX 0.5 and sx 0.8 give translateX = 100 * 0.5 * 0.2 = 10.
			float translateX = rectF.width() * originX * (1.0F - sx);
			float translateY = rectF.height() * originY * (1.0F - sy);
			if (px != 0.0)
			{
				translateX += originY * rectF.width() * sx * -(float)px / sx * 1.0F / aspect;
			}
			if (py != 0.0)
			{
				translateY += aspect * (originX * rectF.height() * sy * -(float)py / sy);
			}

			shadowMatrix.preTranslate(translateX, translateY);
			// Both the scale and the skew pivot on the center of the mapped rectangle.
			shadowMatrix.preScale(sx, sy, rectF.left + rectF.width() / 2.0F, rectF.top + rectF.height() / 2.0F);
			shadowMatrix.preSkew((float)px / sx, (float)py / sy, rectF.left + rectF.width() / 2.0F, rectF.top + rectF.height() / 2.0F);

			result = shadowMatrix;
		}

		return result;
	}
}
