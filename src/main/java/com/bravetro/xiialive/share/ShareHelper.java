/*
 * Builds a plain-text ACTION_SEND intent that carries the subject and the text as extras, and
 * starts it through a chooser titled with the subject.
 */
package com.bravetro.xiialive.share;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a text to the system share sheet.
 */
public final class ShareHelper {

    public static void shareText(Context context, String subject, String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, subject));
    }
}
