/*
 * Shows each paired Bluetooth device as a row with its name, its address and two switches for the
 * auto-start and auto-stop address sets. Rows come from the DeviceListState given to setState.
 * Each holder has one toggle listener shared by both switches. The listener edits the matching
 * address set in that state and writes the whole set back to user settings as a comma-joined
 * string. Auto-start changes must pass the EditGate, and a refused change turns the switch back
 * off. Auto-stop changes are not gated.
 */
package com.bravetro.xiialive.fragment.settings;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.DroidLiveLite.R;
import com.bravetro.xiialive.prefs.UserSettings;
import com.bravetro.xiialive.util.CsvUtil;
import com.bravetro.xiialive.widget.SwitchView;

public final class BluetoothDeviceAdapter extends RecyclerView.Adapter {
    UserSettings settings;
    EditGate gate;
    /**
     * Null until the first load and again after a loader reset. getItemCount then reports no rows.
     */
    BluetoothDeviceLoader.DeviceListState state;

    public final class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView subtitle;
        public TextView title;
        public SwitchView autoStartSwitch;
        public SwitchView autoStopSwitch;
        private BluetoothDeviceAdapter adapter;
        /**
         * A single instance serves both switches and tells them apart by view id.
         */
        SwitchView.OnToggleListener toggleListener;

        class SwitchToggleListener implements SwitchView.OnToggleListener {
            SwitchToggleListener() {
            }

            @Override
            public void onToggle(View view, boolean isOn, boolean byInteraction) {
                // Toggles not flagged as user interaction are ignored and leave the settings
                // untouched.
                if (byInteraction) {
                    BluetoothDeviceAdapter deviceAdapter;
                    int position;
                    // Any switch whose id is not the auto-start one is handled as auto-stop.
                    if (R.id.switchAutoStart == view.getId()) {
                        deviceAdapter = DeviceViewHolder.this.adapter;
                        position = DeviceViewHolder.this.getAdapterPosition();
                        if (deviceAdapter.gate.canEdit()) {
                            // Looks up the device by the holder's current adapter position, so the
                            // row maps to the state's list as it is now.
                            BluetoothDeviceLoader.PairedDevice device = deviceAdapter.state.devices.get(position);
                            if (isOn) {
                                deviceAdapter.state.autoStartAddresses.add(device.address);
                            } else {
                                deviceAdapter.state.autoStartAddresses.remove(device.address);
                            }
                            // The full set is rewritten on every toggle. Adding an address already
                            // in the set changes nothing, and the LinkedHashSet keeps addresses in
                            // insertion order in the saved string.
                            deviceAdapter.settings.put("bt_playback_auto_start_devices", CsvUtil.joinSetWithComma(deviceAdapter.state.autoStartAddresses));
                            return;
                        }
                        // When the gate refuses, nothing is stored and the switch is forced back
                        // off.
                        DeviceViewHolder.this.autoStartSwitch.setChecked(false);
                        return;
                    }
                    deviceAdapter = DeviceViewHolder.this.adapter;
                    position = DeviceViewHolder.this.getAdapterPosition();
                    BluetoothDeviceLoader.PairedDevice device = deviceAdapter.state.devices.get(position);
                    if (isOn) {
                        deviceAdapter.state.autoStopAddresses.add(device.address);
                    } else {
                        deviceAdapter.state.autoStopAddresses.remove(device.address);
                    }
                    // Auto-stop edits skip the gate, so they are saved whether or not editing is
                    // allowed.
                    deviceAdapter.settings.put("bt_playback_auto_stop_devices", CsvUtil.joinSetWithComma(deviceAdapter.state.autoStopAddresses));
                }
            }
        }

        public DeviceViewHolder(View itemView, BluetoothDeviceAdapter adapter) {
            super(itemView);
            this.toggleListener = new SwitchToggleListener();
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.subtitle = (TextView) itemView.findViewById(R.id.subTitle);
            this.autoStartSwitch = (SwitchView) itemView.findViewById(R.id.switchAutoStart);
            this.autoStopSwitch = (SwitchView) itemView.findViewById(R.id.switchAutoStop);
            this.adapter = adapter;
            this.autoStartSwitch.setOnToggleListener(this.toggleListener);
            this.autoStopSwitch.setOnToggleListener(this.toggleListener);
        }
    }

    /**
     * Called before an auto-start change is applied. Returning false cancels that change.
     */
    public interface EditGate {
        boolean canEdit();
    }

    public BluetoothDeviceAdapter(UserSettings settings, EditGate gate) {
        this.settings = settings;
        this.gate = gate;
        setHasStableIds(false);
    }

    /**
     * Accepts null to clear the list. Every row is rebound because there are no stable ids.
     */
    public final void setState(BluetoothDeviceLoader.DeviceListState state) {
        this.state = state;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return this.state == null ? 0 : this.state.devices.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DeviceViewHolder holder = (DeviceViewHolder) viewHolder;
        BluetoothDeviceLoader.PairedDevice device = this.state.devices.get(position);
        holder.title.setText(device.name);
        holder.subtitle.setText(device.address);
        // Switch states come from set membership by address, so each bind reflects the current
        // sets.
        holder.autoStartSwitch.setChecked(this.state.autoStartAddresses.contains(device.address));
        holder.autoStopSwitch.setChecked(this.state.autoStopAddresses.contains(device.address));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new DeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_list_bt_device_item, parent, false), this);
    }
}
