package com.bravetro.xiialive.media.mixer;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

public final class Mixer {

    /**
     * Volume/channel listener
     */
    public interface VolumeListener {
        public void onChannelVolume(int channelId, float left, float right);
    }

    /**
     * Background Fader job
     */
    private final class Fader implements Runnable {

        Channel channel;
        float target;
        float step;
        float remaining;
        Thread thread;

        @Override
        public final void run() {
            final Channel channel = this.channel;
            try {
                while(!thread.isInterrupted() && 0.0f < remaining) {
                    channel.volume = Math.min(1.0f, Math.max(0.0f, channel.volume + step));
                    pushChannel(channel.id);
                    remaining -= interval;

                    Thread.sleep(interval);
                }

                channel.volume = target;
                pushChannel(channel.id);
            } catch (InterruptedException e) {
            } catch(NullPointerException e) {}
        }

        private final long interval = 50;

    }


    private SparseArray<Fader> faders = new SparseArray<Fader>();
    private SparseArray<Channel> channels = new SparseArray<Channel>();

    public VolumeListener listener;

    public Channel master;

    public Mixer() {
        // Create the Master channel
        Channel master = new Channel();
        master.id       = 0x00FFFFFF; // reserved id :)
        master.mute     = false;
        master.volume   = (-1.0f);
        master.pan      = 0.0f;
        master.leftPower = 1.0f;
        master.rightPower = 1.0f;
        master.children = new ArrayList<Channel>();
        this.master     = master;
        // Add the master channel itself
        this.channels.append(master.id, master);
    }

    /**
     * Add new line
     * @param channelId line channel id
     * @param parentId root channel id
     */
    public void addChannel(final int channelId, final int parentId) {
        float leftVolPower, rightVolPower;
        final SparseArray<Channel> channels = this.channels;
        if (channelId < 0) {
            Log.w("SoundMixer", "addLine() -> INVALID CHANNEL ID: " + channelId);
        } else if (channels.get(channelId) != null) {
            // line with this channelId already exist
            Log.w("SoundMixer", "addLine() -> Channel id " + channelId + " already in use!");
        } else if (channels.get(parentId) == null) {
            Log.w("SoundMixer", "addLine() -> Parent channel id " + parentId + " not found!");
        } else {
            final Channel parentChannel = channels.get(parentId);
            Channel childChannel = new Channel();

            childChannel.id         = channelId;
            childChannel.mute       = false;
            childChannel.volume     = 1.0f;
            childChannel.pan        = 0.0f;
            childChannel.children   = new ArrayList<Channel>();

            // skip volume and pan calculations when parent is muted
            if (parentChannel.mute) {
                leftVolPower    = 0.0f;
                rightVolPower   = 0.0f;
            } else {
                leftVolPower    = parentChannel.leftPower   * leftPower(parentChannel.volume, parentChannel.pan);
                rightVolPower   = parentChannel.rightPower  * rightPower(parentChannel.volume, parentChannel.pan);
            }
            childChannel.leftPower     = leftVolPower;
            childChannel.rightPower    = rightVolPower;

            parentChannel.children.add(childChannel);
            channels.append(channelId, childChannel);
        }
    }

    /**
     * Set master channel's mute
     * @param mute
     */
    public final void setMasterMute(final boolean mute) {
        final int channelId = 0x00FFFFFF;
        final Channel channel = channels.get(channelId);
        if (null == channel) {
            Log.w("SoundMixer", "setChannelMute() -> Channel id " + channelId + " not available!");
        } else if (channel.mute != mute) {
            channel.mute = mute;
            pushChannel(channelId);
        }
    }

    /**
     * Set channel's volume
     * @param channelId
     * @param volume
     */
    public final void setChannelVolume2(final int channelId, final float volume) {
        final SparseArray<Channel> channels = this.channels;
        final Channel channel = channels.get(channelId);
        if (null == channel) {
            Log.w("SoundMixer", "setChannelVolume() -> Channel id " + channelId + " not available!");
        } else {
            // check if has active fader and cancel it
            stopFader(channelId);
            if (channel.volume != volume) {
                channel.volume = volume;
                pushChannel(channelId);
            }
        }
    }

