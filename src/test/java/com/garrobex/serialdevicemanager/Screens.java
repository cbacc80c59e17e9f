package com.garrobex.serialdevicemanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elremex.JsBridge;
import com.elremex.MainApplication;
import com.elremex.StartTest;
import com.facebook.react.bridge.NativeModule;
import com.garrobex.blelib.BLEService;
import com.garrobex.serialdevicemanager.bluetoothspp.BluetoothService;


import java.io.File;
import java.io.FileOutputStream;

/** The SDM started as StartTest starts it, for the screens' tests; and a screen drawn to /tmp/screens. */
public final class Screens {

    static JsBridge js;

    public static NativeModule start() throws Exception {
        // a spinner tells its listener of a selection as Android does (Robolectric's own shortcut calls it at once,
        // even with position -1 for an empty list)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        MainApplication app = StartTest.freshProcess();
        js = new JsBridge(app);
        NativeModule sdm = StartTest.sdmModule(app, js);
        StartTest.serve(app, BluetoothService.class);
        StartTest.serve(app, BLEService.class);
        StartTest.call(sdm, "init");
        return sdm;
    }

    /** Draws the activity's window to /tmp/screens/NAME.png (outside the repository) to look at. */
    public static void draw(Activity a, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        // tall enough that every row of a list or preference screen is bound
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = 8000;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("/tmp/screens");
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // only for looking at; a test never rests on it
        }
    }
}
