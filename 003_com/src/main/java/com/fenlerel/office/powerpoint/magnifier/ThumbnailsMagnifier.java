/*
 * Drives a seek bar that picks a slide and shows a popup of thumbnails while the bar is dragged.
 * show() must run first: it counts the items and builds the popup and viewer, then sizes the bar
 * and splits its progress range into one span per slide. SeekListener turns each user move into a
 * slide index and a fraction through that slide for the viewer. On release it commits the nearer
 * slide, or restores the starting position after a touch outside the bar's area. seekTo, next and
 * previous move the bar without opening the popup.
 */
package com.fenlerel.office.powerpoint.magnifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.fenlerel.office.AppResources;

import java.util.HashMap;
import java.util.Map;

/**
 * Fast slide selection using seek bar
 *
 */
public class ThumbnailsMagnifier extends LinearLayout
{
   private SeekListener seekListener;
   private ThumbnailsViewer viewer;
   private SeekBar seekBar;
   private int maxProgress;
   private int itemCount;
   private int currentIndex;
   private ThumbnailsMagnifier.MagnifierListener listener;

   private int[] progressToIndex; // current progress -> slide index
   /**
    * First progress value of each slide, filled by computeSegments; seekTo and computeFraction
    * read it.
    */
   @SuppressLint("UseSparseArrays")
   private Map<Integer, Integer> indexStarts = new HashMap<Integer, Integer>();
   /**
    * Half of segmentSize; the first slide's span is this much longer, and computeFraction on slide
    * 0 counts from this point.
    */
   private int halfSegment;
   private int segmentSize;
   /**
    * Set by the touch listener; commitSelection keeps the selection only when the last touch was
    * inside the bar's area.
    */
   private boolean touchInside;
   private PopupWindow popup;

   public ThumbnailsMagnifier(Context context)
   {
      super(context);
   }

