/*
 * Implements Property2 handlers that let animation code write a value onto the shape held in a
 * ShapeInfo and read the current value back. In each handler, apply and get only forward to a
 * public helper method, so a subclass can change reading or writing by overriding that helper. The
 * handlers that do work branch on info.isTextRange. For a text range they store per-range values
 * through the aLh() object of an at shape, or add spans to its ScaledSpannableBuilder between
 * startLetter and endLetter. Otherwise they change the whole shape. ShapeBoundsHandler converts
 * between fractions of the page size and page units, and its computeSelectionRect reuses a stored
 * result for the bounds of a text range.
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

import com.fenlerel.android.drawing.ScaledSpannableBuilder;
import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.powerpoint.TextShapeStringBuilder;
import com.fenlerel.office.powerpoint.timingtree.AbstractBehaviorNode.ShapeInfo;
import com.fenlerel.office.powerpoint.timingtree.PropertyRegistry.Property2;

import org.apache.poi.hslf.b.ah;
import org.apache.poi.hslf.b.ap;
import org.apache.poi.hslf.b.aq;
import org.apache.poi.hslf.b.at;

/**
 * Holds only static nested classes and no state of its own, so each handler instance is
 * independent of the others; only ShapeBoundsHandler carries a field.
 */
public class TimingTreeHandlers {
    /**
     * Its apply and get forward to applyText and readText, so a subclass changes behaviour by
     * overriding those two methods rather than the interface methods.
     */
    public static class IdleTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class VoidTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class OrphanTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class BlankTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class NullTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class QuietTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class SilentTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class DeferredTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class DormantTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class ReservedTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class UnboundTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class UnusedTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class DetachedTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class PendingTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class PassiveTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class ThrottledTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class InertTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class EmptyStringHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class EmptyTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class StubTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    /**
     * Inherits StubTextHandler with no overrides, so it behaves exactly like its parent.
     */
    public static class DeferredStubTextHandler extends StubTextHandler {
    }

    /**
     * Inherits StubTextHandler unchanged, just as DeferredStubTextHandler does.
     */
    public static class ReservedStubTextHandler extends StubTextHandler {
    }

