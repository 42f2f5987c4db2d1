/*
 * Chooses a Charset for raw text bytes. detectCharset2 either feeds the bytes to a
 * UniversalDetector or uses a static override name, then resolves the name with Charset.forName.
 * If nothing resolves, it strictly decodes the bytes with one fixed fallback charset, but only on
 * an instance's first call. Failing that, it uses the platform default. The override is shared by
 * all instances. Each instance keeps its own detector and lastCharset.
 */
package com.bravetro.media.text;

import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import org.mozilla.universalchardet.UniversalDetector;

public final class CharsetDetector {
    private static final String TAG = "CharsetDetector";
    /**
     * This is static, so once set it applies to every instance in the process. A null or empty
     * value means auto-detect.
     */
    private static String overrideCharsetName = null;
    /**
     * Set at the end of every detectCharset2 call, and never to null. So the TIS-620 fallback
     * below can only run on an instance's first call.
     */
    private Charset lastCharset;
    private UniversalDetector detector;
    /**
     * Pairs of a charset name and a readable label; several labels are empty.
     */
    public static final String[][] CHARSET_TABLE = {
            {"TIS-620", "Thai"}, {"ISO-8859-1", "West Europe"}, {"GBK", "Simplified Chinese"},
            {"Big5", "Traditional Chinese"}, {"windows-1253", "Windows Greek"},
            {"windows-1254", "Windows Turkish"}, {"EUC-JP", "EUC Japanese"}, {"EUC-KR", "Korean"},
            {"ISO-2022-JP", "ISO Japanese"}, {"windows-1250", "Central/Eastern European"},
            {"windows-1251", "Windows Cyrillic"}, {"windows-1252", "Latin"},
            {"windows-1255", "Hebrew"}, {"windows-1256", "Arabic"},
            {"windows-1257", "Estonian, Latvian and Lithuanian"}, {"windows-1258", "Vietnamese"},
            {"BOCU-1", ""}, {"CESU-8", ""}, {"cp864", ""}, {"HZ-GB-2312", ""}, {"ISO-2022-CN", ""},
            {"ISO-2022-CN-EXT", ""}, {"ISO-2022-KR", ""}, {"ISO-8859-2", "Central/East Europe"},
            {"ISO-8859-3", "South European (Maltese & Esperanto)"}, {"ISO-8859-4", "North European"},
            {"ISO-8859-5", "Slavic"}, {"ISO-8859-6", "Arabic"}, {"ISO-8859-7", "Modern Greek"},
            {"ISO-8859-8", "Hebrew & Yiddish"}, {"ISO-8859-9", "Turkish"},
            {"ISO-8859-10", "Nordic (S\u00e1mi, Inuit, Icelandic)"}, {"ISO-8859-13", "Baltic languages"},
            {"ISO-8859-14", "Celtic languages"}, {"ISO-8859-15", "Western Europe"},
            {"ISO-8859-16", "South-Eastern Europe"}, {"KOI8-R", "Russian"}, {"SCSU", ""},
            {"Shift_JIS", "Japanese"}, {"US-ASCII", "English"}, {"UTF-16", ""}, {"UTF-8", ""}};

    /**
     * The name is not checked here. An illegal or unsupported name is caught in detectCharset2,
     * which then falls back.
     */
    public static void setOverrideCharsetName(String charsetName) {
        overrideCharsetName = charsetName;
    }

    public static String getOverrideCharsetName() {
        return overrideCharsetName;
    }

    public CharsetDetector() {
        this.detector = new UniversalDetector(null);
    }

    public final Charset detectCharsetFromString(String text) {
        Charset charset = null;
        if (text != null) {
            // getBytes uses the platform default charset, so detection sees the re-encoded bytes,
            // not the source bytes of the text.
            byte[] bytes = text.getBytes();
            charset = detectCharset2(bytes, false);
        }
        return charset;
    }

    public final Charset detectCharset2(byte[] bytes, boolean force) {
        Charset charset = null;
        if (bytes != null) {
            String charsetName = null;
            // force skips the override. For example, with the override set to "windows-1251" and
            // force false, that name is used directly and the detector is never fed.
            if (force || TextUtils.isEmpty(overrideCharsetName)) {
                this.detector.handleData(bytes, 0, bytes.length);
                // dataEnd finishes the analysis before the result is read. reset afterwards keeps
                // one call's data from affecting the next call.
                this.detector.dataEnd();
                charsetName = this.detector.getDetectedCharset();
                this.detector.reset();
            } else {
                charsetName = overrideCharsetName;
            }
            new StringBuilder("detectCharset() -> charsetName: ").append(charsetName);
            if (charsetName != null) {
                // forName can throw for an illegal name, an unsupported name or a bad argument.
                // Each is logged and leaves charset null.
                try {
                    new StringBuilder("AUTO DETECTOR: Detected encoding: ").append(charsetName);
                    charset = Charset.forName(charsetName);
                } catch (IllegalCharsetNameException e) {
                    Log.e(TAG, "Unsupported Charset!", e);
                } catch (UnsupportedCharsetException e) {
                    Log.e(TAG, "Unsupported Charset!", e);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Unsupported Charset!", e);
                }
            }
            // Used only when detection gave nothing on the first call. TIS-620 is accepted only if
            // the whole array decodes without malformed input.
            if ((charset == null) && (this.lastCharset == null)) {
                charset = tryCharset(bytes, Charset.forName("TIS-620"));
            }
        } else {
            // Null bytes skip detection and drop to the default charset below, which still updates
            // lastCharset.
            Log.w(TAG, "Buffer is empty! Returning defaultCharset");
            charset = null;
        }
        if (charset == null) {
            Log.w(TAG, "No matches using defaultCharset");
            charset = Charset.defaultCharset();
        }
        this.lastCharset = charset;

        return charset;
    }

    /**
     * Returns the charset only when the bytes decode cleanly. A malformed sequence or any
     * exception gives null.
     */
    private Charset tryCharset(byte[] bytes, Charset charset) {
        try {
            CharsetDecoder decoder =
                    charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT);
            decoder.reset();
            boolean valid = decodesCleanly(bytes, decoder);
            if (valid) {
                new StringBuilder("charset: ").append(charset.name()).append(", name: ")
                        .append(charset.displayName()).append(", valid: ").append(valid);
            }
            if (valid) {
                return charset;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * decode reads the whole buffer, and with REPORT set it throws on the first malformed
     * sequence. So the result is true only if every byte decodes. An empty array decodes to empty
     * text and gives true.
     */
    private static boolean decodesCleanly(byte[] bytes, CharsetDecoder charsetDecoder) {
        boolean bReturnValue = false;

        try {
            CharBuffer text = charsetDecoder.decode(ByteBuffer.wrap(bytes));
            new StringBuilder("TEXT: ").append(text.toString());
            bReturnValue = true;
        } catch (CharacterCodingException e) {
            // Malformed input for this charset
        }

        return bReturnValue;
    }
}
