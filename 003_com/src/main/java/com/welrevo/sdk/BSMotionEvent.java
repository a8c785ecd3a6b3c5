package com.welrevo.sdk;

/**
 * This class holds information for motion event
 */
public class BSMotionEvent {

  private Constants.Gestures gesture;

  /**
   * Returns the gesture of the motion event
   */
  public Constants.Gestures getGesture() {
    return this.gesture;
  }

  /**
   * Sets the gesture of the motion event
   *
   * @param gesture the gesture
   */
  public void setGesture(Constants.Gestures gesture) {
    this.gesture = gesture;
  }

}
