/*
 * Supplies the PDF-font settings to the shared FileDownloadService: notification titles from app
 * strings, the fonts folder from FontStorage as the target, the address and a fixed progress
 * maximum. When the download finishes it sends a broadcast so other parts of the app can react to
 * the new fonts.
 */
package com.fenlerel.office.pdf.fonts;

import android.content.Intent;

import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.services.FileDownloadService;

import java.io.File;

public class PdfFontsDownloadService extends FileDownloadService
{
	@Override
	protected String getNotificationTitle()
	{
		return getString(AppStrings.pdf_fonts_notification_title);
	}

	@Override
	protected String getCompletedTitle()
	{
		return getString(AppStrings.pdf_fonts_completed_title);
	}

	@Override
	protected String getFailedTitle()
	{
		return getString(AppStrings.pdf_fonts_failed_title);
	}

	@Override
	protected String getProgressTitle()
	{
		return getString(AppStrings.pdf_fonts_progress_title);
	}

	@Override
	protected File getDownloadDirectory()
	{
		return FontStorage.getFontsDir(this);
	}

	@Override
	protected int getProgressMax()
	{
		return 24500000;
	}

	@Override
	protected void onDownloadComplete()
	{
		// Receivers are linked only through this action string, so a listener must register for
		// exactly this value.
		sendBroadcast(new Intent("com.fenlerel.office.pdf.fonts.downloaded"));
	}

	@Override
	protected String getDownloadUrl()
	{
		// The host can be set for a test server on this machine.
		return System.getProperty("com.fenlerel.office.pdf.fonts.url", "https://downloads.example/pdffonts.zip");
	}
}
