package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import android.content.Context;

/**
 * Интегрированный считыватель NB801. Наследуется от считывателя планшета LFR1115
 */
public class Nb801Reader extends Lfr1115TabletReader {

    /**
     * Same behaviour as the LFR1115 tablet reader; only the type code becomes 16.
     */
    Nb801Reader(Context ctx) {
        super(ctx);
        type = 16;
        AppLog.LOG.printf("NB801Reader.TYPE: %s\n", type);
    }
}
