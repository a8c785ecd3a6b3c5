/*
 * Drives one child animation node through time within a timing tree. When the effect node yields a
 * shape object, timing and value application go to an effect animation attached to a text shape.
 * Otherwise a plain duration is used, and reverse playback doubles it. tick moves the status from
 * WAITING to READY, and from STARTED to IN_PROGRESS, where it seeks the child and ends the effect
 * once the end time has passed. refresh applies the current values. start, prepareUpdate and
 * onFinished set up, finish and reset the child's state.
 */
package com.fenlerel.office.powerpoint.timingtree;

import com.fenlerel.office.powerpoint.AnimationContext;

import org.apache.poi.hslf.b.ao;
import org.apache.poi.hslf.b.ap;
import org.apache.poi.hslf.b.at;
import org.apache.poi.hslf.b.w;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.cu;
import org.apache.poi.hslf.record.cv;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.VariantAtom;
import org.apache.poi.hslf.record.TimeVisualElement;

import com.fenlerel.android.drawing.ScaledSpannableBuilder;

public class TimedEffectNode extends BaseAnimationNode {
	private long duration;
	private boolean hasReverse;
	private long startOffset;
	private VariantAtom effectIdProperty;
	private VariantAtom effectTypeProperty;
	private ao effectAnimation;
	private cu shape;
	private AnimationNode node;
	/**
	 * Milliseconds since the node entered IN_PROGRESS. tick sets it, and refresh, start and
	 * applyEffect read it.
	 */
	private long elapsed;

	public TimedEffectNode(cy effectNode, cy behaviorNode,
			AnimationNode node, w shapeToTrack, AnimationContext context) {
		super(effectNode, behaviorNode);

		shape = this.effectNode.aPv();
		// This must run before initAnimation, because computeEndTime doubles the offset when
		// hasReverse is set.
		checkReverse();

		// The same getDurationMillis() value becomes either the start offset or the plain duration.
		if (shape != null) {
			startOffset = this.behaviorNode.aPs().getDurationMillis();

			initAnimation(shapeToTrack, context);
		} else {
			duration = this.behaviorNode.aPs().getDurationMillis();
		}

		this.node = node;
	}

	/**
	 * An entry in either node's list whose getType() is 5 and whose aOW() is positive sets
	 * hasReverse. Nothing clears it again.
	 */
	private void checkReverse() {
		for (cv m : effectNode.aPz()) {
			if (m.getType() == 5
					&& m.aOW() > 0.0F) {
				hasReverse = true;
				break;
			}
		}

		for (cv m : behaviorNode.aPz()) {
			if (m.getType() == 5
					&& m.aOW() > 0.0F) {
				hasReverse = true;
				break;
			}
		}
	}

	/**
	 * True when the effect node's fill code is 0 and there is no reverse. Only then do refresh and
	 * handleExit apply final values.
	 */
	private boolean isStartFirst() {
		return effectNode.aPs().getFillCode() == 0 && !hasReverse;
	}

	private boolean isEffectIdSet() {
		if (effectIdProperty == null) {
			effectIdProperty = effectNode.getPropertyList().a(
					TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectID);
		}

		// True only for an effect id property with getType() == 1 and value 1. A null lookup is
		// retried on every call.
		return effectIdProperty != null && effectIdProperty.getType() == 1
				&& ((Integer) effectIdProperty.getValue()).intValue() == 1;
	}

	/**
	 * This is skipped for a SetBehaviorNode unless the effect id is set. An effect type value of 2
	 * makes the child repeat. A value of 1 without an effect animation makes it repeat only when
	 * the status is past READY and WAITING.
	 */
	private void applyEffect() {
		if (!(node instanceof com.fenlerel.office.powerpoint.timingtree.SetBehaviorNode) || isEffectIdSet()) {
			if (effectTypeProperty == null) {
				effectTypeProperty = effectNode.getPropertyList()
						.a(
								TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectType);
			}

			if (effectTypeProperty != null
					&& effectTypeProperty.getType() == 1) {
				Integer onOff = (Integer) effectTypeProperty.getValue();
				if (effectAnimation != null && onOff.intValue() == 1) {
					effectAnimation.a(node, shape, elapsed, delay,
							status);
				} else {
					node.setRepeat(onOff.intValue() != 1
							|| !(status == Status.READY || status == Status.WAITING));
				}
			}
		}
	}

	/**
	 * For effect type 2 with start-first timing, this turns reverse playback off on the child.
	 */
	private void handleExit() {
		if (effectTypeProperty == null) {
			effectTypeProperty = effectNode.getPropertyList()
					.a(
							TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectType);
		}
		if (effectTypeProperty != null
				&& effectTypeProperty.getType() == 1
				&& ((Integer) effectTypeProperty.getValue()).intValue() == 2) {
			if (isStartFirst()) {
				node.setReverse(false);
			}
		}
	}

	/**
	 * With a shape, the frame at the computed end time is applied as the final state. Without one,
	 * the child's state is cancelled.
	 */
	private void applyFinished() {
		if (shape != null) {
			long endTime = effectAnimation.a(shape, delay, startOffset,
					hasReverse);

			effectAnimation.a(node, shape, endTime, delay,
					startOffset, hasReverse, true, effectTypeProperty);
		} else {
			node.cancelState();
			handleExit();
		}
	}

