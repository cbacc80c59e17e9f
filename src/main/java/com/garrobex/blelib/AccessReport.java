/*
 * Runs Bluetooth LE device discovery, fills a BleEventListener device list and reports each named
 * device to a BleScanCallback. The constructor builds two callbacks: one for the Android LE
 * scanner and a legacy one for the adapter. scanFor or scanWithDefaultTimeout then clears the
 * list, starts whichever scanner is available and arms a timer on the handler that stops the scan
 * after the given period. Both callbacks move each result onto the main thread, fill a missing
 * name from the adapter and drop devices without a name or address; other devices are added to the
 * list and the listener is notified. The scanning flag is static, so every instance sees the same
 * running state.
 */
package com.garrobex.blelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import app.ble2.BleScanCallback;
import app.ble2.BleStrings;

public class AccessReport {

    /**
     * When true, processResult stores each result's scan record in scanRecord and, once the device
     * is accepted, logs it through logScanRecord; it is not assigned anywhere in this class.
     */
    boolean keepRecord = false;

    private BluetoothAdapter adapter = null;
    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * initScanner sets this true whenever the adapter exists, so the legacy adapter scan is used
     * only when getBluetoothLeScanner returned null.
     */
    boolean useLollipopScanner = false;
    /**
     * Value returned by scanLeDevice; every call resets it to false first.
     */
    boolean scanActive = false;
    private BleScanCallback listener;

    /**
     * Read when a scan starts: if true, the LE scanner gets scanFilters and scanSettings,
     * otherwise it scans with no filter. The legacy path ignores it.
     */
    boolean filterEnabled = false;


    private ScanSettings scanSettings;
    private List scanResults;
    private List scanFilters;

    /**
     * Static, so a scan started by one instance blocks a start by another until a stop clears it;
     * each construction also resets it to false in initScanner.
     */
    private static boolean scanning = false;

    /**
     * Created in the constructor on the constructing thread's Looper, so that thread must have
     * one; it only runs stopScanRunnable.
     */
    private Handler handler;


    BleEventListener deviceList;

    private ScanCallback mScanCallback;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * Set when a result has no usable name or address, cleared on every stop.
     */
    boolean hasUnnamedDevice;

    /**
     * scanLeDevice posts this for the scan period. Calling scanWithDefaultTimeout(false) takes the
     * stop branch, so the 7000 ms default plays no part here.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanWithDefaultTimeout(false);
        }
    };


    /**
     * If the adapter is null, initScanner reports error 3 and leaves both callbacks null; later
     * starts then return false at the adapter check.
     */
    public AccessReport(BluetoothAdapter adapter, BleEventListener ad, BleScanCallback listener) {
        this.adapter = adapter;
        this.deviceList = ad;
        this.listener = listener;
        handler = new Handler();
        initScanner();
    }

