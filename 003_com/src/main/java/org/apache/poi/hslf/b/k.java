package org.apache.poi.hslf.b;

/**
 * A shape whose text parts keep animated values: the value of one attribute type for a slide and
 * an animation step.
 */
public interface k {

    Object T(int slideIndex, int anim, int type);
}
