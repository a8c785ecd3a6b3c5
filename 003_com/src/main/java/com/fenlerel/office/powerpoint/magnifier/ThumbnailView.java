/*
 * Shows one slide thumbnail with a numbered caption beneath it, inside a vertical container on a
 * drawable background. show() or setIndex sets the caption from a format string. setThumbnail
 * keeps its own scaled copy of the bitmap and shrinks the caption text by binary search until the
 * label fits the image width. clear() or the next setThumbnail recycles that copy.
 */
package com.fenlerel.office.powerpoint.magnifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlerel.office.AppResources;

public class ThumbnailView extends FrameLayout
{
   private int index;
   private String labelFormat;
   private ImageView thumbnailView;
   private LinearLayout container;
   private TextView captionView;
   private Bitmap scaledBitmap;
   /**
    * Caption size in pixels, captured on the first setThumbnail; each later fit starts from it, so
    * earlier shrinking does not compound.
    */
   private Float baseTextSize;

   public ThumbnailView(int id, Context context)
   {
      super(context);
      
      setId(id);

      labelFormat = getResources().getString(AppResources.AppStrings.thumbnail_label);
      // The container must exist before the background, image and caption are added; the image
      // goes in first so the caption sits below it.
      container = new LinearLayout(getContext());
      container.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      container.setOrientation(LinearLayout.VERTICAL);
      setContainerBackground(AppResources.AppDrawables.thumbnail_background);
      addView(container, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
      addImageView();
      addCaptionView();
   }

   private void addImageView()
   {
      thumbnailView = new ImageView(getContext());
      container.addView(thumbnailView);
   }

   private void addCaptionView()
   {
      captionView = new TextView(getContext());
      captionView.setBackgroundColor(0xff000000);
      captionView.setTextColor(0xffffffff);
      captionView.setGravity(Gravity.CENTER);
      container.addView(captionView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
   }
   
   private String formatLabel()
   {
      // Labels are one-based: index 0 shows as 1.
      return String.format(labelFormat, index + 1);
   }

   public int getImageOffset()
   {
      // Half the spare width: a 220-pixel container with a 200-pixel image gives 10.
      return (container.getWidth() - thumbnailView.getWidth()) / 2;
   }

   public void clear()
   {
      if (scaledBitmap != null)
         scaledBitmap.recycle();
      scaledBitmap = null;
      thumbnailView.setImageBitmap(null);
   }

   public void show(int index, Bitmap bitmap, float sf)
   {
      setIndex(index);
      setThumbnail(bitmap, sf);
   }

   /**
    * Setting new thumbnail and adjusting its size
    */
   public void setThumbnail(Bitmap bitmap, float sf)
   {
      if (scaledBitmap != null)
         scaledBitmap.recycle();
      // Sizes are truncated: a 400 by 300 bitmap at sf 0.5 becomes 200 by 150, and maxWidth also
      // bounds the caption.
      int maxWidth = (int)(bitmap.getWidth()*sf);
      int maxHeight = (int)(bitmap.getHeight()*sf);
      scaledBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false);
      // createScaledBitmap can return the source itself when the size is unchanged; copying keeps
      // a later recycle from freeing the caller's bitmap.
      if (scaledBitmap == bitmap)
         scaledBitmap = bitmap.copy(bitmap.getConfig(), false);
      thumbnailView.setImageBitmap(scaledBitmap);
      
      if (baseTextSize == null)
         baseTextSize = captionView.getTextSize();
      String text = formatLabel();
      // getTextSize reports pixels while setTextSize(float) takes scaled units, so each size is
      // divided by the display density.
      float scale = getContext().getResources().getDisplayMetrics().density;
      captionView.setTextSize(baseTextSize/scale);
      if (captionView.getPaint().measureText(text) > maxWidth)
      {
         float minTextSize = 0;
         float maxTextSize = baseTextSize;
         // last size found to fit, the base size if none did
         float fittingSize = baseTextSize;
         float acurracy = 1.0f;
         // Stops once the range is 1 pixel or less; with a base of 24 and a label that fits only
         // below 15, the mids 12, 18, 15, 13.5 and 14.25 leave 14.25.
         while (maxTextSize - minTextSize > acurracy) 
         {
             float mid = (minTextSize + maxTextSize) / 2;
             captionView.setTextSize(mid/scale);     
             if (captionView.getPaint().measureText(text) < maxWidth) 
             {
                 minTextSize = mid;
                 fittingSize = mid;
             }
             else 
                 maxTextSize = mid;
         }
         captionView.setTextSize(fittingSize/scale);     
      }
   }

   public void setIndex(int index)
   {
      this.index = index;
      captionView.setText(formatLabel());
   }

   public void setBottomPadding(int bottom)
   {
      setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottom);
   }
   
   public void setContainerBackground(int backgroundResId)
   {
      container.setBackgroundResource(backgroundResId);
   }

   public void setAlpha(int alpha)
   {
      // Applies the alpha to the background, the image and the caption
      container.getBackground().setAlpha(alpha);
      thumbnailView.setAlpha(alpha);
      captionView.getBackground().setAlpha(alpha);
      int oldColor = captionView.getCurrentTextColor();
      oldColor &= 0x00ffffff;
      // Keeps the RGB bits and replaces the alpha byte: white with alpha 128 becomes 0x80ffffff.
      oldColor |= (alpha << 24) & 0xff000000;
      captionView.setTextColor(oldColor);
   }
}
