/*
 * A bound Android service that returns itself to clients through SeuicKeyBinder. On creation it
 * runs three setup steps, each in its own try block, so a failure in one is logged and the next
 * still runs. Logging goes through a replaceable Logger2, and every log call checks for null
 * because setLogger accepts null.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import logging.Logger2;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class SeuicKeyService extends Service {

    SeuicKeyBinder binder = new SeuicKeyBinder();
    Logger2 logger = new Logger2();
    /**
     * Null until the second setup step in onCreate assigns it.
     */
    a8.a_2 keyEventCallback = null;

    public SeuicKeyService() {
    }

    // No scanner is ever attached, so a scan command always ends in the "Scanner is NULL" report
    void startScan(){
        if (logger != null) {
            logger.log("SeuicKeyService.SendCommandScan\n");
        }
        if (logger != null) {
            logger.log("SeuicKeyService.SendCommandScan. Scanner is NULL\n");
        }
    }

    public class SeuicKeyBinder extends Binder {
        /**
         * Returns the enclosing instance, so bound clients in the same process call its methods
         * directly.
         */
        SeuicKeyService getService() {
            if (logger != null) {
                logger.log("SeuicKeyService.SeuicKeyBinder.getService\n");
            }
            return SeuicKeyService.this;
        }
    }

    /**
     * Null is accepted, and every log site checks for it.
     */
    public void setLogger(Logger2 value) {
        this.logger = value;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (logger != null) {
            logger.log("SeuicKeyService.onBind\n");
        }
        return binder;
    }


    private b8.a_2 keyListener = new b8.a_2() {
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (logger != null) {
            logger.log("SeuicKeyService.onCreate\n");
        }

        // An exception here is logged and does not stop the later steps.
        try {
            a8.b_2.a();
        } catch (Exception e) {
            if (logger != null) {
                logger.logFormat("SeuicKeyService.onCreate.ScanKeyService.getInstance.Exception: %s\n", e.getMessage());
            }

        }

        try {

            keyEventCallback = new a8.a_2() {
            };
        } catch (Exception e) {
            if (logger != null) {
                logger.logFormat("SeuicKeyService.onCreate.IKeyEventCallback.Exception: %s\n", e.getMessage());
            }

        }

        // Runs last, and its catch also covers the NullPointerException thrown after the call, so
        // onCreate returns normally.
        try {
            b8.c_2.a(this);
            // the scanner instance is never kept, so registering the callback fails here
            throw new NullPointerException();
        }  catch (Exception e)
        {
            if (logger != null) {
                logger.logFormat("SeuicKeyService.onCreate.Exception: %s\n",e.getMessage());
            }
        }

    }

    @Override
    public void onDestroy() {
        // Only calls super; nothing set up in onCreate is released here.
        super.onDestroy();
    }
}