    public static class VoidStringHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }


    /**
     * Handler for the alpha (opacity) property.
     */
    public static class AlphaHandler implements Property2<String>{
        @Override
        public void apply(String value, ShapeInfo info) {
            applyAlpha(value, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readAlpha(info);
        }

        /**
         * A malformed value such as "abc" makes Float.parseFloat throw NumberFormatException. The
         * stack trace is printed and alpha keeps its starting value of 1, so the write still goes
         * ahead with 1.
         */
        public void applyAlpha(String value, ShapeInfo info) {
            float alpha = 1;
            try {
                alpha = Float.parseFloat(value);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // A text-range write needs the shape to be an at. For any other shape type, baseShape
            // stays null and a text-range write is skipped without an error.
            at baseShape = null;
            if (info._shape instanceof at) {
                baseShape = (at)info._shape;
            }
            // For a text range, alpha is stored for startLetter..endLetter under code 13, so the
            // shape's own alpha stays as it was. For a whole shape, setAlpha changes the shape's
            // alpha.
            if (info.isTextRange) {
                if (baseShape != null) {
                    baseShape.aLh().b(
                            info.startLetter, info.endLetter,
                            13, alpha);
                }
            } else {
                info._shape.setAlpha(alpha);
            }
        }

        /**
         * Returns a String to fit the Property2<String> contract. A text range on a non-at shape
         * reads as "1.0", and so does a whole shape for which hasAlpha is false. A stored range
         * value is turned into text with toString. A shape alpha of 0.25 is rendered by
         * Float.toString as "0.25".
         */
        public String readAlpha(ShapeInfo info) {
            at baseShape = null;
            if (info._shape instanceof at) {
                baseShape = (at)info._shape;
            }
            return info.isTextRange
                    ? (baseShape == null
                    ? "1.0"
                    : baseShape.aLh().T(
                            info.startLetter,
                            info.endLetter, 13).toString())
                    : info._shape.hasAlpha()
                    ? Float.toString(info._shape.getAlpha())
                    : "1.0";
        }
    }

    /**
     * Handler for the fill type.
     */
    public static class FillTypeHandler implements Property2<String>{
        /**
         * These are the string values a fill-type animation can carry. Only solid, pattern,
         * gradientCenter and background are paired with the numeric codes 0, 1, 5 and 9 in
         * applyFill and readFill.
         */
        private static final String FILLTYPE_SOLID = "solid";
        private static final String FILLTYPE_PATTERN = "pattern";
        private static final String FILLTYPE_TILE = "tile";
        private static final String FILLTYPE_FRAME = "frame";
        private static final String FILLTYPE_GRADIENTUNSCALED = "gradientUnscaled";
        private static final String FILLTYPE_GRADIENTCENTER = "gradientCenter";
        private static final String FILLTYPE_GRADIENTRADIAL = "gradientRadial";
        private static final String FILLTYPE_GRADIENTTILE = "gradientTile";
        private static final String FILLTYPE_BACKGROUND = "background";

        @Override
        public void apply(String value, ShapeInfo info) {
            applyFill(value, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readFill(info);
        }

        /**
         * Compares value with each name in turn and passes code 0, 1, 5 or 9 to aJx().getGreen for
         * the four paired names. The other listed names and any unknown string change nothing. A
         * null value throws NullPointerException at the first equals.
         */
        public void applyFill(String value, ShapeInfo info){
            if (value.equals(FILLTYPE_SOLID)){
                info._shape.aJx().getGreen(0);
            } else if (value.equals(FILLTYPE_PATTERN)) {
                info._shape.aJx().getGreen(1);
            } else if (value.equals(FILLTYPE_TILE)) {
                // not applied
            } else if (value.equals(FILLTYPE_FRAME)) {
                // not applied
            } else if (value.equals(FILLTYPE_GRADIENTUNSCALED)) {
                // not applied
            } else if (value.equals(FILLTYPE_GRADIENTCENTER)) {
                info._shape.aJx().getGreen(5);
            } else if (value.equals(FILLTYPE_GRADIENTRADIAL)) {
                // not applied
            } else if (value.equals(FILLTYPE_GRADIENTTILE)) {
                // not applied
            } else if (value.equals(FILLTYPE_BACKGROUND)) {
                info._shape.aJx().getGreen(9);
            }
        }

        /**
         * Turns the code from aJx().aIk() back into a name, using the same four pairs as
         * applyFill. For example, code 5 yields "gradientCenter".
         */
        public String readFill(ShapeInfo info){
            String res = FILLTYPE_SOLID;
            switch (info._shape.aJx().aIk()){
                case 0:
                    res = FILLTYPE_SOLID;
                    break;
                case 1:
                    res = FILLTYPE_PATTERN;
                    break;
                case 9:
                    res = FILLTYPE_BACKGROUND;
                    break;
                case 5:
                    res = FILLTYPE_GRADIENTCENTER;
                    break;
                // Any unpaired code leaves res at its starting value, so it reads as "solid".
                default:
            }
            return res;
        }

    }

    /**
     * Handler for rotation.
     */
    public static class RotationHandler implements Property2<Float> {
        @Override
        public void apply(Float value, ShapeInfo info) {
            applyRotation(value, info);
        }

        @Override
        public Float get(ShapeInfo info) {
            return readRotation(info);
        }

        /**
         * For a text range, the angle is stored unchanged under code 0 for startLetter..endLetter,
         * and only at shapes take the write. For a whole shape, the angle is scaled before yJ. For
         * example, 45.5 becomes (int)(45.5 * 65536) = 2981888. Angles of 32768 or more go past
         * Integer.MAX_VALUE, and the float-to-int cast then clamps to that maximum.
         */
        public void applyRotation(Float rotation, ShapeInfo info){
            if (info.isTextRange) {
                at baseShape = null;
                if (info._shape instanceof at) {
                    baseShape = (at) info._shape;
                }
                if (baseShape != null) {
                    baseShape.aLh().b(
                            info.startLetter, info.endLetter,
                            0, rotation);
                }
            } else {
                // rotation is passed on in 16.16 fixed point
                info._shape.yJ((int) (rotation * 65536));
            }
        }

        /**
         * For a text range on an at shape, reads the attributes for startLetter..endLetter through
         * aLh().ev and returns their aKM() value. For a whole shape, returns getRotation with no
         * scaling applied here.
         */
        public Float readRotation(ShapeInfo info){
            aq textAttributes = null;
            if (info._shape instanceof at &&
                    info.isTextRange) {
                textAttributes = ((at)info._shape).aLh().ev(
                        info.startLetter, info.endLetter);
            }
            return info.isTextRange
                    ? textAttributes.aKM()
                    : info._shape.getRotation();
        }

    }

    /**
     * Handler for shape position and size.
     */
    public static class ShapeBoundsHandler implements Property2<Float> {
        /**
         * Chooses the switch branch in both applyValue and readValue. Modes 0 and 1 are horizontal
         * and vertical position, and 2 and 3 are width and height. Modes 4 and 5 write codes 1 and
         * 2, and 6 and 7 use codes 23 and 24. With any other mode, apply does nothing and read
         * returns null.
         */
        int mode; // which bound or parameter this handler animates

        /**
         * Accepts any int without a range check, so the caller must pass a mode from 0 to 7 for
         * the handler to have an effect.
         */
        public ShapeBoundsHandler(int mode) {
            this.mode = mode;
        }

        // computes the bounds of the animated text range, reusing a stored result when there is one
        public static RectF computeSelectionRect(ShapeInfo shapeinfo, at baseshape, boolean fake) {
            // First asks aLh() for a rectangle already stored for this info, shape and fake flag.
            // A null answer is the only case that triggers the layout measurement below, whose
            // result is stored at the end under the same three arguments.
            RectF selectionRect = baseshape.aLh().a(shapeinfo, baseshape, fake);
            if (selectionRect == null) {

                Layout cLayout = baseshape.aLh().a(shapeinfo.context);
                String text = baseshape.getText();
                // addSpace is true when the range starts a line: either startLetter is 0, or the
                // character just before it is a newline. For text "ab\ncd" with startLetter 3,
                // index 2 holds '\n', so addSpace is true.
                boolean addSpace = shapeinfo.startLetter == 0
                        ? true
                        : text.length() > shapeinfo.startLetter - 1 &&
                        '\n' == text.charAt(shapeinfo.startLetter - 1)
                        ? true
                        : false;
                // The first selection path covers the whole range, and the width of its bounds is
                // kept in avgOffset for the re-measurement below. Layout.getSelectionPath resets
                // the path before filling it, so p can be reused.
                Path p = new Path();
                cLayout.getSelectionPath(shapeinfo.startLetter, shapeinfo.endLetter, p);
                selectionRect = new RectF();
                p.computeBounds(selectionRect, true);
                float avgOffset = selectionRect.width();
                // When the text continues past the first letter, the rectangle is measured again
                // from that single letter, which sets its left edge and vertical extent. It is
                // then widened back to the full range width. For example, a range 80 wide whose
                // first letter starts at 14 ends up spanning 14 to 94.
                if (text.length() > shapeinfo.startLetter + 1) {
                    cLayout.getSelectionPath(shapeinfo.startLetter, shapeinfo.startLetter + 1, p);
                    p.computeBounds(selectionRect, true);
                    selectionRect.right = selectionRect.left + avgOffset;
                }
                // At the start of a line, the left edge moves to getLineLeft for the line holding
                // startLetter, which is the leftmost point of that line's content.
                if (addSpace) {
                    selectionRect.left = cLayout.getLineLeft(cLayout.getLineForOffset(shapeinfo.startLetter));
                }
                // With fake set, the layout-relative rectangle is shifted by the gap between the
                // text origin from ap.a and the top-left corner of aLt(). For example, origin
                // (120, 60) with bounds left 100 and top 40 shifts it by (20, 20). Every caller in
                // this class passes true.
                if (fake) {
                    RectF bounds = baseshape.aLt();
                    PointF text_origin = ap.a(
                            bounds, cLayout, baseshape);
                    selectionRect.offset(text_origin.x - bounds.left, text_origin.y - bounds.top);
                }
                baseshape.aLh().a(shapeinfo, baseshape, fake, selectionRect);
            }
            return selectionRect;
        }

        @Override
        public void apply(Float value, ShapeInfo info) {
            applyValue(value, info);
        }

        @Override
        public Float get(ShapeInfo info) {
            return readValue(info);
        }

        public void applyValue(Float value, ShapeInfo info){
            // Incoming values are fractions of the page size returned by Vy().SE().getPageSize().
            // With a page 720 wide, a value of 0.5 means x = 360 in page units.
            Point sunits = info._shape.Vy().SE().getPageSize();
            at baseShape = null;
            if (info._shape instanceof at) {
                baseShape = (at)info._shape;
            }
            // Whole-shape cases edit curr_rect and pass it to y(). Text-range cases read only its
            // left or top as the reference edge.
            RectF curr_rect = info._shape.TK();
            switch(mode){
                // Mode 0, horizontal position. For a text range, the target x minus the shape's
                // left edge goes under code 9. For example, value 0.5, page width 720 and left 100
                // give 260. The range's left, measured afterwards with computeSelectionRect, goes
                // under code 21.
                case 0:
                    if (info.isTextRange) {
                        if (baseShape != null) {
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 9,
                                    value * sunits.x - curr_rect.left);
                            RectF r = computeSelectionRect(info, baseShape, true);
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 21,
                                    r.left);
                        }
                    } else {
                        // The shape is moved so its centre x lands on value * page width. For
                        // example, a centre of 200 with value 0.5 and width 720 shifts the
                        // rectangle by 160. The vertical position is not touched.
                        curr_rect.offset(value * sunits.x -
                                info._shape.TK().centerX(), 0);
                        info._shape.y(curr_rect);
                    }
                    break;
                // Mode 1 mirrors mode 0 on the vertical axis: code 10 takes the target y minus the
                // shape's top, and code 22 takes the measured top of the range.
                case 1:
                    if (info.isTextRange) {
                        if (baseShape != null) {
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 10,
                                    value * sunits.y - curr_rect.top);
                            RectF r = computeSelectionRect(info, baseShape, true);
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 22,
                                    r.top);
                        }
                    } else {
                        // Shifts only vertically, so that the centre y becomes value * page
                        // height.
                        curr_rect.offset( 0, value * sunits.y -
                                info._shape.TK().centerY());
                        info._shape.y(curr_rect);
                    }
                    break;
                // Mode 2, width. For a text range, the measured width of the range goes under code
                // 19, and then the target width, value * page width, goes under code 11.
                case 2:
                    if (info.isTextRange) {
                        if (baseShape != null) {
                            RectF r = computeSelectionRect(info, baseShape, true);
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 19,
                                    r.width());
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 11,
                                    value * sunits.x);
                        }
                    } else {
                        // Resizes around the current centre. For example, centre 300, value 0.25
                        // and page width 720 give a half-width of 90, so left becomes 210 and
                        // right becomes 390.
                        float centerx = curr_rect.centerX();
                        float sx = value * sunits.x / 2;
                        curr_rect.left = centerx - sx;
                        curr_rect.right = centerx + sx;
                        info._shape.y(curr_rect);
                        // For an at shape with isShapeRange set, the ratio of the new width to the
                        // aIF() width goes under code 1, for example 180 / 120 = 1.5, and code 17
                        // is set to 0. An aIF() width of 0 gives Infinity, or NaN if the new width
                        // is also 0, because float division does not throw.
                        if (baseShape != null && info.isShapeRange) {
                            RectF orig_bounds = info._shape.aIF();
                            float scalex = curr_rect.width() / orig_bounds.width();
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 1,
                                    scalex);
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 17,
                                    0f);
                        }
                    }
                    break;
                // Mode 3 mirrors mode 2 on the vertical axis. Codes 20 and 12 take the measured
                // and target heights, and codes 2 and 18 take the height ratio and 0.
                case 3:
                    if (info.isTextRange) {
                        if (baseShape != null) {
                            RectF r = computeSelectionRect(info, baseShape, true);
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 20,
                                    r.height());
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 12,
                                    value * sunits.y);
                        }
                    } else {
                        // Resizes around the current centre y. For example, centre 400, value 0.5
                        // and page height 540 give a half-height of 135, so top becomes 265 and
                        // bottom becomes 535.
                        float centery = curr_rect.centerY();
                        float sy = value * sunits.y / 2;
                        curr_rect.top = centery - sy;
                        curr_rect.bottom = centery + sy;
                        info._shape.y(curr_rect);
                        if (baseShape != null && info.isShapeRange) {
                            RectF orig_bounds = info._shape.aIF();
                            float scaley = curr_rect.height() / orig_bounds.height();
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 2,
                                    scaley);
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 18,
                                    0f);
                        }
                    }
                    break;
                // Mode 4. For a text range, value itself goes under code 1, the same code mode 2
                // fills with a width ratio. The range's measured centre x, taken after that write,
                // goes under code 17. A whole shape passes value to aJC().a.
                case 4:
                    if (info.isTextRange) {
                        if (baseShape != null) {
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 1,
                                    value);
                            RectF r = computeSelectionRect(info, baseShape, true);
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 17,
                                    r.centerX());
                        }
                    } else {
                        info._shape.aJC().a(value);
                    }
                    break;
                // Mode 5 mirrors mode 4 with code 2, the measured centre y under code 18, and
                // aJC().b for a whole shape.
                case 5:
                    if (info.isTextRange) {
                        if (baseShape != null) {
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 2,
                                    value);
                            RectF r = computeSelectionRect(info, baseShape, true);
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter, 18,
                                    r.centerY());
                        }
                    } else {
                        info._shape.aJC().b(value);
                    }
                    break;
                // Mode 6 stores value under code 23 through aLh() when the shape is an at and
                // either isTextRange or isShapeRange is set. A text range on a non-at shape
                // changes nothing. Every other whole-shape case goes to aJC().c.
                case 6:
                    if (info.isTextRange) {
                        if (baseShape != null) {
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter,
                                    23, value);
                        }
                    } else if (info.isShapeRange && baseShape != null) {
                        baseShape.aLh().b(
                                info.startLetter, info.endLetter,
                                23, value);
                    } else {
                        info._shape.aJC().c(value);
                    }
                    break;
                // Mode 7 branches the same way as mode 6, using code 24 and aJC().d.
                case 7:
                    if (info.isTextRange) {
                        if (baseShape != null) {
                            baseShape.aLh().b(
                                    info.startLetter, info.endLetter,
                                    24, value);
                        }
                    } else if (info.isShapeRange && baseShape != null) {
                        baseShape.aLh().b(
                                info.startLetter, info.endLetter,
                                24, value);
                    } else {
                        info._shape.aJC().d(value);
                    }
                    break;
            }
        }

        /**
         * Mirrors applyValue mode by mode. Modes 0 to 3 return fractions of the page size, and
         * modes 4 to 7 return stored values; res stays null for any other mode.
         */
        public Float readValue(ShapeInfo info){
            Float res = null;
            at baseShape = null;
            if (info._shape instanceof at) {
                baseShape = (at) info._shape;
            }
            Point sunits = info._shape.Vy().SE().getPageSize();
            RectF curr_rect = info._shape.TK();
            RectF orig_bounds = info._shape.aIF();
            switch (mode) {
                // For a text range, the measured left plus the shape's left is divided by the page
                // width, for example (30 + 100) / 720 ≈ 0.18. For a whole shape, the centre x over
                // the page width is returned, which is the same quantity applyValue sets.
                case 0:
                    res = info.isTextRange
                            ? (computeSelectionRect(info, baseShape, true).left +
                            curr_rect.left) / sunits.x
                            : curr_rect.centerX()/sunits.x;
                    break;
                // Same as mode 0 on the vertical axis, using the measured top plus the shape's
                // top, or the centre y, over the page height.
                case 1:
                    res = info.isTextRange
                            ? (computeSelectionRect(info, baseShape, true).top +
                            curr_rect.top) / sunits.y
                            : curr_rect.centerY()/sunits.y;
                    break;
                // For a whole shape, the width comes from aIF(), the same bounds applyValue
                // divides by for its ratio, not from the current TK() rectangle. Half a 720-wide
                // page reads as 0.5.
                case 2:
                    res = info.isTextRange
                            ? computeSelectionRect(info, baseShape, true).width()/sunits.x
                            : orig_bounds.width()/sunits.x;
                    break;
                case 3:
                    res = info.isTextRange
                            ? computeSelectionRect(info, baseShape, true).height()/sunits.y
                            : orig_bounds.height()/sunits.y;
                    break;
                // For a text range, the object stored under code 1 is cast to Float, so it must be
                // a Float. For a whole shape, the result comes from aJC().aIH().
                case 4:
                    res = info.isTextRange
                            ? (Float)baseShape.aLh().T(
                                    info.startLetter, info.endLetter,
                                    1)
                            : info._shape.aJC().aIH();
                    break;
                case 5:
                    res = info.isTextRange
                            ? (Float)baseShape.aLh().T(
                                    info.startLetter, info.endLetter,
                                    2)
                            : info._shape.aJC().aII();
                    break;
                // Reads code 23 through aLh().T under the same conditions as the write in
                // applyValue, and from aJC().aIL() otherwise. Mode 7 does the same with code 24
                // and aIM().
                case 6:
                    res = info.isTextRange
                            ? (Float)baseShape.aLh().T(
                            info.startLetter, info.endLetter,
                            23)
                            : info.isShapeRange && baseShape != null
                            ? (Float)baseShape.aLh().T(
                            info.startLetter, info.endLetter,
                            23)
                            : info._shape.aJC().aIL();
                    break;
                case 7:
                    res = info.isTextRange
                            ? (Float)baseShape.aLh().T(
                            info.startLetter, info.endLetter,
                            24)
                            : info.isShapeRange && baseShape != null
                            ? (Float)baseShape.aLh().T(
                            info.startLetter, info.endLetter,
                            24)
                            : info._shape.aJC().aIM();
                    break;
            }
            return res;
        }
    }

    public static class UnderlineHandler implements Property2<String>{
        @Override
        public void apply(String value, ShapeInfo info) {
            applyUnderline(value, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readUnderline(info);
        }

        /**
         * Adds an UnderlineSpan over startLetter..endLetter unless value is exactly "false" or
         * "f". Any other string, including "true", "yes" or null, underlines.
         * SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at either
         * end.
         */
        public void applyUnderline(String value, ShapeInfo info){
            if (info._shape instanceof at && !"false".equals(value) && !"f".equals(value)) {
                ((at)info._shape).aLh().b(info.context)
                        .setAnimationSpan(new UnderlineSpan(), info.startLetter, info.endLetter,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * Returns "true" when getSpans finds at least one UnderlineSpan overlapping the range in
         * the builder from aLh().b(context). A shape that is not an at reads "false".
         */
        public String readUnderline(ShapeInfo info){
            if (!(info._shape instanceof at)) {
                return "false";
            }
            UnderlineSpan[] spans = ((at)info._shape).aLh().b(info.context).
                    getSpans(info.startLetter, info.endLetter, UnderlineSpan.class);
            return spans.length != 0 ? "true" : "false";
        }
    }

    public static class VisibilityStringHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    /**
     * Handler for the visibility property.
     */
    public static class VisibilityHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyVisibility(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readVisibility(info);
        }

        /**
         * Only whole shapes are changed, and a text range is ignored. Any string other than
         * exactly "visible", such as "hidden" or "Visible", passes false to eO. A null string
         * throws NullPointerException.
         */
        public void applyVisibility(String string, ShapeInfo info) {
            if (!info.isTextRange) {
                info._shape.eO(string.equals("visible"));
            }
        }

        /**
         * Reports the visibility of the whole shape even when info describes a text range, which
         * matches applyVisibility ignoring ranges.
         */
        public String readVisibility(ShapeInfo info) {
            return info._shape.isVisible() ? "visible" : "hidden";
        }
    }

    public static class BooleanFlagHandler implements Property2<String>{
        @Override
        public void apply(String value, ShapeInfo info) {
            applyFlag(value, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readFlag(info);
        }

        /**
         * Only "true" or "t" cause writes. The call e((short) 508, true) comes first, and then, if
         * aIN() returns a non-null colour and the shape is an ah, that colour goes to h. Any other
         * value writes nothing.
         */
        public void applyFlag(String value, ShapeInfo info) {
            if ("true".equals(value) || "t".equals(value)) {
                info._shape.e((short) 508, true);
                ArgbColor color = info._shape.aIN();
                if (color != null && info._shape instanceof ah) {
                    ((ah)info._shape).h(color);
                }
            } else if (!"false".equals(value) && "f".equals(value)) {
                // false values leave the shape unchanged
            }
        }

        /**
         * Passes 508 and false to c and renders the boolean as "true" or "false". "true" is one of
         * the spellings applyFlag accepts.
         */
        public String readFlag(ShapeInfo info) {
            return Boolean.toString(info._shape.c((short) 508, false));
        }
    }

    public static class FontScaleHandler implements Property2<Float>{
        @Override
        public void apply(Float value, ShapeInfo info) {
            applyScale(value, info);
        }

        @Override
        public Float get(ShapeInfo info) {
            return readScale(info);
        }

        /**
         * Only at shapes are scaled. If no FontSpan overlaps the range, nothing changes. Otherwise
         * a copy of the chosen span is set over startLetter..endLetter with its size multiplied by
         * value, keeping family, typeface, style and both colours. For example, size 24 and value
         * 1.5 give 36.
         */
        public void applyScale(Float value, ShapeInfo info){
            at baseShape = null;
            if (info._shape instanceof at) {
                baseShape = (at)info._shape;
            }
            if (baseShape != null) {
                ScaledSpannableBuilder scaledSpannableBuilder = baseShape.aLh().b(info.context);
                TextShapeStringBuilder.FontSpan[] fontSpans = scaledSpannableBuilder.getSpans(
                        info.startLetter, info.endLetter, TextShapeStringBuilder.FontSpan.class);
                if (fontSpans != null && fontSpans.length != 0) {
                    // The last element of the getSpans array is the template, so when several font
                    // spans overlap the range, only that one's settings carry into the new span.
                    TextShapeStringBuilder.FontSpan lastSpan = fontSpans[fontSpans.length - 1];
                    // SPAN_INCLUSIVE_EXCLUSIVE makes the span cover text inserted at its start but
                    // not text inserted at its end.
                    scaledSpannableBuilder.setAnimationSpan(
                            new TextShapeStringBuilder.FontSpan(
                                    lastSpan.getFamily(),
                                    lastSpan.getTypeface(),
                                    lastSpan.getTextStyle(),
                                    lastSpan.getFontSize() * value,
                                    lastSpan.getTextColor(),
                                    lastSpan.getLinkTextColor()
                            ),
                            info.startLetter, info.endLetter,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }

        public Float readScale(ShapeInfo info){
            return 1f;
        }
    }

    public static class BoldHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyBold(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readBold(info);
        }

        /**
         * Only "normal" and "bold" add a StyleSpan, NORMAL or BOLD, over the range; other strings
         * and non-at shapes change nothing. StyleSpan combines its style with the existing one, so
         * a NORMAL span adds no style, and any BOLD span already present stays.
         */
        public void applyBold(String string, ShapeInfo info) {
            if (info._shape instanceof at) {

                ScaledSpannableBuilder ssb =
                        ((at) info._shape).aLh().b(info.context);

                if ("normal".equals(string)) {
                    ssb.setAnimationSpan(new StyleSpan(Typeface.NORMAL), info.startLetter, info.endLetter,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if ("bold".equals(string)) {
                    ssb.setAnimationSpan(new StyleSpan(Typeface.BOLD), info.startLetter, info.endLetter,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        /**
         * Checks every overlapping StyleSpan and returns "bold" at the first BOLD or BOLD_ITALIC
         * one, so a range with both a NORMAL and a BOLD span still reads "bold". Otherwise, and
         * for non-at shapes, it returns "none", not the "normal" spelling that applyBold accepts.
         */
        public String readBold(ShapeInfo info) {
            if (!(info._shape instanceof at)) {
                return "none";
            }

            StyleSpan[] spans = ((at)info._shape).aLh().b(info.context).
                    getSpans(info.startLetter, info.endLetter, StyleSpan.class);
            for (int i = 0; i < spans.length; ++i) {
                if (spans[i].getStyle() == Typeface.BOLD ||
                        spans[i].getStyle() == Typeface.BOLD_ITALIC) {
                    return "bold";
                }
            }

            return "none";
        }
    }

    public static class ItalicHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyItalic(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readItalic(info);
        }

        /**
         * Only the exact string "italic" on an at shape adds an ITALIC StyleSpan over the range;
         * every other value leaves the text as it is.
         */
        public void applyItalic(String string, ShapeInfo info) {
            if (info._shape instanceof at && "italic".equals(string)) {
                ((at) info._shape).aLh().b(info.context)
                        .setAnimationSpan(new StyleSpan(Typeface.ITALIC), info.startLetter, info.endLetter,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * Returns "italic" when any overlapping StyleSpan is ITALIC or BOLD_ITALIC, so a BOLD span
         * alone does not count. Otherwise, and for non-at shapes, it returns "none".
         */
        public String readItalic(ShapeInfo info) {
            if (!(info._shape instanceof at)) {
                return "none";
            }

            StyleSpan[] spans = ((at)info._shape).aLh().b(info.context).
                    getSpans(info.startLetter, info.endLetter, StyleSpan.class);
            for (int i = 0; i < spans.length; ++i) {
                if (spans[i].getStyle() == Typeface.ITALIC ||
                        spans[i].getStyle() == Typeface.BOLD_ITALIC) {
                    return "italic";
                }
            }

            return "none";
        }
    }

    public static class NoOpFlagHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class NoOpValueHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class NoOpNameHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class NoOpStringHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }

    public static class NoOpTextHandler implements Property2<String>{
        @Override
        public void apply(String string, ShapeInfo info) {
            applyText(string, info);
        }

        @Override
        public String get(ShapeInfo info) {
            return readText(info);
        }

        public void applyText(String string, ShapeInfo info) {
        }

        public String readText(ShapeInfo info) {
            return null;
        }
    }
}
