/*
 * Builds a picker of slide transitions from a static table of panes and lets callers select one by
 * its type and subtype. getView builds the UI once, either with a spinner that swaps in one pane's
 * scroll view at a time or with a TabHost whose tabs get their content from createTabContent. Both
 * paths call createGroupView, which makes one item view per table entry. Item views are stored in
 * itemViews by transition number, so selectTransition can move the selected state between them and
 * scroll to the new one.
 */
package com.fenlerel.office.powerpoint.animations;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenlerel.office.AppResources;

public class TransitionPicker implements TabHost.TabContentFactory {
    /**
     * Receives the picked transition's type and subtype, plus the exit and dismiss requests sent
     * by the exit button.
     */
    public interface Listener {
        public void onTransitionChosen(int type, int subtype);
        public void onDismiss();
        public void onExit();
    }
    
    private Context context;
    /**
     * Each first-level array item corresponds to a transition pane,
     * each second-level array item defines and identifies a transition.
     * An entry in the third-level array is:
     * {bitmap resource, type, subtype, "transition number"}
     * The "transition number" fields are unique.
     */
    private final static int[][][] transitions = {
        {                                                   // one-item transition pane
            {AppResources.drawable.transition_none, -1, -1, 0},
        },
        {
            {AppResources.drawable.transition_fade, 23, 0, 1},
            {AppResources.drawable.transition_fade_black, 6, 0, 2},
            {AppResources.drawable.transition_cut, 0, 0, 3},
            {AppResources.drawable.transition_cut_black, 0, 1, 4},
            {AppResources.drawable.transition_dissolve, 5, 0, 5},           
        },
        {                                                   // "Wipe"
            {AppResources.drawable.transition_wipe_down, 10, 3, 6},
            {AppResources.drawable.transition_wipe_left, 10, 0, 7},
            {AppResources.drawable.transition_wipe_right, 10, 2, 8},
            {AppResources.drawable.transition_wipe_up, 10, 1, 9},
            {AppResources.drawable.transition_wedge, 19, 0, 10},
            {AppResources.drawable.transition_uncover_down, 7, 3, 11},
            {AppResources.drawable.transition_uncover_left, 7, 0, 12},
            {AppResources.drawable.transition_uncover_right, 7, 2, 13},
            {AppResources.drawable.transition_uncover_up, 7, 1, 14},
            {AppResources.drawable.transition_uncover_down_left, 7, 6, 15},
            {AppResources.drawable.transition_uncover_up_left, 7, 4, 16},
            {AppResources.drawable.transition_uncover_down_right, 7, 7, 17},
            {AppResources.drawable.transition_uncover_up_right, 7, 5, 18},
            {AppResources.drawable.transition_box_in, 11, 1, 19},
            {AppResources.drawable.transition_box_out, 11, 0, 20},
            {AppResources.drawable.transition_wheel_1, 26, 1, 21},
            {AppResources.drawable.transition_wheel_2, 26, 2, 22},
            {AppResources.drawable.transition_wheel_3, 26, 3, 23},
            {AppResources.drawable.transition_wheel_4, 26, 4, 24},
            {AppResources.drawable.transition_wheel_8, 26, 8, 25},
            {AppResources.drawable.transition_split_horizontal_in, 13, 1, 26},
            {AppResources.drawable.transition_split_horizontal_out, 13, 0, 27},
            {AppResources.drawable.transition_split_vertical_in, 13, 3, 28},
            {AppResources.drawable.transition_split_vertical_out, 13, 2, 29},
            {AppResources.drawable.transition_strips_left_down, 9, 6, 30},
            {AppResources.drawable.transition_strips_left_up, 9, 4, 31},
            {AppResources.drawable.transition_strips_right_down, 9, 7, 32},
            {AppResources.drawable.transition_strips_right_up, 9, 5, 33},
            {AppResources.drawable.transition_shape_circle, 27, 0, 34},
            {AppResources.drawable.transition_shape_diamond, 17, 0, 35},
            {AppResources.drawable.transition_shape_plus, 18, 0, 36},
            {AppResources.drawable.transition_newsflash, 22, 0, 37},
        },
        {                                                       // "Push"
            {AppResources.drawable.transition_push_down, 20, 3, 38},
            {AppResources.drawable.transition_push_left, 20, 0, 39},
            {AppResources.drawable.transition_push_right, 20, 2, 40},
            {AppResources.drawable.transition_push_up, 20, 1, 41},
            {AppResources.drawable.transition_cover_down, 4, 3, 42},
            {AppResources.drawable.transition_cover_left, 4, 0, 43},
            {AppResources.drawable.transition_cover_right, 4, 2, 44},
            {AppResources.drawable.transition_cover_up, 4, 1, 45},
            {AppResources.drawable.transition_cover_left_down, 4, 6, 46},
            {AppResources.drawable.transition_cover_left_up, 4, 4, 47},
            {AppResources.drawable.transition_cover_right_down, 4, 7, 48},
            {AppResources.drawable.transition_cover_right_up, 4, 5, 49},
        },
        {                                                       // Blinds &Checks
            {AppResources.drawable.transition_blinds_horizontal, 2, 1, 50},
            {AppResources.drawable.transition_blinds_vertical, 2, 0, 51},
            {AppResources.drawable.transition_checkerboard_across, 3, 0, 52},
            {AppResources.drawable.transition_checkerboard_down, 3, 1, 53},
            {AppResources.drawable.transition_comb_horizontal, 21, 0, 54},
            {AppResources.drawable.transition_comb_vertical, 21, 1, 55},
        },
        {                                                       // Random
            {AppResources.drawable.transition_random_bars_horizontal, 8, 0, 56},
            {AppResources.drawable.transition_random_bars_vertical, 8, 1, 57},
            {AppResources.drawable.transition_random, 1, 0, 58},
        }
    };
                
