/*
 * Drives an auto-filter drop-down for one spreadsheet column. show(col) fills a main list with
 * five fixed commands, the column's distinct cell texts and two blank/non-blank entries, then
 * animates the panel in. A tap on the main list applies a filter or a sort right away, or animates
 * over to a multiple-choice check list or to a list of custom operators. The OK button and the
 * dialog callbacks build criteria objects and pass them to the viewer's applyFilter. Views are
 * looked up by id through a weak reference to the viewer. init must run first, because
 * populateFilter refuses to work while mainAdapter is null. Later calls to the apply methods and
 * dialogs read _column, lastRow and checkValues, which show and populateFilter set.
 */
package com.fenlerel.office.excel.ui;

import android.graphics.Rect;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.ui.FileOpenFragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.AutoFilterRecord;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.j;

/**
 * Auto filter drop-down list implementation
 *
 */
public class FilterDropdownPopup implements View.OnClickListener, Animation.AnimationListener,
                                            AdapterView.OnItemClickListener, CustomFilterDialog.CustomFilterListener, TopNDialog.TopNListener
{
    /**
     * Holds the viewer only weakly, so getViewer can yield null once the viewer is gone. show and
     * close check for that and return early.
     */
    public FilterDropdownPopup(ExcelViewer _excel)
    {
        _excelRef = new WeakReference<ExcelViewer>(_excel);
    }

    protected ExcelViewer getViewer()
    {
        return _excelRef.get();
    }

    /**
     * Must run after the viewer's layout with the filter views exists, since every list and button
     * is found by id. It builds the adapters, registers this object as item, click and animation
     * listener, and creates every animation that is reused later.
     */
    public void init()
    {
        ExcelViewer _excel = getViewer();
        FileOpenFragmentActivity fileOpener = _excel.fileOpenActivity;

        // main list
        mainAdapter = new ArrayAdapter<String>(fileOpener, AppResources.LayoutIds.excel_filter_main_list_item, AppResources.IdRes.ef_main_item);

        // The order of these five entries fixes positions 0 to 4, which the switch in
        // handleMainItem acts on. populateFilter clears the adapter and re-adds them in the same
        // order.
        mainAdapter.add(_excel.getString(AppResources.StringIds.ef_clear_filter));
        mainAdapter.add(_excel.getString(AppResources.StringIds.ef_stol));
        mainAdapter.add(_excel.getString(AppResources.StringIds.ef_ltos));
        mainAdapter.add(_excel.getString(AppResources.StringIds.ef_custom));
        mainAdapter.add(_excel.getString(AppResources.StringIds.ef_multiplechoice));

        ListView view = getMainList();
        view.setAdapter(mainAdapter);
        view.setOnItemClickListener(this);

        // check list
        view = getCheckList();

        // Position 0 of this adapter is the "select all" entry that populateFilter adds.
        // handleCheckItem and applyCheckFilter both treat real values as starting at index 1.
        checkAdapter = new ArrayAdapter<String>(fileOpener, AppResources.LayoutIds.excel_filter_checkedlistitem, AppResources.IdRes.ef_text_item);
        view.setAdapter(checkAdapter);
        view.setOnItemClickListener(this);
        // Multiple choice mode lets the list keep a separate checked state per row, which
        // applyCheckFilter reads back through isItemChecked.
        view.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        // custom filters list
        view = getCustomFiltersList();
        
        // These ten entries must stay in step with the position cases in handleCustomItem, because
        // a click is dispatched by index only.
        ArrayAdapter<String> customAdapter = new ArrayAdapter<String>(fileOpener, AppResources.LayoutIds.excel_filter_main_list_item, AppResources.IdRes.ef_main_item);
        customAdapter.add(_excel.getString(AppResources.StringIds.ef_equals));
        customAdapter.add(_excel.getString(AppResources.StringIds.ef_notequals));
        customAdapter.add(_excel.getString(AppResources.StringIds.ef_greater));
        customAdapter.add(_excel.getString(AppResources.StringIds.ef_greaterorequal));
        customAdapter.add(_excel.getString(AppResources.StringIds.ef_less));
        customAdapter.add(_excel.getString(AppResources.StringIds.ef_lessorequal));
        customAdapter.add(_excel.getString(AppResources.StringIds.ef_between));
        customAdapter.add(_excel.getString(AppResources.StringIds.ef_topn));
        customAdapter.add(_excel.getString(AppResources.StringIds.ef_aboveaverage));
        customAdapter.add(_excel.getString(AppResources.StringIds.ef_belowaverage));

        view.setAdapter(customAdapter);
        view.setOnItemClickListener(this);

        // animations
        showAnimation = new AnimationSet(true);
        // Scales only vertically, from 0 to 1, with the default pivot at the top-left, so the
        // panel unfolds downward from its top edge.
        Animation animation = new ScaleAnimation(1, 1, 0, 1);
        animation.setDuration(animDurationLong);
        showAnimation.addAnimation(animation);

        animation = new AlphaAnimation(0.1f, 0.9f);
        animation.setDuration(animDurationLong);
        showAnimation.addAnimation(animation);

        // When this set ends, onAnimationEnd calls adjustPosition, which may grow and move the
        // panel.
        showAnimation.setAnimationListener(this);

        hideAnimation = new AnimationSet(true);
        animation = new ScaleAnimation(1, 1, 1, 0);
        animation.setDuration(animDurationLong);
        hideAnimation.addAnimation(animation);

        // The fade runs 20 ms longer than the scale, so the set ends with the fade. onAnimationEnd
        // then sets the layout GONE.
        animation = new AlphaAnimation(1f, 0.3f);
        animation.setDuration(animDurationLong + 20);
        hideAnimation.addAnimation(animation);

        hideAnimation.setAnimationListener(this);

        showButtonsAnimation = new AnimationSet(true);
        animation = new ScaleAnimation(1, 1, 0, 1);
        animation.setDuration(animDurationShort);
        showButtonsAnimation.addAnimation(animation);

        animation = new AlphaAnimation(0.1f, 0.9f);
        animation.setDuration(animDurationShort);
        showButtonsAnimation.addAnimation(animation);

        // showCheckList plays this on the check list. When it ends, the button row becomes visible
        // and slides in with buttonsTranslateAnimation.
        showButtonsAnimation.setAnimationListener(this);
        
        hideCheckListAnimation = new AnimationSet(true);
        animation = new ScaleAnimation(1, 1, 1, 0);
        animation.setDuration(animDurationShort);
        hideCheckListAnimation.addAnimation(animation);

        animation = new AlphaAnimation(0.9f, 0.1f);
        animation.setDuration(animDurationShort);
        hideCheckListAnimation.addAnimation(animation);

        // Played on the main list by animateToCheckList. Its end in onAnimationEnd calls
        // showCheckList.
        hideCheckListAnimation.setAnimationListener(this);

        hideCustomListAnimation = new AnimationSet(true);
        animation = new ScaleAnimation(1, 1, 1, 0);
        animation.setDuration(animDurationShort);
        hideCustomListAnimation.addAnimation(animation);

        animation = new AlphaAnimation(0.9f, 0.1f);
        animation.setDuration(animDurationShort);
        hideCustomListAnimation.addAnimation(animation);

        // Played on the main list by animateToCustomList. Its end in onAnimationEnd calls
        // showCustomList.
        hideCustomListAnimation.setAnimationListener(this);
        
        // Starts 100 px to the right of the final place and slides left to it. onAnimationEnd does
        // nothing when this animation or listTranslateAnimation finishes.
        buttonsTranslateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 100, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        buttonsTranslateAnimation.setAnimationListener(this);
        buttonsTranslateAnimation.setDuration(animDurationLong);

        listTranslateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 100, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        listTranslateAnimation.setAnimationListener(this);
        listTranslateAnimation.setDuration(animDurationLong);

        // ok/cancel buttons
        Button btn = getOkButton();
        // OK and Cancel both go to onClick, which tells them apart by comparing the view with a
        // fresh lookup.
        btn.setOnClickListener(this);

        btn = getCancelButton();
        btn.setOnClickListener(this);
    }

    /**
     * Each getter looks the view up again on every call instead of caching it. The identity checks
     * in onItemClick, onClick and isFilterView depend on findViewById returning the same instance
     * each time.
     */
    public ListView getMainList()
    {
        return (ListView)_excelRef.get().findViewById(AppResources.IdRes.excel_filter_main_list);
    }
    
    public ListView getCheckList()
    {
        return (ListView)_excelRef.get().findViewById(AppResources.IdRes.excel_filter_check_list);
    }
    
    public ListView getCustomFiltersList()
    {
        return (ListView)_excelRef.get().findViewById(AppResources.IdRes.excel_customfilters);
    }

    public LinearLayout getButtonsLayout()
    {
        return (LinearLayout)_excelRef.get().findViewById(AppResources.IdRes.excel_filter_buttons);
    }

    public LinearLayout getFilterLayout()
    {
        return (LinearLayout)_excelRef.get().findViewById(AppResources.IdRes.excel_filter_view);
    }

    public Button getOkButton()
    {
        return (Button)_excelRef.get().findViewById(AppResources.IdRes.excel_filter_ok);
    }

    public Button getCancelButton()
    {
	return (Button)_excelRef.get().findViewById(AppResources.IdRes.excel_filter_cancel);
    }

    //----------------------------------------------------------------------
    // AdapterView.OnItemClickListener implementation

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Dispatches by comparing the parent with each list. ArrayAdapter reports an item's
        // position as its id, so the id is used as the index. Exceptions are dropped here; the
        // handlers pass their own to handleError.
        try
        {
            if (parent == getMainList())
                handleMainItem((int)id);
            else if (parent == getCheckList())
                handleCheckItem((int)id);
            else if (parent == getCustomFiltersList())
                handleCustomItem((int)id);
        }
        catch(Throwable e)
        {
        }
    }

    /**
     * Handle 1st level filter item.
     */
    private void handleMainItem(int pos)
    {
        // Positions 0 to 4 are fixed commands. The column values follow them, and the two blanks
        // entries are always last. Example: 3 distinct values give a count of 10, so positions 5
        // to 7 filter by value, 8 matches blanks and 9 matches non-blanks.
        int i = 0;

        try
        {
            switch (pos)
            {
                default:
                    i = mainAdapter.getCount();
                    // i holds the count here. The next test pre-decrements it, so the non-blanks
                    // branch compares pos with count - 1.
                    if (pos == i - 2) // blanks
                    {
                        close();
                        applyEmptyFilter(true);
                    }
                    else if (pos == --i) // non blanks
                    {
                        close();
                        applyEmptyFilter(false);
                    }
                    else
                    {
                        // value selected
                        close();
                        // The displayed text itself becomes the value to match, exactly as
                        // formatCellValue produced it in populateFilter.
                        String val = (String)getMainList().getItemAtPosition(pos);
                        applyValueFilter(val);
                    }
                break;

                case 0: // clear filter
                    // close only hands focus back to the table. The filter work runs after it,
                    // inside the same try, so a failure reaches handleError.
                    close();
                    clearFilter();
                break;

                case 1: // small to large
                    close();
                    applyRangeFilter(true);
                break;

                case 2: // large to small
                    close();
                    applyRangeFilter(false);
                break;

                case 3: // custom
                    // The custom and multiple-choice entries do not call close. They swap lists
                    // inside the open panel, and the next list is shown when the hide animation
                    // ends.
                    animateToCustomList();
                break;

                case 4: // multiple
                    animateToCheckList();
                break;
            }
        }
        catch (Throwable e)
        {
            // Any failure while sorting or filtering is reported through the viewer instead of
            // being lost.
            getViewer().handleError(e);
        }
    }

    /**
     * Handle 2nd level filter item.
     */
    private void handleCheckItem(int pos)
    {
        // Only "select all" needs handling. Multiple choice mode has already toggled the tapped
        // row, and every other row copies its new state. Example: unchecking row 0 in a 4-row list
        // clears rows 1 to 3. Taps on other rows change nothing here; they are read when OK is
        // pressed.
        try
        {
            if (pos == 0) // select all
            {
                int i = 1;
                ListView list = getCheckList();
                int cnt = list.getCount();

                if (!list.isItemChecked(0))
                {
                    for (; i < cnt; i++)
                        list.setItemChecked(i, false);
                }
                else
                {
                    for (; i < cnt; i++)
                        list.setItemChecked(i, true);
                }
            }
        }
        catch (Throwable e)
        {
        }
    }

    private void handleCustomItem(int pos)
    {
        // Entries 0 to 6 close and open TopNDialog with fixed integer arguments that this class
        // never reads itself. Entry 7 opens CustomFilterDialog. Entries 8 and 9 apply a filter at
        // once. Any other position just closes.
        try
        {
            switch (pos)
            {
                case 0: // equals
                    close();
                    openTopNDialog(2, 0, true);
                break;
                
                case 1: // not equals
                    close();
                    openTopNDialog(5, 0, true);
                break;

                case 2: // greater
                    close();
                    openTopNDialog(4, 0, true);
                break;

                case 3: // greater or equal
                    close();
                    openTopNDialog(6, 0, true);
                break;

                case 4: // less
                    close();
                    openTopNDialog(1, 0, true);
                break;

                case 5: // less or equal
                    close();
                    openTopNDialog(3, 0, true);
                break;
                
                case 6: // between
                    close();
                    openTopNDialog(6, 3, true);
                break;

                case 7: // top n
                    close();
                    showCustomDialog();
                break;
                
                case 8: // above average
                    close();
                    applyFirstOperatorFilter();
                break;

                case 9: // below average
                    close();
                    applySecondOperatorFilter();
                break;

                default:
                    close();
                break;
            }
        }
        catch (Throwable e)
        {
            getViewer().handleError(e);
        }
    }

    private void animateToCheckList()
    {
        // The list switch normally happens in onAnimationEnd after the main list has finished
        // hiding. The null branch only applies if init never created the animation.
        if (hideCheckListAnimation != null)
            getMainList().startAnimation(hideCheckListAnimation);
        else
            showCheckList();
    }

    private void animateToCustomList()
    {
        if (hideCustomListAnimation != null)
            getMainList().startAnimation(hideCustomListAnimation);
        else
            showCustomList();
    }

    /**
     * Gives the custom list the main list's current drawn height and full width (-1 is
     * MATCH_PARENT), so the panel keeps its size. The main list must be measured before it is set
     * GONE below.
     */
    private void showCustomList()
    {
        LinearLayout layout = getFilterLayout();
        ListView view = getMainList();
        ListView view2 = getCustomFiltersList();

        // drawingRect is a shared scratch rectangle, so its value counts only until the next
        // measuring call.
        view.getDrawingRect(drawingRect);

        ViewGroup.LayoutParams lp = view2.getLayoutParams();
        if (lp != null)
        {
            lp.height = drawingRect.height();
            lp.width = -1;
        }

        view2.setVisibility(View.VISIBLE);
        view2.requestLayout();
        view2.requestFocus();
        view.setVisibility(View.GONE);
        layout.requestLayout();

        // Slides the custom list in from the right. The button row stays invisible, since this
        // path does not use OK/Cancel.
        if (showButtonsAnimation != null)
            view2.startAnimation(listTranslateAnimation);
    }

    /**
     * Sizes the check list like showCustomList and shrinks it if too little room remains for the
     * button row. It then pre-checks rows from the column's current filter and reveals the
     * buttons.
     */
    private void showCheckList()
    {
        LinearLayout layout = getFilterLayout();
        ListView view = getMainList();
        ListView view2 = getCheckList();

        view.getDrawingRect(drawingRect);

        ViewGroup.LayoutParams lp = view2.getLayoutParams();
        if (lp != null)
        {
            lp.height = drawingRect.height();
            lp.width = -1;
        }

        TableView table = getViewer().getTableView();

        int buttonPx = table.getUnitConverter().dpToPx(34);

        layout.getDrawingRect(drawingRect);
        // Example with 34 dp at 68 px: a layout 600 px tall and a list 580 px tall leave h = 20
        // px. That is below 68, so the list height becomes 600 - 2 - 68 = 530.
        int h = drawingRect.height() - lp.height;
        if (h < buttonPx)
        {
            lp.height = drawingRect.height() - 2 - buttonPx;
        }

        view2.setVisibility(View.VISIBLE);
        view2.requestLayout();
        view2.requestFocus();

        int cnt = view2.getCount();
        boolean check = true;

        // A previous choice is reflected only when KU(_column) returns exactly two entries, the
        // second has bzM() == 2, and that second entry, cast to aa.b, has getType() 0 and bQR() 0.
        // Anything else leaves vect null and everything checked.
        aa filter = table.getFilterManager();
        ArrayList<String> vect = null;
        if (filter != null)
        {
            ArrayList<aa.d> filters = filter.KU(_column);
            if (filters != null && filters.size() == 2)
            {
                aa.d col = filters.get(1);
                if (col != null && col.bzM() == 2)
                {
                    aa.b mult = (aa.b)col;
                    if (mult.getType() == 0 && mult.bQR() == 0)
                    {
                        int crCount = mult.bQH();
                        if (crCount > 0)
                        {
                            ArrayList<String> values = new ArrayList<String>(crCount);
                            boolean onlyValues = true;

                            int i = 0;
                            for (; i < crCount; i++)
                            {
                                // Every non-null criterion must have type 6 and bfq() 2. The first
                                // one that does not clears the collected values and gives up, so
                                // any mixed filter falls back to checking all rows.
                                aa.c cr = mult.Lb(i);
                                if (cr != null)
                                {
                                    if (cr.getType() == 6 && cr.bfq() == 2)
                                    {
                                        String val = cr.bQU();
                                        if (val != null)
                                            values.add(val);
                                    }
                                    else
                                    {
                                        // criteria other than plain value matches: fall back to checking all
                                        values.clear();
                                        System.gc();
                                        onlyValues = false;
                                        break;
                                    }
                                }
                            }

                            // If every criterion was null, values stays empty but is still used.
                            // All value rows then start unchecked.
                            if (onlyValues)
                                vect = values;
                        }
                    }
                }
            }
        }

        // With no previous value filter, every row starts checked, "select all" included.
        if (vect == null)
        {
            // check all
            for (int i = 0; i < cnt; i++)
                view2.setItemChecked(i, true);
        }
        else
        {
            // With a previous value filter, "select all" starts unchecked and each row is checked
            // only if its text exactly matches a saved value. Example: saved [A, C] and rows
            // [select all, A, B, C] give false, true, false, true.
            check = false;
            view2.setItemChecked(0, check);
            for (int i = 1; i < cnt; i++)
            {
                String val = (String)view2.getItemAtPosition(i);
                if (!containsValue(val, vect))
                    check = false;
                else
                    check = true;

                view2.setItemChecked(i, check);
            }
        }

        view.setVisibility(View.GONE);
        layout.requestLayout();

        // The buttons become visible when showButtonsAnimation ends, in onAnimationEnd.
        if (showButtonsAnimation != null)
            view2.startAnimation(showButtonsAnimation);
        else
            getButtonsLayout().setVisibility(View.VISIBLE);
    }

    //----------------------------------------------------------------------
    // Positioning

    public void setAnchorY(int y)
    {
        // The anchor is read only by adjustPosition, when moving the panel up would push it above
        // the top edge.
        anchorY = y;
    }

    public void setAnchorX(int x)
    {
        anchorX = x;
    }

    /**
     * Acts only when the layout's params are FrameLayout params; otherwise _x and _y are reset to
     * 0 and the layout is not moved. It clamps to non-negative and shifts left so at least 200 dp
     * of table width lies to the right. Example at 2 px per dp: table 1000 px, x = 800, so the
     * limit of 200 is below 400 and _x becomes 600.
     */
    public void positionAt(int x, int y)
    {
        LinearLayout layout = getFilterLayout();
        ViewGroup.LayoutParams lp = layout.getLayoutParams();

        if (x < 0)
            x = 0;

        if (y < 0)
            y = 0;

        // Resetting first means a non-frame parent leaves the stored position at 0,0, which
        // onAnimationEnd may later pass back in.
        _x = _y = 0;
        if (lp instanceof FrameLayout.LayoutParams)
        {
            _x = x;
            _y = y;

            try
            {
                TableView table = getViewer().getTableView();
                table.getDrawingRect(drawingRect);

                int w = drawingRect.width();
                int limit = w - _x;

                int minw = table.getUnitConverter().dpToPx(200);
                if (limit  < minw)
                {
                    _x = w - minw;
                    if (_x < 0)
                        _x = 0;
                }
            }
            catch(Throwable e)
            {}

            // The plain params are replaced once with the result of AnchoredLayoutParams.create.
            // Later calls only update the margins and request a new layout.
            if (!(lp instanceof AnchoredLayoutParams))
            {
                AnchoredLayoutParams aLp = AnchoredLayoutParams.create((FrameLayout.LayoutParams)lp);
                aLp.setMargins(_x, _y, 0, 0);
                layout.setLayoutParams(aLp);
            }
            else
            {
                AnchoredLayoutParams aLp = (AnchoredLayoutParams)lp;
                aLp.setMargins(_x, _y, 0, 0);
                layout.requestLayout();
            }
        }
    }

    /**
     * Show auto filter drop-down list.
     */
    public void show(int col)
    {
        // Does nothing unless the viewer, its table and the filter manager all exist. _column is
        // set before populateFilter runs, so even a rejected column updates it.
        ExcelViewer excel = getViewer();
        if (excel == null)
            return;
        TableView table = excel.getTableView();
        if (table == null)
            return;
        aa range = table.getFilterManager();
        if (range == null)
            return;

        _column = col;

        if (populateFilter(col, table, range))
        {
            LinearLayout layout = getFilterLayout();
            // Only the first show resets the panel: main list visible, other lists gone, buttons
            // INVISIBLE so they keep their space. When already visible, only the list contents are
            // refreshed.
            if (layout.getVisibility() != View.VISIBLE)
            {
                ViewGroup.LayoutParams lp = layout.getLayoutParams();
                if (lp != null)
                {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                getButtonsLayout().setVisibility(View.INVISIBLE);
                getMainList().setVisibility(View.VISIBLE);
                getCheckList().setVisibility(View.GONE);
                getCustomFiltersList().setVisibility(View.GONE);
                layout.requestLayout();
                layout.setVisibility(View.VISIBLE);
                getMainList().requestFocus();

                // The end of showAnimation triggers adjustPosition, which is where the panel may
                // be resized and moved.
                if (showAnimation != null)
                    layout.startAnimation(showAnimation);

                layout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }
    }

    public void hide()
    {
       LinearLayout layout = getFilterLayout();
       if (layout.getVisibility() == View.VISIBLE)
       {
           // With an animation, the layout goes GONE only when hideAnimation ends, so isShown
           // stays true until then.
           if (hideAnimation == null)
               layout.setVisibility(View.GONE);
           else
               layout.startAnimation(hideAnimation);
       }
    }

    public boolean isShown()
    {
        return getFilterLayout().getVisibility() == View.VISIBLE;
    }

    /**
     * Performs the same lookup as getOkButton. It is used by isFilterView.
     */
    public Button findOkButton()
    {
        return (Button)_excelRef.get().findViewById(AppResources.IdRes.excel_filter_ok);
    }

    public Button findCancelButton()
    {
        return (Button)_excelRef.get().findViewById(AppResources.IdRes.excel_filter_cancel);
    }

    /**
     * Returns true only if the view is one of these six exact instances. Rows inside the lists or
     * other children return false.
     */
    public boolean isFilterView(View view)
    {
        if(view != null)
        {
            if(view == getFilterLayout())
                return true;

            if(view == getMainList())
                return true;
            
            if(view == getCustomFiltersList())
                return true;

            if(view == getCheckList())
                return true;

            if(view == findOkButton())
                return true;

            if(view == findCancelButton())
                return true;
        }

        return false;
    }

    //----------------------------------------------------------------------

    private int compareValues(String v1, String v2)
    {
        // Sorts integer strings numerically and before any other text, and compares other text
        // with String.compareTo. Examples: "9" vs "10" gives -1, "10" vs "abc" gives -1 because c
        // keeps its initial -1, and "abc" vs "10" gives 1. Decimals such as "1.5" fail parseInt
        // and are compared as text.
        int c = -1;
        int i = 0;
        int k = 0;
        boolean n1 = false;
        boolean n2 = false;

        try
        {
            i = Integer.parseInt(v1);
            n1 = true;
        }
        catch (Throwable e)
        {}

        try
        {
            k = Integer.parseInt(v2);
            n2 = true;
        }
        catch (Throwable e)
        {}

        if (n1)
        {
            if (n2)
            {
                if (i < k)
                    c = -1;
                else if (i > k)
                    c = 1;
                else
                    c = 0;
            }
        }
        else
        {
            if (n2)
                c = 1;
            else
                c = v1.compareTo(v2);
        }

        return c;
    }

    /**
     * Inserts sz into a list that compareValues already keeps sorted, using a binary search, and
     * skips values that compare equal. Example: [1,3,5] plus 4 gives mid 2 (4<5, hi=1), then mid 1
     * (4>3, lo=1), then lo=hi=1 and 4>3, so 4 goes in at index 2, giving [1,3,4,5].
     */
    private void insertSorted(String sz, ArrayList<String> vect)
    {
        if (vect == null || sz == null)
            return;

        int hi = vect.size() - 1;
        int lo = 0;

        // Empty and single-element lists are handled directly. A value equal to the single entry
        // is not added.
        if (hi < 0)
        {
            vect.add(sz);
            return;
        }
        else if (hi == 0)
        {
            lo = compareValues(sz, vect.get(hi));
            if (lo > 0)
                vect.add(sz);
            else if (lo < 0)
                vect.add(0, sz);
            return;
        }

        int mid, cmp;
        String val, cur;

        do
        {
            // The +1 biases mid upward, so mid is always above lo and at most hi. Setting lo = mid
            // therefore always shrinks the range, and the loop ends.
            mid = (lo + hi)/2 + 1;
            val = vect.get(mid);
            cmp = compareValues(sz, val);

            if (cmp < 0)
                hi = mid - 1;
            else if (cmp > 0)
                lo = mid;
            else
                return; // duplicate
        }
        while (lo < hi);

        cur = vect.get(lo);
        cmp = compareValues(sz, cur);
        if (cmp > 0)
        {
            if (lo < vect.size() - 1)
                vect.add(lo + 1, sz);
            else
                vect.add(sz);
        }
        else if (cmp < 0)
            vect.add(lo, sz);
    }

    /**
     * Rebuilds both adapters for col and returns true on success. It returns false for a column
     * below bQI() or above bLe(), before init, or on any exception. Values come from rows after
     * bDa() up to findLastRow's result, capped at 150 rows past the start.
     */
    public boolean populateFilter(int col, TableView table, aa range)
    {
        boolean result;

        try
        {
            if (col < range.bQI())
                return false;
             else if (col > range.bLe())
                 return false;

            ExcelViewer _excel = getViewer();
            if (mainAdapter == null)
                return false;
            
            mainAdapter.clear();
            checkAdapter.clear();

            mainAdapter.add(_excel.getString(AppResources.StringIds.ef_clear_filter));
            mainAdapter.add(_excel.getString(AppResources.StringIds.ef_stol));
            mainAdapter.add(_excel.getString(AppResources.StringIds.ef_ltos));
            mainAdapter.add(_excel.getString(AppResources.StringIds.ef_custom));
            mainAdapter.add(_excel.getString(AppResources.StringIds.ef_multiplechoice));

            checkAdapter.add(_excel.getString(AppResources.StringIds.ef_selectall));

            // Scanning starts at the row after bDa().
            int i = range.bDa();
            i++;

            int max = table.getRowsCount();
            int last = findLastRow(range, max, table.getSheet());

            // lastRow keeps the uncapped last row. The row cap below limits only the values
            // listed, not the extent passed to applyFilter.
            lastRow = last;

            // Example: start 1 and last 500 become last 151, so rows 1 to 151 are scanned.
            if ((last - i) > 150)
                last = i + 150;

            am ws = table.getActiveSheet();
            
            if (checkValues == null)
                checkValues = new ArrayList<String>();
            else
                checkValues.clear();
            
            for (int l = i; l <= last; l++)
            {
                // A cell is read only where range.e(ws, l, col) is true.
                if (range.e(ws, l, col))
                {
                    j cell = table.getCell(l, col);
                    if (cell != null)
                    {
                        String cellString = table.formatCellValue(cell, true, false, false);
                        if (cellString != null)
                        {
                            // Empty texts are left out. Blanks are reachable only through the
                            // match-blanks entry.
                            if (cellString.length() > 0)
                                insertSorted(cellString, checkValues);
                        }
                    }
                }
            }
            
            // checkValues also goes to TopNDialog through openTopNDialog, so it must stay the
            // sorted list for the current column.
            max = checkValues.size();
            String cellString;

            for (i = 0; i < max; i++)
            {
                cellString = checkValues.get(i);
                if (cellString != null)
                {
                    mainAdapter.add(cellString);
                    checkAdapter.add(cellString);
                }
            }

            mainAdapter.add(_excel.getString(AppResources.StringIds.ef_matchblanks));
            mainAdapter.add(_excel.getString(AppResources.StringIds.ef_matchnonblanks));

            getFilterLayout().requestLayout();
            result = true;
        }
        catch (Throwable e)
        {
            result = false;
        }

        return result;
    }

    /**
     * Find extent of cell data range after the AutoFilter.
     *
     * @param range filter range
     * @param maxRowPlusOne row count, returned when the extent can't be found
     * @param ws sheet holding the cells
     * @return last data row
     */
    private int findLastRow(aa range, int maxRowPlusOne, am ws)
    {
        if (range == null || ws == null)
            return maxRowPlusOne;

        try
        {
            // Walks down from the row after bDb() and accepts each row that has a cell with bOE()
            // other than 3 among the scanned columns. It stops at the first missing row or fully
            // skipped row, or at maxRowPlusOne. If no row qualifies, bDb() itself is returned.
            int i = range.bDb();
            int bottom = i;
            i++;

            // When bLe() is negative the right edge comes from ws.bSi(). Example: a left edge 0
            // and a right edge 400 become 255, so g runs from 0 to 255.
            int g, last = range.bQI(), max = range.bLe();

            if (max < 0)
                max = ws.bSi();

            // scan at most 255 columns
            if ((max - last) > 255)
                max = last + 255;

            boolean breaking;
            ai row;
            j cell;

            while (i < maxRowPlusOne)
            {
                row = ws.Lr(i);

                if (row == null)
                    break;

                breaking = true;

                // find non-blank cell in row
                for (g = last; g <= max; g++)
                {
                    cell = row.Ln(g);
                    if (cell != null)
                    {
                        if (cell.bOE() != 3)
                        {
                            breaking = false;
                            break;
                        }
                    }
                }

                if (breaking)
                    break;

                bottom = i;
                i++;
            }

            return bottom;
        }
        catch (Throwable e)
        {}

        return maxRowPlusOne;
    }

    // -----------------------------------------------------------------------
    // Animation.AnimationListener impl.

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Every animation reports here, and the branch is chosen by the identity of the finished
        // animation. Hide sets GONE, show calls adjustPosition, the move from adjustPosition
        // commits its place, the list hides swap lists, and the buttons' reveal makes them
        // visible. The two fixed slide-in animations match no branch.
        if (animation == hideAnimation)
        {
            getFilterLayout().setVisibility(View.GONE);
        }
        else if (animation == showAnimation)
        {
            adjustPosition();
        }
        else if (translateAnimation != null && animation == translateAnimation)
        {
            // A view animation does not change layout, so the panel's real place is set afterward
            // through margins in positionAt.
            positionAt(_x, _y);
        }
        else if (hideCheckListAnimation != null && hideCheckListAnimation == animation)
        {
            showCheckList();
        }
        else if (hideCustomListAnimation != null && hideCustomListAnimation == animation)
        {
            showCustomList();
        }
        else if (showButtonsAnimation != null && showButtonsAnimation == animation)
        {
            getButtonsLayout().setVisibility(View.VISIBLE);
            
            if (buttonsTranslateAnimation != null)
                getButtonsLayout().startAnimation(buttonsTranslateAnimation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    /**
     * Animate to a new position
     */
    private void adjustPosition()
    {
        // If the panel is shorter than five 32 dp rows, its height becomes six rows plus 4 px. Its
        // top is set r above anchorY; if that goes past the top, it moves up by r - h instead,
        // clamped to 0, and x jumps to anchorX. Example at 64 px per row: h 200 and anchorY 300
        // give r 388 and _y -88, so the new _y is the old y minus 188.
        try
        {
            final int gap = 4;
            int x, y, h, r;

            LinearLayout layout = getFilterLayout();
            layout.getDrawingRect(drawingRect);

            h = drawingRect.height();

            int btnY = getViewer().getTableView().getUnitConverter().dpToPx(32);

            if (h < (5 * btnY))
            {
                // adjust layout to assure button row always visible
                r = (btnY * 6) + gap;
                
                x = _x;
                y = _y;

                _y = anchorY - r;
                if (_y < 0)
                {
                    // layout extends past the top of the sheet

                    _y = y - (r - h);
                    if (_y < 0)
                        _y = 0;

                    _x = anchorX;
                }

                ViewGroup.LayoutParams lp = layout.getLayoutParams();
                if (lp != null)
                    lp.height = r;

                // The deltas are measured from the old position, and positionAt applies the new
                // _x/_y as margins when the move ends.
                TranslateAnimation translate = new TranslateAnimation(Animation.ABSOLUTE, (float)0, Animation.ABSOLUTE, (float)(_x - x), Animation.ABSOLUTE, (float)0, Animation.ABSOLUTE, (float)(_y - y));
                translate.setAnimationListener(this);
                translate.setDuration(animDurationLong);

                translateAnimation = translate;
                layout.startAnimation(translateAnimation);
            }
        }
        catch(Throwable e)
        {
        }
    }

    //----------------------------------------------------------------
    // View.OnClickListener implementation

    @Override
    public void onClick(View view)
    {
        // OK hands focus back and applies the checked values. Cancel only hands focus back and
        // leaves any filter in place.
        if(view == null)
            return;

        if (view == getOkButton())
        {
            close();
            applyCheckFilter();
        }
        else if (view == getCancelButton())
        {
            close();
        }
    }

    public void applyCheckFilter()
    {
        // Builds two entries for _column: an aa.a with one criterion and an aa.b holding one
        // type-6 criterion per checked row from index 1, which skips "select all". The result is
        // applied up to lastRow. If bQH() reports none, the code falls back to
        // applyEmptyFilter(true), the same action as the match-blanks entry.
        ExcelViewer excel = getViewer();

        aa.a cpair;
        aa.c cr;

        try
        {
            aa fm = excel.getTableView().getFilterManager();
            if (fm != null)
            {
                ArrayList<aa.d> vec;

                cpair = new aa.a();
                cpair.lN(_column);
                cpair.b((AutoFilterRecord)null);

                cr = new aa.c();
                cr.lN(_column);
                cr.an(5);
                cr.setType(0);
                cr.By(2);
                cpair.a(cr);

                aa.b mult = new aa.b();
                mult.lN(_column);
                mult.b(null);
                mult.setType(0);
                mult.iS(true);
                mult.Lc(0);

                ListView list = getCheckList();
                int count = list.getCount();

                for (int i = 1; i < count; i++)
                {
                    if (list.isItemChecked(i))
                    {
                        String val = (String)list.getItemAtPosition(i);
                        cr = new aa.c();
                        cr.lN(_column);
                        cr.an(0.0);
                        cr.setType(6);
                        cr.rU(val);
                        cr.By(2);
                        mult.c(cr);
                    }
                }

                int cnt = mult.bQH();
                if (cnt > 0)
                {
                    vec = new ArrayList<aa.d>();
                    vec.add(cpair);
                    vec.add(mult);
                    excel.applyFilter(_column, lastRow, vec);
                }
                else // all check items unchecked
                    applyEmptyFilter(true);
            }
        }
        catch (Throwable ex)
        {
            excel.handleError(ex);
        }
    }

    private void applyRangeFilter(boolean ascending)
    {
        // Sorts instead of filtering. Rows run from the one after bDa() to bDb(), or to the
        // table's row count when bDb() is negative. Columns run from bQI() to bLe(), or to bQI() +
        // 8 when bLe() is negative. Example: bDa() 0, bDb() -1, 120 rows, bQI() 2 and bLe() -1
        // give b(1, 120, 2, 10).
        ExcelViewer excel = getViewer();

        TableView table = excel.getTableView();
        if (table == null)
            return;

        try
        {
            aa fm = table.getFilterManager();
            if (fm != null)
            {
                int bottom = table.getRowsCount();
                int i = fm.bDb();
                if (i < 0)
                    i = bottom;
                else
                    bottom = i;

                int right = fm.bLe();
                if (right < 0)
                    right = fm.bQI() + 8;

                // sort the data rows below the filter header
                b sortRange = new b(fm.bDa() + 1, bottom, fm.bQI(), right);
                excel.sortColumn(_column, sortRange, ascending);
            }
        }
        catch (Throwable ex)
        {
            excel.handleError(ex);
        }
    }

    private void clearFilter()
    {
        // Calls applyFilter with a null list only when La(_column) is true. The row passed here is
        // bDb(), not lastRow.
        ExcelViewer excel = getViewer();

        try
        {
            aa fm = excel.getTableView().getFilterManager();
            if (fm == null)
                return;

            if (fm.La(_column))
            {
                int i = fm.bDb();

                // clear filter for col
                excel.applyFilter(_column, i, null);
            }
        }
        catch (Throwable ex)
        {
            excel.handleError(ex);
        }
    }

    private void applyValueFilter(String text)
    {
        // Builds the same two-entry shape as applyCheckFilter, but with a single value criterion
        // for the text tapped in the main list. Null text returns before anything is built.
        if (text == null)
            return;

        ExcelViewer excel = getViewer();
        aa.a cpair;
        aa.c cr;

        try
        {
            aa fm = excel.getTableView().getFilterManager();
            if (fm != null)
            {
                ArrayList<aa.d> vec;

                cpair = new aa.a();
                cpair.lN(_column);
                cpair.b((AutoFilterRecord)null);

                cr = new aa.c();
                cr.lN(_column);
                cr.an(5);
                cr.setType(0);
                cr.By(2);
                cpair.a(cr);

                aa.b mult = new aa.b();
                mult.lN(_column);
                mult.b(null);
                mult.setType(0);
                mult.iS(true);
                mult.Lc(0);

                cr = new aa.c();
                cr.lN(_column);
                cr.an(0.0);
                cr.setType(6);
                cr.rU(text);
                cr.By(2);
                mult.c(cr);
                vec = new ArrayList<aa.d>();
                vec.add(cpair);
                vec.add(mult);
                excel.applyFilter(_column, lastRow, vec);
            }
        }
        catch (Throwable ex)
        {
            excel.handleError(ex);
        }
    }

    private void applyTop10Filter(boolean top, int count, boolean percent)
    {
        // Unlike the other apply methods, the list holds a single aa.e entry carrying the top,
        // count and percent flags, with no aa.a entry before it.
        ExcelViewer excel = getViewer();

        aa.e filter;

        try
        {
            aa fm = excel.getTableView().getFilterManager();
            if (fm != null)
            {
                ArrayList<aa.d> vec;

                filter = new aa.e();
                filter.lN(_column);
                filter.iU(top);
                filter.Ld(count);
                filter.iT(percent);

                vec = new ArrayList<aa.d>();
                vec.add(filter);
                excel.applyFilter(_column, lastRow, vec);
            }
        }
        catch (Throwable ex)
        {
            excel.handleError(ex);
        }
    }

    private void applyEmptyFilter(boolean blanks)
    {
        // Builds one aa.a entry whose criterion gets type 12 for blanks or 14 otherwise. Both
        // blanks entries use it, as does the fallback when nothing is checked.
        ExcelViewer excel = getViewer();

        aa.a cpair;
        aa.c cr;

        try
        {
            aa fm = excel.getTableView().getFilterManager();
            if (fm != null)
            {
                ArrayList<aa.d> vec;

                cpair = new aa.a();
                cpair.lN(_column);
                cpair.b((AutoFilterRecord)null);

                cr = new aa.c();
                cr.lN(_column);
                cr.an(0);

                if (blanks)
                    cr.setType(12);
                else
                    cr.setType(14);

                cr.By(2);
                cpair.a(cr);

                vec = new ArrayList<aa.d>();
                vec.add(cpair);
                excel.applyFilter(_column, lastRow, vec);
            }
        }
        catch (Throwable ex)
        {
            excel.handleError(ex);
        }
    }

    /**
     * Disengage from drop-down list and give focus to owning view
     */
    private void close()
    {
        // Does not hide the layout; it only asks the table for focus. It returns early if the
        // viewer or table is gone.
        ExcelViewer excel = getViewer();
        if (excel == null)
            return;
        TableView table = excel.getTableView();
        if (table == null)
            return;
        table.requestFocus();
    }

    private boolean containsValue(String val, ArrayList<String> others)
    {
        // Used by showCheckList once per row. It does a linear scan with an exact compareTo match,
        // so "1" and "1.0" do not match. A null list, a null value or null entries never match.
        if (others == null)
            return false;
        
        if (val == null)
            return false;

        int cnt = others.size();
        String o;
        for (int i = 0; i < cnt; i++)
        {
            o = others.get(i);
            if (o != null && val.compareTo(o) == 0)
                return true;
        }

        return false;
    }

    private void showCustomDialog()
    {
        // this is passed as the listener. The result comes back through onTopFilterSelected, in
        // the CustomFilterListener section below. Failures to build or show the dialog are dropped
        // without a message.
        try
        {
            ExcelViewer excel = getViewer();
            CustomFilterDialog dialog = new CustomFilterDialog(excel.fileOpenActivity, this);
            if (dialog != null)
                dialog.show();
        }
        catch(Throwable e)
        {}
    }

    //----------------------------------------------------------------------
    // CustomFilterListener impl.

    @Override
    public void onTopFilterSelected(boolean top, int nCount, boolean percent)
    {
        // Uses _column and lastRow from the last show, so the filter targets the column the popup
        // was opened for.
        applyTop10Filter(top, nCount, percent);
    }

    private void applyFirstOperatorFilter()
    {
        // Builds the same two-entry shape as applyCheckFilter, but the aa.b gets Lc(1) and one
        // type-4 criterion with By(4) and value 0. applySecondOperatorFilter differs only in Lc(2)
        // and By(1).
        ExcelViewer excel = getViewer();

        aa.a cpair;
        aa.c cr;

        try
        {
            aa fm = excel.getTableView().getFilterManager();
            if (fm != null)
            {
                ArrayList<aa.d> vec;

                cpair = new aa.a();
                cpair.lN(_column);
                cpair.b((AutoFilterRecord)null);

                cr = new aa.c();
                cr.lN(_column);
                cr.an(5);
                cr.setType(0);
                cr.By(2);
                cpair.a(cr);

                aa.b mult = new aa.b();
                mult.lN(_column);
                mult.b(null);
                mult.setType(0);
                mult.iS(true);
                mult.Lc(1);

                cr = new aa.c();
                cr.lN(_column);
                cr.an(0);
                cr.setType(4);
                cr.By(4);
                mult.c(cr);

                int cnt = mult.bQH();
                if (cnt > 0)
                {
                    vec = new ArrayList<aa.d>();
                    vec.add(cpair);
                    vec.add(mult);
                    excel.applyFilter(_column, lastRow, vec);
                }
                else
                    applyEmptyFilter(true);
            }
        }
        catch (Throwable ex)
        {
            excel.handleError(ex);
        }
    }

    private void applySecondOperatorFilter()
    {
        // Mirrors applyFirstOperatorFilter except for Lc(2) and By(1), and has the same fallback
        // to applyEmptyFilter(true).
        ExcelViewer excel = getViewer();

        aa.a cpair;
        aa.c cr;

        try
        {
            aa fm = excel.getTableView().getFilterManager();
            if (fm != null)
            {
                ArrayList<aa.d> vec;

                cpair = new aa.a();
                cpair.lN(_column);
                cpair.b((AutoFilterRecord)null);

                cr = new aa.c();
                cr.lN(_column);
                cr.an(5);
                cr.setType(0);
                cr.By(2);
                cpair.a(cr);

                aa.b mult = new aa.b();
                mult.lN(_column);
                mult.b(null);
                mult.setType(0);
                mult.iS(true);
                mult.Lc(2);

                cr = new aa.c();
                cr.lN(_column);
                cr.an(0);
                cr.setType(4);
                cr.By(1);
                mult.c(cr);

                int cnt = mult.bQH();
                if (cnt > 0)
                {
                    vec = new ArrayList<aa.d>();
                    vec.add(cpair);
                    vec.add(mult);
                    excel.applyFilter(_column, lastRow, vec);
                }
                else
                    applyEmptyFilter(true);
            }
        }
        catch (Throwable ex)
        {
            excel.handleError(ex);
        }
    }

    private void openTopNDialog(int operator, int type, boolean above)
    {
        try
        {
            // Passes the operator, type and above arguments unchanged, together with checkValues,
            // the current column's sorted distinct texts, to TopNDialog with this as listener.
            // Failures are dropped.
            ExcelViewer excel = getViewer();
            TopNDialog dialog = new TopNDialog(excel.fileOpenActivity, this, operator, type, above, checkValues);
            if (dialog != null)
                dialog.show();
        }
        catch(Throwable e)
        {}
    }

    //----------------------------------------------------------------------
    // TopNListener impl.

    @Override
    public void apply(int operator1, String crit1, int operator2, String crit2, boolean and)
    {
        // Builds up to two criteria; when both are null, the column's filter is cleared. A lone
        // criterion always goes in the first slot, even when only crit2 parsed. With both, the
        // second goes in through b(cr2) and iR(and) stores the and flag. A single aa.a entry is
        // applied to _column up to lastRow.
        aa.c cr1 = buildCriterion(operator1, crit1);
        aa.c cr2 = buildCriterion(operator2, crit2);
        
        if (cr1 == null && cr2 == null)
        {
            // clear filter
            clearFilter();
            return;
        }

        ExcelViewer excel = getViewer();

        aa.a cpair;

        try
        {
            aa fm = excel.getTableView().getFilterManager();
            if (fm != null)
            {
                ArrayList<aa.d> vec;

                cpair = new aa.a();
                cpair.lN(_column);
                cpair.b((AutoFilterRecord)null);

                if (cr1 != null)
                {
                    cpair.a(cr1);

                    if (cr2 != null)
                    {
                        cpair.b(cr2);
                        cpair.iR(and);
                    }
                }
                else
                    cpair.a(cr2);

                vec = new ArrayList<aa.d>();
                vec.add(cpair);
                excel.applyFilter(_column, lastRow, vec);
            }
        }
        catch (Throwable ex)
        {
            excel.handleError(ex);
        }
    }

    private aa.c buildCriterion(int operator, String val)
    {
        aa.c cr = null;
        double value;

        // Operator 0 or null text means "no condition", so apply treats a null return as an unused
        // slot.
        if (operator == 0 || val == null)
            return null;

        try
        {
            cr = new aa.c();
            cr.lN(_column);
            cr.By(operator);
            cr.setType(4);

            // The parsing steps run in order: plain number, then a number with a trailing percent
            // sign as a fraction, then true/false as type 8 with 1 or 0, and otherwise the raw
            // text as type 6. Examples: "12.5" gives 12.5 with type 4, "TRUE" gives 1.0 with type
            // 8, and "abc" gives text with type 6.
            value = Double.NaN;

            try
            {
                // a numeric value
                value = Double.valueOf(val);
            }
            catch (Throwable e)
            {}

            if (Double.isNaN(value))
            {
                try
                {
                    if (val.endsWith("%"))
                    {
                        // Example: "40%" becomes "40", parses to 40, and is stored as 0.4.
                        value = Double.valueOf(val.substring(0, val.length() - 1));
                        value /= 100.0;
                    }
                }
                catch (Throwable e)
                {
                    value = Double.NaN;
                }
            }

            if (Double.isNaN(value))
            {
                // one of boolean values?
                String lower = val.toLowerCase();
                if (lower.compareTo("true") == 0)
                {
                    cr.setType(8);
                    value = (double)1.0;
                }
                else if (lower.compareTo("false") == 0)
                {
                    cr.setType(8);
                    value = (double)0.0;
                }
            }

            if (!Double.isNaN(value))
                cr.an(value);
            else
            {
                cr.setType(6);
                cr.rU(val);
            }
        }
        catch(Throwable e)
        {
            cr = null;
        }

        return cr;
    }

    // members -------------------------------------------
    
    /**
     * weak reference to the owning viewer
     */
    WeakReference<ExcelViewer> _excelRef = null;

    /**
     * Stays null until init; populateFilter uses that to refuse to run before setup.
     */
    private ArrayAdapter<String> mainAdapter = null;
    /**
     * Row 0 is always "select all"; value rows follow in checkValues order.
     */
    private ArrayAdapter<String> checkAdapter = null;

    private AnimationSet showAnimation = null;
    private AnimationSet hideAnimation = null;
    /**
     * Durations are in milliseconds. The long one is used for show, hide and the slides, and the
     * short one for list swaps and the button reveal.
     */
    private final int animDurationLong = 280;
    private final int animDurationShort = 200;
    /**
     * A scratch rectangle shared by every measuring method and overwritten on each use.
     */
    private Rect drawingRect = new Rect();
    /**
     * Holds the sorted distinct texts from the last populateFilter. It is null until then and is
     * reused, not reallocated, on later calls.
     */
    private ArrayList<String> checkValues = null;
    /**
     * The margins last computed by positionAt or adjustPosition. positionAt commits them when a
     * move animation ends.
     */
    private int _x = 0;
    private int _y = 0;
    /**
     * Set by show and read by every apply method and by showCheckList.
     */
    private int _column = 0;
    /**
     * Set by callers and read only by adjustPosition.
     */
    private int anchorY = 0;
    private int anchorX = 0;
    /**
     * The uncapped last data row found by populateFilter, passed as the extent to applyFilter.
     */
    private int lastRow = 0;
    /**
     * Replaced by each adjustPosition call and matched by identity in onAnimationEnd.
     */
    private TranslateAnimation translateAnimation = null;
    private AnimationSet showButtonsAnimation = null;
    private AnimationSet hideCheckListAnimation = null;
    private AnimationSet hideCustomListAnimation = null;
    private TranslateAnimation buttonsTranslateAnimation = null;
    private TranslateAnimation listTranslateAnimation = null;
}
