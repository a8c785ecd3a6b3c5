/*
 * Shows a preferences fragment whose class is loaded by name from module class loader 0 and added
 * to the single container.
 */
package com.fenlerel.office.word;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.ClassLoaderUtils;

public class WordPreferencesActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.main_fragments);

        wordClassLoader = ClassLoaderUtils.getModuleClassLoader(this, 0);

        try {
            // If loading or instantiation fails, preferencesFragment stays null and the container
            // is left empty.
            preferencesFragment = (Fragment) wordClassLoader.loadClass("com.fenlerel.office.word.WordPreferences").newInstance();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (preferencesFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(AppResources.Ids.main_fragment_container, preferencesFragment);
            ft.commit();
        }
    }

    @Override
    public ClassLoader getClassLoader() {
        // The loader is fetched on first use, so a call made before onCreate already gets the
        // module loader; if none comes back, the default loader is used.
        if (wordClassLoader == null)
            wordClassLoader = ClassLoaderUtils.getModuleClassLoader(this, 0);
        return wordClassLoader != null ? wordClassLoader : super.getClassLoader();
    }

    ClassLoader wordClassLoader;
    Fragment preferencesFragment;
}
