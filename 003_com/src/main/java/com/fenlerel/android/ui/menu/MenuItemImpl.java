/*
 * Holds the state of one menu entry for MenuBuilder and SubMenuBuilder, which create it and set
 * its group, id, order and title. The title and the icon can each come from a resource id or from
 * a direct value. A resource is resolved through the context on first read and cached, and setters
 * that change the source reset that cache. iconChanged records icon updates until clearIconChanged
 * is called. Action views are stored but never expanded; action providers and show-as-action
 * settings are accepted and discarded.
 */
package com.fenlerel.android.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

public class MenuItemImpl
    implements MenuItem
{
    /**
     * Used only to resolve titleResId and iconResId lazily.
     */
    Context                           context;
    /**
     * Either the drawable set directly or the cache of the one loaded from iconResId.
     */
    Drawable                          icon;
    private int                       iconResId;
    /**
     * itemId, groupId and order default to 0 when no setter is called.
     */
    private int                       itemId;
    private int                       groupId;
    private int                       order;
    private CharSequence              title;
    private int                       titleResId;
    private CharSequence              titleCondensed;
    private boolean                   checkable;
    private boolean                   checked;
    private boolean                   enabled;
    private boolean                   visible;
    private MenuItem.OnMenuItemClickListener onMenuItemClickListener;
    /**
     * Set by MenuBuilder.addSubMenu and reset to null by MenuBuilder.clear; hasSubMenu tests it.
     */
    SubMenuBuilder                    subMenu;
    Intent                            intent;
    char                              alphabeticShortcut;
    Object                            tag;
    private View                      actionView;
    char                              numericShortcut;
    /**
     * Set by both setIcon forms and reset only by clearIconChanged, so a reader can tell whether
     * the icon changed since it last cleared the flag.
     */
    boolean                           iconChanged;
    private ContextMenu.ContextMenuInfo       menuInfo;

    /**
     * enabled and visible start true, so a new item is shown and enabled until set
     * otherwise.
     */
    MenuItemImpl(Context context)
    {
        this.context = context;
        this.enabled = true;
        this.visible = true;
    }

    public void clearIconChanged()
    {
        this.iconChanged = false;
    }

    @Override
    public boolean collapseActionView()
    {
        return false;
    }

    @Override
    public boolean expandActionView()
    {
        return false;
    }

    @Override
    public ActionProvider getActionProvider()
    {
        return null;
    }

    @Override
    public View getActionView()
    {
        return actionView;
    }

    @Override
    public char getAlphabeticShortcut()
    {
        return alphabeticShortcut;
    }

    @Override
    public int getGroupId()
    {
        return groupId;
    }

    @Override
    public Drawable getIcon()
    {
        // The drawable is loaded once and then returned from the cache until setIcon(int) clears
        // it. A resource id of 0 means none, so with neither source set the result is null.
        if (icon == null && iconResId != 0)
        {
            icon = context.getResources().getDrawable(iconResId);
        }
        return icon;
    }

    public int getIconId()
    {
        return iconResId;
    }

    @Override
    public Intent getIntent()
    {
        return intent;
    }

    @Override
    public int getItemId()
    {
        return itemId;
    }

    /**
     * Returns the listener stored by setOnMenuItemClickListener; nothing in this class invokes it
     * on a click.
     */
    public OnMenuItemClickListener getLsitener()
    {
        return onMenuItemClickListener;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo()
    {
        return menuInfo;
    }

    @Override
    public char getNumericShortcut()
    {
        return numericShortcut;
    }

    @Override
    public int getOrder()
    {
        return order;
    }

    @Override
    public SubMenuBuilder getSubMenu()
    {
        return subMenu;
    }

    public Object getTag()
    {
        return tag;
    }

    @Override
    public CharSequence getTitle()
    {
        // An explicit or already resolved title wins: the resource is read only while title is
        // null; setTitle(int) clears it so the next call reads the new resource.
        if (title == null && titleResId != 0)
        {
            title = context.getString(titleResId);
        }
        return title;
    }

    @Override
    public CharSequence getTitleCondensed()
    {
        return titleCondensed;
    }

    public int getTitleId()
    {
        return titleResId;
    }

    @Override
    public boolean hasSubMenu()
    {
        return subMenu != null;
    }

    @Override
    public boolean isActionViewExpanded()
    {
        return false;
    }

    @Override
    public boolean isCheckable()
    {
        return checkable;
    }

    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isIconChanged()
    {
        return iconChanged;
    }

    @Override
    public boolean isVisible()
    {
        return visible;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider)
    {
        return this;
    }

    @Override
    public MenuItem setActionView(int resId)
    {
        // The resource id is ignored; only setActionView(View) stores a view.
        return this;
    }

    @Override
    public MenuItem setActionView(View view)
    {
        actionView = view;
        return this;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar)
    {
        this.alphabeticShortcut = alphaChar;
        return this;
    }

    @Override
    public MenuItem setCheckable(boolean checkable)
    {
        this.checkable = checkable;
        return this;
    }

    @Override
    public MenuItem setChecked(boolean checked)
    {
        this.checked = checked;
        return this;
    }

    @Override
    public MenuItem setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    @Override
    public MenuItem setIcon(int iconRes)
    {
        // Dropping the cached drawable makes getIcon load the new resource on its next read.
        iconResId = iconRes;
        icon = null;
        iconChanged = true;
        return this;
    }

    @Override
    public MenuItem setIcon(Drawable icon)
    {
        this.icon = icon;
        // Zeroing the resource id stops getIcon from replacing a null drawable with the old
        // resource.
        iconResId = 0;
        iconChanged = true;
        return this;
    }

    @Override
    public MenuItem setIntent(Intent intent)
    {
        this.intent = intent;
        return this;
    }

    public void setItemId(int itemId)
    {
        this.itemId = itemId;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar)
    {
        this.numericShortcut = numericChar;
        return this;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener)
    {
        return this;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener)
    {
        this.onMenuItemClickListener = menuItemClickListener;
        return this;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar)
    {
        // Sets both shortcuts at once, overwriting any values set earlier through the single
        // setters.
        this.numericShortcut = numericChar;
        this.alphabeticShortcut = alphaChar;
        return this;
    }

    public void setShortcutLabel(String shortcutLabel)
    {
    }

    @Override
    public void setShowAsAction(int actionEnum)
    {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum)
    {
        return this;
    }

    public void setTag(Object itemData)
    {
        this.tag = itemData;
    }

    @Override
    public MenuItem setTitle(int titleRes)
    {
        this.titleResId = titleRes;
        this.title = null;
        return this;
    }

    @Override
    public MenuItem setTitle(CharSequence title)
    {
        // titleResId is kept, so it can come back. Example: setTitle(R), then setTitle("x"), makes
        // getTitle return "x"; a later setTitle(null) makes the next read load R again.
        this.title = title;
        return this;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title)
    {
        this.titleCondensed = title;
        return this;
    }

    @Override
    public MenuItem setVisible(boolean visible)
    {
        this.visible = visible;
        return this;
    }
    
    @Override
    public String toString()
    {
        // Throws NullPointerException when neither a title nor a title resource has been set,
        // because getTitle then returns null.
        return getTitle().toString();
    }
}
