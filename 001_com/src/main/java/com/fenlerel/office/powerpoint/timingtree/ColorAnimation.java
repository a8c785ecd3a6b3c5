/*
 * Animates a shape color property from a start color to an end color as progress advances. prepare
 * takes the property name from the first variant when its buL() is 3. apply lazily fills the start
 * color, from the behavior or the shape's current property, then the end color, which may be
 * derived from the start, and writes the interpolated color through TimingProperties.
 * TimingColorConverter turns timing colors into ColorValue, blends offsets onto a color and clamps
 * or wraps components.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.Color;

import java.util.List;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cl;
import org.apache.poi.hslf.record.cr;
import org.apache.poi.hslf.record.cy;
import org.apache.poi.hslf.record.dj;
import org.apache.poi.hslf.record.dk;
import org.apache.poi.hslf.record.dp;

import com.fenlerel.graphics.ColorValue;
import com.fenlerel.office.powerpoint.SlideResourceProvider;
import com.fenlerel.util.ColorUtil;

public class ColorAnimation extends ShapeAnimation<cr> {

  private ColorValue startColor;
  private ColorValue endColor;
  private String propertyName;


  public ColorAnimation(long startTime,
                        AbstractBehaviorContainer<?> behavior,
                        org.apache.poi.hslf.model.w slideListener,
                        List<cy> modifiers,
                        SlideResourceProvider slideDataProvider) {
    super(startTime, behavior, slideListener, modifiers,
        slideDataProvider);
  }

  @Override
  protected void prepare() {
    // finally runs super.prepare() on the early returns too; propertyName then stays null.
    try {
      dk variants = behaviorContainer.bqm().bti();
      if (variants.buM() == 0) {
        return;
      }
      dj av = variants.FL(0);
      if (av.buL() != 3) {
        return;
      }
      propertyName = (String) av.getValue();

      dp animationTarget =
          behaviorContainer.bqm().bth().btj();
      info.animationType = animationTarget.getType();

    } finally {
      super.prepare();
    }
  }

  private ColorValue computeEndColor() {
    cl fromPPT = behaviorContainer.bqq().btp();
    cl offset = behaviorContainer.bqq().btn();
    org.apache.poi.hslf.record.g palette = _shape.auB().bnf();
    // Without an explicit end color the end is the start plus the btn() offset, so it needs
    // startColor first; with neither it stays null and apply sets nothing.
    if (fromPPT == null) {
      if (offset == null) {
        return null;
      } else if (startColor == null) {
        return null;
      } else {
        return TimingColorConverter.blend(startColor,
            _shape.auB().bnf(), offset);
      }
    } else {
      return TimingColorConverter.fromTimeColor(fromPPT, palette);
    }
  }

  private ColorValue computeCurrentColor() {
    ColorValue result;
    if (behaviorContainer.bqq().btk()
        && behaviorContainer.bqq().btn() != null
        && behaviorContainer.bqq().btn().bsX() == 1) {
      cl offset = behaviorContainer.bqq().btn();
      // This branch runs when btk() holds and the offset's bsX() is 1: startRgb holds the start
      // color packed by rgbToHsl, its three bytes are shifted by the offset times progress, the
      // first wrapping and the other two clamping, then converted back keeping the start alpha.
      int r = startRgb >> 16 & 0xFF;
      int g = startRgb >> 8 & 0xFF;
      int b = startRgb & 0xFF;

      r = TimingColorConverter.clamp((int) (r + offset.bsY() * currentProgress()), true);
      g = TimingColorConverter.clamp(
          (int) (g + offset.bta() * currentProgress()), false);
      b = TimingColorConverter.clamp(
          (int) (b + offset.bsZ() * currentProgress()), false);

      int rgb = ColorUtil.hslToRgb(r, g, b);
      ColorValue hslResult = new ColorValue(rgb);

      result =
          new ColorValue(hslResult.getRed(), hslResult.getGreen(), hslResult.getBlue(),
              startColor.getAlpha());

    } else {
      // Otherwise each RGB channel is interpolated linearly: start red 100, end red 200 and
      // progress 0.25 give delta 25 and red 125.
      int deltaR = (int) (((float) endColor.getRed() - startColor.getRed()) * currentProgress());
      int deltaG = (int) (((float) endColor.getGreen() - startColor.getGreen()) * currentProgress());
      int deltaB = (int) (((float) endColor.getBlue() - startColor.getBlue()) * currentProgress());

      result =
          new ColorValue(deltaR + startColor.getRed(), deltaG + startColor.getGreen(),
              deltaB + startColor.getBlue(), startColor.getAlpha());
    }

    return result;
  }

  /**
   * Start color packed by ColorUtil.rgbToHsl, read only by the offset branch of
   * computeCurrentColor.
   */
  private int startRgb;

  @Override
  public void apply() {
    super.apply();

    // Start and end are cached once found, and a null result is retried on the next apply. The
    // start is computed first because computeEndColor may blend from it.
    if (startColor == null) {
      startColor = computeStartColor();
      if (startColor != null) {
        startRgb = ColorUtil.rgbToHsl(startColor.getRgb());
      }
    }
    if (endColor == null) {
      endColor = computeEndColor();
    }

    if (startColor != null && endColor != null) {
      ColorValue current = computeCurrentColor();
      TimingProperties.setProperty(propertyName, info, current);
    }
  }

  private ColorValue computeStartColor() {
    cl beginningColor;
    org.apache.poi.hslf.record.g palette = _shape.auB().bnf();
    beginningColor = behaviorContainer.bqq().bto();
    // Without a begin color in the behavior, the shape's current value of the property becomes the
    // start.
    if (beginningColor == null) {
      // get the color from the shape
      return (ColorValue) TimingProperties.getProperty(propertyName, info);
    } else {

      return TimingColorConverter.fromTimeColor(beginningColor, palette);
    }
  }

  @Override
  public void setTextRange(int start, int end) {
    super.setTextRange(start, end);
    // Reapplied at once so the new range shows the current progress.
    apply();
  }

  public static class TimingColorConverter {
    public static ColorValue fromTimeColor(cl timeColor, org.apache.poi.hslf.record.g palette) {
      ColorValue color = null;
      // Mode 0 builds the color from zb, za and yZ, mode 2 reads palette entry btb; any other mode
      // gives null.
      if (timeColor.bsX() == 0) {
        color = new ColorValue(timeColor.zb(), timeColor.za(), timeColor.yZ());
      } else if (timeColor.bsX() == 2) {
        int index = timeColor.btb();
        int colorInt = palette.Ey(index);
        color = new ColorValue(colorInt);
      }
      return color;
    }

    public static ColorValue blend(ColorValue origin, org.apache.poi.hslf.record.g palette,
                                cl applyMe) {
      int resultRgb;
      // Mode 0 adds the components, mode 1 adds bsY, bta and bsZ to the three bytes from rgbToHsl,
      // mode 2 adds a palette color; other modes give null.
      if (applyMe.bsX() == 0) {
        // just add the rgb values
        int r = origin.getRed() + applyMe.zb();
        int g = origin.getGreen() + applyMe.za();
        int b = origin.getBlue() + applyMe.yZ();
        resultRgb = Color.rgb(r, g, b);
      } else if (applyMe.bsX() == 1) {
        int rgb = origin.getRgb();
        int hsl = ColorUtil.rgbToHsl(rgb);

        int h = hsl >> 16 & 0xFF;
        int s = hsl >> 8 & 0xFF;
        int l = hsl & 0xFF;

        h = clamp(h + applyMe.bsY(), true);
        s = clamp(s + applyMe.bta(), false);
        l = clamp(l + applyMe.bsZ(), false);
        resultRgb = ColorUtil.hslToRgb(h, s, l);
      } else if (applyMe.bsX() == 2) {
        // get the RGB color in the slide specific palette
        int index = applyMe.btb();
        int myColor = palette.Ey(index);
        int r = origin.getRed() + Color.red(myColor);
        int g = origin.getGreen() + Color.green(myColor);
        int b = origin.getBlue() + Color.blue(myColor);
        resultRgb = Color.rgb(r, g, b);
      } else {
        return null;
      }

      return new ColorValue(resultRgb);
    }

    /**
     * Brings a component into 0..255 in one step: with wrap, 300 becomes 44 and -10 becomes 246;
     * without wrap they become 255 and 0. Wrapping adds or subtracts 256 only once.
     */
    public static int clamp(int component, boolean wrap) {
      int result = component;
      if (component > 0xFF) {
        if (wrap) {
          result -= (0xFF+1); // wrap solution for colors
        } else {
          result = 0xFF;
        }
      }
      if (result < 0) {
        if (wrap) {
          result += (0xFF+1);
        } else {
          result = 0;
        }
      }
      return result;
    }
  }
}
