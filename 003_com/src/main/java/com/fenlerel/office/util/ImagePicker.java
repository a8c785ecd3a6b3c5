package com.fenlerel.office.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;

/**
 * Takes a picture with the camera into a file of the temp folder. The activity gets the result
 * under the request code; the picture is then at getFilePath().
 */
public class ImagePicker
{
	private final Activity activity;
	private final int requestCode;
	private TempFileManager tempFiles;

	public ImagePicker(Activity activity, int requestCode)
	{
		this.activity = activity;
		this.requestCode = requestCode;
	}

	public void setTempFiles(TempFileManager tempFiles)
	{
		this.tempFiles = tempFiles;
	}

	/**
	 * Whether a camera application can take the picture.
	 */
	public boolean isAvailable()
	{
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(activity.getPackageManager()) != null;
	}

	/**
	 * Starts the camera and returns the path the picture is written to.
	 */
	public String getFilePath()
	{
		File file = tempFiles.createTempFile("camera.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, requestCode);
		return file.getAbsolutePath();
	}
}
