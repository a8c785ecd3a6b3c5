package org.apache.poi.hslf.record;

/**
 * The target of a time node or a condition: a shape, a text range, a sound or the slide.
 */
public abstract class TimeVisualElement extends RecordAtom {

    /**
     * The element type: 0 shape, 1 slide, 2 text range, 3 sound, 4 video, 5 chart element, 6 shape
     * only, 8 all text.
     */
    public abstract int getType();
}
