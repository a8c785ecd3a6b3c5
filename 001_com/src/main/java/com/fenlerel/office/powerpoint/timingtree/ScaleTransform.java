/*
 * Computes the scale factors of a shape animation for the current progress. It stores them as the
 * ScaleX and ScaleY timing properties and, for shapes of type at, also on the letter range of the
 * animation. prepare records the shape bounds and a background percentage before delegating to the
 * base class. apply does nothing more while those bounds are null, and onResize runs apply again
 * after the base resize.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.RectF;

import com.fenlerel.util.Pair2;

import java.util.List;

import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.de;

import com.fenlerel.office.powerpoint.SlideResourceProvider;

public class ScaleTransform extends ShapeAnimation<de> {

	private float scaleX;
	private float scaleY;
	RectF        shapeBounds = null;
	int            bgPercent;

	public ScaleTransform(long startTime,
	                      AbstractBehaviorContainer<?> bHVRContainer,
	                      w targetShape,
	                      List<cy> modifier,
	                      SlideResourceProvider srp) {
		super(startTime, bHVRContainer, targetShape, modifier, srp);
	}

	@Override
	public void prepare() {
		shapeBounds = _shape.asn();
		if (_shape instanceof at) {
			bgPercent = ((at) _shape).JY();
			// A value of -1 from JY is replaced by 100.
			if (bgPercent == -1) {
				bgPercent = 100;
			}
		}
		super.prepare();
	}

	private void computeScale() {

		de behaviorAtom = behaviorContainer.bqq();
		float progress = currentProgress();

		// When btS is false, buA gives target percentages and the factor moves linearly from 1 at
		// progress 0 to percentage/100 at progress 1; for example, buA (150, 50) at progress 0.5
		// gives scaleX 0.5 + 0.75 = 1.25 and scaleY 0.5 + 0.25 = 0.75.
		if (!behaviorAtom.btS()) {
			// The animation changes the values of properties with increments
			Pair2<Float, Float> scale = behaviorAtom.buA();
			float increaseX = scale.first / 100.0f;
			float increaseY = scale.second / 100.0f;

			scaleX = (1 - progress) + (progress * increaseX);
			scaleY = (1 - progress) + (progress * increaseY);
			return;
		}

		Pair2<Float, Float> animScale = null;
		// Without a from value (btR false) the start is 100 percent on both axes.
		if (behaviorAtom.btR()) {
			animScale = behaviorAtom.buB();
		} else {
			animScale = new Pair2<Float, Float>(100.0f, 100.0f);
		}

		Pair2<Float, Float> animScaleTo = behaviorAtom.buC();

		// Interpolation runs in percent and is divided by 100 afterwards; for example, from 100 to
		// 200 at progress 0.25 gives 125, then 1.25.
		scaleX = (progress * (animScaleTo.first - animScale.first)) + animScale.first;
		scaleY = (progress * (animScaleTo.second - animScale.second)) + animScale.second;

		scaleX = scaleX / 100.0f;
		scaleY = scaleY / 100.0f;
	}

	@Override
	public void apply() {
		super.apply();
		if (shapeBounds == null) {
			return;
		}

		computeScale();

		TimingProperties.setProperty("ScaleX", info, Float.valueOf(scaleX));
		TimingProperties.setProperty("ScaleY", info, Float.valueOf(scaleY));

		applyScaleToShape(scaleX);
	}

	@Override
	public void onResize(int newWidth, int newHeight) {
		super.onResize(newWidth, newHeight);
		apply();
	}

	private void applyScaleToShape(float scale) {
		if (_shape instanceof at) {
			at ts = ((at) _shape);
			// Key 1 carries the X factor and key 2 the Y factor for the letters from
			// info.startLetter to info.endLetter.
			ts.bpP().b(info.startLetter, info.endLetter, 1, Float.valueOf(scaleX));
			ts.bpP().b(info.startLetter, info.endLetter, 2, Float.valueOf(scaleY));
		}
	}
}