    private View rootView;
    /**
     * -1 means nothing is selected; otherwise it is an index into itemViews and into the
     * transition_effects strings.
     */
    private int selectedTransition = -1;        // transition number
    /**
     * Pane index of the last selectTransitionByType match, applied to the tab or spinner when
     * getView builds them; -1 leaves the default pane.
     */
    private int selectedGroup = -1;             // transition group
    /**
     * Indexed by transition number; an entry is overwritten each time its pane is built, so it
     * holds the most recently created view for that number.
     */
    private View[] itemViews;
    /**
     * Pane currently shown in the spinner layout, removed when another pane replaces it.
     */
    protected HorizontalScrollView currentGroupView;
       
    Listener listener;
    
    public  TransitionPicker(Context context) {
        this.context = context;
        // Sized for every transition number, which is 59 with the table above.
        itemViews = new View[transitionCount()];
    }

    /**
     * Relies on the last entry of the last pane carrying the highest number; here that entry is
     * 58, so the count is 59.
     */
    public int transitionCount() {
        final int lastGroup = transitions.length - 1;
        final int lastItem = transitions[lastGroup].length - 1;
        return transitions[lastGroup][lastItem][3] + 1;
    }
   
    /**
     * Assigns the listener for transition view commands.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    /**
     * Builds one clickable cell from a table entry {bitmap, type, subtype, number}. The label
     * comes from the transition_effects string array at the entry's number, so that array must
     * list its labels in number order.
     */
    private View createItemView(final int[] item) {
        LinearLayout l = (LinearLayout)View.inflate(context, 
                AppResources.layout.pp_slide_select_item_view, null);        
        l.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectTransition(item[3], false);
                // The number goes to selectTransition for highlighting, while the listener
                // receives only type and subtype.
                listener.onTransitionChosen(item[1], item[2]);
            }
        });
        
        // Set text
        TextView t = (TextView)l.findViewById(AppResources.id.slide_select_item_text);
        t.setSingleLine(false);
        t.setLines(2);
        t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        t.setTextColor(Color.WHITE);
        t.setText(context.getResources().getStringArray(AppResources.array.transition_effects)[item[3]]);
        
        int bitmapId = item[0];
        ImageView v = (ImageView)l.findViewById(AppResources.id.slide_select_item_bitmap);
        final BitmapDrawable drawable = ((BitmapDrawable)context.getResources().getDrawable(bitmapId));
        v.setImageDrawable(drawable);
        
        // A view created after a selection was recorded, for example when its pane is built later,
        // starts out selected.
        if (item[3] == selectedTransition) {
            l.setSelected(true);
        }

        // Cell width is the icon bitmap's width plus 10 pixels; the height follows the content.
        l.setLayoutParams(new LinearLayout.LayoutParams(
        		drawable.getBitmap().getWidth() + 10, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        itemViews[item[3]] = l;
        
        return l;
    }
    
    /**
     * The tab content holds one scroll view per built tab; only the first visible one is scrolled,
     * to the item's left edge.
     */
    void scrollToItem(FrameLayout content, View itemView) {
        for (int i = 0; i < content.getChildCount(); i++) {
            HorizontalScrollView horizontalScrollView = 
                (HorizontalScrollView)content.getChildAt(i);
            if (horizontalScrollView.getVisibility() == View.VISIBLE) {
                horizontalScrollView.scrollTo(itemView.getLeft(), itemView.getTop());
                break;
            }
        }
    }
    
    /**
     * Moves the selected state from the old item view to view n and records n. Before getView has
     * built the UI only the number is recorded, and createItemView applies it later. Passing the
     * current number does nothing.
     */
    void selectTransition(int n, boolean scrollTo) {
        final int oldSelected = selectedTransition;
        
        if (n != oldSelected) {
            if (rootView != null) {
                if (oldSelected != -1 && itemViews[oldSelected] != null) {
                    itemViews[oldSelected].setSelected(false); 
                } 
                if (itemViews[n] != null) {
                    itemViews[n].setSelected(true);
                }
                // Scrolling happens only in the TabHost layout, because tabHost stays null in the
                // spinner layout.
                if (scrollTo && tabHost != null && itemViews[n] != null) {
                    FrameLayout content = tabHost.getTabContentView();
                    scrollToItem(content, itemViews[n]);
                }
            }
            
            selectedTransition = n;
        }
    }
    
    /**
     * Selects specified transition.
     */
    public void selectTransitionByType(int anim, int dir) {
        // Scans every pane for the entry whose type and subtype equal anim and dir; for (10, 2)
        // that is the third pane, number 8. The break leaves only the inner loop, but no pair
        // repeats in the table, so at most one entry matches. An unknown pair changes nothing.
        int tabNo;
        for (tabNo = 0; tabNo < transitions.length; tabNo++) {
            int i = 0;
            while (i < transitions[tabNo].length) {   
                int[] animationItem = transitions[tabNo][i];
                if (animationItem[1] == anim && animationItem[2] == dir) {
                    selectedGroup = tabNo;
                    if (tabHost != null) {
                        tabHost.setCurrentTab(selectedGroup);
                    }
                    selectTransition(animationItem[3], true);
                    break;
                }
                i += 1;
            }
        }
    }
    
    /**
     * Set only by the TabHost branch of getView; it is null before that and in the spinner layout.
     */
    private TabHost tabHost; 

    /**
     * Returns transition view.
     */
    public View getView() {
        // Built once; later calls return the same view tree with its listeners and selection
        // state.
        if (rootView != null) {
            return rootView;
        }  
        
        rootView = View.inflate(context, AppResources.layout.pp_slide_transition_tabs, null);		
        ImageButton exitButton = (ImageButton)rootView.findViewById(AppResources.id.pp_tab_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exit button reports onExit followed by onDismiss.
                if (listener != null) {
                    listener.onExit();
                    listener.onDismiss();
                }
            }
        });     
        Spinner spinner = (Spinner)rootView.findViewById(AppResources.id.pp_tabs_spinner);
    	// The inflated layout decides the mode: a spinner, when present, picks one pane at a time;
    	// otherwise a TabHost shows all panes as tabs.
    	if (spinner != null) {
    	    ArrayAdapter<CharSequence> adapter = 
    	    	ArrayAdapter.createFromResource(context,
    					AppResources.array.transition_groups, android.R.layout.simple_spinner_item); 
    	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	    spinner.setAdapter(adapter);
            if (selectedGroup != -1) {
                // A pane chosen through selectTransitionByType before the UI existed is shown
                // first.
                spinner.setSelection(selectedGroup);
            }
    	    spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
    	        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
    	            HorizontalScrollView hsv = createGroupView(position);
    	            final LinearLayout transitions = 
    	                (LinearLayout)rootView.findViewById(AppResources.id.pp_transitions);
    	            // The new pane is added before the previous one is removed, and
    	            // currentGroupView then tracks it for the next swap.
    	            transitions.addView(hsv);
                    if (currentGroupView != null) {
                        transitions.removeView(currentGroupView);
                    }
    	            currentGroupView = hsv; 
    	        }

                public void onNothingSelected(AdapterView<?> parent) {
                    
                }
            });
    	} else {
    	    tabHost = (TabHost)rootView.findViewById(AppResources.id.pp_tabhost);
    	    tabHost.setup();
            for (int i = 0; i < transitions.length; i++) {
                String[] tabs = context.getResources().getStringArray(AppResources.array.transition_groups);
                // Each tab's tag is its pane index as text, which createTabContent parses back;
                // labels come from transition_groups at the same index.
                TabHost.TabSpec tabSpec = tabHost.newTabSpec(i + "");
                tabSpec.setContent(this);
                tabSpec.setIndicator(tabs[i]);
                tabHost.addTab(tabSpec);
            }
            if (selectedGroup != -1) {
                tabHost.setCurrentTab(selectedGroup);
            }
    	}

    	return rootView;
    }

    public View createTabContent(String tag) {
        // The tag is a pane index written by getView, so parsing it gives the pane to build.
        final int tabNo = Integer.parseInt(tag);
        return createGroupView(tabNo);
    }
    
    public HorizontalScrollView createGroupView(final int tabNo) {
        // Layout is a scroll view holding a horizontal row, which in turn holds an inner
        // horizontal row with the item cells.
        HorizontalScrollView hsv = new HorizontalScrollView(context);
        LinearLayout v = new LinearLayout(context);
        v.setOrientation(LinearLayout.HORIZONTAL);
        hsv.addView(v);

        final LinearLayout h = new LinearLayout(context);
        h.setOrientation(LinearLayout.HORIZONTAL);
        v.addView(h);
        
        for (int i = 0; i < transitions[tabNo].length; i++) {
            final View itemView = createItemView(transitions[tabNo][i]); 
            h.addView(itemView);
            if (transitions[tabNo][i][3] == selectedTransition) {
                // Scrolling is posted to run later on the UI thread, once the row has been laid
                // out and the selected item has a position.
                h.post(new Runnable() { 
                    public void run() {
                        hsv.scrollTo(itemView.getLeft(), itemView.getTop());
                    }
                });
            }
        }
        return hsv;
    }     
}
