/*
 * Keeps retrying Bluetooth discovery until every device in the manager's reconnect list is counted
 * in state 3, and asks the manager to connect listed devices that discovery reports.
 * startSearching arms the loop and posts the first scan. Each finished scan posts a restart after
 * 2 seconds, and the scan type toggles between 2 and 0 when the manager returns 0.
 * updateDeviceList is meant to run when device states change: it stops the local phase once all
 * devices are counted and rearms it otherwise, using the scanning and localScanning flags shared
 * by all these paths.
 */
package app.device.config;

import app.bluetooth.DeviceList;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Reconecta automaticamente os últimos dispositivos.
 *
 */
public class AutoReconnectLastDevices implements BluetoothScanListener
{
    /**
     * Bound to the main looper, so every delayed scan and restart posted here runs on the main
     * thread.
     */
    Handler handler;
    /**
     * Holds the pending local-scan runnable; startLocalSearch removes it before posting a new one,
     * and stopLocalSearch cancels it.
     */
    Runnable scanRunnable;
    Context context;
    DeviceList reconnectList = new DeviceList();
    boolean scanning = false;           //Houve pedido para iniciar a varredura
    boolean localScanning = false;      //Fase LOCAL varredura em curso
    /**
     * Scan type passed to the manager; it alternates between 2 and 0 through toggleTypeScan and is
     * reset to 2 whenever updateDeviceList rearms the local phase.
     */
    int typeScan = 2;
    AppLog manager;

    //-----------------------------------------------------------------------------------------
    public AutoReconnectLastDevices(Context context)
    {
        AppLog.LOG.log("AutoReconnectLastDevices.create\n");

        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        // Fetched once here and then used for every discovery call, reconnect-list read and
        // connect request.
        manager = InstanceHolder.getInstance();
    }

    //-----------------------------------------------------------------------------------------
    //region ========== Runnables Discovery ==========
    //-----------------------------------------------------------------------------------------
    //Run the Local search.
    private void runLocalSearch()
    {
        AppLog.LOG.log("AutoReconnectLastDevices.re-startSearchingLastDevicesLocal.run()\n");
        // The return value is ignored here, so the first scan of a round never toggles typeScan;
        // only restartDiscovery does.
        manager.startDiscoverBluetooth(context, typeScan, this);
    }

    //-----------------------------------------------------------------------------------------
    //Create the Local scan runnable.
    private void startLocalSearch(int msec)
    {
        AppLog.LOG.logf("AutoReconnectLastDevices.startSearchingLastDevicesLocal. [TypeScan: %d]\n", typeScan);
        // Cancelling the previous runnable keeps at most one local scan pending, so repeated calls
        // within the delay only move the start time.
        if (scanRunnable != null) handler.removeCallbacks(scanRunnable);
        scanRunnable = () -> runLocalSearch();
        handler.postDelayed(scanRunnable, msec);
    }

    //-----------------------------------------------------------------------------------------
    //Cancel the Local scan runnable.
    private void stopLocalSearch()
    {
        AppLog.LOG.log("AutoReconnectLastDevices.stopSearchingLastDevicesLocal\n");
        // The pending runnable is removed before discovery is stopped, so a scan that is queued
        // but has not run cannot start after the stop.
        handler.removeCallbacks(scanRunnable);
        manager.stopDiscoverBluetooth();
    }

    //-----------------------------------------------------------------------------------------
    //Restart the Local scan.
    private void restartDiscovery()
    {
        AppLog.LOG.logf("AutoReconnectLastDevices.re-startDiscoverBluetooth. [TypeScan: %d]\n", typeScan);
        // Example: with typeScan 2, a return of 0 switches it to 0, so the retry two seconds later
        // asks for type 0; another 0 switches it back to 2. Any other return keeps the type.
        int res = manager.startDiscoverBluetooth(context, typeScan, this);

        //Alterna o tipo de scan quando o retorno é 0.
        if(res == 0) {
            toggleTypeScan();
        }
    }
    //endregion

