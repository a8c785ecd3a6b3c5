/*
 * Service that builds the watch control for a host app and keeps the presentation's slide notes
 * shared with it. ql picks ControlExtensionManager, which gets the shared slideNotes, or
 * BasicControlExtension. Each start command registers CommandReceiver for the incoming action; it
 * fills slideNotes from slide-info, slide-change and finished commands and then calls the
 * listener. goToPage broadcasts the go-to-page command on the outgoing action. The receiver is
 * registered at most once, guarded by registered, and is unregistered in onDestroy.
 */
package com.velnenor.smartconnect.extension.officesuite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.powerpoint.remote.Sw2Util;
import com.sonyericsson.extras.liveware.extension.util.b_2;
import com.sonyericsson.extras.liveware.extension.util.registration.g;
import com.velnenor.smartconnect.extension.officesuite.control.BasicControlExtension;
import com.velnenor.smartconnect.extension.officesuite.control.ControlExtensionManager;

/**
 * The Control extension service. Will register the extension and
 * spawn {@link ControlExtensionManager} or {@link BasicControlExtension} depending on registration status
 * and feature set.
 */
public class Sw2ExtensionService  extends b_2 {

    /**
     * True while commandReceiver is registered; it keeps registerReceiver and unregisterReceiver
     * from acting twice.
     */
    private boolean registered;


    public Sw2ExtensionService() {
        super("com.velnenor.smartconnect.extension.advancedcontrolsample.key");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("AdvancedControlExtension", "Service: onCreate");
    }

    @Override
    protected boolean biM() {
        return false;
    }


    /**
     * {@inheritDoc}
     */
    
