/*
 * Shows the file passed in the launching intent (icon, name and size) above a list of saved
 * printers, and sends the file to the printer the user picks. A tap on a row prints at once. The
 * row icon opens a small popup and a long press opens a context menu, and both offer print,
 * settings and delete. Every one of these paths first stores the row's printer in selectedPrinter,
 * which the later actions read. The footer row starts adding a printer through the launcher, and
 * the results of that flow and of the settings screen come back through onActivityResult to reload
 * the list. When the intent asks for it, the file is deleted and the activity finished once
 * printing ends, fails or is cancelled, on back, or on destroy.
 */
package com.fenlerel.gcp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.gcp.PrintActivityLauncher;
import com.fenlerel.gcp.PrinterService;
import com.fenlerel.gcp.tasks.PrintCallbacks;
import com.fenlerel.gcp.model.impl.Printer;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PrintActivity extends Activity implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener,
                                                       PrintCallbacks.Listener
{
    // --------------------------------------------------------------------------------------------

    private class PrintPositionDialog extends Dialog implements View.OnClickListener
    {
        /**
         * Screen pixel position of the popup's top-left corner, already shifted by the two offset
         * dimensions.
         */
        private int positionX;
        private int positionY;

        /**
         * The popup's corner is the icon's screen position moved up and left by the offsets; for
         * example an icon at x 300 with a 40 px horizontal offset puts the popup's left edge at
         * 260. Each button then forwards to the activity's action for selectedPrinter.
         */
        public PrintPositionDialog(final Context context, final int positionX, final int positionY)
        {
            super(context, AppResources.AppStyles.printer_popup_dialog);
            final Resources res = context.getResources();
            this.positionX = positionX - res.getDimensionPixelOffset(AppResources.AppDimensions.printer_popup_offset_x);
            this.positionY = positionY - res.getDimensionPixelOffset(AppResources.AppDimensions.printer_popup_offset_y);
        }

        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if (id == AppResources.AppViewIds.print_button)
                PrintActivity.this.printFile();
            else if (id == AppResources.AppViewIds.settings_button)
                PrintActivity.this.openSettings();
            else if (id == AppResources.AppViewIds.delete_button)
                PrintActivity.this.showDeleteDialog();

            cancel();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            final Window window = getWindow();
            // requestFeature has to run before setContentView, which comes later in this method.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams lp = window.getAttributes();
            // Left|Top gravity makes lp.x and lp.y absolute distances from the screen's top-left
            // corner, matching the getLocationOnScreen coordinates the constructor started from.
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            lp.x = positionX;
            lp.y = positionY;
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.horizontalWeight = 0;
            lp.verticalWeight = 0;
            window.setAttributes(lp);

            // Tapping outside or pressing back closes the popup without running any action.
            setCancelable(true);
            setCanceledOnTouchOutside(true);
            setContentView(AppResources.AppLayouts.printer_popup);

            Button b;
            b = (Button) findViewById(AppResources.AppViewIds.print_button);
            b.setOnClickListener(this);
            b = (Button) findViewById(AppResources.AppViewIds.settings_button);
            b.setOnClickListener(this);
            b = (Button) findViewById(AppResources.AppViewIds.delete_button);
            b.setOnClickListener(this);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // A touch the content does not consume closes the popup on its first down event.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                cancel();
                return true;
            }

            return false;
        }
    }

    // --------------------------------------------------------------------------------------------

    private class PrinterListAdapter extends ArrayAdapter<Printer>
    {
        /**
         * The name text view is the adapter's default text target; getView then overwrites that
         * text with the display name.
         */
        public PrinterListAdapter(Context context, List<Printer> printers)
        {
            super(context, AppResources.AppLayouts.printer_list_item, AppResources.AppViewIds.printer_name, printers);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View row = super.getView(position, convertView, parent);
            Printer printer = getItem(position);

            // the icon opens the printer popup
            ImageView imageView = (ImageView) row.findViewById(AppResources.AppViewIds.icon);
            // The listener captures this row's position, so a recycled row gets a fresh listener
            // bound to its new position every time it is drawn.
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Selecting first makes selectedPrinter this row's printer, which the popup's
                    // buttons act on.
                    if (selectPrinter(position))
                        showPositionDialog(v);
                }
            });

            // fill title
            TextView titleView = (TextView) row.findViewById(AppResources.AppViewIds.printer_name);
            titleView.setText(printer.getDisplayName());
            TextView subtitleView = (TextView) row.findViewById(AppResources.AppViewIds.printer_subtitle);
            subtitleView.setText(printer.getSubtitle());

            return row;
        }
    }

    // --------------------------------------------------------------------------------------------

    private ListView printerList;
    /**
     * Comes from the intent data; its path is also what deleteFileAfterPrint removes.
     */
    private Uri fileUri;
    private String _mimeType;
    private String fileName;
    /**
     * Printer chosen by the last tap, long press or icon click; read by printFile, openSettings
     * and the delete confirmation, and cleared after a delete.
     */
    private Printer selectedPrinter;
    private PrintActivityLauncher accountManager;
    /**
     * Read from the "deleteFileAfterPrint" intent extra, false when absent.
     */
    private boolean deleteFileAfterPrint;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Any exception while building the menu, for example a long press on the footer row whose
        // position lies past the wrapped adapter's printers, leaves the menu empty instead of
        // propagating.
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
            // Item ids are FIRST for print, FIRST+1 for delete and FIRST+2 for settings, matched
            // in onContextItemSelected; the add order only sets the order shown, with settings
            // before delete.
            menu.add(Menu.NONE, ContextMenu.FIRST, Menu.NONE, AppResources.AppStrings.print_action);
            menu.add(Menu.NONE, ContextMenu.FIRST + 2, Menu.NONE, AppResources.AppStrings.printer_settings_action);
            menu.add(Menu.NONE, ContextMenu.FIRST + 1, Menu.NONE, AppResources.AppStrings.delete_action);
        }
    }

    /**
     * Looks the position up in the unwrapped printer adapter; returns false and leaves
     * selectedPrinter unchanged when the item is not a Printer.
     */
    private boolean selectPrinter(int position)
    {
        Object item = getPrinterAdapter().getItem(position);
        if (item instanceof Printer)
        {
            selectedPrinter = (Printer) item;
            return true;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.AppLayouts.print_activity);

        // initialize the accountInfo manager
        accountManager = new PrintActivityLauncher(this);

        // retrieve the URI data
        Intent intent = getIntent();
        fileUri = intent.getData();
        String scheme = fileUri.getScheme();
        long fileSize = 0;
        // For a content URI the size is found by reading the whole stream 8192 bytes at a time and
        // counting; a read error is only logged and leaves the size at what was counted so far, or
        // 0.
        if (scheme.equals("content"))
        {
            ContentResolver cr = getContentResolver();
            try
            {
                InputStream is = cr.openInputStream(fileUri);
                try
                {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) != -1)
                        fileSize += n;
                }
                finally
                {
                    is.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Any other scheme is treated as a file path; File.length gives 0 when the file does
            // not exist.
            File f = new File(fileUri.getPath());
            fileSize = f.length();
        }
        deleteFileAfterPrint = intent.getBooleanExtra("deleteFileAfterPrint", false);

        // get the widgets
        ImageView imageView = (ImageView) findViewById(AppResources.AppViewIds.file_icon);
        TextView titleView = (TextView) findViewById(AppResources.AppViewIds.file_name);
        TextView subtitleView = (TextView) findViewById(AppResources.AppViewIds.file_size);
        printerList = (ListView) findViewById(android.R.id.list);
        printerList.setOnItemClickListener(this);
        printerList.setOnCreateContextMenuListener(this);

        // fill UI data
        fileName = intent.getStringExtra("fileName");
        _mimeType = intent.getStringExtra("mimeType");
        // The icon comes from the MIME type's extension when the intent has one, otherwise from
        // the extension of the file name.
        int icon = LocalFileItem.getSmallIconForExtension(_mimeType != null ? LocalFileItem.getExtensionForMime(_mimeType)
                                                         : LocalFileItem.extractExtension(fileName));
        imageView.setImageResource(icon);
        titleView.setText(fileName);
        subtitleView.setText(FileUtils.formatFileSize(fileSize));

        // The footer is added before loadPrinters sets the adapter, so the list wraps the printer
        // adapter in a HeaderViewListAdapter, the type getPrinterAdapter casts to.
        addFooterView();
        loadPrinters();
    }

    @Override
    protected void onDestroy()
    {
        // Deletes the file and finishes only when the intent asked for deletion; otherwise this
        // does nothing.
        deleteFileAfterPrint();
        super.onDestroy();
    }

    private ArrayAdapter<Printer> getPrinterAdapter()
    {
        // Unwraps the footer wrapper the list puts around the PrinterListAdapter; requires that
        // loadPrinters has set an adapter.
        return (ArrayAdapter<Printer>) ((HeaderViewListAdapter) printerList.getAdapter()).getWrappedAdapter();
    }

    private void loadPrinters()
    {
        // When listPrinters returns null, the current adapter, if any, stays in place.
        List<Printer> printers = PrinterService.listPrinters(this);
        if (printers != null)
            printerList.setAdapter(new PrinterListAdapter(this, printers));
    }

    private void addFooterView()
    {
        View footerView = getLayoutInflater().inflate(AppResources.AppLayouts.printer_footer_item, printerList, false);
        // set image
        ImageView imageView = (ImageView) footerView.findViewById(AppResources.AppViewIds.icon);
        imageView.setImageResource(AppResources.AppDrawables.add_printer_icon);
        // set title
        TextView textView = (TextView) footerView.findViewById(AppResources.AppViewIds.text);
        textView.setText(AppResources.AppStrings.add_printer);

        // add view
        printerList.addFooterView(footerView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The footer is the last row, so its position equals the count minus one; it starts the
        // account selection for adding a printer instead of printing.
        if (position == printerList.getCount() - 1)
        {
            accountManager.selectAccount();
        }
        else
        {
            if (selectPrinter(position))
                printFile();
        }
    }

    private void printFile()
    {
        // Does nothing when no printer is selected, as after a delete cleared selectedPrinter.
        if (selectedPrinter != null)
            PrinterService.startPrint(this, selectedPrinter, fileUri, fileName, _mimeType, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 0 returns the account picked for a new printer and hands it to the launcher to
        // choose a printer on it; 1, and 10 from openSettings, reload the list when they end with
        // RESULT_OK.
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
            case 10:
                if (resultCode == Activity.RESULT_OK)
                    loadPrinters();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    private void openSettings()
    {
        if (selectedPrinter != null)
        {
            Intent intent = new Intent(this, PrintSettingsActivity.class);
            intent.putExtra("printerId", selectedPrinter.getId());
            // Request code 10 makes onActivityResult reload the list after the settings screen
            // returns RESULT_OK.
            startActivityForResult(intent, 10);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case ContextMenu.FIRST:
                printFile();
                break;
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
    public void onClick(DialogInterface dialog, int which)
    {
        // Only the positive button deletes: the printer is removed from storage and then from the
        // adapter, which refreshes the list. The selection is cleared so no later action targets
        // the deleted printer.
        if (which == Dialog.BUTTON_POSITIVE)
        {
            PrinterService.deletePrinter(this, selectedPrinter);
            getPrinterAdapter().remove(selectedPrinter);
            selectedPrinter = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // On back the file is deleted and the activity finished before the default back handling
        // runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
            event.getAction() == KeyEvent.ACTION_DOWN)
        {
            deleteFileAfterPrint();
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns true only when it deleted the file and finished the activity, so callers can avoid a
     * second finish.
     */
    private boolean deleteFileAfterPrint()
    {
        boolean delete = false;
        if (deleteFileAfterPrint)
        {
            // The URI path is used as a file path whatever the scheme.
            File f = new File(fileUri.getPath());
            f.delete();
            finish();
            delete = true;
        }

        return delete;
    }

    private void showPositionDialog(View v)
    {
        // getLocationOnScreen fills loc with the view's absolute x and y, which the popup turns
        // into its window position.
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        Dialog dlg = new PrintPositionDialog(this, loc[0], loc[1]);
        dlg.show();
    }

    @Override
    public void onPrintFailed()
    {
        Toast.makeText(this, AppResources.AppStrings.print_failed, Toast.LENGTH_LONG).show();
        // A failed print always ends the activity: either deleteFileAfterPrint finishes it or it
        // is finished here.
        if (!deleteFileAfterPrint())
            finish();
    }

    @Override
    public void onPrintCancelled()
    {
        // Cancelled and finished prints end the activity only when the file is to be deleted;
        // otherwise the printer list stays open.
        deleteFileAfterPrint();
    }

    @Override
    public void onPrintFinished()
    {
        deleteFileAfterPrint();
    }
}
