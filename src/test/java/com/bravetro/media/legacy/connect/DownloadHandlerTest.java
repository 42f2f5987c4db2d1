/*
 * extractTitle takes the text attribute of a tagged title, falls back to cartcutId when text is
 * empty, and returns an untagged string as it is.
 */
package com.bravetro.media.legacy.connect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DownloadHandlerTest {

    @Test
    public void taggedTitlesGiveTheirTextElseTheirCartcutId() {
        assertEquals("Song", DownloadHandler.extractTitle("cartcutId=\"7\" text=\"Song\""));
        // The attribute order does not matter, and an empty text counts as missing.
        assertEquals("7", DownloadHandler.extractTitle("text=\"\" cartcutId=\"7\" itunesTrackId=\"0\""));
        assertEquals("Plain", DownloadHandler.extractTitle("Plain"));
    }
}