    @Override
    protected g biL() {
        return new Sw2Registration(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public com.sonyericsson.extras.liveware.extension.util.a.a ql(final String hostAppPackageName) {
        Log.d("AdvancedControlExtension", "Service: createControlExtension");

        // We need to look at the accessory when deciding on what type to return
        com.sonyericsson.extras.liveware.extension.util.a.a controlExtension;
        // When the check O on the host package passes, a connect event is logged and the manager
        // is built on the same slideNotes that the receiver updates; otherwise the basic control
        // gets no notes.
        if (com.sonyericsson.extras.liveware.extension.util.registration.b.O(this, hostAppPackageName)) {
            Sw2Util.logEvent("CMD_CONNECTED", this);
            Log.d("AdvancedControlExtension", "Service: Advanced features supported, returning SmartWatch2 extension control manager");
            controlExtension = new ControlExtensionManager(this, hostAppPackageName, slideNotes);
        } else {
            controlExtension = new BasicControlExtension(hostAppPackageName, this);
        }
        return controlExtension;
    }

    /**
     * Single instance written by CommandReceiver and read through the manager built in ql.
     */
    SlideNotes slideNotes = new SlideNotes();

    public class SlideNotes {
        private SlideNote [] notes;
        private int count;
        private boolean finished;
        private String docName;

        public void setCount(int count) {
            if (count < 0) {
                return;
            }
            this.count = count;
            // A new size replaces the array and drops every stored note; the same size keeps the
            // array, so repeated slide info for one document adds up notes.
            if (notes == null || notes.length != count) {
                notes = new SlideNote[count];
            }
        }

        public String getSlideTitle(int index) {
            // For index 2 and count 10, this is the slide_name string formatted with 3, followed
            // by " / 10".
            return String.format(
                    Sw2ExtensionService.this.getString(AppResources.StringIds.slide_name), index+1) +
                    " / " + count;
        }

        public String getNote(int index) {
            // Any index without a stored note, including every index before setCount, reads as
            // "Loading...".
            return notes != null && index >= 0 && index < notes.length && notes[index] != null ?
                    notes[index].text : "Loading...";
        }

        public int getCount() {
            // Reports 1 while no count is set; because setCount rejects negatives, the result is
            // always at least 1.
            return 0 == count ? 1 : count;
        }

        public void setListener(DataListener listener) {
            // Only one listener is held, and a new one replaces the last.
            this.listener = listener;
        }

        public int getCurrentSlide() {
            return currentSlide;
        }

        public void setNote(int index, String note) {
            // Indexes outside the array are ignored, so notes that arrive before setCount or past
            // its end are lost.
            if (notes == null || index < 0 || index >= notes.length) {
                return;
            }
            notes[index] = new SlideNote();
            notes[index].text = note;
        }

        class SlideNote {
            String text;
        }

        public void setCurrentSlide(int currentSlide) {
            this.currentSlide = currentSlide;
        }

        private int currentSlide;
        private DataListener listener;

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setDocName(String docName) {
            this.docName = docName;
        }

        public String getDocName() {
            return docName;
        }

        public void notifyDataChanged() {
            if (listener != null) {
                listener.dataChanged();
            }
        }
    }

    public static interface DataListener {
        void dataChanged();
    }

    private CommandReceiver commandReceiver = new CommandReceiver();

    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents with any other action are ignored, as are unknown CMD values.
            if (IntentActions.getIncomingAction(context).equals(action)) {
                String cmd = intent.getStringExtra("CMD");
                if ("CMD_SLIDE_INFO".equals(cmd)) {
                    int slidesCount = intent.getIntExtra("INFO_SLIDES_COUNT", 0);
                    // The count is set first so the array has its new size before the notes below
                    // are stored.
                    slideNotes.setCount(slidesCount);
                    int currentSlide = intent.getIntExtra("INFO_SLIDE_IDX", 0);
                    String currentNote = intent.getStringExtra("INFO_SLIDE_NOTE");
                    String prevNote  = intent.getStringExtra("INFO_PREV_SLIDE_NOTE");
                    String nextNote  = intent.getStringExtra("INFO_NEXT_SLIDE_NOTE");
                    slideNotes.setNote(currentSlide, currentNote);
                    // Neighbour notes are stored only when the neighbour slide exists: with 5
                    // slides and index 4, the previous note goes to slide 3 and the next note is
                    // dropped.
                    if (prevNote != null && currentSlide > 0) {
                        slideNotes.setNote(currentSlide - 1, prevNote);
                    }
                    if (nextNote != null && currentSlide < slidesCount - 1) {
                        slideNotes.setNote(currentSlide + 1, nextNote);
                    }
                    String docName = intent.getStringExtra("INFO_DOC_TITLE");
                    slideNotes.setDocName(docName);
                    // Slide info clears the finished flag but does not move currentSlide; only
                    // CMD_CHANGE_SLIDE does that.
                    slideNotes.setFinished(false);
                    slideNotes.notifyDataChanged();
                } else if ("CMD_CHANGE_SLIDE".equals(cmd)) {
                    int currentSlide = intent.getIntExtra("INFO_SLIDE_IDX", 0);
                    slideNotes.setCurrentSlide(currentSlide);
                    slideNotes.notifyDataChanged();
                } else if ("CMD_FINISHED".equals(cmd)) {
                    slideNotes.setFinished(true);
                    slideNotes.notifyDataChanged();
                }
            }
        }
    }

    public void registerReceiver(Context context) {
        if(!registered) {
            // Listens only for the incoming action with the default category; goToPage sends on
            // the separate outgoing action.
            IntentFilter filter = new IntentFilter(IntentActions.getIncomingAction(context));
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            context.registerReceiver(commandReceiver, filter);
            registered = true;
        }
    }

    /**
     * Unregisters the broadcast receiver that listens for commands from the
     * presentation.
     *
     * @param context The context.
     */
    public void unregisterReceiver(Context context) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, and the
        // flag prevents that.
        if(registered) {
            context.unregisterReceiver(commandReceiver);
            registered = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, including each broadcast forwarded by ExtensionReceiver;
        // the flag makes repeated calls harmless.
        registerReceiver(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before the base class tears down.
        unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * Method to send the command to office
     *
     * @param nextSlide slide to go to
     */
    public static void goToPage(int nextSlide, Context context) {
        // Any failure while building or sending the intent is printed and swallowed, so callers
        // get no error.
        try {
            Intent cmd = new Intent();
            cmd.setAction(IntentActions.getOutgoingAction(context));
            cmd.addCategory(Intent.CATEGORY_DEFAULT);
            cmd.putExtra("CMD", "CMD_GO_TO_PAGE");
            // The index is sent as given, with no check against the slide count.
            cmd.putExtra("INFO_SLIDE_IDX", nextSlide);
            context.sendBroadcast(cmd);

        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

}
