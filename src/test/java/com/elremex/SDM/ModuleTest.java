package com.elremex.SDM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.device.config.CallbacksSender;
import app.device.config.DownloadState;
import app.device.config.InstanceHolder;

import com.elremex.JsBridge;
import com.elremex.MainApplication;
import com.elremex.StartTest;
import com.facebook.react.bridge.ReadableMap;
import com.garrobex.blelib.BLEService;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/** The SDM module's calls and events as JavaScript sees them, on a machine without a USB service. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    @Test
    public void callsAnswerBeforeInitAfterInitAndAfterDeinit() throws Exception {
        MainApplication app = StartTest.freshProcess();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.USB_SERVICE);
        JsBridge js = new JsBridge(app);
        Module sdm = new Module(js);
        StartTest.serve(app, BluetoothService.class);
        StartTest.serve(app, BLEService.class);

        // before init every call answers "not initialised"
        assertEquals(23, StartTest.call(sdm, "sendCommand", StartTest.READER, "T"));
        assertEquals(23, StartTest.call(sdm, "dexDownload", StartTest.READER));
        assertEquals(23, StartTest.call(sdm, "checkRegistrationCode", "ABCD-1234"));

        assertEquals(0, StartTest.call(sdm, "init"));
        // a device the SDM does not know
        assertEquals(4, StartTest.call(sdm, "sendCommand", "00:AA:BB:CC:DD:EE", "T"));
        assertEquals(4, StartTest.call(sdm, "dexDownload", "00:AA:BB:CC:DD:EE"));
        assertEquals(4, StartTest.call(sdm, "cancelDexDownload", "00:AA:BB:CC:DD:EE"));
        // an empty address is refused like a switched-off adapter
        assertEquals(22, StartTest.call(sdm, "sendCommand", "", "T"));
        // a registration key that does not fit this device's id gives no licence
        String id = (String) StartTest.call(sdm, "getRegistrationId");
        assertNotNull(id);
        assertEquals(0, StartTest.call(sdm, "checkRegistrationCode", "ABCD-1234"));
        // nor does a code that is not all hex digits, and a reader that needs a licence is still not genuine
        for (String code : new String[] {"ZZZZ-ZZZZ-ZZZZ-ZZZZ", "GGGGGGGGGGGGGGGG", "12ZZ-ZZZZ-ZZZZ-ZZZZ"}) {
            assertEquals(0, StartTest.call(sdm, "checkRegistrationCode", code));
        }
        assertFalse(InstanceHolder.getInstance().checkGenuine(StartTest.READER, "Scanfob-2006", 1, false));

        // a DEX result reaches JavaScript with its state
        CallbacksSender.getInstance().onDexDataResult(StartTest.READER, DownloadState.DOWNLOAD_STARTED, "Download started", null);
        shadowOf(Looper.getMainLooper()).idle();
        ReadableMap dex = js.events("sdmEventNewDexData").get(0);
        assertEquals(StartTest.READER, dex.getString("address"));
        assertEquals(DownloadState.DOWNLOAD_STARTED.ordinal(), dex.getInt("DexStatus"));

        // deinit tears the SDM down although no USB handler was made; calls are refused again
        sdm.deinit();
        assertEquals(23, StartTest.call(sdm, "sendCommand", StartTest.READER, "T"));
        assertTrue(js.events("sdmEventNewData").isEmpty());
    }
}
