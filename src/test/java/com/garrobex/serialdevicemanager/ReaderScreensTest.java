package com.garrobex.serialdevicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.ViewIds;
import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import com.garrobex.serialdevicemanager.utilssio.MessageDialogActivitySDM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The LLRP RSSI thresholds, NFC connect and the SDM's message dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderScreensTest {

    @Test
    public void rssiThresholdScreenListsTheLlrpSimulatorsTags() throws Exception {
        Screens.start();
        // the code's LLRP simulator answers for any address holding "test" (an LLRP address is an IP one)
        SioDevice reader = new SioDevice("LLRP-1", "10.0.0.test", "", 5, -1, false, -1);
        reader.getParser().address = "10.0.0.test";
        DeviceRegistry.getInstance().addDevice(reader);
        ThresholdLlrpRSSI screen = Robolectric.buildActivity(ThresholdLlrpRSSI.class,
                new Intent(RuntimeEnvironment.getApplication(), ThresholdLlrpRSSI.class)
                        .putExtra("address", "10.0.0.test")).setup().get();
        InstanceHolder.getInstance().connectDisconnect(1, reader);
        ListView tags = screen.findViewById(ViewIds.tagListView);
        // the simulator's timer ticks in real time; its configuration steps are delayed posts on the main looper
        for (int i = 0; i < 200 && tags.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        Screens.draw(screen, "ThresholdLlrpRSSI");
        assertTrue(tags.getAdapter().getCount() > 0);
    }

    @Test
    public void nfcConnectReturnsTheAddressReadFromATextRecord() throws Exception {
        Screens.start();
        ActivityController<NFCBLEConnect> nfc = Robolectric.buildActivity(NFCBLEConnect.class,
                new Intent(RuntimeEnvironment.getApplication(), NFCBLEConnect.class)).setup();
        // an empty record, or one shorter than its language code, is no address
        nfc.newIntent(textRecord());
        nfc.newIntent(textRecord((byte) 5, (byte) 'e', (byte) 'n'));
        assertNull(shadowOf(nfc.get()).getResultIntent());
        nfc.newIntent(DeviceManagerMenuTest.tag("001122334499"));
        assertTrue(nfc.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(nfc.get()).getResultCode());
        assertEquals("00:11:22:33:44:99", shadowOf(nfc.get()).getResultIntent().getStringExtra("NFC_RESULT"));
    }

    static Intent textRecord(byte... payload) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
                new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, payload))});
    }

    @Test
    public void messageDialogShowsItsTextAndClosesOnOk() throws Exception {
        Screens.start();
        MessageDialogActivitySDM screen = Robolectric.buildActivity(MessageDialogActivitySDM.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageDialogActivitySDM.class)
                        .putExtra("dialog_message", "Reader battery low")).setup().get();
        Screens.draw(screen, "MessageDialogActivitySDM");
        assertEquals("Reader battery low", ((TextView) screen.findViewById(ViewIds.dialogMessage)).getText().toString());
        screen.findViewById(ViewIds.okButton).performClick();
        assertTrue(screen.isFinishing());
    }
}
