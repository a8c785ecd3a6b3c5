/*
 * Builds the transition picker panel from a fixed table of effect groups and reports picks to a
 * Listener. getView() inflates the layout once. If the layout holds a group spinner, one group is
 * shown at a time in a HorizontalScrollView that is swapped on each spinner choice; otherwise
 * there is one TabHost tab per group, whose content comes back through createTabContent. Every
 * tile is built by createItemView, which records the view in itemViews by its effect index so
 * setSelectedEffect can move the selected state. selectEffect may run before or after getView: it
 * records the tab and effect and only touches views that already exist.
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

import com.fenlerel.office.AppResources.AppArrays;
import com.fenlerel.office.AppResources.AppDrawables;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.AppResources.AppViewIds;

public class EffectTabsPanel implements
        TabHost.TabContentFactory {
    private View rootView;
    /**
     * The row currently shown in spinner mode, replaced on every spinner choice.
     */
    protected HorizontalScrollView selectedScroll;
    private Context context;
    private TabHost tabHost;
    /**
     * Indexed by column 3 of each table entry. Holds the most recently built view for each effect,
     * or null if its group has not been built yet.
     */
    private View[] itemViews;
    Listener listener;
    /**
     * -1 means no effect or group has been chosen yet.
     */
    private int selectedEffect = -1;
    private int selectedTab = -1;

    // Each item: icon, transition type, subtype, index into the effect names
    private final static int[][][] effectGroups = new int[][][]
            {
                    {
                            {AppDrawables.transition_none, -1, -1, 0}
                    },
                    {
                            {AppDrawables.transition_23_0, 23, 0, 1},
                            {AppDrawables.transition_6_0, 6, 0, 2},
                            {AppDrawables.transition_0_0, 0, 0, 3},
                            {AppDrawables.transition_0_1, 0, 1, 4},
                            {AppDrawables.transition_5_0, 5, 0, 5},
                    },
                    {
                            {AppDrawables.transition_10_3, 10, 3, 6},
                            {AppDrawables.transition_10_0, 10, 0, 7},
                            {AppDrawables.transition_10_2, 10, 2, 8},
                            {AppDrawables.transition_10_1, 10, 1, 9},
                            {AppDrawables.transition_19_0, 19, 0, 10},
                            {AppDrawables.transition_7_3, 7, 3, 11},
                            {AppDrawables.transition_7_0, 7, 0, 12},
                            {AppDrawables.transition_7_2, 7, 2, 13},
                            {AppDrawables.transition_7_1, 7, 1, 14},
                            {AppDrawables.transition_7_6, 7, 6, 15},
                            {AppDrawables.transition_7_4, 7, 4, 16},
                            {AppDrawables.transition_7_7, 7, 7, 17},
                            {AppDrawables.transition_7_5, 7, 5, 18},
                            {AppDrawables.transition_11_1, 11, 1, 19},
                            {AppDrawables.transition_11_0, 11, 0, 20},
                            {AppDrawables.transition_26_1, 26, 1, 21},
                            {AppDrawables.transition_26_2, 26, 2, 22},
                            {AppDrawables.transition_26_3, 26, 3, 23},
                            {AppDrawables.transition_26_4, 26, 4, 24},
                            {AppDrawables.transition_26_8, 26, 8, 25},
                            {AppDrawables.transition_13_1, 13, 1, 26},
                            {AppDrawables.transition_13_0, 13, 0, 27},
                            {AppDrawables.transition_13_3, 13, 3, 28},
                            {AppDrawables.transition_13_2, 13, 2, 29},
                            {AppDrawables.transition_9_6, 9, 6, 30},
                            {AppDrawables.transition_9_4, 9, 4, 31},
                            {AppDrawables.transition_9_7, 9, 7, 32},
                            {AppDrawables.transition_9_5, 9, 5, 33},

                            {AppDrawables.transition_27_0, 27, 0, 34},
                            {AppDrawables.transition_17_0, 17, 0, 35},
                            {AppDrawables.transition_18_0, 18, 0, 36},
                            {AppDrawables.transition_22_0, 22, 0, 37},
                    },
                    {
                            {AppDrawables.transition_20_3, 20, 3, 38},
                            {AppDrawables.transition_20_0, 20, 0, 39},
                            {AppDrawables.transition_20_2, 20, 2, 40},
                            {AppDrawables.transition_20_1, 20, 1, 41},

                            {AppDrawables.transition_4_3, 4, 3, 42},
                            {AppDrawables.transition_4_0, 4, 0, 43},
                            {AppDrawables.transition_4_2, 4, 2, 44},
                            {AppDrawables.transition_4_1, 4, 1, 45},
                            {AppDrawables.transition_4_6, 4, 6, 46},
                            {AppDrawables.transition_4_4, 4, 4, 47},
                            {AppDrawables.transition_4_7, 4, 7, 48},
                            {AppDrawables.transition_4_5, 4, 5, 49},
                    },
                    {
                            {AppDrawables.transition_2_1, 2, 1, 50},
                            {AppDrawables.transition_2_0, 2, 0, 51},

                            {AppDrawables.transition_3_0, 3, 0, 52},
                            {AppDrawables.transition_3_1, 3, 1, 53},
                            {AppDrawables.transition_21_0, 21, 0, 54},
                            {AppDrawables.transition_21_1, 21, 1, 55},
                    },
                    {
                            {AppDrawables.transition_8_0, 8, 0, 56},
                            {AppDrawables.transition_8_1, 8, 1, 57},
                            {AppDrawables.transition_1_0, 1, 0, 58},
                    }
            };


    public EffectTabsPanel(Context context) {
        this.context = context;
        // Sized from the table: 59 slots for the 59 entries.
        this.itemViews = new View[getEffectCount()];
    }

    /**
     * Inflates one effect tile for a table entry. The tile has a two-line centered white label
     * taken from effect_names at the entry's index, plus the entry's icon, and is marked selected
     * if it is the current effect.
     */
    private View createItemView(final int[] item) {
        LinearLayout itemView;
        itemView = (LinearLayout) View.inflate(context, AppLayouts.effect_item, null);
        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Selection is updated before the listener runs, without scrolling, since the
                // tapped tile is already on screen. The listener is called without a null check,
                // so setListener must come first.
                setSelectedEffect(item[3], false);
                listener.onEffectSelected(item[1], item[2]);
            }
        });

        TextView textView = (TextView) itemView.findViewById(AppViewIds.effect_name);
        textView.setSingleLine(false);
        textView.setLines(2);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTextColor(Color.WHITE);
        String[] effectNames = context.getResources().getStringArray(AppArrays.effect_names);

        textView.setText(effectNames[item[3]]);

        ImageView imageView = (ImageView) itemView.findViewById(AppViewIds.effect_icon);
        // The cast requires the icon resource to be a bitmap drawable; its pixel width plus 10
        // sets the tile width below.
        BitmapDrawable effectImage = (BitmapDrawable) context.getResources().getDrawable(item[0]);
        imageView.setImageDrawable(effectImage);

        if (item[3] == selectedEffect) {
            itemView.setSelected(true);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(effectImage.getBitmap().getWidth() + 10, LinearLayout.LayoutParams.WRAP_CONTENT);

        itemView.setLayoutParams(params);
        // Overwrites any earlier view for this index, so itemViews tracks the latest row built for
        // the group.
        itemViews[item[3]] = itemView;
        return itemView;
    }

    /**
     * Reads the index of the last entry of the last group, 58, and adds one, giving 59. This holds
     * only while that entry has the highest index.
     */
    public int getEffectCount() {
        int groupIndex = effectGroups.length - 1;
        int groupLength = effectGroups[groupIndex].length - 1;
        int lastIndex = effectGroups[groupIndex][groupLength][3];

        int total = lastIndex + 1;

        return total;

    }

    /**
     * Scrolls the first visible child of the tab content frame so that the given tile's left edge
     * is at the start. Every child is cast to HorizontalScrollView.
     */
    void scrollToVisible(FrameLayout frame, View child) {
        for (int i = 0; i < frame.getChildCount(); i++) {
            HorizontalScrollView scroll = (HorizontalScrollView) frame.getChildAt(i);

            if (scroll.getVisibility() == View.VISIBLE) {
                scroll.scrollTo(child.getLeft(), child.getTop());
                break;
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Looks up an effect by transition type and subtype, switches the tab or spinner to its group,
     * and marks the effect selected with scrolling. The break leaves only the inner loop, so later
     * groups are still scanned; with no match nothing changes. Before getView has run, only
     * selectedTab and selectedEffect are recorded, and they are applied when the views are built.
     */
    public void selectEffect(int transitionId, int subType) {
        for (int i = 0; i < effectGroups.length; i++) {
            for (int j = 0; j < effectGroups[i].length; j++) {
                int spec[] = effectGroups[i][j];

                if (spec[1] == transitionId && spec[2] == subType) {
                    selectedTab = i;
                    if (tabHost != null) {
                        tabHost.setCurrentTab(selectedTab);
                    } else if (rootView != null) {
                        ((Spinner) rootView.findViewById(AppViewIds.group_spinner)).setSelection(selectedTab);
                    }
                    setSelectedEffect(spec[3], true);
                    break;
                }
            }
        }

    }

    @Override
    public View createTabContent(String tag) {
        // Tags are the group indexes written by getView, so parsing the tag gives the group row to
        // build.
        return createTabScrollView(Integer.parseInt(tag));
    }

    public View getView() {

        // Built once. Later calls return the same view, so listeners and adapters are attached
        // only on the first call.
        if (rootView != null) return rootView;

        rootView =  View.inflate(context, AppLayouts.effect_panel, null);

        ImageButton closeButton = (ImageButton) rootView.findViewById(AppViewIds.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    // The close button reports onClose and then onApply, in that order, and does
                    // nothing when no listener is set.
                    listener.onClose();
                    listener.onApply();
                }
            }
        });

        Spinner spinnerEffectGroup = (Spinner) rootView.findViewById(AppViewIds.group_spinner);

        // A layout with a group spinner gets spinner mode; otherwise the layout must provide a
        // TabHost for the setup below.
        if (spinnerEffectGroup != null) {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    context, AppArrays.effect_group_names,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerEffectGroup.setAdapter(adapter);

            if (selectedTab != -1) {
                spinnerEffectGroup.setSelection(selectedTab);
            }

            spinnerEffectGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                           long l) {
                    // Each choice builds a fresh row for the chosen group. The new row is added
                    // before the old one is removed, and its tiles replace the old ones in
                    // itemViews.
                    final HorizontalScrollView scrollView = createTabScrollView(position);
                    LinearLayout frame = (LinearLayout) rootView.findViewById(AppViewIds.effect_container);
                    frame.addView(scrollView);
                    if (selectedScroll != null) {
                        frame.removeView(selectedScroll);
                    }
                    selectedScroll = scrollView;
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        } else {
            tabHost = (TabHost) rootView.findViewById(AppViewIds.tab_host);
            // setup() is required before adding tabs to a TabHost found in an inflated layout
            // rather than in a TabActivity.
            tabHost.setup();

            for (int i = 0; i < effectGroups.length; i++) {
                String[] tabNames = context.getResources().getStringArray(AppArrays.effect_group_names);
                // The tab tag is the group index as text, which createTabContent reads back; this
                // panel serves as the content factory.
                TabHost.TabSpec spec = tabHost.newTabSpec("" + i);
                spec.setContent(this);
                spec.setIndicator(tabNames[i]);
                tabHost.addTab(spec);
            }
            if (selectedTab != -1) {
                tabHost.setCurrentTab(selectedTab);
            }
        }
        return rootView;
    }

    /**
     * Moves the selected state from the previous tile to the new one, and does nothing when the
     * index is unchanged. Views are touched only once the root view exists, and scrolling happens
     * only in tab mode. The index is recorded in every case.
     */
    void setSelectedEffect(int selected, boolean scroll) {
        if (selected != selectedEffect) {

            if (rootView != null) {
                if (selectedEffect != -1 && itemViews[selectedEffect] != null) {
                    itemViews[selectedEffect].setSelected(false);
                }
                if (itemViews[selected] != null) {
                    itemViews[selected].setSelected(true);
                }
                if (scroll && tabHost != null && itemViews[selected] != null) {
                    scrollToVisible(tabHost.getTabContentView(), itemViews[selected]);
                }
            }
            selectedEffect = selected;

        }
    }

    public HorizontalScrollView createTabScrollView(int groupIndex) {

        // Nesting: the scroll view holds a horizontal layout, which holds a horizontal panel with
        // one tile per entry of the group.
        final HorizontalScrollView scrollView = new HorizontalScrollView(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        scrollView.addView(layout);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(panel);

        for (int i = 0; i < effectGroups[groupIndex].length; i++) {
            final View itemView = createItemView(effectGroups[groupIndex][i]);
            panel.addView(itemView);
            if (effectGroups[groupIndex][i][3] == selectedEffect) {
                // Deferred with post so the tile's position is read on a later pass of the message
                // queue, once the new row may have been laid out. Read at once, the position would
                // still be 0.
                panel.post(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(itemView.getLeft(), itemView.getTop());
                    }
                });
            }
        }

        return scrollView;
    }

    public interface Listener {
        /**
         * Receives columns 1 and 2 of the chosen entry, the transition type and subtype; the none
         * entry sends -1, -1.
         */
        public void onEffectSelected(int id, int direction);

        public void onClose();

        public void onApply();
    }

}
