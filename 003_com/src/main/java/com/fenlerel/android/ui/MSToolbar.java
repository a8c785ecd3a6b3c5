/*
 * Builds a horizontal, scrollable strip of toggle buttons from a menu resource and keeps those
 * buttons in step with the menu items. For items that have a submenu, it opens a positioned popup
 * list. buildMenu inflates the menu into a MenuBuilder and lets the listener alter it; it then
 * makes one ToggleButton, plus an optional separator image, per item and stores both in a
 * ButtonTag on that item. update then asks the listener to refresh the menu, and syncMenuState
 * copies visibility, enabled, icon and checked state onto the buttons. onFinishInflate and
 * setMenuListener build the menu only when both a non-zero menu resource and a listener are
 * present, while setMenuResource rebuilds whenever the id differs from the current one. A submenu
 * click records the pressed button in selectedButton and the dialog in popupDialog, onDismiss
 * clears both, and onSizeChanged posts run to move an open popup.
 */
package com.fenlerel.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.fenlerel.android.ui.menu.MenuBuilder;
import com.fenlerel.android.ui.menu.MenuItemImpl;
import com.fenlerel.android.ui.menu.SubMenuBuilder;
import com.fenlerel.office.AppResources;

import java.util.ArrayList;

/**
 * The toolbar serves as the click listener for its own buttons, the item-click listener for the
 * popup list, the dismiss listener for the popup dialog and the Runnable posted after a size
 * change.
 */
