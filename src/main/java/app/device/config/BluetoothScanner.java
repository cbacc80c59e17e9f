/*
 * Runs Bluetooth discovery for classic and BLE devices and relays the results to one listener on
 * the main thread. init must come first: it registers a broadcast receiver for found,
 * discovery-finished and adapter-state events, sets itself as the manager's discover callback, and
 * obtains the adapter. setCallback stores the listener and the context used for state checks.
 * startDiscovering and stopDiscovering both go through doDiscovery, which switches iDiscoveryState
 * between 0 and 1. Found devices from the receiver or the manager callback reach
 * handleFoundDevice, which filters by type, records new addresses and suppresses quick repeats
 * before posting to the listener.
 */
package app.device.config;

import app.bluetooth.BluetoothUtils;
import app.bluetooth.DeviceList;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Scanner de dispositivos Bluetooth Clássico (SPP) e BLE.
 *
 */
public class BluetoothScanner implements BluetoothScanCallback {
    /**
     * Context the receiver is registered on in init and unregistered from in deinit; both calls
     * must use this same context.
     */
    Context getBtDiscoverContext;
    /**
     * Set by setCallback and used only for the Bluetooth state checks in startDiscovering and
     * stopDiscovering.
     */
    Context appContext;
    /**
     * Set only after init has registered the receiver and found an adapter; deinit clears it, and
     * start and stop do nothing while it is false.
     */
    volatile boolean initialized;
    BluetoothScanListener getBtDiscoverCb;
    /**
     * Set when a device arrives without a name or address; reset each time doDiscovery begins a
     * new round from state 0.
     */
    boolean hasNamelessDevice;

    /**
     * Created in init, so handleFoundDevice and doDiscovery depend on init having run.
     */
    DeviceCollector devices;
    AppLog manager;
    private BluetoothAdapter adapter = null;

    int iDiscoveryState = 0;     //Representa estado atual do Scan (ATIVO ou NÃO) - None/0
    int discoveryCount = 0;   //Representa o número de vezes que foi iniciado um Scan
    boolean bScanBLE = true, bScanSPP = true; //Permite desabilitar do Scan o tipo de dispositivo(SPP/BLE)

    //Timestamp para controle de duplicação do evento OnFound()
    long lastFoundTime = 0;
    /**
     * Window, in milliseconds after the last forwarded event, during which an address already in
     * the list is not forwarded again.
     */
    private static final int SCAN_DUPLICATE_EVENT_TIMEOUT_MS = 500;

    /**
     * Shared instance returned by getInstance; the constructor is public, so other instances can
     * also exist.
     */
    private static BluetoothScanner instance = null;

