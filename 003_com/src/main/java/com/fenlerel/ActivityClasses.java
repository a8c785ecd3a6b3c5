package com.fenlerel;

import android.os.Build;

/**
 * The activity classes of the document types, looked up by name so that the file browser builds
 * without the editors. Indexes: 0 word processor, 1 spreadsheet, 2 presentation, 3 PDF, 4 mail
 * message. A class that is not in the program gives null.
 */
public class ActivityClasses {
	public static final String MANUFACTURER = Build.MANUFACTURER;

	/**
	 * This build ships no default house ad, so the ad loader shows none.
	 */
	public static final int defaultAdTitleId = 0;
	public static final int defaultAdSubtitleId = 0;
	public static final int defaultAdIconId = 0;

	private static final String[] VIEWERS = {
		"com.fenlerel.office.word.WordEditorLauncher",
		"com.fenlerel.office.excel.ExcelEditorLauncher",
		"com.fenlerel.office.powerpoint.PowerPointEditorLauncher",
		"com.fenlerel.office.pdf.PdfViewerLauncher",
		"com.fenlerel.office.mail.viewer.MessageViewer",
	};

	public static Class<?> getActivityClass(int type) {
		try {
			return Class.forName(VIEWERS[type]);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * The editor that makes a new document of the type; only the three editors make one.
	 */
	public static Class<?> getNewDocumentActivity(int type) {
		return type <= 2 ? getActivityClass(type) : null;
	}
}
