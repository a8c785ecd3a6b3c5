package com.fenlerel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Deep copies of serializable objects, made by writing the object out and reading it back.
 */
public class ObjectCloner
{
    /**
     * A copy of object that shares nothing with it, or null for null. The object and everything it
     * refers to must be serializable.
     */
    public static Object clone(Object object)
    {
        if (object == null)
            return null;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            try
            {
                return in.readObject();
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("not serializable: " + object.getClass().getName(), e);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
