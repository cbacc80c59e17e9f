package com.garrobex.serialdevicemanager.builtinreaders;

import static com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;


import com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

/** The handheld's own reader, chosen by Build.MODEL when the SDM starts. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInReadersTest {

    @Test
    public void aTc75sDataWedgeScanIsPostedAsBuiltInData() throws Exception {
        ShadowBuild.setModel("TC75");
        SdmRecorder sdm = new SdmRecorder();
        assertTrue(sdm.sdm.hasBuiltInScanner());
        assertTrue(await(() -> sdm.sdm.getBuiltInReaders() != null));
        assertEquals(1, sdm.sdm.getBuiltInReaders().countActiveReaders());
        // DataWedge, another app, sends the scan
        sdm.app.sendBroadcast(new Intent("TC75-barcode-scan").putExtra("com.symbol.datawedge.data_string", "0123456789012"));
        assertTrue(await(() -> !sdm.data.isEmpty()));
        // posted with the reader's type (TC75: 7)
        assertEquals(Arrays.asList("BuiltIn 1 7 0123456789012"), sdm.data);
    }

    @Test
    public void anUnknownModelHasNoBuiltInReader() throws Exception {
        ShadowBuild.setModel("Pixel 7");
        SdmRecorder sdm = new SdmRecorder();
        assertFalse(sdm.sdm.hasBuiltInScanner());
        SdmRecorder.idle();
        assertEquals(0, sdm.sdm.getBuiltInReaderList().size());
        // a trigger scan for the TC75's reader type finds no reader
        assertEquals(1, sdm.sdm.sendBuiltInInventoryScan(7));
    }
}
