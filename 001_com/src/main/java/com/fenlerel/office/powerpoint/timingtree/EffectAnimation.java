/*
 * Runs a named transition effect on a shape. prepare reads the effect name from the behavior's
 * btJ() variable and picks a ProgressEffect together with the in flag; apply then hands the
 * current progress and the shape info to that effect on each call. Without a string name no effect
 * is built and apply does only the base work.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.RectF;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cv;
import org.apache.poi.hslf.record.cw;
import org.apache.poi.hslf.record.dj;

import com.fenlerel.office.animation.CenteredRectEffect;
import com.fenlerel.office.animation.CrossEffect;
import com.fenlerel.office.animation.DiamondEffect;
import com.fenlerel.office.animation.EllipseEffect;
import com.fenlerel.office.animation.FadeInEffect;
import com.fenlerel.office.animation.ProgressEffect;
import com.fenlerel.office.animation.RandomCellEffect;
import com.fenlerel.office.animation.StripeEffect;
import com.fenlerel.office.animation.WipeEffect;
import com.fenlerel.office.powerpoint.SlideResourceProvider;

public class EffectAnimation extends ShapeAnimation<cv> {

  RectF bounds;

  public EffectAnimation(long startTime,
                         AbstractBehaviorContainer<?> behavior,
                         org.apache.poi.hslf.model.w slideListener,
                         SlideResourceProvider slideDataProvider) {
    super(startTime, behavior, slideListener,
        slideDataProvider);
  }

  ProgressEffect effect;

  @Override
  protected void prepare() {
    try {
      dj var =
          ((cw) behaviorContainer).btJ();
      // finally still runs super.prepare() when this returns early.
      if (var == null || var.buL() != 3) {
        return;
      }
      String name = (String) var.getValue();

      bounds = _shape.asn();

      // True only when bqq() exists and its btE() is 1; every effect constructor receives it.
      boolean in =
          behaviorContainer.bqq() != null
              && behaviorContainer.bqq().btE() == 1;

      if (name.equals("dissolve")) {
        effect = new RandomCellEffect(in);
      } else if (name.equals("fade")) {
        effect = new FadeInEffect( in);
      } else if (name.equals("randombar(horizontal)")) {
        effect = new StripeEffect(in);
      } else if (name.equals("diamond(in)") || name.equals("diamond(out)")) {
        effect = new DiamondEffect( in);
      } else if (name.equals("circle(in)") || name.equals("circle(out)")) {
        effect = new EllipseEffect( in);
      } else if (name.equals("box(in)") || name.equals("box(out)")) {
        effect = new CenteredRectEffect( in);
      } else if (name.equals("plus(in)") || name.equals("plus(out)")) {
        effect = new CrossEffect( in);
      } else if (name.equals("wipe(down)")) {
        // The wipe names map to the second argument as down 1, up 0, left 2 and right 3.
        effect =
            new WipeEffect(in, 1);
      } else if (name.equals("wipe(up)")) {
        effect =
            new WipeEffect(in, 0);
      } else if (name.equals("wipe(left)")) {
        effect =
            new WipeEffect(in, 2);
      } else if (name.equals("wipe(right)")) {
        effect =
            new WipeEffect(in, 3);
      } else { // fall back to the fade effect
        // Any other name gets the fade effect, so a string name always yields an effect.
        effect = new FadeInEffect(in);
      }
    } finally {
      super.prepare();
    }
  }

  @Override
  public void apply() {
    super.apply();
    if (effect != null) {
      effect.applyProgress(currentProgress(), info);
    }
  }

  @Override
  public void setTextRange(int start, int end) {
    super.setTextRange(start, end);
    // Reapplied at once so the new text range shows the current progress.
    apply();
  }
}
