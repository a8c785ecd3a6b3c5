package com.welrevo.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Handles messages received from the service and forwards them to the
 * corresponding handlers of the {@link BSActivity}.
 */
class BSAcivityIncomingMessagesHandler extends Handler {
  private BSActivity activity;

  public BSAcivityIncomingMessagesHandler(BSActivity activity) {
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message msg) {
    Log.d("BSActivity", "Received from service: " + msg.what);

    switch (msg.what) {
      case 5:
        activity.bjB();
        break;
      case 6:
        activity.bjC();
        activity.bjA();
        break;
      case 7:
        BSMotionEvent event = new BSMotionEvent();
        event.setGesture(Constants.Gestures.CE(msg.arg1));
        activity.a(event);
        break;
      case 8:
        activity.bjC();
        break;
      case 9:
        activity.bjD();
        break;
      case 10:
        activity.bjE();
        break;
      case 11:
        activity.a(Constants.VolumeButtonsEvent.CF(msg.arg1));
        // falls through to the default handling
      default:
        super.handleMessage(msg);
        break;
    }
  }
}
