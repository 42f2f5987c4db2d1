package com.telnedex.bal.wifi.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.telnedex.bal.base.internal.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * With several apps on the device carrying this library (multiplesdks.state), only one of them
 * auto-connects: the Telnedex app when installed, else the app that first claimed it in the shared
 * settings file on external storage (taken over when that app is gone). The result is stored in
 * cal_local_prefs under key_multiplesdks_autoconnect.
 */
final class AutoConnectCheck
{
    private final BAL mBAL;

    AutoConnectCheck(BAL bal)
    {
        mBAL = bal;
    }

    void checkAutoConnectState()
    {
        Context context = (Context)mBAL.getCustomObject();
        PackageManager pm = context.getPackageManager();
        String own = context.getPackageName();
        SharedPreferences prefs = context.getSharedPreferences(Constants.CAL_LOCAL_PREFS, Context.MODE_PRIVATE);
        String owner;
        boolean ownerChanged = false;

        if (isInstalled(pm, Constants.TELNEDEX_PACKAGE_NAME))
        {
            owner = Constants.TELNEDEX_PACKAGE_NAME;
        }
        else
        {
            File settings = new File(new File(Environment.getExternalStorageDirectory(), Constants.CAL_EXT_FOLDER),
                    Constants.CAL_SETTINGS_FILE);
            owner = readOwner(settings);
            if (owner == null || !isInstalled(pm, owner))
            {
                ownerChanged = !own.equals(owner);
                owner = own;
                writeOwner(settings, own);
            }
        }

        prefs.edit()
            .putBoolean(Constants.KEY_MULTIPLESDKS_AUTOCONNECT, own.equals(owner))
            .putBoolean(Constants.KEY_PKGCHANGE_AUTOCONNECT, ownerChanged)
            .putString(Constants.KEY_PACKAGENAME_STORED, owner)
            .commit();
    }

    private static boolean isInstalled(PackageManager pm, String pkg)
    {
        try
        {
            pm.getPackageInfo(pkg, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    private static String readOwner(File settings)
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(settings)))
        {
            String line = reader.readLine();
            return (line == null || line.trim().length() == 0) ? null : line.trim();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private static void writeOwner(File settings, String pkg)
    {
        settings.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(settings))
        {
            writer.write(pkg);
        }
        catch (IOException e)
        {
            // Without external storage this app keeps the claim for itself only.
        }
    }
}
