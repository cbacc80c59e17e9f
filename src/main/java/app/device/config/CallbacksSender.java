/*
 * Turns device, reader and Dex events into either action intents or handler messages and delivers
 * them. Most send methods build an intent with an address and extras and pass it to sendIntent.
 * That method posts a local broadcast to the main thread when a context is set, then hands the
 * same intent to the listeners through onSdmUpdates. Reader data, connection changes and Dex
 * results are re-posted to the main looper and fanned out to the primary listener first, then to
 * each entry in callbacks. LLRP and built-in reader output go instead as Message objects to the
 * ServiceCallback set with setDeviceHandlerInterface. init must run first, since it supplies the
 * context and the primary listener that most paths check or use.
 */
package app.device.config;

import app.LlrpManager;

import callbacks.ServiceCallback;

import app.bluetooth.ToastUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import rfid.scanner.ScanSettings2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garrobex.serialdevicemanager.DeviceManagerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that fans device events out to one primary SdmEventListener, the extra listeners in
 * callbacks, local broadcasts and DeviceHandler messages. It also receives reader and Dex events
 * itself and passes them on.
 */
public class CallbacksSender implements SdmEventListener, DexDataListener, SdmListener {

    /**
     * Extra listeners that receive each fan-out after the primary one; clearCallbacks empties this
     * list but leaves the primary listener in place.
     */
    List<SdmEventListener> callbacks = new ArrayList<SdmEventListener>();
    /**
     * Primary listener set by init; while it is null, listener deliveries are skipped at post
     * time, so those events are dropped rather than held back.
     */
    SdmEventListener callback = null;
    /**
     * Set by init only when the primary listener also implements DexDataListener; it gates
     * delivery of Dex results to every listener.
     */
    DexDataListener dexCallback = null;
    /**
     * Set by init from the same object when it implements SdmListener.
     */
    SdmListener ourCallback = null;
    /**
     * Receives the Message objects built for LLRP and built-in reader events; while it is null
     * those messages are built and then discarded.
     */
    ServiceCallback deviceHandler;

    /**
     * Needed for local broadcasts, toasts and the preference read in onReceiveData; set only by
     * init.
     */
    Context context = null;

    /**
     * Private so that the single instance comes from getInstance.
     */
    private CallbacksSender() {
        AppLog.LOG.log("SDM.CallbacksSender.create\n");
    }

    private static CallbacksSender instance;

