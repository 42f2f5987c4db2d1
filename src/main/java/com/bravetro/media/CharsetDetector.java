/*
 * Chooses a java.nio Charset for a byte buffer, usually the title bytes of a stream, so callers
 * can build a String from it. detectCharset either asks the bundled universalchardet detector or
 * takes a process-wide forced charset name, then turns that name into a Charset. When that fails
 * on the first call of an instance, it tests whether the bytes decode cleanly as TIS-620, and
 * otherwise falls back to the platform default. The last result is kept per instance and changes
 * the fallback on later calls. charsetTable pairs charset names with readable labels and is not
 * read by the detection path.
 */
package com.bravetro.media;

import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Charset detector wrapper.
 */
public final class CharsetDetector {
    /* Default charset list. */
    public static final String[][] charsetTable = new String[][]{
            {"TIS-620",  "Thai"},  // Thai
            {"ISO-8859-1",  "West Europe"},
            {"GBK",  "Simplified Chinese"},
            {"Big5",  "Traditional Chinese"},
            {"windows-1253",  "Windows Greek"},
            {"windows-1254",  "Windows Turkish"},
            {"EUC-JP",  "EUC Japanese"},
            {"EUC-KR",  "Korean"},
            {"ISO-2022-JP",  "ISO Japanese"},
            {"windows-1250",  "Central/Eastern European"},
            {"windows-1251",  "Windows Cyrillic"},
            {"windows-1252",  "Latin"},
            {"windows-1255",  "Hebrew"},
            {"windows-1256",  "Arabic"},
            {"windows-1257",  "Estonian, Latvian and Lithuanian"},
            {"windows-1258",  "Vietnamese"},
            {"BOCU-1", ""},
            {"CESU-8", ""},
            {"cp864", ""},
            {"HZ-GB-2312", ""},
            {"ISO-2022-CN", ""},
            {"ISO-2022-CN-EXT", ""},
            {"ISO-2022-KR", ""},
            {"ISO-8859-2",  "Central/East Europe"},
            {"ISO-8859-3",  "South European (Maltese & Esperanto)"},
            {"ISO-8859-4",  "North European"},
            {"ISO-8859-5",  "Slavic"},
            {"ISO-8859-6",  "Arabic"},
            {"ISO-8859-7",  "Modern Greek"},
            {"ISO-8859-8",  "Hebrew & Yiddish"},
            {"ISO-8859-9",  "Turkish"},
            {"ISO-8859-10",  "Nordic (S\u00e1mi, Inuit, Icelandic)"},
            {"ISO-8859-13",  "Baltic languages"},
            {"ISO-8859-14",  "Celtic languages"},
            {"ISO-8859-15",  "Western Europe"},
            {"ISO-8859-16",  "South-Eastern Europe"},
            {"KOI8-R",  "Russian"},
            {"SCSU", ""},
            {"Shift_JIS",  "Japanese"},
            {"US-ASCII",  "English"},
            {"UTF-16", ""},
            {"UTF-8", ""},
    };
    /**
     * One detector per instance, fed a whole buffer at a time and reset after each use, so a
     * result never mixes data from two calls.
     */
    private org.mozilla.universalchardet.UniversalDetector detector = new org.mozilla.universalchardet.UniversalDetector(null);
    /**
     * Static, so a value set here affects every instance; null or empty means no forced charset.
     */
    private static String forcedCharset = null;
    /**
     * Non-null after the first detectCharset call, which is what disables the TIS-620 trial on
     * later calls.
     */
    private Charset lastCharset;

    public static void setForcedCharset(String charset) {
        forcedCharset = charset;
    }

    /**
     * With reset true the forced charset is ignored and detection always runs. A null buffer skips
     * detection and yields the platform default. The result is never null, because every path ends
     * in a resolved Charset or the default.
     */
    public final Charset detectCharset(byte[] buffer, boolean reset) {
        Charset charset = null;
        if (buffer != null) {
            String charsetName = null;

            /* Use the forced charset unless a reset is requested */
            if (reset || TextUtils.isEmpty(forcedCharset)) {
                /* Try to detect the charset. */
                detector.handleData(buffer, 0, buffer.length);
                // dataEnd has to come before getDetectedCharset, which gives null when the
                // detector could not decide.
                detector.dataEnd();
                charsetName = detector.getDetectedCharset();
                detector.reset();
            } else {
                charsetName = forcedCharset;
            }

            if (charsetName != null) {
                try {
                    // Name failures are logged and leave charset null, so the fallbacks below
                    // still apply.
                    charset = Charset.forName(charsetName);
                } catch (IllegalCharsetNameException e) {
                    Log.e("CharsetDetector", "Unsupported Charset!", e);
                } catch (UnsupportedCharsetException e) {
                    Log.e("CharsetDetector", "Unsupported Charset!", e);
                } catch (IllegalArgumentException e) {
                    Log.e("CharsetDetector", "Unsupported Charset!", e);
                }
            }

            // Example: on the first call with undecidable bytes both are null, so TIS-620 is
            // tried. On a later call lastCharset is already set, so the buffer goes straight to
            // the default.
            if ((charset == null) && (lastCharset == null)) {
                Charset tis620 = Charset.forName("TIS-620");
                charset = tryCharset(buffer, tis620);
            }
        } else {
            Log.w("CharsetDetector", "Buffer is empty! Returning defaultCharset");
        }

        if (charset == null) {
            charset = Charset.defaultCharset();
        }

        lastCharset = charset;
        return lastCharset;
    }

    /**
     * Returns charset only when the whole buffer decodes with malformed input reported as an
     * error. Any exception, including one from creating the decoder, gives null.
     */
    private Charset tryCharset(byte[] bytes, Charset charset) {
        Charset charsetDetected = null;
        try {
            CharsetDecoder decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT);
            decoder.reset();

            if (canDecode(bytes, decoder)) {
                charsetDetected = charset;
            }
        } catch (Exception ex) {
            charsetDetected = null;
        }

        return charsetDetected;
    }

    /**
     * Decodes the full buffer once and discards the text; a CharacterCodingException means the
     * bytes do not fit the decoder.
     */
    private static boolean canDecode(byte[] bytes, CharsetDecoder decoder) {
        boolean result = true;

        try {
            decoder.decode(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException ex) {
            result = false;
        }

        return result;
    }
}
