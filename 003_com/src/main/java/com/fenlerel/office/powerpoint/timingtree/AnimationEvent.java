package com.fenlerel.office.powerpoint.timingtree;

/**
 * Something that happens during a slide show and may start a timed node, such as a click.
 * Events are equal when they are of the same class.
 */
public class AnimationEvent {
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
