package com.welrevo.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

/**
 * Keeps a {@link Bundle} of values for a {@link BSActivity} and persists it
 * in shared preferences.
 */
class BSRecord {
  private Bundle data = new Bundle();
  private BSActivity activity;

  public BSRecord(BSActivity activity) {
    this.activity = activity;
  }

  /**
   * Returns Bundle object
   *
   * @return Bundle object
   */
  public Bundle getData() {
    return data;
  }

  private SharedPreferences getPreferences() {
    return activity.getApplicationContext().
        getSharedPreferences("_" + activity.getClass().getName(),
            Context.MODE_PRIVATE);
  }

  /**
   * Saves data to storage.
   */
  void saveState() {
    Parcel parcel = Parcel.obtain();
    try {
      data.writeToParcel(parcel, 0);
      String dataStr = Base64.encodeToString(parcel.marshall(), Base64.DEFAULT);
      if (dataStr != null) {
        SharedPreferences.Editor prefs = getPreferences().edit();
        prefs.putString("instanceState", dataStr);
        prefs.commit();
      }
    } finally {
      parcel.recycle();
    }
  }

  /**
   * Restores data from shared preferences.
   */
  void restoreState() {
    String instanceStateContent = getPreferences().getString("instanceState", null);

    if (instanceStateContent == null) {
      return;
    }

    Parcel p = Parcel.obtain();
    try {
      byte[] bytes = Base64.decode(instanceStateContent, Base64.DEFAULT);
      p.unmarshall(bytes, 0, bytes.length);
      p.setDataPosition(0);
      data = p.readBundle();
    } finally {
      p.recycle();
    }
  }
}
