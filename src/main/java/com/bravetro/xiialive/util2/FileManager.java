/*
 * Finds the app's external files folder, or a named subfolder of it, and reports whether that
 * folder exists or could be created.
 */
package com.bravetro.xiialive.util2;

import android.os.Environment;

import com.bravetro.xiialive.AppConfig;

import java.io.File;

/**
 * The app's folders on shared storage: reports go to its files folder, backups to "backup" in it.
 */
public final class FileManager {

    public static final class StorageInfo {
        public boolean available;
        public File directory;
    }

    public static StorageInfo getStorageInfo() {
        return getStorageInfo(null);
    }

    public static StorageInfo getBackupStorageInfo() {
        return getStorageInfo("backup");
    }

    private static StorageInfo getStorageInfo(String folder) {
        final StorageInfo info = new StorageInfo();
        // If storage is not mounted or the files folder is unavailable, available stays false and
        // directory stays null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            final File dir = AppConfig.getContext().getExternalFilesDir(null);
            if (null != dir) {
                info.directory = (null == folder) ? dir : new File(dir, folder);
                // mkdirs also creates any missing parents. If it returns false, available stays
                // false while directory is still set.
                info.available = info.directory.isDirectory() || info.directory.mkdirs();
            }
        }
        return info;
    }
}
