/*
 * Keeps file paste jobs running in a background service, one per Android task id, and lets
 * activities detach from and reattach to them. An activity calls startPasting through the
 * PasteBinder. That stores a PasteTaskEntry in pasteTasks and starts the service with startService
 * so it outlives the binding. Each entry sits between its PasteTask and a possibly absent
 * activity: it forwards results, posts status notifications, holds a wake lock and blocks callers
 * of waitForActivity until an activity attaches. On destroy, running tasks are aborted into their
 * serializable state and written to the private file paste_service. onCreate reads that file back
 * and resumes the entries whose Android task still runs.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.util.TaskLauncher;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
public class PasteService extends Service {
    // Every onBind returns this binder, and it only hands back the service itself, so bound
    // callers use its package-private methods directly.
    private final IBinder binder = new PasteBinder();
    private Handler _handler;
    // Keyed by Android task id as returned by Activity.getTaskId. It becomes an empty TreeMap when
    // no saved map could be read.
    private Map<Integer, PasteTaskEntry> pasteTasks;
    // True between the startService in ensureForeground and the stopSelf in stopForeground, so
    // repeated calls issue neither one twice.
    private boolean foreground;
    NotificationManager notificationManager;
    private PowerManager powerManager;

    // XOR with a fixed resource id is one-to-one, so each task id gets its own notification id.
    // notify here and cancel in removeTask both go through this method, so they always address the
    // same notification.
    private int toNotificationId(int taskId) {
        return taskId ^ R.string.pasting_notification_title;
    }

    private void showNotification(int taskId, Notification notification) {
        notificationManager.notify(toNotificationId(taskId), notification);
    }

    @Override
    public void onCreate() {
        // A Handler built with no arguments binds to the looper of the thread running onCreate,
        // which is the main thread. Every entry's runOnUiThread posts through it.
        _handler = new Handler();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // restoreTasks has already called attachService on each kept entry. resume needs that
        // because it acquires the entry's wake lock.
        restoreTasks();
        for (PasteTaskEntry pasteTaskEntry : pasteTasks.values())
            pasteTaskEntry.resume();
    }

    // Any failure to read the saved map, including a missing file on first start, leaves an empty
    // TreeMap. Kept entries need attachService because service and wakeLock are transient and come
    // back null from deserialization.
    private void restoreTasks() {
        try {
            readTasks();
        } catch (Throwable t) {
            pasteTasks = new TreeMap<Integer, PasteTaskEntry>();
        }
        Iterator<Map.Entry<Integer, PasteTaskEntry>> tit = pasteTasks.entrySet().iterator();
        while (tit.hasNext()) {
            Map.Entry<Integer, PasteTaskEntry> entry = tit.next();
            // Entries whose Android task no longer runs are removed through the iterator, so the
            // loop can go on without a ConcurrentModificationException.
            if (TaskLauncher.isTaskRunning(this, entry.getKey()))
                entry.getValue().attachService(this);
            else
                tit.remove();
        }
    }

    @SuppressWarnings("unchecked")
    private void readTasks() throws IOException, ClassNotFoundException {
        FileInputStream fistr = null;
        ObjectInputStream oistr = null;
        try {
            // This is the same file writeTasks fills. The stream holds the whole map, so
            // PasteTaskEntry and PersistentPasteState must stay serializable for a saved state to
            // load.
            fistr = openFileInput("paste_service");
            oistr = new ObjectInputStream(fistr);
            pasteTasks = (Map<Integer, PasteTaskEntry>) oistr.readObject();
            oistr.close();
            // Nulling both streams after a clean close keeps the finally block from closing them a
            // second time. On an exception, the finally block closes whichever stream was opened.
            oistr = null;
            fistr = null;
        } finally {
            if (oistr != null) {
                try {
                    oistr.close();
                } catch (Throwable ignored) {
                }
            }
            if (fistr != null) {
                try {
                    fistr.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    // A live task is aborted and its state kept in _state for the next resume. An entry whose task
    // is already cancelled is dropped so it is not saved. Entries with no task, suspended earlier,
    // keep the _state they already had. Wake locks are released whenever a task was present.
    private void detachTasks() {
        Iterator<PasteTaskEntry> tit = pasteTasks.values().iterator();
        while (tit.hasNext()) {
            PasteTaskEntry pasteTaskEntry = tit.next();
            if (pasteTaskEntry.pasteTask != null) {
                if (!(pasteTaskEntry.pasteTask.isCancelled())) {
                    pasteTaskEntry._state = pasteTaskEntry.pasteTask.abortAndGetState();
                    pasteTaskEntry.pasteTask = null;
                } else
                    tit.remove();
                if (pasteTaskEntry.wakeLock.isHeld())
                    pasteTaskEntry.wakeLock.release();
            }
        }
    }

    private void writeTasks() throws IOException {
        FileOutputStream fostr = null;
        ObjectOutputStream oostr = null;
        try {
            fostr = openFileOutput("paste_service", Context.MODE_PRIVATE);
            oostr = new ObjectOutputStream(fostr);
            // Only the non-transient fields of each entry, _state and _taskId, reach the file.
            oostr.writeObject(pasteTasks);
            oostr.close();
            oostr = null;
            fostr = null;
        } finally {
            if (oostr != null) {
                try {
                    oostr.close();
                } catch (Throwable ignored) {
                }
            }
            if (fostr != null) {
                try {
                    fostr.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Aborting first gives each saved entry a fresh _state before the write. A write failure
        // is rethrown unchecked because onDestroy cannot declare IOException.
        detachTasks();
        try {
            writeTasks();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // The callback must be an Activity, because its task id becomes both the map key and the
    // entry's _taskId. attachService has to run before start, which uses the service for
    // notifications and the wake lock. put replaces any entry already stored under the same task
    // id.
    void startPasting(FileClipboard baseSettings, LocationsContext locationContext, String targetFolderUri, PasteTask.PasteCallback pasteCallback) {
        PasteTaskEntry entry = new PasteTaskEntry();
        entry.attachService(this);
        pasteTasks.put(((Activity) pasteCallback).getTaskId(), entry);
        entry.start(baseSettings, locationContext, targetFolderUri, pasteCallback);
        ensureForeground();
    }

    private void ensureForeground() {
        if (!foreground) {
            foreground = true;
            // Starting itself makes this a started service rather than a bound-only one, so it
            // keeps running after activities unbind until stopSelf.
            startService(new Intent(this, PasteService.class));
        }
    }

    private void stopForeground() {
        if (foreground) {
            foreground = false;
            // Called from removeTask once the map is empty.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed, and the
        // new instance's onCreate restores the saved tasks.
        return START_STICKY;
    }

    private Notification createNotification(int taskId, CharSequence message, boolean important) {
        // An ongoing notification cannot be swiped away. Tapping it opens FBNotificationActivity
        // with the task id in the extra com.fenlerel.taskId, and every task uses request code 0.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(getText(R.string.app_name))
                        .setContentText(message)
                        .setOngoing(true)
                        .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, FBNotificationActivity.class).putExtra("com.fenlerel.taskId", taskId), PendingIntent.FLAG_UPDATE_CURRENT));
        int drawable;
        // Important notifications show a ticker and the system warning icon. waitForActivity uses this
        // when the entry is not silent.
        if (important) {
            builder.setTicker(message);
            drawable = android.R.drawable.stat_sys_warning;
        } else {
            drawable = R.drawable.icon_sidebar;
        }
        builder.setSmallIcon(drawable);
        return builder.getNotification();
    }

    // Unknown ids are ignored. Removing the last task clears the foreground flag and stops the service.
    private void removeTask(int taskId) {
        PasteTaskEntry entry = pasteTasks.remove(taskId);
        if (entry != null) {
            if (entry.wakeLock.isHeld())
                entry.wakeLock.release();
            notificationManager.cancel(toNotificationId(taskId));
            if (pasteTasks.isEmpty())
                stopForeground();
        }
    }

    // Returns false when no paste is stored for the activity's task. Otherwise it hands the entry
    // the new callback, which wakes a waiting waitForActivity or resumes a suspended task.
    boolean attachActivity(PasteTask.PasteCallback pasteCallback) {
        int taskId = ((Activity) pasteCallback).getTaskId();
        PasteTaskEntry entry = pasteTasks.get(taskId);
        if (entry == null)
            return false;
        entry.attachCallback(pasteCallback);
        return true;
    }

    // silent decides whether waitForActivity posts an important notification. start sets it to
    // true. Unknown task ids are ignored.
    void setTaskSilent(int taskId, boolean silent) {
        PasteTaskEntry entry = pasteTasks.get(taskId);
        if (entry != null)
            entry.setSilent(silent);
    }

    // Unknown ids are ignored. PasteTaskEntry.suspend decides whether the task is stopped or keeps
    // running.
    void suspendTask(int taskId) {
        PasteTaskEntry entry = pasteTasks.get(taskId);
        if (entry != null)
            entry.suspend();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when a task of this app is removed, for example swiped from recents. The first
        // entry whose Android task no longer runs is cancelled if it has a task and then removed.
        super.onTaskRemoved(rootIntent);
        for (Map.Entry<Integer, PasteTaskEntry> pasteTaskEntryEntry : pasteTasks.entrySet()) {
            int taskId = pasteTaskEntryEntry.getKey();
            if (TaskLauncher.isTaskRunning(this, taskId))
                continue;
            PasteTaskEntry pasteTaskEntry = pasteTaskEntryEntry.getValue();
            if (pasteTaskEntry.pasteTask != null) {
                // Clearing the callback and calling notifyAll under the entry lock wakes a waiting
                // waitForActivity, which then throws because the task is cancelled.
                synchronized (pasteTaskEntry) {
                    pasteTaskEntry.activityCallback = null;
                    pasteTaskEntry.pasteTask.cancel(true);
                    pasteTaskEntry.notifyAll();
                }
            }
            removeTask(taskId);
            // removeTask changed the map being iterated, so continuing would make the iterator
            // throw ConcurrentModificationException. At most one entry is handled per call.
            break;
        }
    }

    public class PasteBinder extends Binder {
        PasteService getService() {
            return PasteService.this;
        }
    }

    // Acts as both the PasteTask's host and its callback, so the task never holds an activity
    // directly. Results, context and activity requests pass through here, and the service stands
    // in when no activity is attached. Only _state and _taskId are serialized.
    static class PasteTaskEntry implements PasteTask.PasteCallback, ActivityHost, Serializable {
        private static final long serialVersionUID = 1524864035179920673L;
        private transient PasteService service;
        private transient PasteTask pasteTask;
        private transient PasteTask.PasteCallback activityCallback;
        private PersistentPasteState _state;
        /**
         * Set by start and cleared by suspend; attachCallback does not set it again. So an
         * activity that attaches after a suspend gets onPastedItems(null) instead of the full
         * completion or abort call.
         */
        private transient boolean hasActivity;
        private transient boolean silent;
        /**
         * Written under the entry lock by lockActivity and unlockActivity, and read by suspend to
         * choose between stopping the task and leaving it running.
         */
        private transient volatile boolean paused;
        private transient PowerManager.WakeLock wakeLock;
        private int _taskId;

        private void attachService(PasteService _service) {
            service = _service;
            wakeLock = service.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "paste");
            // Not reference-counted: one release undoes any number of acquires from start, resume
            // and unlockActivity.
            wakeLock.setReferenceCounted(false);
        }

        private void start(FileClipboard baseSettings, LocationsContext locationsContext, String s, PasteTask.PasteCallback pasteCallback) {
            activityCallback = pasteCallback;
            hasActivity = true;
            _taskId = ((Activity) pasteCallback).getTaskId();
            silent = true;
            // The entry starts with a plain notification. Because silent is true, later
            // waitForActivity notifications stay plain until setSilent changes it.
            service.showNotification(_taskId, service.createNotification(_taskId, service.getText(R.string.pasting_notification_title), false));
            pasteTask = new PasteTask();
            pasteTask.startPaste((ActivityHost) this, baseSettings, locationsContext, s, this);
            // The cast to Void passes one null argument rather than a null varargs array.
            pasteTask.execute((Void) null);
            wakeLock.acquire();
        }

        private void resume() {
            pasteTask = new PasteTask();
            // Continues from the _state saved by detachTasks or suspend, instead of the clipboard
            // arguments start used.
            pasteTask.start((ActivityHost) this, (PasteTask.PasteCallback) this, _state);
            pasteTask.execute((Void) null);
            wakeLock.acquire();
        }

        @Override
        public synchronized void lockActivity() {
            paused = true;
            // Lets the device sleep while the task is locked. unlockActivity acquires the wake
            // lock again only if the task is still live.
            wakeLock.release();
        }

        @Override
        public synchronized void unlockActivity() {
            paused = false;
            // The check inside runs later on the main thread, so a task cancelled or suspended in
            // between gets no notification and no wake lock.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pasteTask != null && !pasteTask.isCancelled()) {
                        service.showNotification(_taskId, service.createNotification(_taskId, service.getText(R.string.pasting_notification_title), false));
                        wakeLock.acquire();
                    }
                }
            });
        }

        @Override
        public void onPasteCompleted(ArrayList<FileCallbacks> fbes, Map<String, FileCallbacks> allFbes, Set<String> newNames) {
            if (activityCallback != null) {
                if (hasActivity)
                    activityCallback.onPasteCompleted(fbes, allFbes, newNames);
                else
                    activityCallback.onPastedItems(null);
            }
            // Each of the three outcome callbacks ends here, and removeTask releases the wake lock
            // and cancels the notification.
            service.removeTask(_taskId);
        }

        @Override
        public void onPasteAborted(ArrayList<FileCallbacks> fbes, Map<String, FileCallbacks> allFbes, Set<String> newNames) {
            if (activityCallback != null) {
                if (hasActivity)
                    activityCallback.onPasteAborted(fbes, allFbes, newNames);
                else
                    activityCallback.onPastedItems(null);
            }
            service.removeTask(_taskId);
        }

        @Override
        public void onPastedItems(Set<String> newNames) {
            if (activityCallback != null)
                activityCallback.onPastedItems(newNames);
            service.removeTask(_taskId);
        }

        @Override
        public Context getContext() {
            // Callers get a context even when no activity is attached.
            return activityCallback != null ? (Activity) activityCallback : service;
        }

        @Override
        public Activity getActivity() {
            // Blocks the same way as waitForActivity, using the log_in_required_notification text.
            return waitForActivity(service.getText(R.string.log_in_required_notification));
        }

        /**
         * Suspend the current task and notify on the status bar with the given message.
         * Returns a valid Activity to the caller when it has attached.
         */
        @Override
        public synchronized Activity waitForActivity(final CharSequence message) {
            // A cancelled task fails at once, before any notification is posted.
            if (pasteTask != null && pasteTask.isCancelled())
                throw new RuntimeException();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    service.showNotification(_taskId, service.createNotification(_taskId, message, !silent));
                }
            });
            if (pasteTask == null)
                throw new RuntimeException();
            while (activityCallback == null) {
                try {
                    // wait releases the entry lock, so attachCallback, suspend or onTaskRemoved
                    // can run and call notifyAll. Interrupts are ignored and each wake checks the
                    // callback again. The loop throws if suspend cleared the task or onTaskRemoved
                    // cancelled it.
                    wait();
                } catch (InterruptedException ignored) {
                }
                if (pasteTask == null || pasteTask.isCancelled())
                    throw new RuntimeException();
            }
            return (Activity) activityCallback;
        }

        @Override
        public void runOnUiThread(Runnable action) {
            // Uses the service's handler rather than an activity because no activity may be
            // attached.
            service._handler.post(action);
        }

        private synchronized void attachCallback(PasteTask.PasteCallback pasteCallback) {
            // The callback is set before notifyAll so a waiting waitForActivity sees it. A suspended entry
            // (null pasteTask) is restarted from its saved state.
            activityCallback = pasteCallback;
            notifyAll();
            if (pasteTask != null)
                pasteTask.updateProgressDialog();
            else
                resume();
        }

        private void setSilent(boolean s) {
            silent = s;
        }

        /**
         * If the task is paused, it is stopped and its state kept for a later attachCallback, and
         * notifyAll makes a waiting waitForActivity throw. Otherwise the task keeps running with no
         * callback.
         */
        private synchronized void suspend() {
            activityCallback = null;
            hasActivity = false;
            if (paused) {
                _state = pasteTask.abortAndGetState();
                pasteTask = null;
                if (wakeLock.isHeld())
                    wakeLock.release();
                notifyAll();
            }
        }
    }
}
