/*
 * Builds intents for opening files and folders. resolveActivityClass maps an upper-cased extension
 * to an in-app activity class. createViewIntent uses that class, or else falls back to
 * openFileIntent, which builds a generic VIEW intent from the extension's MIME type and lets
 * buildOfficeIntent add a product offer. createFolderIntent and createFileOpenIntent target
 * FileBrowser with the parent folder, and the latter also carries the file URI. All methods are
 * static and keep no state.
 */
package com.fenlerel.office;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.fenlerel.ActivityClasses;
import com.fenlerel.android.ui.VersionCompatibilityProvider;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.util.MutableBoolean;
import com.fenlerel.registration.RegistrationDialog;

import java.util.List;

public final class FileOpenIntents {

	/**
	 * Returns the intent unchanged unless it is an office file or an Adobe ADEPT or EPUB type that
	 * no com.fenlerel package handles. Then it offers the matching product: through a chooser
	 * beside the other handlers, or through an offer screen when nothing can open the file.
	 */
	private static Intent buildOfficeIntent(Context context, Intent intent, boolean isOfficeFile)
	{
		int offerProductIcon;
		String offerProductName;
		String offerProductUrl;
		int offerProductTextResId;
		
		if (isOfficeFile)
		{
			offerProductIcon = AppResources.AppDrawables.icon;
			offerProductName = "OfficeSuite";
			offerProductUrl = "http://www.vendor.example/mobile/android/category/office-family/officesuite-professional-7-78.html";
			offerProductTextResId = AppResources.AppStrings.officesuite_offer_text;
		}
		else
		{
			String mimeType = intent.getType();
			if (mimeType.equals("application/vnd.adobe.adept") ||
				mimeType.equals("application/vnd.adobe.adept+xml") ||
				mimeType.equals("application/epub+zip"))
			{
				offerProductIcon = AppResources.AppDrawables.ub_reader_icon;
				offerProductName = "UB Reader";
				offerProductUrl = "http://www.vendor.example/mobile/android/category/ebooks/ub-reader-1072.html";
				offerProductTextResId = AppResources.AppStrings.ub_reader_offer_text;
			}
			else
			{
				return intent;
			}
		}
		
		List<ResolveInfo> appsToHandleIntent = context.getPackageManager().queryIntentActivities(intent, 0);
		
		// an own app already handles the intent, so nothing is offered
		for (ResolveInfo ri:appsToHandleIntent) {
			String s = ri.activityInfo.packageName;
			if (s == null) {
				continue;
			}
			// The prefix match accepts any package under "com.fenlerel.", not just this app's
			// package.
			if (!s.startsWith("com.fenlerel.")) {
				continue;
			}
			
			return intent;
		}					

		// The resulting URI is the product URL, then '?', then product parameters ending with '&',
		// then the request query; its source tag is "file_open" when other apps can open the file
		// and "cant_open_file" when none can.
		String offerProductUrl2 = offerProductUrl + '?' +
				RegistrationDialog.formatProductUrl("PID=%1$d&ver=%2$d&SiteID=%3$d&Platform=%4$s&");
		String orientation = RegistrationDialog.buildRequestQuery(
				context,
				"lang=%1$s&country=%2$s&device=%3$s&manufacturer=%4$s&version=%5$d&IMEI=%6$s" +
						"&version_name=%7$s&channel=%8$s&operator=%9$s&hasRegistration=%10$s&registered=%11$s" +
						"&expiredDays=%12$d&source=%13$s",
						(appsToHandleIntent.size() > 0) ? "file_open" : "cant_open_file");

		Uri uri = Uri.parse(offerProductUrl2+orientation);

		if(appsToHandleIntent.size() > 0) {
			// When handlers exist, a chooser lists them plus one labeled entry that opens
			// InstallOtherProductActivity with the offer URI; the label fills
			// install_product_format with the product name.
			Intent i = new Intent(null, uri, context, InstallOtherProductActivity.class);			

			LabeledIntent openOtherApp = new LabeledIntent(i, context.getPackageName(),
					context.getString(AppResources.AppStrings.install_product_format, offerProductName),
					offerProductIcon);
			
			Intent opener = Intent.createChooser(intent, null);
			opener.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { openOtherApp });
			intent = opener;
		} else {
			// With no handler, the offer screen replaces the view intent entirely; the extras
			// carry the product name, the offer text resource id and the icon resource id under
			// these keys.
			intent = new Intent(null, uri, context, OfferOtherProductActivity.class);
			intent.putExtra("com.fenlerel.productName", offerProductName);
			intent.putExtra("com.fenlerel.productOfferText", offerProductTextResId);
			intent.putExtra("com.fenlerel.producticon", offerProductIcon);
		}
		
