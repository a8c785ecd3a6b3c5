/*
 * Lets the user change the capabilities of one saved printer, looked up by the "printerId" extra.
 * The details are fetched asynchronously, and onPrinterLoaded builds one CapabilitySelection per
 * capability, showing each as a row with a spinner of options. Spinner choices go straight into
 * the capabilities through selectOption. Apply copies into the printer those whose last
 * selectOption call returned true, saves the printer when at least one did, and returns RESULT_OK;
 * Cancel just finishes.
 */
package com.fenlerel.gcp.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlerel.gcp.PrinterService;
import com.fenlerel.gcp.tasks.PrinterCallbacks;
import com.fenlerel.gcp.model.impl.Capability;
import com.fenlerel.gcp.model.impl.Printer;
import com.fenlerel.office.AppResources;

import java.util.List;

/**
 * The activity used to change printer capabilities.
 */
public class PrintSettingsActivity extends ListActivity implements View.OnClickListener, PrinterCallbacks.Listener
{
    // --------------------------------------------------------------------------------------------

    private static class CapabilityAdapter extends ArrayAdapter<CapabilitySelection>
    {
        public CapabilityAdapter(Context context, CapabilitySelection[] selections)
        {
            super(context, AppResources.AppLayouts.capability_list_item, AppResources.AppViewIds.capability_name, selections);
        }

        /**
         * A new option adapter is built every time a row is drawn; the stored index is set before
         * the listener is attached, and the listener is the row's CapabilitySelection.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = super.getView(position, convertView, parent);
            CapabilitySelection selection = getItem(position);

            // set the title
            TextView title = (TextView) row.findViewById(AppResources.AppViewIds.capability_name);
            title.setText(selection.capability.getDisplayName());

            // set the options
            Spinner options = (Spinner) row.findViewById(AppResources.AppViewIds.capability_options);
            CapabilityOptionAdapter adapter = new CapabilityOptionAdapter(getContext(),
                                                                          selection.capability.getOptions());
            options.setAdapter(adapter);
            options.setSelection(selection.capability.getSelectedIndex());
            options.setOnItemSelectedListener(selection);

            return row;
        }
    }

    // --------------------------------------------------------------------------------------------

    private static class CapabilityOptionAdapter extends ArrayAdapter<Capability.CapabilityOption>
    {
        public CapabilityOptionAdapter(Context context, List<Capability.CapabilityOption> options)
        {
            super(context, AppResources.AppLayouts.capability_option_item, AppResources.AppViewIds.option_name, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = super.getView(position, convertView, parent);
            Capability.CapabilityOption option = getItem(position);

            // set the title
            TextView title = (TextView) row.findViewById(AppResources.AppViewIds.option_name);
            title.setText(option.getDisplayName());

            return row;
        }
    }

    // --------------------------------------------------------------------------------------------

    static class CapabilitySelection implements AdapterView.OnItemSelectedListener
    {
        /**
         * Links one capability to its spinner; selected holds what capability.selectOption
         * returned for the latest chosen index, and applySettings applies only capabilities where
         * it is true.
         */
        private Capability capability;
        private boolean selected;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            selected = capability.selectOption(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    // --------------------------------------------------------------------------------------------

    private Printer printer;
    /**
     * Null until onPrinterLoaded runs, and reset to null after applying and on destroy.
     */
    private CapabilitySelection[] selections;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.AppLayouts.print_settings_activity);

        Intent intent = getIntent();
        // The printer kept by PrinterService; onPrinterLoaded later fills in its details.
        printer = PrinterService.findPrinter(this, intent.getStringExtra("printerId"));

        // show the empty view while the list has no items
        ListView listView = getListView();
        listView.setEmptyView(findViewById(android.R.id.empty));

        // get the capabilities
        fetchPrinterDetails();

        // set click listeners on the buttons
        Button b;
        b = (Button) findViewById(AppResources.AppViewIds.apply_button);
        b.setOnClickListener(this);
        b = (Button) findViewById(AppResources.AppViewIds.cancel_button);
        b.setOnClickListener(this);
    }

    @Override
    protected void onDestroy()
    {
        selections = null;

        super.onDestroy();
    }

    private void fetchPrinterDetails()
    {
        // The result arrives in onPrinterLoaded, with this activity as the listener.
        PrinterService.fetchDetails(this, printer.getAccountId(), printer.getId(), this);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == AppResources.AppViewIds.apply_button)
            applySettings();
        else if (id == AppResources.AppViewIds.cancel_button)
            finish();
    }

    /**
     * When the details have not arrived yet, selections is null, nothing is saved and the result
     * is still RESULT_OK, so a caller that reloads on RESULT_OK reloads anyway.
     */
    private void applySettings()
    {
        boolean modified = false;

        // check the modified capabilities
        if (selections != null)
        {
            for (CapabilitySelection selection: selections)
            {
                if (selection.selected)
                {
                    printer.applyCapability(selection.capability);
                    modified = true;
                }
            }
        }

        if (modified)
            PrinterService.savePrinter(this, printer);
        selections = null;

        // finish
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Wraps each capability in order, so row i of the list edits capabilities.get(i); an empty
     * list gives an empty array and leaves the empty view showing.
     */
    private void setCapabilities(List<Capability> capabilities)
    {
        int size = capabilities.size();
        selections = new CapabilitySelection[size];
        for (int i = 0; i < size; i++)
        {
            selections[i] = new CapabilitySelection();
            selections[i].capability = capabilities.get(i);
        }
    }

    @Override
    public void onPrinterLoaded(Printer printer)
    {
        // The field printer receives the fetched details; the parameter is the loaded copy.
        this.printer.setDetails(printer.getDetails());

        // check if the printer has any capabilities set
        List<Capability> capabilities = this.printer.getCapabilities();
        // Capabilities already stored on the kept printer replace those of the loaded copy, so the
        // rows show the choices saved earlier rather than the fetched ones.
        if (capabilities != null)
            printer.setCapabilities(capabilities);

        // The rows are built from the loaded copy's list, while applySettings writes into the kept
        // printer.
        setCapabilities(printer.getCapabilities());
        ListView listView = getListView();
        listView.setAdapter(new CapabilityAdapter(this, selections));
    }
}
