/*
 * Rotates a shape, or a text range's letters, as progress advances. prepare captures the shape's
 * rotation, computeRotation turns progress into an angle, and apply writes it to the whole shape
 * or, in text mode, to the letters between startLetter and endLetter.
 */
package com.fenlerel.office.powerpoint.timingtree;

import java.util.List;

import org.apache.poi.hslf.model.at;
import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.dc;

import com.fenlerel.office.powerpoint.SlideResourceProvider;

public class RotationAnimation extends ShapeAnimation<dc> {

  private int startRotation;

  public RotationAnimation(long startTime,
                           AbstractBehaviorContainer<?> behavior,
                           org.apache.poi.hslf.model.w slideListener,
                           List<cy> modifiers,
                           SlideResourceProvider slideDataProvider) {
    super(startTime, behavior, slideListener, modifiers,
        slideDataProvider);
  }

  @Override
  protected void prepare() {
    startRotation = _shape.getRotation();
    super.prepare();
  }

  private float computeRotation(float startAngle) {
    dc atom = behaviorContainer.bqq();
    float p = currentProgress();
    int direction = atom.buy();
    float myRot;

    // With btS() the angle runs from buw() to bux(), negated when buy() is 1: 0 to 90 at progress
    // 0.5 gives 45, or -45. Otherwise buv() times progress is added to the start angle for buy() 0
    // and subtracted for any other value.
    if (atom.btS()) {
      float from = atom.buw();
      myRot = from + (atom.bux() - from) * p;
      if (direction == 1) {
        myRot = -myRot;
      }
    } else {
      float by = atom.buv();
      if (direction == 0) {
        myRot = startAngle + by * p;
      } else {
        myRot = startAngle - by * p;
      }
    }
    return myRot;
  }

  @Override
  public void apply() {
    super.apply();
    if (!info.textMode) {
      // Scaled by 65536 and truncated: an angle of 45 becomes 2949120.
      int millideg = (int)(computeRotation(startRotation) * 65536);
      _shape.DQ(millideg);
    } else {
      if (! (_shape instanceof at)) {
        return;
      }
      at shape = (at) _shape;
      Object rot = shape.bpP().ae(info.startLetter,
          info.endLetter, 0);
      // Letters with no stored rotation start from 0; this local shadows the field of the same
      // name.
      float startRotation = 0;
      if (rot != null) {
        startRotation = (Float) rot;
      }
      shape.bpP().b(
          info.startLetter,
          info.endLetter,
          0, computeRotation(startRotation));
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  @Override
  public void setTextRange(int start, int end) {
    super.setTextRange(start, end);
    apply();
  }
}
