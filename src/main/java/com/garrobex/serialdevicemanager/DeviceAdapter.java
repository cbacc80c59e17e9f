/*
 * Renders each device of a DeviceList as a list row and turns taps on that row into calls on a
 * DeviceActionListener. getView builds or reuses a row, caches its views in a DeviceViewHolder
 * kept as the row's tag, fills them from the device at that position, and attaches handlers to the
 * row, its toggle icon, its device icon and its status text. Every handler looks the device up
 * again by the identifier text the row currently shows, so a recycled row acts on whichever device
 * it last displayed. Removal passes through a confirmation dialog and then a delayed call on the
 * main looper. The listener starts null and every handler calls it, so setListener must run before
 * the user can tap a row.
 */
package com.garrobex.serialdevicemanager;

import app.BoolIds;
import app.DrawableIds;
import app.MenuIds;
import app.StringIds;
import app.ViewIds;

import app.bluetooth.DeviceList;
import app.device.config.AppLog;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;
import app.weldalia.ReaderType;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import logging.Logger2;

public class DeviceAdapter extends ArrayAdapter
{
    /**
     * The same list handed to ArrayAdapter; getView reads it by position, while the click handlers
     * read it by the identifier string shown in the row.
     */
    DeviceList devices;
    Logger2 log;

    Activity activity;

    /**
     * Null until setListener is called; none of the handlers check it before calling it.
     */
    DeviceActionListener listener = null;

    public DeviceAdapter(Activity context, DeviceList data) {
        super(context, MenuIds.deviceItem, data);
        InstanceHolder.getInstance();
        log = AppLog.LOG;
        this.devices = data;
        this.activity = context;
    }

    /**
     * Runs on the main looper once the delay chosen in onRemoveConfirmed has passed, and hands the
     * device address and the checkbox choice to the listener.
     */
    private void deleteDeviceDelayed(SioDevice device, boolean removeFromDB)
    {
        AppLog.LOG.log("DeviceAdapter.postDelayed[" + 200 + "].deleteDevice \n");
        this.listener.removeDevice(device.getAddress(), removeFromDB);
    }

    /**
     * Handler for the dialog's OK button. For example, a device in state 3 is first sent
     * setDeviceEnabled(address, 0) and removed 200 ms later, while a device in any other state is
     * removed after 1 ms.
     */
    private void onRemoveConfirmed(CheckBox deleteDevice , String desc, SioDevice device, DialogInterface dialog,
                                   int which) {
        AppLog.LOG.logf("DeviceAdapter. %s = %B  RemoveFromDB=%B\n", desc,
                Boolean.TRUE, deleteDevice.isChecked());
        int state = device.getState();
        int delay = 1;
        // a connected or connecting device is disabled first and removed after a short delay
        if (state == 3 || state == 2) {
            this.listener.setDeviceEnabled(device.getAddress(), 0);
            delay = 200;
        }
        // The checkbox is read once here, before posting, so the deferred removal uses the choice
        // as it stood when OK was pressed.
        boolean removeFromDB = deleteDevice.isChecked();
        new Handler(Looper.getMainLooper()).postDelayed(() -> this.deleteDeviceDelayed(device, removeFromDB),
                delay);
    }

    /**
     * Handler for the dialog's negative button; it only logs, leaving the device and the listener
     * untouched.
     */
    private static void onRemoveCancelled(String desc, DialogInterface dialog, int which) {
        AppLog.LOG.logf("DeviceAdapter. %s = %B\n", desc, Boolean.FALSE);
    }

