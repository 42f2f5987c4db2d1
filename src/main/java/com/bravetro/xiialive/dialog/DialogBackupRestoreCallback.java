/*
 * Button handler for DialogBackupRestore: the positive button retitles the dialog and starts the
 * backup or restore method matching requestTask, while the negative button cancels the task only
 * if it is running.
 */
package com.bravetro.xiialive.dialog;

import android.os.AsyncTask;

import com.android.DroidLiveLite.R;

final class DialogBackupRestoreCallback implements DialogCallback {
    final DialogBackupRestore restore;

    DialogBackupRestoreCallback(DialogBackupRestore parent) {
        restore = parent;
    }

    @Override
    public final boolean onNegativeClick() {
        if (restore.task.getStatus() == AsyncTask.Status.RUNNING) {
            restore.task.cancelTask();
        }

        return false;
    }

    @Override
    public final boolean onPositiveClick() {
        switch (restore.requestTask) {
        case 1:
            restore.setTitle(R.string.dialog_title_Backing);
            restore.task.startBackup();
            break;
        case 2:
            restore.setTitle(R.string.dialog_title_Restoring);
            restore.task.startRestoreBackup();
            break;
        // Code 0 calls startRestore while code 2 calls startRestoreBackup; any other code starts
        // nothing but still changes the buttons below.
        case 0:
            restore.setTitle(R.string.dialog_title_Restoring);
            restore.task.startRestore();
            break;
        }

        restore.setNegativeText(R.string.dialog_action_cancel);
        // hides the positive button while the task runs
        restore.setPositiveText(0);
        return true;
    }
}
