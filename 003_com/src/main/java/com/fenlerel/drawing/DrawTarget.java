/*
 * Holds the Canvas and Paint that drawing subclasses share.
 */
package com.fenlerel.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

public class DrawTarget
{
    public Canvas canvas;
    public Paint paint;
}
