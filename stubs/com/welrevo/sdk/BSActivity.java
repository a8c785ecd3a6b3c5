// Stand-in for the back-screen SDK's BSActivity: a service that owns the back screen while the back-screen framework shows it.
package com.welrevo.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

/**
 * The framework talks to the service through its messenger (messages 5 to 11, see
 * {@link BSAcivityIncomingMessagesHandler}); a start of the service gives it the back screen.
 */
public abstract class BSActivity extends Service {
  private final Messenger incomingMessenger = new Messenger(new BSAcivityIncomingMessagesHandler(this));
  private BSRecord record;
  private BSDrawer drawer;
  private boolean resumed;
  private boolean touchEnabled;

  @Override
  public void onCreate() {
    super.onCreate();
    record = new BSRecord(this);
    record.restoreState();
    drawer = new BSDrawer(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (!resumed) {
      bjB();
    }
    onHandleIntent(intent);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return incomingMessenger.getBinder();
  }

  @Override
  public void onDestroy() {
    if (resumed) {
      bjC();
      bjA();
    }
    onBSDestroy();
    super.onDestroy();
  }

  /**
   * Handles the intents that start the service, in the order they come.
   */
  protected abstract void onHandleIntent(Intent intent);

  public BSDrawer getBSDrawer() {
    return drawer;
  }

  boolean isResumed() {
    return resumed;
  }

  protected void onBSResume() {
    Log.d("BSActivity", "onBSResume");
  }

  public void onBSPause() {
    Log.d("BSActivity", "onBSPause");
  }

  public void onBSStop() {
    record.saveState();
  }

  public void onBSDestroy() {
    Log.d("BSActivity", "onBSDestroy");
  }

  public void onBSTouchEvent(BSMotionEvent event) {
    Log.d("BSActivity", "onBSTouchEvent " + event.getGesture());
  }

  public void onBSTouchEnadle() {
    touchEnabled = true;
  }

  public void onBSTouchDisable() {
    touchEnabled = false;
  }

  // the framework shows the back screen to this service
  void bjB() {
    resumed = true;
    onBSResume();
  }

  // the back screen is taken from this service
  void bjC() {
    resumed = false;
    onBSPause();
    drawer.clear();
  }

  void bjA() {
    onBSStop();
  }

  void bjD() {
    onBSTouchEnadle();
  }

  void bjE() {
    onBSTouchDisable();
  }

  void a(BSMotionEvent event) {
    if (resumed && touchEnabled) {
      onBSTouchEvent(event);
    }
  }

  void a(Constants.VolumeButtonsEvent event) {
    Log.d("BSActivity", "volume button " + event);
  }
}
