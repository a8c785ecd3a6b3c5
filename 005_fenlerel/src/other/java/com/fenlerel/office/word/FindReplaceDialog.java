/*
 * Shows a find/replace form and records which button closed it, for the caller to read once the
 * dialog is gone. onCreate loads the layout, applies the document settings to both text fields,
 * clears the case checkbox and starts with both action buttons disabled. onStart attaches the text
 * watcher and the click listener and resets the result to 2. onStop detaches them again. Edits to
 * the find field enable or disable the buttons through updateButtonState, and after dismissal
 * getResult, getFlags and the two text getters report the outcome.
 */
package com.fenlerel.office.word;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.word.documentModel.DocumentSettings;

public final class FindReplaceDialog extends Dialog {
  class ButtonClickListener implements android.view.View.OnClickListener {
    public void onClick(final View v) {
      final int onClickId = v.getId();

      // Replace all records 1 and find records 0; both then dismiss, which is when getResult
      // becomes valid.
      if (onClickId == AppResources.IdRes.replace_all) {
        // replace all
        _result = 1;
        dismiss();
      } else if (onClickId == AppResources.IdRes.find) {
        // find
        _result = 0;
        dismiss();
      }
    }
  }

  private final class SearchTextWatcher implements TextWatcher {
    public void afterTextChanged(final Editable s) {
      updateButtonState(s);
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start,
                                  final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start,
                              final int before, final int count) {
    }
  }

  /**
   * Outcome code: 0 for find, 1 for replace all, 2 when closed without either button; reset to 2
   * on every onStart.
   */
  private int                _result;

  /**
   * Mirrors the enabled state of both action buttons, so updateButtonState only touches them when
   * the find text switches between empty and non-empty.
   */
  private boolean            buttonsEnabled;

  private SearchTextWatcher  textWatcher;

  public FindReplaceDialog(final Context context) {
    super(context);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceJnState) {
    super.onCreate(savedInstanceJnState);
    setContentView(AppResources.LayoutIds.word_replace_dialog);
    setTitle(AppResources.StringIds.word_replace_dialog_title);

    final Window w = getWindow();
    w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT);
    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    final DocumentSettings appSettings = DocumentSettings.getInstance();

    com.fenlerel.widgets.EditTextUtils.applySettings(getFindEdit(),
        appSettings);
    com.fenlerel.widgets.EditTextUtils.applySettings(getReplaceEdit(), appSettings);

    getCaseSenseCheckBox().setChecked(false);
    disableButtons();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A new watcher on each start, removed again in onStop, so listeners do not pile up when the
    // dialog is shown repeatedly.
    textWatcher = new SearchTextWatcher();
    getFindEdit().addTextChangedListener(textWatcher);

    final ButtonClickListener listener = new ButtonClickListener();
    getFindButton().setOnClickListener(listener);
    getReplaceAllButton().setOnClickListener(listener);
    // cancelled unless a button is pressed
    _result = 2;

    // Syncs the buttons with text already in the find field, since the watcher only reacts to
    // later edits.
    updateButtonState(getFindEdit().getText());
  }

  @Override
  protected void onStop() {
    getFindButton().setOnClickListener(null);
    getReplaceAllButton().setOnClickListener(null);
    getFindEdit().removeTextChangedListener(textWatcher);
    textWatcher = null;
    super.onStop();
  }

  /**
   * With the buttons disabled, text "a" enables them; with them enabled, an empty text disables
   * them; any other case leaves them unchanged.
   */
  void updateButtonState(final CharSequence s) {
    if (buttonsEnabled) {
      if (s.length() <= 0) {
        disableButtons();
      }
    } else if (s.length() > 0) {
      enableButtons();
    }
  }

  private EditText getFindEdit() {
    final View v = findViewById(AppResources.IdRes.find_edit);
    assert v instanceof EditText;
    return (EditText) v;
  }

  private EditText getReplaceEdit() {
    final View v = findViewById(AppResources.IdRes.replace_edit);
    assert v instanceof EditText;
    return (EditText) v;
  }

  private Button getFindButton() {
    final View v = findViewById(AppResources.IdRes.find);
    assert v instanceof Button;
    return (Button) v;
  }

  private Button getReplaceAllButton() {
    final View v = findViewById(AppResources.IdRes.replace_all);
    assert v instanceof Button;
    return (Button) v;
  }

  private CheckBox getCaseSenseCheckBox() {
    final View v = findViewById(AppResources.IdRes.case_sense);
    assert v instanceof CheckBox;
    return (CheckBox) v;
  }

  private void enableButtons() {
    buttonsEnabled = true;
    getReplaceAllButton().setEnabled(true);
    getFindButton().setEnabled(true);
  }

  private void disableButtons() {
    buttonsEnabled = false;
    getReplaceAllButton().setEnabled(false);
    getFindButton().setEnabled(false);
  }

  /**
   * Only valid after the dialog has been hidden, as the assertion requires.
   */
  public int getResult() {
    assert !isShowing();
    return _result;
  }

  /**
   * Sets flag in flagN when flagListSense is true and clears it otherwise; for example, (2, 4,
   * true) gives 6 and (2, 4, false) gives 2.
   */
  private static int combineFlags(final int flagN, final int flag, final boolean flagListSense) {
    if (flagListSense) {
      return flagN | flag;
    } else {
      return flagN & ~flag;
    }
  }

  /**
   * Gives 6 when the case checkbox is checked and 2 otherwise.
   */
  public int getFlags() {
    // forward search, optionally case sensitive
    return combineFlags(2,
        4,
        getCaseSenseCheckBox().isChecked());
  }

  /**
   * Never returns null: a null text from the field becomes an empty sequence, and the same holds
   * for getReplaceText.
   */
  public CharSequence getFindText() {
    final CharSequence s = getFindEdit().getText();
    return s == null ? "" : s;
  }

  public CharSequence getReplaceText() {
    final CharSequence s = getReplaceEdit().getText();
    return s == null ? "" : s;
  }
}
