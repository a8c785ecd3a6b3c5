/*
 * Asks the user for a bookmark name and hands it to a BookmarkNameListener when OK is pressed.
 * While the dialog is started it watches the name field. After every edit it trims whitespace by
 * code point and enables OK only when what remains is a valid name, so submit only sees valid
 * input. onCreate must run first to inflate the view and add both buttons. onStart then attaches
 * the watcher and clears the field, and onStop detaches the watcher; Cancel just closes the
 * dialog.
 */
package com.fenlerel.office.word;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.fenlerel.office.AppResources;

public class AddBookmarkDialog
        extends AlertDialog
        implements DialogInterface.OnClickListener
                 , TextWatcher
{
    /**
     * Receives the entered name with its surrounding whitespace removed, and only after OK is
     * pressed.
     */
    public static interface BookmarkNameListener { void onNameEntered(String bookmarkName); }

    public AddBookmarkDialog(Context context, BookmarkNameListener listener)
    {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(AppResources.LayoutIds.add_bookmark_dialog, null);
        // The view and both buttons are set before super.onCreate, which lays the dialog out from
        // them; both buttons send their clicks to onClick.
        setView(contentView);

        setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(AppResources.StringIds.ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(AppResources.StringIds.cancel), this);
        setTitle(AppResources.StringIds.insert_bookmark_dlg_title);
        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        // Stretches the dialog to the full available width while its height follows the content.
        window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams params = window.getAttributes();
        // Asks for the soft keyboard to be shown when the dialog's window opens, so the name can
        // be typed at once.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The watcher is attached before the text is cleared, so setText("") fires
        // afterTextChanged and OK starts out disabled each time the dialog starts.
        this.getNameEdit().addTextChangedListener(this);
        this.getNameEdit().setText("");
    }

    @Override
    protected void onStop()
    {
        // Detached on stop so a stopped dialog no longer touches the OK button; onStart adds it
        // again.
        this.getNameEdit().removeTextChangedListener(this);
        super.onStop();
    }

    protected EditText getNameEdit()
    {
        return (EditText) findViewById(AppResources.IdRes.bookmark_name_edit);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        // The negative button needs no work here, because AlertDialog dismisses the dialog after
        // either button.
        if (which == DialogInterface.BUTTON_POSITIVE) this.submit();
    }

    protected void submit()
    {
        // With no listener set, the entered name is dropped.
        if (this.listener != null)
        {
            CharSequence name = this.getNameEdit().getText();
            // Trims with the same helpers as afterTextChanged, and OK is only enabled for a valid
            // trimmed name, so begin is below end here. Example: "  ab " gives begin 2, end 4 and
            // the name "ab".
            int begin = firstNonWhitespace(name);
            int end = lastNonWhitespace(name);
            assert begin < end;
            name = name.subSequence(begin, end);
            assert isValidBookmarkName(name, 0, name.length());
            this.listener.onNameEntered(name.toString());
        }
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
    public void afterTextChanged(Editable editable)
    {
        // Recomputed on every edit: OK is enabled only when the trimmed range is non-empty, starts
        // with a letter and holds only letters, digits and underscores.
        int begin = firstNonWhitespace(editable);
        int end = lastNonWhitespace(editable);
        boolean nameValid = isValidBookmarkName(editable, begin, end);
        this.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(nameValid);
    }

    /**
     * Walks whole code points so surrogate pairs are never split; returns the text length when the
     * text is empty or all whitespace.
     */
    protected static int firstNonWhitespace(CharSequence text)
    {
        final int length = text.length();
        int index;
    FOR:
        for (index = 0; index < length; )
        {
            int codePoint = Character.codePointAt(text, index);
            if (!Character.isWhitespace(codePoint)) break FOR;
            index += Character.charCount(codePoint);
        }
        return index;
    }

    /**
     * Returns the index just past the last non-whitespace code point, walking backward by code
     * point. It returns 0 for empty or all-whitespace text, so begin is then not below end.
     */
    protected static int lastNonWhitespace(CharSequence text)
    {
        int index;
    FOR:
        for (index = text.length(); index > 0; )
        {
            int codePoint = Character.codePointBefore(text, index);
            if (!Character.isWhitespace(codePoint)) break FOR;
            index -= Character.charCount(codePoint);
        }
        return index;
    }

    /**
     * Checks [begin, end): the first code point must be a letter, and each later one must be a
     * letter, a digit or '_'. Examples: "a_1" passes, while "1a", "a-b" and an empty range fail.
     */
    protected static boolean isValidBookmarkName(CharSequence name, int begin, int end)
    {
        if (begin < end)
        {
            int codePoint = Character.codePointAt(name, begin);
            begin += Character.charCount(codePoint);

            if (Character.isLetter(codePoint))
            {
            FOR:
                for (; begin < end;)
                {
                    codePoint = Character.codePointAt(name, begin);
                    begin += Character.charCount(codePoint);
                    if (Character.isLetterOrDigit(codePoint)) continue;
                    if (codePoint == '_') continue;

                        // this char is not valid in a bookmark name
                    return false;
                }
                    // all chars are valid
                return true;
            }
        }

        return false;
    }

    /**
     * May be null; submit then does nothing.
     */
    protected BookmarkNameListener listener;
}
