package org.apache.poi.hslf.b;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.fenlerel.drawing.ArgbColor;
import com.fenlerel.office.powerpoint.timingtree.ClipPath;

/**
 * The properties a shape is drawn with. A shape answers from its records; during a slide show the
 * animation layer (ag) answers with the animated values and falls back to the shape.
 */
public interface j {

    org.apache.poi.a.s Z(short propId);

    org.apache.poi.a.s aa(short propId);

    void c(short propertyId, int value);

    /**
     * The shape flags of the shape record (2 child, 0x40 flip horizontal, 0x80 flip vertical).
     */
    int getShapeFlags();

    boolean aIz();

    /**
     * The anchor of a top-level shape, in master units.
     */
    RectF aIA();

    /**
     * The anchor of a shape inside a group, in the group's units.
     */
    RectF aIB();

    void w(RectF bounds);

    void x(RectF bounds);

    boolean aIC();

    ClipPath aID();

    boolean aIE();

    RectF aIF();

    void aIG();

    Float aIH();

    Float aII();

    boolean aIJ();

    boolean aIK();

    Float aIL();

    Float aIM();

    ArgbColor aIN();

    void a(Float scaleX);

    void b(Float scaleY);

    void c(Float skewX);

    void d(Float skewY);

    void ch(boolean visible);

    void eO(boolean enabled);

    void g(ArgbColor color);

    float getAlpha();

    void setAlpha(float alpha);

    boolean hasAlpha();

    Matrix getMatrix();

    void nf();
}