    /**
     * Long-press opens a remove confirmation. The device is found by the identifier text shown in
     * the row, not by list position. Returning true reports the long click as consumed.
     */
    private boolean onDeviceLongClick(DeviceAdapter.DeviceViewHolder holder, View view) {

        String deviceUID = holder.idText.getText().toString();
        SioDevice device = (SioDevice) this.devices.get(deviceUID);
        // get(String) gives null when no device carries the shown identifier; the long click still
        // counts as consumed, so no dialog opens.
        if (device == null) {
            return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(MenuIds.removeDeviceDialog, null);
        builder.setView(dialogView);
        CheckBox deleteDevice = dialogView.findViewById(ViewIds.removeFromDatabase);
        deleteDevice.setText("Also remove from device database");
        // The box starts checked, so pressing OK without touching it passes removeFromDB = true.
        deleteDevice.setChecked(true);
        builder.setTitle(StringIds.removeDeviceTitle);
        // desc also serves as the log label in both the confirm and the cancel handler.
        String desc = String.format("Remove this device\n%s[%s] ?", device.getName(),deviceUID);
        builder.setMessage(desc);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> this.onRemoveConfirmed(deleteDevice, desc, device, dialog, which));
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> onRemoveCancelled(desc, dialog, which));
        builder.show();
        return true;
    }

    /**
     * Handler for the toggle icon. The enable value is the opposite of the current state: state 3
     * or 2 sends 0, and any other state sends 1. For example, a device in state 2 gets
     * setDeviceEnabled(address, 0).
     */
    private void toggleEnabled(DeviceAdapter.DeviceViewHolder holder, View view) {
        String deviceUID = holder.idText.getText().toString();
        SioDevice device = (SioDevice) this.devices.get(deviceUID);
        if (device == null) {
            return;
        }
        int state = device.getState();
        int enable;
        if (state == 3 || state == 2) {
            enable = 0;
        } else {
            enable = 1;
        }
        this.listener.setDeviceEnabled(device.getAddress(), enable);
    }

    /**
     * Handler for the status text. It forwards stopDevice only when the device is in state 3; taps
     * in any other state, or on a row whose identifier matches no device, do nothing.
     */
    private void onStopClick(DeviceAdapter.DeviceViewHolder holder, View view) {
        String deviceUID = holder.idText.getText().toString();
        SioDevice device = (SioDevice) this.devices.get(deviceUID);
        if(device== null)return;
        if (device.getState() != 3) {
            return;
        }
        this.listener.stopDevice(device.getAddress());
    }


    /**
     * Listeners are attached again on every call. They capture the holder rather than the
     * position, so they always resolve the device from the idText written later in this call.
     */
    @Override
    public View getView(int position, View another, ViewGroup viewGroup) {
        View rowView = another;
        DeviceAdapter.DeviceViewHolder holder;
        if (another == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            holder = new DeviceAdapter.DeviceViewHolder();
            rowView = inflater.inflate(MenuIds.deviceRow, null);
            holder.positionText =  rowView.findViewById(ViewIds.devicePosition);
            holder.nameText =  rowView.findViewById(ViewIds.deviceName);
            holder.typeText =  rowView.findViewById(ViewIds.deviceType);
            holder.idText =  rowView.findViewById(ViewIds.deviceId);
            holder.statusText =  rowView.findViewById(ViewIds.deviceStatus);
            holder.detailText = rowView.findViewById(ViewIds.deviceDetail);
            holder.extraText = rowView.findViewById(ViewIds.deviceExtra);
            holder.iconView =  rowView.findViewById(ViewIds.deviceIcon);
            holder.menuIcon =  rowView.findViewById(ViewIds.deviceToggle);
            rowView.setTag(holder);
        } else {
            holder = (DeviceAdapter.DeviceViewHolder) another.getTag();
        }

        // holder is assigned in both branches above, so it is not effectively final; each lambda
        // or anonymous class needs a final copy such as this one.
        DeviceAdapter.DeviceViewHolder finalHolder1 = holder;

        rowView.setOnLongClickListener(v->DeviceAdapter.this.onDeviceLongClick(finalHolder1, v));

        DeviceAdapter.DeviceViewHolder finalHolder2 = holder;
        rowView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
                String deviceUID = finalHolder2.idText.getText().toString();
                SioDevice device = (SioDevice) DeviceAdapter.this.devices.get(deviceUID);
                if (device == null) {
                    return;
                }
                listener.selectDevice(device.getAddress());
            }
        });

        DeviceAdapter.DeviceViewHolder finalHolder5 = holder;
        holder.menuIcon.setOnClickListener(v-> DeviceAdapter.this.toggleEnabled(finalHolder5, v));

        DeviceAdapter.DeviceViewHolder finalHolder6 = holder;
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View buttonView) {
               // Unlike the other handlers, this one passes the shown identifier text straight to
               // refreshDevice without looking the device up first.
               String deviceUID = finalHolder6.idText.getText().toString();
               if(deviceUID != null) {
                   listener.refreshDevice(deviceUID);
               }
            }
        });

        DeviceAdapter.DeviceViewHolder finalHolder11 = holder;
        holder.statusText.setOnClickListener(v-> DeviceAdapter.this.onStopClick(finalHolder11, v));

        // Row data is read by position here, while the handlers above look the device up by the
        // idText set further down.
        SioDevice device = (SioDevice) this.devices.get(position);
        String name = device.getName();
        String deviceUID = device.getAddress();
        int connState = device.getState();
        String status = SioDevice.getStateName(connState);
        String displayName = device.getDisplayName();
        String model = device.getModel();
        int battery = device.getBatteryLevel();
        // Only the upper bound is clamped; a negative level is kept, and the status code below
        // uses it to leave the percentage out.
        if (battery > 100) {
            battery = 100;
        }
        boolean isScanning = device.isBusy();

        String extra = model;

        // A recycled row may still show the bold green "T" of a previous device, so the detail
        // text, style and colour are reset on every bind.
        holder.detailText.setText("");
        holder.detailText.setTypeface(null, Typeface.NORMAL);
        holder.detailText.setTextColor(this.activity.getResources().getColor(BoolIds.defaultText));

        // Type 2 shows a literal "BLE"; types 4, 1, 11 and 5 use localized strings. Type 4 puts
        // the display name in the detail text. Type 5 with a parser type other than LLRP shows
        // that type in the extra column in place of the model, and the parser kind as detail. Any
        // other type blanks both fields.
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
                extra = device.getParser().type.toString();
                holder.detailText.setText(device.getParser().kind.toString());
            } else {
                holder.detailText.setText("");
            }
        } else {
            holder.typeText.setText("");
            holder.detailText.setText("");
        }

        // A busy device overrides whatever detail was chosen above.
        if (isScanning) {
            holder.detailText.setText("T");
            holder.detailText.setTextColor(Color.GREEN);
            holder.detailText.setTypeface(null, Typeface.BOLD);
        }

        // The icon is active for exactly the states that toggleEnabled treats as enabled, which
        // are 3 and 2.
        if (connState != 3 && connState != 2) {
            holder.menuIcon.setImageResource(DrawableIds.iconInactive);
        } else {
            holder.menuIcon.setImageResource(DrawableIds.iconActive);
        }


        // Positions are shown starting from 1.
        holder.positionText.setText(String.valueOf(position + 1));
        if (name != null) {
            holder.nameText.setText(name);
        } else {
            holder.nameText.setText(this.activity.getResources().getString(StringIds.noDeviceName));
        }

        // The handlers read this text back to find the device, so it is rewritten on every bind.
        if (deviceUID != null) {
            holder.idText.setText(deviceUID);
            holder.idText.setTextColor(this.activity.getResources().getColor(BoolIds.defaultText));
        } else {
            holder.idText.setText(this.activity.getResources().getString(StringIds.noDeviceId));
        }

        if (extra != null) {
            holder.extraText.setText(extra);
        } else {
            holder.extraText.setText("");
        }
        // The percentage is appended only in state 3 with a level of 0 or more. For example, a
        // level of 20 gives the state name followed by " 20%" in red, while 80 uses the default
        // colour. Every other path restores the default colour, because a recycled row may still
        // be red.
        if (status != null) {
            if (connState == 3 && battery >= 0) {
                if (battery > 100) {
                    battery = 100;
                }
                status += String.format(" %d%%", battery);
                if (battery < 25) {
                    holder.statusText.setTextColor(Color.RED);
                } else {
                    holder.statusText.setTextColor(this.activity.getResources().getColor(BoolIds.defaultText));
                }
            } else {
                holder.statusText.setTextColor(this.activity.getResources().getColor(BoolIds.defaultText));
            }
            holder.statusText.setText(status);
        } else {
            holder.statusText.setText(this.activity.getResources().getString(StringIds.noDeviceStatus));
        }

        return rowView;
    }

    /**
     * Replaces any earlier listener; there is one listener per adapter.
     */
    public void setListener(DeviceActionListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for row actions. Each one receives device.getAddress(), except refreshDevice,
     * which receives the row's identifier text.
     */
    public interface DeviceActionListener{
        void removeDevice(String address, boolean removeFromDevice);
        void stopDevice(String address);
        void selectDevice(String address);
        void refreshDevice(String address);
        void setDeviceEnabled(String port, int enable);
    }

    /**
     * Views looked up once per inflated row and reused through the row's tag.
     */
    static class DeviceViewHolder {
        TextView positionText;
        TextView nameText;
        TextView typeText;
        TextView idText;
        TextView statusText;
        TextView detailText;
        TextView extraText;
        ImageView iconView;
        ImageView menuIcon;
    }
}
