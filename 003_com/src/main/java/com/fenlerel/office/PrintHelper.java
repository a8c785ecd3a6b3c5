/*
 * Routes a document to a print target. getPrintTargets lists the allowed printing apps, putting a
 * built-in entry first when the bundled HP print SDK can be loaded. PrintCallback receives the
 * view intent for a file, adds file name, delete flag and MIME type extras, and shows an
 * AppChooser over those targets. The chosen target then reaches printFromIntent, which reads the
 * same extras back. If no target exists, PrintActivity is started on SDK 5 and later, and older
 * devices get an error dialog. PdfCache keeps short-lived copies of files that are set to be
 * deleted after printing.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.hp.pps.print.sdk.PageInfo;
import com.hp.pps.print.sdk.PrintContext;
import com.fenlerel.android.ui.VersionCompatibilityUtils;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.gcp.ui.PrintActivity;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.filesList.UriFileEntry;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.ui.DocumentInfo;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.HashUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PrintHelper {
    /**
     * A sentinel target: printFromIntent recognises it by reference, and its empty activity and
     * package names do not match any installed app.
     */
    public static final ResolveInfo builtInPrinter;
    private static final boolean printShareSupported;

    static {
        builtInPrinter = new ResolveInfo();
        builtInPrinter.activityInfo = new ActivityInfo();
        builtInPrinter.activityInfo.name = "";
        builtInPrinter.activityInfo.packageName = "";

        // True on SDK level 4 and above; addMatchingPrinters accepts the two print apps gated by
        // this flag only when it is true.
        if (VersionCompatibilityUtils.getSdkIntSafe() >= 4)
            printShareSupported = true;
        else
            printShareSupported = false;
    }

    /**
     * The intent's data must be a URI with a file path. The extras read here are the ones
     * PrintCallback.onOpened attached.
     */
    public static void printFromIntent(final Activity act, Intent printIntent, ResolveInfo printer) {
        Uri uri = printIntent.getData();
        File file = new File(uri.getPath());

        final boolean deleteFile = printIntent.getBooleanExtra("deleteFileAfterPrint", false);

        final String mimeType = printIntent.getStringExtra("mimeType");
        final String fileName = printIntent.getStringExtra("fileName");

        // the built-in entry prints through the HP SDK
        if (printer == builtInPrinter)
        {
            printFile(act, file, mimeType, deleteFile);
            return;
        }

        ActivityInfo ai = printer.activityInfo;
        Intent intent;
        // PrinterShare and PrintHand are started through a view intent
        if (ai.packageName.equals("com.dynamixsoftware.printershare") ||
         ai.packageName.equals("com.dynamixsoftware.printhand")       ) {
            intent = new Intent(Intent.ACTION_VIEW);
            VersionCompatibilityUtils.getInstance().setIntentPackage(intent, ai.packageName);
        } else {
            // Any other target reuses the incoming intent with all its extras, made explicit to
            // the chosen activity class.
            intent = printIntent;
            intent.setClassName(ai.applicationInfo.packageName, ai.name);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // if the intent has no type we add it
        if (intent.getType() == null)
            intent.setDataAndType(uri , mimeType != null ? mimeType : mimeTypeFor(fileName));
        // keep a cached copy of a file that is deleted after printing
        if (deleteFile)
            try {
                // A failed cache copy is only printed; the print activity is started anyway.
                PdfCache.getInstance(act).saveToCache(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        act.startActivity(intent);
    }

    public static void printFileItem(Activity act, FileListEntry entry, String fileName, String mimeType, boolean isTmp) {
        if (entry.getSubtitle().length() >= 1 && entry instanceof UriFileEntry) {
            String path = entry.getUriString();
            int idx = path.lastIndexOf('/');
            if (idx != -1) {
                String parentPath = path.substring(0, idx);
                Uri parent = Uri.parse(parentPath);
                // The cast requires act to be a FileBrowser when this branch is taken.
                new FileOpenTask((FileBrowser)act, false, false, false, null, 
                        new ItemPrintListener(act, path)).execute(new Uri[] {parent});
            }
        } else if (entry.getSubtitle().length() >= 1)
            entry.openWith(act, new PrintCallback(act, entry.getPath(), fileName, mimeType, isTmp));
        else {
            FileListEntry.OpenListener listener = new PrintCallback(act, entry.getPath(), fileName, mimeType, isTmp);

            Uri fileUri = Uri.fromFile(entry.getFile(act));
            String extension = LocalFileItem.extractExtension(fileName);

            Intent intent = FileOpenIntents.createViewIntent(fileUri, extension, act, false);

            listener.onOpened(intent, null);
        }
    }

    public static void printDocument(Activity act, DocumentInfo doc) {
        // The file name is the plain concatenation of _name and _extension. A missing data file
        // ends the call with no feedback, and the file is printed with isTmp false, so it is never
        // deleted.
        File f = new File(doc._dataFilePath);
        String fileName = doc._name + doc._extension;
        if (f == null || !f.exists())
            return;
        String mimeType = LocalFileItem.getMimeTypeForPath(fileName);
        printFileItem(act, new LocalFileItem(f, 0, null, mimeType), fileName, mimeType, false);
    }

    /**
     * Wraps the file in a one-page document for the SDK and marks the page temporary when the
     * caller wants the file deleted.
     */
    private static void printFile(Activity act, File file, String mimeType, boolean deleteFile) {
        PrintContext printContext = new PrintContext(act, null);

        com.hp.pps.print.sdk.DocumentInfo documentInfo;
        documentInfo = new com.hp.pps.print.sdk.DocumentInfo(mimeType,
                com.hp.pps.print.sdk.DocumentInfo.Type.DOCUMENT);
        PageInfo pageInfo = new PageInfo(file);
        pageInfo.setTemporary(deleteFile);
        documentInfo.addPage(pageInfo);

        ArrayList<com.hp.pps.print.sdk.DocumentInfo> docList = new ArrayList<com.hp.pps.print.sdk.DocumentInfo>(1);
        docList.add(documentInfo);
        printContext.setDocumentType(com.hp.pps.print.sdk.DocumentInfo.Type.DOCUMENT);
        // A negative request code means no result is delivered back to the activity. The print
        // context is destroyed right after the session intent is launched.
        act.startActivityForResult(printContext.startFilePrintSession(docList), -1);
        printContext.destroyPrintContext();
    }

    /**
     * Asks the package manager for default activities that handle actionName for mimeType, and
     * keeps only the allow-listed packages. appNames is shared between calls, so each package is
     * added at most once, in the first place it is found.
     */
    private static void addMatchingPrinters(Context context, String actionName, String mimeType, 
            HashSet<String> appNames, List<ResolveInfo> targets) {
        Intent targetIntent = new Intent();
        targetIntent.setType(mimeType);
        targetIntent.setAction(actionName);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(targetIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo ri : list) {
            String pkgName = ri.activityInfo.packageName;
            if (appNames.contains(pkgName))
                continue;
            if (pkgName.equals("com.softwareimaging.DOMP.classic") || 
                (pkgName.equals("com.dynamixsoftware.printershare") && printShareSupported) || 
                (pkgName.equals("com.dynamixsoftware.printhand") && printShareSupported) || 
                pkgName.equals("com.sec.print.mobileprint") || 
                pkgName.equals("com.hp.android.print")) {
                targets.add(ri);
                appNames.add(pkgName);
            }
        }
    }

    public static void startPrintActivity(Context context, Intent printIntent) {
        // Replaces any component already set on the intent, so PrintActivity receives it whatever
        // its earlier target was.
        printIntent.setClass(context, PrintActivity.class);
        context.startActivity(printIntent);
    }

    public static List<ResolveInfo> getPrintTargets(Activity act, String mimeType) {
        List<ResolveInfo> targets = new ArrayList<ResolveInfo>();
        HashSet<String> pkgNames = new HashSet<String>();
        // Adding the HP print package name here keeps that app from being listed a second time
        // next to the built-in entry.
        if (isHpPrintSdkAvailable(act)) {
            targets.add(builtInPrinter);
            pkgNames.add("com.hp.android.print");
        }

        // Print-action handlers are collected before SEND handlers, so a package that handles both
        // keeps its print-action entry.
        addMatchingPrinters(act,
                "org.androidprinting.intent.action.PRINT", mimeType, pkgNames, targets);
        addMatchingPrinters(act, "android.intent.action.SEND", mimeType, pkgNames, targets);

        return targets;
    }

    private static String mimeTypeFor(String fileName) {
        String ext = LocalFileItem.extractExtension(fileName);
        return LocalFileItem.getMimeTypeForExtension(ext);
    }

    /**
     * Handles the listing of a parent folder requested by printFileItem and prints the entry whose
     * URI string equals targetPath. If no entry matches, nothing happens.
     */
    private final static class ItemPrintListener implements FileOpenTask.OpenListener {
        private Activity activity;
        private String targetPath;

        public ItemPrintListener(Activity act, String path) {
            activity = act;
            targetPath = path;
        }

        @Override
        public void onZipEncodingRequired(FileOpenTask task) {
            // the file to print is never inside a zip that needs its encoding chosen
            onCancelled(task);
        }

        @Override
        public void onCancelled(FileOpenTask task) {
            Toast.makeText(activity, activity.getString(R.string.operation_cancelled),
                        Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResult(FileOpenTask task, FileListEntry[] entries, File file) {
            FileBrowser.FileItem[] items = null;
            if (entries != null)
                items = FileBrowser.wrapItems(entries, null);
            if (targetPath != null) {
                for (int i = 0; i < items.length; i++) {
                    FileListEntry entry = items[i].file;
                    if (entry.getUriString().equals(targetPath)) {
                        entry.open(activity, new PrintCallback(activity, targetPath, 
                                entry.getFileName(), entry.getMimeType(), false));
                        return;
                    }
                }
            }
        }

        @Override
        public void onError(FileOpenTask task, Throwable e) {
            // Only that exact class, compared by name, counts as a cancellation; subclasses and
            // any other error show the error dialog.
            String errBaseName = "android.accounts.OperationCanceledException";
            if (e.getClass().getName().equals(errBaseName)) {
                onCancelled(task); 
            } else
                ErrorDialogs.showError(activity, e);     
        }
    }

    /**
     * Carries a file's print settings from opening to target selection. The temp file is deleted
     * only on error or cancel; after a successful open it stays for the target to use.
     */
    private final static class PrintCallback implements FileListEntry.OpenListener {
        private Activity activity;
        private String tempPath;
        private final String fileName;
        private boolean deleteAfterPrint;
        private final String _mimeType;

        public PrintCallback(Activity activity, String tempPath, String fileName, 
                String mimeType, boolean deleteAfterPrint) {
            this.activity = activity;
            this.tempPath = tempPath;
            this.fileName = fileName;
            this.deleteAfterPrint = deleteAfterPrint;
            this._mimeType = mimeType;
        }

        private boolean deleteTempFile() {
            // Deletes only when deletion was requested and a path exists; the return value tells
            // whether a file was actually removed.
            if (deleteAfterPrint && tempPath != null)
                return new File(tempPath).delete();
            return false;
        }

        @Override
        public void onOpened(Intent intent, File newFile) {
            if (intent == null) {
                Toast.makeText(activity, R.string.print_open_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intentToSend;
            // A chooser intent wraps the real target intent in its extra, and the print extras
            // must go on that inner intent.
            if (intent.getAction().equals("android.intent.action.CHOOSER"))
                intentToSend = (Intent)intent.getParcelableExtra("android.intent.extra.INTENT");
            else
                intentToSend = intent;
            // attach info that can be used by other programs
            intentToSend.putExtra("fileName", fileName);
            intentToSend.putExtra("deleteFileAfterPrint", deleteAfterPrint);
            intentToSend.putExtra("mimeType", _mimeType);

            List<ResolveInfo> printTargets = getPrintTargets(activity, _mimeType);
            if (printTargets != null && printTargets.size() > 0) {
                new AppChooser(activity, intentToSend, printTargets).show();
            } else {
                // With no matching print app, SDK 5 and later fall back to PrintActivity; older
                // versions get only the alert below.
                if (VersionCompatibilityUtils.getSdkIntSafe() >= 5) {
                    startPrintActivity(activity, intentToSend);
                    return;
                }

                AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(activity);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.no_print_service_title);
                builder.setMessage(R.string.no_print_service_message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            }
        }

        @Override
        public void onError(Throwable error) {
            deleteTempFile();
            ErrorDialogs.showError(activity, error);
        }

        @Override
        public void onCancelled() {
            deleteTempFile();
        }

    }

    /**
     * Returns true exactly when the SDK's Version class can be loaded; any exception while loading
     * it leaves the result false.
     */
    public static boolean isHpPrintSdkAvailable(Activity act) {
        boolean available = false;
        try {
            Class<?> version = Class.forName("com.hp.pps.print.sdk.Version");
            if (version != null)
                available = true;
        } catch (final Exception e) {}

        return available;
    }

    /**
     * A lazily created singleton backed by the "pdf_cache" folder under the app's cache directory.
     * Files older than maxAgeMillis are pruned only when the instance is created, not on later
     * saves.
     */
    private final static class PdfCache
    {
        private static PdfCache instance;

        private File cacheDir;

        private PdfCache(Context context) throws IOException
        {
            cacheDir = new File(context.getCacheDir(), "pdf_cache");
            // mkdirs also returns false when the folder already exists, so existence is checked
            // instead, and a missing folder fails with IOException.
            cacheDir.mkdirs();
            if (!cacheDir.exists())
                throw new IOException();

            deleteStaleFiles();
        }

        public static PdfCache getInstance(Context context) throws IOException
        {
            if (instance == null)
                instance = new PdfCache(context);

            return instance;
        }

        private final File cacheFileFor(File file)
        {
            return new File(cacheDir, cacheKeyFor(file));
        }

        private void deleteStaleFiles()
        {
            long now = System.currentTimeMillis();

            for (File f : cacheDir.listFiles())
                if (f.lastModified() + maxAgeMillis() < now)
                    try { f.delete(); } catch (Throwable ignore) { ignore.printStackTrace(); }
        }

        private final long maxAgeMillis()
        {
            return 60 * 60 * 1000; /* one hour */
        }

        private String cacheKeyFor(File file)
        {
            // The key depends only on the file name, so files with the same name in different
            // folders overwrite each other's cached copy.
            return HashUtils.hash(file.getName()).toString();
        }

        public void saveToCache(File file) throws IOException
        {
            FileUtils.copy(file, cacheFileFor(file));
        }
    }
}
