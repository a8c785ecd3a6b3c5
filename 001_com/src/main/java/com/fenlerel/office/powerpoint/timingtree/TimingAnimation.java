/*
 * Contract for a shape animation: timing curve and time, applying current, start or final values,
 * text-range updates, visibility, start and end checks, and marking removal.
 */
package com.fenlerel.office.powerpoint.timingtree;

public interface TimingAnimation {
  void setTimingFunction(CurveInterpolator timingFunction);

  void setTime(long t);

  void apply();

  void detach();

  void resetProperties();

  void applyFinal();

  void applyAtStart();

  void markRemoved();

  boolean isRemoved();

  ShapeAnimation.ShapeInfo getInfo();

  void setTextRangeAtEnd(int start, int end);
  void previewTextRange(int start, int end);
  void setTextRange(int start, int end);

  void setVisible(boolean visible);

  void setHidden(boolean b);

  boolean hasEnded();

  boolean hasStarted();

  void start();
}
