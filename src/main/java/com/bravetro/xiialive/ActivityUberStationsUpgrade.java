/*
 * Shows a three-page message pager that advances itself until the user touches it or it reaches
 * the last page, then lets the user accept or cancel the upgrade. SlideHandler posts the advance
 * messages; onPause and onResume hold and restart them through its running and paused flags.
 * Touching the pager or reaching page index 2 enables the accept button. Both buttons open
 * ActivityMain with an action, clear the stored page preference and finish. Back is blocked, so
 * one of the two buttons must be chosen.
 */
package com.bravetro.xiialive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.prefs.AppPrefs;
import com.bravetro.xiialive.widget.ActivePageView;
import com.bravetro.xiialive.widget.CTextView;

import java.lang.reflect.Field;

public class ActivityUberStationsUpgrade extends Activity {
    /**
     * Holds the action of the launching intent; the accept button passes it on to ActivityMain.
     */
    private String action;

    private SlideHandler slideHandler;

    private ViewPager viewPager;
    private ActivePageView pageSelector;
    private CTextView acceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_uberstations_upgrade);

        action = getIntent().getAction();

        acceptButton = (CTextView) findViewById(R.id.btnAcceptUpgrade);
        acceptButton.setOnClickListener(clickListener);

        final View cancelButton = findViewById(R.id.btnCancelUpgrade);
        cancelButton.setOnClickListener(clickListener);

        // View pager
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pageSelector = (ActivePageView) findViewById(R.id.activePageSelector);

        // Slow scroll a bit
        try {
            ViewPager pager = viewPager;

            final Field fOfField = ViewPager.class.getDeclaredField("mScroller");
            fOfField.setAccessible(true);

            Scroller scroller = new SlowScroller(
                    pager.getContext(),
                    new DecelerateInterpolator()
            );

            fOfField.set(pager, scroller);
        } catch (NoSuchFieldException e) {
            // Ignore
        } catch (IllegalArgumentException e) {
            // Ignore
        } catch (IllegalAccessException e) {
            // Ignore
        }

        int[] pageResources = {
                R.string.splash_uberstations_upgrade_msg1,
                R.string.splash_uberstations_upgrade_msg2,
                R.string.splash_uberstations_upgrade_msg3
        };

        pageSelector.setMaxItems(pageResources.length);

        // pageSelector is sized to the page count before the listener starts reporting selected
        // positions.
        viewPager.setOnPageChangeListener(pageChangeListener);
        SplashPagerAdapter pagerAdapter = new SplashPagerAdapter(this, pageResources);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnTouchListener(touchListener);

        slideHandler = new SlideHandler();

        // After recreation the slide resumes only if it was still running and the accept button
        // keeps its state; a fresh start disables accept and starts the slide.
        if (savedInstanceState != null) {
            acceptButton.setEnabled(savedInstanceState.getBoolean("button_enabled", false));

            viewPager.setCurrentItem(savedInstanceState.getInt("viewpager_position", 0), false);

            if (savedInstanceState.getBoolean("slide_running", false)) {
                slideHandler.startSlide();
            }
        } else {
            acceptButton.setEnabled(false);
            slideHandler.startSlide();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // paused starts false, so the first onResume does not queue a second message beside the
        // one startSlide already sent.
        if (slideHandler.running && slideHandler.paused) {
            slideHandler.paused = false;
            // After a pause the next advance comes 4000 ms later, the same delay as the first one.
            slideHandler.sendEmptyMessageDelayed(1, 4000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (slideHandler.running && !slideHandler.paused) {
            // The pending advance is dropped so no page change happens while the activity is
            // paused.
            slideHandler.removeMessages(1);
            slideHandler.paused = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("viewpager_position", viewPager.getCurrentItem());
        outState.putBoolean("button_enabled", acceptButton.isEnabled());
        outState.putBoolean("slide_running", slideHandler.running);
    }

    @Override
    public void onBackPressed() {
        // Do nothing, just show a toast
        Toast.makeText(this, "Please make a selection!", Toast.LENGTH_SHORT).show();
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Any touch ends the automatic slide for good and enables accept; returning false lets
            // the pager still handle the swipe.
            slideHandler.removeMessages(1);
            slideHandler.running = false;

            acceptButton.setEnabled(true);

            return false;
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both buttons open ActivityMain: accept forwards the incoming action if there was
            // one, and cancel uses the dir-picker action.
            Intent intent = new Intent(ActivityUberStationsUpgrade.this, ActivityMain.class);
            final int id = v.getId();

            if (R.id.btnAcceptUpgrade == id) {

                if (action != null) {
                    intent.setAction(action);
                }

            } else if (R.id.btnCancelUpgrade == id) {
                // Launch dir picker activity
                intent.setAction("com.bravetro.xiialive.showdirpicker");
            }

            // Writing 0 happens on both choices, so accept and cancel both leave this screen
            // behind.
            AppPrefs.setUberstationsPageEnabled(0);

            startActivity(intent);

            finish();
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int nextPage) {
        }

        @Override
        public void onPageScrolled(int currentPage, float yOffset, int yOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            pageSelector.setSelectedItem(position);

            // Position 2 is the last of the three pages, so reaching it by swipe or by the slide
            // enables accept.
            if (2 == position) {
                acceptButton.setEnabled(true);
            }
        }
    };


    @SuppressLint("HandlerLeak")
    final class SlideHandler extends Handler {
        /**
         * running means advance messages are being sent; paused means they were removed by onPause
         * and must be sent again by onResume.
         */
        boolean running = false;
        boolean paused = false;

        public final void startSlide() {
            // A second call while running would queue duplicate messages and make pages skip.
            if (running) {
                // Do nothing
                return;
            }

            running = true;
            // Message 1 advances the pager: the first one comes after 4000 ms, each later one
            // after 3000 ms.
            sendEmptyMessageDelayed(1, 4000);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    int pagerLength = viewPager.getAdapter().getCount();
                    int nextPosition = viewPager.getCurrentItem() + 1;

                    // Example with three pages: 0 moves to 1, 1 moves to 2, and at 2 the next
                    // position 3 equals the count, so the slide stops.
                    if (nextPosition < pagerLength) {
                        viewPager.setCurrentItem(nextPosition, true);
                        sendEmptyMessageDelayed(1, 3000);
                    } else {
                        running = false;
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    public final class SlowScroller extends Scroller {
        /**
         * Every scroll runs for 1000 ms; the duration passed by the pager is ignored.
         */
        private int mDuration = 1000;

        public SlowScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    static final class SplashPagerAdapter extends PagerAdapter {
        LayoutInflater inflater;
        private int[] messageIds;

        public SplashPagerAdapter(Context context, int[] messageIds) {
            this.messageIds = messageIds;
            this.inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
            );
        }

        @Override
        public int getCount() {
            return messageIds.length;
        }

        @Override
        public boolean isViewFromObject(View conv, Object obj) {
            // The page's root view is the object returned by instantiateItem, and the cast expects
            // that root to be a RelativeLayout.
            return conv == (RelativeLayout) obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated without attaching it, then added to the pager by hand so it can
            // also be returned as the page key.
            View pageView = inflater.inflate(R.layout.viewpager_splash_text, container, false);
            CTextView messageText = (CTextView) pageView.findViewById(R.id.tvMessage);
            messageText.setText(messageIds[position]);

            ((ViewPager) container).addView(pageView);

            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            ((ViewPager) container).removeView((RelativeLayout) obj);
        }

    }
}
