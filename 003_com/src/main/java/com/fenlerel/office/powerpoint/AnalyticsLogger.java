/*
 * Sends usage events to the Analytics tracker for presentation screens. Every event uses the
 * category "powerpoint" plus a screen or area label and an action string. Each public method
 * catches any Throwable and prints its stack trace, so a tracking failure never reaches the UI
 * code that called it. Menu and slide-view ids are turned into action names through if-else chains
 * over the AppViewIds constants.
 */
package com.fenlerel.office.powerpoint;

import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.AppResources.AppViewIds;
import com.fenlerel.office.analytics.Analytics;
import com.fenlerel.office.powerpoint.formats.Recognizer;

public class AnalyticsLogger {

    /**
     * Records one fixed event ("slide_animator", "handle_hyperlink") and takes no arguments, so it
     * needs no other context.
     */
    public static void logSlideAnimatorHyperlink() {
        try {
            String powerpoint = "powerpoint";
            String advanced = "slide_animator";
            String openHyperlink = "handle_hyperlink";
            Analytics.trackEvent(powerpoint, advanced, openHyperlink);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Records one fixed event under the "slide_view" label when a long press starts shape editing.
     */
    public static void logSlideViewLongPress() {
        try {
            String powerpoint = "powerpoint";
            String slide_view = "slide_view";
            String edit_shape_long_press = "edit_shape_long_press";
            Analytics.trackEvent(powerpoint, slide_view, edit_shape_long_press);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Can send two events with the same label. The first always carries the format's enum name.
     * The second carries the file name and is sent only when fileName is non-null. A null format
     * throws at format.name() before anything is sent, and the catch swallows it. Example: format
     * PPTX with file "a.ppt" sends "open_file: PPTX" and then "open_file: a.ppt".
     */
    public static void logOpenFile(Recognizer.Format format, String fileName) {
        try {
            String powerpoint = "powerpoint";
            String open_file = "open_file";
            String openFormat = "open_file: " + format.name();
            Analytics.trackEvent(powerpoint, open_file, openFormat);
            if (fileName != null) {
                openFormat = "open_file: " + fileName;
                Analytics.trackEvent(powerpoint, open_file, openFormat);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Public entry for menu tracking. logMenuAction has no handler of its own, so this wrapper
     * absorbs its failures, including a NullPointerException from a null item.
     */
    public static void logMenuItem(MenuItem item) {
        try {
            logMenuAction(item);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Works in two passes. The first pass covers the text-formatting items and paste, and returns
     * right after tracking one of them. Any other id falls through to the second pass. There,
     * action starts as "other_action" and is replaced only on a match, so every id ends up
     * tracked. Example: toolbar_save gives "save", and an unlisted id gives "other_action". Items
     * that appear as both a menu entry and a toolbar or action-bar button share one action name.
     */
    private static void logMenuAction(MenuItem item) {
        String powerpoint = "powerpoint";
        String menu = "menu";

        int id = item.getItemId();
        String action = null;
        if (id == AppViewIds.menu_insert_bullet) {
            action = "insert_bullet";
        } else if (id == AppViewIds.menu_remove_bullet) {
            action = "remove_bullet";
        } else if (id == AppViewIds.menu_increase_indent) {
            action = "increase_ident";
        } else if (id == AppViewIds.menu_decrease_indent) {
            action = "decrease_ident";
        } else if (id == android.R.id.paste) {
            action = "paste";
        }
        if (action != null) {
            Analytics.trackEvent(powerpoint, menu, action);
            return;
        }

        // This default guarantees a non-null action for the unconditional trackEvent call at the
        // end.
        action = "other_action";
        if (id == AppViewIds.menu_go_to_slide) {
            action = "go_to_slide";
        } else if (id == AppViewIds.menu_slideshow_go_to_slide) {
            action = "slideshow_go_to_slide";
        } else if (id == AppViewIds.menu_reorder) {
            action = "reorder";
        } else if (id == AppViewIds.menu_zoom) {
            action = "zoom";
        } else if (id == AppViewIds.menu_outline || id == AppViewIds.toolbar_outline) {
            action = "outline";
        } else if (id == AppViewIds.menu_fullscreen || id == AppViewIds.toolbar_fullscreen || id == AppViewIds.menu_exit_fullscreen ||
                id == AppViewIds.toolbar_exit_fullscreen) {
            action = "toggle_fullscreen";
        } else if (id == AppViewIds.menu_start_slideshow) {
            action = "start_slideshow";
        } else if (id == AppViewIds.menu_help) {
            action = "help";
        } else if (id == AppViewIds.menu_about) {
            action = "about";
        } else if (id == AppViewIds.menu_stop_slideshow) {
            action = "stop_slideshow";
        } else if (id == AppViewIds.menu_search) {
            action = "search";
        } else if (id == AppViewIds.menu_register) {
            action = "register";
        } else if (id == AppViewIds.menu_save || id == AppViewIds.toolbar_save) {
            action = "save";
        } else if (id == AppViewIds.menu_save_as) {
            action = "save_as";
        } else if (id == AppViewIds.menu_export_to_pdf) {
            action = "export_to_pdf";
        } else if (id == AppViewIds.menu_print_as_pdf) {
            action = "print_as_pdf";
        } else if (id == AppViewIds.menu_new_file) {
            action = "new_file";
        } else if (id == android.R.id.home || id == AppViewIds.menu_close || id == AppViewIds.toolbar_close) {
            action = "close";
        } else if (id == AppViewIds.menu_undo || id == AppViewIds.toolbar_undo || id == AppViewIds.action_bar_undo) {
            action = "undo";
        } else if (id == AppViewIds.menu_redo || id == AppViewIds.toolbar_redo || id == AppViewIds.action_bar_redo) {
            action = "redo";
        } else if (id == AppViewIds.menu_insert_text) {
            action = "insert_text";
        } else if (id == AppViewIds.menu_insert_shape) {
            action = "insert_shape";
        } else if (id == AppViewIds.menu_insert_picture_from_camera) {
            action = "insert_picture_from_cam";
        } else if (id == AppViewIds.menu_insert_picture) {
            action = "insert_picture";
        } else if (id == AppViewIds.menu_change_transition) {
            action = "change_transition";
        } else if (id == AppViewIds.menu_insert_slide || id == AppViewIds.toolbar_insert_slide) {
            action = "insert_slide";
        } else if (id == AppViewIds.menu_delete_slide || id == AppViewIds.toolbar_delete_slide) {
            action = "delete_slide";
        } else if (id == AppViewIds.menu_duplicate || id == AppViewIds.toolbar_duplicate) {
            action = "duplicate";
        } else if (id == AppViewIds.menu_protect) {
            action = "protect";
        } else if (id == AppViewIds.menu_shape_properties) {
            action = "shape_properties";
        } else if (id == AppViewIds.menu_start_slideshow_drawing) {
            action = "start_slideshow_drawing";
        } else if (id == AppViewIds.menu_stop_slideshow_drawing) {
            action = "stop_slideshow_drawing";
        } else if (id == AppViewIds.menu_slideshow_drawing_color) {
            action = "slideshow_drawing_color";
        }
        Analytics.trackEvent(powerpoint, menu, action);
    }

    /**
     * Unlike logMenuAction, this method has no fallback. An id that matches none of the three
     * slide-view commands sends no event at all.
     */
    public static void logSlideViewAction(int id) {
        try {
            String powerpoint = "powerpoint";
            String slide_view = "slide_view";
            String editShapeProperties = "edit_shape_properties";
            String editShapeProperties1 = "edit_shape";
            String handle_hyperlink = "handle_hyperlink";

            String action = null;
            if (id == AppViewIds.slide_handle_hyperlink) {
                action = handle_hyperlink;
            } else if (id == AppViewIds.slide_edit_shape) {
                action = editShapeProperties1;
            } else if (id == AppViewIds.slide_edit_shape_properties) {
                action = editShapeProperties;
            }
            if (action != null) {
                Analytics.trackEvent(powerpoint, slide_view, action);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
