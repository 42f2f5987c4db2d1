package com.bravetro.xiialive.backup;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a backup file: inside its &lt;data&gt; element, section 1 is &lt;stations&gt; and
 * section 0 is &lt;songs&gt;, one element per item; dates are written in UTC.
 */
public final class BackupWriter {

    static final String[] SECTIONS = {"songs", "stations"};

    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public BufferedWriter writer;

    public void beginSection(int section) throws IOException {
        writer.write("<" + SECTIONS[section] + ">");
        writer.newLine();
    }

    public void endSection(int section) throws IOException {
        writer.write("</" + SECTIONS[section] + ">");
        writer.newLine();
    }

    static SimpleDateFormat dateFormat() {
        final SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatDate(long millis) {
        return dateFormat().format(new Date(millis));
    }
}
