package com.fenlerel.util;

import java.util.ArrayList;

/**
 * Keeps released objects for reuse; getObject hands back a released one, or a new one from the
 * factory when none is free. Not synchronized: subclasses that share a pool synchronize.
 */
public class ObjectPool<T> {
	public interface Factory<T> {
		Object createObject();
	}

	private final Factory<T> factory;
	private final ArrayList<Object> free = new ArrayList<Object>();

	public ObjectPool(Factory<T> factory) {
		this.factory = factory;
	}

	public Object getObject() {
		int size = free.size();
		return size > 0 ? free.remove(size - 1) : factory.createObject();
	}

	public void releaseObject(Object obj) {
		if (obj != null)
			free.add(obj);
	}
}
