package com.fenlerel.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.gcp.ui.PrintActivity;
import com.fenlerel.gcp.ui.PrintJobDialog;
import com.fenlerel.gcp.ui.PrintSettingsActivity;
import com.fenlerel.gcp.ui.PrinterDetailsActivity;
import com.fenlerel.gcp.ui.PrintersActivity;
import com.fenlerel.gcp.ui.SelectPrinterActivity;
import com.fenlerel.office.R;
import com.fenlerel.office.onlineDocs.SelectAccountActivity;
import com.fenlerel.office.pdf.PdfViewerV2;
import com.fenlerel.office.OptionsPanel;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import servers.CloudPrintServer;
import servers.GoogleServer;

/**
 * Cloud print (S15, A6), on the stand-in servers of Google's sign-in and cloud print
 * (stubs/servers): the PDF viewer's Print offers cloud print; its print screen's add-printer row
 * leads to the account list, whose add button signs a Google account in; the account's printers
 * are searched, one is checked and added, and a tap on it sends the document as a job. A token the
 * server refuses is shown as an error.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPrintTest {
    private GoogleServer google;
    private CloudPrintServer server;
    private List<String> requests;
    private Intent selectPrinter;
    /** The user takes back the program's access once the account is added. */
    private boolean revoke;

    @Before
    public void setUp() throws IOException {
        google = new GoogleServer(null);
        google.start();
        server = new CloudPrintServer(google, "Office printer");
        server.start();
        requests = server.requests;
    }

    @After
    public void tearDown() {
        server.stop();
        google.stop();
    }

    private static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The list row that the list view shows at that position. */
    private static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** The PDF viewer's Print, from its options menu as the action bar builds it, then cloud print. */
    private static PrintActivity printFromThePdfViewer() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        PdfViewerV2 viewer = Robolectric.buildActivity(PdfViewerV2.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf), RuntimeEnvironment.getApplication(), PdfViewerV2.class)).setup().get();
        idleUntil(() -> OptionsPanel.open(viewer).findItem(R.id.pdf_options_menu_print).isEnabled());
        Menu menu = OptionsPanel.open(viewer);
        MenuItem print = menu.findItem(R.id.pdf_options_menu_print);
        assertTrue(print.isVisible() && print.isEnabled());
        menu.performIdentifierAction(R.id.pdf_options_menu_print, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // the print choice: the last row is cloud print
        ListView targets = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        tap(targets, targets.getCount() - 1);
        Intent started = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PrintActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PrintActivity.class, started).setup().get();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The account list that the host's add-printer control has opened: its add button signs a
     * Google account in (the sign-in approves), the new account's row is tapped; gives the screen
     * that searches the account's printers.
     */
    private SelectPrinterActivity searchPrintersOfANewAccount(Activity host) throws Exception {
        Intent selectAccount = shadowOf(host).getNextStartedActivityForResult().intent;
        SelectAccountActivity accounts = Robolectric.buildActivity(SelectAccountActivity.class, selectAccount).setup().get();
        assertEquals(0, accounts.getListView().getCount());
        accounts.findViewById(R.id.add_account_button).performClick();
        idleUntil(() -> accounts.getListView().getCount() > 0);
        assertEquals(1, accounts.getListView().getCount());
        tap(accounts.getListView(), 0);
        assertTrue(accounts.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(accounts).getResultCode());
        shadowOf(host).receiveResult(selectAccount, Activity.RESULT_OK, shadowOf(accounts).getResultIntent());

        if (revoke)
            google.revoke();
        selectPrinter = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(SelectPrinterActivity.class.getName(), selectPrinter.getComponent().getClassName());
        return Robolectric.buildActivity(SelectPrinterActivity.class, selectPrinter).setup().get();
    }

    /** The printer found is checked and added; the host hears of it. */
    private void addTheFoundPrinter(Activity host, SelectPrinterActivity select) throws Exception {
        ListView found = select.getListView();
        idleUntil(() -> found.getAdapter() != null);
        assertEquals(1, found.getAdapter().getCount());
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /cloudprint/search "));
        row(found, 0).findViewById(R.id.printer_checkbox).performClick();
        select.findViewById(R.id.send_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        shadowOf(host).receiveResult(selectPrinter, Activity.RESULT_OK, null);
    }

    @Test
    public void aPrinterOfANewAccountIsAddedAndTheDocumentPrinted() throws Exception {
        PrintActivity print = printFromThePdfViewer();
        ListView printers = (ListView) print.findViewById(android.R.id.list);
        assertEquals(1, printers.getCount());

        // the add-printer row: the account list, a new account, its printers; the one found is added
        tap(printers, 0);
        addTheFoundPrinter(print, searchPrintersOfANewAccount(print));
        assertEquals(2, printers.getCount());
        assertEquals("Office printer", ((IPrinter) printers.getItemAtPosition(0)).getDisplayName());

        // a tap on the printer sends the document as a job
        tap(printers, 0);
        idleUntil(() -> !server.jobs.isEmpty());
        CloudPrintServer.Job job = server.jobs.get(0);
        assertEquals("printer1 page.pdf application/pdf", job.printerId + " " + job.title + " " + job.contentType);
        assertTrue(new String(job.content, "ISO-8859-1").startsWith("%PDF"));
    }

    /** The server refuses the account's token: the error is shown and no printer is offered. */
    @Test
    public void aRefusedTokenIsShown() throws Exception {
        revoke = true;
        PrintActivity print = printFromThePdfViewer();
        tap((ListView) print.findViewById(android.R.id.list), 0);
        SelectPrinterActivity select = searchPrintersOfANewAccount(print);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /cloudprint/search "));
        assertNull(select.getListView().getAdapter());
    }

    /**
     * The printers screen (which the manifest registers): its add button adds a printer of a new
     * account; the printer's row opens its details with its jobs from the server; a job's row shows
     * the job, and its long-press menu cancels it on the server.
     */
    @Test
    public void thePrintersScreenShowsAPrintersJobsAndCancelsOne() throws Exception {
        server.submit("printer1", "page.pdf", "application/pdf", "%PDF-1.4".getBytes("ISO-8859-1"));
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), PrintersActivity.class));
        PrintersActivity printers = Robolectric.buildActivity(PrintersActivity.class, intent).setup().get();
        assertEquals(0, printers.getListView().getCount());
        assertTrue(printers.findViewById(android.R.id.empty).isShown());
        printers.findViewById(R.id.add_printer_button).performClick();
        addTheFoundPrinter(printers, searchPrintersOfANewAccount(printers));
        assertEquals(1, printers.getListView().getCount());

        tap(printers.getListView(), 0);
        Intent details = shadowOf(printers).getNextStartedActivityForResult().intent;
        PrinterDetailsActivity printer = Robolectric.buildActivity(PrinterDetailsActivity.class, details).setup().get();
        assertEquals("Office printer", ((TextView) printer.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) printer.findViewById(R.id.status)).getText().toString().contains("ONLINE"));
        ListView jobs = (ListView) printer.findViewById(android.R.id.list);
        idleUntil(() -> jobs.getAdapter() != null);
        assertTrue(requests.toString(), requests.get(requests.size() - 1).startsWith("POST /cloudprint/jobs?printerid=printer1 "));
        assertEquals(1, jobs.getCount());
        assertEquals("page.pdf", ((TextView) row(jobs, 0).findViewById(R.id.job_name)).getText().toString());
        assertEquals("QUEUED", ((TextView) row(jobs, 0).findViewById(R.id.job_state)).getText().toString());

        tap(jobs, 0);
        Dialog job = ShadowDialog.getLatestDialog();
        assertTrue(job instanceof PrintJobDialog && job.isShowing());
        assertTrue(((TextView) job.findViewById(R.id.job_status)).getText().toString().contains("QUEUED"));
        job.dismiss();

        row(jobs, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(1, menu.getCount());
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        idleUntil(() -> jobs.getCount() == 0);
        assertEquals(0, jobs.getCount());
        assertTrue(server.jobs.isEmpty());
    }

    /**
     * The printer details' Printer settings button opens the print settings, which list the
     * printer's capabilities from the server; a paper size picked and applied is saved with the printer.
     */
    @Test
    public void thePrinterSettingsListTheCapabilitiesAndApply() throws Exception {
        Intent intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), PrintersActivity.class));
        PrintersActivity printers = Robolectric.buildActivity(PrintersActivity.class, intent).setup().get();
        printers.findViewById(R.id.add_printer_button).performClick();
        addTheFoundPrinter(printers, searchPrintersOfANewAccount(printers));
        tap(printers.getListView(), 0);
        Intent details = shadowOf(printers).getNextStartedActivityForResult().intent;
        PrinterDetailsActivity printer = Robolectric.buildActivity(PrinterDetailsActivity.class, details).setup().get();

        printer.findViewById(R.id.printer_settings_button).performClick();
        Intent started = shadowOf(printer).getNextStartedActivity();
        assertEquals(PrintSettingsActivity.class.getName(), started.getComponent().getClassName());
        PrintSettingsActivity settings = Robolectric.buildActivity(PrintSettingsActivity.class, started).setup().get();
        ListView capabilities = settings.getListView();
        idleUntil(() -> capabilities.getAdapter() != null);
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("POST /cloudprint/printer?printerid=printer1 ")));
        assertTrue(capabilities.isShown());
        assertEquals(1, capabilities.getCount());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = capabilities.getChildAt(0);
        assertEquals("Paper size", ((TextView) row.findViewById(R.id.capability_name)).getText().toString());
        // Letter picked from the paper size list
        android.widget.Spinner sizes = (android.widget.Spinner) row.findViewById(R.id.capability_options);
        sizes.getOnItemSelectedListener().onItemSelected(sizes, null, 1, 1);

        settings.findViewById(R.id.apply_button).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        com.fenlerel.gcp.model.impl.Printer saved = PrinterService.findPrinter(settings, "printer1");
        assertEquals(1, saved.getItemCount());
        assertEquals(1, ((com.fenlerel.gcp.model.impl.Capability) saved.getItems().get(0)).getSelectedIndex());
    }
}
