package com.velnenor.smartconnect.extension.officesuite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The broadcast actions between the presentation and the watch extension: slide information comes
 * in to the extension, commands go out to the presentation.
 *
 * An instance is the presentation's side while a slide show runs: it takes the extension's
 * commands and hands them to the show's {@link PlaybackController}, and it broadcasts the slide
 * information that {@link Sw2ExtensionService} reads.
 */
public class IntentActions extends BroadcastReceiver {

    public static String getIncomingAction(Context context) {
        return context.getPackageName() + ".sw2.SLIDE_INFO";
    }

    public static String getOutgoingAction(Context context) {
        return context.getPackageName() + ".sw2.COMMAND";
    }

    /**
     * The running show as the watch sees it. Slide indexes are 0-based.
     */
    public interface PlaybackController {
        void onSlideRequested(int slideIndex);

        int getCurrentSlideIndex();

        int getSlideCount();

        /** The notes text of the slide, or null when it has none. */
        String getSlideNotes(int slideIndex);

        String getDocumentTitle();
    }

    private final PlaybackController controller;
    private boolean registered;

    public IntentActions(PlaybackController controller) {
        this.controller = controller;
    }

    /**
     * Starts taking the extension's commands and tells it about the current slide.
     */
    public void register(Context context) {
        if (!registered) {
            IntentFilter filter = new IntentFilter(getOutgoingAction(context));
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            context.registerReceiver(this, filter);
            registered = true;
        }
        sendPageChanged(context);
    }

    /**
     * Stops taking commands and tells the extension that the show has ended.
     */
    public void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
            try {
                context.removeStickyBroadcast(newIntent(context, "CMD_SLIDE_INFO"));
                context.sendBroadcast(newIntent(context, "CMD_FINISHED"));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * The current slide's index, then the slide count with the notes of the current slide and of
     * its neighbours. The slide information stays (sticky) so that an extension started during
     * the show gets it at once.
     */
    public void sendPageChanged(Context context) {
        try {
            int index = controller.getCurrentSlideIndex();
            int count = controller.getSlideCount();
            context.sendBroadcast(newIntent(context, "CMD_CHANGE_SLIDE").putExtra("INFO_SLIDE_IDX", index));
            Intent info = newIntent(context, "CMD_SLIDE_INFO");
            info.putExtra("INFO_SLIDES_COUNT", count);
            info.putExtra("INFO_SLIDE_IDX", index);
            info.putExtra("INFO_SLIDE_NOTE", controller.getSlideNotes(index));
            if (index > 0) {
                info.putExtra("INFO_PREV_SLIDE_NOTE", controller.getSlideNotes(index - 1));
            }
            if (index < count - 1) {
                info.putExtra("INFO_NEXT_SLIDE_NOTE", controller.getSlideNotes(index + 1));
            }
            info.putExtra("INFO_DOC_TITLE", controller.getDocumentTitle());
            context.sendStickyBroadcast(info);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static Intent newIntent(Context context, String command) {
        Intent intent = new Intent(getIncomingAction(context));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("CMD", command);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("CMD_GO_TO_PAGE".equals(intent.getStringExtra("CMD"))) {
            int index = intent.getIntExtra("INFO_SLIDE_IDX", -1);
            if (index >= 0 && index < controller.getSlideCount()) {
                controller.onSlideRequested(index);
            }
        }
    }
}
