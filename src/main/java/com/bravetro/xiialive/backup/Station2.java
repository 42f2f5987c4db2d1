package com.bravetro.xiialive.backup;

/**
 * A favorite station as a backup holds it: the columns of the stations table.
 */
public final class Station2 {
    public String title;
    public String genre;
    public String encoding;
    public String sourceUrl;
    public String sourceMime;
    public String sourceContent;
    public String sourceContentMime;
    public int sourceContentBr;
    public int cacheSourceContent;
    public int playCount;
    public long dateCreated;
    public long dateLastPlayed;
}