    //-----------------------------------------------------------------------------------------
    /**
     * Construtor do BluetoothScanner.
     */
    public BluetoothScanner()
    {
        AppLog.LOG.log("BluetoothDeviceScannerSingleton - constructor\n");
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Processa o evento de descoberta de dispositivo encontrado.
     *
     * @param scanner scanner que trata o evento
     * @param device dispositivo descoberto
     * @param rssi força do sinal
     */
    static void dispatchFound(BluetoothScanner scanner, BluetoothDevice device, int rssi) {
        // Used by the receiver so devices found by broadcast follow the same path as those
        // reported through the callback interface.
        scanner.handleFoundDevice(device, rssi);
    }

    //-----------------------------------------------------------------------------------------
    //region ========== Métodos Event Handler ==========
    static void dispatchFinished(BluetoothScanner scanner) {
        scanner.notifyScanFinished();
    }

    //-----------------------------------------------------------------------------------------
    private void handleFoundDevice(BluetoothDevice device, int rssi)
    {
        if(device != null){
            String strName = device.getName();
            String strAddress = device.getAddress();
            BluetoothClass bClass = device.getBluetoothClass();
            // -1 stands for a device with no Bluetooth class and is used only in the log line.
            int iDevClass = (bClass != null) ? bClass.getDeviceClass() : -1;
            int iDevType = device.getType();

            String strLogName = strName;
            String strLogAddress = strAddress;
            // Only the log copies get "null" in place of missing values; the real name and address
            // stay unchanged for the checks below.
            if(strLogName == null || strLogName.length() <= 0) strLogName = "null";
            if(strLogAddress == null || strLogAddress.length() <= 0) strLogAddress = "null";

            AppLog.LOG.logf("BtSDMScanner.FoundBluetoothDevice: addr:%s rssi:%d type:%d class:%d  Name:%s\n", strLogAddress, rssi, iDevType, iDevClass, strLogName);

            // Dual-mode devices are dropped by the BLE filter, so a scan with bScanBLE false keeps
            // only classic devices; the SPP filter below drops classic devices only.
            if(!bScanBLE && (iDevType == BluetoothDevice.DEVICE_TYPE_LE || iDevType == BluetoothDevice.DEVICE_TYPE_DUAL) ) {
                AppLog.LOG.logf("BtSDMScanner.FoundBluetoothDevice. Filtered BLE device.[ bScanSPP=%B  bScanBLE=%B]\n", bScanSPP, bScanBLE);
                return;
            }
            if(!bScanSPP && iDevType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                AppLog.LOG.logf("BtSDMScanner.FoundBluetoothDevice. Filtered SPP device.[ bScanSPP=%B  bScanBLE=%B]\n", bScanSPP, bScanBLE);
                return;
            }

            // Comparing the size before and after addIfNew shows whether the address was new,
            // since addIfNew's result is not used.
            int beforeSize = devices.size();

            // Only devices with both a non-empty name and a non-empty address are recorded and
            // forwarded; the others just set hasNamelessDevice.
            if (strAddress != null && strAddress.length() > 0 && strName != null && strName.length() > 0) {
                devices.addIfNew(device);
                int afterSize = devices.size();

                //Detecta duplicidade de notificações de novo dispositivo e suprime
                if (afterSize == beforeSize && System.currentTimeMillis() < lastFoundTime + SCAN_DUPLICATE_EVENT_TIMEOUT_MS) {
                    // Example: a device added at 1000 ms sets lastFoundTime to 1000; the same
                    // address at 1300 ms leaves the size unchanged and 1300 < 1500, so it stops
                    // here; at 1600 ms it is forwarded again. A new address is always forwarded.
                    return;
                }
                // The timestamp moves with every forwarded event, including repeats forwarded
                // after the window, so the window restarts from each of them.
                lastFoundTime = System.currentTimeMillis();

                AppLog.LOG.logf("BtSDMScanner(onFoundBluetoothDevice):Added in scanList[%d->%d]: %s [%s] rssi=%d\n", beforeSize, afterSize, strName, strAddress, rssi);
                if (getBtDiscoverCb != null) {
                    // Posting to the main looper makes the listener run on the main thread,
                    // whatever thread delivered the event.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run()
                        {
                            getBtDiscoverCb.onFoundBluetoothDevice(device, rssi);
                        }
                    });
                }
            } else {
                hasNamelessDevice = true;
                AppLog.LOG.logf("***** BtSDMScanner:found device without Name or Address: Addr:%s  Name:%s  *****\n", strLogAddress, strLogName);
            }
        }else {
            AppLog.LOG.log("***** BtSDMScanner:FoundBluetoothDevice: NULL device\n");
        }
    }

    //-----------------------------------------------------------------------------------------
    private void notifyScanFinished()
    {
        AppLog.LOG.log("BtSDMScanner(onScanBluetoothFinished).discovery_finished\n");
        if (getBtDiscoverCb != null) {
            // Posted to the main thread like found devices; nothing is sent when no listener is
            // set.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    getBtDiscoverCb.onScanBluetoothFinished();
                }
            });
        }
    }
    //endregion

    //-----------------------------------------------------------------------------------------
    //region BroadcastReceiver mBTReceiver
    /**
     * The BroadcastReceiver that listens for discovered devices, discovery finish and
     * Bluetooth adapter state changes.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        // Registered in init for ACTION_FOUND, ACTION_DISCOVERY_FINISHED and ACTION_STATE_CHANGED.
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device;
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) { // When discovery finds a device
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Short.MIN_VALUE is used when the intent carries no RSSI, and it is passed on
                // unchanged.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                AppLog.LOG.log("BtSDMScanner.BT ACTION_FOUND\n");
                if (device != null) {
                    BluetoothScanner.dispatchFound(BluetoothScanner.this, device, rssi);
                }else{
                    AppLog.LOG.log("***** BtSDMScanner:mBTReceiver.onReceive.ACTION_FOUND: NULL device\n");
                }
            }
            // When discovery starts
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                AppLog.LOG.log("BtSDMScanner.BT ACTION_DISCOVERY_STARTED\n");
            }
            // When discovery is finished
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                AppLog.LOG.log("BtSDMScanner.BT ACTION_DISCOVERY_FINISHED\n");
                // Resetting the state lets the next startDiscovering begin a new round instead of
                // returning 10.
                iDiscoveryState = 0;
                AppLog.LOG.log("BtSDMScanner.SPP discovery_finished\n");
                BluetoothScanner.dispatchFinished(BluetoothScanner.this);
            }
            else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int iBTState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                switch (iBTState)
                {
                    case BluetoothAdapter.STATE_ON:
                        AppLog.LOG.log("BtSDMScanner.BT STATE_ON\n");
                        iDiscoveryState = 0;
                        break;

                    // Turning the adapter off also ends the scan, so the listener gets a finished
                    // event here; STATE_ON only resets the state.
                    case BluetoothAdapter.STATE_OFF:
                        AppLog.LOG.log("BtSDMScanner.BT STATE_OFF\n");
                        iDiscoveryState = 0;
                        BluetoothScanner.dispatchFinished(BluetoothScanner.this);
                        break;
                }
            }
        }
    };
    //endregion

    /**
     * Obtém a instância única do BluetoothScanner.
     *
     * @param newInstance se deve criar nova instância
     * @return instância do scanner
     */
    public static BluetoothScanner getInstance(boolean newInstance)
    {
        // Passing true replaces the current instance with a new one, which needs init again.
        if(instance == null || newInstance) {
            instance = new BluetoothScanner();
        }
        return instance;
    }

    //region ========== interface: BluetoothScanCallback ==========
    /**
     * Chamado quando o scan finaliza.
     */
    @Override
    public void onScanBluetoothFinished()
    {
        // A finished report from the manager is passed on only when classic discovery is not also
        // running, so the listener is not told the scan ended while the adapter is still
        // discovering.
        if(adapter != null) {
            if (!adapter.isDiscovering()) {
                iDiscoveryState = 0;
                notifyScanFinished();
            }
        }
    }

    /**
     * Processa erro de descoberta.
     *
     * @param sError mensagem de erro
     */
    @Override
    public void onErrorBluetoothDiscover(String sError)
    {
        AppLog.LOG.logf("BtSDMScanner(onErrorBluetoothDiscover).onErrorDiscover: %s\n", sError);
        if (getBtDiscoverCb != null) {
            // Errors are forwarded directly on the calling thread, unlike found and finished
            // events.
            getBtDiscoverCb.onErrorBluetoothDiscover(sError);
        }
    }

    /**
     * Processa descoberta de dispositivo Bluetooth.
     *
     * @param device dispositivo
     * @param rssi força do sinal
     */
    @Override
    public void onFoundBluetoothDevice(BluetoothDevice device, int rssi) {
        handleFoundDevice(device, rssi);
    }
    //endregion

    //-----------------------------------------------------------------------------------------
    /**
     * Finaliza e libera recursos do scanner.
     */
    public void deinit()
    {
        if(initialized)
        {
            AppLog.LOG.log("BtSDMScanner.deinit\n");
            if (manager != null)
                manager.stopBleDiscovery();

            AppLog.LOG.logf("Try to unregister BC receiver %s on context: %s\n", receiver.toString(), getBtDiscoverContext.toString());
            Log.d("SerialDeviceManager", "BtSDMScanner.deinit1");

            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered on that context; the exception is caught and logged so deinit still
            // completes.
            try {
                getBtDiscoverContext.unregisterReceiver(receiver);
            }
            catch (IllegalArgumentException ex) {
                AppLog.LOG.logf("BtSDMScanner.unregisterReceiver.IllegalArgumentException: %s\n", ex.toString());
            }

            Log.d("SerialDeviceManager", "BtSDMScanner.deinit2");
        }
        // Cleared even when deinit had nothing to undo.
        initialized = false;
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Executa a descoberta de dispositivos Bluetooth, ou interrompe a que estiver em curso.
     *
     * @param bleDiscovery busca local (apenas registrada no log)
     * @param forceRestart se limpa a lista de dispositivos encontrados
     * @param deviceType tipo de dispositivo
     * @return sempre 0
     */
    public int doDiscovery(boolean bleDiscovery, boolean forceRestart, int deviceType)
    {
        // Both filters are enabled again on each call: type 1 turns off BLE, types 2 and 3 turn
        // off SPP, and any other type keeps both.
        bScanBLE = bScanSPP = true;
        if(deviceType == 1) bScanBLE = false;
        else if(deviceType == 2 || deviceType == 3) bScanSPP = false;

        AppLog.LOG.logf("BtSDMScanner.doDiscovery. state:%d  m_iDiscoveryNum=%d Local=%B, ClearList=%B device_type=%d  bScanSPP=%B  bScanBLE=%B\n", iDiscoveryState, discoveryCount, bleDiscovery, forceRestart,
            deviceType, bScanSPP, bScanBLE);
        // Counts every call, stop calls included, and is only logged.
        ++discoveryCount;
        int iResult = 0;

        if (adapter != null) {
            switch (iDiscoveryState)
            {
                // State 0 starts a round and state 1 stops it, so calling doDiscovery again while
                // scanning acts as a stop.
                case 0:
                    hasNamelessDevice = false;
                    if(forceRestart) {
                        devices.clear();
                    }
                    // Classic discovery is used whenever SPP is enabled; the BLE-only branch runs
                    // only for types 2 and 3.
                    if(bScanSPP) {
                        // If the adapter is already discovering, nothing starts, iResult stays 0,
                        // and the state remains 0.
                        if (!adapter.isDiscovering()) {
                            AppLog.LOG.log("BtSDMScanner.started SPP & BLE discovering\n");
                            adapter.startDiscovery();
                            iResult = 1;
                        }
                    }else if(bScanBLE) {
                        AppLog.LOG.log("BtSDMScanner.started BLE discovering\n");
                        // Type 3 uses the manager's filtered BLE scan with the arguments true and
                        // 7000L; type 2 uses the plain BLE scan.
                        if(deviceType == 3) {
                            if (manager.startBleDiscoveryWithFilter(true, 7000L))
                                iResult = 1;
                        }
                        else {
                            if (manager.startBleDiscovery())
                                iResult = 1;
                        }
                    }
                    // The state becomes 1 only when a scan actually started.
                    if(iResult > 0) {
                        iDiscoveryState = 1;
                    }
                    break;

                case 1:
                    iDiscoveryState = 0;
                    AppLog.LOG.log("BtSDMScanner.stopped BLE discovering\n");
                    // Both the BLE scan and classic discovery are stopped, whichever of them was
                    // started.
                    manager.stopBleDiscovery();

                    if(adapter.isDiscovering()) {
                        AppLog.LOG.log("BtSDMScanner.stopped SPP discovering\n");
                        adapter.cancelDiscovery();
                    }

                    break;
            }
        }
        // The result is always 0, so callers cannot tell from it whether a scan started;
        // isScanning shows that instead.
        return 0;
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Inicializa o scanner de dispositivos Bluetooth.
     *
     * @param context contexto
     * @return resultado da inicialização
     */
    public int init(Context context) {
        // Must run before any discovery call, since it creates the device list and registers the
        // receiver.
        getBtDiscoverContext = context;
        devices = new DeviceCollector( new DeviceList());
        manager = InstanceHolder.getInstance();
        manager.setDiscoverCallbacks(this);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // From Android 13 the receiver is registered as not exported, so it gets broadcasts from
        // the system and this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getBtDiscoverContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getBtDiscoverContext.registerReceiver(receiver, filter);

        AppLog.LOG.logf("Registered BC receiver %s on context: %s\n", receiver.toString(), getBtDiscoverContext.toString());

        PackageManager pm = getBtDiscoverContext.getPackageManager();
        if(!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AppLog.LOG.log("BtSDMScanner.No BLE\n");
        }

        // The adapter is fetched only when none is held and BluetoothUtils.isModelAllowed returns
        // true; a later init keeps the existing adapter.
        if(adapter == null && BluetoothUtils.isModelAllowed())
            adapter = BluetoothUtils.getBluetoothAdapter(getBtDiscoverContext);

        if(adapter == null) {
            AppLog.LOG.log("BtSDMScanner.No Bluetooth adapter\n");
            // Without an adapter the receiver is unregistered again and 3 is returned, which
            // leaves initialized false.
            getBtDiscoverContext.unregisterReceiver(receiver);
            return 3;
        }
        initialized = true;

        return 0;
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Verifica se o scanner está em execução.
     *
     * @return true se está escaneando
     */
    public boolean isScanning()
    {
        AppLog.LOG.logf("BtSDMScanner.isScanning [%d]\n", iDiscoveryState);
        return iDiscoveryState != 0;
    }

    public int setCallback(Context appContext, BluetoothScanListener Callback)
    {
        AppLog.LOG.log("BtSDMScanner.setCallback\n");
        Log.d("BtDeviceScanner", "BtSDMScanner.setCallback");
        this.appContext = appContext;
        if (this.getBtDiscoverCb != null) {
            this.getBtDiscoverCb = null;
        }
        // Replaces any previous listener, so only one listener receives events.
        this.getBtDiscoverCb = Callback;
        // 3 means no adapter, the same code used by init and startDiscovering.
        if(adapter == null)   return 3;
        else                return 0;
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Inicia a descoberta de dispositivos Bluetooth.
     *
     * @param deviceType tipo de dispositivo
     * @return resultado da operação
     */
    public int startDiscovering(int deviceType)
    {
        AppLog.LOG.log("BtSDMScanner.startDiscovering\n");
        int iResult = 0;

        // Result codes are checked in this order: 3 for no adapter, 22 for a Bluetooth state below
        // 1, 1 when not initialized, 10 when a round is already active, and otherwise 0.
        if (adapter == null) {
            iResult = 3;
            AppLog.LOG.log("BtSDMScanner.startDiscovering.-1\n");}
        else {
            int iBtState = BluetoothUtils.getBluetoothState(appContext);
            if(iBtState < 1){
                iResult = 22;
                AppLog.LOG.logf("BtSDMScanner.startDiscovering.%d\n", iBtState);
            }
            else {
                if (!initialized) {
                    iResult = 1;
                    AppLog.LOG.log("BtSDMScanner.startDiscovering.-2\n");
                }
                else {
                    // Starting clears the found-device list because forceRestart is true; the 0
                    // returned does not tell whether a scan began.
                    if (iDiscoveryState == 0)
                        doDiscovery(false, true, deviceType);
                    else {
                        iResult = 10;
                    }
                }
            }
        }
        return iResult;
    }

    //-----------------------------------------------------------------------------------------
    /**
     * Para a descoberta de dispositivos Bluetooth.
     */
    public void stopDiscovering()
    {
        AppLog.LOG.log("BtSDMScanner.stopDiscovering\n");

        if (adapter == null) {
            AppLog.LOG.log("BtSDMScanner.stopDiscovering.-1\n");
        }
        else {
            int iBtState = BluetoothUtils.getBluetoothState(appContext);
            if(iBtState < 1){
                AppLog.LOG.logf("BtSDMScanner.stopDiscovering.%d\n", iBtState);
            }
            else {
                if (!initialized) {
                    AppLog.LOG.log("BtSDMScanner.stopDiscovering.-2\n");
                }
                else {
                    // Only an active round is stopped; doDiscovery in state 1 ignores the type and
                    // the clear flag and cancels both scans.
                    if (iDiscoveryState > 0) {
                        this.doDiscovery(false, true, 0);
                    }
                }
            }
        }
    }
}