    /**
     * Set channel's fade target
     * @param channelId
     * @param target
     * @param time milisec until target volume is reached
     */
    public final void fadeChannelVolume(final int channelId, final float target, final long time) {
        final SparseArray<Channel> channels = this.channels;
        final Channel channel = channels.get(channelId);
        if (null == channel) {
            Log.w("SoundMixer", "setChannelFade() -> Channel id " + channelId + " not available!");
        } else {
            // check if has active fader and cancel it
            stopFader(channelId);
            if (channel.volume != target) {
                final Fader fader = new Fader();
                if (fader.thread == null) {
                    fader.channel = channel;
                    fader.target = target;
                    fader.remaining = time;
                    fader.step = (fader.interval * (target - channel.volume)) / time; //calculate the step
                    // start
                    fader.thread = new Thread(fader, "Fader " + channel.id);
                    fader.thread.start();
                }
                
                faders.put(channelId, fader);
            }
        }
    }

    /**
     * Redistribute the volume with the children channels
     * @param channelId
     */
    synchronized void pushChannel(final int channelId) {
        final Channel channel = channels.get(channelId);
        applyVolumes(channel);
    }
    
    /**
     * Propagates the channel's volume to its children, or reports it to the listener for leaf channels
     * @param channel
     */
    private void applyVolumes(final Channel channel) {
        final float leftVolPower = channel.mute ? 0.0f  : channel.leftPower   * leftPower(channel.volume, channel.pan);
        final float rightVolPower = channel.mute ? 0.0f : channel.rightPower  * rightPower(channel.volume, channel.pan);
        
        // calculate sound with the parent channel
        if (channel.children.size() > 0) {
            // sync children
            for (final Channel childChannel : channel.children) {
                childChannel.leftPower = leftVolPower;
                childChannel.rightPower = rightVolPower;
                applyVolumes(childChannel);
            }
        } else {
            final int channelId = channel.id;
            if (null != listener) {
                float newLeft = curve(leftVolPower);
                float newRight = curve(rightVolPower);
                listener.onChannelVolume(channelId,
                        Float.isNaN(newLeft)?0:newLeft,
                        Float.isNaN(newRight)?0:newRight);
            }
        }
    }

    /**
     * Left side volume, reduced when panned to the right
     * @param volume
     * @param pan
     * @return left volume
     */
    private static float leftPower(final float volume, final float pan) {
        float leftPower = volume;

        if (0.0f < pan) {
            leftPower *= (1.0f - Math.abs(pan) / 1.0f);
        }

        return leftPower;
    }

    /**
     * Right side volume, reduced when panned to the left
     * @param volume
     * @param pan
     * @return right volume
     */
    private static float rightPower(final float volume, final float pan) {
        float rightPower = volume;

        if (0.0f > pan) {
            rightPower *= (1.0f - (Math.abs(pan) / 1.0f));
        }

        return rightPower;
    }

    /**
     *
     * @param n, range: 0.0f, 1.0f
     * @return curved volume
     */
    private static float curve(final float n) {
        // Apply the volume curve for each channel
        return (float) Math.pow(n, 2.25);
    }

    /**
     * Check if fader is running and stop it!
     * @param channelId
     */
    private void stopFader(final int channelId) {
        Fader fader = faders.get(channelId);
        if (fader != null) {
            if (fader.thread != null) {
                fader.thread.interrupt();
                //wait for mutex release
                try
                {
                    fader.thread.join();
                }
                catch (InterruptedException e)
                {
                    Log.e("SoundMixer", "Fader.stop()", e);
                }
                fader.thread = null;
            }
        }
        faders.remove(channelId);
    }

}
