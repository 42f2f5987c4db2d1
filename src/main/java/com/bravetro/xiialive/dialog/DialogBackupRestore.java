/*
 * Confirmation dialog that, once confirmed, runs a backup or restore through a BackupRestoreTask
 * created when the fragment attaches. The request code given to newInstance picks the message and
 * positive button text and survives recreation through the saved-state Bundle.
 * DialogBackupRestoreCallback reads that code and the task field when a button is pressed, so both
 * must be set before the buttons are used.
 */
package com.bravetro.xiialive.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.db.BackupRestoreTask;

/**
 * UI for waiting user input before starting Backup/Restore tasks!
 *
 */
public class DialogBackupRestore extends BaseDialogFragment {
    BackupRestoreTask task;
    int requestTask;
    private DialogCallback callback = new DialogBackupRestoreCallback(this);

    public static DialogBackupRestore newInstance(int requestTask) {
        final DialogBackupRestore instance = new DialogBackupRestore();
        instance.requestTask = requestTask;
        return instance;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        task = new BackupRestoreTask(activity);
        task.setListener(new BackupRestoreListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // dialog defaults
        setTitle(R.string.dialog_title_warning);
        setNegativeText(R.string.dialog_action_cancel);        

        // A recreated fragment takes requestTask from the Bundle written in onSaveInstanceState,
        // replacing the field's default of 0.
        if (null != savedInstanceState) {
            requestTask = savedInstanceState.getInt("req_task");
        }

        switch (requestTask) {
            case 1:
                setMessage(R.string.dialog_message_backup);
                setPositiveText(R.string.dialog_action_backup);
                break;
            case 2:
            // Codes 0 and 2 share the restore text, but the callback starts a different restore
            // method for each.
            case 0:
                setMessage(R.string.dialog_message_restore);
                setPositiveText(R.string.dialog_action_restore);
                break;
            default:
                Toast.makeText(getActivity(), "Invalid task request!", Toast.LENGTH_SHORT).show();
                dismiss();
                break;
        }

        setCallback(callback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("req_task", requestTask);
    }
}
