/*
 * Moves a shape, or a text range's position properties, along a path as progress advances. prepare
 * builds a PathCalculator: from the da container's path string when btT() holds, otherwise a
 * straight line from btV to btW when btS() holds, or from the shape's top-left by the btU offset.
 * apply samples the point at the current progress and moves the bounds, or in text mode writes
 * ppt_x and ppt_y.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.cz;
import org.apache.poi.hslf.record.da;

import com.fenlerel.office.powerpoint.SlideResourceProvider;

public class MotionAnimation extends ShapeAnimation<cz> {

  private RectF currentBounds = new RectF();
  private RectF shapeBounds;
  private PathCalculator pathCalc;
  private Point scale;
  private cz motionAtom;


  public MotionAnimation(long startTime,
                         AbstractBehaviorContainer<?> behavior,
                         org.apache.poi.hslf.model.w slideListener,
                         List<cy> modifiers,
                         SlideResourceProvider slideDataProvider) {
    super(startTime, behavior, slideListener, modifiers,
        slideDataProvider);
  }

  @Override
  protected void prepare() {
    shapeBounds = _shape.asn();
    // Multiplies path coordinates in apply, only for path-string motion outside text mode.
    scale = _shape.auB().arb().bwq();
    motionAtom = behaviorContainer.bqq();
    if (motionAtom.btT()) {
      if (behaviorContainer instanceof da) {
        Object val = ((da) behaviorContainer).btZ().getValue();
        if (val instanceof String) {
          String pathExpr = (String) val;
          try {
            pathCalc = new PathCalculator(pathExpr);

          } catch (PathCalculator.ParseError e) {
            // On a parse error pathCalc stays null and apply skips all movement.
            e.printStackTrace();
          }
        }
      }
    } else {
      if (motionAtom.btS()) {
        try {
          pathCalc = new PathCalculator("");
        } catch (PathCalculator.ParseError e) {
        }
        pathCalc.getPath().moveTo((Float) motionAtom.btV().first,
            (Float) motionAtom.btV().second);
        pathCalc.getPath().lineTo((Float) motionAtom.btW().first,
            (Float) motionAtom.btW().second);

      } else {
        try {
          pathCalc = new PathCalculator("");
        } catch (PathCalculator.ParseError e) {
        }
        pathCalc.getPath().moveTo(shapeBounds.left, shapeBounds.top);
        pathCalc.getPath().lineTo(shapeBounds.left +
            (Float) motionAtom.btU().first,
            shapeBounds.top + (Float) motionAtom.btU().second);
      }
    }

    super.prepare();
  }

  @Override
  public void apply() {
    super.apply();

    if (pathCalc != null) {
      PointF pt = pathCalc.getPointAt(currentProgress());
      // Reset from the original bounds on each call so offsets never add up; offsetTo keeps width
      // and height.
      currentBounds.set(shapeBounds);
      if (motionAtom.btT()) {
        // btX() 2 places the path relative to the shape's start: left 100, pt.x 0.5 and scale.x
        // 200 give left 200. In text mode the point is added to the current ppt_x and ppt_y, and
        // nothing moves if either is missing.
        if (motionAtom.btX() == 2) {
          if (info.textMode) {
            Float x = (Float) TimingProperties.getProperty("ppt_x", info);
            Float y = (Float) TimingProperties.getProperty("ppt_y", info);
            if (x == null || y == null) {
              return;
            }
            TimingProperties.setProperty("ppt_x", info, x + pt.x);
            TimingProperties.setProperty("ppt_y", info, y + pt.y);
          } else {
            currentBounds.offsetTo(
                shapeBounds.left + pt.x * scale.x,
                shapeBounds.top + pt.y * scale.y);
          }
        } else {
          // Any other btX() treats the point as an absolute position scaled by the slide.
          if (info.textMode) {
            TimingProperties.setProperty("ppt_x", info, pt.x);
            TimingProperties.setProperty("ppt_y", info, pt.y);
          } else {
            currentBounds.offsetTo(pt.x * scale.x,
                pt.y * scale.y);
          }
        }
      } else {
        // Straight-line paths are used without scaling; the point becomes the new top-left.
        currentBounds.offsetTo(pt.x, pt.y);
      }
      // Text mode only updates properties; the shape's bounds are written back only outside it.
      if (!info.textMode) {
        _shape.w(currentBounds);
      }
    }
  }

  @Override
  public void setTextRange(int start, int end) {
    super.setTextRange(start, end);
    apply();
  }
}
