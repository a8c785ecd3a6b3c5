/*
 * Steps one shape animation through WAITING, READY, STARTED, IN_PROGRESS and FINISHED in tick, and
 * applies its current state in isActive. The player calls finish and then isActive on each redraw.
 * When containerNode.buo() is non-null, timing and end are handed to textAnimator along with
 * baseDelay. Otherwise elapsed time is compared with a duration that is doubled when a repeat
 * modifier is found. Effect-type properties decide visibility before and after the animation.
 */
package com.fenlerel.office.powerpoint.timingtree;

import com.fenlerel.android.text.ScaledSpannableStringBuilder;
import com.fenlerel.office.powerpoint.SlideResourceProvider;

import org.apache.poi.hslf.model.TextPainter;
import org.apache.poi.hslf.model.ap;
import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.record.TimePropertyList;
import org.apache.poi.hslf.record.cx;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.db;
import org.apache.poi.hslf.record.dj;
import org.apache.poi.hslf.record.dp;

public class ShapeAnimationNode extends BaseAnimationNode {
	private TimingAnimation animationNode;
	private dj effectTypeProperty;
	private dj effectIdProperty;
	private boolean hasRepeat;
	private long baseDelay = 0;
	/**
	 * Field initializers run after the super constructor returns, so containerNode is already set
	 * here.
	 */
	private cx timing = containerNode.buo();
	private ap textAnimator;
	private long duration;
	private long elapsedTime;

	public ShapeAnimationNode(db timeNode,
			db containerNode, TimingAnimation animationNode,
			w shape, SlideResourceProvider context) {
		super(timeNode, containerNode);
		// Must run before setupTextAnimation, because computeEndTime reads hasRepeat.
		detectRepeat();
		if (timing != null) {
			baseDelay = this.timeNode.bul().bug();
			setupTextAnimation(shape, context);
		} else {
			duration = this.timeNode.bul().bug();
		}
		this.animationNode = animationNode;
	}

	/**
	 * Sets hasRepeat when either node has a type-5 modifier with a positive btP(). Each break only
	 * leaves its own loop.
	 */
	private void detectRepeat() {
		for (cy modifier : containerNode.bus()) {
			if (modifier.getType() == 5 && modifier.btP() > 0.0F) {
				hasRepeat = true;
				break;
			}
		}
		for (cy modifier : timeNode.bus()) {
			if (modifier.getType() == 5 && modifier.btP() > 0.0F) {
				hasRepeat = true;
				break;
			}
		}
	}

	/**
	 * Only at shapes get a textAnimator. If the shape has none yet, one is built from its painted
	 * text and stored on the shape, so later nodes reuse it.
	 */
	private void setupTextAnimation(w shape,
			SlideResourceProvider provider) {
		if (shape instanceof at) {
			at textShape = (at) shape;
			textAnimator = textShape.bqd();
			if (textAnimator == null) {
				ScaledSpannableStringBuilder sb = new TextPainter(textShape,
						textShape.auB().boJ(), 1.0f).b(provider);
				textAnimator = new ap(sb.toString());
				textShape.a(textAnimator);
			}
			dp atom = timeNode.bun().bqm().bth().btj();
			textAnimator.a(timing, computeEndTime(), atom);
		}
	}

	@Override
	public void tick(long now) {
		switch (status) {
		case WAITING:
			if (startEvents.isEmpty())
				status = IAnimationNode.Status.READY;
			break;
		case STARTED:
			// The timing path starts at once, while the other path waits until more than delay ms
			// have passed. startTime is reset so that elapsed time counts from the start of
			// progress.
			if (timing != null || now - startTime > delay) {
				this.startTime = now;
				status = IAnimationNode.Status.IN_PROGRESS;
			}
			if (animationNode != null)
				animationNode.setTime(0);
			break;
		case IN_PROGRESS:
			elapsedTime = now - startTime;
			if (timing != null) {
				if (textAnimator.a(timing, elapsedTime, delay,
						baseDelay, hasRepeat)) {
					end();
				} else {
					if (animationNode != null && !animationNode.hasEnded()) {
						animationNode.setTime(elapsedTime);
						if (!animationNode.hasStarted())
							animationNode.start();
					}
				}
			} else {
				// Example with repeat and duration 500: getDuration is 1000, and at elapsed 700
				// the time set is 500 - 200 = 300.
				if (elapsedTime > getDuration()) {
					end();
				} else {
					if (animationNode != null && !animationNode.hasEnded()) {
						// past the duration the animation plays backwards
						long time = elapsedTime;
						if (elapsedTime > duration) {
							time = duration - (elapsedTime - duration);
						}
						animationNode.setTime(time);
						if (!animationNode.hasStarted())
							animationNode.start();
					}
				}
			}
			break;
		default:
			break;
		}
	}


	@Override
	public void end() {
		super.end();
	}