    // Broadcasts the intent locally on the main thread and forwards it to the registered callbacks
    private void sendIntent(final Intent intent) {

        // Without a context no broadcast is made, but the listeners below still receive the
        // intent.
        if (context != null)
        {
            final CallbacksSender sender = this;
            // The broadcast is posted to the main looper, so it runs after this method returns and
            // after any work already queued on that thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sender.broadcastIntent(intent);
                }
            });
        }
        else
        {
            AppLog.LOG.log("CallbacksSender. context is null\n");
        }

        // Called outside the context check, so listeners get the intent even before init has
        // supplied a context.
        onSdmUpdates(intent);
    }

    public static CallbacksSender getInstance() {
        // Created lazily on the first call; later calls return the same object with whatever state
        // init and setDeviceHandlerInterface left in it.
        if (instance == null) {
            instance = new CallbacksSender();
        }

        return instance;
    }

    /**
     * Sends a bare action with no extras, through the same broadcast and listener path as the
     * other senders.
     */
    public void sendAction(String action) {
        Intent intent = new Intent(action);
        sendIntent(intent);
    }

    public void sendConnectionState(String address, int state) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_CONNECTION_STATE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", state);
        sendIntent(intent);
    }

    public void sendTruconnectMode(String address, int state) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_TRUCONNECT_MODE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", state);
        sendIntent(intent);
    }

    public void onStreamMonitorState(String address, int state) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_STREAM_MONITOR_STATE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", state);
        sendIntent(intent);
    }

    /**
     * The message text is put under EXTRA_ADDRESS, so receivers must read it from that key.
     */
    public void onDeviceInfoUpdated(String message) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.MSG_UPDATE_DEVICE_LIST");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", message);
        sendIntent(intent);
    }

    public void setDeviceHandlerInterface(ServiceCallback deviceHandler){
        AppLog.LOG.log("CallbacksSender.SetDeviceHandlerInterface\n");
        this.deviceHandler = deviceHandler;
    }

    /**
     * As with the device list update, the message text travels under EXTRA_ADDRESS, next to the
     * name.
     */
    public void sendUpdateBleName(String message, String name) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.MSG_UPDATE_BLE_NAME");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", message);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_NAME", name);
        sendIntent(intent);
    }

    public void sendSelectedDevice(String address, String name, int reason) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SELECTED_DEVICE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_NAME", name);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_REASON", reason);
        sendIntent(intent);
    }

    /**
     * The read state is stored under EXTRA_REASON and the EPC under EXTRA_MESSAGE, unlike the
     * write responses below, which use EXTRA_STATE.
     */
    public void sendReadTagResponse(String address, int state, String epc) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.READTAG_RESPONSE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_REASON", state);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", epc);
        sendIntent(intent);
    }

    public void sendWriteEpcResponse(String address, int state) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.WRITEEPC_RESPONSE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", state);
        sendIntent(intent);
    }

    public void sendWriteTagResponse(String address, int state) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.WRITETAG_RESPONSE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", state);
        sendIntent(intent);
    }

    public void sendWriteTagWithReadCheckResponse(String address, int state) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.WRITETAG_WITH_READ_CHECK_RESPONSE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", state);
        sendIntent(intent);
    }

    public void sendWriteAfiResponse(String address, int state) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.WRITEAFI_RESPONSE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", state);
        sendIntent(intent);
    }

    /**
     * The message text goes under EXTRA_ADDRESS and the level under EXTRA_VALUE.
     */
    public void sendUpdateBuiltinLevel(String message, int level) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.MSG_UPDATE_BUILTIN_LEVEL");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", message);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", level);
        sendIntent(intent);
    }

    /**
     * The primary listener is checked now, on the calling thread; if it is null the data is
     * dropped, not kept for later.
     */
    public void queueReceiveData(final String address, final byte[] data, final int rssi, final int length, final String epc) {
        if (this.callback != null) {
            final CallbacksSender sender = this;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, where dispatchReceiveData chooses between the EPC
                    // text and the raw bytes.
                    sender.dispatchReceiveData(epc, address, rssi, length, data);
                }
            });
        }
    }

    /**
     * Only signals that data arrived for the address; the payload itself goes through
     * queueReceiveData or forwardReceiveData.
     */
    public void sendMsgOnReceiveData(String address) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.MSG_ON_RECEIVE_DATA");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        sendIntent(intent);
    }

    /**
     * Same as queueReceiveData, except that raw bytes are delivered with type 3 rather than 2.
     */
    public void queueReceiveBytes(final String address, final byte[] data, final int rssi, final int length, final String epc) {
        if (this.callback != null) {
            final CallbacksSender sender = this;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sender.dispatchReceiveBytes(epc, address, rssi, length, data);
                }
            });
        }
    }

    public void onDataFiltered(String address, final String feedback) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_DATA_FILTERED");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_DATA", feedback);
        sendIntent(intent);
    }

    /**
     * The caller's next value goes into EXTRA_TYPE, under an action different from the one used by
     * startProgress, updateProgress and stopProgress.
     */
    public void sendProgressState(String address, int id, int next, String title, String text) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.MSG_PROGRESS");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ID", id);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", next);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE", title);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", text);
        sendIntent(intent);
    }

    public void sendError(String address, int error, String message) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_ERROR");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ID", error);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", message);
        sendIntent(intent);
    }

    /**
     * EXTRA_VALUE is 1 here; sendTextInfoPlain sends the same action with 0.
     */
    public void showMessage(String address, String message) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 1);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", message);
        sendIntent(intent);
    }

    /**
     * Same action as showMessage. Only EXTRA_VALUE differs, with 0 here against 1 there.
     */
    public void sendTextInfoPlain(String address, String message) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_TEXT_INFO");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", 0);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", message);
        sendIntent(intent);
    }

    /**
     * The address is always in the bundle; string, epc, data and rssi are added only when str is
     * not null, so receivers must allow for their absence.
     */
    public void sendLlrpData(String address, String str, int length, int rssi, String epc) {
        AppLog.LOG.logf("CallbacksSender.sendLlrpDataToDeviceHandler [addr:%s] strData:%s \n", address, str);

        Bundle bundle = new Bundle();
        bundle.putString("address", address);

        if (str != null)
        {
            bundle.putString("string", str);
            bundle.putString("epc", epc);
            // getBytes uses the platform default charset, so "data" holds the encoded form of
            // "string".
            bundle.putByteArray("data", str.getBytes());
            bundle.putInt("rssi", rssi);
        }

        // arg1 is fixed at 0 and arg2 carries length; the message is built even when deviceHandler
        // is null and then simply not delivered.
        Message message = Message.obtain(null, 412, 0, length);
        message.setData(bundle);
        if (deviceHandler != null)
            deviceHandler.onMessage(message);
    }


    /**
     * Built-in reader output reaches only the device handler, never the broadcast or listener
     * paths.
     */
    public void sendDataToDeviceHandler(int builtinId, String str) {
        AppLog.LOG.logf("CallbacksSender.sendDataToDeviceHandler [BuiltInReaderType:%d] strData:%s \n", builtinId, str);

        Bundle bundle = new Bundle();
        // The address key holds the fixed text "BuiltIn"; the reader type travels in arg1 instead.
        bundle.putString("address", "BuiltIn");

        if (str != null)
        {
            bundle.putString("string", str);
            bundle.putByteArray("data", str.getBytes());
        }

        // arg1 carries the reader type and arg2 is fixed at -1.
        Message message = Message.obtain(null, 312, builtinId, -1);
        message.setData(bundle);
        if (deviceHandler != null)
            deviceHandler.onMessage(message);
    }

    /**
     * Delegates unchanged to sendDataToDeviceHandler.
     */
    public void sendBuiltInData(int builtInReaderType, String strData) {
        sendDataToDeviceHandler(builtInReaderType, strData);
    }

    /**
     * Maps a reader state to the Message what and arg1 fields; only cases 3 and 5 send their own
     * message and return early.
     */
    public void sendLlrpReaderState(String address, int state, String str) {
        // Defaults used by the common send at the end are what 113 with arg1 equal to the state,
        // unless a case below changes one of them.
        int what = 113;
        int arg = state;

        switch (state) {
            // State 3 sends what 11113 with arg1 3 and a bundle holding only the address, so str
            // is not passed on.
            case 3: {
                Bundle bundle3 = new Bundle();
                bundle3.putString("address", address);
                Message message3 = Message.obtain(null, 11113, state, 0);
                message3.setData(bundle3);
                if (deviceHandler != null)
                    deviceHandler.onMessage(message3);
                return;
            }
            // State 6 keeps arg1 at 6 but switches what to 156.
            case 6:
                what = 156;
                break;
            // State 7 still goes out as what 113 but with arg1 set to 5, so state 7 gives what 113
            // and arg1 5, while state 5 gives what 11113 and arg1 5.
            case 7:
                arg = 5;
                break;
            // State 5 sends what 11113 with both the address and str, after logging whether the
            // LLRP manager is searching.
            case 5: {
                AppLog.LOG.logf("CallbacksSender.onLlrpReaderState [addr:%s] State:%d  isSearching: %B\n", address, state, LlrpManager.peekInstance().isSearching());
                state = 5;
                Bundle bundle0 = new Bundle();
                bundle0.putString("address", address);
                bundle0.putString("message", str);
                Message message0 = Message.obtain(null, 11113, state, 0);
                message0.setData(bundle0);
                if (deviceHandler != null)
                    deviceHandler.onMessage(message0);
                return;
            }

            // Any other state, such as 4, goes out as what 113 with arg1 4.
            default:
                break;
        }

        AppLog.LOG.logf("CallbacksSender.onLlrpReaderState [addr:%s] State:%d what:%d\n", address, state, what);
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        bundle.putString("message", str);
        // arg2 is always 0 on this path.
        Message message = Message.obtain(null, what, arg, 0);
        message.setData(bundle);
        if (deviceHandler != null)
            deviceHandler.onMessage(message);

    }


    /**
     * Passes the caller's type and status through unchanged, unlike the queue methods, which pick
     * them from the EPC.
     */
    public void forwardReceiveData(final String address, final int type, final int typeStatus, final int rssi, final int length, final Object obj) {
        if (this.callback != null) {
            final CallbacksSender sender = this;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread; dispatchReceiveDataObject calls the primary
                    // listener first.
                    sender.dispatchReceiveDataObject(address, type, typeStatus, rssi, length, obj);
                }
            });
        }
    }

    public void sendDeviceFw(String address, String firmware) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_FW");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", firmware);
        sendIntent(intent);
    }

    public void sendDeviceSn(String address, String sn) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_SN");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", sn);
        sendIntent(intent);
    }

    /**
     * Besides the broadcast, this shows a long toast with the request text on the main thread.
     */
    public void sendPurchaseRequest(String purchaseRequest) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.SDM_MESSAGE_PURCHASE_REQUEST");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", purchaseRequest);
        sendIntent(intent);

        final String toastMsg = String.format("purchaseRequest:\n%s", purchaseRequest);
        AppLog.LOG.logf("%s\n", toastMsg);
        final CallbacksSender sender = this;

        // The toast needs the main thread, so it is posted rather than shown directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sender.showToast(toastMsg);
            }
        });
    }

    /**
     * Only the extra listeners are removed; the primary and Dex listeners set by init keep
     * receiving events.
     */
    public void clearCallbacks() {
        AppLog.LOG.log("CallbacksSender.clearCallbacks\n");
        callbacks.clear();
    }

    /**
     * Start, update and stop share one action and differ by EXTRA_TYPE, which is 0, 1 and 2; here
     * count goes in EXTRA_ID.
     */
    public void startProgress(String address, int count, String state, String message) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ID", count);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", 0);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE", state);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", message);
        sendIntent(intent);
    }

    public void updateProgress(String address, int id, String message) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ID", id);
        // An update keeps the id of the progress and sends an empty title.
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", 1);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE", "");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", message);
        sendIntent(intent);
    }

    public void stopProgress(String address, int id) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_PROGRESS");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ID", id);
        // Stop sends empty strings for title and message rather than leaving them out.
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", 2);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TITLE", "");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", "");
        sendIntent(intent);
    }

    /**
     * Runs on the main thread; callback is not null-checked here because the post happens only
     * when it was set.
     */
    private void dispatchConnectionStatus(String address, int status) {
        callback.onConnectionStatus(address, status);
        for (SdmEventListener callback : callbacks) {
            callback.onConnectionStatus(address, status);
        }
        // After the listeners, the reconnect helper held by InstanceHolder refreshes its device
        // list if one is present.
        AutoReconnectLastDevices scanManager = InstanceHolder.getInstance().feedback;
        if (scanManager != null) {
            scanManager.updateDeviceList();
        }
    }

    private void dispatchDexDataResult(String address, DownloadState dexResult, String dexName, byte[] dexData) {
        // This is only posted when dexCallback was set, so extra listeners receive Dex results
        // only in that case.
        dexCallback.onDexDataResult(address, dexResult, dexName, dexData);
        for (SdmEventListener callback : callbacks) {
            // Extra listeners get the result only if they also implement DexDataListener; the
            // others are skipped.
            if (callback instanceof DexDataListener) ((DexDataListener) callback).onDexDataResult(address, dexResult, dexName, dexData);
        }
    }

    private void dispatchReceiveData(String epc, String address, int rssi, int length, byte[] data) {
        // A non-empty EPC wins: epc "E200" sends type 1 with the string, while null or "" sends
        // type 2 with the byte array; typeStatus is 0 either way.
        if (epc != null && epc.length() > 0) {
            callback.onReceiveData(address, 1, 0, rssi, length, epc);
            for (SdmEventListener callback : callbacks) {
                callback.onReceiveData(address, 1, 0, rssi, length, epc);
            }
        }
        else{
            callback.onReceiveData(address, 2, 0, rssi, length, data);
            for (SdmEventListener callback : callbacks) {
                callback.onReceiveData(address, 2, 0, rssi, length, data);
            }
        }
    }

    private void dispatchReceiveDataObject(String address, int type, int typeStatus, int rssi, int length, Object data) {
        callback.onReceiveData(address, type, typeStatus, rssi, length, data);
        for (SdmEventListener callback : callbacks) {
            callback.onReceiveData(address, type, typeStatus, rssi, length, data);
        }
    }

    private void dispatchReceiveBytes(String epc, String address, int rssi, int length, byte[] data) {
        if (epc != null && epc.length() > 0) {
            callback.onReceiveData(address, 1, 0, rssi, length, epc);
            for (SdmEventListener callback : callbacks) {
                callback.onReceiveData(address, 1, 0, rssi, length, epc);
            }
        }
        else
        {
            // Without an EPC the bytes go as type 3, which is the only difference from
            // dispatchReceiveData.
            callback.onReceiveData(address, 3, 0, rssi, length, data);
            for (SdmEventListener callback : callbacks) {
                callback.onReceiveData(address, 3, 0, rssi, length, data);
            }
        }
    }

    /**
     * Each listener receives the same Intent object, so a listener that changes its extras changes
     * them for the listeners after it.
     */
    private void dispatchSdmUpdates(Intent intent) {
        callback.onSdmUpdates(intent);
        for (SdmEventListener callback : callbacks) {
            callback.onSdmUpdates(intent);
        }
    }

    /**
     * Uses the context from init; callers post this to the main thread.
     */
    private void showToast(String toastMsg) {
        ToastUtil.show(context, toastMsg, Toast.LENGTH_LONG);
    }

    /**
     * Local broadcasts reach only receivers in this app's process that are registered with
     * LocalBroadcastManager.
     */
    private void broadcastIntent(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Callback
    @Override
    public void onConnectionStatus(final String address, final int connectionState) {
        // Listener delivery is posted only if a primary listener is set, but the intent below is
        // sent either way.
        if (callback != null) {
            final CallbacksSender sender = this;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sender.dispatchConnectionStatus(address, connectionState);
                }
            });
        }
        // Through sendIntent this also reaches listeners as an onSdmUpdates call, so a listener
        // sees both the direct status and the intent.
        sendConnectionState(address, connectionState);
    }

    // Callback
    @Override
    public void onReceiveData(String address, int type, int typeStatus, int rssi, int length, Object data) {
        Boolean bCollectScan = false;
        // The context must be set by init before data arrives, since it is dereferenced here
        // without a check.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
        // The preference defaults to false, so data is forwarded unless collection was turned on.
        bCollectScan = sharedPref.getBoolean("collect_scan_data_sdm", false);
        AppLog.LOG.logf("CallbacksSender.onReceiveData. bCollectScan = %B\n", bCollectScan);

        if(bCollectScan){
            // When the live reader reports that it collected the data, the event stops here and no
            // listener sees it; a false result falls through to normal forwarding.
            if(InstanceHolder.getInstance().getLiveReader().collect(address, type, typeStatus, rssi, length, data)){
                return;
            }
        }
        forwardReceiveData(address, type, typeStatus, rssi, length, data);
    }

    /**
     * The reconnect search is updated before the broadcast is sent.
     */
    public void sendDeviceListUpdated() {
        if (InstanceHolder.getInstance().feedback != null) {
            InstanceHolder.getInstance().feedback.updateDeviceList();
        }

        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_DEVICE_LIST_UPDATED");
        sendIntent(intent);
    }

    public void sendCommonSettingsUpdated(){
         Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_COMMON_SETTINGS_UPDATED");
         sendIntent(intent);
    }

    public void sendScannerSettingsUpdated(String address, ScanSettings2 oldSettings2) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETTINGS_UPDATED");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        sendIntent(intent);
    }

    public void sendBatteryLevel(String address, int level) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_BATTERY_LEVEL");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", level);
        sendIntent(intent);
    }

    public void sendShowDialog(String msg, int width) {
        // When the device manager activity is on screen the dialog is shown there directly and no
        // intent is sent, so listeners are not told.
        if (DeviceManagerActivity.instance != null && DeviceManagerActivity.isShowing()) {
            AppLog.LOG.log("CallbacksSender.onShowDialog.LOCAL\n");
            DeviceManagerActivity.instance.showMessageDialog(msg, width);
        } else {
            // Otherwise the text and width go out as an intent for a receiver elsewhere to show.
            AppLog.LOG.log("CallbacksSender.onShowDialog.GLOBAL \n");
            Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SHOW_DIALOG");
            intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", msg);
            intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", width);
            sendIntent(intent);
        }
    }


    public void sendShowActivity(int activityType, int mode) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SHOW_ACTIVITY");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ID", activityType);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", mode);
        sendIntent(intent);
    }

    public void sendLog() {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SEND_LOG");
        sendIntent(intent);
    }

    public void sendBoundStateChanged(String address, int newState) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_BOUND_STATE_CHANGED");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", newState);
        sendIntent(intent);
    }

    public void sendBuiltinSettings(int type) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_SETTINGS");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_TYPE", type);
        sendIntent(intent);
    }

    public void sendBuiltinReaderInitialised() {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_BUILTIN_READER_INITIALISED");
        sendIntent(intent);
    }

    public void sendBluetoothState(int bluetoothState) {

        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_BLUETOOTH_STATE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_STATE", bluetoothState);
        sendIntent(intent);
    }

    public void sendInitIsFinished() {
        AppLog.LOG.log("CallbacksSender.onInitIsFinished\n");
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_INIT_IS_FINISHED");
        sendIntent(intent);
    }

    // Dex process message
    @Override
    public void onDexDataResult(String address, DownloadState dexResult, String dexName, byte[] dexData) {
        // dexResult is dereferenced for the log, so it must not be null.
        AppLog.LOG.logf("CallbacksSender.onDexDataResult. Address:%s Status:[%s]: %s\n", address, dexResult.toString(), dexName);
        // Without a Dex listener the result is only logged.
        if (dexCallback != null) {
            final CallbacksSender sender = this;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sender.dispatchDexDataResult(address, dexResult, dexName, dexData);
                }
            });
        }
    }

    public void onSetupStarted(String address, String message) {
        AppLog.LOG.logf("CallbacksSender.onScannerSetupStart [%s] %s \n", address, message);
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_START");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_NAME", message);
        sendIntent(intent);
    }

    /**
     * Done and no-response share one action; EXTRA_RESULT is 0 here and 1 in onSetupNoResponse,
     * and EXTRA_NAME holds the message or the error.
     */
    public void sendScannerSetupDone(String address, String message) {
        AppLog.LOG.logf("CallbacksSender.onScannerSetupDone [%s] %s \n", address, message);
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_NAME", message);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_RESULT", 0);
        sendIntent(intent);
    }

    public void onSetupNoResponse(String address, String error) {
        AppLog.LOG.logf("CallbacksSender.onScannerSetupFailed [%s] %s \n", address, error);
        Intent intent = new Intent("com.garrobex.serialdevicemanager.MESSAGE_SCANNER_SETUP_DONE");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_ADDRESS", address);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_NAME", error);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_RESULT", 1);
        sendIntent(intent);
    }

    @Override
    public void onSdmUpdates(final Intent intent) {
        // Posting keeps listener calls on the main thread and in the same order as the other posts
        // from this class.
        if (callback != null) {
            final CallbacksSender sender = this;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sender.dispatchSdmUpdates(intent);
                }
            });
        }
    }

    /**
     * Unlike the private showToast, this shows nothing itself; it sends a warning intent carrying
     * the text and delay for receivers to act on.
     */
    public void showToast(String msg, int delay) {
        Intent intent = new Intent("com.garrobex.serialdevicemanager.action.MSG_SHOW_WARNING");
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_MESSAGE", msg);
        intent.putExtra("com.garrobex.serialdevicemanager.EXTRA_VALUE", delay);
        sendIntent(intent);
    }

    /**
     * Replaces any earlier listener and context; the same object is also tried as SdmListener and
     * DexDataListener.
     */
    public void init(SdmEventListener callback, Context context) {
        AppLog.LOG.log("CallbacksSender.init\n");
        this.callback = callback;
        this.context = context;
        try {
            // A failed cast throws ClassCastException, which is caught here, so the field keeps
            // its previous value (null on the first call) and init carries on.
            this.ourCallback = (SdmListener) callback;
        } catch (Exception e) {
            AppLog.LOG.log("CallbacksSender.init. iOurCallback not supported\n");
        }
        try {
            // In the same way, a listener that is not a DexDataListener leaves dexCallback as it
            // was, so Dex results are not dispatched to it.
            this.dexCallback = (DexDataListener) callback;
        } catch (Exception e)
        {
            AppLog.LOG.log("CallbacksSender.init. iSdmDexCallback not supported\n");
        }
    }
}
