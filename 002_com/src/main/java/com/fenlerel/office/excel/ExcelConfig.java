/*
 * Holds app-wide feature switches and a text value as static fields with built-in defaults that
 * other code reads directly. init overwrites each one from AppConfig in the order written; an
 * exception stops the copying at that point and leaves the later fields at their previous values.
 */
package com.fenlerel.office.excel;

import com.fenlerel.AppConfig;

public class ExcelConfig {

	public static boolean mainFeatureEnabled = true;

	public static boolean extraFeatureEnabled = false;
	public static boolean editingEnabled = true;
	public static boolean restrictedMode = false;
	
	public static String textValue = null;
	
	public static boolean betaFeaturesEnabled = false;
	public static boolean sharingEnabled = true;

	public ExcelConfig() {
	};

	public static void init() {
		try {
			textValue = AppConfig.getTextValue();

			mainFeatureEnabled = AppConfig.isMainFeatureEnabled();
			extraFeatureEnabled = AppConfig.isExtraFeatureEnabled();
			editingEnabled = AppConfig.isEditingEnabled();
			restrictedMode = AppConfig.isRestrictedMode();
			betaFeaturesEnabled = AppConfig.areBetaFeaturesEnabled();
			sharingEnabled = AppConfig.isSharingEnabled();
		} catch (Throwable e) {
		}
	}

}
