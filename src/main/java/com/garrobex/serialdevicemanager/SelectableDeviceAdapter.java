/*
 * Shows devices as checkable rows and keeps each device's busy flag in step with its checkbox,
 * reporting every change to a SelectionListener. A tap on the row flips the busy flag and the box;
 * a tap on the box copies the box's new state. The row whose address equals selectedName is
 * highlighted. Each inflated row caches its views and their default colour lists in a
 * SelectableViewHolder, so later binds can undo the gray, green and red overrides.
 */
package com.garrobex.serialdevicemanager;

import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import app.bluetooth.DeviceList;
import app.device.config.AppLog;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;
import app.weldalia.ReaderType;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import logging.Logger2;

public class SelectableDeviceAdapter extends ArrayAdapter {

    DeviceList devices;
    Logger2 log;
    /**
     * getView calls equals on this for every row, so it must be non-null; the matching row's name
     * and identifier are shown in green.
     */
    String selectedName;

    Activity activity;

    SelectionListener listener = null;

    public SelectableDeviceAdapter(Activity context, DeviceList data, String selectedName) {
        super(context, MenuIds.selectableDeviceItem, data);
        InstanceHolder.getInstance();
        log = AppLog.LOG;
        this.devices = data;
        this.activity = context;
        this.selectedName = selectedName;
    }

