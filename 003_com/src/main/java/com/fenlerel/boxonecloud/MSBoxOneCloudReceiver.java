package com.fenlerel.boxonecloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.box.onecloud.android.BoxOneCloudReceiver;
import com.box.onecloud.android.OneCloudData;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.IntentUtils;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.util.FileUtils;

/**
 * Maps Box OneCloud requests to office activities. The file travels as a boxonecloud uri plus the
 * OneCloudData extra.
 */
public class MSBoxOneCloudReceiver extends BoxOneCloudReceiver
{
	@Override
	public void onEditFileRequested(Context context, OneCloudData oneCloudData)
	{
		// Call to start edit activity
		Intent intent = MSBoxOneCloudReceiver.createIntent(oneCloudData, context, false);
		context.startActivity(intent);
	}
	
	@Override
	public void onCreateFileRequested(Context context, OneCloudData oneCloudData)
	{
		// Call to create a new file
		Intent intent = MSBoxOneCloudReceiver.createIntent(oneCloudData, context, true);
		context.startActivity(intent);
	}
	
	@Override
	public void onViewFileRequested(Context context, OneCloudData oneCloudData)
	{
		// Call to start view activity
		Log.v("MSBoxOneCloud", "View file request received");
		Intent intent = MSBoxOneCloudReceiver.createIntent(oneCloudData, context, false);
		// View requests differ from edit requests only by this read-only extra.
		intent.putExtra("com.fenlerel.files.remote_readonly", true);
		context.startActivity(intent);
	}
	
	@Override
	public void onLaunchRequested(Context context, OneCloudData oneCloudData)
	{
		// Open the file browser on launch
		Intent newItn = new Intent(context, FileBrowser.class);
		newItn.setAction(Intent.ACTION_MAIN);
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
		{
			newItn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(newItn);
	}
	
	/**
	 * Static method to create the intent for an office action.
	 */
	private static Intent createIntent(OneCloudData oneCloudData, Context context, boolean create)
	{
		Uri uri = buildFileUri(oneCloudData);
		Intent ret;
		String filePath;
		String extension;
		String mimeType;
		
		// The file name takes precedence; the mime type is used for the extension only when no
		// name is given.
		if (oneCloudData.getFileName() != null)
		{
			// we have a file name - set extension from file name
			filePath = oneCloudData.getFileName();
			extension = FileUtils.getExtension(filePath);
		}
		else
		{
			// we don't have a file name - only mime type
			mimeType  = oneCloudData.getMimeType();
			extension = LocalFileItem.getExtensionForMime(mimeType);
		}
		
		if (create)
		{
			// Create requests pick the activity class by extension and use the NEW_DOCUMENT action
			// instead of an open intent.
			Class<?> cls = FileOpenIntents.resolveActivityClass(extension, context, null);
			ret = new Intent("com.fenlerel.office.Intent.NEW_DOCUMENT", uri, context, cls);
			IntentUtils.prepareNewDocumentIntent(ret);
		}
		else
		{
			ret = FileOpenIntents.createViewIntent(uri, extension, context, true);
		}
		
		if (!(context instanceof Activity))
		{
			ret.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		// Both the OneCloudData and the uri string are attached. The uri goes under the extra name
		// OriginalUriKeys gives for this context.
		ret.putExtra("com.box.android.ONE_CLOUD", oneCloudData);
		ret.putExtra(OriginalUriKeys.getOriginalUriKey(context), uri.toString());
		
		return ret;
	}
	
	/**
	 * Builds a uri pointing to a file as indicated by the given <code>OneCloudData</code> object.
	 */
	private static Uri buildFileUri(OneCloudData oneCloudData)
	{
		Uri.Builder uri = new Uri.Builder()
			.scheme("boxonecloud")
			.authority("com.fenlerel.boxonecloud.receiver");
		
		try
		{
			String path = oneCloudData.getFolderPath();
			// The root folder "/" adds no path segment.
			if (path != null && !"/".equals(path))
				uri.appendPath(path);
		}
		catch (NoSuchMethodException e)
		{
			// Method not supported by the installed library version
			e.printStackTrace();
		}
		
		// the name of the leaf
		String fileName = null;
		String extension = null;
		
		if ((fileName = oneCloudData.getFileName()) != null)
		{
			uri.appendPath(fileName);
			extension = FileUtils.getExtension(fileName);
		}
			
		// The access token is not added for zip files
		boolean supportsToken = !"zip".equals(extension);
		
		if (supportsToken)
		{
			try
			{
				String tokenString = String.valueOf(oneCloudData.getToken());
				uri.appendQueryParameter("token", tokenString);
				
			}
			catch (NoSuchMethodException e)
			{
				// Method not supported by the installed library version
				e.printStackTrace();
			}
		}
		
		return uri.build();
	}
}
