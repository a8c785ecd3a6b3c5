/*
 * Hands each handler call on to two receivers, one after the other.
 */
package com.fenlerel.office.powerpoint.animations;

import android.content.Context;
import com.velnenor.smartconnect.extension.officesuite.IntentActions;

// Proxy for all available receivers. Convenience class.
public class ReceiverGroup implements AnimationHandler {
    /**
     * The array has exactly two slots, and the constructor fills both, so every loop below calls
     * both handlers.
     */
    private AnimationHandler[] receivers = new AnimationHandler[2];

    /**
     * The construction order is also the call order: the IntentActions handler runs before the
     * CommandReceiver for every call. Both share the same controller.
     */
    public ReceiverGroup(PlaybackController controller) {
        receivers[0] = new IntentActions(controller);
        receivers[1] = new CommandReceiver(controller);
    }

    public void sendPlayStateChanged(Context context) {
        for (int i = 0; i < receivers.length; ++i) {
            receivers[i].sendPlayStateChanged(context);
        }
    }

    public void updatePage(Context context, int page) {
        for (int i = 0; i < receivers.length; ++i) {
            receivers[i].updatePage(context, page);
        }
    }

    public void sendPageChanged(Context context) {
        for (int i = 0; i < receivers.length; ++i) {
            receivers[i].sendPageChanged(context);
        }
    }

    public void register(Context context) {
        for (int i = 0; i < receivers.length; ++i) {
            receivers[i].register(context);
        }
    }

    public void unregister(Context context) {
        for (int i = 0; i < receivers.length; ++i) {
            receivers[i].unregister(context);
        }
    }

    public void sendPlayStateChangedWithName(Context context) {
        for (int i = 0; i < receivers.length; ++i) {
            receivers[i].sendPlayStateChangedWithName(context);
        }
    }
}
