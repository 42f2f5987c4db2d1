/*
 * Settings screen listing paired Bluetooth devices, each with auto-start and auto-stop switches.
 * onCreateView sets up the list with its adapter and starts loader 0. onLoadFinished then either
 * hands the state to the adapter (status 0) or shows a dialog for the problem status. Each dialog
 * button ends by calling the parent UserSettingsFragment's onBackPressed, and one button opens the
 * system Bluetooth settings first. The fragment also acts as the adapter's EditGate: edits are
 * allowed only when the app is unlocked, and otherwise the main activity's default page is shown.
 */
package com.bravetro.xiialive.fragment.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.ActivityMain;
import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.widget.DividerItemDecoration;

public final class BluetoothSettingsFragment extends Fragment implements LoaderManager.LoaderCallbacks<BluetoothDeviceLoader.DeviceListState>, BluetoothDeviceAdapter.EditGate {
    private BluetoothDeviceAdapter adapter;

    @Override
    public final void onLoadFinished(Loader<BluetoothDeviceLoader.DeviceListState> loader, BluetoothDeviceLoader.DeviceListState data) {
        BluetoothDeviceLoader.DeviceListState state = (BluetoothDeviceLoader.DeviceListState) data;
        // Status 2 (no adapter) and any unknown value fall to the last branch. That dialog has
        // only a dismiss button, with no link to the system settings.
        if (state.status == 0) {
            adapter.setState(state);
        } else if (3 == state.status) {
            showMessage(R.string.bt_options_warn_disabled);
        } else if (1 == state.status) {
            showMessage(R.string.bt_options_warn_no_devices_paired);
        } else {
            new AlertDialog.Builder(getContext()).setMessage(R.string.bt_options_warn_not_supported).setNeutralButton(R.string.dialog_action_dismiss, new CloseListener()).show();
        }
    }

    /**
     * Assumes the parent fragment is a UserSettingsFragment, as its cast requires.
     */
    class CloseListener implements DialogInterface.OnClickListener {
        CloseListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ((UserSettingsFragment) BluetoothSettingsFragment.this.getParentFragment()).onBackPressed();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bt_settings, container, false);
        this.adapter = new BluetoothDeviceAdapter(AppConfig.getSettings(), this);
        // The inflated layout's root is itself the RecyclerView.
        RecyclerView list = (RecyclerView) root;
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.list_divider_skin_dark));
        list.setAdapter(this.adapter);
        // initLoader reuses an existing loader with id 0 when one exists, so a recreated view gets
        // the cached result instead of a fresh scan.
        getLoaderManager().initLoader(0, null, this);
        return root;
    }

    @Override
    public final Loader<BluetoothDeviceLoader.DeviceListState> onCreateLoader(int id, Bundle args) {
        return new BluetoothDeviceLoader(getContext());
    }

    @Override
    public final void onLoaderReset(Loader<BluetoothDeviceLoader.DeviceListState> loader) {
        // Clears the rows, since the reset loader's state must no longer be shown.
        this.adapter.setState(null);
    }

    private void showMessage(int messageRes) {
        // Used for the disabled and no-devices statuses, where the user can fix things in the
        // system settings.
        new AlertDialog.Builder(getContext()).setMessage(messageRes).setPositiveButton(R.string.dialog_action_BT_settings, new OpenSettingsListener()).setNeutralButton(R.string.dialog_action_dismiss, new CloseListener()).show();
    }

    class OpenSettingsListener implements DialogInterface.OnClickListener {

        OpenSettingsListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                Intent intent = new Intent();
                // The platform's Bluetooth settings screen action.
                intent.setAction("android.settings.BLUETOOTH_SETTINGS");
                BluetoothSettingsFragment.this.startActivity(intent);
            } catch (SecurityException e) {
                // 1 is Toast.LENGTH_LONG.
                Toast.makeText(BluetoothSettingsFragment.this.getContext(), "Unfortunately your device doesn't allow going into the BLUETOOTH settings page.", 1).show();
            }
            ((UserSettingsFragment) BluetoothSettingsFragment.this.getParentFragment()).onBackPressed();
        }
    }

    @Override
    public final boolean canEdit() {
        // When the app is locked, this returns false and also leaves the screen for the default
        // page, so the adapter turns the switch back off.
        if (AppConfig.isUnlocked()) {
            return true;
        }
        ((ActivityMain) getActivity()).showDefaultPage();
        return false;
    }
}
