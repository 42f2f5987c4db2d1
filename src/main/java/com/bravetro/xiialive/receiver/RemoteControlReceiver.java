/*
 * Turns hardware media-button broadcasts into MediaService commands. onReceive ignores buttons
 * while a call is ringing or off-hook, and otherwise proceeds only if the media_control_enabled
 * setting is on or MediaService.running is true. It then passes the KeyEvent to handleMediaKey and
 * aborts an ordered broadcast so lower-priority receivers do not also act on it. handleMediaKey
 * tracks press and release in static fields to tell short presses from long ones, and
 * dispatchKeyCode maps the key to a service intent action.
 */
package com.bravetro.xiialive.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.service.MediaService;

public class RemoteControlReceiver extends BroadcastReceiver {
    /**
     * pressState is 0 when idle, 1 while a press awaits release or the long-press threshold, and 3
     * once a long press has been dispatched. Both fields are static so state persists across
     * broadcasts and across external callers of handleMediaKey; pressTime holds the event time of
     * the first ACTION_DOWN.
     */
    private static int pressState = 0;
    private static long pressTime = 0;
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            final TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            
            // media buttons are ignored while a call is ringing or active
            final int callState = mgr.getCallState();
            final boolean busySate = 
                (TelephonyManager.CALL_STATE_RINGING == callState || 
                        TelephonyManager.CALL_STATE_OFFHOOK == callState);
            
            final boolean handlePlay = !busySate;
            
            if (handlePlay) {
                final boolean processCommand;
                
                // The setting defaults to false, so by default buttons are handled only while the
                // service is running.
                if (AppConfig.getUserSettings().getBoolean("media_control_enabled", false))
                    processCommand = true;
                else
                    processCommand = MediaService.running;
                if (processCommand) {
                    // A missing key event reaches handleMediaKey as null, which returns false
                    // without dispatching.
                    final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    handleMediaKey(context, event);
                    if (isOrderedBroadcast())
                        abortBroadcast();
                } else
                    Log.v("RemoteControlReceiver", "Request doesn't belong to us...");
            }
        }
    }
    
    /**
     * Example: a down at 1000 sets state 1, a repeat down at 1800 is only consumed, and a down at
     * 2600 (1600 ms later) dispatches a long press and sets state 3. The following up then
     * dispatches nothing and resets the state. A down with up and no long press dispatches a short
     * press on release.
     */
    public static boolean handleMediaKey(final Context context, final KeyEvent event) {
        boolean handled = false;
        
        if (event != null) {
            final int action = event.getAction();
            final int keyCode = event.getKeyCode();
            final long eventTime = event.getEventTime();
            
            switch (action) {
                case KeyEvent.ACTION_DOWN: {
                    if (0 == pressState) {
                        pressTime = eventTime;
                        pressState = 1;
                        handled = true;
                    } else if (1 == pressState) {
                        // Held buttons deliver repeated ACTION_DOWN events, and the 1500 ms
                        // threshold is measured from the first one. Downs arriving in state 3
                        // return false.
                        if (eventTime - pressTime >= 1500) {
                            pressState = 3;
                            handled = dispatchKeyCode(context, keyCode, true);
                        } else {
                            handled = true;
                        }
                    }
                    break;
                }
                case KeyEvent.ACTION_UP: {
                    // A short press is dispatched only if no long press fired. The state is reset
                    // on every up, so the next press starts fresh.
                    if (1 == pressState)
                        handled = dispatchKeyCode(context, keyCode, false);
                    pressTime = 0;
                    pressState = 0;
                    break;
                }
            }
        }
        
        return handled;
    }
    
    /**
     * Maps key codes to service actions and starts MediaService with the chosen one; the boolean
     * reports whether an action was sent.
     */
    private static boolean dispatchKeyCode(final Context context, final int keyCode, final boolean longPress) {
        String action = null;
        boolean handled = false;
        
        Log.w("RemoteControlReceiver", "onKeyCode() -> keyCode: " + keyCode + ", longPress: " + longPress);
        
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                // Holding play/pause or the headset hook acts as "next", following the same
                // setting as KEYCODE_MEDIA_NEXT.
                if (longPress)
                    action = resolveNextAction();
                else
                    action = "com.bravetro.xiialive.intent.action.PLAYBACK_TOGGLE";
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY: {
                action = "com.bravetro.xiialive.intent.action.PLAYBACK_RESUME";
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                action = "com.bravetro.xiialive.intent.action.PLAYBACK_PAUSE";
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_STOP: {
                action = "com.bravetro.xiialive.intent.action.PLAYBACK_STOP";
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_NEXT: {
                action = resolveNextAction();
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                // A setting value of 1 steps through the playlist; 0 (the default) or any other
                // value steps through favorites.
                if (1 == AppConfig.getUserSettings().getInt("player_nextprev_ctrl_action", 0))
                    action = "com.bravetro.xiialive.intent.action.PLAYLIST_PREV";
                else
                    action = "com.bravetro.xiialive.intent.action.FAVORITE_PREV";
                break;
            }
            // Fast forward and rewind always use playlist navigation, whatever the setting says.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                action = "com.bravetro.xiialive.intent.action.PLAYLIST_NEXT";
                break;
            }
            case KeyEvent.KEYCODE_MEDIA_REWIND: {
                action = "com.bravetro.xiialive.intent.action.PLAYLIST_PREV";
                break;
            }
        }
        
        // Key codes without a case leave action null, so no service is started and false is
        // returned.
        if (action != null) {
            // pass on to service..
            final Intent serviceIntent = new Intent(context, MediaService.class);
            serviceIntent.setAction(action);
            context.startService(serviceIntent);
            handled = true;
        }
        
        return handled;
    }
    
    /**
     * Shared by KEYCODE_MEDIA_NEXT and long presses: a setting of 1 gives PLAYLIST_NEXT, and any
     * other value gives FAVORITE_NEXT.
     */
    private static String resolveNextAction() {
        if (1 == AppConfig.getUserSettings().getInt("player_nextprev_ctrl_action", 0))
            return "com.bravetro.xiialive.intent.action.PLAYLIST_NEXT";
        else
            return "com.bravetro.xiialive.intent.action.FAVORITE_NEXT";
    }
}
