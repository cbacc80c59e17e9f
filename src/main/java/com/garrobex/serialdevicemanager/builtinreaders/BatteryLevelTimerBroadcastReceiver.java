/*
 * When its broadcast arrives, asks the built-in reader manager from InstanceHolder to check the
 * battery level. It does nothing when either the holder instance or the manager is null.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.InstanceHolder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BatteryLevelTimerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SDM", "BatteryLevelTimerBroadcastReceiver");
        if(InstanceHolder.getInstance()!=null){
            Log.d("SDM", "BatteryLevelTimerBroadcastReceiver sdm not null");
            BuiltInReaderManager builtinManager = InstanceHolder.getInstance().getBuiltInReaders();
            if(builtinManager!=null){
                Log.d("SDM", "BatteryLevelTimerBroadcastReceiver builtinManager not null");
                builtinManager.checkBatteryLevel();
            }
        }
    }
}
