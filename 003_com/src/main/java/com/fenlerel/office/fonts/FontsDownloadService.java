/*
 * Configures the generic file download service for the font package. It supplies notification
 * titles from string resources, the target directory from FontManager.getFontDir, a fixed progress
 * maximum and the archive URL. FontsInstallDialog starts this service.
 */
package com.fenlerel.office.fonts;

import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.services.FileDownloadService;

import java.io.File;

public class FontsDownloadService extends FileDownloadService 
{
    @Override
    protected String getNotificationTitle()
    { 
        return getString(AppStrings.fonts_download_notification_title); 
    }

    @Override
    protected String getCompletedTitle()
    { 
        return getString(AppStrings.fonts_download_completed_title); 
    }

    @Override
    protected String getFailedTitle()
    { 
        return getString(AppStrings.fonts_download_failed_title); 
    }

    @Override
    protected String getProgressTitle()
    { 
        return getString(AppStrings.fonts_download_progress_title); 
    }

	@Override
	protected File getDownloadDirectory()
	{
		// This is the same directory that getInstalledIndex and getTypeface2 read from.
		return FontManager.getFontDir(this);
	}

	@Override
	protected int getProgressMax()
	{
		return 6600000;
	}

	@Override
	protected String getDownloadUrl()
	{
		// The host can be set for a test server on this machine.
		return System.getProperty("com.fenlerel.office.fonts.url", "https://dicts.vendor.example/fonts2.zip");
	}
}
