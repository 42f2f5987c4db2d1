/*
 * Builds a bar of checkable action buttons from a list of action ids. It shows up to a set number
 * of them and moves the rest into an overflow popup, which a More button opens.
 * setActionsFromResources and setMaxVisibleItems clear both containers and call setActions.
 * setActions creates fresh buttons and restores each id's enabled and checked flags from
 * actionStates, so those flags outlive every rebuild. All clicks go through one internal listener
 * that closes the popup, reopens it for the More button, and otherwise passes the event to the
 * listener set by setOnCheckedChangeListener.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.popup.PlayerMorePopup;

import java.util.LinkedHashMap;

public class PlayerActionBar extends RowLayout {

    /**
     * Per-action flags keyed by action id, in insertion order; entries persist across rebuilds and
     * only their button reference is replaced.
     */
    public LinkedHashMap<Integer, ActionState> actionStates;
    private CCompoundButton.OnCheckedChangeListener checkedListener;

    /**
     * The last list passed to setActions, replayed by setMaxVisibleItems.
     */
    private int[] actionIds;
    private PlayerMorePopup overflowMenu;
    /**
     * Counts the More button itself whenever it is shown; defaults to 4.
     */
    private int maxVisibleItems;
    private int itemHeight;
    private int moreButtonHeight;

    public PlayerActionBar(Context context) {
        this(context, null);
    }

    public PlayerActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.playerActionBarStyle);
    }

    public PlayerActionBar(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        actionStates = new LinkedHashMap<Integer, PlayerActionBar.ActionState>(8);
        overflowMenu = new PlayerMorePopup(context);
        maxVisibleItems = 4;

        // When the two-argument constructor is used, style defaults come from the
        // playerActionBarStyle theme attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayerActionBar, defStyleAttr, 0);

        final int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            // Only indices 1 and 2 are read, as the item height and the More button height in
            // pixels; index 3 and any other index leave the fields at 0.
            if(attr != 3){
                if(attr == 1){
                    itemHeight = a.getDimensionPixelSize(attr, 0);
                } else if(attr == 2){
                    moreButtonHeight = a.getDimensionPixelSize(attr, 0);
                }
            }
        }
        a.recycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes the popup so it does not stay on screen after the bar leaves the window.
        if (overflowMenu != null) {
            overflowMenu.dismiss();
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    public void setOnCheckedChangeListener(CCompoundButton.OnCheckedChangeListener listener) {
        this.checkedListener = listener;
    }

    /**
     * Rebuilds the bar with the new limit while keeping each action's enabled and checked flags.
     */
    public void setMaxVisibleItems(int max) {
        final LinkedHashMap<Integer, ActionState> states = actionStates;

        maxVisibleItems = max;
        int[] actionIds = this.actionIds;

        // Clear all attached buttons
        if (actionIds != null) {
            // Drops the references to the old buttons before they are removed; setActions then
            // attaches the new ones.
            for (int i = 0; i < actionIds.length; i++) {
                int id = actionIds[i];
                ActionState as = states.get(id);
                if(as != null) as.button = null;
            }
        }

        removeAllViewsInLayout();
        // The popup's container is cleared as well, otherwise the overflow buttons would be added
        // a second time.
        overflowMenu.actionBar.removeAllViews();

        // Add buttons back
        if (actionIds != null) {
            setActions(actionIds);
        }
    }

    /**
     * Does nothing for a resource id of 0 or below; otherwise it reads an array of id resources
     * and rebuilds the bar.
     */
    public final void setActionsFromResources(int valuesResId, int maxVisibleItems) {
        if ( valuesResId > 0 ) {
            this.maxVisibleItems = maxVisibleItems;
            TypedArray a = getResources().obtainTypedArray(valuesResId);
            int[] actionIds = new int[a.length()];
            for (int i = 0; i < a.length(); i++) {
                // An entry that is not a resource id becomes 0.
                actionIds[i] = a.getResourceId(i, 0);
            }
            a.recycle();
            removeAllViewsInLayout();
            overflowMenu.actionBar.removeAllViews();
            setActions(actionIds);
        }
    }

    private void setActions(int[] actionIds) {
        Context context = getContext();
        LinkedHashMap<Integer, ActionState> states = actionStates;

        this.actionIds = actionIds;
        int startIndex = 0;

        // When the ids don't all fit, the More button takes the first slot. With a limit of 0 it
        // is the only child, and it uses the expanded icon and its own height.
        if(actionIds.length > maxVisibleItems){
            CCompoundButton moreButton = createActionButton(context, R.id.btnActionMore, itemCheckListener);
            if(maxVisibleItems == 0){
                moreButton.setImageDrawable(getActionIcon(context, R.id.btnActionMore, true));
                moreButton.setContentDescription(getAccessibilityLabel(context, R.id.btnActionMore));
                addView(moreButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, moreButtonHeight));
            } else {
                addView(moreButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
            }
            // The More button is never stored in actionStates.
            startIndex = 1;
        }

        // Add visible buttons to the main layout
        final int n = Math.min(actionIds.length, Math.max(0, maxVisibleItems - startIndex));
        // n counts the action buttons in the bar. With 6 ids and a limit of 4, the More button
        // uses one slot and n is 3; with 3 ids and a limit of 4 there is no More button and n is
        // 3.
        for (int i = 0; i < n; i++) {
            // Adds the first n ids in reverse order, so for n of 3 that is ids 2, 1 and 0.
            int id = actionIds[n - 1 - i];
            CCompoundButton button = createActionButton(context, id, itemCheckListener);
            addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));

            // A new state starts enabled and unchecked; an existing one keeps its flags and takes
            // the new button.
            ActionState as = states.get(id);
            if(as == null){
                as = new ActionState(button);
                states.put(id, as);
            } else {
                as.button = button;
            }

            button.setEnabled(as.enabled);
            button.setChecked(as.checked);
        }

        // Add remaining buttons to the overflow menu
        if(actionIds.length > n) {
            for (int i = n; i < actionIds.length; i++) {
                int id = actionIds[i];
                CCompoundButton button = createActionButton(context, id, itemCheckListener);
                overflowMenu.addButton(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));

                ActionState as = states.get(id);
                if(as == null){
                    as = new ActionState(button);
                    states.put(id, as);
                } else {
                    as.button = button;
                }

                button.setEnabled(as.enabled);
                button.setChecked(as.checked);
            }
        }
    }

    /**
     * Shared by every button in both the bar and the popup.
     */
    private final CCompoundButton.OnCheckedChangeListener itemCheckListener = new CCompoundButton.OnCheckedChangeListener() {

        @Override
        public final boolean onCheckedChanged(CCompoundButton buttonView, boolean isChecked, boolean byClick) {
            // Only pass the event to listener if checked by the user,
            // avoid programmatically selected buttons
            if(byClick){
                // Any user click closes the popup first, so choosing an item from it also closes
                // it.
                overflowMenu.dismiss();

                // The More button opens the popup anchored to the bar; its own check change is
                // never forwarded.
                if(R.id.btnActionMore == buttonView.getId()){
                    overflowMenu.showAnchored(PlayerActionBar.this);
                } else {
                    if(checkedListener != null)
                        return checkedListener.onCheckedChanged(buttonView, isChecked, byClick);
                }
            }
            // Programmatic changes, the More button, and clicks with no outer listener all return
            // false.
            return false;
        }
    };

    /**
     * Saved flags for one action id; button points at its current view, or is null between
     * rebuilds.
     */
    public static final class ActionState {
        public CCompoundButton button;
        public boolean checked;
        public boolean enabled;

        public ActionState() {
            super();
            checked = false;
            enabled = true;
        }

        /**
         * This constructor does not copy button state.
         *
         * @param button CCompoundButton
         */
        public ActionState(CCompoundButton button) {
            this();
            this.button = button;
        }
    }

    /**
     * Craft a new {@link CCompoundButton} action button
     *
     * @param context Context for drawable resource lookup
     * @param id action id
     * @return A new CompoundButton based image button
     */
    public static CCompoundButton createActionButton(Context context, int id, CCompoundButton.OnCheckedChangeListener checkedChangeListener) {
        // The action id doubles as the view id, which itemCheckListener uses to recognise the More
        // button.
        CCompoundButton b = new CCompoundButton(context);
        b.setId(id);
        b.setScaleType(ImageView.ScaleType.CENTER);
        b.setOnCheckedChangeListener(checkedChangeListener);
        // For an id outside the known set, both the icon and the label resolve to null.
        b.setImageDrawable(getActionIcon(context, id, false));
        b.setContentDescription(getAccessibilityLabel(context, id));
        return b;
    }

    /**
     * Maps each known action id to its accessibility string; an unknown id gets null.
     */
    private static CharSequence getAccessibilityLabel(Context context, int id) {
        int strRes = 0;
        if(R.id.btnActionMore == id){
            strRes = R.string.accessibility_more_button;
        } else if(R.id.btnActionFav == id){
            strRes = R.string.accessibility_fav_button;
        } else if(R.id.btnActionTag == id){
            strRes = R.string.accessibility_tag_button;
        } else if(R.id.btnActionShare == id){
            strRes = R.string.accessibility_share_button;
        } else if(R.id.btnActionSleepTimer == id){
            strRes = R.string.accessibility_sleeptimer;
        } else if(R.id.btnActionAlarm == id){
            strRes = R.string.accessibility_station_alarm;
        } else if(R.id.btnActionEq == id){
            strRes = R.string.accessibility_equalizer;
        } else if(R.id.btnActionVol == id){
            strRes = R.string.accessibility_open_volume_button;
        } else if(R.id.btnActionBuy == id){
            strRes = R.string.accessibility_buy_track;
        }
        return strRes == 0 ? null : context.getResources().getString(strRes);
    }

    /**
     * Looks up the theme attribute for the id, then loads the drawable resource it points to.
     * Returns null for an unknown id or for an attribute the theme doesn't set.
     */
    private static Drawable getActionIcon(Context context, int id, boolean expanded) {
        int[] attrs = null;
        if(R.id.btnActionMore == id){
            // The expanded variant is the one used when the bar shows nothing but the More button.
            attrs = expanded ? new int[] { R.attr.btnActionPlayerExpand } : new int[] { R.attr.btnActionPlayerMore };
        } else if(R.id.btnActionFav == id){
            attrs = new int[] { R.attr.btnActionPlayerFav };
        } else if(R.id.btnActionTag == id){
            attrs = new int[] { R.attr.btnActionPlayerTag };
        } else if(R.id.btnActionShare == id){
            attrs = new int[] { R.attr.btnActionPlayerShare };
        } else if(R.id.btnActionSleepTimer == id){
            attrs = new int[] { R.attr.btnActionPlayerSleepTimer };
        } else if(R.id.btnActionAlarm == id){
            attrs = new int[] { R.attr.btnActionPlayerAlarm };
        } else if(R.id.btnActionEq == id){
            attrs = new int[] { R.attr.btnActionPlayerEq };
        } else if(R.id.btnActionVol == id){
            attrs = new int[] { R.attr.btnActionPlayerVol };
        } else if(R.id.btnActionBuy == id){
            attrs = new int[] { R.attr.btnActionPlayerBuy };
        }

        int resId = 0;
        if(attrs != null){
            // Called with only an attribute array, this resolves against the context's current
            // theme.
            TypedArray ta = context.obtainStyledAttributes(attrs);
            resId = ta.getResourceId(0, 0);
            ta.recycle();
        }

        return resId == 0 ? null : context.getResources().getDrawable(resId);
    }
}
