/*
 * Shows the slide data that Sw2ExtensionService keeps in SlideNotes and redraws whenever it
 * changes; swipes become go-to-page requests for the neighbouring slide. The data listener is set
 * only between onResume and onPause, so changes redraw the watch screen only while this control is
 * in front.
 */
package com.velnenor.smartconnect.extension.officesuite.control;

import android.content.Context;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.powerpoint.remote.Sw2Util;
import com.velnenor.smartconnect.extension.officesuite.Sw2ExtensionService;

/**
 * The control of a watch with the advanced features: shows the current slide's title and notes,
 * a swipe left goes to the next slide and a swipe right to the previous one.
 */
public class ControlExtensionManager extends com.sonyericsson.extras.liveware.extension.util.a.a
        implements Sw2ExtensionService.DataListener {

    private final Sw2ExtensionService.SlideNotes slideNotes;

    public ControlExtensionManager(Context context, String hostAppPackageName,
            Sw2ExtensionService.SlideNotes slideNotes) {
        super(context, hostAppPackageName);
        this.slideNotes = slideNotes;
    }

    @Override
    public void onResume() {
        // Set before the first draw, so a change made right after the draw is not missed.
        slideNotes.setListener(this);
        showSlide();
    }

    @Override
    public void onPause() {
        slideNotes.setListener(null);
    }

    @Override
    public void dataChanged() {
        showSlide();
    }

    @Override
    public void onSwipe(int direction) {
        int slide = slideNotes.getCurrentSlide();
        // With 5 slides, a left swipe on slide 4 (the last, 0-based) and a right swipe on slide 0
        // do nothing.
        if (direction == SWIPE_LEFT && slide < slideNotes.getCount() - 1) {
            Sw2Util.logEvent("CMD_NEXT", mContext);
            Sw2ExtensionService.goToPage(slide + 1, mContext);
        } else if (direction == SWIPE_RIGHT && slide > 0) {
            Sw2Util.logEvent("CMD_PREV", mContext);
            Sw2ExtensionService.goToPage(slide - 1, mContext);
        }
    }

    private void showSlide() {
        // Once the show has ended, the document name takes the place of the slide title.
        if (slideNotes.isFinished()) {
            showText(slideNotes.getDocName(), mContext.getString(AppResources.string.slideshow_ended));
        } else {
            int slide = slideNotes.getCurrentSlide();
            showText(slideNotes.getSlideTitle(slide), slideNotes.getNote(slide));
        }
    }
}