    public void setListener(SelectableDeviceAdapter.SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View another, ViewGroup viewGroup) {
        View rowView = another;
        SelectableDeviceAdapter.SelectableViewHolder holder;
        if (another == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            holder = new SelectableDeviceAdapter.SelectableViewHolder();
            rowView = inflater.inflate(MenuIds.selectableDeviceRow, null);
            holder.positionText =  rowView.findViewById(ViewIds.devicePosition);
            holder.nameText =  rowView.findViewById(ViewIds.deviceName);
            holder.typeText =  rowView.findViewById(ViewIds.deviceType);
            holder.idText =  rowView.findViewById(ViewIds.deviceId);
            holder.statusText =  rowView.findViewById(ViewIds.deviceStatus);
            holder.detailText = rowView.findViewById(ViewIds.deviceDetail);
            holder.extraText = rowView.findViewById(ViewIds.deviceExtra);
            holder.checkBox =  rowView.findViewById(ViewIds.deviceCheck);
            // Default colour lists taken from the layout at inflation and reapplied on each bind
            // in place of fixed colours.
            holder.detailColors = holder.detailText.getTextColors();
            holder.typeColors = holder.typeText.getTextColors();
            holder.statusColors = holder.statusText.getTextColors();
            rowView.setTag(holder);
        } else {
            holder = (SelectableDeviceAdapter.SelectableViewHolder) another.getTag();
        }

        SioDevice device = (SioDevice) this.devices.get(position);
        String name = device.getName();
        String deviceUID = device.getAddress();
        int connState = device.getState();
        String status = SioDevice.getStateName(connState);
        String displayName = device.getDisplayName();
        String model = device.getModel();
        int battery = device.getBatteryLevel();
        if (battery > 100) {
            battery = 100;
        }

        // The new state comes from the device's busy flag, not from the box. For example, a device
        // with busy false becomes busy true, its box is checked, and onItemChecked(address, true)
        // is sent.
        SelectableDeviceAdapter.SelectableViewHolder finalHolder = holder;
        rowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
                String deviceUID = finalHolder.idText.getText().toString();
                SioDevice device = (SioDevice) SelectableDeviceAdapter.this.devices.get(deviceUID);
                if (device == null) {
                    return;
                }
                boolean isChecked = !device.isBusy();
                device.setBusy(isChecked);
                finalHolder.checkBox.setChecked(isChecked);
                listener.onItemChecked(deviceUID, isChecked);
            }
        });

        SelectableDeviceAdapter.SelectableViewHolder finalHolder2 = holder;
        // A CheckBox has already flipped its own state when onClick runs, so that state is copied
        // to the device.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
                String deviceUID = finalHolder2.idText.getText().toString();
                SioDevice device = (SioDevice) SelectableDeviceAdapter.this.devices.get(deviceUID);
                if (device == null) {
                    return;
                }
                boolean isChecked = ((CheckBox)buttonView).isChecked();
                device.setBusy(isChecked);
                listener.onItemChecked(deviceUID, isChecked);
            }
        });

        // The box always mirrors the busy flag, including on recycled rows.
        boolean isScanning = device.isBusy();
        holder.checkBox.setChecked(isScanning);

        // Resets the detail text, style and colour, because a recycled row may still show the bold
        // green "T".
        holder.detailText.setText("");
        holder.detailText.setTypeface(null, Typeface.NORMAL);
        holder.detailText.setTextColor(holder.detailColors);

        String extra = model;
        // The same type rules as DeviceAdapter, except that type 5 only swaps the model for the
        // parser type's name() and leaves the detail blank; other types keep the detail blank from
        // the reset above.
        if (device.getDeviceType() == 2) {
            holder.typeText.setText("BLE");
        } else

        if (device.getDeviceType() == 4) {
            holder.typeText.setText(this.activity.getString(StringIds.deviceType4));
            holder.detailText.setText(device.getDisplayName());
        } else

        if (device.getDeviceType() == 1) {
            holder.typeText.setText(this.activity.getString(StringIds.deviceType1));
        }else

        if (device.getDeviceType() == 11) {
            holder.typeText.setText(this.activity.getString(StringIds.deviceType11));
        }else

        if (device.getDeviceType() == 5) {
            holder.typeText.setText(this.activity.getString(StringIds.deviceType5));
            if (device.getParser().type != ReaderType.LLRP) {
                extra = device.getParser().type.name();
            }
        } else {
            holder.typeText.setText("");
        }

        if (isScanning) {
            holder.detailText.setText("T");
            holder.detailText.setTextColor(Color.GREEN);
            holder.detailText.setTypeface(null, Typeface.BOLD);
        }

        // grey out devices that are not connected
        if (connState != 3) {
            holder.nameText.setTextColor(Color.GRAY);
            holder.typeText.setTextColor(Color.GRAY);
        } else {
            holder.typeText.setTextColor(holder.typeColors);
        }

        holder.positionText.setText(String.valueOf(position + 1));
        if (name != null) {
            holder.nameText.setText(name);
        } else {
            holder.nameText.setText(this.activity.getResources().getString(StringIds.noDeviceName));
        }

        if (deviceUID != null) {
            holder.idText.setText(deviceUID);
        } else {
            holder.idText.setText(this.activity.getResources().getString(StringIds.noDeviceId));
        }

        if (selectedName.equals(deviceUID)) {
            holder.idText.setTextColor(Color.GREEN);
            holder.nameText.setTextColor(Color.GREEN);
        } else {
            holder.idText.setTextColor(Color.GRAY);
            holder.nameText.setTextColor(Color.GRAY);
        }

        if (extra != null) {
            holder.extraText.setText(extra);
        } else {
            holder.extraText.setText("");
        }
        // The status colour is reset first and turns red only in state 3 with a level from 0 to
        // 24. For example, a level of 150 is clamped to 100 and shows " 100%" in the default
        // colour.
        holder.statusText.setTextColor(holder.statusColors);
        if (status != null) {
            if (connState == 3 && battery >= 0) {
                if (battery > 100) {
                    battery = 100;
                }
                status += String.format(" %d%%", battery);
                if (battery < 25) {
                    holder.statusText.setTextColor(Color.RED);
                }
            }
            holder.statusText.setText(status);
        } else {
            holder.statusText.setText(this.activity.getResources().getString(StringIds.noDeviceStatus));
        }

        return rowView;
    }

    /**
     * Receives the device address and its new busy state after each row or checkbox tap.
     */
    public interface SelectionListener{
        void onItemChecked(String address, boolean isChecked);
    }

    /**
     * Views and default colours cached per inflated row and reached through the row's tag.
     */
    static class SelectableViewHolder {
        TextView positionText;
        TextView nameText;
        TextView typeText;
        TextView idText;
        TextView statusText;
        TextView detailText;
        TextView extraText;
        CheckBox checkBox;
        ColorStateList detailColors;
        ColorStateList typeColors;
        ColorStateList statusColors;
    }
}