	@Override
	public boolean hasChanged() {
		return status == Status.IN_PROGRESS;
	}

	@Override
	public void tick(
			long currentTime) {
		switch (status) {
		case WAITING:
			if (pendingEvents.isEmpty()) {
				status = Status.READY;
			}
			break;
		case STARTED:
			// With a shape, the change to IN_PROGRESS happens on the first tick. Without one, it
			// waits until more than delay ms have passed since startTime.
			if (shape != null || currentTime - startTime > delay) {
				startTime = currentTime;
				status = Status.IN_PROGRESS;
			}

			if (node != null) {
				node.seekTo(0);
			}

			break;
		case IN_PROGRESS:
			elapsed = currentTime - startTime;

			if (shape != null) {
				if (effectAnimation.a(shape, elapsed, delay,
						startOffset, hasReverse)) {
					end();
				} else {
					if (node != null && !node.hasEnded()) {
						node.seekTo(elapsed);

						if (!node.hasStarted()) {
							node.start();
						}
					}
				}
			} else {
				if (elapsed > getDuration()) {
					end();
				} else {
					if (node != null && !node.hasEnded()) {

						long finalElapsed = elapsed;

						// past the duration the effect plays backwards
						if (finalElapsed > duration) {
							// With duration 1000 and reverse, an elapsed time of 1300 seeks to
							// 700. Past 2000, getDuration ends the effect.
							finalElapsed = (duration - (finalElapsed - duration));
						}

						node.seekTo(finalElapsed);

						if (!node.hasStarted()) {
							node.start();
						}
					}
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * A delay of -1 gives -1. A startOffset of -1 counts as 0. For example, delay 500 with offset
	 * 1000 and reverse gives 2500.
	 */
	private long computeEndTime() {
		long endTime = -1;

		if (delay != -1) {
			long offset = (startOffset == -1 ? 0 : startOffset);

			if (hasReverse) {
				offset *= 2;
			}

			endTime = delay + offset;
		}

		return endTime;
	}

	/**
	 * An effect animation already attached to the shape is reused; otherwise one is built from the
	 * shape's text and attached. The tracked shape is then registered with its end time and visual
	 * element.
	 */
	private void initAnimation(w shapeToTrack, AnimationContext context) {
		if (shapeToTrack instanceof at) {
			effectAnimation = ((at) shapeToTrack).aLu();
			if (effectAnimation == null) {
				ap painter = new ap(
						(at) shapeToTrack, ((at) shapeToTrack)
								.Vy().aJX(), 1.0F);
				ScaledSpannableBuilder spannedText = painter
						.b(context);
				effectAnimation = new ao(
						spannedText.toString());
				((at) shapeToTrack).a(effectAnimation);
			}

			TimeVisualElement visualElement = behaviorNode.aPu()
					.getTimeBehavior().getClientVisualElement().getElement();

			effectAnimation.a(shape, computeEndTime(),
					visualElement);
		}
	}

	private long getDuration() {
		long duration = 0;
		if (shape != null) {
			duration = effectAnimation.a(shape, delay, startOffset,
					hasReverse);
		} else {
			duration = (hasReverse ? 2 * this.duration : this.duration);
		}
		return duration;
	}

	/**
	 * A SetBehaviorNode applies the effect only when the effect id is set. The shape path first
	 * applies the frame at the current elapsed time.
	 */
	@Override
	public void start() {
		node.startState();

		if (node instanceof SetBehaviorNode) {
			if (isEffectIdSet()) {
				applyEffect();
			}
		} else if (shape != null) {
			effectAnimation.a(node, shape, elapsed, delay,
					startOffset, hasReverse, true, effectTypeProperty);
			applyEffect();
		} else {
			node.resetChildren();
			applyEffect();
		}
	}

	/**
	 * Returns true when values were applied. startFirst is read before applyEffect, which can
	 * change the child's repeat flag.
	 */
	@Override
	public boolean refresh() {
		boolean result = false;

		boolean startFirst = isStartFirst();
		applyEffect();

		if (node != null && !node.hasEnded()) {
			switch (status) {
			case IN_PROGRESS:
				if (shape != null) {
					effectAnimation.a(node, shape, elapsed, delay,
							startOffset, hasReverse, startFirst,
							effectTypeProperty);
				} else {
					node.apply();
				}

				result = true;
				break;
			case FINISHED:
				if (startFirst) {
					applyFinished();
					result = true;
				}
				break;
			default:
				break;
			}
		} else if (node != null && node.hasEnded() && startFirst) {
			applyFinished();
			result = true;
		}

		return result;
	}

	@Override
	public void onFinished() {
		node.resetState();
	}

	@Override
	public void prepareUpdate() {
		node.finishState();
	}

	@Override
	public boolean handleEvent(long currentTime, AnimationEvent ev) {
		// overwritten only to set status ready
		boolean handled = super.handleEvent(currentTime, ev);

		// update status to ready
		if (handled && pendingEvents.isEmpty()) {
			status = Status.READY;
		}

		return handled;
	}

	@Override
	public void end() {
		super.end();
	}
}
