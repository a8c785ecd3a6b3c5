package com.fenlerel.office;

import android.content.Context;

/**
 * The class loaders of the program's modules (0 the word processor, 1 the spreadsheet), which
 * callers load the module's classes by name from. This build holds every module in the program
 * itself, so each is the program's own class loader, also before the context is attached.
 */
public class ClassLoaderUtils {

	public static ClassLoader getModuleClassLoader(Context context, int module) {
		return ClassLoaderUtils.class.getClassLoader();
	}

	public static ClassLoader getPluginClassLoader(Context context, int plugin) {
		return ClassLoaderUtils.class.getClassLoader();
	}
}
