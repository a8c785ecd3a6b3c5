/*
 * Links a playback controller to Android broadcasts. Incoming intents whose action is the command
 * action carry a "Command" string extra, and onReceive turns it into a controller call. Outgoing
 * broadcasts report the play state and page numbers that the controller supplies. register must
 * come before unregister, and the registered flag makes a second or early unregister do nothing.
 */
package com.fenlerel.office.powerpoint.animations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class CommandReceiver extends BroadcastReceiver implements AnimationHandler {
    private PlaybackController controller;
    private boolean registered;

    public CommandReceiver(PlaybackController controller) {
        this.controller = controller;
    }

    public static String getCommandAction(Context context) {
        return buildAction(context, ".servicecommand");
    }

    /**
     * The context is unused, so every action is the fixed prefix followed by the given suffix.
     */
    static String buildAction(Context context, String action) {
        return "com.android.ppt" + action;
    }

    /**
     * Sends a null "name" extra, unlike sendPlayStateChangedWithName. Any Throwable, including one
     * from the controller, is printed and swallowed, so a failed broadcast never reaches the
     * caller.
     */
    public void sendPlayStateChanged(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(buildAction(context, ".playstatechanged"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("name", (String) null);
            int page = controller.getPlayPage();
            intent.putExtra("page", page);

            context.sendBroadcast(intent);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for this receiver.
     */
    public void updatePage(Context context, int pageNumber) {
    }

    /**
     * The controller's current page is 0-based, so the broadcast page is 1-based: page 0 is sent
     * as 1.
     */
    public void sendPageChanged(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(buildAction(context, ".pagechanged"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            int page = controller.getCurrentPage() + 1;
            intent.putExtra("page", page);

            context.sendBroadcast(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens only for the command action in the default category. The flag is set after
     * registering, so a failed registerReceiver leaves it false.
     */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter(getCommandAction(context));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(this, filter);
        registered = true;
    }

    /**
     * Android throws when it is asked to unregister a receiver that was never registered, and the
     * flag prevents that call.
     */
    public void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing or unknown command is ignored. Target pages are computed from the current page
        // or the slide count with no range check here.
        String command = intent.getStringExtra("Command");

        if ("nextAnimation".equals(command)) {
            controller.playNextAnimation();
        } else if ("next".equals(command)) {
            controller.gotoPage(controller.getCurrentPage() + 1);
        } else if ("prev".equals(command)) {
            controller.gotoPage(controller.getCurrentPage() - 1);
        } else if ("first".equals(command)) {
            controller.gotoPage(0);
        } else if ("last".equals(command)) {
            controller.gotoPage(controller.getSlideCount() - 1);
        } else if ("auto".equals(command)) {
            controller.setAutoPlay(true);
        } else if ("manual".equals(command)) {
            controller.setAutoPlay(false);
        }
    }

    public void sendPlayStateChangedWithName(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(buildAction(context, ".playstatechanged"));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("name", controller.getPlayName());
            int page = controller.getPlayPage();
            intent.putExtra("page", page);

            context.sendBroadcast(intent);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
