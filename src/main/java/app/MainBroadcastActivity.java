/*
 * Lets subclasses close on an in-process signal. onCreate registers an InitDeinitReceiver with
 * LocalBroadcastManager, and onDestroy removes it, so only local broadcasts sent in this process
 * reach it. onCreate also creates a logger if none exists, because the receiver writes through
 * AppLog.LOG.
 */
package app;

import app.device.config.AppLog;

import logging.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base activity that finishes itself when a local "com.garrobex.init_deinit" broadcast arrives with
 * action 0 or 1. Other values, including the missing-extra default -1, are ignored.
 */
public abstract class MainBroadcastActivity extends AppCompatActivity {

    /**
     * An inner class, not a static one, so that it can finish the enclosing activity.
     */
    class InitDeinitReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The action is checked again even though the filter registered in onCreate matches
            // only this action.
            if(intent.getAction().equals("com.garrobex.init_deinit")) {
                int action = intent.getIntExtra("action", -1);
                if(action == 0) {
                    AppLog.LOG.log("MainBroadcastActivity.BCAST_INIT_DEINIT SDM 0\n");
                    Log.d("SDM", "BCAST_INIT_DEINIT SDM 0 <-");
                    MainBroadcastActivity.this.finish();
                }
                else if(action == 1) {
                    AppLog.LOG.log("MainBroadcastActivity.BCAST_INIT_DEINIT SDM 0\n");
                    Log.d("SDM", "BCAST_INIT_DEINIT SDM 1 <-");
                    MainBroadcastActivity.this.finish();
                }

            }
        }
    }

    InitDeinitReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes sure the receiver and subclasses can log without a null check.
        if(null == AppLog.LOG) {
            AppLog.LOG = new Logger2();
            AppLog.LOG.log("MainBroadcastActivity. new Logger2()!?!??!\n");
        }
        receiver = new InitDeinitReceiver();
        IntentFilter filter = new IntentFilter("com.garrobex.init_deinit");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the field after unregistering means the receiver is never unregistered a second
        // time.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }

    }
}
