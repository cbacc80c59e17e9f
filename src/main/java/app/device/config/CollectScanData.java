/*
 * Buffers string scans per device for a set time and then sends them as one joined string. collect
 * reloads the preferences on each call and appends the scan to the device's listeners list. On the
 * first scan of a window it posts the device's pendingTask on its handler for collectTimeSec
 * seconds. When the task runs, stopCollection reopens the window and postCollection joins the
 * buffered scans with the chosen separator. It then forwards them through CallbacksSender with the
 * last scan's values and clears the buffer.
 */
package app.device.config;

import app.LayoutIds;
import rfid.scanner.ScannerHandler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Coleta de dados de leitura.
 *
 */
class CollectScanData
{
    Context context;
    CallbacksSender postWriter;
    boolean collectEnabled;
    String collectSeparatorPref;
    int collectTimeSec;
    String separator;

    /**
     * Construtor do CollectScanData.
     *
     * @param context contexto Android
     */
    CollectScanData(Context context)
    {
        // These defaults are overwritten by loadPreferences on every collect call.
        collectEnabled = false;
        collectTimeSec = 10;
        separator = ",";
        this.context = context;
        postWriter = CallbacksSender.getInstance();
    }

    private void stopCollection(SioDevice device) {
        if(device != null){
            // Clearing notified before posting lets the next scan start a new window.
            device.notified = false;
            postCollection(device);
        }
    }

    public boolean collect(String address, int iDatatype, int iBuiltInType, int iORC_Number, int iBindState, Object data) {
        DeviceRegistry deviceRegistry = DeviceRegistry.getInstance();
        SioDevice device = deviceRegistry.getDeviceByAddress(address);
        // Reloading here makes preference changes apply to the next scan without a restart.
        loadPreferences();

        AppLog.LOG.logf("CollectScanData.CollectScans[%s]: type:%d iBuiltInType:%d antenna:%d rssi:%d\n", address, iDatatype, iBuiltInType, iORC_Number, iBindState);
        boolean res = false;
        if(device == null) AppLog.LOG.logf("CollectScanData.CollectScans[%s]:device not found +++++++++++++\n", address);

        if(collectEnabled && device != null) {
            switch (iDatatype) {
                case 1: // dado do tipo string
                    String strData = (String) data;
                    ScannerHandler.log.logf("CollectScanData.TYPE_STRING: %s\n", strData);
                    // Only non-empty strings of data type 1 are buffered; other types, empty
                    // strings and unknown devices return false.
                    if (strData.length() > 0) {
                        // The task is created once per device and reused, so the removeCallbacks
                        // call below can find the earlier post.
                        if (device.pendingTask == null) {
                            ScannerHandler.log.log("CollectScanData.create runnableCollectScan\n");
                            device.pendingTask = () -> stopCollection(device);
                        }
                        // The timer starts only on the first scan of a window; later scans join
                        // the buffer without extending it. Example: with 10 seconds, scans at 0 s
                        // and 3 s are both sent at 10 s.
                        if (!device.notified) {
                            ScannerHandler.log.logf("CollectScanData.Start Collection: %d sec\n", collectTimeSec);
                            if (device.pendingTask != null) {
                                device.handler.removeCallbacks(device.pendingTask);
                                device.handler.postDelayed(device.pendingTask, collectTimeSec * 1000);
                                device.notified = true;
                            }else{
                                ScannerHandler.log.log("CollectScanData.device.runnableCollectScan == null !!!!\n");
                            }
                        }
                        device.listeners.add(strData);
                        // Each scan overwrites these fields, so the post carries the values from
                        // the last scan in the window.
                        device.retryCount = iDatatype;
                        device.maxRetries = iBuiltInType;
                        device.bindCount = iORC_Number;
                        device.lastBindState = iBindState;
                        AppLog.LOG.logf("CollectScanData. Count=[%d] Added scan:%s\n", device.listeners.size(), strData);
                        res = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return res;
    }

    public String parseDelimiter(String sDelimiter)
    {
        ScannerHandler.log.logf("CollectScanData.setDelimiter: %s\n", sDelimiter);
        // Matching ignores case, and sDelimiter must not be null; "off" joins with nothing, and
        // any unrecognised name falls back to a comma.
        if( sDelimiter.equalsIgnoreCase("space"))        return " ";
        else if( sDelimiter.equalsIgnoreCase("comma"))   return ",";
        else if( sDelimiter.equalsIgnoreCase("dot"))     return ".";
        else if( sDelimiter.equalsIgnoreCase("off"))     return "";
        else                                            return ",";
    }

    public void loadPreferences()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        collectEnabled = preferences.getBoolean("collect_scan_data_sdm", false);
        collectTimeSec = preferences.getInt("pref_collect_time", 10);
        // When no separator is stored, entry 2 of the collectSeparators array is the name that
        // gets parsed.
        collectSeparatorPref = preferences.getString("pref_separator_collect", context.getResources().getStringArray(LayoutIds.collectSeparators)[2] );
        separator = parseDelimiter(collectSeparatorPref);
        AppLog.LOG.logf("CollectScanData.bCollectScan: %B  iCollect_time= %d  Separator: %s\n", collectEnabled, collectTimeSec, collectSeparatorPref);
    }

    void postCollection(SioDevice device)
    {
        String strData;
        if(device != null) {
            // Cancelling the pending task means a direct call to postCollection is not followed by
            // a second post later.
            if(device.handler != null && device.pendingTask != null) {
                device.handler.removeCallbacks(device.pendingTask);
            }
            if(device.listeners != null && device.listeners.size()>0) {
                // Example: buffered A, B and C with separator "," give "A,B,C"; an empty buffer
                // sends nothing.
                strData = device.listeners.get(0);
                for(int k=1; k < device.listeners.size(); k++){
                    strData = strData + separator + device.listeners.get(k);
                }

                ScannerHandler.log.logf("CollectScanData.Post Collection[%d]:\n%s\n", device.listeners.size(), strData);
                // The data type is always sent as 1, the only type collect buffers.
                postWriter.forwardReceiveData(device.getAddress(), 1, device.maxRetries,
                        device.bindCount, device.lastBindState, strData);
                device.listeners.clear();
            }
        }
    }
}
