/*
 * A view that keeps a volume and its maximum, reports changes to an optional listener, and shows
 * or hides itself with fade animations. Each fade's listener sets the view's visibility when the
 * fade starts or ends. With auto-hide on, a finger lift or cancel posts hideRunnable 3000 ms
 * later. Any other touch removes that pending hide. hideWithFade then marks the view hidden, and
 * from then on dispatchTouchEvent turns away every touch.
 */
package com.bravetro.xiialive.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.android.DroidLiveLite.R;

import java.lang.ref.WeakReference;

public class VolumeControlInf extends View {

    public interface OnVolumeControlListener {

        void onVolumeChange( int newVolume, boolean fromUser );
    }
    
    /**
     * Off by default, so touches never schedule a hide until setAutoHideEnabled(true) is called.
     */
    boolean autoHide = false;      
    int maxVolume;
    int volume;    

    private OnVolumeControlListener listener;
    /**
     * Only hideWithFade writes this field in this class. While it is true, every touch is refused,
     * and no method here sets it back to false.
     */
    public boolean hidden = false;
    
    /**
     * Its listener makes the view VISIBLE as the fade starts, so the view can be seen during the
     * whole fade-in.
     */
    public Animation fadeInAnimation;
    Animation fadeOutAnimation;
    
    /**
     * Calls hideWithFade, which also removes any further queued copies of this same runnable.
     */
    public final class HideRunnable implements Runnable {

        HideRunnable() {
        }

        @Override
        public final void run() {
            hideWithFade();
        }
    }
    
    /**
     * A single shared instance, so that removeCallbacks(hideRunnable) cancels everything posted
     * with it.
     */
    public HideRunnable hideRunnable = new HideRunnable();
    
    public VolumeControlInf( Context context ) {
        this( context, null );
    }
    
    public VolumeControlInf( Context context, AttributeSet attrs ) {
        // The default style comes from the volumeControlStyle theme attribute.
        this(context, attrs, R.attr.volumeControlStyle);
    }

    public VolumeControlInf( Context context, AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr);

        fadeInAnimation = AnimationUtils.loadAnimation( context, android.R.anim.fade_in );
        fadeOutAnimation = AnimationUtils.loadAnimation( context, android.R.anim.fade_out );

        fadeInAnimation.setAnimationListener(new VisibilityAnimationListener(this, VISIBLE));
        fadeOutAnimation.setAnimationListener(new VisibilityAnimationListener(this, GONE));        
    }

    public void setAutoHideEnabled( boolean enabled ) {
        this.autoHide = enabled;
    }

    /**
     * Hides this view with an animation, also stops the pending hide job, if
     * there's any.
     */
    public final void hideWithFade() {
        hidden = true;
        removeCallbacks( hideRunnable );
        // Stops a running animation, such as a fade-in, before the fade-out replaces it.
        clearAnimation();
        startAnimation( fadeOutAnimation );
    }

    public void setMaxVolume( int max ) {
        maxVolume = max;
    }

    /**
     * Stored as given, with no clamping to the range from zero to maxVolume and no listener call.
     */
    public void setVolume( int newVolume ) {
        volume = newVolume;
    }

     public int getVolume() {
         return volume;
     }

     public int getMaxVolume() {
         return this.maxVolume;
     }

     public void setOnVolumeControlListener( OnVolumeControlListener listener ) {
         this.listener = listener;
     }

     /**
      * Dropped silently when no listener has been set.
      */
     protected final void notifyVolumeChange( int volume, boolean fromUser ) {
         if ( listener != null ) {
             listener.onVolumeChange( volume, fromUser );
         }
     }




    /**
     * Intercept any touch event to stop the auto-hide job, and restart it again
     * after the touch ends or is cancelled.
     */
    @Override    
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false leaves the whole gesture unhandled, so a hidden view does not reset or
        // post any hide job.
        if (hidden) {
            return false;
        }
        
        if (autoHide) {
            switch (event.getAction()) {
                // Each lift or cancel posts a new hide 3000 ms later. Every other action, such as
                // a down or a move, removes it, so the view stays shown while a finger is on it.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // delay before hide
                    postDelayed(hideRunnable, 3000);
                    break;

                default:
                    removeCallbacks(hideRunnable);
                    break;
            }
        }
        
        return super.dispatchTouchEvent(event);
    }
    
    /**
     * A weak reference visibility animation listener implementation.
     */
    static final class VisibilityAnimationListener implements Animation.AnimationListener {

        /**
         * A weak reference, so a pending animation does not keep a detached view alive.
         */
        WeakReference<View> viewRef;
        int targetVisibility;

        /**
         * @param view the view to be hold for reference
         * @param visibility the visibility to set when animation ends
         */
        public VisibilityAnimationListener( View view, int visibility ) {
            viewRef = new WeakReference<View>( view );
            targetVisibility = visibility;
        }

        @Override
        public final void onAnimationStart( Animation animation ) {
            final View view = viewRef.get();
            // Only the fade-in acts at the start. A fade-out leaves the view visible until it
            // ends.
            if ( view != null && targetVisibility == VISIBLE ) {
                view.setVisibility( VISIBLE );
            }
        }

        @Override
        public final void onAnimationEnd( Animation animation ) {
            final View view = viewRef.get();
            if ( view != null ) {
                // Gives the final state: VISIBLE after the fade-in and GONE after the fade-out.
                view.setVisibility( targetVisibility );
            }
        }

        @Override
        public final void onAnimationRepeat( Animation animation ) {
        }

    }
}
