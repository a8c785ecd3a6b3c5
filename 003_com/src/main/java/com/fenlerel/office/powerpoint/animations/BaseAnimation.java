/*
 * Base for transition effects: setEndListener keeps the listener in a protected field that
 * subclasses can read.
 */
package com.fenlerel.office.powerpoint.animations;

public abstract class BaseAnimation
implements SlideAnimationEffect {
	protected EndListener listener;

	@Override
	public void setEndListener(EndListener aListener) {
		this.listener = aListener;
	}

}
