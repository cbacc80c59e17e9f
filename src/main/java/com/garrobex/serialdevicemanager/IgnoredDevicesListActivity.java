/*
 * Lists every known or bonded Bluetooth device, and a tap toggles whether that device's address is
 * ignored; each change is saved to the default shared preferences at once. onCreate gathers
 * devices from DeviceRegistry and from the adapter's bonded set, then loads the stored ignore
 * addresses. It wraps each device in a DeviceSelection that is marked ignored when its address is
 * in that list. A tap flips the flag, redraws the rows, rebuilds ignoredAddresses from the flags
 * and stores them, then refreshes the two count labels. The stored list is a count under
 * "ignore_size" plus one "ignore_addr_N" key per address.
 */
package com.garrobex.serialdevicemanager;

import app.MenuIds;
import app.DrawableIds;
import app.StringIds;
import app.ViewIds;

import app.device.config.AppLog;
import app.device.config.DeviceRegistry;
import app.device.config.SioDevice;

import app.bluetooth.BluetoothPermissions;
import app.bluetooth.BluetoothUtils;
import app.bluetooth.DeviceList;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Set;

public class IgnoredDevicesListActivity extends AppCompatActivity {

    TextView listCountView, ignoredCountView;
    /**
     * Addresses of ignored devices. They are loaded from preferences in onCreate and rebuilt from
     * the selection flags on every save, and the list's size drives the ignored count.
     */
    ArrayList ignoredAddresses;
    DeviceRegistry deviceStore = null;
    private DeviceList deviceSelections;
    private ArrayAdapter listAdapter;
    private DeviceList allDevices;

    /**
     * Static forwarders that let the anonymous click listener in setupList reach the adapter and
     * the save method.
     */
    private static ArrayAdapter getAdapter(IgnoredDevicesListActivity activity) {
        return activity.listAdapter;
    }

    private static void persistIgnoreList(IgnoredDevicesListActivity activity) {
        activity.saveIgnoreList();
    }

    // Collects the known devices plus any bonded Bluetooth devices not yet known
    private void loadBondedDevices() {
        // Rebuilt from scratch on each call. deviceStore must already be set, as onCreate does
        // before calling this.
        allDevices = new DeviceList();

        Set<BluetoothDevice> btDevices = null;

        // The adapter is null when BluetoothUtils rejects the model. Without an adapter or without
        // connect permission, btDevices stays null and only registry devices are listed.
        @SuppressWarnings("deprecation")
        BluetoothAdapter adapter = (BluetoothUtils.isModelAllowed() ? BluetoothUtils.getBluetoothAdapter(this) : null);
        if (adapter != null && BluetoothPermissions.hasConnectPermission(this)) {
            btDevices = adapter.getBondedDevices();
        }

        for (int i = 0; i < deviceStore.getDeviceCount(); i++) {
            SioDevice existingDevice = deviceStore.getDevice(i);
            // Entries are looked up by address, so a registry device whose address is already
            // listed is skipped and the first one wins.
            SioDevice existingEntry = (SioDevice) allDevices.get(existingDevice.getAddress());
            if (existingEntry == null) {
                try {
                    // A clone is listed instead of the registry object. If cloning throws, the
                    // device is left out and the stack trace is printed.
                    allDevices.add(existingDevice.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (btDevices != null && btDevices.size() > 0) {
            for (BluetoothDevice dev : btDevices) {
                String devIdentifier = dev.getAddress();
                SioDevice deviceEntry = deviceStore.getDeviceByAddress(devIdentifier);
                SioDevice allDeviceEntry = (SioDevice) allDevices.get(devIdentifier);
                // A bonded device is added only when its address is in neither the registry nor
                // the list so far, so each address appears once.
                if (deviceEntry == null && allDeviceEntry == null) {
                    SioDevice sioDev = new SioDevice(dev.getName(), devIdentifier, "", BluetoothUtils.getDeviceType(dev), -1, true, -1);
                    allDevices.add(sioDev);
                }
            }
        }
    }

    private void setupList() {

        // listAdapter must exist before this runs; onCreate builds it just before the call.
        ListView deviceList = (ListView) findViewById(ViewIds.deviceListView);
        deviceList.setAdapter(listAdapter);

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceSelection device = (DeviceSelection) parent.getItemAtPosition(position);
                // Flips only the in-memory flag; the row's look follows on the redraw below.
                device.ignored = !device.ignored;
                getAdapter(IgnoredDevicesListActivity.this).notifyDataSetChanged();
                // Must come before updateCounts, because the save rebuilds ignoredAddresses, whose
                // size the count reads.
                persistIgnoreList(IgnoredDevicesListActivity.this);
                updateCounts();
            }
        });
        updateCounts();
    }

    private void loadIgnoreList() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With no saved list the size defaults to 0 and ignoredAddresses ends up empty. A missing
        // address key reads as an empty string.
        int size = sharedPrefs.getInt("ignore_size", 0);
        // ignoredAddresses must already be created, which onCreate does right before calling this.
        ignoredAddresses.clear();
        String logLine = String.format("Ignore list: %d\n", size);
        for (int i = 0; i < size; i++) {
            String addr = sharedPrefs.getString("ignore_addr_" + i, "");
            logLine += addr + "\n";
            ignoredAddresses.add(addr);
        }
        // Logs the count and then every loaded address, one per line.
        AppLog.LOG.write(logLine + "\n");
        sharedPrefs.getBoolean("space_devices", false);
    }

    private void saveIgnoreList() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();

