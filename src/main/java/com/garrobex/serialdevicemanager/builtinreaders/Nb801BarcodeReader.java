package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import android.content.Context;

/**
 * Интегрированный сканер штрих-кода NB801. Наследуется от сканера штрих-кода LFR1115
 */
public class Nb801BarcodeReader extends Lfr1115BarcodeReader {

    /**
     * Keeps all LFR1115 barcode reader behaviour and only changes the type code to 17.
     */
    Nb801BarcodeReader(Context ctx) {
        super(ctx);
        type = 17;
        AppLog.LOG.printf("NB801BarcodeReader.TYPE: %s\n", type);
    }
}
