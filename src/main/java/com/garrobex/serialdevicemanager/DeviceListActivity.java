/*
 * Shows registered and Bluetooth-bonded devices together with devices found by Bluetooth and USB
 * scanning, lets the user pick one, records the choice and returns it as the activity result.
 * onCreate reads the launch extras, loads the filter flags and ignored addresses from shared
 * preferences, and builds pairedDevices. It then binds two DeviceAdapter instances, one over
 * pairedDevices and one over foundDevices, and starts discovery. Scanner callbacks
 * (onFoundBluetoothDevice, deviceAttached, onScanBluetoothFinished) feed foundDevices through
 * passesFilter and keep discovery running until it is stopped. A tap goes through
 * onDeviceItemClick, which may open a type dialog, then writes to settingsStore and
 * deviceRegistry, sets the result and finishes. onDestroy reports the selection through
 * CallbacksSender.
 */
package com.garrobex.serialdevicemanager;

import rfid.scanner.ScannerHandler;

import app.MainBroadcastActivity;
import app.DrawableIds;
import app.MenuIds;
import app.StringIds;
import app.StyleIds;
import app.ViewIds;

import app.device.config.AppLog;
import app.device.config.BluetoothScanListener;
import app.device.config.CallbacksSender;
import app.device.config.DeviceConfig;
import app.device.config.DescendingTimeComparator;
import app.device.config.SioDevice;
import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;

import app.bluetooth.BluetoothPermissions;
import app.bluetooth.BluetoothUtils;
import app.bluetooth.DeviceList;
import app.bluetooth.ToastUtil;

import app.usbserial.DeviceListener;
import app.usbserial.DeviceModel;
import app.usbserial.UsbDeviceUtils;

import logging.Logger2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own long-click handler, USB attach listener, Bluetooth scan listener and
 * permission callback. Those callbacks all mutate the same three device lists and the scan state
 * held in the fields below, so they assume they run on the UI thread.
 */