public class MSToolbar extends HorizontalScrollView implements DialogInterface.OnDismissListener, View.OnClickListener,
        AdapterView.OnItemClickListener, Runnable
{
    public MSToolbar(Context context)
    {
        super(context);
        init();
    }

    /**
     * Constructors that receive XML attributes read them after init. The context-only constructor
     * leaves every resource id at 0, so no menu exists until setMenuResource is called.
     */
    public MSToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
        readAttributes(context, attrs);
    }

    public MSToolbar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
        readAttributes(context, attrs);
    }

    /**
     * Uses the item icon as the button background. When buttonBackgroundResId is set, the icon is
     * layered on top of that shared drawable. A BitmapDrawable icon is given CENTER gravity so it
     * keeps its own size inside the larger layer.
     */
    private void setButtonBackground(ToggleButton button, Drawable background)
    {
        if (background instanceof StateListDrawable)
        {
            // If the icon is a state list whose current state is a TransitionDrawable, that
            // transition is started with zero duration. onDismiss starts the same kind of
            // transition over 750 ms.
            Drawable checkedDrawable = ((StateListDrawable) background).getCurrent();
            if (checkedDrawable instanceof TransitionDrawable)
                ((TransitionDrawable) checkedDrawable).startTransition(0);
        }

        if (buttonBackgroundResId != 0)
        {
            Drawable bgDrawable = getContext().getResources().getDrawable(buttonBackgroundResId);
            if (background instanceof BitmapDrawable)
                ((BitmapDrawable) background).setGravity(Gravity.CENTER);
            background = new LayerDrawable(new Drawable[] { bgDrawable, background });
        }

        button.setBackgroundDrawable(background);
    }

    /**
     * Opens the submenu of item as a popup anchored to button. The button stays checked while the
     * popup is open, and onDismiss unchecks it again.
     */
    private void showSubMenu(ToggleButton button, MenuItemImpl item)
    {
        button.setChecked(true);
        selectedButton = button;

        SubMenuBuilder subMenu = item.getSubMenu();

        int[] location = new int[2];
        button.getLocationOnScreen(location);
        // The popup opens toward the larger half of the screen. Example: on a 1080x1920 display
        // with an equal root view, a 150x100 button at (900, 1700) is in the right and bottom
        // halves. So x becomes 1080 - 900 - 150 = 30, measured from the right edge.
        int x = location[0];
        int y = location[1];
        // aliniere stanga sau dreapta
        boolean alignLeft = x < (displayMetrics.widthPixels >> 1);
        // aliniere sus sau jos
        boolean alignTop = y < (displayMetrics.heightPixels >> 1);

        // coordonata X este in relatie cu partea stanga
        if (!alignLeft)
        {
            // in cazul asta, conteaza partea dreapta
            x = getRootView().getWidth() - x - button.getWidth();
        }

        // coordonata Y este in relatie cu partea de jos
        if (alignTop)
        {
            // pornim de la punctul de referinta de sus
            y += button.getHeight();
        }
        else
        {
            // punem punctul de referinta jos (ca sa procedam si la partea asta ca in cazul cu x)
            int rootViewHeight = getRootView().getHeight();
            // For the same button, y becomes 1920 - 1700 = 220, the distance from the root view's
            // bottom to the button's top. PopupDialog uses it as an offset from the bottom edge. A
            // button in the top half instead gets y = its top + its height, its bottom edge
            // measured from the top.
            y = rootViewHeight - y;
        }

        // construim o lista doar cu item-urile vizibile
        ArrayList<MenuItemImpl> tempPopupItems = new ArrayList<MenuItemImpl>();
        // Hidden submenu items are left out, so positions in onItemClick index this filtered list,
        // not the submenu itself.
        for (MenuItemImpl mi : subMenu.getItems())
        {
            if (mi.isVisible())
                tempPopupItems.add(mi);
        }

        // Kept so onItemClick can map a clicked position back to its item. onDismiss resets it to
        // null.
        popupItems = tempPopupItems;

        // The two alignment flags choose both the dialog style and, in PopupDialog.onCreate, the
        // window gravity that x and y are measured from.
        PopupDialog menuDialog = new PopupDialog(getContext(), new MenuItemAdapter(getContext(), tempPopupItems), x, y,
                alignLeft, alignTop);
        menuDialog.setOnDismissListener(this);
        // show must come first because it runs PopupDialog.onCreate, which creates the list view
        // that setOnItemClickListener writes to. Before that, listView is still null.
        menuDialog.show();
        // punem listener-ul dupa ce pornim dialog-ul
        menuDialog.setOnItemClickListener(this);

        // Stored so run can reposition the popup and onItemClick can dismiss it.
        popupDialog = menuDialog;
    }

    /**
     * Reads the MSToolbar styleable by index. Positions 0 to 6 map in order to the menu, item
     * layout, separator, background, animation, dim flag and button background. Missing attributes
     * fall back to 0 or false, which the rest of the class treats as not set.
     */
    private void readAttributes(Context context, AttributeSet attrs)
    {
        TypedArray values = context.obtainStyledAttributes(attrs, AppResources.styleable.MSToolbar);
        menuResId = values.getResourceId(0, 0);
        itemLayoutResId = values.getResourceId(1, 0);
        separatorResId = values.getResourceId(2, 0);
        backgroundResId = values.getResourceId(3, 0);
        animationResId = values.getResourceId(4, 0);
        dimDisabled = values.getBoolean(5, false);
        buttonBackgroundResId = values.getResourceId(6, 0);
        values.recycle();
    }

    /**
     * Caches the default display's size in pixels. showSubMenu uses it to decide which screen half
     * a button lies in, and onSizeChanged refreshes it.
     */
    private void init()
    {
        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Each call inflates a fresh menu, creates new buttons and replaces all child views, so
     * buttons from an earlier build are discarded.
     */
    private void buildMenu()
    {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MenuInflater mInflater = new MenuInflater(context);
        MenuBuilder menu = new MenuBuilder(context);
        // onMenuCreated sees the menu before any button is made, so items the listener adds or
        // removes there are reflected in the buttons.
        mInflater.inflate(menuResId, menu);
        if (menuListener != null)
            menuListener.onMenuCreated(menu);

        LinearLayout holderView = new LinearLayout(context);
        holderView.setBaselineAligned(false);
        holderView.setOrientation(LinearLayout.HORIZONTAL);

        if (backgroundResId != 0)
            holderView.setBackgroundResource(backgroundResId);

        Drawable separator = null;
        if (separatorResId != 0)
            separator = context.getResources().getDrawable(separatorResId);

        int menuSize = menu.size();
        for (int i = 0; i < menuSize; i++)
        {
            MenuItemImpl mItem = menu.getItemAt(i);
            // itemLayoutResId must inflate to a ToggleButton or the cast fails. With attachToRoot
            // set to false, the button keeps the layout params from its layout but is added only
            // after its separator.
            ToggleButton tbBtn = (ToggleButton) inflater.inflate(itemLayoutResId, holderView, false);

            CharSequence btnTitle;
            // A title resource id takes precedence over the stored title text. The same text is
            // used for both toggle states, so checking a button never changes its label.
            if (mItem.getTitleId() != 0)
                btnTitle = context.getText(mItem.getTitleId());
            else
                btnTitle = mItem.getTitle();

            tbBtn.setTextOn(btnTitle);
            tbBtn.setTextOff(btnTitle);
            tbBtn.setText(btnTitle);
            tbBtn.setContentDescription(btnTitle);

            tbBtn.setChecked(false);
            // Items with the toolbar_inactive_item id get no click listener, so this class never
            // reacts to clicks on them.
            if (mItem.getItemId() == AppResources.id.toolbar_inactive_item)
            {
                VersionCompatibilityUtils.getInstance().setViewFlag(tbBtn, 2);
            }
            else
            {
                tbBtn.setOnClickListener(this);
            }
            setButtonBackground(tbBtn, mItem.getIcon());
            // onClick looks the item up again by this id.
            tbBtn.setId(mItem.getItemId());

            // The tag links each item to its button and separator, so syncMenuState can reach them
            // starting from the menu alone.
            ButtonTag tag = new ButtonTag();
            tag.button = tbBtn;
            // e separator daca avem o iconita si nu e primul item
            if (i > 0 && separator != null)
            {
                // A separator precedes every button but the first, so n items give at most n - 1
                // separators. All separator views share the one drawable loaded above.
                ImageView separatorView = new ImageView(context);
                separatorView.setImageDrawable(separator);
                VersionCompatibilityUtils.getInstance().setViewFlag(separatorView, 2);
                holderView.addView(separatorView);
                tag.separator = separatorView;
            }
            holderView.addView(tbBtn);
            mItem.setTag(tag);
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (this.menu != null)
        {
            this.menu.clear();
        }
        this.menu = menu;

        // update runs before the new strip is attached, so listener changes and state sync reach
        // the buttons before they appear. It does nothing while the toolbar is not VISIBLE or has
        // no listener.
        update();

        // HorizontalScrollView accepts only one direct child, so the old strip is removed before
        // the new one is added.
        removeAllViews();
        addView(holderView, layoutParams);

        if (animationResId != 0)
        {
            holderView.startAnimation(AnimationUtils.loadAnimation(context, animationResId));
        }
    }

    /**
     * Must run only after buildMenu has set this.menu. Each property is written to a button only
     * when it differs from the item, or for checked state whenever the item is checkable.
     */
    private void syncMenuState()
    {
        MenuBuilder menu = this.menu;
        int menuSize = menu.size();
        for (int i = 0; i < menuSize; i++)
        {
            MenuItemImpl mItem = menu.getItemAt(i);
            ButtonTag tag = (ButtonTag) mItem.getTag();
            // Items that buildMenu did not tag have no button and are skipped.
            if (tag != null)
            {
                ToggleButton button = tag.button;
                boolean buttonIsVisible = button.getVisibility() == View.VISIBLE;
                boolean itemIsVisible = mItem.isVisible();
                if (buttonIsVisible != itemIsVisible)
                    // sincronizare vizibilitate
                    button.setVisibility(mItem.isVisible() ? View.VISIBLE : View.GONE);

                // For a hidden item, the button's enabled, icon and checked state are left alone.
                // A pending icon change stays flagged until the item is visible again.
                if (mItem.isVisible())
                { // sincronizare stare
                    boolean enabledDiffers = button.isEnabled() != mItem.isEnabled();
                    if (enabledDiffers)
                        button.setEnabled(mItem.isEnabled());

                    // modificare icon
                    boolean iconChanged = mItem.isIconChanged();
                    if (iconChanged)
                    {
                        setButtonBackground(button, mItem.getIcon());
                        mItem.clearIconChanged();
                    }

                    // Dimming runs only when the enabled state or the icon changed in this pass (a
                    // button without an icon has no background to dim); 76 of 255 is about 30
                    // percent opacity.
                    if (dimDisabled && (enabledDiffers || iconChanged) && button.getBackground() != null)
                    {
                        // modificare transparenta (pentru items disabled)
                        if (mItem.isEnabled())
                        {
                            button.getBackground().setAlpha(255);
                        }
                        else
                        {
                            button.getBackground().setAlpha(76);
                        }
                    }

                    // sincronizare checked
                    if (mItem.isCheckable())
                        button.setChecked(mItem.isChecked());
                }
                // daca avem si separator, vizibilitatea este dependenta de item
                if (tag.separator != null)
                    tag.separator.setVisibility(mItem.isVisible() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Stored as the tag of each menu item. separator stays null for the first button or when no
     * separator drawable is configured.
     */
    static class ButtonTag
    {
        ToggleButton button;
        ImageView separator;

    }

    /**
     * onMenuCreated runs once per buildMenu on the new menu, onMenuUpdate runs before each state
     * sync in update, and onMenuItemSelected runs for clicks on plain buttons and on popup
     * entries.
     */
    public interface MenuListener
    {
        void onMenuCreated(MenuBuilder menu);

        void onMenuUpdate(MenuBuilder menu);

        void onMenuItemSelected(MenuItem item);
    }

    /**
     * Rebuilds the menu whenever a resource id is already known, so calling it again rebuilds
     * again. Nothing is built in the layout editor.
     */
    public void setMenuListener(MenuListener listener)
    {
        menuListener = listener;
        // in caz ca resursa xml este declarata inainte de listener
        if (menuResId != 0 && menuListener != null)
        {
            if (!this.isInEditMode())
                this.buildMenu();
        }
    }

    /**
     * Rebuilds only when the id changes. Unlike setMenuListener, it needs no listener and does not
     * check for edit mode.
     */
    public void setMenuResource(int resId)
    {
        if (menuResId != resId)
        {
            menuResId = resId;
            buildMenu();
        }
    }

    /**
     * A ToggleButton has already flipped its checked state when onClick runs. For a checkable
     * item, button.isChecked() is the new state, which is written to the item after the listener
     * has been told. A non-checkable item's button is reset first, so that item is stored as
     * unchecked.
     */
    @Override
    public void onClick(View v)
    {
        if (v instanceof ToggleButton)
        {
            ToggleButton button = (ToggleButton) v;
            int itemId = button.getId();
            MenuItemImpl item = menu.findItemById(itemId);
            if (item != null)
            {
                // Submenu buttons open the popup without notifying the listener. Selection is
                // reported later, from onItemClick.
                if (item.hasSubMenu())
                {
                    showSubMenu(button, item);
                }
                else
                {
                    if (!item.isCheckable())
                        button.setChecked(false);
                    if (menuListener != null)
                        menuListener.onMenuItemSelected(item);
                    item.setChecked(button.isChecked());
                }
            }
            else
            {
                // A button whose id matches no item is just unchecked.
                button.setChecked(false);
            }
        }
    }

    /**
     * Runs however the popup closes: after a list click, a touch outside it, or the back key.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        popupItems = null;
        // daca popup-ul s-a dezactivat si inca avem butonul in stare "apasat", il dezapasam
        if (selectedButton != null)
        {
            selectedButton.setChecked(false);
            Drawable background = selectedButton.getBackground();
            if (background instanceof StateListDrawable)
            {
                // Applies a 750 ms transition to the background's current state drawable when that
                // drawable is a TransitionDrawable.
                Drawable bkg = ((StateListDrawable) background).getCurrent();
                if (bkg instanceof TransitionDrawable)
                    ((TransitionDrawable) bkg).startTransition(750);
            }

            selectedButton = null;
        }
        popupDialog = null;
    }

    /**
     * Builds the menu at the end of inflation only when a listener is already present; otherwise
     * setMenuListener builds it later.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // in caz ca resursa xml este declarata inainte de listener
        if (menuResId != 0 && menuListener != null)
        {
            if (!this.isInEditMode())
                this.buildMenu();
        }
    }

    /**
     * A null popupItems means onDismiss has already run. The click listener is removed before
     * dismissing, so further taps on the closing list are not reported to the toolbar.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (popupItems != null)
        {
            MenuItem mi = (MenuItem) popupItems.get(position);
            if (menuListener != null)
                menuListener.onMenuItemSelected(mi);
            popupDialog.setOnItemClickListener(null);
            popupDialog.dismiss();
        }
    }

    /**
     * Refreshes the cached display size, then posts run instead of calling it, so the button's
     * screen location is read after the current layout pass.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // repozitionam popup-ul dupa redimensionare
        _handler.post(this);
    }

    /**
     * Created without a Looper argument, so it posts to the thread that constructs the view.
     */
    private Handler _handler = new Handler();

    /**
     * Recomputes the anchor the same way showSubMenu does but keeps the popup's original
     * alignment. After a resize, the popup never switches sides, even if the button moved into the
     * other screen half.
     */
    @Override
    public void run()
    {
        // resetarea pozitiei popup-ului
        if (popupDialog != null && selectedButton != null)
        {
            int[] location = new int[2];
            selectedButton.getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];
            boolean alignLeft = popupDialog.alignLeft;
            boolean alignTop = popupDialog.alignTop;

            // coordonata X este in relatie cu partea stanga
            if (!alignLeft)
            {
                // in cazul asta, conteaza partea dreapta
                x = getRootView().getWidth() - x - selectedButton.getWidth();
            }

            // coordonata Y este in relatie cu partea de jos
            if (alignTop)
            {
                // pornim de la punctul de referinta de sus
                y += selectedButton.getHeight();
            }
            else
            {
                // punem punctul de referinta jos (ca sa procedam si la partea asta ca in cazul cu x)
                int rootViewHeight = getRootView().getHeight();
                y = rootViewHeight - y;
            }

            popupDialog.updatePosition(x, y);
        }
    }

    /**
     * Refreshes the buttons from the menu. It does nothing while the toolbar is not VISIBLE or has
     * no listener, and it needs buildMenu to have run.
     */
    public void update()
    {
        if (getVisibility() == View.VISIBLE && menuListener != null)
        {
            menuListener.onMenuUpdate(menu);
            syncMenuState();
        }
    }

    MenuBuilder menu;

    MenuListener menuListener;
    int menuResId;
    int itemLayoutResId;
    int separatorResId;
    int backgroundResId;
    int animationResId;
    int buttonBackgroundResId;
    boolean dimDisabled = false; // dims disabled buttons (alpha=76)
    /**
     * Display size in pixels, filled by init and onSizeChanged.
     */
    DisplayMetrics displayMetrics;

    /**
     * Popup state set by showSubMenu and cleared by onDismiss. selectedButton is the toolbar
     * button that opened the current popup.
     */
    private ArrayList<MenuItemImpl> popupItems;
    ToggleButton selectedButton;
    private PopupDialog popupDialog;

    /**
     * The dialog's theme is one of four styles, picked from the alignTop and alignLeft flags.
     */
    static class PopupDialog extends Dialog
    {
        public PopupDialog(Context context, ListAdapter adapter, int posX, int posY, boolean alignLeft, boolean alignTop)
        {
            super(context, alignTop ? (alignLeft ? AppResources.style.MSToolbarPopup_TopLeft : AppResources.style.MSToolbarPopup_TopRight)
                                    : (alignLeft ? AppResources.style.MSToolbarPopup_BottomLeft : AppResources.style.MSToolbarPopup_BottomRight));
            this.adapter = adapter;
            this.posX = posX;
            this.posY = posY;
            this.alignLeft = alignLeft;
            this.alignTop = alignTop;
        }

        ListView listView;
        ListAdapter adapter;
        int posX;
        int posY;
        boolean alignLeft;
        boolean alignTop;

        /**
         * requestFeature must be called before any content is set, so the window is configured
         * first. Gravity makes posX and posY offsets from the chosen corner: BOTTOM|RIGHT with x =
         * 30 and y = 220 puts the popup's bottom-right corner 30 px from the right and 220 px from
         * the bottom.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            Window window = getWindow();
            window.requestFeature(Window.FEATURE_NO_TITLE);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.NO_GRAVITY;
            if (alignTop)
                layoutParams.gravity |= Gravity.TOP;
            else
                layoutParams.gravity |= Gravity.BOTTOM;

            if (alignLeft)
                layoutParams.gravity |= Gravity.LEFT;
            else
                layoutParams.gravity |= Gravity.RIGHT;

            layoutParams.x = posX;
            layoutParams.y = posY;
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            layoutParams.height = LayoutParams.WRAP_CONTENT;
            layoutParams.horizontalWeight = 0.0f;
            layoutParams.verticalWeight = 0.0f;
            window.setAttributes(layoutParams);

            // Back and touches outside cancel the dialog, which then reaches MSToolbar.onDismiss.
            setCancelable(true);
            setCanceledOnTouchOutside(true);

            PopupListView listView = new PopupListView(getContext());

            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            this.listView = listView;
            setContentView(listView, new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Any ACTION_DOWN that no view inside the dialog consumed cancels it.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                cancel();
                return true;
            }
            return false;
        }

        /**
         * Usable only after the dialog has been shown, since listView is created in onCreate.
         */
        public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
        {
            listView.setOnItemClickListener(listener);
        }

        /**
         * Moves an open dialog by rewriting its window offsets. Gravity stays as onCreate set it.
         */
        public void updatePosition(int x, int y)
        {
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();

            posX = x;
            posY = y;

            layoutParams.x = posX;
            layoutParams.y = posY;

            window.setAttributes(layoutParams);
        }
    }

    /**
     * Measures every adapter item so the popup is as wide as its widest entry and as tall as all
     * entries together.
     */
    static class PopupListView extends ListView
    {
        public PopupListView(Context context)
        {
            super(context);
        }

        /**
         * Items without layout params get MATCH_PARENT width. A positive fixed height is measured
         * exactly; any other height is unconstrained, so the item reports its natural height.
         */
        private void measureChild(ListAdapter adapter, View child, int position, int widthMeasureSpec)
        {
            LayoutParams p = (LayoutParams) child.getLayoutParams();
            if (p == null)
            {
                p = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0);
                child.setLayoutParams(p);
            }

            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec,
                                                               getPaddingLeft() + getPaddingRight(), p.width);
            int lpHeight = p.height;
            int childHeightSpec;
            if (lpHeight > 0)
                childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
            else
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            ListAdapter adapter = getAdapter();

            int width = 0;
            int height = 0;
            // With no adapter, the size is just the padding.
            if (adapter == null)
            {
                height = getPaddingTop() + getPaddingBottom();
                width = getPaddingLeft() + getPaddingRight();
            }
            else
            {
                // When both dimensions are EXACTLY, items are not measured, because the parent's
                // sizes replace the result below.
                if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY)
                {
                    height = getPaddingTop() + getPaddingBottom();

                    final int spacing = getDividerHeight();
                    int maxWidth = 0;

                    View itemView = null;
                    final int len = adapter.getCount() - 1;
                    // Each item is measured once, reusing the previous view. Height adds one
                    // divider between neighbours: three 40 px items with 2 px dividers and no
                    // padding give 40 + 2 + 40 + 2 + 40 = 124.
                    for (int i = 0; i <= len; i++)
                    {
                        itemView = adapter.getView(i, itemView, this);
                        measureChild(adapter, itemView, i, widthMeasureSpec);
                        if (i > 0)
                            height += spacing;
                        height += itemView.getMeasuredHeight();

                        int itemWidth = itemView.getMeasuredWidth();
                        maxWidth = Math.max(maxWidth, itemWidth);
                    }
                    width = getPaddingLeft() + getPaddingRight() + maxWidth;
                }
            }

            // The parent's constraint then applies: EXACTLY replaces the computed size, AT_MOST
            // caps it, and UNSPECIFIED keeps it.
            if (widthMode == MeasureSpec.EXACTLY)
                width = widthSize;
            else if (widthMode == MeasureSpec.AT_MOST && width > widthSize)
                width = widthSize;

            if (heightMode == MeasureSpec.EXACTLY)
                height = heightSize;
            else if (heightMode == MeasureSpec.AT_MOST && height > heightSize)
                height = heightSize;

            // ListView lays itself out with the final size passed as EXACTLY, and
            // setMeasuredDimension records the same values.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            setMeasuredDimension(width, height);
        }
    }

    /**
     * Each popup_menu_item row gets the item's toString text in popup_item_text, as ArrayAdapter
     * does, plus its icon and enabled state.
     */
    static class MenuItemAdapter extends ArrayAdapter<MenuItemImpl>
    {

        public MenuItemAdapter(Context context, ArrayList<MenuItemImpl> menuItems)
        {
            super(context, AppResources.layout.popup_menu_item, AppResources.id.popup_item_text, menuItems);
        }

        /**
         * ListView does not perform clicks on disabled positions, so onItemClick never receives a
         * disabled item.
         */
        @Override
        public boolean isEnabled(int position)
        {
            return getItem(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            MenuItemImpl mi = getItem(position);
            ImageView iconView = (ImageView) view.findViewById(AppResources.id.popup_item_icon);
            if (iconView != null)
            {
                Drawable d = mi.getIcon();
                if (d != null)
                {
                    // 76 of 255 matches the toolbar's dimming of disabled buttons.
                    if (mi.isEnabled())
                        d.setAlpha(255);
                    else
                        d.setAlpha(76);

                    iconView.setImageDrawable(d);
                }
            }

            View viewText = view.findViewById(AppResources.id.popup_item_text);
            if (viewText != null)
                viewText.setEnabled(mi.isEnabled());
            return view;
        }

        /**
         * Returning false makes the list consult isEnabled for each position.
         */
        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }
    }

}
