/*
 * Reader for C5100 models that reuses Lfr1102PistolReader unchanged apart from its type number.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import app.device.config.AppLog;

import android.content.Context;

public class C5100Reader extends Lfr1102PistolReader
{
    C5100Reader(Context context) {
        super(context);

        // Set after super(context), so it replaces any parent value; 14 is the value
        // getReaderLabel maps to the C5100 label.
        type = 14;
        AppLog.LOG.printf("C5100Reader.TYPE: %s\n",type);
    }
}
