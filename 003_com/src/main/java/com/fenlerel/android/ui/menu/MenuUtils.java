/*
 * Applies one enabled or visible flag to many items of an ActionBarSherlock menu, looked up by id.
 * Ids the menu does not find are skipped, so a list may name items absent from the current menu.
 */
package com.fenlerel.android.ui.menu;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class MenuUtils
{
    public static void setEnabledForIds(Menu menu, int[]ids, boolean enabled)
    {
        for (int id : ids)
        {
            MenuItem item = menu.findItem(id);
            if (item != null)
            {
                item.setEnabled(enabled);
            }
        }
    }

    public static void setVisibleForIds(Menu menu, int[]ids, boolean visible)
    {
        for (int id : ids)
        {
            MenuItem item = menu.findItem(id);
            if (item != null)
            {
                item.setVisible(visible);
            }
        }
    }    
}
