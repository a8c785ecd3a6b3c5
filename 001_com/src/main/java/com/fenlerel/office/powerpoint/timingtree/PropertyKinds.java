/*
 * Groups PropertyHandler implementations that each read and write one animatable property on the
 * shape in a ShapeInfo. A handler acts either on the whole shape or, when isTextRange is set, on
 * the text between textStart and textEnd. Every set casts the incoming Object to the String or
 * Float its typed setter takes, and every get returns its typed getter's result. Whole-shape
 * changes go to the shape itself. Text-range changes are either stored on the object from bpP()
 * under integer keys or applied as animation spans on the ScaledSpannableStringBuilder from
 * bpP().b(context), and GeometryAnimator measures positions and sizes against the Point from
 * auB().arb().bwq().
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.fenlerel.drawing.ColorValue;
import com.fenlerel.android.text.ScaledSpannableStringBuilder;
import com.fenlerel.office.powerpoint.TextShapeStringBuilder;

import org.apache.poi.hslf.model.TextPainter;
import org.apache.poi.hslf.model.ai;
import org.apache.poi.hslf.model.aq;
import org.apache.poi.hslf.model.at;

/**
 * Holds no state of its own; each nested handler is independent, and GeometryAnimator is the only
 * one that keeps a field.
 */
public class PropertyKinds {

