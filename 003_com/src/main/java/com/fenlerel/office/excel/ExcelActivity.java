/*
 * Opens spreadsheets through a viewer activity class that is loaded by name from a plugin class
 * loader. getActivityClass creates that loader on first use and caches it in viewerLoader. From
 * then on getClassLoader hands out the plugin loader instead of the default one, so later class
 * lookups in this activity go through the plugin.
 */
package com.fenlerel.office.excel;

import android.os.Bundle;
import android.view.Window;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.ClassLoaderUtils;
import com.fenlerel.office.ui.FileOpenFragmentActivity;

public class ExcelActivity extends FileOpenFragmentActivity
{
    ClassLoader viewerLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Android only accepts requestWindowFeature before the window's content is set, so both
		// window calls come ahead of super.onCreate.
		VersionCompatibilityUtils.getInstance().configureWindow(getWindow());
		requestWindowFeature(Window.FEATURE_PROGRESS);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected Class<?> getActivityClass()
	{
        if (viewerLoader == null)
            viewerLoader = ClassLoaderUtils.getPluginClassLoader(this, 1);

        Class<?> result = null;

        try {
            // A missing or failing viewer class is only printed, and the caller receives null.
            result = viewerLoader.loadClass("com.fenlerel.office.excel.ExcelViewer");
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
	}

    @Override
    public ClassLoader getClassLoader() {
        // Until getActivityClass has run, viewerLoader is still null and the inherited loader is
        // returned.
        if (viewerLoader != null)
            return viewerLoader;

        return super.getClassLoader();
    }
}
