package com.fenlerel.office.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Objects kept in a list, their position being their id, and also found by a key that each
 * subclass derives from an object (keyOf).
 */
public abstract class NamedObjectsList implements Externalizable
{
	private static final long serialVersionUID = 1L;

	protected ArrayList<Serializable> _objects = new ArrayList<Serializable>();
	private HashMap<String, Integer> keys = new HashMap<String, Integer>();

	public NamedObjectsList()
	{
	}

	/**
	 * Copies the objects that usedObjects flags; the others stay as empty slots, so every id
	 * keeps its position.
	 */
	public NamedObjectsList(NamedObjectsList src, boolean[] usedObjects)
	{
		int size = src._objects.size();
		for (int i = 0; i < size; i++)
		{
			Serializable object = src._objects.get(i);
			if (usedObjects != null && (i >= usedObjects.length || !usedObjects[i]))
				object = null;
			_objects.add(object);
			if (object != null)
				keys.put(keyOf(object), i);
		}
	}

	protected abstract String keyOf(Serializable object);

	/**
	 * Adds the object at the end and returns its id. A later object with the same key takes over
	 * the key.
	 */
	public int addObject(Serializable object)
	{
		int index = _objects.size();
		_objects.add(object);
		keys.put(keyOf(object), index);
		return index;
	}

	/**
	 * The object with the given id, or null when there is none.
	 */
	public Serializable getObject(int index)
	{
		if (index < 0 || index >= _objects.size())
			return null;
		return _objects.get(index);
	}

	/**
	 * The id of the object with the given key, or -1.
	 */
	public int indexOfKey(String key)
	{
		Integer index = keys.get(key);
		return index == null ? -1 : index.intValue();
	}

	public int getSize()
	{
		return _objects.size();
	}

	/**
	 * Drops the objects from size on (size not above getSize()).
	 */
	public void setSize(int size)
	{
		while (_objects.size() > size)
		{
			Serializable object = _objects.remove(_objects.size() - 1);
			if (object != null)
			{
				String key = keyOf(object);
				Integer index = keys.get(key);
				if (index != null && index.intValue() == _objects.size())
					keys.remove(key);
			}
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int size = in.readInt();
		_objects = new ArrayList<Serializable>(size);
		keys = new HashMap<String, Integer>();
		for (int i = 0; i < size; i++)
		{
			Serializable object = (Serializable) in.readObject();
			_objects.add(object);
			if (object != null)
				keys.put(keyOf(object), i);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(_objects.size());
		for (Serializable object : _objects)
			out.writeObject(object);
	}
}
