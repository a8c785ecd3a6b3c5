package org.apache.poi.hslf.d;

import android.graphics.RectF;

/**
 * Where the placeholders of the built-in slide layouts go, as parts of the slide size. Each
 * method takes the slide height and width and the placeholder: 1 the title, 2 the (first) body,
 * 3 the second body.
 */
public final class c {
   private c() {
   }

   private static RectF a(float height, float width, float left, float top, float w, float h) {
      return new RectF(width * left, height * top, width * (left + w), height * (top + h));
   }

   /**
    * Title Slide: a centred title and the subtitle under it.
    */
   public static RectF d(float height, float width, int placeholder) {
      if (placeholder == 1) {
         return a(height, width, 0.075f, 0.311f, 0.85f, 0.214f);
      }
      return a(height, width, 0.15f, 0.567f, 0.7f, 0.256f);
   }

   /**
    * Title and Content: the title at the top and one body under it.
    */
   public static RectF c(float height, float width, int placeholder) {
      if (placeholder == 1) {
         return a(height, width, 0.05f, 0.04f, 0.9f, 0.1667f);
      }
      return a(height, width, 0.05f, 0.2333f, 0.9f, 0.66f);
   }

   /**
    * Two Content: the title at the top and two bodies side by side under it.
    */
   public static RectF b(float height, float width, int placeholder) {
      if (placeholder == 1) {
         return a(height, width, 0.05f, 0.04f, 0.9f, 0.1667f);
      }
      if (placeholder == 2) {
         return a(height, width, 0.05f, 0.2333f, 0.44f, 0.66f);
      }
      return a(height, width, 0.51f, 0.2333f, 0.44f, 0.66f);
   }
}
