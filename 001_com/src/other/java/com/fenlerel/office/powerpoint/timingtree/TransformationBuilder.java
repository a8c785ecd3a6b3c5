/*
 * Chooses a TimingAnimation subclass from the behavior type of the container and gives it a curve
 * interpolator. The interpolator is built from the time filter property of the time node. An
 * unknown type is logged and yields null without any interpolator.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.util.Log;

import java.util.List;

import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dj;

import com.fenlerel.office.powerpoint.SlideResourceProvider;

public class TransformationBuilder {

	public static TimingAnimation createNode(long startTime,
	                                         AbstractBehaviorContainer<?> behaviorContainer,
	                                         w targetShape, List<cy> modifiers, db timeNode,
	                                         db parentNode, SlideResourceProvider srp) {
		TimingAnimation animationElement = null;

		// First we need to create the animation element.
		switch (behaviorContainer.bqs()) {
			case ROTATION:
				animationElement = new RotationTransform(startTime,
					behaviorContainer,
					targetShape,
					modifiers, srp);
				break;
			case SCALE:
				animationElement = new ScaleTransform(startTime,
					behaviorContainer,
					targetShape,
					modifiers, srp);
				break;
			case MOTION:
				animationElement = new MotionTransform(startTime,
					behaviorContainer,
					targetShape,
					modifiers, srp);
				break;
			case COLOR:
				animationElement = new ColorTransform(startTime,
					behaviorContainer,
					targetShape,
					modifiers, srp);
				break;
			case SET:
				animationElement = new SetTransform(startTime,
					behaviorContainer, targetShape,
					startTime, srp);
				break;
			case ANIMATE:
				animationElement = new ExpressionAnimation(
					startTime,
					behaviorContainer,
					targetShape, srp);
				break;
			case EFFECT:
				animationElement = new EffectTransform(
					startTime,
					behaviorContainer,
					targetShape, srp);
				break;
			case COMMAND:
				animationElement = new CommandTransform(
					startTime,
					behaviorContainer,
					targetShape, srp);
				break;
			default:
				Log.e("TransformationBuilder", "Unkown behavior type: " + behaviorContainer.bqs());
				return null;
		}

		// then we need to create the interpolator - we need this for every method.
		CurveInterpolator tInterpolator = createFilter(timeNode);
		// Set even when createFilter returns null because the time node has no filter.
		animationElement.setTimingFunction(tInterpolator);
		return animationElement;
	}

	/**
	 * Creates a curve interpolator from the time filter property of the time node,
	 * or returns null when the node has none.
	 */
	private static CurveInterpolator createFilter(db timeNode) {
		// first thing is the filter for the animation...
		dj interpolatorVariant = timeNode.
			btg().
			a(TimePropertyList.TimePropertyID4TimeNode.TL_TPID_TimeFilter);

		// it might be null...
		CurveInterpolator tInterpolator = null;
		if (interpolatorVariant != null) {
			// The variant's value is cast to String; any other value type throws
			// ClassCastException.
			String gFormula = (String) interpolatorVariant.getValue();
			tInterpolator = new CurveInterpolator(gFormula);
		}
		return tInterpolator;
	}
}
