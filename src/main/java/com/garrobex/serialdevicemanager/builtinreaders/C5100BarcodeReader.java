/*
 * Barcode reader for C5100 models that reuses Lfr1102BarcodeReader unchanged apart from its type
 * number.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import android.content.Context;

public class C5100BarcodeReader extends Lfr1102BarcodeReader
{
    C5100BarcodeReader(Context context) {
        super(context);
        // Set after super(context), so it replaces any type the parent constructor set; 15 is the
        // value getReaderLabel maps to the C5100 barcode label.
        type = 15;
        AppLog.LOG.printf("C5100BarcodeReader.TYPE: %s\n",type);
    }
}
