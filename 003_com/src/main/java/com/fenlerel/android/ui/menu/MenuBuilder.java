/*
 * Keeps an in-memory Menu as a flat list of MenuItemImpl entries in the order they were added,
 * with nested menus hung off single items. Every add and addSubMenu overload creates an item
 * through one of four helpers and appends it. The addSubMenu forms then attach a new
 * SubMenuBuilder to that item, which makes hasSubMenu true and lets findItemById descend into it.
 * Lookups, group updates and removals walk the list linearly. Shortcuts, intent options, qwerty
 * mode and group checkability are not handled and return false, 0 or nothing.
 */
package com.fenlerel.android.ui.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.Iterator;

public class MenuBuilder
    implements Menu
{
    Context context;
    /**
     * Insertion order, not the order value, decides positions for getItem and iteration.
     */
    ArrayList<MenuItemImpl> items = new ArrayList<MenuItemImpl>();
    /**
     * Opaque value held for callers; the menu itself never reads it.
     */
    Object tag;

    public MenuBuilder(Context context)
    {
        this.context = context;
    }

    /**
     * Item ids need not be unique; lookups return the first match.
     */
    public MenuItemImpl addItem(int groupId, int itemId, int order, CharSequence itemTitle)
    {
        MenuItemImpl impl = new MenuItemImpl(context);
        impl.setGroupId(groupId);
        impl.setItemId(itemId);
        impl.setOrder(order);
        impl.setTitle(itemTitle);
        items.add(impl);
        return impl;
    }

    @Override
    public MenuItem add(int titleRes)
    {
        return addItemByTitleRes(titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes)
    {
        return addItemWithTitleRes(groupId, itemId, order, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence itemTitle)
    {
        return addItem(groupId, itemId, order, itemTitle);
    }

    @Override
    public MenuItem add(CharSequence title)
    {
        return addItemWithTitle(title);
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent,
            int flags, MenuItem[] outSpecificItems)
    {
        // Adds no items and reports 0 added.
        return 0;
    }

    @Override
    public SubMenu addSubMenu(int titleRes)
    {
        // The same item backs the submenu: SubMenuBuilder.getItem returns it.
        MenuItemImpl item = this.addItemByTitleRes(titleRes);
        SubMenuBuilder subMenu = new SubMenuBuilder(context, item);
        // Setting subMenu is what makes hasSubMenu true and lets findItemById and clear descend
        // into it.
        item.subMenu = subMenu;
        return subMenu;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes)
    {
        MenuItemImpl item = this.addItemWithTitleRes(groupId, itemId, order, titleRes);
        SubMenuBuilder subMenu = new SubMenuBuilder(context, item);
        item.subMenu = subMenu;
        return subMenu;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence titleCharSequence)
    {
        MenuItemImpl item = this.addItem(groupId, itemId, order, titleCharSequence);
        SubMenuBuilder subMenu = new SubMenuBuilder(context, item);
        item.subMenu = subMenu;
        return subMenu;
    }

    @Override
    public SubMenu addSubMenu(CharSequence titleCharSequence)
    {
        MenuItemImpl item = this.addItemWithTitle(titleCharSequence);
        SubMenuBuilder subMenu = new SubMenuBuilder(context, item);
        item.subMenu = subMenu;
        return subMenu;
    }

    /**
     * Group, id and order stay at their default of 0 for items added by title alone.
     */
    public MenuItemImpl addItemByTitleRes(int titleResId)
    {
        MenuItemImpl impl = new MenuItemImpl(context);
        impl.setTitle(titleResId);
        items.add(impl);
        return impl;
    }

    public MenuItemImpl addItemWithTitleRes(int groupId, int itemId, int order, int titleResId)
    {

        MenuItemImpl impl = new MenuItemImpl(context);
        impl.setGroupId(groupId);
        impl.setItemId(itemId);
        impl.setOrder(order);
        impl.setTitle(titleResId);
        items.add(impl);
        return impl;
    }

    public MenuItemImpl addItemWithTitle(CharSequence title)
    {
        MenuItemImpl impl = new MenuItemImpl(context);
        impl.setTitle(title);
        items.add(impl);
        return impl;
    }

    // Searches this menu and its submenus recursively
    public MenuItemImpl findItemById(int itemId)
    {
        // Depth-first: an item's own id is checked before its submenu, and the first match ends
        // the search. With duplicate ids the earliest in list order wins. Example: items A (id 5,
        // submenu holding B with id 7) and C (id 7); findItemById(7) returns B.
        MenuItemImpl result = null;
        for (MenuItemImpl item : items)
        {
            if (item.getItemId() == itemId)
            {
                result = item;
                break;
            }
            else if (item.hasSubMenu())
            {
                result = item.getSubMenu().findItemById(itemId);
                if (result != null)
                {
                    break;
                }
            }
        }
        return result;
    }

    public MenuItemImpl getItemAt(int index)
    {
        // Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
        return items.get(index);
    }

    @Override
    public void clear()
    {
        // Each submenu is cleared recursively and detached, and each tag dropped, before the list
        // empties, so items still held elsewhere no longer link to nested menus or data.
        for (MenuItemImpl item : items)
        {
            if (item.subMenu != null)
            {
                item.subMenu.clear();
                item.subMenu = null;
            }
            item.setTag(null);
        }

        items.clear();
    }

    @Override
    public void close()
    {
    }

    @Override
    public MenuItem findItem(int itemId)
    {
        return findItemById(itemId);
    }

    @Override
    public MenuItem getItem(int index)
    {
        return getItemAt(index);
    }

    public Object getTag()
    {
        return tag;
    }

    @Override
    public boolean hasVisibleItems()
    {
        // Only this level is checked; a visible item whose submenu items are all hidden still
        // counts.
        boolean result = false;
        Iterator<MenuItemImpl> iterator = items.iterator();
        while (iterator.hasNext())
        {
            MenuItem item = iterator.next();
            if (item.isVisible())
            {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event)
    {
        return false;
    }

    public ArrayList<MenuItemImpl> getItems()
    {
        // Returns the live list, so changes made by the caller change the menu.
        return items;
    }

    @Override
    public boolean performIdentifierAction(int itemId, int flags)
    {
        return false;
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags)
    {
        return false;
    }

    @Override
    public void removeGroup(int groupId)
    {
        // Only top-level items are removed, not items in submenus.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).getGroupId() == groupId)
            {
                items.remove(i);
                // Stepping i back after a removal makes the next pass look at the element that
                // shifted into slot i. Example: groups [1,1,2] with groupId 1 removes index 0, i
                // returns to 0, and the second 1 is removed as well.
                --i;
            }
        }
    }

    @Override
    public void removeItem(int id)
    {
        // Removes only the first item with that id, and only at this level.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).getItemId() == id)
            {
                items.remove(i);
                break;
            }
        }
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive)
    {
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled)
    {
        // Applies only to top-level items of this menu.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).getGroupId() == group)
            {
                items.get(i).setEnabled(enabled);
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).getGroupId() == group)
            {
                items.get(i).setVisible(visible);
            }
        }
    }

    @Override
    public void setQwertyMode(boolean isQwerty)
    {
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    @Override
    public int size()
    {
        return items.size();
    }
}
