package com.bravetro.xiialive.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.callbacks.ToggleListener;

/**
 * A list item view with title texts, an image art and an expandable
 * action bar.
 */
@SuppressWarnings("ConstantConditions")
public final class ListItemView extends LinearLayout {

    /**
     * Listen to click event to toggle the list item's action bar.
     */
    final class ExpandClickListener implements OnClickListener {

        /**
         * A user click toggles the state, so fromUI is passed as true.
         */
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.expandButton:
                    applyExpanded(!expanded, true);
                    break;

                default:
                    break;
            }
        }

    }

    /** The listener for action bar button toggles and expand changes. */
    private ToggleListener actionBarListener;

    public ImageArtView imageArt;
    private TextView titleView, subTitleView, bottomView;

    private ImageView activeBar;
    private View expandBottomLine;

    /**
        Expand button, selected while the action bar is expanded.
    */
    private ImageButton expandButton;

    /**
     * These stay null until the dropdown is first expanded. Until then the setters only record
     * their state in the fields below, and applyExpanded replays it after inflation.
     */
    private CCompoundButton shareButton;
    private CCompoundButton favStationButton;
    private CCompoundButton favSongButton;
    private CCompoundButton alarmButton;
    private CCompoundButton buyButton;

    /** Intermediate rectangle for hit test of view. */
    private Rect hitRect = new Rect();

    /**
     * Starts false. Only applyExpanded changes it.
     */
    private boolean expanded;
    private View dropdownView;

    /**
        Position of this item, passed on to the action bar listener.
    */
    public int position;

    /**
        Id of this item.
     */
    public long itemId;

    /**
        Forwards user check-change events of the action bar buttons
        to the action bar listener.
     */
    private CCompoundButton.OnCheckedChangeListener checkedListener = new CCompoundButton.OnCheckedChangeListener() {

        @Override
        public boolean onCheckedChanged(CCompoundButton btn, boolean isChecked, boolean fromUser) {
            // Only user-made changes are forwarded. Programmatic setChecked calls, including the
            // state replay done after inflation, never reach the listener.
            if ( fromUser && actionBarListener != null ) {
                actionBarListener.onCheckedChanged( btn, isChecked, position );
            }
            return false;
        }
    };

    private ListItemView(Context context, AttributeSet attrs) {
        super(context, null);

        setBackgroundColor( Color.TRANSPARENT );
        setOrientation( VERTICAL );

        // The merge layout is attached directly to this view, so its root children become children
        // of this layout. onTouchEvent relies on that through getChildAt(0).
        LayoutInflater.from(context).inflate(R.layout.merge_list_item_common, this, true);

        /** Image Art View texts */
        imageArt = (ImageArtView) this.findViewById(R.id.imageArt);
        titleView = (TextView) this.findViewById( R.id.titleText );
        subTitleView = (TextView) this.findViewById( R.id.subText );
        bottomView = (TextView) this.findViewById( R.id.bottomText );

        imageArt.setDefaultImageResource(R.drawable.ic_empty_image_art);

        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        subTitleView.setSingleLine();
        subTitleView.setEllipsize(TextUtils.TruncateAt.END);

        bottomView.setSingleLine();
        bottomView.setEllipsize(TextUtils.TruncateAt.END);

        /** Selected Active Bar */
        activeBar = (ImageView) this.findViewById( R.id.activeBar );

        /** Expand Button */
        expandButton = (ImageButton) findViewById( R.id.expandButton );
        // This is kept non-focusable so it does not take focus away from the row; the action
        // buttons below are handled the same way.
        expandButton.setFocusable( false );
        expandButton.setOnClickListener( new ExpandClickListener() );

        expandBottomLine = findViewById( R.id.expandBottomLine );
    }

    public ListItemView( final Context context ) {
        this(context, null);
    }

    /**
     * Sets the title text of this view, will simply apply it to the
     * {@link R.id.titleText} of this view.
     */
    public final void setTitleText(String text) {
        titleView.setText(text);
    }

    /**
     * Sets the title hint of this view, will simply apply it to the
     * {@link R.id.titleText} of this view.
     */
    public final void setTitleHint(int resId) {
        titleView.setHint(resId);
    }

    /**
     * Sets the sub-title text of this view, will simply apply it to the
     * {@link R.id.subText} of this view.
     */
    public final void setSubTitleText(String text) {
        subTitleView.setText( text );
    }

    /**
     * Sets the sub-title hint of this view, will simply apply it to the
     * {@link R.id.subText} of this view.
     */
    public final void setSubTitleHint(int resId) {
        subTitleView.setHint( resId );
    }

    /**
     * Sets the desired bottom text content of this view, will simply apply
     * it to the {@link R.id.bottomText} of this view.
     */
    public final void setBottomText(String text) {
        bottomView.setText(text);
    }

    /** Gets the {@link R.id.titleText} of this view */
    public final TextView getTitleText() {
        return this.titleView;
    }

    public final void setImageArtVisible(boolean visible) {
        imageArt.setVisibility( visible ? VISIBLE : GONE );
    }

    /** Field to remember state of the view */
    private boolean shareEnabled = true;

    /** Field to remember state of the view */
    private boolean favStationEnabled = true;

    /** Field to remember state of the view */
    private boolean favSongEnabled = true;

    /** Field to remember state of the view */
    private boolean alarmEnabled = true;

    /** Field to remember state of the view */
    private boolean buyEnabled = true;

    /** Sets the share enabled state for the share button. */
    public final void setShareEnabled(boolean enabled) {
        // The state is always recorded, even before the button exists, so a later inflation can
        // apply it.
        shareEnabled = enabled;
        if ( shareButton != null ) {
            shareButton.setEnabled( enabled );
        }
    }

    /** Enable/disable the favorite station button */
    public final void setFavStationEnabled(boolean enabled) {
        favStationEnabled = enabled;
        if ( favStationButton != null ) {
            favStationButton.setEnabled( enabled );
        }
    }

    /** Enable/disable the favorite song button */
    public final void setFavSongEnabled(boolean enabled) {
        favSongEnabled = enabled;
        if ( favSongButton != null ) {
            favSongButton.setEnabled( enabled );
        }
    }

    /** Enable/disable the alarm button */
    public final void setAlarmEnabled(boolean enabled) {
        alarmEnabled = enabled;
        if ( alarmButton != null ) {
            alarmButton.setEnabled( enabled );
        }
    }

    /**
     * Recorded so the state survives until the dropdown is inflated.
     */
    private boolean favStationChecked;

    /** Applies check state to the favorite station action button. */
    public final void setFavStationChecked(boolean checked) {
        favStationChecked = checked;
        if ( favStationButton != null ) {
            favStationButton.setChecked( checked );
        }
    }

    /** Enable/disable the buy button */
    public final void setBuyEnabled(boolean enabled) {
        buyEnabled = enabled;
        if ( buyButton != null ) {
            buyButton.setEnabled(enabled);
        }
    }

    private boolean favSongChecked;

    /** Applies check state to the favorite song action button. */
    public final void setFavSongChecked(boolean checked) {
        favSongChecked = checked;
        if ( favSongButton != null ) {
            favSongButton.setChecked( checked );
        }
    }

    private boolean alarmChecked;

    /** Applies check state to the alarm action button. */
    public final void setAlarmChecked(boolean checked) {
        alarmChecked = checked;
        if ( alarmButton != null ) {
            alarmButton.setChecked( checked );
        }
    }

    /**
     * Sets the active bar of this view to be visible (if true) or hidden
     * (if false).
     */
    public final void setActiveBarEnabled(boolean enabled) {
        activeBar.setVisibility( enabled ? VISIBLE : GONE );
    }

    public final void setExpandButtonDisabled(boolean disabled) {
        expandButton.setVisibility( disabled ? GONE : VISIBLE );
    }

    /**
     * Applies the expanded state of this view.
     *
     * @see #applyExpanded(boolean, boolean)
     */
    public final void setActionBarExpanded(boolean expand) {
        // A programmatic change, so fromUI is false.
        applyExpanded( expand, false );
    }

    /**
     * Sets the {@link ToggleListener} for the action bar button
     * click events.
     */
    public final void setOnListActionBarListener(ToggleListener listener) {
        actionBarListener = listener;
    }

    /**
     * Applies the "expanded" state of this view.
     *
     * @param fromUI if there's a UI interaction while this apply is called
     */
    private void applyExpanded(boolean expand, boolean fromUI) {
        // If the state does not change, nothing happens, and the listener is not called either.
        if ( expand != expanded ) {
            expanded = expand;
            // inflate the dropdown action bar if necessary
            if ( dropdownView == null && expand ) {
                ViewStub stubView = (ViewStub) findViewById( R.id.stubListItemDropdown );
                dropdownView = stubView.inflate();

                // bring out some views for faster access
                CCompoundButton btnShare = (CCompoundButton) findViewById( R.id.btnActionShare );
                CCompoundButton btnAlarm = (CCompoundButton) findViewById( R.id.btnActionAlarm );
                CCompoundButton btnSong = (CCompoundButton) findViewById( R.id.btnActionTag );
                CCompoundButton btnStation = (CCompoundButton) findViewById( R.id.btnActionFav );
                CCompoundButton btnBuy = (CCompoundButton) findViewById( R.id.btnActionBuy );

                // apply and refine attributes
                btnShare.setFocusable( false );
                btnAlarm.setFocusable( false );
                btnSong.setFocusable( false );
                btnStation.setFocusable( false );
                btnBuy.setFocusable( false );

                // Replay the state recorded before the buttons existed. Share and buy have no
                // recorded checked state, so only alarm, song and station are restored.
                btnShare.setEnabled( shareEnabled );
                btnStation.setEnabled( favStationEnabled );
                btnSong.setEnabled( favSongEnabled );
                btnAlarm.setEnabled( alarmEnabled );
                btnBuy.setEnabled( buyEnabled );

                btnAlarm.setChecked( alarmChecked );
                btnSong.setChecked( favSongChecked );
                btnStation.setChecked( favStationChecked );

                // apply our listeners

                btnShare.setOnCheckedChangeListener( checkedListener );
                btnAlarm.setOnCheckedChangeListener( checkedListener );
                btnStation.setOnCheckedChangeListener( checkedListener );
                btnSong.setOnCheckedChangeListener( checkedListener );
                btnBuy.setOnCheckedChangeListener( checkedListener );

                // save for later use
                shareButton = btnShare;
                favStationButton = btnStation;
                favSongButton = btnSong;
                alarmButton = btnAlarm;
                buyButton = btnBuy;
            }

            // change dropdown button & visibility
            if ( dropdownView != null ) {
                expandButton.setSelected( expand );
                dropdownView.setVisibility( expand ? VISIBLE : GONE ); // dropdown view

                expandBottomLine.setVisibility( expand ? GONE : VISIBLE ); // expand button bottom line
            }

            if ( actionBarListener != null ) {
                // Called on every real change of state, even when no dropdown view exists yet.
                actionBarListener.onChannelChanged(this, position, expand, fromUI);
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // A down outside the first child is consumed here without reaching super. The row's press
        // and click handling never starts for touches in the dropdown area.
        if ( action == MotionEvent.ACTION_DOWN ) {
            View view;
            /** Only the first child's area handles touches */
            if (null != (view = getChildAt(0))) {
                // The hit rect is in this view's coordinates, the same space as event.getX() and
                // getY().
                view.getHitRect(hitRect);
                final int x = (int) event.getX(), y = (int) event.getY();

                /** Pass on touches within the first child */
                if (hitRect.contains(x, y)) {
                    return super.onTouchEvent(event);
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
