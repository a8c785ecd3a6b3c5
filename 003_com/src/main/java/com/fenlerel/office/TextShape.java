package com.fenlerel.office;

import android.content.Context;

/**
 * The promotion that the file browser may queue on its first resume. This build carries no
 * promotion, so there is never one to show.
 */
public class TextShape {
	public static boolean shouldShowPromo(Context context) {
		return false;
	}

	public static class PromoTask implements FileBrowserListener {
		private ActionCallback callback;

		@Override
		public void onOptionSelected(ActionCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onBrowserReady(FileBrowser browser) {
			callback.onResult(this, false);
		}
	}
}
