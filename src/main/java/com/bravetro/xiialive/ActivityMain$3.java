package com.bravetro.xiialive;

/**
 * Holds the arguments of a playback request so that the request can be started later from a
 * Runnable.
 */
public final class ActivityMain$3 implements Runnable {
    final ActivityMain main;
    final String title;
    final String uri;
    final String mime;
    final String extra;
    final String[] items;

    public ActivityMain$3(ActivityMain main, String title, String uri, String mime, String extra, String[] items) {
        this.main = main;
        this.title = title;
        this.uri = uri;
        this.mime = mime;
        this.extra = extra;
        this.items = items;
    }

    @Override
    public final void run() {
        // The return value of startPlayback is not used.
        main.startPlayback(title, uri, mime, extra, items);
    }
}
