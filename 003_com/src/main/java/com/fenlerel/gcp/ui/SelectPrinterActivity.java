/*
 * Lets the user tick one or more printers from a list loaded for an account and save that choice.
 * onCreate reads the account from the intent, wires the Send and Cancel buttons, disables Send and
 * starts loading printers. onPrintersLoaded wraps each printer in a PrinterItem that shares one
 * SelectionTracker and shows the items in the list. Each checkbox toggle updates its item and the
 * tracker's count, and the tracker enables Send only while something is ticked. Send saves the
 * items through PrinterService and finishes with RESULT_OK; any other click finishes without a
 * result.
 */
package com.fenlerel.gcp.ui;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenlerel.gcp.PrinterService;
import com.fenlerel.gcp.tasks.PrinterLoader;
import com.fenlerel.gcp.model.impl.Printer;
import com.fenlerel.office.R;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

import java.util.List;

public class SelectPrinterActivity extends ListActivity
  implements View.OnClickListener, PrinterLoader.PrinterLoadCallback
{

  private SelectionTracker selectionTracker;

  private PrinterItem[] printers;

  //---------------------------------------------------------------------------

  @Override
  public void onClick(final View view) {
    // Only the Send and Cancel buttons have this listener, so any id other than Send means cancel.
    if (view.getId() == R.id.send_button) {
      confirmSelection();
    } else {
      finish();
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.select_printer);

    final BaseAccount account = (BaseAccount) getIntent().getSerializableExtra("com.fenlerel.office.onlineDocs.SelectAccountActivity.account");

    getListView().setEmptyView(findViewById(android.R.id.empty));
    final View sendBtn = findViewById(R.id.send_button);
    sendBtn.setOnClickListener(this);
    // Send starts disabled and the tracker enables it once the first printer is ticked, so
    // confirmSelection cannot run before printers is set.
    sendBtn.setEnabled(false);
    selectionTracker = new SelectionTracker(sendBtn);
    final View cancelBtn = findViewById(R.id.cancel_button);
    cancelBtn.setOnClickListener(this);

    // The activity is itself the load callback, so the result arrives in onPrintersLoaded.
    PrinterService.loadPrinters(this, account, "", this);
  }

  @Override
  protected void onDestroy() {
    printers = null;
    super.onDestroy();
  }

  @Override
  public void onPrintersLoaded(final List<Printer> printerList) {
    // A null or empty result sets no adapter, so the list's empty view stays on screen.
    if (printerList != null && printerList.size() > 0) {
      printers = toItems(printerList);
      final PrinterAdapter adapter = new PrinterAdapter(this, printers);
      getListView().setAdapter(adapter);
    }
  }

  //---------------------------------------------------------------------------

  private void confirmSelection() {
    PrinterService.saveSelectedPrinters(this, printers);
    setResult(RESULT_OK);
    finish();
  }

  //---------------------------------------------------------------------------

  private PrinterItem[] toItems(final List<Printer> printerList) {
    final int n = printerList.size();
    final PrinterItem[] printers = new PrinterItem[n];
    for (int i = 0; i < n; i++) {
      printers[i] = new PrinterItem();
      printers[i].printer = printerList.get(i);
      printers[i].tracker = selectionTracker;
    }
    return printers;
  }

  //---------------------------------------------------------------------------

  private static class PrinterAdapter extends ArrayAdapter<PrinterItem> {
    public PrinterAdapter(final Context context, final PrinterItem[] objects) {
      super(context, R.layout.printer_list_item, R.id.printer_name, objects);
    }

    /**
     * Returning false for every row makes rows unclickable; selection changes only through each
     * row's checkbox.
     */
    @Override
    public boolean isEnabled(final int position) {
      // disable regular click
      return false;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
      final View view = super.getView(position, convertView, parent);

      final PrinterItem item = getItem(position);

      final TextView title = (TextView) view.findViewById(R.id.printer_name);
      title.setText(item.getPrinter().getDisplayName());

      final CheckBox checkBox = (CheckBox) view.findViewById(R.id.printer_checkbox);
      // The listener is removed before setChecked so that restoring the state of a recycled row
      // does not fire onCheckedChanged and skew the tracker's count; the row's own item is
      // attached afterwards.
      checkBox.setOnCheckedChangeListener(null);
      checkBox.setChecked(item.isSelected());
      checkBox.setOnCheckedChangeListener(item);

      return view;
    }

  }

  //---------------------------------------------------------------------------

  public static class PrinterItem implements CompoundButton.OnCheckedChangeListener {
    private boolean selected;
    private Printer printer;
    private SelectionTracker tracker;

    public PrinterItem() {}

    public boolean isSelected() {
      return selected;
    }

    public Printer getPrinter() {
      return printer;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
      // Each real toggle reports to the shared tracker once.
      selected = isChecked;
      tracker.updateSelection(selected);
    }

  }

  //---------------------------------------------------------------------------

  // Enables the button while at least one item is selected.
  private static class SelectionTracker {
    int selectedCount = 0;
    View button;

    SelectionTracker(final View button) {
      this.button = button;
    }

    /**
     * Counts ticked items across all rows. Example: ticking two printers goes 0→1 (Send enabled)
     * then 1→2; unticking both goes 2→1 (still enabled) then 1→0 (disabled).
     */
    void updateSelection(final boolean selected) {
      if (selected) {
        ++selectedCount;
        if (selectedCount == 1) {
          button.setEnabled(true);
        }
      } else {
        --selectedCount;
        if (selectedCount == 0) {
          button.setEnabled(false);
        }
      }
    }
  }
}
