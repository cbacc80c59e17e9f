package scanner;

import android.os.Handler;

/**
 * Stand-in for the barcode scan engine SDK of the LFR1102 and C5100 handhelds (scanner.ScanThread),
 * which no registry serves: the thread that runs the scan engine and hands each decode to the
 * caller's Handler, with only the members builtinreaders.Lfr1102BarcodeReader calls. There is no
 * scan engine here: the constructor reports that none was found, so the barcode reader never
 * comes up.
 */
public class ScanThread extends Thread {

    public ScanThread(Handler handler) {
        throw new IllegalStateException("No barcode scan engine found");
    }

    public void scan() {
    }

    public void stopScan() {
    }
}