        // The stored list is rebuilt only from the current flags, so it holds just the addresses
        // of listed devices marked ignored.
        ignoredAddresses.clear();
        for (int i = 0; i < deviceSelections.size(); i++) {
            if (((DeviceSelection) deviceSelections.get(i)).ignored) {
                ignoredAddresses.add(((DeviceSelection) deviceSelections.get(i)).device.getAddress());
            }
        }
        // Example: with three devices and the first and third ignored, this writes ignore_size 2,
        // then ignore_addr_0 and ignore_addr_1 with their addresses.
        editor.putInt("ignore_size", ignoredAddresses.size());
        for (int i = 0; i < ignoredAddresses.size(); i++) {
            editor.remove("ignore_addr_" + i);
            editor.putString("ignore_addr_" + i, (String) ignoredAddresses.get(i));
        }
        // commit writes synchronously, so the new list is stored before the click handler goes on
        // to update the counts.
        editor.commit();
    }

    void updateCounts() {
        int  listSize = deviceSelections.size();
        int ignoredSize = ignoredAddresses.size();
        // Shows the total and, in brackets, the total minus the ignored count. For example, 5
        // devices with 2 ignored give "label: 5 [3]".
        listCountView.setText(String.format("%s: %d [%d]", getResources().getString(StringIds.listLabel), listSize, listSize-ignoredSize));
        ignoredCountView.setText(String.format("%s %d", getResources().getString(StringIds.ignoredLabel), ignoredSize));
    }

    void setupToolbar() {
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(DrawableIds.homeIndicator);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MenuIds.ignoredDevicesLayout);
        setupToolbar();

        // The count views must be found before setupList calls updateCounts, the registry fetched
        // before loadBondedDevices, and the adapter built before setupList.
        listCountView = findViewById(ViewIds.listCountText);
        ignoredCountView = findViewById(ViewIds.ignoredCountText);

        deviceStore = DeviceRegistry.getInstance();

        loadBondedDevices();

        deviceSelections = new DeviceList();
        ignoredAddresses = new ArrayList();
        loadIgnoreList();
        for (int i = 0; i < allDevices.size(); i++) {
            SioDevice sioDevice = (SioDevice) allDevices.get(i);
            String devIdentifier = sioDevice.getAddress();
            // A device starts ignored only if its exact address string is in the loaded list.
            boolean isIgnored = ignoredAddresses.indexOf(devIdentifier) != -1;
            deviceSelections.add(new DeviceSelection(sioDevice, isIgnored));
        }
        listAdapter = new DeviceListAdapter(this, deviceSelections);
        setupList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs a listed device with its ignore flag. The flag is toggled by a tap and read both when
     * saving and when drawing rows.
     */
    class DeviceSelection {
        public SioDevice device;
        public boolean ignored;

        DeviceSelection(SioDevice sioDevice, boolean ignored) {
            this.device = sioDevice;
            this.ignored = ignored;
        }

        @Override
        public String toString() {
            // Gives the device address, or an empty string when there is no device.
            return device != null ? device.getAddress() : "";
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the view lookups.
     */
    static class RowViewHolder {
        TextView titleView;
        TextView statusView;
        TextView addressView;
        ConstraintLayout rowLayout;
    }

    class DeviceListAdapter extends ArrayAdapter {

        DeviceList devices;
        Activity activity;

        public DeviceListAdapter(Activity activity, DeviceList list) {
            super(activity, MenuIds.deviceRowLayout, list);
            this.devices = list;
            this.activity = activity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            RowViewHolder holder;

            // A new row is inflated and its views cached only when no recycled row is passed in.
            if (rowView == null) {
                LayoutInflater layoutInflater = activity.getLayoutInflater();
                holder = new RowViewHolder();

                rowView = layoutInflater.inflate(MenuIds.deviceRowLayout, null);
                holder.rowLayout = rowView.findViewById(ViewIds.rowLayout);
                holder.titleView = (TextView) rowView.findViewById(ViewIds.titleView);
                holder.addressView = (TextView) rowView.findViewById(ViewIds.addressView);
                holder.statusView = (TextView) rowView.findViewById(ViewIds.statusView);
                rowView.setTag(holder);
            } else {
                holder = (RowViewHolder) rowView.getTag();
            }

            DeviceSelection rowItem = (DeviceSelection) devices.get(position);
            String devName = rowItem.device.getAddress();
            String devTitle = rowItem.device.getName(); 
            boolean isIgnored = rowItem.ignored;

            // Falls back to a string resource when the device has no name.
            if (devTitle == null) {
                holder.titleView.setText(StringIds.unknownName);
            } else {
                holder.titleView.setText(devTitle);
            }
            holder.addressView.setText(devName);

            // Rows not ignored show the status "Ignore" and ignored rows show "Ignored", each with
            // its own set of text and background colors.
            if (!isIgnored) {
                holder.statusView.setText("Ignore");
                holder.statusView.setTextColor(0xff00ff00);
                holder.statusView.setBackgroundColor(0xfffda3);
                holder.rowLayout.setBackgroundColor(0xfffffda3);
                holder.titleView.setBackgroundColor(0xfffda3);  
                holder.addressView.setBackgroundColor(0xfffda3);
                holder.titleView.setTextColor(0xff000000);
                holder.addressView.setTextColor(0xff000000);

            } else {
                holder.statusView.setText("Ignored");
                holder.statusView.setTextColor(0xff888888);
                holder.statusView.setBackgroundColor(0xf0f0f0);
                holder.rowLayout.setBackgroundColor(0xfff0f0f0);
                holder.titleView.setBackgroundColor(0xf0f0f0);
                holder.addressView.setBackgroundColor(0xf0f0f0);
                holder.titleView.setTextColor(0xff888888);
                holder.addressView.setTextColor(0xff888888);
            }

            return rowView;
        }
    }
}
