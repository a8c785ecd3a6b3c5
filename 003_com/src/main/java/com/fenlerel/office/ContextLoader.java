package com.fenlerel.office;

import android.content.Context;

/**
 * Loads the classes of modules that are found by name.
 */
public class ContextLoader
{
	public static ClassLoader getClassLoader(Context context)
	{
		ClassLoader loader = context.getClassLoader();
		return loader != null ? loader : ContextLoader.class.getClassLoader();
	}
}
