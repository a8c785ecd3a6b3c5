/*
 * Reads a serialized map from integer keys to icon path command lists out of the classpath
 * resource "/Resources/ShapeIcons.srl". Each call reads the resource again. On any exception, the
 * stack trace is printed and the last loaded map is returned, or null if none has loaded.
 */
package com.fenlerel.office.word;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays") 
public class ShapeIconLoader
{
	static private HashMap<Integer, ArrayList<InsertShapeIconDrawer.IconPathCommand>> shapeIcons = null;
	static public HashMap<Integer, ArrayList<InsertShapeIconDrawer.IconPathCommand>> loadShapeIcons ()
	{	      
		try
		{
			BufferedInputStream fis = new BufferedInputStream (
				ShapeIconLoader.class.getResourceAsStream ("/Resources/ShapeIcons.srl"));
			ObjectInputStream ois = new ObjectInputStream (fis);
			
			shapeIcons = (HashMap<Integer, ArrayList<InsertShapeIconDrawer.IconPathCommand>>)ois.readObject ();
			
			ois.close ();
			fis.close ();
		}
		catch (Exception exc)
		{
			exc.printStackTrace ();
		}
		
		return shapeIcons;
	}
}