  /**
   * Drives the shape option keyed 508 through the shape's e and c calls, and passes values as the
   * strings "true" and "false".
   */
  public static class BooleanPropertyAnimator implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      // A value that is not a String fails this cast with ClassCastException before setBoolean
      // runs; the other handlers' set methods cast the same way.
      setBoolean((String) value, shapeInfo);
    }

    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getBoolean(shapeInfo);
    }

    /**
     * Matching is case-sensitive and accepts exactly "true" or "t", so "TRUE" or "1" change
     * nothing. After the option is set, the shape's bnc colour is handed to h, but only when bnc
     * is non-null and the shape is an ai.
     */
    public void setBoolean(String booleanValue, ShapeInfo shapeInfo) {
      // Only a true value changes the shape; false values leave it as it is.
      if ("true".equals(booleanValue) || "t".equals(booleanValue)) {
        shapeInfo._shape.e((short)508, true);

        ColorValue lineColor = shapeInfo._shape.bnc();
        if (lineColor != null) {
          if (shapeInfo._shape instanceof ai) {
            ai _tempAutoShape = (ai)shapeInfo._shape;
            _tempAutoShape.h(lineColor);
          }
        }
      }
    }

    /**
     * Passes false as c's second argument and returns the result as "true" or "false", which are
     * spellings that setBoolean accepts.
     */
    public String getBoolean(ShapeInfo shapeInfo) {
      boolean option508 = shapeInfo._shape.c((short)508, false);
      return Boolean.toString(option508);
    }
  }

  /**
   * Carries alpha as a decimal string such as "0.5". Text ranges keep it under key 13 on bpP(),
   * and whole shapes use the shape's own setAlpha and getAlpha.
   */
  public static class AlphaAnimator implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setAlpha((String) value, shapeInfo);
    }

    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getAlpha(shapeInfo);
    }

    /**
     * A string that Float.parseFloat rejects, such as "half", prints its stack trace and falls
     * back to 1.0 instead of propagating the error.
     */
    public void setAlpha(String alpha, ShapeInfo shapeInfo) {
      float _alpha;

      try {
        _alpha = Float.parseFloat(alpha);
      } catch (NumberFormatException e) {
        e.printStackTrace();
        _alpha = 1.0f;
      }
      at parentShape = null;
      if (shapeInfo._shape instanceof at) {
        parentShape = (at)shapeInfo._shape;
      }

      // A text range on a shape that is not an at is ignored with no error; a whole shape takes
      // the parsed value directly.
      if (shapeInfo.isTextRange) {
        if (null != parentShape) {
          parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 13, Float.valueOf(_alpha));
        }
      } else {
        shapeInfo._shape.setAlpha(_alpha);
      }
    }

    /**
     * Returns "1.0" when a text range has no at shape or the whole shape reports no alpha, and
     * otherwise the string form of the stored value, so 0.25f reads back as "0.25".
     */
    public String getAlpha(ShapeInfo shapeInfo) {
      at parentShape = null;
      if (shapeInfo._shape instanceof at) {
        parentShape = (at)shapeInfo._shape;
      }

      if (shapeInfo.isTextRange) {
        return null == parentShape ? "1.0" : parentShape.bpP().ae(shapeInfo.textStart, shapeInfo.textEnd, 13).toString();
      } else {
        return shapeInfo._shape.hasAlpha() ? Float.toString(shapeInfo._shape.getAlpha()) : "1.0";
      }
    }
  }

  /**
   * One instance serves a single property chosen by mode. Geometry values are fractions of the
   * reference Point refP: set multiplies the incoming fraction by refP and get divides by it.
   */
  public static class GeometryAnimator implements PropertyHandler {
    static final int LEFT = 0;
    static final int TOP = 1;
    static final int WIDTH = 2;
    static final int HEIGHT = 3;
    static final int LINE_WIDTH = 4;
    static final int LINE_HEIGTH = 5;
    static final int OPACITY = 6;
    static final int FILL_OPACITY = 7;
    /**
     * Compared against the constants above. Any other value makes setGeometry do nothing and
     * getGeometry return null.
     */
    int mode;

    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setGeometry((Float) value, shapeInfo);
    }

    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getGeometry(shapeInfo);
    }

    public GeometryAnimator(int mode) {
      this.mode = mode;
    }

    /**
     * Reads refP and the shape's asn rectangle once. For whole shapes, each mode then edits the
     * rectangle and writes it back through w or calls bol(). For text ranges, it stores values on
     * bpP() under paired keys. Text-range branches skip everything when the shape is not an at.
     */
    public void setGeometry(Float val, ShapeInfo shapeInfo) {
      Point refP = shapeInfo._shape.auB().arb().bwq();

      at parentShape = null;
      if (shapeInfo._shape instanceof at) {
        parentShape = (at)shapeInfo._shape;
      }

      RectF _rect = shapeInfo._shape.asn();
      RectF _textRect;

      switch (mode) {
        case WIDTH:
          if (shapeInfo.isTextRange) {
            if (null != parentShape) {
              _textRect = getTextBounds(shapeInfo, parentShape, true);
              // Records the range's measured width under key 19 beside the target width under key
              // 11, which is refP.x * val: 0.2 * 1000 gives 200.
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 19, Float.valueOf(_textRect.width()));
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 11, Float.valueOf(refP.x * val.floatValue()));
            }
          } else {
            float cX = _rect.centerX();
            // The resize is centred. With refP.x = 1000 and val = 0.5, dX is 250, so a rect
            // centred at 400 becomes left 150 and right 650.
            float dX =  refP.x * val.floatValue() / 2;
            _rect.left = cX - dX;
            _rect.right = cX + dX;
            shapeInfo._shape.w(_rect);

            // When animateText is set, key 1 gets the new width divided by the bmU rectangle's
            // width (600 / 300 gives 2.0) and key 17 is reset to 0.
            if (null != parentShape && shapeInfo.animateText) {
              RectF _shapeRect = shapeInfo._shape.bmU();
              float _a = _rect.width()/_shapeRect.width();
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 1, Float.valueOf(_a));
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 17, Float.valueOf(0));
            }
          }
          break;

        case HEIGHT:
          if (shapeInfo.isTextRange) {
            if (null != parentShape) {
              _textRect = getTextBounds(shapeInfo, parentShape, true);
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 20, Float.valueOf(_textRect.height()));
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 12, Float.valueOf(refP.y * val.floatValue()));
            }
          } else {
            // This is the vertical counterpart of the width case. With refP.y = 750 and val = 0.4,
            // dY is 150, so a rect centred at 300 spans 150 to 450; keys 2 and 18 play the roles
            // of 1 and 17.
            float cY = _rect.centerY();
            float dY = refP.y * val.floatValue() / 2;
            _rect.top = cY - dY;
            _rect.bottom = cY + dY;
            shapeInfo._shape.w(_rect);

            if (null != parentShape && shapeInfo.animateText) {
              RectF _shapeRect = shapeInfo._shape.bmU();
              float _a = _rect.height()/_shapeRect.height();
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 2, Float.valueOf(_a));
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 18, Float.valueOf(0));
            }
          }
          break;

        case LEFT:
          if (shapeInfo.isTextRange) {
            if (null != parentShape) {
              // Key 9 gets the target x minus the asn rect's left edge, so refP.x 1000, val 0.3
              // and left 100 give 200. The range is then measured and its left goes under key 21.
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 9, Float.valueOf(refP.x * val.floatValue() - _rect.left));
              _textRect = getTextBounds(shapeInfo, parentShape, true);
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 21, Float.valueOf(_textRect.left));
            }
          } else {
            // Shifts the rect horizontally so its centre lands on refP.x * val, keeping the width.
            // Val 0.3 with refP.x 1000 targets 300, so a centre at 400 moves by -100.
            _rect.offset(refP.x * val.floatValue() - shapeInfo._shape.asn().centerX() , 0);
            shapeInfo._shape.w(_rect);
          }
          break;

        case TOP:
          if (shapeInfo.isTextRange) {
            if (null != parentShape) {
              // Vertical counterpart of the LEFT text branch: key 10 takes the offset from the
              // rect's top and key 22 takes the range's measured top.
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 10, Float.valueOf(refP.y * val.floatValue() - _rect.top));
              _textRect = getTextBounds(shapeInfo, parentShape, true);
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 22, Float.valueOf(_textRect.top));
            }
          } else {
            // Moves only vertically, putting the centre at refP.y * val in the same way as the
            // LEFT branch.
            _rect.offset(0, refP.y * val.floatValue() - shapeInfo._shape.asn().centerY());
            shapeInfo._shape.w(_rect);
          }
          break;

        case LINE_WIDTH:
          if (shapeInfo.isTextRange) {
            if (null != parentShape) {
              // Here val is stored unscaled under key 1, the key the WIDTH branch uses for its
              // ratio. Key 17 then receives the range's measured centre x.
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 1, val);
              _textRect = getTextBounds(shapeInfo, parentShape, true);
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 17, Float.valueOf(_textRect.centerX()));
            }
          } else {
            // A whole shape passes the raw value to a on the object from bol(), with no refP
            // scaling.
            shapeInfo._shape.bol().a(val.floatValue());
          }
          break;

        case LINE_HEIGTH:
          if (shapeInfo.isTextRange) {
            if (null != parentShape) {
              // Same pattern as LINE_WIDTH on the vertical axis: val goes under key 2 and the
              // measured centre y goes under key 18.
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 2, val);
              _textRect = getTextBounds(shapeInfo, parentShape, true);
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 18, Float.valueOf(_textRect.centerY()));
            }
          } else {
            shapeInfo._shape.bol().b(val.floatValue());
          }
          break;

        // Text ranges and whole shapes with animateText both write key 23 on bpP(). Only a whole
        // shape without animateText uses bol().c.
        case OPACITY:
          if (shapeInfo.isTextRange) {
            if (null != parentShape) {
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 23, val);
            }
          } else {
            if (shapeInfo.animateText) {
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 23, val);
            } else {
              shapeInfo._shape.bol().c(val.floatValue());
            }
          }
          break;

        // Same split as OPACITY, using key 24 and bol().d.
        case FILL_OPACITY:
          if (shapeInfo.isTextRange) {
            if (null != parentShape) {
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 24, val);
            }
          } else {
            if (shapeInfo.animateText) {
              parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 24, val);
            } else {
              shapeInfo._shape.bol().d(val.floatValue());
            }
          }
          break;

        default:
      }
    }

    /**
     * Reverses setGeometry for the four geometry modes, returning sizes and positions as fractions
     * of refP. Line and opacity modes return the stored Float unscaled. Whole-shape sizes and
     * positions are read from the bmU rectangle, whereas setGeometry writes through w.
     */
    public Float getGeometry(ShapeInfo shapeInfo) {
      at parentShape = null;
      // parentShape is assigned for text ranges and for whole shapes with animateText set.
      if (shapeInfo._shape instanceof at) {
        if (shapeInfo.isTextRange || shapeInfo.animateText) {
          parentShape = (at) shapeInfo._shape;
        }
      }

      Float result = null;
      Point refP = shapeInfo._shape.auB().arb().bwq();
      RectF _rect = shapeInfo._shape.asn();
      RectF _shapeRect = shapeInfo._shape.bmU();
      switch (mode) {
        case WIDTH:
          if (shapeInfo.isTextRange) {
            RectF _textRect = getTextBounds(shapeInfo, parentShape, true);
            // A range 150 wide with refP.x = 1000 reports 0.15.
            result = Float.valueOf(_textRect.width() / refP.x);
          } else {
            result = Float.valueOf(_shapeRect.width() / refP.x);
          }
          break;

        case HEIGHT:
          if (shapeInfo.isTextRange) {
            RectF _textRect = getTextBounds(shapeInfo, parentShape, true);
            result = Float.valueOf(_textRect.height() / refP.y);
          } else {
            result = Float.valueOf(_shapeRect.height() / refP.y);
          }
          break;

        case LEFT:
          if (shapeInfo.isTextRange) {
            RectF _textRect = getTextBounds(shapeInfo, parentShape, true);
            // The range's left from getTextBounds is added to the asn rect's left before dividing,
            // so 100 + 50 over 1000 gives 0.15.
            result = Float.valueOf((_rect.left + _textRect.left) / refP.x );
          } else {
            // A whole shape reports its centre, matching setGeometry's LEFT branch, which places
            // the centre: centreX 400 over refP.x 1000 gives 0.4.
            result = Float.valueOf(_shapeRect.centerX() / refP.x);
          }
          break;

        case TOP:
          if (shapeInfo.isTextRange) {
            RectF _textRect = getTextBounds(shapeInfo, parentShape, true);
            result = Float.valueOf((_rect.top + _textRect.top) / refP.y );
          } else {
            result = Float.valueOf(_shapeRect.centerY() / refP.y );
          }
          break;

        case LINE_WIDTH:
          if (shapeInfo.isTextRange) {
            // The object stored under key 1 is cast straight to Float, so anything else stored
            // there throws ClassCastException.
            result = (Float)parentShape.bpP().ae(shapeInfo.textStart, shapeInfo.textEnd, 1);
          } else {
            // Whole shapes read bmW from bol() without refP scaling; bmX below is its vertical
            // counterpart.
            result = shapeInfo._shape.bol().bmW();
          }
          break;

        case LINE_HEIGTH:
          if (shapeInfo.isTextRange) {
            result = (Float)parentShape.bpP().ae(shapeInfo.textStart, shapeInfo.textEnd, 2);
          } else {
            result = shapeInfo._shape.bol().bmX();
          }
          break;

        case OPACITY:
          if (shapeInfo.isTextRange) {
            // Text ranges read key 23 back the same way setGeometry wrote it.
            result = (Float)parentShape.bpP().ae(shapeInfo.textStart, shapeInfo.textEnd, 23);

          } else {
            // Mirrors the write side: with animateText set, the value comes from key 23 on bpP()
            // rather than from bol().bna.
            if (shapeInfo.animateText) {
              result = (Float)parentShape.bpP().ae(shapeInfo.textStart, shapeInfo.textEnd, 23);
            } else {
              result = shapeInfo._shape.bol().bna();
            }
          }
          break;

        case FILL_OPACITY:
          if (shapeInfo.isTextRange) {
            result = (Float)parentShape.bpP().ae(shapeInfo.textStart, shapeInfo.textEnd, 24);

          } else {
            // Same choice as the OPACITY read, using key 24 and bol().bnb.
            if (shapeInfo.animateText) {
              result = (Float)parentShape.bpP().ae(shapeInfo.textStart, shapeInfo.textEnd, 24);
            } else {
              result = shapeInfo._shape.bol().bnb();
            }
          }
          break;

        default:
      }
      return result;
    }

    /**
     * Produces a box for the range on the shape's text Layout. Left, top and bottom come from the
     * first character's selection, and the width comes from the whole range. The result is first
     * looked up through bpP().a with shapeInfo, parentShape and rotate, and a freshly measured box
     * is passed to the overload that also takes the rect.
     */
    public static RectF getTextBounds(ShapeInfo shapeInfo, at parentShape, boolean rotate) {
      RectF textRect = parentShape.bpP().a(shapeInfo, parentShape, rotate);

      // Not cached yet: measure the text range on its layout and store the result.
      if (null == textRect) {
        Layout layout = parentShape.bpP().a(shapeInfo.context);
        String str = parentShape.getText();

        // A range starts a line when it begins at offset 0 or right after '\n'. In "ab\ncd",
        // textStart 3 finds charAt(2) == '\n'. The length check keeps charAt in bounds.
        boolean firstLine = (shapeInfo.textStart == 0);

        if (!firstLine) {
          firstLine = str.length() > shapeInfo.textStart - 1 && '\n' == str.charAt(shapeInfo.textStart - 1);
        }

        Path _path = new Path();
        layout.getSelectionPath(shapeInfo.textStart, shapeInfo.textEnd, _path);
        textRect = new RectF();
        _path.computeBounds(textRect, true);
        // Keeps the whole range's width before _path and textRect are reused to measure the first
        // character alone.
        float charWidth = textRect.width();
        // Runs only when the text extends past textStart + 1. It re-measures the first character
        // and then stretches that box to charWidth, so a range 120 wide whose first character
        // starts at x 40 ends up spanning 40 to 160.
        if (str.length() > shapeInfo.textStart + 1) {
          layout.getSelectionPath(shapeInfo.textStart, shapeInfo.textStart + 1, _path);
          _path.computeBounds(textRect, true);
          textRect.right = textRect.left + charWidth;
        }

        // For a range that starts a line, the left edge becomes the line's left from getLineLeft
        // instead of the character's own selection edge.
        if (firstLine) {
          int line = layout.getLineForOffset(shapeInfo.textStart);
          textRect.left = layout.getLineLeft(line);
        }

        // Shifts the box by the distance from the frame's top-left to the point TextPainter.a
        // returns. A frame at (50, 20) and a point at (80, 35) move the box by (30, 15).
        if (rotate) {
          RectF frame = parentShape.bqb();
          PointF s = TextPainter.a(frame, layout, parentShape);
          textRect.offset(s.x - frame.left, s.y - frame.top);
        }

        parentShape.bpP().a(shapeInfo, parentShape, rotate, textRect);
      }
      return textRect;
    }
  }


  /**
   * Scales the font of a text range by the Float it receives. Only the setter changes anything,
   * and the getter reports a fixed value.
   */
  public static class FontSizeAnimator implements PropertyHandler {

    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setFontSize((Float) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getFontSize(shapeInfo);
    }

    public void setFontSize(Float val, ShapeInfo info) {
      at parentShape = null;
      if (info._shape instanceof at) {
        parentShape = (at)info._shape;
      }

      if (null != parentShape) {
        // Spans are read from the builder that bpP().b(context) returns, and the new size span
        // goes back into it through setAnimationSpan.
        ScaledSpannableStringBuilder text = parentShape.bpP().b(info.context);

        TextShapeStringBuilder.FloatSizeTextAppearanceSpan[] spans =
            text.getSpans(info.textStart, info.textEnd, TextShapeStringBuilder.FloatSizeTextAppearanceSpan.class);
        // A range with no FloatSizeTextAppearanceSpan keeps its text unchanged.
        if (spans == null || spans.length == 0) {
          return;
        }

        // The last span returned serves as the template: family, typeface, style and colours are
        // copied, and only the size is multiplied, so 24 * 1.5 gives 36. SPAN_INCLUSIVE_EXCLUSIVE
        // makes text inserted at the range's start take the span as well.
        TextShapeStringBuilder.FloatSizeTextAppearanceSpan last = spans[spans.length-1];
        text.setAnimationSpan(new TextShapeStringBuilder.FloatSizeTextAppearanceSpan(
            last.getFamily(), last.getTypeface(), last.getTextStyle(), last.getFloatTextSize() * val,
            last.getTextColor(), last.getLinkTextColor()),
            info.textStart, info.textEnd,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      }
    }
    /**
     * Returns 1 whatever the range, which is the factor that leaves setFontSize's template size
     * unchanged.
     */
    public Float getFontSize(ShapeInfo shapeInfo) {
      return Float.valueOf(1);
    }
  }

  /**
   * Acts only on shapes that are at; any other shape gets no change and reads "none".
   */
  public static class BoldAnimator implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setBold((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getBold(shapeInfo);
    }

    public void setBold(String bold, ShapeInfo info) {
      if (!(info._shape instanceof at)) {
        return;
      }
      at parentShape = (at)info._shape;

      ScaledSpannableStringBuilder ssb = parentShape.bpP().b(info.context);
      // Only "normal" and "bold" are acted on; any other string, including null, changes nothing.
      if ("normal".equals(bold)) {
        ssb.setAnimationSpan(
            new StyleSpan(Typeface.NORMAL), info.textStart, info.textEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      else if ("bold".equals(bold)) {
        ssb.setAnimationSpan(
            new StyleSpan(Typeface.BOLD), info.textStart, info.textEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    public String getBold(ShapeInfo info) {
      if (!(info._shape instanceof at)) {
        return "none";
      }
      at parentShape = (at)info._shape;
      ScaledSpannableStringBuilder ssb = parentShape.bpP().b(info.context);

      // Any StyleSpan overlapping the range that is BOLD or BOLD_ITALIC is enough to report
      // "bold". Otherwise the result is "none" rather than "normal", the word setBold uses.
      StyleSpan[] styleSpans = ssb.getSpans(info.textStart, info.textEnd, StyleSpan.class);
      for (int i = 0; i < styleSpans.length; i++) {
        if (styleSpans[i].getStyle() == Typeface.BOLD ||
            styleSpans[i].getStyle() == Typeface.BOLD_ITALIC) {
          return "bold";
        }
      }
      return "none";
    }
  }

  public static class ItalicAnimator implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setItalic((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getItalic(shapeInfo);
    }

    /**
     * Applies an ITALIC span whatever string it is given; the string's value is never read.
     */
    public void setItalic(String bold, ShapeInfo info) {
      if (!(info._shape instanceof at)) {
        return;
      }

      ScaledSpannableStringBuilder ssb = ((at)info._shape).bpP().b(info.context);
      ssb.setAnimationSpan(
          new StyleSpan(Typeface.ITALIC), info.textStart, info.textEnd,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    public String getItalic(ShapeInfo info) {
      if (!(info._shape instanceof at)) {
        return "none";
      }
      ScaledSpannableStringBuilder ssb = ((at)info._shape).bpP().b(info.context);

      // Reports "italic" when any overlapping StyleSpan is ITALIC or BOLD_ITALIC, and otherwise
      // "none".
      StyleSpan[] styleSpans = ssb.getSpans(info.textStart, info.textEnd, StyleSpan.class);
      for (int i = 0; i < styleSpans.length; i++) {
        if (styleSpans[i].getStyle() == Typeface.ITALIC ||
            styleSpans[i].getStyle() == Typeface.BOLD_ITALIC) {
          return "italic";
        }
      }
      return "none";
    }
  }

  public static class UnderlineAnimator implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setUnderline((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getUnderline(shapeInfo);
    }

    /**
     * Like setItalic, adds an UnderlineSpan over the range regardless of the string passed.
     */
    public void setUnderline(String bold, ShapeInfo info) {
      if (!(info._shape instanceof at)) {
        return;
      }
      ScaledSpannableStringBuilder ssb = ((at)info._shape).bpP().b(info.context);

      ssb.setAnimationSpan(
          new UnderlineSpan(), info.textStart, info.textEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    public String getUnderline(ShapeInfo info) {
      if (!(info._shape instanceof at)) {
        return "false";
      }
      ScaledSpannableStringBuilder ssb = ((at)info._shape).bpP().b(info.context);

      // A single UnderlineSpan overlapping the range yields "true". Non-at shapes and ranges
      // without one yield "false".
      UnderlineSpan[] underlineSpans = ssb.getSpans(info.textStart, info.textEnd, UnderlineSpan.class);
      if (underlineSpans.length != 0) return "true";
      return "false";
    }
  }

  public static class VisibilityAnimator implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setVisibility((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getVisibility(shapeInfo);
    }

    /**
     * Text ranges are ignored. For a whole shape, exactly "visible" passes true to fP and any
     * other string passes false; a null value throws NullPointerException from equals.
     */
    public void setVisibility(String val, ShapeInfo shapeInfo) {
      if (!shapeInfo.isTextRange) {
        shapeInfo._shape.fP(val.equals("visible"));
      }
    }
    /**
     * Reads the whole shape's isVisible even for a text range, so a range reports the state of its
     * shape.
     */
    public String getVisibility(ShapeInfo shapeInfo) {
      return shapeInfo._shape.isVisible() ? "visible" : "hidden";
    }
  }

  public static class RotationAnimator implements PropertyHandler {

    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setRotation((Float) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getRotation(shapeInfo);
    }

    /**
     * A text range keeps the Float unconverted under key 0 on bpP(). A whole shape receives it
     * scaled: 45.5 becomes 2981888, and the int cast drops any part below 1/65536.
     */
    public void setRotation(Float val, ShapeInfo shapeInfo) {
      if (shapeInfo.isTextRange) {
        at parentShape = null;
        if (shapeInfo._shape instanceof at) {
          parentShape = (at)shapeInfo._shape;
        }
        if (null != parentShape) {
          parentShape.bpP().b(shapeInfo.textStart, shapeInfo.textEnd, 0, val);
        }
      } else {
        // Rotation is stored as a 16.16 fixed-point value.
        shapeInfo._shape.DQ((int)(val * 65536.0f));
      }
    }
    public Float getRotation(ShapeInfo shapeInfo) {
      // props is fetched only for a text range on an at shape, and only the text-range result
      // reads bpu from it; whole shapes use getRotation directly.
      aq props = !(shapeInfo._shape instanceof at) || !shapeInfo.isTextRange ? null :
          ((at)shapeInfo._shape).bpP().fc(shapeInfo.textStart, shapeInfo.textEnd);

      return shapeInfo.isTextRange ? Float.valueOf(props.bpu()) : Float.valueOf(shapeInfo._shape.getRotation());
    }
  }

  public static class FillTypeAnimator implements PropertyHandler {

    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setFillType((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getFillType(shapeInfo);
    }

    /**
     * Each name maps to the code that getFillType maps back: solid 0, pattern 1, gradientCenter 5,
     * background 9.
     */
    public void setFillType(String val, ShapeInfo shapeInfo) {
      // Fill types other than these are left unchanged.
      if (val.equals("solid")) {
        shapeInfo._shape.boi().ff(0);
      } else if (val.equals("pattern")) {
        shapeInfo._shape.boi().ff(1);
      } else if (val.equals("gradientCenter")) {
        shapeInfo._shape.boi().ff(5);
      } else if (val.equals("background")) {
        shapeInfo._shape.boi().ff(9);
      }
    }
    public String getFillType(ShapeInfo shapeInfo) {
      String result = "solid";
      // Codes other than 0, 1, 5 and 9 read back as "solid", result's starting value, so only the
      // four named types survive a set-then-get round trip.
      switch (shapeInfo._shape.boi().zj()) {
        case 0:
          result = "solid";
          break;
        case 1:
          result = "pattern";
          break;
        case 5:
          result = "gradientCenter";
          break;
        case 9:
          result = "background";
          break;
      }
      return result;
    }
  }

  /**
   * Accepts a String through set and discards it, and get returns null. A non-String value still
   * fails set's cast.
   */
  public static class NoOpAnimatorA implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }

    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    /**
     * Empty body: the value never reaches the shape.
     */
    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      // null is returned for every shape and range.
      return null;
    }
  }

  public static class NoOpAnimatorB implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorC implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  /**
   * Same discard-and-null behaviour as NoOpAnimatorA: nothing is stored or read.
   */
  public static class NoOpAnimatorD implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorE implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorF implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorG implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorH implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorI implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  /**
   * Its set ignores the value after the cast, and its get returns null.
   */
  public static class NoOpAnimatorL implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorO implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorP implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorQ implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorR implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorS implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorT implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  /**
   * A placeholder handler whose calls leave the shape and its text untouched.
   */
  public static class NoOpAnimatorU implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorV2 implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorW implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorY implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorZ implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  /**
   * Like its siblings, it keeps no state, so one instance can serve any number of shapes.
   */
  public static class NoOpAnimatorAa implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorAe implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorAg implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorAh implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  public static class NoOpAnimatorAi implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }

  /**
   * Final placeholder in the group. Its get returns null and its set only performs the String cast
   * before returning.
   */
  public static class NoOpAnimatorAj implements PropertyHandler {
    @Override
    public void set(Object value, ShapeInfo shapeInfo) {
      setText((String) value, shapeInfo);
    }
    @Override
    public Object get(ShapeInfo shapeInfo) {
      return getText(shapeInfo);
    }

    public void setText(String text, ShapeInfo shapeInfo) {
    }

    public String getText(ShapeInfo shapeInfo) {
      return null;
    }
  }
}