    private void initScanner() {
        scanning = false;


        if (adapter == null) {
            if (BleClient.logger != null)
                BleClient.logger.logFormat("BLEDevicesScanner. Toast: %s\n", "Bluetooth not supported");
            listener.onErrorCode(3, "Bluetooth not supported");
            return;
        }

        // The adapter delivers these on a background thread, so all list and listener work is
        // posted to the main Looper.
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                // receive scan results here. Note this is on a background thread, so beware of touching UI.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deviceList.getDeviceCount();
                        String address = device.getAddress();
                        String name = device.getName();
                        if (name == null || name.length() == 0) {
                            // Asks the adapter's remote device for the same address as a second
                            // source of the name.
                            name = lookupDeviceName(address);
                        }
                        // Example: a device with an address but no name from either source is
                        // logged, sets hasUnnamedDevice and is neither added nor reported.
                        if (address == null || address.length() <= 0 || name == null || name.length() <= 0) {
                            hasUnnamedDevice=true;
                            String devname = name == null ? "null" : name;
                            String devaddress = address == null ? "null" : address;
                            BleClient.logger.logFormat("***** BLEDevicesScanner:found device without Name or Address: Addr:%s  Name:%s  *****\n", devaddress, devname);
                            return;
                        }

                        deviceList.addDevice(device);
                        BleClient.logger.logFormat("BLEDevicesScanner(onLeScan):discovered device[%d]: %s [%s] rssi=%d\nscanRecord:", deviceList.getDeviceCount(), device.getName(), device.getAddress(), rssi);
                        BleClient.logger.logBytes(scanRecord);
                        listener.onDeviceConnected(device, rssi);
                    }
                });
            }
        };


        if (BleClient.logger != null)
            BleClient.logger.log("BLEDevicesScanner. LOLLIPOP\n");

        useLollipopScanner = true;

        // The platform returns null here while Bluetooth is off; scanLeDevice then falls back to
        // the legacy adapter scan.
        mBluetoothLeScanner = adapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner == null) {
            if (BleClient.logger != null)
                BleClient.logger.log("BLEDevicesScanner.mBluetoothLeScanner == null!!!\n");
        }


        // Must run before any start, because the filtered startScan uses scanSettings and
        // scanFilters.
        buildFilters();

        mScanCallback = new ScanCallback() {


            private void processResult(ScanResult result) {
                final BluetoothDevice device = result.getDevice();
                final int rssi = result.getRssi();
                // Read on the scanner's thread before posting; only the most recent record is
                // kept.
                if (keepRecord)
                    scanRecord = result.getScanRecord();

                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                            String address = device.getAddress();
                            String name = device.getName();
                            if (name == null || name.length() == 0) {
                                name = lookupDeviceName(address);
                            }
                            if (address == null || address.length() <= 0 || name == null || name.length() <= 0) {
                                hasUnnamedDevice=true;
                                String devname = name == null ? "null" : name;
                                String devaddress = address == null ? "null" : address;
                                BleClient.logger.logFormat("***** BLEDevicesScanner:found device without Name or Address: Addr:%s  Name:%s  *****\n", devaddress, devname);
                                return;
                            }

                            deviceList.addDevice(device);
                            BleClient.logger.logFormat("BLEDevicesScanner(processResult):discovered[%d]: %s [%s] rssi=%d\n", deviceList.getDeviceCount(), name, address, rssi);
                            if (keepRecord)
                                logScanRecord(result.getScanRecord());
                            listener.onDeviceConnected(device, rssi);
                            // Unlike the legacy callback, this also hands over the full
                            // ScanResult.
                            listener.onDeviceScanned(result);
                    }
                });
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                processResult(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Each entry goes through processResult, so each gets its own main-thread post and
                // checks.
                BleClient.logger.logFormat("BLEDevicesScanner. onBatchScanResults: %d results\n", results.size());
                for (ScanResult result : results) {
                    processResult(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Reported as code 10 with the platform error in the text; the scanning flag is
                // left as it is.
                listener.onErrorCode(10, String.format("BLE.ScanCallback error code: %s", errorCode));
                BleClient.logger.logFormat("BLEDevicesScanner. LE Scan Failed: %d\n", errorCode);
            }
        };
    }

    private void buildFilters() {
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        scanResults = new ArrayList<>(0);
        scanFilters = new ArrayList();

        // Builds one service-UUID filter per entry; ParcelUuid.fromString throws
        // IllegalArgumentException on a malformed UUID string. A null or empty array leaves the
        // filter list empty.
        String[] bleServices = BleStrings.serviceUuids;
        if (bleServices != null && bleServices.length > 0) {
            String filters = String.format("BLEDevicesScanner.makeBleFilters[%d]:\n", bleServices.length);
            for (String uuid : bleServices) {
                filters += String.format("%s\n", uuid);
                ScanFilter scanFilter = new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(uuid))
                        .build();
                scanFilters.add(scanFilter);
            }
            if (BleClient.logger != null)
                BleClient.logger.log(filters);
        }
    }


    /**
     * Starts or stops the scan. A start returns true only if this call started a scanner. A stop
     * returns true whenever the adapter exists.
     */
    private boolean scanLeDevice(final boolean enable, long scanPeriodMillis, boolean clearList) {
        scanActive = false;
        BleClient.logger.logFormat("BLEDevicesScanner. scanLeDevice [enable=%B] [T=%d] [clearlist=%B]\n", enable, scanPeriodMillis, clearList);

        // Removes any pending stop first, so an earlier timer cannot end a new scan early and an
        // explicit stop cancels the timer.
        handler.removeCallbacks(stopScanRunnable);

        if (enable) {

            // The list is cleared before the adapter check, so even a start that fails because
            // Bluetooth is off empties it.
            if (clearList) {
                deviceList.clearDevices();
            }

            if (adapter == null || !adapter.isEnabled()) {
                BleClient.logger.log("BLEDevicesScanner. BluetoothAdapter is disabled !!!\n");
                return false;
            }


            // Posted before the scanning check, so starting while a scan already runs restarts the
            // countdown but returns false.
            handler.postDelayed(stopScanRunnable, scanPeriodMillis);

            if (adapter != null && !scanning) {
                if (useLollipopScanner && mBluetoothLeScanner != null) {
                    BleClient.logger.logFormat("BLEDevicesScanner. bLOLLIPOP startLeScan[filter=%B]\n", filterEnabled);
                    if (filterEnabled)
                        mBluetoothLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
                    else {
                        BleClient.logger.log("BLEDevicesScanner. mBluetoothLeScanner.startScan(no filter)\n");
                        mBluetoothLeScanner.startScan(mScanCallback);
                    }


                    scanning = true;
                    scanActive = true;

                } else {
                    BleClient.logger.log("BLEDevicesScanner. startLeScan\n");
                    if (adapter != null) {
                        adapter.startLeScan(mLeScanCallback);
                        scanning = true;
                        scanActive = true;
                    }
                }
            }
        } else {
            // Stop branch: both paths reset scanning and call listener.onCancelled, including when
            // the timer fires.
            hasUnnamedDevice=false;
            if (adapter != null) {
                if (useLollipopScanner && mBluetoothLeScanner != null) {
                    BleClient.logger.log("BLEDevicesScanner. bLOLLIPOP  stopLeScan\n");
                    // stopScan is skipped while the adapter is disabled, but the flags are still
                    // reset so a later start is not blocked.
                    if (adapter.isEnabled())
                        mBluetoothLeScanner.stopScan(mScanCallback);
                    else
                        BleClient.logger.log("BLEDevicesScanner. Not need stopLeScan. BluetoothAdapter is disabled !!!\n");

                    scanning = false;
                    scanActive = true;
                    listener.onCancelled();

                } else {
                    BleClient.logger.log("BLEDevicesScanner. stopLeScan\n");
                    if (adapter != null) {
                        if (adapter.isEnabled())
                            adapter.stopLeScan(mLeScanCallback);
                        else
                            BleClient.logger.log("BLEDevicesScanner. Not need stopLeScan. BluetoothAdapter is disabled !!!\n");
                        scanning = false;
                        scanActive = true;
                        listener.onCancelled();
                    }
                }
            }
        }

        return scanActive;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Uses a 7000 ms period; with false it simply stops.
     */
    public boolean scanWithDefaultTimeout(boolean enable) {
        return scanFor(enable, 7000L);
    }

    /**
     * Always passes clearList true, so every start empties the device list.
     */
    public boolean scanFor(boolean enable, long timeoutMillis) {
        return scanLeDevice(enable, timeoutMillis, true);
    }

    /**
     * Takes effect at the next start; a running scan keeps its filters.
     */
    public void setScanFilter(boolean enabled) {
        BleClient.logger.logFormat("BLEDevicesScanner:seScanFilter: %B\n", enabled);
        filterEnabled = enabled;
    }

    ScanRecord scanRecord;

    /**
     * Logs the advertised name, flags, TX power and service UUIDs, then the raw bytes of the whole
     * record from getBytes.
     */
    void logScanRecord(ScanRecord scanRecord) {
        String name = scanRecord.getDeviceName();
        int flag = scanRecord.getAdvertiseFlags();
        int tx = scanRecord.getTxPowerLevel();
        List<ParcelUuid> uuidList = scanRecord.getServiceUuids();
        byte[] manufacturer = scanRecord.getBytes();
        scanRecord.getManufacturerSpecificData();
        SparseArray<byte[]> mfgData = scanRecord.getManufacturerSpecificData();
        for (int i = 0; i < mfgData.size(); i++) {
            int mfgId = mfgData.keyAt(i);
            byte[] mfg = mfgData.get(mfgId);
            byte[] data = new byte[mfg.length + 2];
            data[0] = (byte) (mfgId & 0xFF);
            data[1] = (byte) ((mfgId >> 8) & 0xFF);
            System.arraycopy(mfg, 0, data, 2, mfg.length);
        }

        String strServices = "";
        if (uuidList != null)
            for (ParcelUuid uuid : uuidList)
                strServices += uuid.toString() + "\n";
        BleClient.logger.logFormat("ScanResult: name=%s AdvertiseFlags=%d TxPowerLevel=%d ServiceUuids:\n%s",
                name, flag, tx, strServices);
        BleClient.logger.logBytes(manufacturer);
    }

    /**
     * Returns null for a null address or when the remote device has no cached name;
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    String lookupDeviceName(String address) {
        if (address == null)
            return null;
        BluetoothDevice dev = adapter.getRemoteDevice(address);
        if (dev != null) {
            String name = dev.getName();
            return name;
        }
        else
            return null;
    }


}