public class DeviceListActivity extends MainBroadcastActivity implements AdapterView.OnItemLongClickListener,
    DeviceListener, BluetoothScanListener, BluetoothPermissions.PermissionCallback {

  /**
   * Keys for intent extras. onCreate reads EXTRA_REASON, EXTRA_TITLE and EXTRA_REMOTE_ADDRESS from
   * the launching intent. Each result intent carries EXTRA_DEVICE_ADDRESS, EXTRA_DEVICE_NAME and
   * EXTRA_REASON. These fields are not final, so reassigning one changes the key for every later
   * read and write.
   */
  public static String EXTRA_DEVICE_ADDRESS = "device_address";
  public static String EXTRA_DEVICE_NAME = "device_name";
  public static String EXTRA_REASON = "reason";
  public static String EXTRA_STATUS = "status";
  public static String EXTRA_TITLE = "title";
  public static String EXTRA_REMOTE_ADDRESS = "bluesnap_remote_address";
  public static final String LOG_TAG = "DeviceListActivity";

  /**
   * Request codes passed to startActivityForResult and matched again in the switch in
   * onActivityResult. Each must stay distinct from the others and from the literal case 1 there,
   * or a result would be routed to the wrong branch.
   */
  private static final int PERMISSION_REQUEST_CODE = 157157;
  private static final int REQUEST_ENABLE_BT = 30;
  private static final int UNPAIR_REQUEST_CODE = 3;
  private static final int IGNORE_REQUEST_CODE = 4;

  /**
   * Time window during which a row stays highlighted after its last sighting in recentDevices.
   * Example: a device last seen at t is green at t+6000 ms in the paired list (limit 7000) but
   * already back to the default colour in the found list (limit 5000).
   */
  private static long REDRAW_PAIRED_DEVICE_INTERVAL_MS = 7000;
  private static long REDRAW_FOUND_DEVICE_INTERVAL_MS = 5000;

  ProgressBar progressBar;
  /**
   * Set by onDeviceFound when a sighting lacks a name or an address. Such sightings are logged and
   * otherwise dropped.
   */
  boolean foundUnnamedDevice;
  /**
   * Remembers that a scan was requested while Bluetooth was off. The REQUEST_ENABLE_BT branch of
   * onActivityResult starts the scan once the user has enabled Bluetooth.
   */
  boolean pendingScan;
  DeviceDatabaseFactory settingsStore;
  IntentFilter connectionFilter;
  /**
   * Raw list of address strings loaded by loadIgnoredDevices. onDeviceFound skips these addresses
   * and fillPairedDevices removes them from pairedDevices.
   */
  ArrayList ignoredAddresses;
  BluetoothPermissions permissionHelper;
  TextView filterBadgeText;
  AppLog scanner;
  ImageView filterIcon;
  private ArrayAdapter pairedAdapter;
  private ArrayAdapter foundAdapter;
  TextView deviceCountText;
  TextView ignoredCountText;
  TextView foundCountText;
  /**
   * Index chosen in the BLE type and USB type single-choice dialogs. They are updated on every
   * radio tap and read only by the matching OK handler.
   */
  int bleTypeChoice;
  int usbTypeChoice;
  /**
   * One flag per entry of filterItemNames, indexed by the filter slot that passesFilter computes.
   * The same array is handed to the multi-choice dialog, so ticking a box changes filtering at
   * once.
   */
  private boolean[] filterChecked;
  private AlertDialog filterDialog;
  TimerTask filterTimerTask;
  /**
   * Addresses rejected by the filter during the current discovery, with no duplicates. Its size is
   * the number shown on the toolbar badge, and onDiscoveryFinished clears it.
   */
  ArrayList filterAddresses;
  private BluetoothAdapter btAdapter = null;
  DeviceRegistry deviceRegistry = null;
  SioDevice selectedDevice = null;
  DescendingTimeComparator deviceComparator = new DescendingTimeComparator();
  /**
   * recentDevices holds DeviceEntry objects that carry a lastSeen time, used for row highlighting
   * and the 500 ms debounce. pairedDevices holds registry and bonded devices. foundDevices holds
   * newly discovered ones. All three are looked up by address through DeviceList.get(String).
   */
  private DeviceList recentDevices = new DeviceList();
  private DeviceList pairedDevices = new DeviceList();
  private DeviceList foundDevices = new DeviceList();
  Button scanButton = null;
  TextView emptyView = null;
  CheckBox scanAllCheckBox = null;
  boolean scanAll = false;
  /**
   * Incremented only when doDiscovery runs while a scan is active, so it counts how often
   * discovery was stopped by the user or a tap. A non-zero value makes updateTitle show the
   * scan-all checkbox row.
   */
  int discoveryAttempts = 0;
  /**
   * Counts every named sighting, repeats included, so it can exceed the number of distinct
   * devices. The no-devices timer only tests whether it is still zero.
   */
  int foundCount = 0;
  boolean firstDiscovery = true;
  TimerTask noDevicesTask = null;
  Timer noDevicesTimer = null;
  /**
   * 0 means idle and 1 means scanning. doDiscovery toggles between the two, and
   * onScanBluetoothFinished resets it to 0.
   */
  int scanState = 0;
  /**
   * Fixed size of 47. This length also sizes filterChecked in onCreate, so adding a filter slot
   * means growing this array and buildFilterItemNames together.
   */
  String[] filterItemNames = new String[47];
  boolean filterEnabled = false;
  /**
   * 0 means filtering is off and 1 means it is on. 2 is a short-lived state that addFilterAddress
   * sets after a rejection and scheduleTimerTask reverts after about 1.5 s. Any non-zero value
   * shows the filled icon.
   */
  int filterMode = 0;
  /**
   * Set when the user stops a running scan. onScanBluetoothFinished then ends the scan instead of
   * restarting it, and onDiscoveryFinished clears the flag again.
   */
  boolean discoveryFinished = false;
  Timer filterTimer = null;
  /**
   * Bound to the looper of the thread that constructs the activity. The filter timer posts to it
   * so that menu changes happen on that thread rather than on the Timer thread.
   */
  final Handler uiHandler = new Handler();
  boolean timerTaskRunning = false;
  boolean discoveryStopped = false;
  int deviceCount = 0;
  /**
   * Stays -1 when the launch intent has no reason extra. A value of 0 or more makes onDestroy
   * report the selection, and a positive value makes onDeviceItemClick return the tapped device
   * without registering it.
   */
  int reason = -1;
  String title = "";
  String remoteAddress = "";
  boolean deviceChanged = false;
  ConnectionStateReceiver connectionReceiver = null;
  TimerTask discoverTask = null;
  Timer discoverTimer = null;

  /**
   * The two click listeners differ only in the list mode passed on: 0 for the paired list and 1
   * for the found list. onDeviceItemClick uses that mode to decide whether a BLE device needs its
   * type detected.
   */
  private AdapterView.OnItemClickListener recentItemClickListener
      = (parent, v, position, id) -> onRecentItemClick(parent, v, position, id);
  private AdapterView.OnItemClickListener foundItemClickListener
      = (parent, v, position, id) -> onFoundItemClick(parent, v, position, id);

  Handler scanHandler;

  /**
   * The handler is created in the constructor with the no-argument Handler constructor, so it uses
   * the looper of the constructing thread. Messages sent by the background thread in
   * startScanThread therefore run animateTitleHint on that thread and not on the sender's thread.
   */
  public DeviceListActivity() {
    scanHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        animateTitleHint();
      }
    };
  }

  /**
   * A menu item with a custom action view does not reach onOptionsItemSelected on its own, so the
   * action view's click listener routes the tap there by hand.
   */
  private void onFilterBadgeClick(MenuItem item, View v) {
    onOptionsItemSelected(item);
  }

  /**
   * Fills the 47 labels of the filter dialog. Position i is the slot that passesFilter reads as
   * filterChecked[i]. Some labels come from DeviceConfig.deviceModelNames and the rest are
   * literals. Slot 46 is the catch-all for unknown types, because mapScannerTypeToFilterIndex maps
   * code 0 to it.
   */
  void buildFilterItemNames() {
    filterItemNames[0] = DeviceConfig.deviceModelNames[0];
    filterItemNames[1] = DeviceConfig.deviceModelNames[1];
    filterItemNames[2] = DeviceConfig.deviceModelNames[2];
    filterItemNames[3] = "Scanfob\u00AE qid (aka qID-mini)";
    filterItemNames[4] = "Scanfob\u00AE 2006-LE";
    filterItemNames[5] = "Scanfob\u00AE 2006-SPP";
    filterItemNames[6] = "Scanfob\u00AE BB2 HF/Ni/UHF/Ui";
    filterItemNames[7] = "Scanfob\u00AE 4000i";
    filterItemNames[8] = "Scanfob\u00AE 2002i";
    filterItemNames[9] = "Scanfob\u00AE CS3070";
    filterItemNames[10] = "Scanfob\u00AE 3002i (OPN-3002i)";
    filterItemNames[11] = "idChamp\u00AE 1128";
    filterItemNames[12] = "idChamp\u00AE 1153";
    filterItemNames[13] = "idChamp\u00AE 1862";
    filterItemNames[14] = DeviceConfig.deviceModelNames[7];
    filterItemNames[15] = DeviceConfig.deviceModelNames[3];
    filterItemNames[16] = "idChamp\u00AE RS3 SPP";
    filterItemNames[17] = DeviceConfig.deviceModelNames[6];
    filterItemNames[18] = DeviceConfig.deviceModelNames[16];
    filterItemNames[19] = DeviceConfig.deviceModelNames[4] + " or RTS or RSA";
    filterItemNames[20] = "Leica DISTO";
    filterItemNames[21] = "idChamp\u00AE NF2 BLE";
    filterItemNames[22] = "idChamp\u00AE DX1";
    filterItemNames[23] = "idChamp\u00AE Ultra-RSA";
    filterItemNames[24] = "BlueSnap BLE RTS";
    filterItemNames[25] = "iTag beacon";
    filterItemNames[26] = "BlueSnap GPS";
    filterItemNames[27] = "WiSnap bridge";
    filterItemNames[28] = "Remote BlueSnap bridge";
    filterItemNames[29] = "CHS7";
    filterItemNames[30] = "KDC200/KDC300";
    filterItemNames[31] = "Restock";
    filterItemNames[32] = "vWand";
    filterItemNames[33] = "IP30";
    filterItemNames[34] = "Digiweigh DWP 101";
    filterItemNames[35] = "Digiweigh DWP 102";
    filterItemNames[36] = "Prime Scales PS-IN101";
    filterItemNames[37] = "idChamp\u00AE IDC-U5106";
    filterItemNames[38] = "idChamp\u00AE IDC-U5109";
    filterItemNames[39] = "idChamp\u00AE IDC-U5000";
    filterItemNames[40] = "idChamp\u00AE IDC-U5102";
    filterItemNames[41] = "idChamp\u00AE IDC-U5202";
    filterItemNames[42] = "idChamp\u00AE NF4";
    filterItemNames[43] = "EziWeight Scales";
    filterItemNames[44] = "PosiTector";
    filterItemNames[45] = "Scanfob\u00AE PX-20";
    filterItemNames[46] = "Show unknown device types";
  }

  /**
   * Caches the row's child views and their original colours and typefaces. getView restores those
   * defaults before applying highlights, so a recycled row never keeps another device's colour or
   * bold style.
   */
  static class ViewHolder {
    TextView nameText;
    TextView addressText;
    TextView typeText;
    TextView rssiText;
    TextView infoText;
    ColorStateList nameColors;
    ColorStateList typeColors;
    Typeface nameTypeface;
    Typeface typeTypeface;
  }

  /**
   * Receives the local connection-state broadcast, which is registered in onCreate and
   * unregistered in onDestroy. The address and state it extracts go to refreshAdapter.
   */
  class ConnectionStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE")) {
        String address = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
        int state = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", 0);
        refreshAdapter(address, state);
      }
    }
  }

  /**
   * Redraws the whole paired list and does not use the address or state passed in. getView reads
   * the current state from deviceRegistry on each redraw, so a full redraw is enough to show the
   * change.
   */
  private void refreshAdapter(String strAddress1, int iConnectionStateNew) {
    pairedAdapter.notifyDataSetChanged();
  }

  void setDefaultFilterItems() {
    AppLog.LOG.print("setDefaultFilterItems\n");
    for (int i = 0; i < this.filterChecked.length; i++) {
      // Default selection: slots 0 to 11 and 13 to 18 are on, and slot 12 and slots 19 to 46 are
      // off. Example: i = 12 gives false, i = 15 gives true and i = 19 gives false.
      // loadFilterSettings uses the same rule as its fallback.
      this.filterChecked[i] = i <= 11 || i >= 13 && i <= 18;
    }
  }

  /**
   * Returns an index into the device model tables, or -1 for a null, empty or unrecognised name.
   * The first prefix in DeviceConfig.deviceModelCodes that matches sets the index. The checks
   * after the loop can override that match, and a "USL" prefix is checked last so it wins over
   * everything. Example: a name starting "OPN2006" gives 5 whatever the loop found.
   * onDeviceItemClick opens the manual type picker when this returns -1.
   */
  public int detectDeviceType(String strDeviceName) {
    int iDeviceType = -1;
    if (strDeviceName != null && strDeviceName.length() > 0) {
      int iDevice = 0;
      while (iDevice < DeviceConfig.deviceModelCodes.length) {
        if (strDeviceName.startsWith(DeviceConfig.deviceModelCodes[iDevice])) {
          iDeviceType = iDevice;
          break;
        }
        iDevice++;
      }
      // The three 1862 prefixes form the else branch and give 8. All other names fall into the
      // first branch, where the EUB, WiEx/PosiTector, BUL and BBN checks run. An indexOf(...) == 0
      // test is just a prefix test.
      if (strDeviceName.startsWith("OPN2006")) {
        iDeviceType = 5;
      } else if (!strDeviceName.startsWith("1862ULE") && !strDeviceName.startsWith("idChamp-1862")
          && !strDeviceName.startsWith("idC-1862")) {
        if (strDeviceName.startsWith("EUB")) {
          iDeviceType = 16;
        } else if (strDeviceName.startsWith("WiEx") || strDeviceName.startsWith("PosiTector")) {
          iDeviceType = 20;
        } else if (strDeviceName.indexOf("BUL") == 0) {
          iDeviceType = 1;
        } else if (strDeviceName.indexOf("BBN") == 0) {
          iDeviceType = 0;
        }
      } else {
        iDeviceType = 8;
      }
      if (strDeviceName.startsWith("USL")) {
        iDeviceType = 2;
      }
    }
    return iDeviceType;
  }

  /**
   * Reloads the filter switch, the per-slot flags and scan_all from preferences on every resume,
   * so values saved in onPause or elsewhere are applied before the screen is shown again.
   */
  @Override
  public void onResume() {
    AppLog.LOG.print("DeviceListActivity: onResume\n");
    loadFilterSettings(false);
    super.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    deviceChanged = true;
    String strAddress;
    String strName;
    if (selectedDevice != null) {
      strAddress = selectedDevice.getAddress();
      strName = selectedDevice.getName();
    } else {
      strAddress = "";
      strName = "";
    }
    if (reason >= 0) {
      AppLog.LOG.printf("DeviceListActivity: onDestroy. reason=%d address=%s name=%s\n",
          reason, strAddress, strName);
      CallbacksSender.getInstance().sendSelectedDevice(strAddress, strName, reason);
    }
    AppLog.LOG.print("DeviceListActivity: onDestroy1\n");
    unregisterForContextMenu(findViewById(ViewIds.paired_devices));
    if (scanner != null) {
      scanner.stopDiscoverBluetooth();
    }
    cancelTimerTask();
    stopNoDevicesTimer();
    stopDiscoverTimer();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
    CallbacksSender.getInstance().sendShowActivity(2, 0);
    AppLog.LOG.print("DeviceListActivity: onDestroy2\n");
  }

  /**
   * Bluetooth state 1 means on. If no scan is running, the hint animation is started and
   * doDiscovery then starts a scan. If a scan is running, doDiscovery stops it. With Bluetooth
   * off, the scan is remembered in pendingScan and the user is asked to enable Bluetooth.
   */
  private void onScanButtonTap(View v) {
    AppLog.LOG.print("DeviceListActivity: TAP on button_scan\n");
    if (BluetoothUtils.getBluetoothState(getApplicationContext()) == 1) {
      if (scanState == 0) {
        startScanThread();
      }
      doDiscovery();
    } else {
      pendingScan = true;
      askToEnableBluetooth();
    }
  }

  /**
   * Scan handler installed by onConfigurationChanged. It behaves like onScanButtonTap when
   * Bluetooth is on. A state of -1 (no adapter) shows a toast, and any other state only sets
   * pendingScan without prompting the user.
   */
  private void onScanClicked(View v) {
    int btState = BluetoothUtils.getBluetoothState(getApplicationContext());
    if (btState == 1) {
      if (scanState == 0) {
        startScanThread();
      }
      doDiscovery();
    } else if (btState == -1) {
      AppLog.LOG.print("DeviceListActivity:scanButton.unable to get default bluetooth adapter\n");
      ToastUtil.show(getApplicationContext(),
          getResources().getString(StringIds.bluetooth_adapter_unavailable), 0);
    } else {
      pendingScan = true;
    }
  }

  /**
   * Asks the system to turn Bluetooth on, but only after the permission helper reports the needed
   * permissions. The answer comes back to onActivityResult under REQUEST_ENABLE_BT. If no activity
   * can handle the request, the failure is logged and shown as a toast.
   */
  private void requestBluetoothEnable() {
    if (permissionHelper != null && permissionHelper.hasPermissions()) {
      try {
        Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
      } catch (ActivityNotFoundException e) {
        AppLog.LOG.printf("unable to enable bluetooth: %s\n", e.toString());
        ToastUtil.show(this, StringIds.bluetooth_enable_failed, 0);
      }
    }
  }

  private void onRecentItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    onDeviceItemClick(adapterView, view, position, id, 0);
  }

  private void onFoundItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    onDeviceItemClick(adapterView, view, position, id, 1);
  }

  /**
   * The empty-state view is added to the list's parent only when include is true.
   * onConfigurationChanged passes false because emptyView is still attached to the old layout, and
   * adding a view that already has a parent throws IllegalStateException.
   */
  private void setupRecentList(boolean include) {
    ListView list = (ListView) findViewById(ViewIds.paired_devices);
    list.setAdapter(pairedAdapter);
    list.setOnItemClickListener(recentItemClickListener);
    if (include) {
      ((ViewGroup) list.getParent()).addView(emptyView);
      list.setEmptyView(emptyView);
    }
    registerForContextMenu(list);
  }

  /**
   * The found list has no context menu and no empty view. Only taps are handled there, in list
   * mode 1.
   */
  private void setupFoundList() {
    ListView list = (ListView) findViewById(ViewIds.new_devices);
    list.setAdapter(foundAdapter);
    list.setOnItemClickListener(foundItemClickListener);
  }

  private void onFooterClick(View view) {
    openIgnoredDevices();
  }

  private void onIgnoredCountClick(View view) {
    openIgnoredDevices();
  }

  /**
   * Converts a Bluetooth major device class into a label used only in log lines. -1, passed when a
   * device reports no class, and any other unlisted value give "unknown!".
   */
  private String deviceClassName(int i) {
    switch (i) {
      case 0:
        return "MISC";
      case 256:
        return "COMPUTER";
      case 512:
        return "PHONE";
      case 768:
        return "NETWORKING";
      case 1024:
        return "AUDIO_VIDEO";
      case 1280:
        return "PERIPHERAL";
      case 1536:
        return "IMAGING";
      case 1792:
        return "AUDIO_VIDEO";
      case 2048:
        return "TOY";
      case 2304:
        return "HEALTH";
      case 7936:
        return "UNCATEGORIZED";
      default:
        return "unknown!";
    }
  }

  /**
   * Handles one Bluetooth sighting from the scanner. Paired devices only get their stored
   * last-seen time, RSSI, name and type refreshed, and then the paired list is redrawn. An unknown
   * device that passes the filter is appended to foundDevices, and one already listed only gets
   * its last-seen time and RSSI updated.
   */
  private void onDeviceFound(BluetoothDevice bluetoothDevice, int rssi) {
    String strAddress = bluetoothDevice.getAddress();
    // Results can still arrive after a stop. They are dropped so that a stopped list does not keep
    // changing.
    if (scanState == 0) {
      AppLog.LOG.printf("DeviceListActivity: --- We are in Stop. Not need the device: %s ---\n", strAddress);
      return;
    }
    if (ignoredAddresses.indexOf(strAddress) != -1) {
      AppLog.LOG.printf("DeviceListActivity: --- Device in ignore list: %s ---\n", strAddress);
      return;
    }
    String strName = bluetoothDevice.getName();
    BluetoothClass bClass = bluetoothDevice.getBluetoothClass();
    AppLog.LOG.printf("########FoundBluetoothDevice. DeviceType =%s #########\n",
        new Object[]{deviceClassName(bClass != null ? bClass.getMajorDeviceClass() : -1)});
    // When the discovery result has no name, the adapter's record for the same address is asked
    // for one.
    if (strAddress != null && strName == null) {
      if (this.btAdapter != null) {
        strName = this.btAdapter.getRemoteDevice(strAddress).getName();
        if (strName != null && strName.length() != 0) {
          AppLog.LOG.printf("DeviceListActivity: Oh eee! we have found name of device[%s]: %s\n", strAddress, strName);
        }
      }
    }
    long currentTimeMillis = System.currentTimeMillis();
    // Only sightings with both an address and a name are processed. Anything else just sets
    // foundUnnamedDevice.
    if (strAddress != null && strAddress.length() > 0 && strName != null && strName.length() > 0) {
      this.foundCount++;
      SioDevice pairedDevice = (SioDevice) this.pairedDevices.get(strAddress);
      if (pairedDevice != null) {
        // A paired device whose pair time is 0 gets its last-seen time stored in both
        // settingsStore and deviceRegistry. pairedDevices is then re-sorted with
        // DescendingTimeComparator so the new time affects the order.
        if (pairedDevice.getPairTime() == 0) {
          settingsStore.setLastSeen(pairedDevice, currentTimeMillis);
          deviceRegistry.setLastSeen(strAddress, currentTimeMillis);
          Collections.sort(this.pairedDevices, deviceComparator);
        }
        pairedDevice.markDiscovered();
      }
      // On first sighting a DeviceEntry is created. It wraps the paired device object when there
      // is one, so the green highlight in getView is keyed on the same address.
      DeviceEntry existing = (DeviceEntry) this.recentDevices.get(strAddress);
      if (existing == null) {
        if (pairedDevice != null) {
          recentDevices.add(new DeviceEntry(pairedDevice, currentTimeMillis));
          AppLog.LOG.print("DeviceListActivity: Update mPairedDeviceList with discovered device\n");
        } else {
          SioDevice newDevice = new SioDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress(), "", -1, -1, true, rssi);
          recentDevices.add(new DeviceEntry(newDevice, currentTimeMillis));
        }
      } else {
        // Ignore repeated reports of the same device within 500 ms
        if (currentTimeMillis < existing.lastSeen + 500L) {
          existing.lastSeen = currentTimeMillis;
          return;
        }
        existing.lastSeen = currentTimeMillis;
      }
      // A device already in pairedDevices is never added to foundDevices. This branch only
      // refreshes stored data and returns after redrawing the paired list.
      if (pairedDevice != null) {
        AppLog.LOG.printf("DeviceListActivity: Device already in paired list: (%s)%s rssi:%d\n",
            strName, strAddress, rssi);
        SioDevice knownDevice = deviceRegistry.getDeviceByAddress(strAddress);
        // An RSSI of -1 means no signal value was reported, so the stored RSSI is left alone in
        // that case.
        if (rssi != -1) {
          settingsStore.setRssi(pairedDevice, rssi);
          if (knownDevice != null) {
            settingsStore.setRssi(knownDevice, rssi);
          }
        }
        // The registry copy gets the discovered name only when its own name is null or empty. An
        // existing name is not overwritten here.
        if (knownDevice != null && (knownDevice.getName() == null || knownDevice.getName().length() == 0)) {
          AppLog.LOG.printf("DeviceListActivity: DeviceList.Update device BleName[%s]: %s\n", strAddress, strName);
          settingsStore.setBleName(knownDevice, strName);
        }
        int detectedType = BluetoothUtils.getDeviceType(bluetoothDevice);
        int cachedType = pairedDevice.getDeviceType();
        // The name is compared and stored only inside this type-change block. If the type is
        // unchanged, a renamed device keeps its old name.
        if (detectedType != cachedType) {
          AppLog.LOG.printf("DeviceListActivity: DeviceList.Update device type[%s]: %d -> %d\n", strAddress, cachedType, detectedType);
          settingsStore.setType(pairedDevice, detectedType);
          if (knownDevice != null) {
            settingsStore.setType(knownDevice, detectedType);
          }
          String newName = strName;
          String oldName = pairedDevice.getName();
          if (!newName.equals(oldName)) {
            AppLog.LOG.printf("DeviceListActivity: DeviceList.Update device name[%s]: %s -> %s\n", strAddress, oldName, newName);
            settingsStore.setName(pairedDevice, newName);
            if (knownDevice != null) {
              settingsStore.setName(knownDevice, newName);
            }
          }
        }
        pairedAdapter.notifyDataSetChanged();
        return;
      }
      BluetoothClass bluetoothClass2 = bluetoothDevice.getBluetoothClass();
      int bluetoothClassValue;
      int majorDeviceClass;
      // When getBluetoothClass returned null, both class values are -1. That value never equals
      // the keyboard class 1344 and never equals the 1024 major class excluded below.
      if (bClass != null) {
        majorDeviceClass = bluetoothClass2.getMajorDeviceClass();
        bluetoothClassValue = bluetoothClass2.getDeviceClass();
      } else {
        majorDeviceClass = -1;
        bluetoothClassValue = -1;
      }
      int detectedType = BluetoothUtils.getDeviceType(bluetoothDevice);
      // Device class 1344 is a keyboard (HID)
      int deviceType = bluetoothClassValue == 1344 ? 11 : detectedType;
      // The device is new only if isDeviceDiscovered finds no entry with this address and its
      // major class is not 1024, which deviceClassName labels AUDIO_VIDEO. isDeviceDiscovered also
      // fills in the stored name of an existing entry whose name is empty.
      if (!isDeviceDiscovered(foundDevices, strAddress, strName) && majorDeviceClass != 1024) {
        AppLog.LOG.printf("DeviceListActivity: Discovered device: (%s)%s DeviceType=%d [device class: %d]\n", strName,
            strAddress, deviceType, bluetoothClassValue);
        // A device rejected by the filter is counted in filterAddresses for the badge and is not
        // listed.
        if (!passesFilter(strName, deviceType)) {
          AppLog.LOG.print("DeviceListActivity: --- Filter return ---\n");
          addFilterAddress(strAddress);
          return;
        }
        SioDevice newDevice = new SioDevice(bluetoothDevice.getName(), bluetoothDevice.getAddress(), "", deviceType, -1, true, rssi);
        settingsStore.setLastSeen(newDevice, currentTimeMillis);
        foundDevices.add(newDevice);
      } else {
        // Refresh path for a device that is already in foundDevices. A class-1024 device also ends
        // up here, finds no entry and returns, so it is never listed.
        if (rssi == -1) {
          return;
        }
        SioDevice foundDevice = (SioDevice) foundDevices.get(strAddress);
        if (foundDevice == null) {
          return;
        }
        settingsStore.setLastSeen(foundDevice, currentTimeMillis);
        settingsStore.setRssi(foundDevice, rssi);
      }
      foundAdapter.notifyDataSetChanged();
      // This path writes the found count in square brackets. The other paths that set
      // foundCountText use parentheses.
      foundCountText.setText(String.format("%s [%d]", getResources().getString(StringIds.found_devices), Integer.valueOf(foundDevices.size())));
    } else {
      this.foundUnnamedDevice = true;
      String name = strName == null ? "null" : strName;
      String address = strAddress == null ? "null" : strAddress;
      AppLog.LOG.printf("***** DeviceListActivity:found device without Name or Address: Addr:%s  Name:%s  *****\n", address, name);
    }
  }

  /**
   * Records a rejected address once. Only the first new rejection made while no filter timer is
   * running switches the mode to 2 and starts a fresh Timer, so the filled icon flashes for about
   * 1.5 s. Later rejections in that window only update the badge count.
   */
  private void addFilterAddress(String str) {
    int added;
    if (this.filterAddresses.indexOf(str) == -1) {
      this.filterAddresses.add(str);
      AppLog.LOG.printf("DeviceListActivity: Add device to filter(%d): %s\n", this.filterAddresses.size(), str);
      updateFilterBadge();
      added = 1;
    } else {
      added = 0;
    }
    if (!this.timerTaskRunning && added != 0) {
      setFilterMode(2);
      this.filterTimer = new Timer();
      scheduleTimerTask();
    }
  }

  /**
   * Removes every found device that fails the current filter. The loop runs backwards so that
   * removing index i does not shift entries not yet visited. Example: with three entries, removing
   * index 1 leaves index 0 as the next one checked.
   */
  void clearFilteredDevices() {
    if (foundDevices.size() > 0) {
      for (int i = foundDevices.size() - 1; i >= 0; i--) {
        String strName = ((SioDevice) foundDevices.get(i)).getName();
        if (!passesFilter(strName, ((SioDevice) foundDevices.get(i)).getDeviceType())) {
          AppLog.LOG.printf("DeviceListActivity: ClearFilterDevice.Remove:%s\n", strName);
          foundDevices.remove(i);
        }
      }
    }
    foundAdapter.notifyDataSetChanged();
    foundCountText.setText(String.format("%s (%d)", getResources().getString(StringIds.found_devices), Integer.valueOf(foundDevices.size())));
  }

  protected void showFilterDialog() {
    showFilterChoiceDialog(getString(StringIds.device_filter_title), filterItemNames);
  }

  /**
   * The badge is visible (0) only while filtering is on and at least one address was rejected.
   * Otherwise it is set to GONE (8). Checking the visibility first avoids needless calls.
   */
  private void updateFilterBadge() {
    if (filterBadgeText != null) {
      if (filterMode != 0 && filterAddresses.size() != 0) {
        filterBadgeText.setText(String.valueOf(filterAddresses.size()));
        if (filterBadgeText.getVisibility() != 0) {
          filterBadgeText.setVisibility(0);
        }
      } else if (filterBadgeText.getVisibility() != 8) {
        filterBadgeText.setVisibility(8);
      }
    }
  }

  /**
   * The filled icon shows for both mode 1 and mode 2, and the outline icon only for mode 0.
   */
  void updateFilterIcon() {
    if (filterIcon != null) {
      if (this.filterMode == 0) {
        filterIcon.setImageResource(DrawableIds.ic_toolbar_filter);
      } else {
        filterIcon.setImageResource(DrawableIds.ic_toolbar_filter_filled);
      }
    }
  }

  @Override
  public void onScanBluetoothFinished() {
    scanState = 0;
    if (deviceChanged || discoveryFinished) {
      if (reason == -1) {
        setTitle(getResources().getString(StringIds.select_device));
      } else {
        setTitle(title);
      }
      scanButton.setText(getResources().getString(StringIds.scan_for_devices));
      onDiscoveryFinished(true);
    } else {
      doDiscovery();
    }
  }

  // Maps a scanner type code to an index in filterItemNames
  int mapScannerTypeToFilterIndex(int scannerTypeCode) {
    switch (scannerTypeCode) {
      case 0:
        return 46;
      case 1:
        return 30;
      case 2:
        return 31;
      case 3:
        return 5;
      case 6:
      case 7:
        return 6;
      case 8:
        return 33;
      case 10:
        return 34;
      case 11:
        return 35;
      case 12:
        return 36;
      case 15:
        return 29;
      case 16:
        return 10;
      case 17:
        return 11;
      case 18:
        return 12;
      case 19:
        return 32;
      case 20:
        return 3;
      case 21:
        return 4;
      case 22:
        return 13;
      case 25:
        return 9;
      case 26:
        return 7;
      case 27:
        return 8;
      case 29:
        return 20;
      case 30:
        return 26;
      case 37:
        return 42;
      case 39:
        return 43;
      case 40:
        return 44;
      case 41:
        return 45;
      case 100:
        return 27;
      case 101:
        return 28;
      case 103:
        return 37;
      case 105:
        return 38;
      case 106:
        return 39;
      case 107:
        return 40;
      case 108:
        return 41;
      default:
        return -1;
    }
  }

  /**
   * Returns true whenever filtering is off. For BLE devices (type 2) the name is checked by the
   * ScannerHandler tests in order, and the first match picks the slot. For SPP devices (type 1)
   * only an RS3 name gets a direct slot, 16. Every other case goes through detectScannerType and
   * the code-to-slot map. A slot outside filterChecked, including -1, is rejected.
   */
  boolean passesFilter(String str, int i) {
    boolean z = true;
    if (this.filterEnabled) {
      int scannerTypeCode = -1;
      int iType;

      if (i == 2) {
        if (ScannerHandler.isSnfBbn(str)) {
          iType = 0;
        } else if (ScannerHandler.isSuh(str)) {
          iType = 1;
        } else if (ScannerHandler.isUsl(str)) {
          iType = 2;
        } else if (ScannerHandler.isRs4(str)) {
          iType = 14;
        } else if (ScannerHandler.isRs3(str)) {
          iType = 15;
        } else if (ScannerHandler.isEua(str)) {
          iType = 17;
        } else if (ScannerHandler.isEub4(str)) {
          iType = 18;
        } else if (ScannerHandler.isDb9(str)
            || ScannerHandler.isRts(str)
            || ScannerHandler.isRsa(str)) {
          iType = 19;
        } else if (ScannerHandler.isNf2(str)) {
          iType = 21;
        } else if (ScannerHandler.isDX(str)) {
          iType = 22;
        } else if (ScannerHandler.isRsa(str)) {
          iType = 23;
        } else if (ScannerHandler.isRts(str)) {
          iType = 24;
        } else if (ScannerHandler.isItag(str)) {
          iType = 25;
        } else if (ScannerHandler.isU5106(str)) {
          iType = 37;
        } else if (ScannerHandler.isU5109(str)) {
          iType = 38;
        } else if (ScannerHandler.isRu5000(str)) {
          iType = 39;
        } else if (ScannerHandler.isU5102(str)) {
          iType = 40;
        } else if (ScannerHandler.isU5202(str)) {
          iType = 41;
        } else if (ScannerHandler.isNf4(str)) {
          iType = 42;
        } else if (ScannerHandler.isS3(str)) {
          iType = 43;
        } else {
          iType = -1;
        }
      } else if (i == 1 && ScannerHandler.isRs3(str)) {
        iType = 16;
      } else {
        iType = -1;
      }

      // z is reused as the flag passed to detectScannerType: true for BLE and false otherwise.
      // Example: an unrecognised SPP name calls detectScannerType(name, false). A returned code 0
      // maps to slot 46, so the device passes only while the unknown-types box is ticked.
      if (iType == -1) {
        if (i != 2) {
          z = false;
        }
        scannerTypeCode = ScannerHandler.detectScannerType(str, z);
        iType = mapScannerTypeToFilterIndex(scannerTypeCode);
      }
      if (iType >= 0 && iType < this.filterChecked.length) {
        z = this.filterChecked[iType];
      } else {
        z = false;
      }
      AppLog.LOG.printf("DeviceListActivity: CheckDeviceFilter.[%s] detectScannerType:%d ListType:%d result:%B\n", str,
          scannerTypeCode, iType, z);
    }
    return z;
  }

  /**
   * Linear search of list by address. On a match, an empty stored name is replaced by the new name
   * through settingsStore, and the result is true. A null or empty address or a null list gives
   * false, and so does any exception during the scan, such as a failed cast.
   */
  boolean isDeviceDiscovered(ArrayList list, String strAddress2, String str) {
    AppLog.LOG.printf("isDeviceDiscovered. strMAC:%s Name:%s\n", strAddress2, str);
    if (strAddress2 != null && strAddress2.length() >= 1 && list != null) {
      int i = 0;
      while (i < list.size()) {
        try {
          if (((SioDevice) list.get(i)).getAddress().contentEquals(strAddress2)) {
            if (str != null && str.length() != 0) {
              String strBleName = ((SioDevice) list.get(i)).getName();
              if (strBleName == null || strBleName.length() == 0) {
                AppLog.LOG.printf("isDeviceDiscovered. Update device name:%s\n", str);
                SioDevice device = (SioDevice) list.get(i);
                settingsStore.setName(device, str);
                list.set(i, device);
              }
            }
            return true;
          }
          i++;
        } catch (Exception e) {
          AppLog.LOG.printf("isDeviceDiscovered. Exception:%s\n", e.getMessage());
          return false;
        }
      }
      return false;
    }
    return false;
  }

  /**
   * filterChecked is given to the dialog directly, so ticks change filtering immediately and are
   * not held back until OK. "Set Default" resets the same array. Encoding the title to UTF-8 and
   * decoding it back gives an equal string.
   */
  private void showFilterChoiceDialog(String title, String[] items) {
    String[] itemsCopy = (String[]) items.clone();
    AppLog.LOG.printf("DeviceListActivity: doShowMultiChoice has %d records\n", items.length);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(true);
    builder.setTitle(new String(title.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
    builder.setMultiChoiceItems(itemsCopy, filterChecked, (dialog1, which, isChecked) -> onFilterItemChecked(dialog1, which, isChecked));
    builder.setPositiveButton("Ok", (dialog1, whichButton) -> onFilterDialogOk(dialog1, whichButton));
    builder.setNegativeButton("Set Default", (dialog1, whichButton) -> onSetDefaultFilter(dialog1, whichButton));
    builder.setCancelable(true);
    filterDialog = builder.create();
    filterDialog.show();
  }

  /**
   * Keeps filterChecked in step with the dialog's boxes. The else-if writes false only when the
   * flag was set.
   */
  private void onFilterItemChecked(DialogInterface dialog1, int which, boolean isChecked) {
    if (isChecked) {
      this.filterChecked[which] = true;
    } else if (this.filterChecked[which]) {
      this.filterChecked[which] = false;
    }
  }

  /**
   * On OK, devices that the current ticks reject are pruned from the found list. This happens only
   * when the list view reports at least one checked-position entry.
   */
  private void onFilterDialogOk(DialogInterface dialog1, int whichButton) {
    if (((AlertDialog) dialog1).getListView().getCheckedItemPositions().size() > 0) {
      clearFilteredDevices();
    }
  }

  private void onSetDefaultFilter(DialogInterface dialog1, int whichButton) {
    setDefaultFilterItems();
  }

  /**
   * listMode 0 is the paired list and 1 is the found list, and the mode chooses which highlight
   * rules apply. The DeviceList is passed to ArrayAdapter, which works on that same list. Changes
   * made to pairedDevices or foundDevices therefore show after notifyDataSetChanged, and calling
   * clear() on the adapter empties the list itself.
   */
  class DeviceAdapter extends ArrayAdapter {

    DeviceList entries;
    Activity activity;
    int listMode;

    DeviceAdapter(Activity activity, DeviceList entries, int listMode) {
      super(activity, MenuIds.device_list_item, entries);
      this.entries = entries;
      this.activity = activity;
      this.listMode = listMode;
    }

    /**
     * Standard view-holder recycling: a new row is inflated only when no recycled view is offered.
     * The registry's copy of a device is shown when one exists, so the displayed state, name and
     * type follow deviceRegistry and not the list's own copy.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
      ViewHolder holder;
      if (view == null) {
        LayoutInflater inflater = this.activity.getLayoutInflater();
        holder = new ViewHolder();
        view = inflater.inflate(MenuIds.device_list_item, null);
        holder.nameText = (TextView) view.findViewById(ViewIds.device_name);
        holder.addressText = (TextView) view.findViewById(ViewIds.device_address);
        holder.typeText = (TextView) view.findViewById(ViewIds.device_type);
        holder.rssiText = (TextView) view.findViewById(ViewIds.device_rssi);
        holder.infoText = (TextView) view.findViewById(ViewIds.device_info);
        holder.nameColors = holder.nameText.getTextColors();
        holder.typeColors = holder.typeText.getTextColors();
        holder.nameTypeface = holder.nameText.getTypeface();
        holder.typeTypeface = holder.typeText.getTypeface();
        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }

      SioDevice device = (SioDevice) this.entries.get(position);
      String address = device.getAddress();
      SioDevice ref = DeviceListActivity.this.deviceRegistry.getDeviceByAddress(address);
      if (ref != null) {
        device = ref;
      }
      String name = device.getName();
      String serialNumber = device.getModel();
      boolean active = DeviceListActivity.this.settingsStore.isActive(device);
      int connectionState = device.getState();
      int type = device.getDeviceType();
      int rssi = device.getSignal();
      // Type codes as used here: 2 BLE, 1 SPP, 11 HID, 4 USB and 5 Wi-Fi. Any other type shows an
      // empty label.
      if (type == 2) {
        holder.typeText.setText(StringIds.type_ble);
      } else if (type == 1) {
        holder.typeText.setText(StringIds.type_spp);
      } else if (type == 11) {
        holder.typeText.setText(StringIds.type_hid);
      } else if (type == 4) {
        holder.typeText.setText(StringIds.type_usb);
      } else if (type == 5) {
        holder.typeText.setText(StringIds.type_wifi);
      } else {
        holder.typeText.setText("");
      }
      if (rssi != -1) {
        holder.rssiText.setText(String.format(DeviceListActivity.this.getString(StringIds.rssi_format), Integer.valueOf(rssi)));
      } else {
        holder.rssiText.setText("");
      }
      if (name == null) {
        holder.nameText.setText(StringIds.unknown_device);
      } else {
        holder.nameText.setText(name);
      }
      holder.addressText.setText(address);
      // getBluetoothState returns a positive value when Bluetooth is on. Recency and connection
      // highlights are shown only then.
      boolean bluetoothOn = BluetoothUtils.getBluetoothState(DeviceListActivity.this) > 0;
      DeviceEntry recentEntry = (DeviceEntry) DeviceListActivity.this.recentDevices.get(address);
      // Defaults captured when the row was first inflated are restored on every bind, before any
      // highlight is applied.
      holder.nameText.setTextColor(holder.nameColors);
      holder.typeText.setTextColor(holder.typeColors);
      holder.nameText.setTypeface(holder.nameTypeface);
      holder.typeText.setTypeface(holder.typeTypeface);
      if (address != null) {
        // Recently seen devices are highlighted in green, connecting ones in red
        if (this.listMode == 0) {
          if (recentEntry != null && bluetoothOn && System.currentTimeMillis() < recentEntry.lastSeen + REDRAW_PAIRED_DEVICE_INTERVAL_MS) {
            // Later colour calls override earlier ones: green for a recent sighting, then red for
            // connection state 3, then the remote-address colour last. A device that was recently
            // seen and is also the remote address therefore ends up in the remote-address colour.
            holder.nameText.setTextColor(-16711936);
            holder.typeText.setTextColor(-16711936);
          }
          if (active) {
            // Typeface style 1 is bold and marks a device that settingsStore reports as active.
            holder.nameText.setTypeface(null, 1);
            holder.typeText.setTypeface(null, 1);
          }
          if (connectionState == 3 && bluetoothOn) {
            holder.nameText.setTextColor(-65536);
            holder.typeText.setTextColor(-65536);
          }
        } else if (this.listMode == 1 && recentEntry != null && bluetoothOn
            && System.currentTimeMillis() < recentEntry.lastSeen + REDRAW_FOUND_DEVICE_INTERVAL_MS) {
          holder.nameText.setTextColor(-16711936);
          holder.typeText.setTextColor(-16711936);
        }
        if (address.equals(DeviceListActivity.this.remoteAddress)) {
          // -16776961 is Color.BLUE. It marks the row whose address matches the remote address
          // passed in with the launch intent.
          holder.nameText.setTextColor(-16776961);
          holder.typeText.setTextColor(-16776961);
        }
        holder.addressText.setText(address);
      } else {
        holder.addressText.setText(StringIds.no_address);
      }
      if (serialNumber != null) {
        holder.infoText.setText(serialNumber);
      } else {
        holder.infoText.setText("");
      }
      return view;
    }
  }

  /**
   * Ends a discovery session: clears the rejected addresses and the badge, and empties
   * recentDevices so all recency highlights disappear. It also redraws both lists and the found
   * count and hides the progress bar (4 is INVISIBLE).
   */
  private void onDiscoveryFinished(boolean repeat) {
    AppLog.LOG.printf("DeviceListActivity: Discovery finished, number of discovery attempts: %d\n",
        discoveryAttempts);
    filterAddresses.clear();
    updateFilterBadge();
    scanButton.setText(StringIds.scan_for_devices);
    discoveryFinished = false;
    recentDevices.clear();
    pairedAdapter.notifyDataSetChanged();
    foundAdapter.notifyDataSetChanged();
    foundCountText.setText(String.format("%s (%d)", getResources().getString(StringIds.found_devices), Integer.valueOf(foundDevices.size())));
    progressBar.setVisibility(4);
  }

  /**
   * The thread only posts a message to scanHandler. That handler runs animateTitleHint on the
   * thread that constructed the activity.
   */
  private void startScanThread() {
    new Thread(() -> postScanFinished()).start();
  }

  private void postScanFinished() {
    Message msg = this.scanHandler.obtainMessage();
    this.scanHandler.sendMessage(msg);
  }

  @Override
  public void onFoundBluetoothDevice(BluetoothDevice device, int rssi) {
    onDeviceFound(device, rssi);
  }

  /**
   * Returns false only for a position past the end of pairedDevices. When the registry copy is in
   * state 3 or 2 a toast is shown instead of a dialog. Otherwise a confirmation dialog opens. True
   * is returned before the user answers.
   */
  boolean confirmRemoveDevice(int position) {
    if (position < pairedDevices.size()) {
      SioDevice device = (SioDevice) pairedDevices.get(position);
      String strAddress = device.getAddress();
      String name = device.getName();
      SioDevice storedDevice = deviceRegistry.getDeviceByAddress(strAddress);
      if (storedDevice != null && (storedDevice.getState() == 3 || storedDevice.getState() == 2)) {
        ToastUtil.show(this, StringIds.device_connected, 1);
      } else {
        AlertDialog.Builder confirmationDialogBuilder = new AlertDialog.Builder(this);
        confirmationDialogBuilder.setTitle(StringIds.remove_device_title);
        String dialogText = String.format(getString(StringIds.remove_device_format), name, strAddress);
        confirmationDialogBuilder.setMessage(dialogText);
        confirmationDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> removeDeviceFromList(dialogText, device, position, dialog, which));
        confirmationDialogBuilder.setNegativeButton(android.R.string.no, (dialog, which) -> logDialogCancel(dialogText, dialog, which));
        confirmationDialogBuilder.show();
      }
      return true;
    }
    return false;
  }

  /**
   * Confirmed removal deletes the address from both visible lists and from deviceRegistry, then
   * redraws and refreshes the counters.
   */
  private void removeDeviceFromList(String message, SioDevice device, int position, DialogInterface dialog, int which) {
    AppLog.LOG.printf("DeviceListActivity: %s = %B\n", message, Boolean.TRUE);
    String strAddress = device.getAddress();
    pairedDevices.removeByAddress(strAddress);
    foundDevices.removeByAddress(strAddress);
    deviceRegistry.removeDevice(strAddress);
    pairedAdapter.notifyDataSetChanged();
    foundAdapter.notifyDataSetChanged();
    updateCounts();
  }

  private static void logDialogCancel(String message, DialogInterface dialog, int which) {
    AppLog.LOG.printf("DeviceListActivity. %s = %B\n", message, Boolean.FALSE);
  }

  /**
   * OK opens the system application-details screen for the package com.android.bluetooth, where
   * the user can clear that app's data as the message describes.
   */
  private void showSystemAppHelpDialog() {
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
    builder.setTitle("Bluetooth System App Next");
    builder.setMessage("Bluetooth system app will display when OK tapped.\n1) Tap \"Storage\"\n2) Tap \"Clear data\"\nWhen Bluetooth device is showing in wrong mode e.g. shows as HID instead of BLE, this option should fix the issue.");
    builder.setPositiveButton("OK", (dialog, which) -> openAppDetails(dialog, which));
    builder.setNegativeButton("Cancel", null);
    builder.create().show();
  }

  /**
   * The result returns under IGNORE_REQUEST_CODE, and onActivityResult then reloads the ignore
   * list and rebuilds pairedDevices.
   */
  private void openIgnoredDevices() {
    startActivityForResult(new Intent(this, IgnoredDevicesListActivity.class), IGNORE_REQUEST_CODE);
  }

  private void openAppDetails(DialogInterface dialog, int which) {
    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
    intent.setData(Uri.parse("package:com.android.bluetooth"));
    startActivity(intent);
  }

  private void openUnpairScreen() {
    startActivityForResult(new Intent(this, UnpairActivity.class), UNPAIR_REQUEST_CODE);
  }

  /**
   * Shown by the no-devices timer. "Enable" ticks the scan-all checkbox, so the next scan start
   * passes mode 0 instead of 3 to the scanner.
   */
  private void showAlternateDiscoveringDialog() {
    ScannerHandler.log.print("DeviceListActivity.showDialogAlternateDiscovering\n");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("No devices found");
    builder.setMessage("Confirm the desired Bluetooth device is on and in range.\nTry alternate discovering method: \"BLE+SPP+HID\".");
    builder.setPositiveButton("Enable", (dialog, which) -> enableScanOk(dialog, which));
    builder.setNegativeButton("Close", (dialog, which) -> ignoreCancel(dialog, which));
    builder.show();
  }

  private void enableScanOk(DialogInterface dialog, int which) {
    ScannerHandler.log.print("DeviceListActivity.showDialogAlternateDiscovering.True\n");
    this.scanAllCheckBox.setChecked(true);
    dialog.dismiss();
  }

  private static void ignoreCancel(DialogInterface dialog, int which) {
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    ((SioDevice) pairedAdapter.getItem(info.position)).getName();
    String address = ((SioDevice) pairedAdapter.getItem(info.position)).getAddress();
    if (deviceRegistry.getDeviceByAddress(address) != null) {
      getMenuInflater().inflate(StyleIds.device_context, menu);
      menu.setHeaderTitle(((SioDevice) pairedAdapter.getItem(info.position)).getName());
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    int id = item.getItemId();
    if (id == ViewIds.remove_device) {
      confirmRemoveDevice(info.position);
      updateCounts();
    } else if (id == ViewIds.ignore_device) {
      String addr = ((SioDevice) pairedAdapter.getItem(info.position)).getAddress();
      ignoredAddresses.add(addr);
      saveIgnoredDevices();
      fillPairedDevices();
    } else if (id == ViewIds.ignored_devices) {
      openIgnoredDevices();
    }
    return true;
  }

  /**
   * Called again after every setContentView, because the toolbar and progressBar belong to the
   * layout. requireNonNull throws if the theme gives no support action bar.
   */
  void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
    setSupportActionBar(toolbar);
    toolbar.setCollapsible(true);
    ActionBar actionBar = getSupportActionBar();
    Objects.requireNonNull(actionBar);
    actionBar.setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(DrawableIds.ic_arrow_back_white_24dp);
    progressBar = (ProgressBar) findViewById(ViewIds.progress_bar);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
    } else if (id == ViewIds.menu_filter) {
      this.filterEnabled = !this.filterEnabled;
      setFilterMode(this.filterEnabled ? 1 : 0);
      if (this.filterEnabled) {
        showFilterDialog();
      }
      updateFilterBadge();
      invalidateOptionsMenu();
    } else if (id == ViewIds.unpair_devices) {
      AppLog.LOG.print("DeviceListActivity: unpair_devices\n");
      openUnpairScreen();
    } else if (id == ViewIds.open_bluetooth_info) {
      AppLog.LOG.print("DeviceListActivity: open_bluetooth_info\n");
      showSystemAppHelpDialog();
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Paired count uses square brackets and ignored count a colon. Both lists must exist, so this is
   * never called before ignoredAddresses is created in onCreate.
   */
  void updateCounts() {
    int iC = pairedDevices.size();
    int iI = ignoredAddresses.size();
    deviceCountText.setText(String.format("%s [%d]", getResources().getString(StringIds.paired_devices), iC));
    ignoredCountText.setText(String.format("%s: %d", getResources().getString(StringIds.ignored_devices), Integer.valueOf(iI)));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppLog.LOG.print("DeviceListActivity: onCreate1\n");
    setContentView(MenuIds.activity_device_list);
    Intent intent = getIntent();

    reason = intent.getIntExtra(EXTRA_REASON, -1);
    remoteAddress = intent.getStringExtra(EXTRA_REMOTE_ADDRESS);
    title = intent.getStringExtra(EXTRA_TITLE);
    // A missing or empty title falls back to the "select device" string, and a missing remote
    // address becomes "" so that getView can compare addresses without a null check.
    if (title == null || title.length() == 0) {
      title = getResources().getString(StringIds.select_device);
    }
    if (remoteAddress == null) {
      remoteAddress = "";
    }
    AppLog.LOG.printf("DeviceListActivity: Intent: iReason=%d sTitle=%s BlueSnapRemoteAddr=%s\n",
        reason, title, remoteAddress);

    setupToolbar();

    settingsStore = DeviceDatabaseFactory.getInstance();
    this.filterAddresses = new ArrayList<>();
    buildFilterItemNames();
    this.filterChecked = new boolean[this.filterItemNames.length];
    loadFilterSettings(true);
    deviceRegistry = DeviceRegistry.getInstance();

    scanner = InstanceHolder.getInstance();
    // Registers this activity to receive USB attach callbacks (deviceAttached) from the shared
    // scanner instance.
    scanner.setUsbDiscoverCallback(this);

    if (btAdapter == null && BluetoothUtils.isModelAllowed()) {
      btAdapter = BluetoothUtils.getBluetoothAdapter(this);
    }

    if (!getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
      AppLog.LOG.printf("DeviceListActivity: Toast: %s\n", getResources().getString(StringIds.ble_not_supported));
      ToastUtil.show(getApplicationContext(),
          getResources().getString(StringIds.ble_not_supported), 0);
    }

    // The reason is written back into the launching intent, and the default result is 0
    // (RESULT_CANCELED) until a device is chosen.
    intent.putExtra(EXTRA_REASON, reason);
    setResult(0);
    if (btAdapter == null) {
      AppLog.LOG.print("DeviceListActivity: unable to get default bluetooth adapter\n");
      ToastUtil.show(getApplicationContext(),
          getResources().getString(StringIds.bluetooth_adapter_unavailable), 0);
    }

    this.emptyView = new TextView(this);
    // Gravity 17 centres the text, and visibility 8 (GONE) keeps the view hidden until the list
    // uses it as its empty view.
    this.emptyView.setGravity(17);
    this.emptyView.setVisibility(8);

    this.deviceCountText = (TextView) findViewById(ViewIds.paired_count);
    this.foundCountText = (TextView) findViewById(ViewIds.ble_found_count);
    this.ignoredCountText = (TextView) findViewById(ViewIds.ignored);
    this.ignoredCountText.setOnClickListener(v -> onFooterClick(v));
    this.ignoredAddresses = new ArrayList<>();
    loadIgnoredDevices();

    View scanTarget = findViewById(ViewIds.new_devices);
    permissionHelper = new BluetoothPermissions(this, scanTarget, this);
    boolean hasPermissions = permissionHelper.hasPermissions();

    if (hasPermissions) {
      initBluetoothScan();
      fillPairedDevices();
    }

    pairedAdapter = new DeviceAdapter(this, pairedDevices, 0);
    foundAdapter = new DeviceAdapter(this, foundDevices, 1);

    // The registry receives the live pairedDevices list, not a copy.
    deviceRegistry.setPairedList(this.pairedDevices);

    setupRecentList(true);
    setupFoundList();

    this.connectionFilter = new IntentFilter("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");
    this.connectionReceiver = new ConnectionStateReceiver();
    LocalBroadcastManager.getInstance(this).registerReceiver(this.connectionReceiver, this.connectionFilter);
    scanButton = (Button) findViewById(ViewIds.button_scan);
    scanButton.setOnClickListener(v -> onScanButtonTap(v));

    scanAllCheckBox = (CheckBox) findViewById(ViewIds.chBox);
    scanAllCheckBox.setChecked(scanAll);
    // Clears the flag so that isLocationEnabled can show its location prompt again on this visit.
    BluetoothUtils.locationDialogShown = false;
    BluetoothUtils.isLocationEnabled(this, true);

    if (hasPermissions) {
      if (BluetoothUtils.getBluetoothState(getApplicationContext()) == 1) {
        doDiscovery();
      } else {
        pendingScan = true;
      }
    }
    CallbacksSender.getInstance().sendShowActivity(2, 1);
    AppLog.LOG.print("DeviceListActivity: onCreate2\n");
  }

  /**
   * Registers the paired list for context menus. If Bluetooth state is 0 (off) it asks the user to
   * enable Bluetooth; otherwise it sets the title and the checkbox row through updateTitle.
   */
  private void initBluetoothScan() {
    registerForContextMenu((ListView) findViewById(ViewIds.paired_devices));
    if (BluetoothUtils.getBluetoothState(getApplicationContext()) == 0) {
      askToEnableBluetooth();
    } else {
      updateTitle();
    }
  }

  /**
   * Reads the platform dimension "status_bar_height" and returns 0 if the resource is not found.
   */
  public int getStatusBarHeight() {
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
  }

  // Moves the filter hint to the screen centre, then back, while scaling it in and out
  private void animateTitleHint() {
    final TextView hint = (TextView) findViewById(ViewIds.headertext);
    if (filterEnabled) {
      hint.setText(StringIds.filter_enabled_hint);
    } else {
      hint.setText(StringIds.filter_disabled_hint);
    }
    hint.setVisibility(View.INVISIBLE);
    final View topPart = (FrameLayout) findViewById(ViewIds.top_frame);

    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);

    // Offsets are computed in screen pixels and then taken relative to the hint's current
    // location. Example: height 2000, top frame 400, status bar 100 gives topPartHeight
    // (2000-400-100)/2 = 750 and titleHeight 2000-400-750 = 850. A 50 px hint then gives
    // start_pos_y 1000-25+850 = 1825, minus the hint's screen y.
    int topPartHeight = (dm.heightPixels - topPart.getMeasuredHeight() - getStatusBarHeight()) / 2;
    int titleHeight = dm.heightPixels - topPart.getMeasuredHeight() - topPartHeight;
    int titleWidth = dm.widthPixels / 2 - (dm.widthPixels - topPart.getMeasuredWidth()) / 2 - hint.getMeasuredWidth() / 2;
    int start_pos_y = dm.heightPixels / 2 - hint.getMeasuredHeight() / 2 + titleHeight;

    final int[] locations = new int[2];
    hint.getLocationOnScreen(locations);
    // This call's return value is discarded, so it does not affect the animation.
    hint.getWidth();
    titleWidth -= locations[0];
    start_pos_y -= locations[1];
    TranslateAnimation trans_show = new TranslateAnimation(
        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, titleWidth,
        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, start_pos_y);

    TranslateAnimation trans_hide = new TranslateAnimation(
        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -titleWidth,
        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -start_pos_y);

    ScaleAnimation scale_show = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f);

    ScaleAnimation scale_hide = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f);

    AnimationSet set = new AnimationSet(true);

    // Timeline: move and grow over 700 ms, hold, then the reverse pair starts at 3000 ms and ends
    // at about 3700 ms. The listener makes the hint visible only while the set runs.
    trans_show.setDuration(700);
    scale_show.setDuration(700);

    trans_hide.setStartOffset(3000);
    scale_hide.setStartOffset(3000);
    trans_hide.setDuration(700);
    scale_hide.setDuration(700);

    set.addAnimation(trans_show);
    trans_show.setFillAfter(true);
    set.addAnimation(scale_show);
    scale_show.setFillAfter(true);

    set.addAnimation(trans_hide);
    trans_hide.setFillAfter(true);
    set.addAnimation(scale_hide);
    trans_hide.setFillAfter(true);

    set.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        hint.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        hint.setVisibility(View.INVISIBLE);
      }
    });
    hint.startAnimation(set);
  }

  /**
   * The scan-all checkbox row is shown only after at least one stop, which is counted by
   * discoveryAttempts, and is hidden before that.
   */
  private void updateTitle() {
    emptyView.setText(StringIds.no_devices);
    if (reason == -1) {
      setTitle(getResources().getString(StringIds.select_device));
    } else {
      setTitle(title);
    }
    if (discoveryAttempts > 0) {
      View chck = findViewById(ViewIds.checkbox_layout);
      if (chck != null) {
        chck.setVisibility(View.VISIBLE);
      }
    } else {
      View chck = findViewById(ViewIds.checkbox_layout);
      if (chck != null) {
        chck.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    // The permission helper processes the result before the superclass.
    permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Rebuilds pairedDevices from scratch. First, registry devices are added as clone() copies. Next
   * come bonded devices that are in neither the registry nor the list, typed by
   * BluetoothUtils.getDeviceType. Last, ignored addresses are removed. Bonded devices are read
   * only with an adapter and the connect permission. The first loop over them only logs.
   */
  private void fillPairedDevices() {
    pairedDevices.clear();
    Set<BluetoothDevice> bondedDevices = null;
    if (btAdapter != null && BluetoothPermissions.hasConnectPermission(this)) {
      bondedDevices = btAdapter.getBondedDevices();
    }
    int changed = 0;
    if (bondedDevices != null) {
      AppLog.LOG.print("DeviceListActivity: BT getBondedDevices:\n");
      int index = 0;
      for (BluetoothDevice device : bondedDevices) {
        BluetoothClass cls = device.getBluetoothClass();
        int deviceClass = -1;
        if (cls != null) {
          deviceClass = cls.getDeviceClass();
        }
        AppLog.LOG.printf("DeviceListActivity: BluetoothDeviceClass: %d\n", deviceClass);
        AppLog.LOG.printf("#%d  deviceType = %d %s  %s BluetoothDeviceClass: %d\n", index, BluetoothUtils.getDeviceType(device),
            device.getAddress(), device.getName(), deviceClass);
        index++;
      }
    }
    AppLog.LOG.print("DeviceListActivity: db main:\n");
    for (int i = 0; i < deviceRegistry.getDeviceCount(); i++) {
      SioDevice device = deviceRegistry.getDevice(i);
      if (device != null && ((SioDevice) pairedDevices.get(device.getAddress())) == null) {
        AppLog.LOG.printf("#%d  addr:%s  active:%B bt_type:%d type:%d  ble_type:%d  state:%d  sn:%s  name:%s  ble_name:%s\n",
            i, device.getAddress(), settingsStore.isActive(device), device.getConnState(),
            device.getDeviceType(), device.getChannel(), device.getState(),
            device.getModel(), device.getName(), device.getDisplayName());
        try {
          // A CloneNotSupportedException is printed and that registry device is left out of the
          // list.
          pairedDevices.add(device.clone());
        } catch (CloneNotSupportedException e) {
          e.printStackTrace();
        }
        changed = 1;
      }
    }
    if (bondedDevices != null && bondedDevices.size() > 0) {
      for (BluetoothDevice device : bondedDevices) {
        BluetoothClass cls = device.getBluetoothClass();
        int majorDeviceClass = cls != null ? cls.getMajorDeviceClass() : -1;
        AppLog.LOG.printf("DeviceListActivity: ########PairedDevice. [%s] DeviceType =%s #########\n",
            new Object[]{device.getAddress(), deviceClassName(majorDeviceClass)});
        String strDeviceAddress = device.getAddress();
        SioDevice deviceBase = deviceRegistry.getDeviceByAddress(strDeviceAddress);
        SioDevice listDevice = (SioDevice) pairedDevices.get(strDeviceAddress);
        if (deviceBase == null && listDevice == null) {
          SioDevice newDevice = new SioDevice(device.getName(), strDeviceAddress, "", BluetoothUtils.getDeviceType(device), -1, true, -1);
          pairedDevices.add(newDevice);
          changed = 1;
        }
      }
    }
    for (int j = 0; j < ignoredAddresses.size(); j++) {
      String strAddress = (String) ignoredAddresses.get(j);
      SioDevice dev = (SioDevice) pairedDevices.get(strAddress);
      if (dev != null) {
        pairedDevices.remove(dev);
      }
    }
    // Nothing is sorted when nothing was added, and nothing is redrawn before the adapter exists.
    // updateCounts still runs.
    if (changed != 0 && pairedAdapter != null) {
      AppLog.LOG.print("DeviceListActivity: fillPairedBtDevices.ListChanged\n");
      Collections.sort(pairedDevices, deviceComparator);
      pairedAdapter.notifyDataSetChanged();
    } else if (pairedAdapter != null) {
      pairedAdapter.notifyDataSetChanged();
    }
    updateCounts();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 1:
        AppLog.LOG.print("DeviceListActivity: onActivityResult.PERMISSION_REQUEST_CODE\n");
        if (BluetoothUtils.getBluetoothState(getApplicationContext()) == 1) {
          doDiscovery();
        } else {
          pendingScan = true;
        }
        break;
      case REQUEST_ENABLE_BT:
        if (resultCode == -1) {
          AppLog.LOG.print("DeviceListActivity.REQUEST_ENABLE_BT\n");
          btAdapter = BluetoothUtils.getBluetoothAdapter(this);
          initBluetoothScan();
          if (pendingScan) {
            if (scanState == 0) {
              startScanThread();
            }
            doDiscovery();
          }
        }
        break;
      case UNPAIR_REQUEST_CODE:
        AppLog.LOG.print("DeviceListActivity.onActivityResult.UNPAIR_REQUEST_CODE\n");
        fillPairedDevices();
        break;
      case IGNORE_REQUEST_CODE:
        AppLog.LOG.print("DeviceListActivity.onActivityResult.IGNORE_REQUEST_CODE\n");
        loadIgnoredDevices();
        fillPairedDevices();
        break;
      case PERMISSION_REQUEST_CODE:
        Logger2 logger = AppLog.LOG;
        if (logger != null) {
          logger.print("DeviceListActivity: onActivityResult.CheckPermissionsBluetooth.PERMISSION_REQUEST_CODE\n");
        }
        if (BluetoothUtils.getBluetoothState(getApplicationContext()) == 1) {
          doDiscovery();
        } else {
          pendingScan = true;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // Starts discovery when idle, stops it when running
  private void doDiscovery() {
    Log.d(LOG_TAG, "doDiscovery(): m_iDiscoveryNum" + discoveryAttempts);
    discoveryStopped = false;
    if (discoveryAttempts == 0) {
      View chck = findViewById(ViewIds.checkbox_layout);
      if (chck != null) {
        chck.setVisibility(View.VISIBLE);
      }
    }

    if (firstDiscovery) {
      firstDiscovery = false;
      startNoDevicesTimer();
    }

    if (this.scanState == 1) {
      discoveryAttempts++;
    }

    AppLog.LOG.printf("DeviceListActivity:doDiscovery[Status %d]: %d\n", this.scanState, discoveryAttempts);

    if (!BluetoothPermissions.hasScanPermission(this)) {
      AppLog.LOG.print("DeviceListActivity: No Permissions to discovering BLE devices\n");
    }

    if (this.btAdapter != null) {
      if (this.scanState == 0) {
        recentDevices.clear();
        AppLog.LOG.printf("DeviceListActivity: chBoxScanAll: %B\n", scanAllCheckBox.isChecked());
        if (scanAllCheckBox.isChecked()) {
          scanner.startDiscoverBluetooth(this, 0, this);
        } else {
          scanner.startDiscoverBluetooth(this, 3, this);
        }
        foundAdapter.clear();
        foundAdapter.notifyDataSetChanged();
        foundCountText.setText(String.format("%s (%d)", getResources().getString(StringIds.found_devices), Integer.valueOf(this.foundDevices.size())));
        scanState = 1;

        if (!scanAllCheckBox.isChecked()) {
          setTitle(getResources().getString(StringIds.scanning_title));
        } else {
          setTitle(getResources().getString(StringIds.scanning_all_title));
        }
        scanButton.setText(getResources().getString(StringIds.stop_scanning));
        scanner.startUsbScan();
        startDiscoverTimer();
      } else if (this.scanState == 1) {
        stopDiscoverTimer();
        discoveryFinished = true;
        scanState = 0;
        scanner.stopDiscoverBluetooth();
      }

      // Once either the adapter or the scanner reports an active scan, the found-count label is
      // shown.
      if (BluetoothPermissions.hasScanPermission(this) && (this.btAdapter.isDiscovering() || scanner.isDiscovering())) {
        findViewById(ViewIds.ble_found_count).setVisibility(View.VISIBLE);
      }
    }

    if (this.scanState == 1) {
      progressBar.setVisibility(0);
    } else {
      progressBar.setVisibility(4);
    }
  }

  /**
   * Fetches the adapter again. A null adapter gives a toast. If Bluetooth is already enabled,
   * nothing else happens. If the scanner reports a built-in scanner, a confirmation dialog comes
   * before the system enable request.
   */
  private void askToEnableBluetooth() {
    AppLog.LOG.print("askToEnableBluetooth\n");
    this.btAdapter = BluetoothUtils.getBluetoothAdapter(this);
    if (this.btAdapter == null) {
      ToastUtil.show(this, StringIds.bluetooth_not_available, 0);
      return;
    }
    if (!this.btAdapter.isEnabled()) {
      if (scanner.hasBuiltInScanner()) {
        askEnableBluetoothDialog();
      } else {
        requestBluetoothEnable();
      }
    }
  }

  private void askEnableBluetoothDialog() {
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
    builder.setCancelable(false);
    builder.setMessage("Device has built-in scanner. Do you want to enable Bluetooth to connect another Bluetooth scanner?");
    builder.setPositiveButton("Enable bluetooth", (dialog, which) -> onEnableBluetoothOk(dialog, which));
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.create().show();
  }

  /**
   * Does nothing if the timer already exists. The task fires 15 s after the first discovery and
   * stops its own timer on the first run, so the 15 s period never repeats. It runs on a Timer
   * thread and posts the dialog to the main looper only when the scan-all box is unticked and
   * nothing was found.
   */
  protected void startNoDevicesTimer() {
    if (this.noDevicesTimer == null) {
      ScannerHandler.log.print("DeviceListActivity.startNoDevicesFoundTimer\n");
      this.noDevicesTask = new TimerTask() {
        @Override
        public void run() {
          Log.d(LOG_TAG, String.format("startNoDevicesFoundTimer.run() [checkBox:%b, CountFound:%d]",
              Boolean.valueOf(scanAllCheckBox.isChecked()), Integer.valueOf(foundCount)));
          ScannerHandler.log.printf("DeviceListActivity.startNoDevicesFoundTimer.run() [checkBox:%b, CountFound:%d]\n",
              scanAllCheckBox.isChecked(), foundCount);
          stopNoDevicesTimer();
          if (!scanAllCheckBox.isChecked() && foundCount == 0) {
            new Handler(Looper.getMainLooper()).post(() -> showAlternateDiscoveringDialog());
          }
        }
      };
      this.noDevicesTimer = new Timer();
      this.noDevicesTimer.schedule(this.noDevicesTask, 15000L, 15000L);
    }
  }

  protected void stopNoDevicesTimer() {
    Log.d(LOG_TAG, "stopNoDevicesFoundTimer()");
    if (this.noDevicesTask != null) {
      this.noDevicesTask.cancel();
      this.noDevicesTask = null;
    }
    if (this.noDevicesTimer != null) {
      this.noDevicesTimer.cancel();
      this.noDevicesTimer = null;
    }
  }

  private void showBleTypeDialog(String title, String[] items, int initialType, SioDevice device) {
    // The dialog list is offset by one from the stored BLE type
    int btnSelected = initialType;
    if (initialType >= 0) {
      btnSelected = initialType + 1;
    }
    this.bleTypeChoice = btnSelected;

    String[] strArr = (String[]) items.clone();
    AppLog.LOG.printf("DeviceListActivity: doshowchoice has %d records\n", items.length);
    AlertDialog.Builder msgBuild = new AlertDialog.Builder(this);
    msgBuild.setCancelable(false);
    msgBuild.setPositiveButton(android.R.string.ok, (dialog, which) -> onSingleChoiceOk(initialType, dialog, which));
    msgBuild.setNegativeButton(android.R.string.cancel, (dialog, which) -> onChoiceCancel(dialog, which));
    try {
      msgBuild.setTitle(new String(title.getBytes(StandardCharsets.UTF_8), "UTF8"));
    } catch (UnsupportedEncodingException e2) {
      e2.printStackTrace();
    }
    // Each radio tap stores its index in bleTypeChoice. Cancel keeps the activity open and changes
    // nothing.
    msgBuild.setSingleChoiceItems(strArr, btnSelected, (dialog, which) -> onBleTypeChosen(dialog, which));
    msgBuild.create().show();
  }

  private void showUsbTypeDialog(String title, String[] items, SioDevice device) {
    String[] strArr = (String[]) items.clone();
    AppLog.LOG.printf("DeviceListActivity: doshowchoice USB has %d records\n", items.length);
    AlertDialog.Builder msgBuild = new AlertDialog.Builder(this);
    msgBuild.setCancelable(false);
    msgBuild.setPositiveButton(android.R.string.ok, (dialog, which) -> onUsbChoiceOk(device, items, dialog, which));
    msgBuild.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        AppLog.LOG.print("DeviceListActivity: USB doshowchoice Cancel\n");
      }
    });
    msgBuild.setTitle(new String(title.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8));
    msgBuild.setSingleChoiceItems(strArr, 0, (dialog, which) -> onUsbTypeChosen(items, dialog, which));
    msgBuild.create().show();
  }

  private static void onChoiceCancel(DialogInterface dialog, int which) {
    AppLog.LOG.print("DeviceListActivity: doshowchoice Cancel\n");
  }

  /**
   * The options are the toString() values of all DeviceModel constants, in declaration order. The
   * chosen label becomes the device name in onUsbChoiceOk.
   */
  protected void onUsbDeviceSelected(SioDevice localDeviceInfo) {
    DeviceModel[] deviceModels = DeviceModel.values();
    String[] deviceModelStrings = new String[deviceModels.length];
    for (int i = 0; i < deviceModels.length; i++) {
      deviceModelStrings[i] = deviceModels[i].toString();
    }
    showUsbTypeDialog(getString(StringIds.usb_type_title), deviceModelStrings, localDeviceInfo);
  }

  private void onEnableBluetoothOk(DialogInterface dialog, int which) {
    requestBluetoothEnable();
  }

  private void onBleTypeChosen(DialogInterface dialog, int which) {
    AppLog.LOG.printf("DeviceListActivity: user BLE type: %s\n", DeviceConfig.deviceModelNames[which]);
    bleTypeChoice = which;
  }

  /**
   * Example with initialType 3: keeping the preselected row 4 makes previous equal 3, so 3 is
   * stored. Picking row 6 stores 5 and increments the counter. Picking row 2 stores 2, unshifted
   * because 2 is not above 3. With initialType -1 the raw choice is stored. The device is then
   * marked active, registered or updated, returned as RESULT_OK and the activity finishes.
   */
  private void onSingleChoiceOk(int initialType, DialogInterface dialog, int which) {
    AppLog.LOG.print("DeviceListActivity: doshowchoice OK\n");
    int choice = bleTypeChoice;
    int previous = choice - 1;
    if (previous != initialType && choice != -1 || initialType == -1) {
      if (choice > initialType && initialType != -1) {
        bleTypeChoice = previous;
      }
      // The per-device counter is incremented and the same value is written to the registry
      // through setDeviceType.
      int iCounter = settingsStore.getCounter(selectedDevice) + 1;
      settingsStore.setCounter(selectedDevice, iCounter);
      deviceRegistry.setDeviceType(selectedDevice.getAddress(), iCounter);
    } else {
      bleTypeChoice = initialType;
    }
    settingsStore.setBleType(selectedDevice, bleTypeChoice);
    saveDeviceFilter();
    settingsStore.setActive(selectedDevice, true);
    String strAddr = selectedDevice.getAddress();
    if (deviceRegistry.getDeviceByAddress(strAddr) == null) {
      deviceRegistry.addDevice(selectedDevice);
    } else {
      deviceRegistry.updateDevice(selectedDevice);
    }
    Intent intent = new Intent();
    intent.putExtra(EXTRA_DEVICE_ADDRESS, selectedDevice.getAddress());
    intent.putExtra(EXTRA_DEVICE_NAME, selectedDevice.getName());
    intent.putExtra(EXTRA_REASON, reason);
    setResult(-1, intent);
    finish();
  }

  private void onUsbTypeChosen(String[] items, DialogInterface dialog, int which) {
    AppLog.LOG.printf("DeviceListActivity: user USB type: %s\n", items[which]);
    usbTypeChoice = which;
  }

  /**
   * The original USB name is kept as the BLE name, and the name becomes the chosen model label.
   * The device is added to deviceRegistry or updated, and returned as RESULT_OK.
   */
  private void onUsbChoiceOk(SioDevice device, String[] items, DialogInterface dialog, int which) {
    AppLog.LOG.print("DeviceListActivity: USB doshowchoice OK\n");
    deviceChanged = true;
    saveDeviceFilter();
    settingsStore.setActive(selectedDevice, true);
    settingsStore.setBleName(device, device.getName());
    settingsStore.setName(device, items[usbTypeChoice]);
    String strAddr = device.getAddress();
    if (deviceRegistry.getDeviceByAddress(strAddr) == null) {
      deviceRegistry.addDevice(device);
    } else {
      deviceRegistry.updateDevice(device);
    }
    Intent intent = new Intent();
    intent.putExtra(EXTRA_DEVICE_ADDRESS, selectedDevice.getAddress());
    intent.putExtra(EXTRA_DEVICE_NAME, selectedDevice.getName());
    intent.putExtra(EXTRA_REASON, reason);
    setResult(-1, intent);
    finish();
  }

  /**
   * Preference keys are enable_device_filter, filter_item<N> for each slot and scan_all. A slot
   * with no stored key falls back to the default pattern. Example: with no key filter_item12
   * stored, slot 12 loads as false.
   */
  private void loadFilterSettings(boolean bFocusUpdate) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    filterEnabled = pref.getBoolean("enable_device_filter", false);
    if (filterEnabled) {
      filterMode = 1;
    } else {
      filterMode = 0;
    }
    setFilterMode(filterMode);
    for (int i = 0; i < this.filterChecked.length; i++) {
      boolean defaultChecked = i <= 11 || i >= 13 && i <= 18;
      this.filterChecked[i] = pref.getBoolean(String.format("filter_item%d", Integer.valueOf(i)), defaultChecked);
    }
    scanAll = pref.getBoolean("scan_all", false);
  }

  /**
   * Writes the switch, the slot count, every slot flag and the scan-all checkbox state. apply()
   * writes in the background, so the caller is not blocked.
   */
  private void saveDeviceFilter() {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
    int size = this.filterChecked.length;
    editor.putBoolean("enable_device_filter", filterEnabled);
    editor.putInt("device_filter_count", size);
    for (int i = 0; i < size; i++) {
      editor.putBoolean(String.format("filter_item%d", Integer.valueOf(i)), filterChecked[i]);
    }
    editor.putBoolean("scan_all", this.scanAllCheckBox.isChecked());
    editor.apply();
  }

  /**
   * Reads ignore_size and then ignore_addr_0 up to ignore_addr_(size-1). A missing slot is read as
   * "". The list is cleared first, so calling this again replaces the entries and does not append
   * to them.
   */
  private void loadIgnoredDevices() {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    int num_ignore = sharedPreferences.getInt("ignore_size", 0);
    ignoredAddresses.clear();
    for (int i = 0; i < num_ignore; i++) {
      ignoredAddresses.add(sharedPreferences.getString("ignore_addr_" + i, ""));
    }
  }

  /**
   * Rewrites ignore_size and slots 0 to size-1 in a single editor. Keys above the new size are
   * left in place, but loadIgnoredDevices reads only up to ignore_size.
   */
  private void saveIgnoredDevices() {
    SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
    spe.putInt("ignore_size", ignoredAddresses.size());
    for (int i = 0; i < ignoredAddresses.size(); i++) {
      spe.remove("ignore_addr_" + i);
      spe.putString("ignore_addr_" + i, (String) ignoredAddresses.get(i));
    }
    spe.apply();
  }

  @Override
  public void deviceAttached(UsbDevice device) {
    if ((SioDevice) pairedDevices.get(UsbDeviceUtils.describeDevice(device)) != null) {
      AppLog.LOG.printf("USB Device already in paired list: (%s)\n", device.getDeviceName());
    } else if (device != null) {
      String name = UsbDeviceUtils.getDeviceName(device);
      String usbAddress = UsbDeviceUtils.describeDevice(device);
      AppLog.LOG.printf("Add USB device to new device list: (%s)\n", new Object[]{name});
      String strSerial1;
      if (Build.VERSION.SDK_INT >= 29) {
        UsbManager usbManager = (UsbManager) getSystemService("usb");
        if (usbManager == null || !usbManager.hasPermission(device)) {
          strSerial1 = "";
        } else {
          strSerial1 = device.getSerialNumber();
        }
      } else {
        strSerial1 = device.getSerialNumber();
      }
      // When the build model matches and the scanner reports this address as its EM connector
      // device, the device is not listed.
      if (Build.MODEL.contains("Nomad 5") && scanner.isEmConnectorDevice(usbAddress)) {
        AppLog.LOG.printf("***** Found device %s. return *****\n", new Object[]{name + "\n" + name});
        return;
      }
      SioDevice newDevice = new SioDevice(name, usbAddress, strSerial1, 4, -1, true, -1);
      newDevice.setUsbDevice(device);
      foundDevices.add(newDevice);
      foundAdapter.notifyDataSetChanged();
      foundCountText.setText(String.format("%s (%d)", getResources().getString(StringIds.found_devices), Integer.valueOf(this.foundDevices.size())));
      SioDevice found = deviceRegistry.getDeviceByAddress(usbAddress);
      if (found != null) {
        String strUsbDeviceName = found.getDisplayName();
        if (!strUsbDeviceName.equals(name)) {
          AppLog.LOG.printf("DeviceList.Update device UsbName[%s]:\nold:%s\nnew:%s \n", usbAddress, strUsbDeviceName, name);
          settingsStore.setBleName(found, name);
        }
      }
    }
  }

  @Override
  public void deviceDetached(UsbDevice usbDevice) {
  }

  @Override
  public void onErrorBluetoothDiscover(String errMsg) {
  }

  @Override
  public void onBluetoothPermissionsGranted() {
    AppLog.LOG.print("DeviceListActivity: CheckPermissionsBluetooth.BluetoothPermissionsGranted\n");
    if (BluetoothUtils.getBluetoothState(getApplicationContext()) == 1) {
      fillPairedDevices();
      doDiscovery();
    } else {
      pendingScan = true;
    }
  }

  /**
   * i is the list mode, 0 for paired and 1 for found. A running scan is stopped first through the
   * doDiscovery toggle. A positive reason skips all registration and returns the tapped device
   * straight away. Otherwise the Bluetooth type is refreshed, and an in-use device returns at
   * once. Keyboard-class devices open the HID dialog. BLE devices from the found list need a
   * detected or user-picked type, and USB devices need a model choice. Finally the device is
   * registered.
   */
  public void onDeviceItemClick(AdapterView<?> adapterView, View view, int position, long j, int i) {
    if (this.btAdapter != null && this.scanState == 1) {
      AppLog.LOG.print("DeviceListActivity: Stop Discovering.\n");
      doDiscovery();
    }

    AppLog.LOG.print("DeviceListActivity: Device item click.\n");
    this.selectedDevice = (SioDevice) adapterView.getItemAtPosition(position);
    Intent intent = new Intent();

    if (reason > 0) {
      AppLog.LOG.printf("DeviceListActivity: Device onItemClick_custom reason=%d\n", reason);
    } else {
      String strAddress = this.selectedDevice.getAddress();
      int selectedDeviceType = this.selectedDevice.getDeviceType();
      BluetoothDevice btDevice = null;
      // Only BLE (2), SPP (1) and HID (11) entries look up a BluetoothDevice. A type above 0 from
      // it replaces the stored Bluetooth type.
      if (selectedDeviceType == 2 || selectedDeviceType == 1 || selectedDeviceType == 11) {
        btDevice = BluetoothUtils.getBluetoothAdapter(this).getRemoteDevice(strAddress);
      }
      if (btDevice != null) {
        int btType = btDevice.getType();
        if (btType > 0) {
          AppLog.LOG.printf("DeviceListActivity: onItemClick_custom. UpdateBluetoth Device Type: %d->%d\n", this.selectedDevice.getConnState(), btType);
          settingsStore.setBtType(this.selectedDevice, btType);
        }
      }
      if (deviceRegistry.isInUse(strAddress)) {
        ToastUtil.show(this, getResources().getString(StringIds.device_in_use), 0);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, this.selectedDevice.getAddress());
        intent.putExtra(EXTRA_DEVICE_NAME, this.selectedDevice.getName());
        intent.putExtra(EXTRA_REASON, reason);
        setResult(-1, intent);
        finish();
        return;
      }
      // For USB entries the serial number is stored here. On API 29 and later this happens only
      // when USB permission is held.
      if (this.selectedDevice.getDeviceType() == 4) {
        AppLog.LOG.print("DeviceListActivity: Device onItemClick_custom USB\n");
        UsbDevice usbDevice = this.selectedDevice.getUsbDevice();
        if (Build.VERSION.SDK_INT >= 29) {
          UsbManager usbManager = (UsbManager) getSystemService("usb");
          if (usbManager != null && usbManager.hasPermission(usbDevice)) {
            this.settingsStore.setSerialNumber(this.selectedDevice, usbDevice.getSerialNumber());
          }
        } else {
          this.settingsStore.setSerialNumber(this.selectedDevice, usbDevice.getSerialNumber());
        }
      } else if (btDevice != null) {
        int iClassBluetoothDevice = -1;
        BluetoothClass bluetoothClass = btDevice.getBluetoothClass();
        if (bluetoothClass != null) {
          iClassBluetoothDevice = bluetoothClass.getDeviceClass();
        }
        AppLog.LOG.printf("DeviceListActivity: BluetoothDeviceClass: %d\n", iClassBluetoothDevice);
        // Device class 1344 that is neither an iTag nor a known HID name shows a warning toast and
        // the HID dialog. The activity stays open and nothing is registered.
        if (iClassBluetoothDevice == 1344 && !ScannerHandler.isItag(btDevice.getName()) && !ScannerHandler.isKnownHidDevice(btDevice.getName())) {
          ToastUtil.show(this, String.format(getString(StringIds.hid_mode_format), btDevice.getName()), 1);
          showHidModeDialog(btDevice.getName());
          return;
        }
      }
      // Only BLE devices tapped in the found list go through type detection. An unrecognised name
      // opens the picker, which completes the selection in onSingleChoiceOk. A recognised name
      // increments the counter and stores the detected index as the BLE type.
      if (this.selectedDevice.getDeviceType() == 2 && i == 1) {
        int deviceListIndex = detectDeviceType(this.selectedDevice.getName());
        if (deviceListIndex == -1) {
          showBleTypePicker(this.selectedDevice);
          return;
        }
        int iCounter = this.settingsStore.getCounter(this.selectedDevice) + 1;
        this.settingsStore.setCounter(this.selectedDevice, iCounter);
        this.deviceRegistry.setDeviceType(strAddress, iCounter);
        this.settingsStore.setBleType(this.selectedDevice, deviceListIndex);
      } else if (this.selectedDevice.getDeviceType() == 4) {
        onUsbDeviceSelected(this.selectedDevice);
        return;
      }

      deviceChanged = true;
      AppLog.LOG.printf("DeviceListActivity: user selected device '%s' with MAC: %s\n", this.selectedDevice.getName(), this.selectedDevice.getAddress());
      saveDeviceFilter();
      settingsStore.setActive(this.selectedDevice, true);
      if (deviceRegistry.getDeviceByAddress(strAddress) == null) {
        deviceRegistry.addDevice(this.selectedDevice);
      } else {
        deviceRegistry.updateDevice(this.selectedDevice);
      }
    }

    intent.putExtra(EXTRA_DEVICE_ADDRESS, this.selectedDevice.getAddress());
    intent.putExtra(EXTRA_DEVICE_NAME, this.selectedDevice.getName());
    intent.putExtra(EXTRA_REASON, reason);
    setResult(-1, intent);
    finish();
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long j) {
    return confirmRemoveDevice(position);
  }

  /**
   * Pairs a device with the time it was last reported. onDeviceFound updates lastSeen for the 500
   * ms debounce, and getView compares it against the redraw intervals.
   */
  class DeviceEntry {
    public SioDevice device;
    public long lastSeen;

    DeviceEntry(SioDevice device2, long lastSeen2) {
      this.device = device2;
      this.lastSeen = lastSeen2;
    }

    @Override
    public String toString() {
      return this.device != null ? this.device.getAddress() : "";
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(StyleIds.device_list, menu);
    MenuItem filterItem = menu.findItem(ViewIds.menu_filter);
    View filterActionView = filterItem.getActionView();
    filterBadgeText = (TextView) filterActionView.findViewById(ViewIds.filter_badge);
    filterIcon = (ImageView) filterActionView.findViewById(ViewIds.filter_icon);
    updateFilterIcon();
    updateFilterBadge();
    filterActionView.setOnClickListener(v -> onFilterBadgeClick(filterItem, v));
    return true;
  }

  /**
   * Every mode change rebuilds the options menu, which in turn refreshes the filter icon and
   * badge.
   */
  void setFilterMode(int mode) {
    filterMode = mode;
    invalidateOptionsMenu();
  }

  /**
   * Shows the message as a 3000 ms toast through CallbacksSender, then as a dialog. OK continues
   * to the Bluetooth app-details help dialog.
   */
  private void showHidModeDialog(String deviceName) {
    String message = String.format("%s is in HID (keyboard) mode.\nBluetooth stack on this device may need to be reset, please restart this device.", deviceName);
    CallbacksSender.getInstance().showToast(message, 3000);
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
    builder.setTitle("HID mode");
    builder.setMessage(message + "\n\nDo you want to clear Bluetooth cache?");
    builder.setPositiveButton("OK", (dialog, which) -> clearBluetoothCache(dialog, which));
    builder.setNegativeButton("Cancel", null);
    builder.create().show();
  }

  private void clearBluetoothCache(DialogInterface dialog, int which) {
    showSystemAppHelpDialog();
  }

  protected void showBleTypePicker(SioDevice device) {
    // The stored channel serves as the preselected type, and showBleTypeDialog shifts it by one.
    // The name table is copied before it is handed to the dialog.
    int initialChoice = device.getChannel();
    String[] typeNames = new String[DeviceConfig.deviceModelNames.length];
    System.arraycopy(DeviceConfig.deviceModelNames, 0, typeNames, 0, DeviceConfig.deviceModelNames.length);
    showBleTypeDialog(getString(StringIds.ble_type_title), typeNames, initialChoice, device);
  }

  /**
   * The first run comes 1.5 s after scheduling and posts a UI task that restores mode 1 or 0 and
   * cancels the task and its Timer. The period is 1 ms, so extra runs may post before that cancel
   * happens; each posted task repeats the same restore. An exception from schedule, for example on
   * a timer that is already cancelled, is only logged.
   */
  public void scheduleTimerTask() {
    this.timerTaskRunning = true;
    this.filterTimerTask = new TimerTask() {
      @Override
      public void run() {
        uiHandler.post(() -> {
          setFilterMode(filterEnabled ? 1 : 0);
          cancelTimerTask();
          filterTimer.cancel();
          filterTimer.purge();
        });
      }
    };
    try {
      AppLog.LOG.print("DeviceListActivity: schedule timer\n");
      this.filterTimer.schedule(this.filterTimerTask, 1500L, 1L);
    } catch (Exception e) {
      AppLog.LOG.printf("DeviceListActivity: doTimerTask_check: Exception: %s\n", new Object[]{e.getMessage()});
    }
  }

  /**
   * Clearing timerTaskRunning lets the next rejection in addFilterAddress start a new Timer.
   */
  public void cancelTimerTask() {
    this.timerTaskRunning = false;
    if (this.filterTimerTask != null) {
      this.filterTimerTask.cancel();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    String scan = this.scanButton.getText().toString();
    String title = (String) getTitle();
    this.scanAll = this.scanAllCheckBox.isChecked();
    setContentView(MenuIds.activity_device_list);
    setupToolbar();
    setupRecentList(false);
    setupFoundList();
    this.deviceCountText = (TextView) findViewById(ViewIds.paired_count);
    this.foundCountText = (TextView) findViewById(ViewIds.ble_found_count);
    this.scanButton = (Button) findViewById(ViewIds.button_scan);
    this.scanButton.setText(scan);
    this.scanButton.setOnClickListener(v -> onScanClicked(v));
    this.scanAllCheckBox = (CheckBox) findViewById(ViewIds.chBox);
    this.scanAllCheckBox.setChecked(this.scanAll);
    initBluetoothScan();
    this.ignoredCountText = (TextView) findViewById(ViewIds.ignored);
    this.ignoredCountText.setOnClickListener(v -> onIgnoredCountClick(v));
    updateCounts();
    if (this.discoveryAttempts >= 0) {
      View chck = findViewById(ViewIds.checkbox_layout);
      if (chck != null) {
        chck.setVisibility(View.VISIBLE);
      }
    }
    setTitle(title);
    invalidateOptionsMenu();
    if (this.scanState == 1) {
      this.progressBar.setVisibility(View.VISIBLE);
    } else {
      this.progressBar.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Safe to call when nothing is scheduled. Both references are nulled so that startDiscoverTimer
   * always creates a fresh Timer.
   */
  protected void stopDiscoverTimer() {
    ScannerHandler.log.print("DeviceListActivity.stopDiscoverTimer\n");
    if (this.discoverTask != null) {
      this.discoverTask.cancel();
      this.discoverTask = null;
    }
    if (this.discoverTimer != null) {
      this.discoverTimer.cancel();
      this.discoverTimer = null;
    }
  }

  // Re-sorts and redraws both lists once a second while discovering
  protected void startDiscoverTimer() {
    ScannerHandler.log.print("DeviceListActivity.startDiscoverTimer\n");
    // Cancelling any earlier timer first keeps a single refresh loop running. Each tick runs on
    // the UI thread because it sorts the list and notifies adapters that draw views.
    stopDiscoverTimer();
    this.discoverTask = new TimerTask() {
      @Override
      public void run() {
        DeviceListActivity.this.runOnUiThread(() -> {
          Collections.sort(pairedDevices, deviceComparator);
          pairedAdapter.notifyDataSetChanged();
          foundAdapter.notifyDataSetChanged();
        });
      }
    };
    this.discoverTimer = new Timer();
    this.discoverTimer.scheduleAtFixedRate(this.discoverTask, 1000L, 1000L);
  }

  @Override
  public void onPause() {
    AppLog.LOG.print("DeviceListActivity: onPause\n");
    saveDeviceFilter();
    cancelTimerTask();
    if (this.filterTimer != null) {
      this.filterTimer.cancel();
      this.filterTimer.purge();
    }
    super.onPause();
  }
}
