package com.fenlerel.office.powerpoint.timingtree;

import org.apache.poi.hslf.model.w;
import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.dh;
import org.apache.poi.hslf.record.di;
import org.apache.poi.hslf.record.dj;
import org.apache.poi.hslf.record.dk;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.office.powerpoint.SlideResourceProvider;

/**
 * Sets one named property to a fixed value. Only string-valued properties are handled.
 */
public class SetTransform extends ShapeAnimation<dh> {

	// the target id of the set action; -1 means no target.
	private long   targetId;
	// the value as a string.
	private String stringValue;
	// the property that will be set by this transform
	private String attributeName;

	// parsed value, used when the property is a color
	private ColorValue cachedValue;

	public SetTransform(long startTime,
	                    AbstractBehaviorContainer<?> bHVRContainer,
	                    w targetShape, long targetId,
	                    SlideResourceProvider srp) {
		super(startTime, bHVRContainer, targetShape, srp);
		this.targetId = targetId;
	}

	@Override
	protected void prepare() {
		// we cannot animate this, we have nothing to show..
		dk behaviorVariants = behaviorContainer.bqm().
			bti();
		// With no variants, stringValue stays null, so canAnimate returns false and super.prepare
		// is skipped.
		if (behaviorVariants.buM() == 0) {
			return;
		}

		// we use only string properties.
		dj stringProperty = behaviorVariants.FL(0);
		// Only variant type 3 is accepted. Any other type leaves the transform inactive and skips
		// super.prepare.
		if (stringProperty.buL() != 3) {
			return;
		}

		attributeName = (String) stringProperty.getValue();

		// Only this container type supplies a value. For other types stringValue stays null.
		if (behaviorContainer instanceof di) {
			di setBehColor = (di) behaviorContainer;

			// obtain the value...
			Object wrappedObj = setBehColor.buI().getValue();

			if (wrappedObj instanceof String) {
				stringValue = (String) wrappedObj;

				if (TimingProperties.isColorProperty(attributeName)) {
					// parse the color once; apply and onResize reuse it.
					cachedValue = parseHexColor(stringValue);
				}
			}
		}

		super.prepare();
	}

	/**
	 * Stays false until prepare has found a string value.
	 */
	public boolean canAnimate() {
		return stringValue != null;
	}

	public void applyAnimation() {
		// Color properties receive the parsed cached value, and all others receive the raw string.
		if (TimingProperties.isColorProperty(attributeName)) {
			TimingProperties.setProperty(attributeName, info, cachedValue);
		} else {
			TimingProperties.setProperty(attributeName, info, stringValue);
		}
	}

	@Override
	public void apply() {
		super.apply();
		if (canAnimate()) {
			applyAnimation();
		}
	}

	@Override
	public void onResize(int newWidth, int newHeight) {
		super.onResize(newWidth, newHeight);
		if (canAnimate()) {
			applyAnimation();
		}
	}

	private boolean hasNoTarget() {
		return targetId == -1L;
	}

	/**
	 * When a target id is present, the final state and the end text range are left untouched.
	 */
	@Override
	public void applyFinal() {
		if (hasNoTarget()) {
			super.applyFinal();
		}
	}

	@Override
	public void setTextRangeAtEnd(int start, int end) {
		if (hasNoTarget()) {
			super.setTextRangeAtEnd(start, end);
		}
	}
}