		return intent;
	}

	/**
	 * Returns null when the extension has no known MIME type; with a null context it returns the
	 * plain VIEW intent without any offer.
	 */
	public static Intent openFileIntent(Context context, Uri uri, String extension, boolean isOfficeFile)
	{
		Intent intent = null;
		String mime = LocalFileItem.findMimeTypeForExtension(extension);
		
		if (mime != null)
		{
			intent = new Intent("android.intent.action.VIEW");
			intent.setDataAndType(uri, mime);
			if (context != null)
			{
				intent = buildOfficeIntent(context, intent, isOfficeFile);
			}
		}
		
		return intent;
	}
	
	/**
	 * Create intent for head activity by specifying location
	 * @param uri location
	 * @param ext extension
	 * @param context activity context
	 * @param forceFallback if true, no generic open intent is built when no activity handles the extension
	 * @return built intent or null if can't be found
	 */
	public static Intent createViewIntent(Uri uri, String ext, Context context, boolean forceFallback)
	{
		// Reaches openFileIntent as isOfficeFile, where it is true only when the extension was
		// recognised but getActivityClass returned null; for example, "docx" with a null class at
		// index 0 makes buildOfficeIntent offer a product.
		MutableBoolean foUnsupported = new MutableBoolean();
		Class<?> resolved = FileOpenIntents.resolveActivityClass(ext, context, foUnsupported);
		
		Intent intent = null;
		if (resolved != null) {			
			intent = new Intent("android.intent.action.VIEW", uri, context, resolved);
		} else if (!forceFallback) {
			intent = FileOpenIntents.openFileIntent
			(
				context,
				uri,
				ext,
				foUnsupported._value
			);
		}
		
		return intent;
	}
	
	/**
	 * ext must be non-null; toUpperCase makes matching case-insensitive, so "Docx" resolves like
	 * "DOCX". officeExt, when given, receives whether the extension belongs to a handled group,
	 * and ZIP resolves to FileBrowser but reports false.
	 */
	public static Class<?> resolveActivityClass(String ext, Context context, MutableBoolean officeExt)
	{
		Class<?> resolved = null;
		boolean handled = false;
		
		ext = ext.toUpperCase();

		VersionCompatibilityProvider compatibilityUtils = VersionCompatibilityUtils.getInstance();
		// PDF maps to index 3 only when isPackageInstalled reports the named package absent;
		// otherwise PDF resolves to null and officeExt is set to false.
		boolean updated = compatibilityUtils.isPackageInstalled(context, "com.google.android.tv");
		if (ext.equals("XLS") || ext.equals("XLSX") || ext.equals("XLSM") || ext.equals("CSV"))
		{
			resolved = ActivityClasses.getActivityClass(1);
			handled = true;
		}
		else if (ext.equals("DOC") || ext.equals("DOCX") || ext.equals("DOCM")
				|| ext.equals("DOT") || ext.equals("DOTX") || ext.equals("TXT")
				|| ext.equals("RTF") || ext.equals("LOG"))
		{
			resolved = ActivityClasses.getActivityClass(0);
			handled = true;
		}
		else if (!updated && ext.equals("PDF"))
		{
			resolved = ActivityClasses.getActivityClass(3);
			handled = true;
		}
		else if (ext.equals("PPT") || ext.equals("PPS") || ext.equals("PPTX") || ext.equals("PPSX")
				|| ext.equals("PPTM") || ext.equals("PPSM"))
		{
			resolved = ActivityClasses.getActivityClass(2);
			handled = true;
		}
		else if (ext.equals("ZIP"))
		{
			resolved = FileBrowser.class;
		}
		else if (ext.equals("EML"))
		{
			resolved = ActivityClasses.getActivityClass(4);
			handled = true;
		}
		
		if (officeExt != null) {
			officeExt._value = handled;
		}
		
		return resolved;
	}
	
	/**
	 * fullPath must contain a '/', because createFolderIntent returns null otherwise; the browser
	 * opens the parent folder and gets the file URI in the "openFileByUri" extra.
	 */
	public static Intent createFileOpenIntent(Context context, String fullPath)
	{
		Intent fileIntent = createFolderIntent(context, fullPath);
		Uri uri = Uri.parse(fullPath);
		
		fileIntent.putExtra("openFileByUri", uri);
		return fileIntent;
	}
	
	public static Intent createFolderIntent(Context context, String fullPath) {
		Intent folderIntent = null;

		// Everything before the last '/' is the folder: "/sdcard/docs/a.doc" gives "/sdcard/docs",
		// "/a.doc" gives an empty path, and a path without '/' gives null.
		int idx = fullPath.lastIndexOf('/');
		
		if (idx != -1)
		{
			String basePath = fullPath.substring(0, idx);
			
			Uri uri = Uri.parse(basePath);
			folderIntent = new Intent("android.intent.action.VIEW", uri, context,
					FileBrowser.class);
		}
		
		return folderIntent;
	}
}
