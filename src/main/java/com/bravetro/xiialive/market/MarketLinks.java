/*
 * Opens Google Play pages through an ACTION_VIEW intent, either the listing picked from the build
 * type or the listing of a given package, and shows a toast when no activity can handle the link.
 */
package com.bravetro.xiialive.market;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.bravetro.xiialive.AppConfig;

public final class MarketLinks {

    /**
     * Opens the Google Play Store page matching the current build type
     */
    public static void openStore(final Context context) {
        final int mixType = AppConfig.getBuildType();
        Uri storeLink = null;

        // Build types 0, 1 and 2 each map to one fixed listing; any other value falls back to the
        // developer page.
        if (1 == mixType) {
            storeLink = Uri.parse("https://play.google.com/store/apps/details?id=com.android.DroidLivePlayer");
        } else if (0 == mixType) {
            storeLink = Uri.parse("https://play.google.com/store/apps/details?id=com.android.DroidLiveLite");
        } else if (2 == mixType) {
            storeLink = Uri.parse("https://play.google.com/store/apps/details?id=com.bravetro.xiialive.beta");
        } else {
            storeLink = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio");
        }
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, storeLink);
        // NEW_TASK lets the call work from a non-activity context such as a service; NO_HISTORY
        // keeps the store page off the back stack.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(marketIntent);
        } catch (final ActivityNotFoundException e) {
            // Only a missing handler is caught; any other exception from startActivity reaches the
            // caller.
            Toast.makeText(context, "No market available!", Toast.LENGTH_LONG).show();
        }
    }

    public static void openAppStore(final Context context, final String appPackage) {
        // The package name is appended as given, so it must already be a plain package id with no
        // characters that need escaping.
        final Uri storeLink = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage); 
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, storeLink);
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(marketIntent);
        } catch (final ActivityNotFoundException e) {
            Toast.makeText(context, "No market available!", Toast.LENGTH_LONG).show();
        }
    }

}
