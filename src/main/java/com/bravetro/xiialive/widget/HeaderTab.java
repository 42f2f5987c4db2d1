/*
 * Builds equal-width text tabs in a horizontal row and keeps the index of the selected tab in
 * currentTab. The selection is shown through each child's selected state, which the tab text color
 * list and background resource read. Clicks go through one shared listener that finds the tab's
 * index among the children, selects it, and then notifies.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.android.DroidLiveLite.R;

/**
 * Row of tabs above a list. A click on a tab selects it and reports its index, and whether the
 * selection changed; setCurrentTab selects without reporting.
 */
public class HeaderTab extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(int index, boolean changed);
    }

    private OnTabSelectedListener listener;
    private int currentTab;

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int index = indexOfChild(v);
            // This is computed before setCurrentTab updates currentTab, so a click on the tab that
            // is already selected reports changed as false.
            final boolean changed = index != currentTab;
            setCurrentTab(index);
            if (listener != null) {
                listener.onTabSelected(index, changed);
            }
        }
    };

    public HeaderTab(Context context) {
        this(context, null);
    }

    public HeaderTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * One tab per label; ids[i] becomes the id of tab i. The first tab is selected.
     */
    public void setTabs(int[] labelResIds, int[] ids) {
        removeAllViews();
        for (int i = 0; i < labelResIds.length; i++) {
            CTextView tab = new CTextView(getContext());
            // ids must be at least as long as labelResIds.
            tab.setId(ids[i]);
            tab.setText(labelResIds[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(getResources().getColorStateList(R.color.header_tab_text));
            tab.setBackgroundResource(R.drawable.header_tab_bg);
            tab.setOnClickListener(tabClickListener);
            // Width 0 with weight 1 splits the row equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        setCurrentTab(0);
    }

    public void setTabSelectionListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * There is no range check: an index outside the children is still stored, and every tab is
     * left unselected.
     */
    public void setCurrentTab(int index) {
        currentTab = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }
}
