/*
 * Adds Java serialization to SparseIntArray. writeObject stores the count and then each key and
 * value in index order, and readObject reads them back in that same order.
 */
package com.fenlerel.util;

import android.util.SparseIntArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A SparseIntArray that is stored along with the object that holds it, as key and value pairs.
 */
public class SerializableSparseIntArray extends SparseIntArray implements Serializable
{
	private static final long serialVersionUID = 1L;

	public SerializableSparseIntArray()
	{
		super();
	}

	public SerializableSparseIntArray(int initialCapacity)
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
			out.writeInt(valueAt(i));
		}
	}

	private void readObject(ObjectInputStream in) throws IOException
	{
		int size = in.readInt();
		for (int i = 0; i < size; ++i)
		{
			int key = in.readInt();
			// Keys arrive in the ascending index order that keyAt wrote them in, which suits
			// append.
			append(key, in.readInt());
		}
	}
}
