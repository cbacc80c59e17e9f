/*
 * React Native module that receives serial-device events from the reader driver and re-emits them
 * to JavaScript as device events. Each listener callback packs its input into a WritableMap and
 * passes it to sendEvent, which emits through the context saved at construction. DEX download
 * callbacks also log progress and release the driver once a download ends in data or an error.
 * Bluetooth scan callbacks are accepted but do nothing.
 */
package com.elremex.SDM;

import app.device.config.BluetoothScanListener;
import app.device.config.DexDataListener;
import app.device.config.DownloadState;
import app.device.config.InstanceHolder;
import app.device.config.ReaderDriver;
import app.device.config.SdmEventListener;
import app.device.config.AppLog;
import logging.Logger2;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.charset.StandardCharsets;

public class Callbacks extends ReactContextBaseJavaModule implements SdmEventListener, BluetoothScanListener,
        DexDataListener {

    /**
     * Driver instance fetched at construction; released after a DEX download finishes or fails.
     */
    ReaderDriver sdmHandler;
    Logger2 gLogger;

    /**
     * Static, so every instance emits through the context given to the most recently constructed
     * instance.
     */
    private static ReactApplicationContext reactContext;

    Callbacks(ReactApplicationContext context) {
        super(context);
        reactContext = context;

        gLogger = AppLog.LOG;
        sdmHandler = InstanceHolder.getInstance();
    }


    @Override
    public String getName() {
        // Name under which JavaScript looks up this module; the JS side must use the same string.
        return "SdmCallbacks";
    }


    private void sendDeviceStateToRN(String address, int state) {
        WritableMap params = Arguments.createMap();
        params.putString("address", address);
        params.putInt("state", state);
        sendEvent(reactContext, "sdmEventDeviceState", params);
    }

    private void sendDataToRN(String address, String data) {
        WritableMap params = Arguments.createMap();
        params.putString("address", address);
        params.putString("data", data);
        sendEvent(reactContext, "sdmEventNewData", params);
    }

    /**
     * Shares the "state" key with device-state events but uses a different event name, so JS
     * listeners tell the two apart by name.
     */
    private void sendConnectionStatusToRN(String address, int connectionStatus) {
        WritableMap params = Arguments.createMap();
        params.putString("address", address);
        params.putInt("state", connectionStatus);
        sendEvent(reactContext, "sdmConnectionState", params);
    }

    private void sendDexDataToRN(String address, DownloadState status ,String statusMsg, String resultDex) {
        WritableMap params = Arguments.createMap();
        params.putString("address", address);
        // The status is sent as its enum ordinal, so the numbers JavaScript receives depend on
        // DownloadState's declaration order; reordering the enum changes them.
        params.putInt("DexStatus", status.ordinal());
        params.putString("statusMessage", statusMsg);
        params.putString("resultDex", resultDex);
        sendEvent(reactContext, "sdmEventNewDexData", params);
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        // Any exception from emitting is logged and swallowed, so a failure never propagates back
        // into the driver callback.
        try {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } catch (Exception e) {
            Log.e("ReactNative", "Caught Exception: " + e.getMessage());
        }
    }

    @Override
    public void onConnectionStatus(String address, int state) {
        Log.d("connection state", "Create event called with name: " + address
                + " and location: " + address);

        gLogger.logf("SdmCallback.onConnectionStatus: %s - %d\n",address, state);
        sendDeviceStateToRN(address, state);
    }

    @Override
    public void onDexDataResult(String address, DownloadState status, String message, byte[] dataDex) {
        gLogger.log("SdmCallbacks.onDexDataResult\n");
        String logMessage = "";

        // Only DOWNLOAD_STARTED, DOWNLOADED and ERROR reach JavaScript; the other states are only
        // logged. DOWNLOADED and ERROR end the download, so both release the driver after
        // emitting.
        switch (status){
            case DOWNLOAD_STARTED:
                logMessage = String.format("DEX [%s] Status=%s: %s\n", address, status, message);

                sendDexDataToRN(address, status, message,"");
                break;
            case DOWNLOADING:
                logMessage = String.format("DEX [%s] Status=%s: %s\n", address, status, message);
                break;

            case DOWNLOADED:
                // DEX data is decoded as US-ASCII; any byte outside that range becomes the
                // replacement character.
                String dataStrUsAscii = new String(dataDex, StandardCharsets.US_ASCII);
                sendDexDataToRN(address, status, message, dataStrUsAscii);

                sdmHandler.release();
                break;
            case ERROR:
                logMessage = String.format("DEX Error %s\n", message);
                sendDexDataToRN(address, status, message,"");

                sdmHandler.release();
                break;
            case SENT_DATA_CMD:
                logMessage = String.format("DEX > %s\n",  message);
                break;
            case RECEIVED_DATA_RESPONSE:
                logMessage = String.format("DEX < %s\n",  message);
                break;
        }
        gLogger.log(logMessage);
    }

    @Override
    public void onErrorBluetoothDiscover(String message) {
    }

    @Override
    public void onFoundBluetoothDevice(BluetoothDevice device, int rssi) {
    }

    @Override
    public void onReceiveData(String address, int channelId, int command, int subCommand,  int version, Object dataObject)
    {
        // Channels other than 1, 2 and 3 leave the builder empty, and an empty data string is
        // still logged and emitted.
        StringBuilder stringBuilder= new StringBuilder();
        // Channel 1 carries text; channels 2 and 3 carry raw bytes, rendered as hex
        if ( channelId == 1 )
        {
            stringBuilder.append((String)dataObject);
        }
        else if ( channelId == 2 || channelId == 3)
        {
            byte[] data = (byte[]) dataObject;
            // A null byte array yields an empty string rather than an exception.
            if (data!=null)
            {
                for (byte datum : data) {
                    // Each byte becomes a bracketed two-digit uppercase hex pair; for example,
                    // bytes 0x02 and 0xFF give "<02><FF>", because %X prints a negative byte as
                    // its unsigned value.
                    stringBuilder.append(String.format("<%02X>", (byte) (datum & 0xFF)));
                }
            }
        }
        gLogger.logf("SdmCallbacks.onReceiveData: %s - %s\n",address, stringBuilder.toString());
        sendDataToRN(address, stringBuilder.toString());
    }

    @Override
    public void onScanBluetoothFinished() {

    }

    @Override
    public void onSdmUpdates(Intent intent) {
        final String action = intent.getAction();
        // The address is null when the intent carries no such extra.
        final String address = intent.getStringExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS");
        if ( action != null )
        {
            // Intents with any other action are ignored.
            if( action.equals("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE")) {

                // The result defaults to -1 when the extra is absent; whatever the value, it is
                // forwarded unchanged as the connection state.
                int connectionIntent = intent.getIntExtra("com.garrobex.serialdevicemanager.EXTRA_RESULT", -1);
                if ( connectionIntent == 0 ){
                    sendConnectionStatusToRN(address, connectionIntent);
                }
                else
                {
                    sendConnectionStatusToRN(address, connectionIntent);
                }

            }
        }
    }

}
