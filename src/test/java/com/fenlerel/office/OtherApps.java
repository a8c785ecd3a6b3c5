package com.fenlerel.office;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.fenlerel.msdict.DictionaryEnumerationReceiver;
import com.fenlerel.spellchecker.CustomSpellSchecker;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's part in installing another app, for the start (-Dinstalled) and the tests: the
 * package is installed, with its data folder; for the apps that stubs/ stands in for, their parts
 * are on the device as their manifests put them: the spell checker app's service answers the binds
 * to it (the app turned on in its own settings, msspellchecker_prefs) and the dictionary app's
 * receiver takes the dictionary enumeration.
 */
public class OtherApps {
	public static void install(String name) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.dataDir = new File(app.getFilesDir().getParentFile(), name).getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
		if (name.equals("com.fenlerel.spellchecker")) {
			app.createPackageContext(name, Context.CONTEXT_IGNORE_SECURITY).getSharedPreferences("msspellchecker_prefs",
					Context.MODE_PRIVATE).edit().putBoolean("pref_use_mobi_spellchecker", true).commit();
			// bound only for the app's own intent: the program binds its own services meanwhile
			ComponentName service = new ComponentName(name, CustomSpellSchecker.class.getName());
			Intent bind = new Intent().setComponent(service);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service,
					Robolectric.setupService(CustomSpellSchecker.class).onBind(bind));
		} else if (name.equals(DictionaryEnumerationReceiver.PACKAGE)) {
			app.registerReceiver(new DictionaryEnumerationReceiver(),
					new IntentFilter("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS"));
		}
	}
}
