/*
 * Shows the editor fragment class loaded from module class loader 0, and reports that loader as
 * the activity's class loader once it exists, so saved state is read with it.
 */
package com.fenlerel.office.word;

import com.fenlerel.office.ClassLoaderUtils;
import com.fenlerel.office.ui.FileOpenFragmentActivity;

public class WordActivity extends FileOpenFragmentActivity {
    @Override
    protected Class<?> getActivityClass() {
        if (wordClassLoader == null)
            wordClassLoader = ClassLoaderUtils.getModuleClassLoader(this, 0);

        Class<?> cls = null;
        try {
            // Any failure returns null, which makes the base class finish the activity.
            cls = wordClassLoader.loadClass("com.fenlerel.office.word.WordEditor");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return cls;
    }

    @Override
    public ClassLoader getClassLoader() {
        return wordClassLoader != null ? wordClassLoader : super.getClassLoader();
    }

    ClassLoader wordClassLoader;
}
