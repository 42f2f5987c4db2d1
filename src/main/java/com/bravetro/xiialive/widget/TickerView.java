/*
 * Shows a one-line ticker that alternates between a station name and a now-playing string, with an
 * optional persistent text that overrides both. The view is a ViewSwitcher with two marquee text
 * children built by makeView. The public setters only post messages to TickerHandler, which keeps
 * the three strings and a small state. The handler decides whether to animate to the other child
 * (setText) or to rewrite the visible one in place (setCurrentText). When the visible child
 * finishes or reaches an edge of its marquee, its listener posts NEXT_TEXT, which flips to the
 * other string when that string is non-empty.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.util2.FontCache;

import java.lang.ref.WeakReference;

public class TickerView extends ViewSwitcher implements ViewSwitcher.ViewFactory {

    private int textColor = 0;
    private int edgeColor = 0;
    /**
     * textSize is in pixels, because getDimension converts the attribute to px and makeView
     * applies it with COMPLEX_UNIT_PX. These defaults survive when an attribute is absent, because
     * the constructor's loop visits only the indices the TypedArray holds.
     */
    private float textSize = 15f;
    private float edgeFade = 0f;
    private int fontIndex = 6;

    public TickerView(Context context) {
        this(context, null);
    }

    public TickerView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.tickerViewStyle);
    }

    public TickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        final TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.TickerView, defStyle, 0);

        final int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            final int attr = array.getIndex(i);
            if (attr == 2) {
                textColor = array.getColor(attr, 0);
            } else if (attr == 0) {
                edgeColor = array.getColor(attr, 0);
            } else if (attr == 3) {
                textSize = array.getDimension(attr, textSize);
            } else if (attr == 1) {
                edgeFade = array.getFloat(attr, 0);
            } else if (attr == 4) {
                fontIndex = array.getInt(attr, fontIndex);
            }
        }
        array.recycle();

        final Animation inAnimation = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
        final Animation outAnimation = AnimationUtils.loadAnimation(context, R.anim.push_up_out);
        setInAnimation(inAnimation);
        setOutAnimation(outAnimation);

        // Only the incoming animation is watched, so the marquee of the newly shown child starts
        // after it has fully slid in, not while the old one is leaving.
        inAnimation.setAnimationListener(animationListener);

        // setFactory builds both children at once through makeView, so the style fields above must
        // already be read at this point.
        setFactory(this);

        // Created last; the marquee listener reads messageHandler only when it fires, which is
        // after construction. A no-argument Handler binds to the Looper of the constructing
        // thread, so all ticker state is changed on that thread.
        messageHandler = new TickerHandler(this);
    }

    @Override
    public View makeView() {
        // Called by setFactory for each child. Each child fills the switcher, and the typeface is
        // left at the default when FontCache returns null.
        final MarqueeTextView textView = new MarqueeTextView(getContext());
        textView.setTextColor(textColor);
        textView.setTextShadow(0.0001f, 0f, edgeFade, edgeColor);
        textView.setTextSizeDimension(TypedValue.COMPLEX_UNIT_PX, textSize);

        final Typeface typeface = FontCache.getTypeface(getContext(), fontIndex);
        if (null != typeface) {
            textView.setTypeface(typeface);
        }

        textView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Clicks on either child are forwarded, so a click listener set on the ticker itself
        // receives them.
        textView.setOnClickListener(clickListener);

        return textView;
    }

    /**
     * Applies to the children that already exist; both are created in the constructor.
     */
    public void setTextColor(int color) {
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            ((MarqueeTextView) getChildAt(i)).setTextColor(color);
        }
    }

    public final void setChildTextSize(int unit, float size) {
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            ((MarqueeTextView) getChildAt(i)).setTextSizeDimension(unit, size);
        }
    }

    public final void setChildShadow(float radius, float dx, float dy, int color) {
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            ((MarqueeTextView) getChildAt(i)).setTextShadow(0.0001f, 0f, dy, color);
        }
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public final void onClick(View v) {
            TickerView.this.performClick();
        }
    };

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // getCurrentView is the child that just slid in. Its marquee is started only when its
            // handler's isIdle check passes.
            final MarqueeTextView textView = (MarqueeTextView) getCurrentView();
            if (textView.handler.isIdle()) {
                textView.handler.startMarquee();
            }
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    private MarqueeTextView.OnMarqueeListener marqueeListener = new MarqueeTextView.OnMarqueeListener() {
        @Override
        public final void onMarqueeFinished(MarqueeTextView v) {
            // The finished child is disabled before the next text is requested, and NEXT_TEXT is
            // sent without delay.
            v.setEnabled(false);
            messageHandler.sendEmptyMessage(TickerHandler.NEXT_TEXT);
        }

        @Override
        public final void onMarqueeEdge(MarqueeTextView v, boolean right) {
            // Reaching an edge holds the text still for 8000 ms (8 seconds) before NEXT_TEXT.
            // setPersistentText removes this pending message.
            v.setEnabled(false);

            final Message message = messageHandler.obtainMessage();
            message.what = TickerHandler.NEXT_TEXT;
            message.arg1 = right ? 1 : 0;
            messageHandler.sendMessageDelayed(message, 8000);
        }
    };

    private TickerHandler messageHandler;

    /**
     * The setters only post messages, so every state change happens in handleMessage in queue
     * order; for example, setStationName followed by setNowPlaying is applied in that order.
     */
    public void setStationName(String stationName) {
        final TickerHandler handler = messageHandler;
        final Message message = handler.obtainMessage();
        message.what = TickerHandler.SET_STATION;
        message.obj = stationName;
        handler.sendMessage(message);
    }

    public void setNowPlaying(String nowPlaying) {
        final TickerHandler handler = messageHandler;
        final Message message = handler.obtainMessage();
        message.what = TickerHandler.NOW_PLAYING;
        message.obj = nowPlaying;
        handler.sendMessage(message);
    }

    /**
     * Queued NEXT_TEXT messages, including a delayed one, are dropped first, so no scheduled
     * rotation runs right after the persistent text changes.
     */
    public void setPersistentText(String persistent) {
        final TickerHandler handler = messageHandler;
        handler.removeMessages(TickerHandler.NEXT_TEXT);

        final Message message = handler.obtainMessage();
        message.what = TickerHandler.USER_TEXT;
        message.obj = persistent;
        handler.sendMessage(message);
    }

    /**
     * Animates to the other child. The marquee listener moves from the outgoing child to the
     * incoming one, so only the visible child can post NEXT_TEXT.
     */
    private void setText(String text) {
        ((MarqueeTextView) getCurrentView()).setOnMarqueeListener(null);

        final MarqueeTextView textView = (MarqueeTextView) getNextView();
        textView.setOnMarqueeListener(marqueeListener);
        textView.setText(text);
        textView.setEnabled(true);

        showNext();
    }

    /**
     * Rewrites the visible child without an animation and without moving the marquee listener.
     */
    private void setCurrentText(String text) {
        final MarqueeTextView textView = (MarqueeTextView) getCurrentView();
        textView.setText(text);
    }

    /**
     * A static nested class that holds only a weak reference to the view, so queued or delayed
     * messages do not keep the ticker reachable. Each case that touches the view first checks that
     * the reference is still set.
     */
    static final class TickerHandler extends Handler {

        public final static int NEXT_TEXT = 1;
        public final static int SET_STATION = 2;
        public final static int NOW_PLAYING = 3;
        public final static int USER_TEXT = 4;

        private String stationName;
        private String nowPlaying;
        private String persistentText;

        private final static int NONE = 0;
        private final static int STATION = 1;
        private final static int NOW = 2;

        /**
         * Records which string the ticker last switched to (STATION or NOW); NONE means neither
         * string had text.
         */
        private int currentState = NONE;

        private WeakReference<TickerView> viewRef;

        public TickerHandler(TickerView view) {
            viewRef = new WeakReference<TickerView>(view);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case NEXT_TEXT: {
                final TickerView view = viewRef.get();
                // Rotation is skipped while a persistent text is set. Example: in state STATION
                // with nowPlaying "Song", the state moves to NOW and the view animates to "Song".
                // With nowPlaying empty, the station name is only rewritten in place, so the
                // ticker stays on it.
                if (null != view && CsvUtil.isNullOrEmpty(persistentText)) {
                    if (STATION == currentState) {
                        if (!CsvUtil.isNullOrEmpty(nowPlaying)) {
                            currentState = NOW;
                            view.setText(nowPlaying);
                        }
                        else {
                            view.setCurrentText(stationName);
                        }
                    }
                    else if (NOW == currentState) {
                        if (!CsvUtil.isNullOrEmpty(stationName)) {
                            currentState = STATION;
                            view.setText(stationName);
                        }
                        else {
                            view.setCurrentText(nowPlaying);
                        }
                    }
                    else if (!CsvUtil.isNullOrEmpty(stationName)) {
                        currentState = STATION;
                        view.setText(stationName);
                    }
                    else if (!CsvUtil.isNullOrEmpty(nowPlaying)) {
                        currentState = NOW;
                        view.setText(nowPlaying);
                    }
                    else {
                        // There is nothing to show here, so the current child receives
                        // stationName, which is null or empty at this point.
                        view.setCurrentText(stationName);
                    }
                }
            }
            break;
            case SET_STATION: {
                final String text = (String) msg.obj;

                String changeText = null;
                // Only a changed value can switch the display; an equal value leaves currentState
                // and the view as they are. Clearing the station falls back to the now-playing
                // text, or to "" with state NONE when that is empty too.
                if (!CsvUtil.equalsNullSafe(text, stationName)) {
                    if (CsvUtil.isNullOrEmpty(text)) {
                        if (CsvUtil.isNullOrEmpty(nowPlaying)) {
                            currentState = NONE;
                            changeText = "";
                        }
                        else {
                            currentState = NOW;
                            changeText = nowPlaying;
                        }
                    }
                    else {
                        currentState = STATION;
                        changeText = text;
                    }
                }

                final TickerView view = viewRef.get();
                if (null != view && null != changeText) {
                    // While a persistent text is set, the new value is only stored. It shows when
                    // the persistent text is cleared or on a later rotation.
                    if (CsvUtil.isNullOrEmpty(persistentText)) {
                        view.setText(changeText);
                    }
                }
                // Stored even when the view is gone or the persistent text hides it.
                stationName = text;
            }
            break;
            case USER_TEXT: {
                final String text = (String) msg.obj;

                final TickerView view = viewRef.get();
                if (null != view) {
                    // Clearing the persistent text animates back to the string for currentState.
                    // Setting a new one rewrites the visible child in place, and rotation pauses
                    // because NEXT_TEXT checks persistentText.
                    if (!CsvUtil.equalsNullSafe(text, persistentText)) {
                        if (CsvUtil.isNullOrEmpty(text)) {
                            if (STATION == currentState) {
                                view.setText(stationName);
                            }
                            else if (NOW == currentState) {
                                view.setText(nowPlaying);
                            }
                            else {
                                view.setText("");
                            }
                        }
                        else {
                            view.setCurrentText(text);
                        }
                    }
                    // Stored only while the view is still reachable.
                    persistentText = text;
                }
            }
            break;
            case NOW_PLAYING: {
                final String text = (String) msg.obj;

                String changeText = null;
                // Mirrors SET_STATION with the roles swapped: clearing the now-playing text falls
                // back to the station name, or to "" with state NONE.
                if (!CsvUtil.equalsNullSafe(text, nowPlaying)) {
                    if (CsvUtil.isNullOrEmpty(text)) {
                        if (CsvUtil.isNullOrEmpty(stationName)) {
                            currentState = NONE;
                            changeText = "";
                        }
                        else {
                            currentState = STATION;
                            changeText = stationName;
                        }
                    }
                    else {
                        currentState = NOW;
                        changeText = text;
                    }
                }

                final TickerView view = viewRef.get();
                if (null != view && null != changeText) {
                    if (CsvUtil.isNullOrEmpty(persistentText)) {
                        view.setText(changeText);
                    }
                }
                nowPlaying = text;
            }
            break;
            }
        }

    } // class TickerHandler

} // class TickerView
