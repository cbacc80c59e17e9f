package com.elremex.SDM;

import app.device.config.AppLog;
import app.device.config.InstanceHolder;
import logging.Logger2;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

import java.nio.charset.StandardCharsets;

/**
 * The SDM as JavaScript sees it. Each method passes on to the SDM facade and resolves its promise
 * with the SDM's result code (0 = done, 23 = not initialised). The SDM's events reach JavaScript
 * through Callbacks, which init builds.
 */
public class Module extends ReactContextBaseJavaModule {

    Callbacks callbacks;

    public Module(ReactApplicationContext context) {
        super(context);

        // Callbacks copies AppLog.LOG when it is built, and every SDM call logs, so the log must
        // exist before either.
        if (AppLog.LOG == null) {
            AppLog.LOG = new Logger2();
            AppLog.LOG.addListener(new LogcatLogger());
            AppLog.LOG.open(StoragePaths.logFile, true);
        }
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this name.
        return "SdmModule";
    }

    /**
     * Starts the SDM. It creates Handlers, so it runs on the main thread; the promise gets 0, or -1
     * when the SDM could not start.
     */
    @ReactMethod
    public void init(Promise promise) {
        UiThreadUtil.runOnUiThread(() -> {
            callbacks = new Callbacks(getReactApplicationContext());
            int res = InstanceHolder.getInstance().connect(getReactApplicationContext().getApplicationContext(),
                    callbacks, StoragePaths.appDir);
            promise.resolve(res);
        });
    }

    @ReactMethod
    public void deinit() {
        InstanceHolder.getInstance().initialize();
    }

    @ReactMethod
    public void disconnectAll() {
        InstanceHolder.getInstance().release();
    }

    /**
     * 29 when the SDM has no screens, 30 before init.
     */
    @ReactMethod
    public void showDeviceManager(Promise promise) {
        promise.resolve(InstanceHolder.getInstance().getState());
    }

    @ReactMethod
    public void sendCommand(String address, String command, Promise promise) {
        promise.resolve(InstanceHolder.getInstance().sendData(address, command.getBytes(StandardCharsets.UTF_8)));
    }

    @ReactMethod
    public void dexDownload(String address, Promise promise) {
        promise.resolve(InstanceHolder.getInstance().queryStatus(address));
    }

    @ReactMethod
    public void cancelDexDownload(String address, Promise promise) {
        promise.resolve(InstanceHolder.getInstance().getValue(address));
    }

    /**
     * Resolves with the licence level the key gives, 0 when it gives none.
     */
    @ReactMethod
    public void checkRegistrationCode(String key, Promise promise) {
        promise.resolve(InstanceHolder.getInstance().checkRegistrationCode(key));
    }

    @ReactMethod
    public void getRegistrationId(Promise promise) {
        promise.resolve(InstanceHolder.getInstance().getRegistrationId());
    }

    // NativeEventEmitter calls these when JavaScript subscribes to and unsubscribes from the
    // events; Callbacks emits them whether anyone listens or not.
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }
}
