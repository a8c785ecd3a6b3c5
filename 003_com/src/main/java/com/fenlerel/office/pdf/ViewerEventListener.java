/*
 * Relays document, page and link events from the page view hub to the PdfViewerV2 activity, which
 * is held only through a weak reference. Most handlers skip the viewer once it has been collected.
 * External links open in another app through an ACTION_VIEW intent. The error handler turns the
 * password codes into a password prompt, which repeats after an invalid-password dialog is
 * dismissed, and reports all other errors through ErrorDialogs.
 */
package com.fenlerel.office.pdf;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.fenlerel.msrmsdk.MSRMSDKException;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.Message;
import com.fenlerel.office.exceptions.PasswordInvalidException;
import com.fenlerel.pageview.Document2;
import com.fenlerel.pageview.LinkInfo2;
import com.fenlerel.pageview.PageViewHub;

import java.lang.ref.WeakReference;

public class ViewerEventListener extends PageViewHub implements
		DialogInterface.OnDismissListener {
	/**
	 * Weak, so this listener does not keep the activity alive.
	 */
	private WeakReference<PdfViewerV2> viewerRef;

	public ViewerEventListener(PdfViewerV2 viewer, Document2 doc) {
		super(doc);
		viewerRef = new WeakReference<PdfViewerV2>(viewer);
	}

	@Override
	public void onLinkAction(int pageIndex, LinkInfo2 info) {
		if(!info.isInternal()) {
			// An external link without a target returns before the super call, so the hub never
			// sees it.
			if(info.getTarget() == null)
				return;			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Needed when starting an activity from a context that may not be an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(info.getTarget()));
			try {
				PdfViewerV2 viewer = viewerRef.get();
				if(viewer != null)
					viewer.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No installed app handles the URI; the error is only logged.
				Log.e("PDFView", e.getLocalizedMessage());
			}
		}
		// Internal links, and external links that have been handled, both go on to the hub.
		super.onLinkAction(pageIndex, info);
	}
	
	@Override
	public void onDocumentSet(Document2 doc) {
		// The hub is updated first. The viewer then refreshes, restores its saved state, drops the
		// spinner, rebuilds the menu and loads the table of contents.
		super.onDocumentSet(doc);
		PdfViewerV2 viewer = viewerRef.get();
		if(viewer != null) {			
			viewer.pdfDocument.refresh();
			viewer.loadSavedStateAsync();
			viewer.hideProgressBar();
			viewer.invalidateOptionsMenu();
			viewer.pdfDocument.loadTableOfContents();
		}
	}
	
	@Override
	public void onDocumentError(Document2 doc, Throwable error) {
		PdfViewerV2 viewer = viewerRef.get();
		if(error instanceof MSRMSDKException) {
			MSRMSDKException msdkError = (MSRMSDKException)error;
			// invalid password
			if(msdkError.getErrorCode() == 18) {
				// Passing this as the dismiss listener makes onDismiss ask for the password again
				// once the error dialog closes.
				ErrorDialogs.showErrorWithListener(viewer, new PasswordInvalidException(), this, null, null, null);
				return;
			// password required
			} else if(msdkError.getErrorCode() == 17)  {
				if(viewer != null)
					viewer.askPassword();
				return;
			} else if(msdkError.getErrorCode() == 9) {
				// Error code 9 is reported with a fixed document-error message in place of the
				// exception.
				if(viewer != null)
					ErrorDialogs.reportError(viewer, new Message(viewer.getString(AppResources.AppStrings.pdf_document_error), false, false), viewer.getDefaultFolder(), viewer.getDefaultName());
				return;
			}
		}
		// Every other error, including any other MSRMSDK code, is reported with the throwable
		// itself.
		if(viewer != null)
			ErrorDialogs.reportError(viewer, error, viewer.getDefaultFolder(), viewer.getDefaultName());
	}

	@Override
	public void onPageChanged(int newPage) {
		PdfViewerV2 viewer = viewerRef.get();
		if(viewer != null) {
			viewer.hideProgressBar();
			// Only the viewer is moved; the hub's own handler is not called here.
			viewer.pdfDocument.goToPage(newPage);
		}
	}
	
	@Override
	public void onDocumentLoading() {
		super.onDocumentLoading();
		PdfViewerV2 viewer = viewerRef.get();
		if(viewer != null) {
			viewer.setTocItems(viewer.pdfDocument.getTOC());
			viewer.hideProgressBar();
		}
	}
	
	@Override
	public void onDocumentClosed() {
		PdfViewerV2 viewer = viewerRef.get();
		if(viewer != null) {
			viewer.hideProgressBar();
			viewer.showHint();
		}
		// The hub is told of the close only after the viewer shows its hint.
		super.onDocumentClosed();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		PdfViewerV2 viewer = viewerRef.get();
		if(viewer != null)
			viewer.askPassword();
		
	}
}
