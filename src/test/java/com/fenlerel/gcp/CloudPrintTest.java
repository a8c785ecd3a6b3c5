package com.fenlerel.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fenlerel.gcp.ui.PrintActivity;
import com.fenlerel.gcp.ui.SelectPrinterActivity;
import com.fenlerel.office.PrintHelper;
import com.fenlerel.office.R;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Cloud print (S15, A6) from the print screen that PrintHelper starts: a printer of the account is
 * found on a local stand-in of the cloud print server and added, then a document is sent to it as
 * a job; a rejected token is dropped and the error shown.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPrintTest {
    private static final String ACCOUNT_EXTRA = "com.fenlerel.office.onlineDocs.SelectAccountActivity.account";
    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/cloudprint/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String command = exchange.getRequestURI().toString().substring("/cloudprint/".length());
                String body = read(exchange.getRequestBody());
                requests.add(command + " " + body);
                String reply;
                int status = 200;
                if (!"OAuth tok1".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    reply = "{\"success\":false,\"message\":\"forbidden\"}";
                    status = 403;
                } else if (command.equals("search")) {
                    reply = "{\"success\":true,\"printers\":[{\"id\":\"p1\",\"name\":\"office\",\"displayName\":\"Office printer\",\"connectionStatus\":\"ONLINE\"}]}";
                } else if (command.equals("submit?printerid=p1")) {
                    reply = "{\"success\":true,\"message\":\"Print job added.\"}";
                } else {
                    reply = "{\"success\":false,\"message\":\"unknown\"}";
                }
                byte[] bytes = reply.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        System.setProperty("com.fenlerel.gcp.serverUrl", "http://localhost:" + server.getAddress().getPort() + "/cloudprint/");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("com.fenlerel.gcp.serverUrl");
    }

    @Test
    public void addPrinterAndPrintDocument() throws Exception {
        File doc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        FileOutputStream out = new FileOutputStream(doc);
        out.write("hello print".getBytes("UTF-8"));
        out.close();
        PrintActivity print = startPrintActivity(doc);
        ListView printers = (ListView) print.findViewById(android.R.id.list);
        assertEquals(1, printers.getCount());

        // the footer adds a printer: account selection, then the account's printers
        printers.performItemClick(null, 0, 0);
        Intent selectAccount = shadowOf(print).getNextStartedActivityForResult().intent;
        GoogleAccount account = new GoogleAccount("user@example.com");
        account.setToken(GoogleAccount.TOKEN_CLOUD_PRINT, "tok1");
        shadowOf(print).receiveResult(selectAccount, Activity.RESULT_OK, new Intent().putExtra(ACCOUNT_EXTRA, (Serializable) account));
        Intent selectPrinter = shadowOf(print).getNextStartedActivityForResult().intent;
        assertEquals(SelectPrinterActivity.class.getName(), selectPrinter.getComponent().getClassName());
        SelectPrinterActivity select = Robolectric.buildActivity(SelectPrinterActivity.class, selectPrinter).setup().get();
        ListView found = select.getListView();
        for (int i = 0; i < 500 && found.getAdapter() == null; i++)
            idle();
        assertEquals(1, found.getAdapter().getCount());
        assertTrue(requests.get(0), requests.get(0).startsWith("search q="));
        View row = found.getAdapter().getView(0, null, found);
        ((CheckBox) row.findViewById(R.id.printer_checkbox)).setChecked(true);
        select.findViewById(R.id.send_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        shadowOf(print).receiveResult(selectPrinter, Activity.RESULT_OK, null);
        assertEquals(2, printers.getCount());
        assertEquals("Office printer", ((IPrinter) printers.getItemAtPosition(0)).getDisplayName());

        // a click on the printer sends the document as a job
        printers.performItemClick(null, 0, 0);
        for (int i = 0; i < 500 && requests.size() < 2; i++)
            idle();
        String job = requests.get(1);
        assertTrue(job, job.startsWith("submit?printerid=p1 "));
        assertTrue(job, job.contains("name=\"title\"") && job.contains("note.txt"));
        assertTrue(job, job.contains("text/plain") && job.contains("hello print"));
    }

    @Test
    public void rejectedTokenIsDroppedAndShown() throws Exception {
        GoogleAccount account = new GoogleAccount("user@example.com");
        account.setToken(GoogleAccount.TOKEN_CLOUD_PRINT, "expired");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPrinterActivity.class).putExtra(ACCOUNT_EXTRA, (Serializable) account);
        SelectPrinterActivity select = Robolectric.buildActivity(SelectPrinterActivity.class, intent).setup().get();
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
            idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(select.getListView().getAdapter());
        assertNull(account.getToken(GoogleAccount.TOKEN_CLOUD_PRINT));
    }

    private PrintActivity startPrintActivity(File doc) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(doc));
        intent.putExtra("fileName", "note.txt");
        intent.putExtra("mimeType", "text/plain");
        PrintHelper.startPrintActivity(host, intent);
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(PrintActivity.class, started).setup().get();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
