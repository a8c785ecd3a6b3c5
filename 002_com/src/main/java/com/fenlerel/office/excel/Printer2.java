package com.fenlerel.office.excel;

import android.os.Build;
import android.util.DisplayMetrics;

import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.ui.DocumentInfo;

/**
 * Class responsible for printing sheets.
 * On Android 4.4+ the implementation from SystemPrinter19 is used;
 * otherwise printing does nothing.
 */
public class Printer2 {

	private static Printer2 instance;

	/**
	 * Lazily created. On API 19+ it tries SystemPrinter19; any failure falls back to this no-op
	 * base.
	 */
	public static Printer2 getInstance() {
		if (instance == null) {
			if (VersionCompatibilityUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
				try {
					// Loaded by name so Printer2 holds no compile-time reference to that class.
					instance = (Printer2) Class.forName ("com.fenlerel.office.excel.SystemPrinter19").newInstance();
				} catch (Throwable e) {
				}
			}
			if (instance == null) {
				instance = new Printer2();
			}
		}
		return instance;
	}

	protected Printer2() {
		// hide outside constructor
	}

	/* virtual */ public void print(ExcelViewer context, DocumentInfo sheet, DisplayMetrics metrics) {
	}
}
