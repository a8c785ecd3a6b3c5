package com.fenlerel.office;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.fenlerel.office.ui.TextInputDialog;
import com.fenlerel.office.ui.ValidatingTextDialog;
import com.fenlerel.util.FileUtils;

import java.io.File;

/**
 * Asks for a new name of a file or folder in a folder. OK stays disabled, with the reason shown,
 * while the name is empty, holds a character no file name may have, or names another item that
 * already exists there.
 */
public class RenameDialog extends ValidatingTextDialog {
	public interface RenameListener {
		void renameSelected(String name);
	}

	private final int buttonTextRes;

	private RenameDialog(Context context, InputListener listener, InputValidator validator, int titleRes,
			String text, int buttonTextRes) {
		super(context, 0, listener, validator, titleRes, R.string.enter_name, text, 0);
		this.buttonTextRes = buttonTextRes;
	}

	public static Dialog create(Context context, RenameListener listener, String name, String folderPath,
			boolean isDirectory) {
		return createDialog(context, listener, name, folderPath, isDirectory, R.string.rename, 0);
	}

	public static Dialog createWithButtonText(Context context, RenameListener listener, String name,
			String folderPath, boolean isDirectory, int buttonTextRes) {
		return createDialog(context, listener, name, folderPath, isDirectory, R.string.new_folder, buttonTextRes);
	}

	private static Dialog createDialog(final Context context, final RenameListener listener, final String name,
			final String folderPath, boolean isDirectory, int titleRes, int buttonTextRes) {
		NameValidator validator = new NameValidator(context, name, folderPath, isDirectory);
		InputListener input = new InputListener() {
			@Override
			public void onInputConfirmed(int requestCode, String value) {
				listener.renameSelected(value.trim());
			}

			@Override
			public void onInputCancelled(int requestCode) {
			}

			@Override
			public void onNeutralClicked(int requestCode) {
			}
		};
		return new RenameDialog(context, input, validator, titleRes, name, buttonTextRes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (buttonTextRes != 0) {
			getButton(AlertDialog.BUTTON_POSITIVE).setText(buttonTextRes);
		}
	}

	/**
	 * Checks a name against the rules of file names and against the items of the folder. The
	 * original name itself is accepted, so an unchanged name is no error. A file's name is checked
	 * with the extension that the rename adds when the typed name lacks it.
	 */
	static class NameValidator implements TextInputDialog.InputValidator {
		private final Context context;
		private final String originalName;
		private final String folderPath;
		private final boolean isDirectory;
		private int errorRes;

		NameValidator(Context context, String originalName, String folderPath, boolean isDirectory) {
			this.context = context;
			this.originalName = originalName;
			this.folderPath = folderPath;
			this.isDirectory = isDirectory;
		}

		@Override
		public boolean isValid(int requestCode, String value) {
			String name = value.trim();
			int check = FileUtils.checkFileName(name);
			if (check == 1) {
				errorRes = R.string.name_empty;
				return false;
			}
			if (check != 0) {
				errorRes = R.string.invalid_file_name;
				return false;
			}
			String extension = "." + FileUtils.getExtension(originalName);
			if (!isDirectory && extension.length() > 1 && !name.endsWith(extension)) {
				name = name + extension;
			}
			if (folderPath != null && !name.equals(originalName) && new File(folderPath, name).exists()) {
				errorRes = R.string.name_exists;
				return false;
			}
			errorRes = 0;
			return true;
		}

		@Override
		public String getErrorMessage() {
			return errorRes != 0 ? context.getString(errorRes) : null;
		}
	}
}
