package com.fenlerel.office.GoPremium;

import java.util.ArrayList;

/**
 * Gives every attached button the same text size: the smallest size any of them fitted.
 */
public class FontSizeAdjuster {
    private ArrayList<GoProButton> buttons = new ArrayList<GoProButton>();
    private float adjustedTextSize = -1;

    public void attach(GoProButton button) {
        buttons.add(button);
        reset();
    }

    /**
     * A button is fitting its text again; the common size is found anew at the next draw, and
     * the other buttons are redrawn with it.
     */
    public void reset() {
        adjustedTextSize = -1;
        for (GoProButton button : buttons) {
            button.invalidate();
        }
    }

    public float getAdjustedTextSize() {
        if (adjustedTextSize < 0) {
            for (GoProButton button : buttons) {
                if (adjustedTextSize < 0 || button.currentTextSize < adjustedTextSize) {
                    adjustedTextSize = button.currentTextSize;
                }
            }
        }
        return adjustedTextSize;
    }
}
