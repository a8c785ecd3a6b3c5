/*
 * Shows the child items of a mapped options-menu entry as a popup list. The constructor maps each
 * id in ids to the id at the same index in subIds; that item must own a submenu. showSubMenu first
 * tries the platform's internal menu dialog through reflection. If any step of that fails, it
 * builds a themed AlertDialog that lists the submenu titles and forwards clicks to the activity's
 * onOptionsItemSelected. destroy drops every reference, so the helper must not be used after it.
 */
package com.fenlerel.office;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.IBinder;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.fenlerel.android.ui.dialog.ThemedAlertDialog;
import com.fenlerel.office.util.DebugFlags;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class OverflowMenuHelper {
    private SherlockFragmentActivity activity;
    private Menu menu;
    private SparseIntArray menuIdMap;

    /**
     * ids and subIds are parallel arrays of equal length. The asserts run only when assertions are
     * enabled, and mapMenuItem then checks each pair.
     */
    public OverflowMenuHelper(SherlockFragmentActivity activity, Menu menu, int[] ids, int[] subIds) {
        assert activity != null;
        assert menu != null;
        assert ids != null;
        assert subIds != null;
        assert ids.length == subIds.length;

        this.activity = activity;
        this.menu     = menu;

        menuIdMap = new SparseIntArray(ids.length);
        for (int i = 0; i < ids.length; i++)
            mapMenuItem(ids[i], subIds[i]);
    }

    /**
     * A sub-id of 0 is ruled out because showSubMenu reads 0 from the SparseIntArray as "no
     * mapping". An existing mapping for the same id is replaced.
     */
    public void mapMenuItem(int id, int subMenu) {
        assert subMenu != 0;
        assert menu.findItem(id) != null;
        assert menu.findItem(subMenu) != null;
        assert menu.findItem(subMenu).hasSubMenu();

        menuIdMap.put(id, subMenu);
    }

    public boolean showSubMenu(int id) {
        // SparseIntArray.get returns 0 for an id that was never mapped, so unmapped ids return
        // false without showing anything.
        int subId = menuIdMap.get(id);
        if (subId == 0)
            return false;

        final SubMenu subMenu = menu.findItem(subId).getSubMenu();

        try {
            // Any failure here, such as a missing class, a changed constructor or an invocation
            // error, lands in the catch block. The menu is then shown with the public AlertDialog
            // API.
            Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuDialogHelper");
            Constructor<?> constructor = clazz.getConstructor(Class.forName("com.android.internal.view.menu.MenuBuilder"));
            Object dialog = constructor.newInstance(subMenu);

            Method showMethod = clazz.getMethod("show", IBinder.class);
            showMethod.invoke(dialog, (IBinder) null);
        } catch (Exception e) {
            if (DebugFlags.DEBUG)
                e.printStackTrace();

            // Once a mapping exists, the method returns true whether the reflective dialog or this
            // fallback list was shown.
            AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(activity);
            builder.setTitle(subMenu.getItem().getTitle());

            int size = subMenu.size();
            CharSequence[] items = new CharSequence[size];
            for (int i = 0; i < size; i++)
                items[i] = subMenu.getItem(i).getTitle();

            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(ThemedAlertDialog.getThemedContext(activity, builder), android.R.layout.select_dialog_item, items)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View v = super.getView(position, convertView, parent);
                    // Rows of disabled items are drawn disabled, and the click handler below
                    // ignores them as well.
                    v.setEnabled(subMenu.getItem(position).isEnabled());
                    return v;
                }
            };

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MenuItem item = subMenu.getItem(which);
                    if (item.isEnabled())
                        activity.onOptionsItemSelected(item);
                }
            });

            builder.create().show();
        }

        return true;
    }

    public void destroy() {
        menu = null;
        activity = null;
        menuIdMap = null;
    }
}
