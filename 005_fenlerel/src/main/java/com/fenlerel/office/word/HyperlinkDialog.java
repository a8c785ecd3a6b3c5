/*
 * Dialog for creating or editing a hyperlink on the current selection. The form, with a display
 * text field and a link address field, is a non-selectable header of a list showing the document's
 * bookmarks sorted by name. Tapping a bookmark fills the address with "#" plus its name. Text
 * watchers keep OK enabled only while both fields are non-empty. OK hands the listener the address
 * and, if the user changed it, the new display text. Remove calls the listener's remove callback.
 * onStop detaches the watchers and drops the view and listener.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenlerel.office.AppResources.IdRes;
import com.fenlerel.office.AppResources.LayoutIds;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.word.documentModel.implementation.RangesTree.Range;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

class HyperlinkDialog extends AlertDialog 
	implements DialogInterface.OnClickListener, TextWatcher, AdapterView.OnItemClickListener 
{
	/**
	 * Receives the outcome of the dialog; each callback runs from a button click in onClick.
	 */
	public interface HyperlinkDialogListener 
	{
		void onRemoveLink();
		void onLinkApplied(CharSequence text, String link);
	}	
	
	/**
	 * A null selectedText means there is no text selection: the display field is then disabled and
	 * shows a placeholder string. removeEnabled decides whether the Remove button can be pressed.
	 */
	protected HyperlinkDialog (
		HyperlinkDialogListener listener, Context context, com.fenlerel.office.word.view.View documentView, CharSequence selectedText, 
		String initialLink, boolean removeEnabled)
	{
		super(context);
		this.documentView = documentView;
		this.listener = listener;
		this.selectedText = selectedText;
		this.initialLink = initialLink;
		this.removeEnabled = removeEnabled;
	}	
		
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		Context context = getContext ();
		
		LayoutInflater li = LayoutInflater.from (context);
		// The hyperlink form is added as a list header with isSelectable false, so it scrolls with
		// the bookmarks but never fires onItemClick.
		View dataline = li.inflate (LayoutIds.list, null);
		
		ListView listView = (ListView)dataline.findViewById (IdRes.list);		
		View v = li.inflate (LayoutIds.hyperlink_dialog, null);
		listView.addHeaderView (v, null, false);
		
		// The view and buttons must be set before super.onCreate, which builds the dialog content
		// from them; getButton below works only after that call.
		setView (dataline);
	        
        setButton (BUTTON_POSITIVE, context.getString (StringIds.ok), this); 
        setButton (BUTTON_NEUTRAL, context.getString (StringIds.cancel), this);  
        setButton (BUTTON_NEGATIVE, context.getString (StringIds.remove), this);        
        
		super.onCreate (savedInstanceState);
		
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog's text fields use the soft keyboard, and
		// the input mode asks for the keyboard to show on open.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
			WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
								
		getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
		
        // Walks up from the content to the nearest LinearLayout ancestor and hides its first
        // child; if no such ancestor is found, nothing is hidden.
        ViewParent buttonPanel = dataline.getParent ();
        while (
        	(buttonPanel != null) 
	        && 
	        (! (buttonPanel instanceof LinearLayout)) )
        {
        	buttonPanel = buttonPanel.getParent ();
        }
        if (buttonPanel != null)
        {
        	View firstChild = ((LinearLayout)buttonPanel).getChildAt (0);
        	if (firstChild != null)
        		firstChild.setVisibility (View.GONE);
        }
        
        // moving focus left from the OK button goes to the link address field
        getButton (BUTTON_POSITIVE).setNextFocusLeftId (IdRes.link_address);
		getButton (BUTTON_NEGATIVE).setEnabled (removeEnabled);
	}
	
	private EditText getDisplayTextEdit ()
	{
		return (EditText)findViewById (IdRes.display_text);
	}
	
	protected EditText getLinkAddressEdit ()
	{
		return (EditText)findViewById (IdRes.link_address);
	}
	
	protected ListView getBookmarkList ()
	{
		return (ListView)findViewById (IdRes.list);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onStart ()
	{						
		com.fenlerel.office.word.view.View docView = documentView;
		Collection<Range<ElementProperties>> bookmarks = docView.getBookmarks ();
		String[] bookmarkNames = new String [bookmarks.size ()];
		
		Iterator<Range<ElementProperties>> it = bookmarks.iterator ();
		for (int i = 0; i < bookmarkNames.length; i ++)
		{
			// Reads the string stored under key 400, with "" as the default, so a bookmark without
			// that value shows as an empty name and sorts first.
			String name = it.next ().getProperties ().getStringProperty (400, "");
			bookmarkNames [i] = name;
		}
		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		Arrays.sort (bookmarkNames);
		
        ArrayAdapter<String> bookmarkAdapter = new ArrayAdapter<String> (
        	getContext (), LayoutIds.list_layout, bookmarkNames);
		
		getBookmarkList ().setAdapter (bookmarkAdapter);
		getBookmarkList ().setOnItemClickListener (this);
		EditText displayTextEdit = getDisplayTextEdit ();
		EditText linkAddressEdit = getLinkAddressEdit ();

		// The watchers are attached before the fields are filled, so the setText calls below fire
		// afterTextChanged and set OK's initial enabled state.
		displayTextEdit.addTextChangedListener (this);
		linkAddressEdit.addTextChangedListener (this);
		
		// if selection = null -> disable & set label
		if (selectedText == null)
		{
			displayTextEdit.setText (StringIds.sel_in_doc);
			displayTextEdit.setEnabled (false);
		}
		else
		{
			displayTextEdit.setText (selectedText);
		}
		
		linkAddressEdit.setText (initialLink);
		
		// An empty but present selection puts focus on the display text so the user can type it;
		// otherwise focus goes to the address.
		if ( (selectedText != null) && (selectedText.length () <= 0) )
			displayTextEdit.requestFocus ();
		else
			linkAddressEdit.requestFocus ();
		
		if (bookmarkNames.length == 0)
		{
			findViewById (IdRes.bookmarks_label).setVisibility (View.GONE);
		}
	}
	
	@Override
	protected void onStop ()
	{		
		getLinkAddressEdit ().removeTextChangedListener (this);
		getDisplayTextEdit ().removeTextChangedListener (this);		
		
		// With these cleared, onClick and applyLink skip the listener calls once the dialog has
		// stopped.
		documentView = null;
		listener = null;
	}

	static public HyperlinkDialog create (
		HyperlinkDialogListener listener, Context context, com.fenlerel.office.word.view.View documentView, CharSequence selectedText,
		String initialLink, boolean removeEnabled)
	{
		return new HyperlinkDialog (listener, context, documentView, selectedText, initialLink, removeEnabled);
	}
	
	public void onClick (DialogInterface dialog, int which)
	{		
		// The neutral Cancel button has no case here, so the dialog closes without a callback.
		switch (which)
		{
		case BUTTON_POSITIVE:
			applyLink ();
			break;
		case BUTTON_NEGATIVE:
			if (listener != null)
				listener.onRemoveLink ();
			break;
		}
	}

	private void applyLink () 
	{
        if (listener != null)
        {
            String link = getLinkAddressEdit ().getText ().toString ();
            
            if (link.length () >= 4)
            {
            	if (link.substring (0, 4).equalsIgnoreCase ("www."))
            	{
            		link = "http://" + link;
            	}	
            }//if            
            
            Editable text = getDisplayTextEdit ().getText ();
            
        	// The listener gets null for the text when there was no selection or when the selected
        	// text was left unchanged. Only an edited display text is passed on.
        	if ( (selectedText == null) || TextUtils.equals(selectedText, text))
        		text = null;
            
            listener.onLinkApplied (text, link);
        }
	}

	public void onItemClick (AdapterView<?> parent, View view, int position, long id)
	{
		ListView bookMarks = getBookmarkList ();
		if (parent == bookMarks)
		{
			// getItemAtPosition accounts for the header, so the position maps to the right
			// bookmark name; choosing "Intro" sets the address to "#Intro".
			String linkAddress = "#" + (String)bookMarks.getItemAtPosition (position);
			getLinkAddressEdit().setText(linkAddress);
			getLinkAddressEdit().invalidate();
		}
	}

	public void afterTextChanged (Editable s)
	{
		// Runs for edits in either field and checks both, so OK is enabled only when the address
		// and the display text each hold at least one character.
		getButton(BUTTON_POSITIVE).setEnabled (
			(getLinkAddressEdit().getText().length () > 0) 
            && 
			(getDisplayTextEdit().getText().length () > 0) );
	}

	public void beforeTextChanged (CharSequence s, int start, int count, int after) 
	{}
		
	public void onTextChanged (CharSequence s, int start, int before, int count) 
	{}
	
	private com.fenlerel.office.word.view.View documentView;
	private HyperlinkDialogListener listener;
	private CharSequence selectedText;
	private String initialLink;
	private boolean removeEnabled;        
}