    //-----------------------------------------------------------------------------------------
    //region ========== Atualização da lista de dispositivos ==========
    //Se nem todos os dispositivos estão conectados, lança novo Scan; caso contrário, para o Scan local.
    public void updateDeviceList()
    {
        int newConnCount = 0;
        // Read fresh from the manager on each call, so the count reflects current states rather
        // than the copy held in reconnectList.
        DeviceList allDev = manager.getReconnectList();
        boolean allConnected = false;
        int sizeList = allDev.size();

        for (int k = 0; k < allDev.size(); k++)
        {
            SioDevice dev = (SioDevice) allDev.get(k);
            if(dev.getState() == 3) newConnCount++;
        }

        // An empty list gives 0 == 0, so it counts as all connected and can stop the local phase.
        if(sizeList == newConnCount) allConnected = true;

        // start is true while the manager reports discovery running; it lets the local phase be
        // rearmed when discovery has stopped even though localScanning is still set.
        boolean start = manager.isDiscovering();

        AppLog.LOG.logf("AutoReconnectLastDevices.onDeviceListUpdated[LastConnectedList list: %d - %d] bScanningBT=%B [AllConnected=%B  Start=%B  LocalStart=%B]\n", sizeList, newConnCount, start, allConnected, scanning, localScanning);

        // The stop acts only while searching is requested and the local phase is active; clearing
        // localScanning keeps later updates from repeating it.
        if(allConnected && scanning && localScanning ) {
            AppLog.LOG.log("AutoReconnectLastDevices.LocalStop\n");
            localScanning = false;
            stopLocalSearch();
        }
        else if(!allConnected && scanning) {
            // Rearms when the local phase was off or the manager is no longer discovering;
            // typeScan goes back to 2 so each new round starts with the same type, 100 ms later.
            if(!localScanning || !start) {
                AppLog.LOG.log("AutoReconnectLastDevices.LocalStart\n");
                localScanning = true;
                typeScan = 2;
                startLocalSearch(100);
            }
        }
    }
    //endregion

    //-----------------------------------------------------------------------------------------
    //region ========== Start / Stop ==========
    public void startSearching(int delayRetry)
    {
        AppLog.LOG.log("AutoReconnectLastDevices.startSearchingLastDevices\n");
        // scanning must be true before the found and finished callbacks or updateDeviceList act on
        // anything; the first scan waits delayRetry milliseconds.
        scanning = true;
        localScanning = true;
        startLocalSearch(delayRetry);
    }

    //-----------------------------------------------------------------------------------------
    public void stopSearching() {
        AppLog.LOG.log("AutoReconnectLastDevices.stopSearchingLastDevices\n");
        // Clearing scanning makes any restart already posted by onScanBluetoothFinished do nothing
        // when it runs, since that runnable is not removed here.
        scanning = false;
        localScanning = false;
        stopLocalSearch();
    }
    //endregion

    //-----------------------------------------------------------------------------------------
    //region ========== Scan ==========
    void toggleTypeScan(){
        // 0 becomes 2, and any other value, including 2, becomes 0.
        if(typeScan == 0){
            typeScan = 2;
        }else{
            typeScan = 0;
        }
        AppLog.LOG.logf("AutoReconnectLastDevices.typeScanTrigger: %d\n", typeScan);
    }

    //-----------------------------------------------------------------------------------------
    //Resultado do Scan finalizado; reinicia a busca após 2 segundos.
    @Override
    public void onScanBluetoothFinished() {
        AppLog.LOG.logf("AutoReconnectLastDevices.onScanBluetoothFinished. [TypeScan: %d]\n", typeScan);
        if(scanning){
            // scanning is checked again inside the runnable because stopSearching may run during
            // the 2-second wait.
            handler.postDelayed(() -> { if (scanning) restartDiscovery(); }, 2000);
        }
    }

    //-----------------------------------------------------------------------------------------
    @Override
    public void onErrorBluetoothDiscover(String error) {
        // Errors are only logged; flags and pending runnables are left as they are.
        AppLog.LOG.log("AutoReconnectLastDevices.onErrorBluetoothDiscover\n");
    }
    //endregion

    //-----------------------------------------------------------------------------------------
    //region ========== Localiza novo dispositivo ==========
    @Override
    public void onFoundBluetoothDevice(BluetoothDevice bluetoothDevice, int rssi) {
        if(scanning) {
            if (bluetoothDevice != null) {
                // Replaces the field with the manager's current list on each found device, then
                // looks the device up by its address; devices not in the list are ignored.
                reconnectList = manager.getReconnectList();
                SioDevice dev = (SioDevice) reconnectList.get(bluetoothDevice.getAddress());
                AppLog.LOG.logf("AutoReconnectLastDevices.onFoundBluetoothDevice [%s] reconnectList=%d\n", bluetoothDevice.getAddress(), reconnectList.size());
                if (dev != null) {
                    int conState = dev.getState();
                    int intState = dev.getUserIntentState();
                    // A connect is requested only when the connection state is neither 2 nor 3 and
                    // the user intent state is not 0.
                    if ((conState != 2) &&
                            (conState != 3) &&
                            (intState != 0)) {
                        manager.connect(dev.getAddress(), dev.getName());
                    }
                }
            }
        }
    }
    //endregion
}
