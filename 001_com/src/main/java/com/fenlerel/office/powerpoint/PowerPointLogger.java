/*
 * Sends PowerPoint analytics events through AnalyticsLogger.logEvent, always with the category
 * "powerpoint", a group such as "open_file", "slide_view", "slide_animator" or "menu", and an
 * action label. Each public method wraps its work in a catch of Throwable that only prints the
 * stack trace, so a logging failure does not reach the caller, including a NullPointerException
 * from a null argument. Menu selections enter through logMenuItemSelected, which guards the
 * private logMenuItemAction. That method maps resource ids to labels in one long if-else chain,
 * where the first matching branch wins and several ids share a label.
 */
package com.fenlerel.office.powerpoint;

import com.actionbarsherlock.view.MenuItem;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.analytics.AnalyticsLogger;
import com.fenlerel.office.powerpoint.formats.Recognizer;

public class PowerPointLogger
{

    /**
     * Sends up to two events in the same group: first the format's enum name, then, if a path is
     * given, the full path. A format named X with path "/sdcard/a.ppt" records "open_file: X" and
     * then "open_file: /sdcard/a.ppt". A null fmt throws at fmt.name() before either event is
     * sent, so nothing is recorded.
     */
    public static void logOpenFile(Recognizer.Format fmt, String file_path)
    {
        try
        {
            AnalyticsLogger.logEvent("powerpoint", "open_file", "open_file: " + fmt.name());
            // The path event is skipped for a null path. The format event has already been sent at
            // this point, so a failure here still leaves it recorded.
            if (file_path != null)
            {
                AnalyticsLogger.logEvent("powerpoint", "open_file", "open_file: " + file_path);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same "handle_hyperlink" label as the slide_view popup's open-link action, but under
     * the "slide_animator" group, so the two sources stay apart.
     */
    public static void logSlideAnimatorHyperlink()
    {
        try
        {
            AnalyticsLogger.logEvent("powerpoint", "slide_animator", "handle_hyperlink");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public static void logEditShapeLongPress()
    {
        try
        {
            AnalyticsLogger.logEvent("powerpoint", "slide_view", "edit_shape_long_press");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Maps a popup item id to one of three slide_view events. Any other id falls through every
     * branch and records nothing, unlike the menu mapping, which records "other_action".
     */
    public static void logSlideViewPopupAction(int id)
    {
        try
        {
            if(id == AppResources.IdRes.popup_open_link)
            {
                AnalyticsLogger.logEvent("powerpoint", "slide_view", "handle_hyperlink");
            }
            else if(id == AppResources.IdRes.popup_edit)
            {
                AnalyticsLogger.logEvent("powerpoint", "slide_view", "edit_shape");
            }
            else if(id == AppResources.IdRes.popup_edit_properties)
            {
                AnalyticsLogger.logEvent("powerpoint", "slide_view", "edit_shape_properties");
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This try/catch is the only guard for logMenuItemAction, which has none of its own. A null
     * item makes getItemId throw, and the exception is printed and dropped here.
     */
    public static void logMenuItemSelected(MenuItem item)
    {
        try
        {
            logMenuItemAction(item);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Every event goes to the "menu" group. Ids are compared by value with ==, so the first match
     * in the chain decides the label. Variants of one command map to a single label; for example,
     * pp_undo, pp_undo_action and pp_undo_outline all record "undo". The label strings are sent
     * exactly as written, so editing one changes the recorded event name.
     */
    private static void logMenuItemAction(MenuItem item)
    {
        String gr_name = "menu";

        int id = item.getItemId();

        if(id == AppResources.IdRes.pp_insert_bullet)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "insert_bullet");
        }
        else if(id == AppResources.IdRes.pp_remove_bullet)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "remove_bullet");
        }
        else if(id == AppResources.IdRes.pp_increase_indent)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "increase_ident");
        }
        else if(id == AppResources.IdRes.pp_decrease_indent)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "decrease_ident");
        }
        else if(id == android.R.id.paste)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "paste");
        }

        // This chain continues the one above. Its final else catches every id that neither part
        // lists.
        else if(id == AppResources.IdRes.pp_goto_slide)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "go_to_slide");
        }
        else if(id == AppResources.IdRes.pp_slideshow_goto_slide)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "slideshow_go_to_slide");
        }
        else if(id == AppResources.IdRes.pp_reorder)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "reorder");
        }
        else if(id == AppResources.IdRes.pp_zoom)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "zoom");
        }
        else if(id == AppResources.IdRes.pp_outline || id == AppResources.IdRes.pp_outline_leave)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "outline");
        }
        else if(id == AppResources.IdRes.pp_fullscreen || id == AppResources.IdRes.pp_normal_screen ||
            id == AppResources.IdRes.pp_fullscreen_outline || id == AppResources.IdRes.pp_normal_screen_outline)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "toggle_fullscreen");
        }
        else if(id == AppResources.IdRes.pp_start_slideshow)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "start_slideshow");
        }
        else if(id == AppResources.IdRes.pp_help)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "help");
        }
        else if(id == AppResources.IdRes.pp_about)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "about");
        }
        else if(id == AppResources.IdRes.pp_stop_slideshow)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "stop_slideshow");
        }
        else if(id == AppResources.IdRes.pp_search)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "search");
        }
        else if(id == AppResources.IdRes.pp_register)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "register");
        }
        else if(id == AppResources.IdRes.pp_save || id == AppResources.IdRes.pp_save_action)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "save");
        }
        else if(id == AppResources.IdRes.pp_save_as)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "save_as");
        }
        else if(id == AppResources.IdRes.pp_export_to_pdf)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "export_to_pdf");
        }
        else if(id == AppResources.IdRes.pp_print_as_pdf)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "print_as_pdf");
        }
        else if(id == AppResources.IdRes.pp_newfile)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "new_file");
        }
        else if(id == android.R.id.home || id == AppResources.IdRes.pp_close || id == AppResources.IdRes.pp_openfile)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "close");
        }
        else if(id == AppResources.IdRes.pp_undo || id == AppResources.IdRes.pp_undo_action ||
            id == AppResources.IdRes.pp_undo_outline)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "undo");
        }
        else if(id == AppResources.IdRes.pp_redo || id == AppResources.IdRes.pp_redo_action ||
            id == AppResources.IdRes.pp_redo_outline)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "redo");
        }
        else if(id == AppResources.IdRes.pp_insert_text)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "insert_text");
        }
        else if(id == AppResources.IdRes.pp_insert_shape)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "insert_shape");
        }
        else if(id == AppResources.IdRes.pp_insert_pic_from_cam)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "insert_picture_from_cam");
        }
        else if(id == AppResources.IdRes.pp_insert_picture)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "insert_picture");
        }
        else if(id == AppResources.IdRes.pp_change_transition)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "change_transition");
        }
        else if(id == AppResources.IdRes.pp_insert || id == AppResources.IdRes.pp_insert_outline)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "insert_slide");
        }
        else if(id == AppResources.IdRes.pp_delete || id == AppResources.IdRes.pp_delete_outline)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "delete_slide");
        }
        else if(id == AppResources.IdRes.pp_duplicate || id == AppResources.IdRes.pp_duplicate_outline)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "duplicate");
        }
        else if(id == AppResources.IdRes.protect)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "protect");
        }
        else if(id == AppResources.IdRes.pp_shape_properties)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "shape_properties");
        }
        else if(id == AppResources.IdRes.pp_start_slideshow_drawing)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "start_slideshow_drawing");
        }
        else if(id == AppResources.IdRes.pp_stop_slideshow_drawing)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "stop_slideshow_drawing");
        }
        else if(id == AppResources.IdRes.pp_slideshow_drawing_color)
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "slideshow_drawing_color");
        }
        else
        {
            AnalyticsLogger.logEvent("powerpoint", gr_name, "other_action");
        }
    }
}
