/*
 * Loads the bonded Bluetooth devices on a background thread, together with the saved auto-start
 * and auto-stop address sets. The outcome is summed up in a status code. Each result is cached in
 * lastResult and redelivered on start. A new load runs only when no result is cached or a content
 * change was flagged. No result holds resources, so canceled results are simply dropped and reset
 * only clears the cache.
 */
package com.bravetro.xiialive.fragment.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bravetro.xiialive.AppConfig;
import com.bravetro.xiialive.prefs.UserSettings;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class BluetoothDeviceLoader extends android.support.v4.content.AsyncTaskLoader<BluetoothDeviceLoader.DeviceListState> {
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The cached result, kept so a restarted screen gets the list without reloading.
     */
    private DeviceListState lastResult;
    /**
     * Read once when the loader is created. Each load then reads the current sets from it.
     */
    private UserSettings settings = AppConfig.getSettings();

    public static final class DeviceListState {
        // 0 = devices listed, 1 = none paired, 2 = no adapter, 3 = adapter disabled
        public int status;
        public List<PairedDevice> devices = new LinkedList();
        public Set<String> autoStartAddresses = new LinkedHashSet();
        public Set<String> autoStopAddresses = new LinkedHashSet();
    }

    public static final class PairedDevice {
        public String name;
        public String address;

        public PairedDevice(String name, String address) {
            this.name = name;
            this.address = address;
        }
    }

    /**
     * Nothing to free, so a canceled result is discarded.
     */
    @Override
    public final void onCanceled(DeviceListState data) {
    }

    @Override
    public final void deliverResult(DeviceListState data) {
        setResult((DeviceListState) data);
    }

    @Override
    public final DeviceListState loadInBackground() {
        DeviceListState state = new DeviceListState();
        // These replace the empty sets created by DeviceListState, so each load reflects the saved
        // choices.
        state.autoStartAddresses = this.settings.getAutoStartDevices();
        state.autoStopAddresses = this.settings.getAutoStopDevices();
        // The adapter is looked up lazily and cached. getDefaultAdapter returns null when the
        // device has no Bluetooth support.
        if (this.bluetoothAdapter == null) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (this.bluetoothAdapter != null) {
            if (this.bluetoothAdapter.isEnabled()) {
                // Bonded devices can only be listed while Bluetooth is on, so a disabled adapter
                // leads to status 3 without listing any.
                for (BluetoothDevice device : this.bluetoothAdapter.getBondedDevices()) {
                    state.devices.add(new PairedDevice(device.getName(), device.getAddress()));
                }
                // An enabled adapter with no bonded devices gives status 1, and the fragment shows
                // its no-devices warning.
                if (state.devices.isEmpty()) {
                    state.status = 1;
                } else {
                    state.status = 0;
                }
            } else {
                state.status = 3;
            }
        } else {
            state.status = 2;
        }
        return state;
    }

    public BluetoothDeviceLoader(Context context) {
        super(context);
    }

    /**
     * The result is cached even while stopped. It is delivered only if started, and onStartLoading
     * delivers it later otherwise.
     */
    private void setResult(DeviceListState result) {
        this.lastResult = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected final void onStartLoading() {
        if (this.lastResult != null) {
            setResult(this.lastResult);
        }
        // takeContentChanged also clears the change flag, so one flagged change triggers only one
        // reload.
        if (takeContentChanged() || this.lastResult == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected final void onReset() {
        super.onReset();
        cancelLoad();
        if (this.lastResult != null) {
            this.lastResult = null;
        }
    }
}
