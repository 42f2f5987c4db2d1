/*
 * Mutable record for one mixer channel: its own volume, pan and mute, the left and right power
 * passed down from its parent, and its child channels.
 */
package com.bravetro.xiialive.media.mixer;

import java.util.ArrayList;

/**
 * Mixer's channel properties
 */
public final class Channel {
    public int id;
    public boolean mute;
    public float volume;
    public float pan;
    /**
     * Set by the parent when volumes are pushed; 0 when the parent is muted.
     */
    public float leftPower;
    public float rightPower;
    public ArrayList<Channel> children;

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CHANNEL ");
        sb.append(id);
        sb.append(": ");
        sb.append("volume: ");
        sb.append(volume);
        sb.append(", ");
        sb.append("leftVolPower: ");
        sb.append(leftPower);
        sb.append(", ");
        sb.append("rightVolPower: ");
        sb.append(rightPower);
        sb.append("");
        sb.append(pan);
        sb.append(", ");
        sb.append("mute: ");
        sb.append(mute);
        return sb.toString();
    }
}