	@Override
	public void reset() {
		// SetTransform animations only reapply the effect type when the effect id is set. The text
		// path is reapplied with its no-delay flag forced true.
		animationNode.markRemoved();
		if (animationNode instanceof SetTransform) {
			if (hasEffectId())
				applyEffectType();
		} else {
			if (timing != null) {
				textAnimator.a(animationNode, timing, elapsedTime,
						delay, baseDelay, hasRepeat, true, effectTypeProperty);
				applyEffectType();
			} else {
				animationNode.reset();
				applyEffectType();
			}
		}
	}

	@Override
	public boolean isActive() {
		boolean success = false;
		
		boolean noDelay = isNoDelay();
		applyEffectType();
		if (animationNode != null && !animationNode.hasEnded()) {
			switch (status) {
			case IN_PROGRESS:
				if (timing != null) {
					textAnimator.a(animationNode, timing,
							elapsedTime, delay, baseDelay, hasRepeat, noDelay,
							effectTypeProperty);
				} else {
					animationNode.apply();
				}
				success = true;
				break;
			case FINISHED:
				if (noDelay) {
					applyEnd();
					success = true;
				}
				break;
			default:
				break;
			}
		} else if (animationNode != null && animationNode.hasEnded()) {
			if (noDelay) {
				applyEnd();
				success = true;
			}
		}
		return success;
	}

	private boolean isNoDelay() {
		// No-delay means the container's bud() is 0 and no repeat was found.
		return containerNode.bul().bud() == 0 && !hasRepeat;
	}

	private boolean hasEffectId() {
		// Cached lazily, so the lookup repeats while it returns null. The check passes only when
		// buL() is 1 and the value is Integer 1.
		if (effectIdProperty == null)
			effectIdProperty = containerNode
					.btg()
					.a(
							TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectID);
		return (effectIdProperty != null
				&& effectIdProperty.buL() == 1 && ((Integer) effectIdProperty
				.getValue()) == 1);
	}

	private void applyEffectType() {
		if (!(animationNode instanceof SetTransform) || hasEffectId()) {
			if (effectTypeProperty == null)
				effectTypeProperty = containerNode
						.btg()
						.a(
								TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectType);
			// Effect type 1 hides the shape while it is READY or WAITING, unless a textAnimator
			// takes over. Any other type leaves the shape visible.
			if (effectTypeProperty != null
					&& effectTypeProperty.buL() == 1) {
				int timeEffectType = (Integer) effectTypeProperty.getValue();
				if (textAnimator != null
						&& timeEffectType == 1)
					textAnimator.a(animationNode, timing,
							elapsedTime, delay, status, baseDelay);
				else
					animationNode
							.setVisible(!(timeEffectType == 1 && (status == IAnimationNode.Status.READY || status == IAnimationNode.Status.WAITING)));
			}
		}
	}

	private void clearEffect() {
		if (effectTypeProperty == null)
			effectTypeProperty = containerNode
					.btg()
					.a(
							TimePropertyList.TimePropertyID4TimeNode.TL_TPID_EffectType);
		if (effectTypeProperty != null
				&& effectTypeProperty.buL() == 1) {
			int timeEffectType = (Integer) effectTypeProperty.getValue();
			// Only effect type 2 with no delay unhides the shape at the end.
			if (timeEffectType == 2  && isNoDelay())
				animationNode.setHidden(false);
		}
	}


	private void applyEnd() {
		if (timing != null) {
			// The text path asks textAnimator for the end time and applies the frame at that time.
			long at = textAnimator.a(timing, delay,
					baseDelay, hasRepeat);
			textAnimator.a(animationNode, timing, at, delay,
					baseDelay, hasRepeat, true, effectTypeProperty);
		} else {
			animationNode.applyFinal();
			clearEffect();
		}
	}

	@Override
	public boolean removeEvent(long now, AnimationEvent event) {
		boolean happened = super.removeEvent(now, event);
		// Consuming the last start event makes the node READY, and the player then gives it a
		// start time.
		if (happened && startEvents.isEmpty())
			status = IAnimationNode.Status.READY;
		return happened;
	}

	@Override
	public void begin() {
		// The player calls this after cancel, through its finishCallback.
		animationNode.detach();
	}

	@Override
	public void finish() {
		// Called before isActive on each redraw, so every frame is applied onto reset properties.
		animationNode.resetProperties();
	}

	@Override
	public boolean hasChanged() {
		return status == IAnimationNode.Status.IN_PROGRESS;
	}

	
	private long getDuration() {
		long value = timing != null ? textAnimator.a(timing, delay,
				baseDelay, hasRepeat) : (hasRepeat ? duration * 2 : duration);
		return value;
	}

	private long computeEndTime() {
		long value = -1;
		if (delay != -1) {
			// Example: baseDelay 400 with repeat and delay 100 gives 400*2 + 100 = 900. A delay of
			// -1 yields -1.
			value = baseDelay == -1 ? 0 : baseDelay;
			if (hasRepeat)
				value *= 2;
			value += delay;
		}
		return value;
	}
}
