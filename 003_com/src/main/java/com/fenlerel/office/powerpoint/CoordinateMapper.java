package com.fenlerel.office.powerpoint;

/**
 * Maps between slide coordinates and the coordinates of the view that shows the slide (slide view,
 * slide show), for the views drawn over it.
 */
public interface CoordinateMapper
{
    public interface ChangeListener
    {
        /** The scale or the position of the slide in the view has changed. */
        void onMappingChanged();
    }

    float toScreenX(float slideX);

    float toScreenY(float slideY);

    float toSlideX(float screenX);

    float toSlideY(float screenY);

    void setChangeListener(ChangeListener listener);
}
