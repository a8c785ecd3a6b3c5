package org.apache.poi.hslf.b;

import android.graphics.RectF;
import android.text.Layout;

import com.fenlerel.android.drawing.ScaledSpannableBuilder;
import com.fenlerel.office.powerpoint.AnimationContext;
import com.fenlerel.office.powerpoint.timingtree.AbstractBehaviorNode;

/**
 * The animation layer of a shape: the animated properties, plus the per-range text attributes
 * and the text layout it keeps while parts of the text are animated.
 */
public interface h extends j, k {

    RectF a(AbstractBehaviorNode.ShapeInfo info, at shape, boolean clip);

    void a(AbstractBehaviorNode.ShapeInfo info, at shape, boolean clip, RectF rect);

    Layout a(AnimationContext context);

    ScaledSpannableBuilder b(AnimationContext context);

    void b(int slideIndex, int anim, int type, Object oldValue);

    void c(boolean value, int slideIndex, int anim);

    /**
     * The attributes kept for a part of the text, or null.
     */
    aq ev(int slideIndex, int anim);
}
