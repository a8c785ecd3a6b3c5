/*
 * Lets the user pick a folder and type a file name, then returns the target file URI as the
 * activity result. The "extension" extra filters the listed files and supplies an extension for
 * names that have none. Confirm is enabled only when a name is typed and the location is a real
 * folder. An existing file with the same name prompts before overwriting.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListHelper;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.Pair2;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SaveFileBrowserPage extends IntentNavigationHandler implements TextWatcher, View.OnClickListener
{
	private FileOpenTask.IconResolver fileFilter;
	/**
	 * Lowercase and without a leading dot; empty when no extension extra was given.
	 */
	private ArrayList<String> extensions;

	public SaveFileBrowserPage(FileBrowser fb)
	{
		super(fb);
	}

	private EditText getFileNameField()
	{
		return (EditText) browser.findViewById(R.id.file_name_edit);
	}
	
	private ImageButton getBrowseButton()
	{
		return (ImageButton) browser.findViewById(R.id.browse_button);
	}

	private ImageButton getConfirmButton()
	{
		return (ImageButton) browser.findViewById(R.id.confirm_button);
	}
	
	/**
	 * Returns null when FileUtils.checkFileName reports 0, and the invalid-name message for any
	 * other count.
	 */
	private CharSequence getNameError()
	{
		int count = FileUtils.checkFileName(getFileNameField().getText().toString());
		return count == 0 ? null : browser.getString(R.string.invalid_file_name);
	}

	@Override
	protected void navigateTo(String newUri, String title)
	{
		// Confirm stays disabled while navigation runs; showFiles re-evaluates it once the new
		// listing is shown.
		disableConfirmButton();
		super.navigateTo(newUri, title);
	}
	
	private void updateConfirmButton()
	{
		boolean enable = true;
		try 
		{
			boolean accountEnable = true;
			// For account URIs, the account manager decides whether the location is a folder that
			// can take the file.
			if(browser.currentUri.getScheme().equals("account"))
				accountEnable = browser.accountManager().isFolderUri(browser.currentUri);
			enable = getFileNameField().getText().length() > 0 && 
					browser.isRootShown == false && 
					browser.isRemoteFiles == false && 
					browser.loadTask == null && 
					accountEnable;
		} 
		catch (SecurityException e)
		{
			enable = false;
			if(DebugFlags.debug)
			{
				e.printStackTrace();
			}
		}
		getConfirmButton().setEnabled(enable);
	}

	private void updateBrowseButton()
	{
		getBrowseButton().setEnabled(browser.isRootShown == false);
	}

	private void disableConfirmButton()
	{
		getConfirmButton().setEnabled(false);
	}

	@Override
	public boolean handleBack(boolean haveChild)
	{
		// Returns false while a child exists, leaving the back press to the child.
		return haveChild ? false : super.handleBack(haveChild);
	}


	@Override
	public void afterTextChanged(Editable s)
	{
		updateConfirmButton();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public int getLayoutResId()
	{
		return R.layout.save_file_browser_page;
	}

	@Override
	public boolean isSearchMode()
	{
		return true;
	}

	@Override
	public void showFiles(final FileOpenTask openTask, FileListEntry [] files)
	{
		super.showFiles(openTask, files);
		updateConfirmButton();
		updateBrowseButton();
	}
	
	@Override
	public FileOpenTask.IconResolver getTypeResolver(int index)
	{
		return fileFilter;
	}

	/**
	 * Expects a lowercase path. With extensions [docx, doc], "report.doc" matches and "report"
	 * does not; an empty list matches every path.
	 */
	boolean matchesExtension(String path)
	{
		if(this.extensions.size() > 0)
		{
			for(int i = 0; i < extensions.size(); i++)
			{
				String ext = extensions.get(i);
				if(path.endsWith("." + ext))
					return true;
			}
			return false;
		}
		else
		{
			return true;
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v == getBrowseButton())
		{
			// Browse steps one entry back in the history and opens it.
			Pair2<String, String> e = popHistory();
			openHistoryEntry(e);
		}
		else if(v == getConfirmButton())
		{
			CharSequence errorMsg = getNameError();
			EditText et = getFileNameField();
			et.setError(errorMsg);

			if(errorMsg == null)
			{
				String name = et.getText().toString();
				if(matchesExtension(name.toLowerCase()) == false)
				{
					// Reached only with a non-empty list, since an empty list matches everything;
					// "report" with [docx] becomes "report.docx".
					name = name + "." + this.extensions.get(0);
				}

				// Looks up the lowercase name among the entries of the current listing.
				FileListEntry fle = browser.findByName(name.toLowerCase());
				if(fle != null)
				{
					// Ask before overwriting an existing file
					AlertDialog.Builder bld = ThemedAlertDialog.createBuilder(browser);

					bld.setTitle(R.string.overwrite_title);
					bld.setMessage(browser.getString(R.string.overwrite_message, name));

					// An overwrite returns the existing entry's own URI.
					bld.setPositiveButton(R.string.yes, new SaveAction(fle.getUriString()));
					bld.setNegativeButton(R.string.no, null);

					bld.show();
				}
				else
				{
					// A new file's URI is the current folder with the encoded name appended, so
					// "my file.docx" becomes "my%20file.docx".
					new SaveAction(Uri.withAppendedPath(browser.currentUri, Uri.encode(name)).toString()).saveResultAndFinish();
				}
			}
		}
	}

	class SaveAction implements DialogInterface.OnClickListener
	{
		SaveAction(String filePath)
		{
			this.filePath = filePath;
		}

		String filePath;

		public void onClick(DialogInterface dialog, int which)
		{
			saveResultAndFinish();
		}

		/**
		 * Returns the URI as data with RESULT_OK and closes the browser activity.
		 */
		public void saveResultAndFinish()
		{
			Intent i = new Intent();
			Uri uri = Uri.parse(filePath);
			i.setData(uri);
			browser.setResult(Activity.RESULT_OK, i);
			browser.finish();
		}
	}

	public static class ExtensionIconLookup extends FileListHelper.ExtensionTypeResolver
	{
		ArrayList<String> extensionList;

		public ExtensionIconLookup(ArrayList<String> extensionList)
		{
			this.extensionList = extensionList;
		}

		@Override
		public int resolveIcon(String fileName)
		{
			boolean found = false;
			for(int i = 0; i < this.extensionList.size() && !found; i++)
			{
				// extensionList holds lowercase extensions
				if(!this.extensionList.get(i).equals(fileName))
				{
					continue;
				}
				found = true;
			}

			if(!found)
			{
				return -1;
			}

			int result = super.resolveIcon(fileName);

			if(result == -1)
			{
				result = R.drawable.default_file_icon;
			}

			return result;
		}
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		// These browser flags are set before super.onCreate so they apply when it runs.
		browser.showWelcome = false;
		browser.isGetContentNoRoot = true;
		browser.showCheckboxes = false;

		Intent intent = browser.getIntent();

		String extension = intent.getStringExtra("extension");
		this.extensions = new ArrayList<String>();

		if(extension != null)
		{
			// Splits on semicolons, lowercases and strips one leading dot, so ".DOCX;pdf" gives
			// [docx, pdf].
			StringTokenizer st = new StringTokenizer(extension, ";");
			while(st.hasMoreTokens())
			{
				String name = st.nextToken().toLowerCase();
				if(name.startsWith("."))
				{
					name = name.substring(1);
				}
				extensions.add(name);
			}
			this.fileFilter = new ExtensionIconLookup(extensions);
		}
		else
		{
			// Without the extra, the extended resolver is used and the extension list stays empty.
			this.fileFilter = new BrowserController.ExtendedTypeResolver();
		}

		super.onCreate(icicle);

		getBrowseButton().setOnClickListener(this);
		getConfirmButton().setOnClickListener(this);

		// Confirm starts disabled; afterTextChanged enables it once the rules in
		// updateConfirmButton hold.
		disableConfirmButton();
		getFileNameField().addTextChangedListener(this);

		String fileName = intent.getStringExtra("name");
		
		if(fileName != null)
		{
			EditText edit = getFileNameField();
			
			// The suggested name gets the first extension, so "report" with [docx] becomes
			// "report.docx", and the whole text is selected.
			if(extensions.size() > 0)
			{
				fileName += "." + extensions.get(0);
			}
			
			edit.setText(fileName);
			edit.selectAll();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = browser.getSupportMenuInflater();
		inflater.inflate(R.menu.save_file_browser_menu, menu);
		return true;
	}

	@Override
	public void onDestroy()
	{
		getConfirmButton().setOnClickListener(null);
		getBrowseButton().setOnClickListener(null);
		super.onDestroy();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		AbsListView lv = browser.currentListView();
		Object o = lv.getItemAtPosition (position);
		FileBrowser.FileItem fi = (FileBrowser.FileItem) o;
		// Directories navigate as usual; a click on a file copies its name into the name field,
		// which fires afterTextChanged.
		if(fi.file.isDirectory())
		{
			super.onItemClick(parent, view, position, id);
		}
		else
		{
			EditText et = getFileNameField();
			et.setText(fi.file.getFileName());
		}
	}
	
	/**
	 * The menu's Up does what the browse button does: one history step back.
	 */
	@Override
	public boolean isItemEnabled(int id)
	{
		if(id == R.id.menu_up)
		{
			onClick(getBrowseButton());
			return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mi = menu.findItem(R.id.menu_up);
		mi.setEnabled(!browser.currentUri.toString().equals("root://"));
		return true;
	}
}
