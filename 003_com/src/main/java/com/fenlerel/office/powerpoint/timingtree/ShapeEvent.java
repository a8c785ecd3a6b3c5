/*
 * An animation event that carries a shape id, which is -1 unless set. Two events are equal when
 * the base check passes and their ids match.
 */
package com.fenlerel.office.powerpoint.timingtree;

public class ShapeEvent extends AnimationEvent {
	private int _shapeId = -1;

	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (super.equals(o)) {
			ShapeEvent event = (ShapeEvent) o;
			if (_shapeId == event._shapeId) {
				equals = true;
			}
		}

		return equals;
	}

	public int getShapeId() {
		return _shapeId;
	}
}
