package com.fenlerel.office.powerpoint;

/**
 * Events of the presentation viewer's window that neither the slide view's nor the slide show's
 * listeners carry.
 */
public class ViewerEvents
{
    public interface Listener
    {
        void onCloseRequested();
        void onSlideViewScrolled();
    }
}
