package com.fenlerel.util;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A SparseArray that is stored along with the object that holds it: its entries are written as
 * key and value pairs (the values must be serializable).
 */
public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable
{
	private static final long serialVersionUID = 1L;

	public SerializableSparseArray()
	{
		super();
	}

	public SerializableSparseArray(int initialCapacity)
	{
		super(initialCapacity);
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		int size = size();
		out.writeInt(size);
		for (int i = 0; i < size; ++i)
		{
			out.writeInt(keyAt(i));
			out.writeObject(valueAt(i));
		}
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int size = in.readInt();
		for (int i = 0; i < size; ++i)
		{
			int key = in.readInt();
			append(key, (E)in.readObject());
		}
	}
}
