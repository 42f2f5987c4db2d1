package com.bravetro.xiialive.backup;

/**
 * A favorite song as a backup holds it.
 */
public final class Song {
    public String title;
    public String artist;
    public long dateCreated;
    public long dateLastPlayed;
}