   public ThumbnailsMagnifier(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public ThumbnailsMagnifier(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   private void initSeekBar()
   {
      seekBar = (SeekBar)findViewById(AppResources.AppViewIds.magnifier_seek_bar);
      WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
      // The larger screen dimension less the bar's horizontal padding, so the range is the same in
      // either orientation.
      maxProgress = Math.max(wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight());
      maxProgress -= seekBar.getPaddingLeft() + seekBar.getPaddingRight();
      seekBar.setMax(maxProgress);
      seekListener = new SeekListener();
      // Detaching the listener first keeps the reset to 0 from reaching any listener.
      seekBar.setOnSeekBarChangeListener(null);
      seekBar.setProgress(0);
      seekBar.setOnSeekBarChangeListener(seekListener);
      seekBar.setOnTouchListener(new View.OnTouchListener()
      {

         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
            boolean consume = false;
            int x = (int)event.getX();
            int y = (int)event.getY();
            int progressTopMargin = ((LinearLayout.LayoutParams)seekBar.getLayoutParams()).topMargin;
            int progressBottomMargin = ((LinearLayout.LayoutParams)seekBar.getLayoutParams()).bottomMargin;
            // The accepted area reaches above the bar over the viewer: a top margin of 10 and a
            // view height of 150 give a topBound of -200.
            int topBound = progressTopMargin + viewer.getLayout().getViewHeight() + 40;
            topBound *= -1;
            int bottomBound = progressBottomMargin + seekBar.getHeight();
            if (x >= 0 && x <= seekBar.getWidth() && topBound <= y && y <= bottomBound)
            {
               touchInside = true;
            }
            else
            {
               // A touch outside ends a running drag, which then reverts, and the touch is
               // consumed so the bar ignores it.
               touchInside = false;
               if (seekListener._running)
               {
                  seekListener.commitSelection();
               }
               consume = true;
            }
            return consume;
         }
      });

      computeSegments();
   }

   private void computeSegments()
   {
      progressToIndex = new int[maxProgress + 1];
      // itemCount must be at least 1, or this division throws ArithmeticException.
      segmentSize = maxProgress / itemCount;
      int remainder = maxProgress % itemCount;
      halfSegment = segmentSize / 2;
      int halfLastSegment = segmentSize - halfSegment;
      indexStarts.put(0, 0);

      // Trace for maxProgress 10 and 3 items: segmentSize is 3, remainder 1 and halfSegment 1. The
      // first span is 3 + 1 + 1 = 5 (progress 0-4) and the second is 3 (5-7). The third starts at
      // 8 with a target of 3 + 2 but ends at 10, so indexStarts holds 0, 5 and 8.
      int targetSize = segmentSize + halfSegment;
      if (remainder > 0)
      {
         ++targetSize;
         --remainder;
      }
      int slideIndex = 0;
      int segment = 0;
      int progress = 0;
      // Each value up to maxProgress gets a slide; leftover remainder units lengthen the following
      // spans by one each.
      for (; progress <= maxProgress; ++progress)
      {
         progressToIndex[progress] = slideIndex;
         ++segment;
         if (segment == targetSize)
         {
            ++slideIndex;
            indexStarts.put(slideIndex, progress + 1);
            segment = 0;
            targetSize = segmentSize;
            if (slideIndex == itemCount - 1)
            {
               targetSize += halfLastSegment;
            }
            if (remainder > 0)
            {
               ++targetSize;
               --remainder;
            }
         }
      }
   }
   
   public void previous()
   {
      seekTo(currentIndex - 1);
   }

   public void release()
   {
      if (viewer != null)
      {
         viewer.release();
      }
   }

   public void setListener(MagnifierListener listener)
   {
      this.listener = listener;
   }
   
   public void show(ThumbnailSource thumbnailProvider, MagnifierListener listener, 
         int fov, float step, float bottomStep, Point size)
   {
      itemCount = thumbnailProvider.getCount();

      LayoutInflater layoutInflater = 
         (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      RelativeLayout container = 
         (RelativeLayout)layoutInflater.inflate(AppResources.AppLayouts.thumbnails_magnifier_popup, null);
      popup = new PopupWindow(getContext());
      popup.setWidth(LayoutParams.FILL_PARENT);
      popup.setHeight(LayoutParams.FILL_PARENT);
      popup.setFocusable(false);
      popup.setOutsideTouchable(false);
      popup.setBackgroundDrawable(new BitmapDrawable());
      popup.setContentView(container);
      
      
      viewer = (ThumbnailsViewer)container.findViewById(AppResources.AppViewIds.thumbnails_viewer);
      viewer.init(thumbnailProvider, fov, step, bottomStep, size);
      initSeekBar();
      this.currentIndex = 0;
      setListener(listener);
   }
   
   public void show(ThumbnailSource thumbnailProvider, MagnifierListener listener, Point size)
   {
      int fov = 7;
      float step = 1.0f;
      show(thumbnailProvider, listener, fov, step, 0.2f, size);
   }


   /**
    * Seeks to the specified slide
    */
   public void seekTo(int index)
   {
      // Out-of-range indexes are ignored, including those from next() on the last slide.
      if (index < 0 || index >= itemCount)
         return;

      int progress;
      currentIndex = index;
      // The last slide jumps to the end of the bar; with the trace above, seekTo(1) sets 5 and
      // seekTo(2) sets 10.
      if (index == itemCount - 1)
      {
         progress = maxProgress;
      }
      else
      {
         progress = indexStarts.get(currentIndex);
      }
      // A programmatic change arrives with fromUser false, so the listener only records
      // lastProgress and no popup opens.
      seekBar.setProgress(progress);
   }

   public void next()
   {
      seekTo(currentIndex + 1);
   }

   public interface MagnifierListener
   {
      public void onDragStart();
      public void onDragEnd();
      public void onIndexChanged(int index);
   }

   private class SeekListener implements SeekBar.OnSeekBarChangeListener
   {
      private int startProgress;
      private int lastProgress;
      /**
       * True from startDrag until commitSelection; the touch listener reads it.
       */
      private boolean _running;

      /**
       * Returns selection state: how far into the slide seek bar was dragged?
       */
      private float computeFraction(int progress)
      {
         float fraction = 0.0f;
         // A single slide or the last slide always yields 0.
         if (itemCount != 1 && currentIndex != itemCount - 1)
         {
            if (currentIndex != 0 || progress >= halfSegment)
            {
               // With the trace above, slide 0 at progress 3 gives (3 - 1) / (5 - 1) = 0.5, and
               // slide 1 at progress 7 gives (7 - 5) / (8 - 5) ≈ 0.67.
               int pixelStart;
               if (currentIndex == 0)
                  pixelStart = indexStarts.get(currentIndex) + halfSegment;
               else
                  pixelStart = indexStarts.get(currentIndex);
               int pixelEnd = indexStarts.get(currentIndex + 1);
               fraction = (((float)progress - pixelStart) / (pixelEnd - pixelStart));
            }
         }
         return fraction;
      }

      void commitSelection()
      {
         _running = false;
         popup.dismiss();
         if (touchInside)
         {
            float fraction = computeFraction(lastProgress);
            if (listener != null)
            {
               listener.onDragEnd();
               // When a listener is set, a fraction past 0.5 advances to the next slide before
               // onIndexChanged, so 0.67 on slide 1 reports slide 2.
               if (fraction > 0.5)
               {
                  ++currentIndex;
               }
               listener.onIndexChanged(currentIndex);
            }
         }
         else
         {
            // Cancelling restores the drag's start position and the slide index that maps to it,
            // reporting only onDragEnd.
            lastProgress = startProgress;
            currentIndex = progressToIndex[lastProgress];
            seekBar.setProgress(startProgress);
            if (listener != null)
               listener.onDragEnd();
         }
      }

      void startDrag(SeekBar seekBar)
      {
         _running = true;
         // Saved so a cancelled drag can return here.
         startProgress = lastProgress;
         if (listener != null)
         {
            listener.onDragStart();
         }
         float fraction = computeFraction(lastProgress);
         viewer.updateForSeek(seekBar, lastProgress, fraction, currentIndex);
         // The popup fills the window, so it is placed at the parent's 0, 0.
         popup.showAtLocation((View)getParent(), Gravity.NO_GRAVITY, 0, 0);
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
         if (fromUser)
         {
            // A user change without a prior onStartTrackingTouch opens the drag here; the flag
            // keeps it from opening twice.
            if (!_running)
            {
               startDrag(seekBar);
            }
            // currentIndex is set before computeFraction, which measures against that slide's
            // span.
            currentIndex = progressToIndex[progress];
            float fraction = computeFraction(progress);
            viewer.updateForSeek(seekBar, progress, fraction, currentIndex);
         }
         // Recorded for every change, including those from seekTo, so the next drag and commit
         // start from the bar's actual position.
         lastProgress = progress;
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
         startDrag(seekBar);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
         commitSelection();
      }
   }
}
