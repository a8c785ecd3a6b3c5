/*
 * Manages the saved printers outside printing. The list is loaded from PrinterService in onCreate
 * and again in every onResume, so it reflects changes made on the screens it opens. A tap opens
 * PrinterDetailsActivity for that printer and a long press offers settings and delete. The add
 * button starts the account flow of PrintActivityLauncher, whose results come back as request
 * codes 0 and 1. The selectedPrinter field carries the row chosen by a tap or long press to the
 * action that follows.
 */
package com.fenlerel.gcp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.gcp.PrintActivityLauncher;
import com.fenlerel.gcp.PrinterService;
import com.fenlerel.gcp.model.impl.Printer;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;

import java.util.List;

public class PrintersActivity extends ListActivity implements DialogInterface.OnClickListener, View.OnClickListener
{
    // --------------------------------------------------------------------------------------------

    static class PrinterAdapter extends ArrayAdapter<Printer>
    {
        /**
         * Same row layout as the print screen's list, without the icon popup.
         */
        public PrinterAdapter(Context context, List<Printer> printers)
        {
            super(context, AppResources.AppLayouts.printer_list_item, AppResources.AppViewIds.printer_name, printers);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View row = super.getView(position, convertView, parent);
            Printer printer = getItem(position);

            // fill title
            TextView titleView = (TextView) row.findViewById(AppResources.AppViewIds.printer_name);
            titleView.setText(printer.getDisplayName());
            TextView subtitleView = (TextView) row.findViewById(AppResources.AppViewIds.printer_subtitle);
            subtitleView.setText(printer.getSubtitle());

            return row;
        }
    }

    // --------------------------------------------------------------------------------------------

    private Printer selectedPrinter;
    private PrintActivityLauncher accountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.AppLayouts.printers_activity);

        // initialize the accountInfo manager
        accountManager = new PrintActivityLauncher(this);

        // show the empty view while the list has no items
        ListView listView = getListView();
        listView.setEmptyView(findViewById(android.R.id.empty));
        // Registering the activity makes long presses call onCreateContextMenu below.
        listView.setOnCreateContextMenuListener(this);

        loadPrinters();

        // init the add printer button
        findViewById(AppResources.AppViewIds.add_printer_button).setOnClickListener(this);
    }

    private ArrayAdapter<Printer> getPrinterAdapter()
    {
        // No header or footer is added here, so the list's adapter is the PrinterAdapter directly.
        return (ArrayAdapter<Printer>) getListView().getAdapter();
    }

    /**
     * Each load replaces the adapter with a new one built from a fresh list.
     */
    private void loadPrinters()
    {
        // get the devices
        List<Printer> printers = PrinterService.listPrinters(this);
        // set the printer adapter
        setListAdapter(new PrinterAdapter(this, printers));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Rows whose item is not a printer are ignored.
        if (selectPrinter(position))
        {
            Intent intent = new Intent(this, PrinterDetailsActivity.class);
            // The printer is serialized under the class name, the key PrinterDetailsActivity
            // reads.
            intent.putExtra(Printer.class.getName(), selectedPrinter);
            startActivityForResult(intent, 2);
            super.onListItemClick(l, v, position, id);
        }
    }

    private boolean selectPrinter(int position)
    {
        Object item = getListView().getAdapter().getItem(position);
        if (item instanceof Printer)
        {
            selectedPrinter = (Printer) item;
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 0 brings back the account chosen for a new printer and hands it to the launcher.
        // Request 1 reloads on RESULT_OK, and request 2 is the details screen, whose result 10
        // means it deleted the printer.
        switch (requestCode)
        {
            case 0:
                if (resultCode == Activity.RESULT_OK)
                {
                    BaseAccount account = (BaseAccount) data.getSerializableExtra("com.fenlerel.office.onlineDocs.SelectAccountActivity.account");
                    accountManager.selectPrinter(account);
                }
                break;

            case 1:
                if (resultCode == Activity.RESULT_OK)
                    loadPrinters();
                break;

            case 2: // printer_details
                if (resultCode == 10) // printer removed
                    loadPrinters();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Started without a result request; onResume reloads the list when the settings screen closes.
     */
    private void openSettings()
    {
        Intent intent = new Intent(this, PrintSettingsActivity.class);
        intent.putExtra("printerId", selectedPrinter.getId());
        startActivity(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // buildContextMenu adds only FIRST+1 for delete and FIRST+2 for settings, the same ids
            // the print screen uses.
            case ContextMenu.FIRST + 1:
                showDeleteDialog();
                break;
            case ContextMenu.FIRST + 2:
                openSettings();
                break;
        }

        return super.onContextItemSelected(item);
    }

    private void showDeleteDialog()
    {
        Dialog dlg = ConfirmDialogs.createConfirmDialog(this, this);
        dlg.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Any exception while building the menu leaves it empty instead of propagating.
        try
        {
            buildContextMenu(menu, v, menuInfo);
        }
        catch (Throwable t)
        {
            menu.clear();
            menu.clearHeader();
        }
    }

    private void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (selectPrinter(info.position))
        {
            menu.setHeaderTitle(AppResources.AppStrings.printer_menu_title);
            menu.add(Menu.NONE, ContextMenu.FIRST + 2, Menu.NONE, AppResources.AppStrings.printer_settings_action);
            menu.add(Menu.NONE, ContextMenu.FIRST + 1, Menu.NONE, AppResources.AppStrings.delete_action);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button deletes: storage first, then the adapter, which refreshes the
        // list, and then the selection is cleared.
        if (which == Dialog.BUTTON_POSITIVE)
        {
            PrinterService.deletePrinter(this, selectedPrinter);
            getPrinterAdapter().remove(selectedPrinter);
            selectedPrinter = null;
        }
    }

    @Override
    public void onClick(View v)
    {
        // Starts the account choice; the picked account returns through onActivityResult as
        // request 0.
        if (v.getId() == AppResources.AppViewIds.add_printer_button)
            accountManager.selectAccount();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Also runs right after onCreate on first start and on every return from another screen,
        // rebuilding the list each time.
        loadPrinters();
    }
}
