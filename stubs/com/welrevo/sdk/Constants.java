// Stand-in for the back-screen SDK's constants: the gestures and volume-button events the framework reports by number.
package com.welrevo.sdk;

public class Constants {

  public enum Gestures {
    eOZ, ePa;

    /** The gesture with the framework's number, or null for one the SDK does not know. */
    public static Gestures CE(int code) {
      Gestures[] all = values();
      return code >= 0 && code < all.length ? all[code] : null;
    }
  }

  public enum VolumeButtonsEvent {
    VOLUME_UP, VOLUME_DOWN;

    public static VolumeButtonsEvent CF(int code) {
      VolumeButtonsEvent[] all = values();
      return code >= 0 && code < all.length ? all[code] : null;
    }
  }
}
