package com.fenlerel.office.GoPremium;

import java.util.ArrayList;

/**
 * Gives every attached button the same text size: the smallest size any of them fitted.
 */
public class FontSizeAdjusterFC {
    private ArrayList<GoProButtonFC> buttons = new ArrayList<GoProButtonFC>();
    private float adjustedTextSize = -1;

    public void attach(GoProButtonFC button) {
        buttons.add(button);
        reset();
    }

    /**
     * A button is fitting its text again; the common size is found anew at the next draw, and
     * the other buttons are redrawn with it.
     */
    public void reset() {
        adjustedTextSize = -1;
        for (GoProButtonFC button : buttons) {
            button.invalidate();
        }
    }

    public float getAdjustedTextSize() {
        if (adjustedTextSize < 0) {
            for (GoProButtonFC button : buttons) {
                if (adjustedTextSize < 0 || button.currentTextSize < adjustedTextSize) {
                    adjustedTextSize = button.currentTextSize;
                }
            }
        }
        return adjustedTextSize;
    }
}
