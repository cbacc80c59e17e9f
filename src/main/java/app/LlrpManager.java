/*
 * Connects the app to LLRP readers through the client held in llrpClient. Reader callbacks arrive
 * through the LlrpListener methods and go out as local broadcasts for the UI or as CallbacksSender
 * calls. The public methods forward to the client and also update the per-device ReaderInfo kept
 * in DeviceRegistry. stateReceiver records which address has a UI tag-data listener, and
 * onTagReports uses that to route each tag. Settings live in default SharedPreferences under
 * address-prefixed keys: loadParams copies them into each ReaderInfo and saveParams writes every
 * LLRP reader back, while getInstance and release manage one shared instance.
 */
package app;

import app.bluetooth.DeviceList;

import app.device.config.AppLog;
import app.device.config.CallbacksSender;
import app.device.config.DeviceRegistry;
import app.device.config.InstanceHolder;
import app.device.config.SioDevice;

import app.weldalia.DeviceEvent;
import app.weldalia.LocationKind;
import app.weldalia.LlrpListener;
import app.weldalia.ReaderFault;
import app.weldalia.ReaderInfo;
import app.weldalia.ReaderParams;
import app.weldalia.ReaderType;
import app.weldalia.TagData;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import logging.Logger2;

import rfid.scanner.RfidScanner;
import rfid.scanner.ScannerConstants;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* Wrapper for LLRP access.
 * This is the main interface to connecting to a LLRP device.
 * */

public class LlrpManager implements LlrpListener {
    /**
     * Built with this object as its listener, so the client's reader events come back into the
     * callback methods below.
     */
    app.weldalia.LlrpManager llrpClient;
    public DeviceList tagList;
    Context context;
    /**
     * Set only by stateReceiver; onTagReports broadcasts a tag only when this flag is true and
     * tagDataAddress equals the reporting reader's address.
     */
    boolean tagDataEnabled = false;
    String tagDataAddress = "";
    boolean locationEnabled = false;
    String locationAddress = "";
    boolean directionEnabled = false;
    String directionAddress = "";
    /**
     * Loaded from resources in the constructor. Their index positions, not their text, decide the
     * enum mapping in parseLlrpType, parseOctaneType and saveParams, so reordering the resource
     * arrays changes what stored names mean.
     */
    public final List llrpTypes;
    public final List octaneTypes;
    public  String llrpType;       // LLRP types: LLRP, Xspan, Xarray
    public  String octaneType;     // Octane types: Location, Direction
    /**
     * updateParams copies address, llrpType and octaneType into the ReaderInfo it is given, so
     * they must be set before it is called.
     */
    public  String address;        // current reader address
    public  String name;           // current reader name
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss.SSS");
    AppLog eventDispatcher;

    public LlrpManager(Context appContext) {
        AppLog.LOG.print("SioLLRP.Constructor\n");
        context = appContext;
        llrpClient = new app.weldalia.LlrpManager(this);
        eventDispatcher = InstanceHolder.getInstance();
        // Both lists must be filled before loadParams runs, because it uses their first entries as
        // defaults and parses the stored names against them.
        llrpTypes = Arrays.asList(context.getResources().getStringArray(R.array.llrp_types));
        octaneTypes = Arrays.asList(context.getResources().getStringArray(R.array.octane_types));
        // updateParams parses these, so they start as the first entries (LLRP, Direction).
        llrpType = (String) llrpTypes.get(0);
        octaneType = (String) octaneTypes.get(0);
        loadParams();
        tagList = new DeviceList();
        IntentFilter filter = new IntentFilter("ability_to_receive_llrp_data");
        filter.addAction("ability_to_receive_llrp_location");
        filter.addAction("ability_to_receive_llrp_direction");
        // Registered on the app-local broadcast bus and unregistered in release; without that call
        // this receiver would stay registered after the manager is dropped.
        LocalBroadcastManager.getInstance(context).registerReceiver(stateReceiver, filter); // register for listener status
    }

    // keep track of which readers have listeners for data, location and direction
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each action overwrites only its own flag and address pair. A missing "is_opened"
            // extra reads as false and turns that stream off.
            if("ability_to_receive_llrp_data".equals(action)) {
                tagDataEnabled = intent.getBooleanExtra("is_opened", false);
                tagDataAddress = intent.getStringExtra("address");
            }
            if("ability_to_receive_llrp_location".equals(action)) {
                locationEnabled = intent.getBooleanExtra("is_opened", false);
                locationAddress = intent.getStringExtra("address");
            }
            if("ability_to_receive_llrp_direction".equals(action)) {
                directionEnabled = intent.getBooleanExtra("is_opened", false);
                directionAddress = intent.getStringExtra("address");
            }
        }
    };

    /**
     * Not final because release sets it back to null.
     */
    static LlrpManager instance;

    // get the LLRP manager instance, null if it doesn't exist.
    public static LlrpManager peekInstance() {
        return instance;
    }

    // get the LLRP manager instance. Creates if this doesn't exist.
    public static LlrpManager getInstance(Context appContext) {
        // Builds the manager on the first call only. Later calls ignore appContext and return the
        // existing object until release clears it.
        if (instance == null) {
            instance = new LlrpManager(appContext);
        }
        return instance;
    }


    // terminate and clean up everything
    public void release() {
        AppLog.LOG.print("SioLLRP.deinit\n");
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stateReceiver);
        // Closes every reader connection. Clearing instance afterwards makes the next getInstance
        // build a fresh manager, which reloads params and registers a new receiver.
        llrpClient.closeAll();
        instance = null;
    }

    // reporting of an error message
    @Override
    public void onReaderEvent(String deviceAddres, int notifyId, String notifyData) {
        AppLog.LOG.printf("SioLLRP.onError: [%s] state:%d message:%s\n", deviceAddres, notifyId, notifyData);
        // Errors are only broadcast locally and are not forwarded to CallbacksSender, unlike state
        // changes.
        Intent intent = new Intent("llrp_error_event");
        intent.putExtra("address", deviceAddres);
        intent.putExtra("state", notifyId);
        intent.putExtra("message", notifyData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    // hand device connection state changes [connecting, connected, etc...]
    @Override
    public void onStateChanged(final String deviceAddress, int newState, String stateData) {
        AppLog.LOG.printf("SioLLRP.onReaderState: [%s] state:%d message:%s\n", deviceAddress, newState, stateData);
        // state 0 is not reported while a reader search is in progress
        if( !isSearching() || newState != 0) {
            // notify events to the UI
            Intent intent = new Intent("llrp_reader_state_event");
            intent.putExtra("address", deviceAddress);
            intent.putExtra("state", newState);
            intent.putExtra("message", stateData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // notify plugin events
            CallbacksSender.getInstance().sendLlrpReaderState(deviceAddress, newState, stateData);
        }
    }


    /**
     * RoSpec events are accepted and ignored.
     */
    @Override
    public void onRoSpecEvent(DeviceEvent tagEvent) {
    }


    @Override
    public void onAccessReport(ReaderFault readerFault) {
        Logger2 log = AppLog.LOG;
        // The fault report is only logged; readerFault is not inspected.
        log.print("SioLLRP.onAccessReport\n");
    }

    // get the reader config. using the reader address
    public ReaderInfo getReaderConfig(String deviceAddress) {
        ReaderInfo parser = null;
        // Returns the ReaderInfo object held by the registry device, so writes through it change
        // the shared per-device config. Returns null when no device has that address.
        SioDevice dev = DeviceRegistry.getInstance().getDeviceByAddress(deviceAddress);
        if (dev != null) {
            parser = dev.getParser();
        }
        return parser;
    }

    // process LLRP tag reports
    @Override
    public void onTagReports(ArrayList arrayData) {
        // A null report list is ignored; each entry is cast to TagData and formatted before
        // routing.
        if(arrayData != null) {
            AppLog.LOG.printf("SioLLRP.onTagDataList: %d\n", arrayData.size());
            for(int i=0; i<arrayData.size(); i++) {
                TagData llrpData = (TagData) arrayData.get(i);

                // conditional formatting [same as regular barcode formatting]
                String formattedTag = formatEpc(llrpData.epc);

                // notify events to the UI
                if (tagDataEnabled && tagDataAddress.equals(llrpData.address) ) {
                    // send broadcast
                    Intent intent = new Intent("llrp_tag_data_event");
                    intent.putExtra("address", llrpData.address);
                    intent.putExtra("epc", formattedTag);
                    intent.putExtra("antenna", llrpData.antenna);
                    intent.putExtra("rssi", llrpData.rssi);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                else { // plugin callback
                    // send data to callback
                    CallbacksSender.getInstance().sendLlrpData(llrpData.address, formattedTag,
                            llrpData.antenna, llrpData.rssi, formattedTag);
                }
            }

        }
    }


    // clear any tags
    public void clearTags() {
        // Called by connect and disconnect, so each session starts with an empty list.
        tagList.clear();
    }

    // open a connection
    public int connect(String deviceAddress) {
        // Returns 0 when there is no client or no registry device for the address. Otherwise it
        // returns openReader's result, which receives the device's stored ReaderInfo with its
        // antenna, threshold and param settings.
        int result = 0;
        if(llrpClient != null) {
            AppLog.LOG.printf("SioLLRP.connect: %s\n", deviceAddress);
            clearTags();

            // start the connection
            SioDevice dev = DeviceRegistry.getInstance().getDeviceByAddress(deviceAddress);
            if (dev != null) {
                ReaderInfo config = dev.getParser();
                result = llrpClient.openReader(config);
            }
        }

        return result;
    }

    private String getFormatPreference() {
        String format = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the key was never stored; formatEpc treats null like "off".
        format = preferences.getString("data_post_format_llrp_rssi", null);
        return format;
    }

    // format the epc data
    private String formatEpc(String epc){
        AppLog.LOG.print("SdmHandler.formatLLRPData\n");
        String formattedTag = epc;
        String tagFormatType = getFormatPreference();
        // With the preference missing, "off" or "OFF", the EPC is returned unchanged. Any other
        // value is passed to RfidScanner as the format.
        if(tagFormatType != null && !tagFormatType.equalsIgnoreCase("off")){
            AppLog.LOG.printf("SdmHandler.formatLLRPData %s \n",tagFormatType);
            // Only the first entry of ScannerConstants.nfcFormats is used here.
            formattedTag = RfidScanner.formatEpcTidData(epc, tagFormatType,
                    ScannerConstants.nfcFormats[0]);
        }
        return formattedTag;
    }

    // close an open connection
    public int disconnect(String deviceAddress) {
        int result = 0;
        if(llrpClient != null) {
            AppLog.LOG.printf("SioLLRP.disconnect: %s\n", deviceAddress);
            clearTags();

            // close the connection
            result = llrpClient.closeReader(deviceAddress);
        }

        return result;
    }

    public void onStart() {}

    /** Enable/disable antenna */
    public int enableAntenna(String deviceAddress, int numAnt, boolean onOff) {
        // Returns 1 when there is no client. numAnt is 1-based: antenna 1 updates
        // antennaEnabled[0], so numAnt must lie between 1 and the array length. The config change
        // is kept in memory only; it is persisted on the next saveParams.
        int result = 1;
        if(llrpClient != null) {
            AppLog.LOG.printf("SioLLRP.enableAntenna: Address:%s numAnt:%d enable:%B\n", deviceAddress, numAnt, onOff);
            // update in config
            ReaderInfo config = getReaderConfig(deviceAddress);
            if(config != null) {
                config.antennaEnabled[numAnt - 1] = onOff;
            }
            result = llrpClient.enableAntenna(deviceAddress, numAnt, onOff);
        }
        return result;
    }

    /** Set ThresholdRssi */
    public int setThresholdRssi(String deviceAddress, int numAnt, int valueRssi) {
        // Same 1-based rule as enableAntenna: antenna 3 writes thresholds[2]. Returns 1 without a
        // client, and nothing is saved here.
        int result = 1;
        if(llrpClient != null) {
            AppLog.LOG.printf("SioLLRP.ThresholdRSSI: Address:%s numAnt:%d ValueRSSI:%d\n", deviceAddress, numAnt, valueRssi);
            // update in config
            ReaderInfo config = getReaderConfig(deviceAddress);
            if(config != null) {
                config.thresholds[numAnt - 1] = valueRssi;
            }
            result = llrpClient.setThresholdRssi(deviceAddress, numAnt, valueRssi);
        }
        return result;
    }

    // called to check if search is in progress
    public boolean isSearching() {
        // Reports false when there is no client.
        boolean searching = false;
        if(llrpClient != null) {
            searching = llrpClient.isSearching();
            AppLog.LOG.printf("SioLLRP.isSearchingReader: %s\n", searching);
        }
        return searching;
    }

    // get the tag list.
    public DeviceList getTagList() {
        return tagList;
    }


    /** load the llrp params */
    public void loadParams() {
        AppLog.LOG.print("SioLLRP.loadLlrpParams\n");
        if(context != null) {
            DeviceRegistry regInstance = DeviceRegistry.getInstance();
            SharedPreferences  preferences = PreferenceManager.getDefaultSharedPreferences(context);
            for (int i=0; i<regInstance.getDeviceCount(); i++) {
                SioDevice item = regInstance.getDevice(i);
                // Only registry devices whose type code is 5 get settings here; saveParams uses
                // the same filter, so other devices are never read or written.
                if(item.getDeviceType() == 5) {
                    String address = item.getAddress();
                    ReaderInfo readerInfo = item.getParser();
                    if(readerInfo != null) {
                        // load the options
                        for(int j=0; j<32; j++) {
                            readerInfo.thresholds[j] = preferences.getInt(address + "_rssi_threshold" + Integer.toString(j), -100);
                            readerInfo.antennaEnabled[j] = preferences.getBoolean(address + "_ant_enabled" + Integer.toString(j), true);
                        }
                        String aType = preferences.getString(address + "_llrp_type", (String) llrpTypes.get(0));
                        String oType = preferences.getString(address + "_octane_type", (String) octaneTypes.get(0));
                        // Stored names are parsed back to enums; an unknown name falls back to
                        // LLRP or Direction.
                        readerInfo.type = parseLlrpType(aType);
                        readerInfo.kind = parseOctaneType(oType);
                        // default params
                        readerInfo.address = address;
                        ReaderParams params = readerInfo.params;
                        // Key suffixes do not match the field names, for example timeout is stored
                        // under "_iHeightCm". saveParams writes the same pairs, so values
                        // round-trip. Defaults are 250 for timeout, 0 for mode, searchMode and
                        // filterMode, and 3 for the three flags.
                        params.timeout = preferences.getInt(address + "_iHeightCm", 250);
                        params.mode = preferences.getInt(address + "_iFacilityXLocationCm", 0);
                        params.searchMode = preferences.getInt(address + "_iFacilityYLocationCm", 0);
                        params.filterMode = preferences.getInt(address + "_iOrientationDegrees", 0);
                        params.antennaFlag = preferences.getInt(address + "_iComputeWindowSeconds", 3);
                        params.stateFlag = preferences.getInt(address + "_iTagAgeIntervalSeconds", 3);
                        params.reportFlag = preferences.getInt(address + "_iUpdateIntervalSeconds", 3);
                    }
                }
            }
        }
    }

    /** store the params */
    public void saveParams() {
        AppLog.LOG.print("SioLLRP.saveLlrpParams\n");
        if(context != null) {
            DeviceRegistry regInstance = DeviceRegistry.getInstance();
            SharedPreferences  preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();

            // save the options for all llrp readers
            for (int i=0; i<regInstance.getDeviceCount(); i++) {
                SioDevice item = regInstance.getDevice(i);
                if(item.getDeviceType() == 5) {
                    String address = item.getAddress();
                    ReaderInfo readerInfo = item.getParser();
                    if(readerInfo != null) {
                        // save the options
                        for(int j=0; j<32; j++) {
                            editor.putInt(address + "_rssi_threshold" + Integer.toString(j), readerInfo.thresholds[j]);
                            editor.putBoolean(address + "_ant_enabled" + Integer.toString(j), readerInfo.antennaEnabled[j]);
                        }

                        // Index 0 is the default, index 1 is stored for XARRAY and index 2 for
                        // XSPAN, matching parseLlrpType. Any other ReaderType is saved as the
                        // first name and reloads as LLRP.
                        String str = (String) llrpTypes.get(0);
                        if(readerInfo.type == ReaderType.XARRAY){
                            str = (String) llrpTypes.get(1);
                        } else if (readerInfo.type == ReaderType.XSPAN){
                            str = (String) llrpTypes.get(2);
                        }
                        editor.putString(address + "_llrp_type", str);
                        // Direction and any unmatched kind store index 0, and Location stores
                        // index 1, which parseOctaneType maps back the same way.
                        str = (String) octaneTypes.get(0);
                        if(readerInfo.kind == LocationKind.Direction) {
                            str = (String) octaneTypes.get(0);
                        } else if(readerInfo.kind == LocationKind.Location) {
                            str = (String) octaneTypes.get(1);
                        }
                        editor.putString(address + "_octane_type", str);
                        // default params
                        ReaderParams params = readerInfo.params;
                        editor.putInt(address + "_iHeightCm", params.timeout);
                        editor.putInt(address + "_iFacilityXLocationCm", params.mode);
                        editor.putInt(address + "_iFacilityYLocationCm", params.searchMode);
                        editor.putInt(address + "_iOrientationDegrees", params.filterMode);
                        editor.putInt(address + "_iComputeWindowSeconds", params.antennaFlag);
                        editor.putInt(address + "_iTagAgeIntervalSeconds", params.stateFlag);
                        editor.putInt(address + "_iUpdateIntervalSeconds", params.reportFlag);
                    }
                }
            }
            // commit writes all readers' keys in one synchronous batch before returning.
            editor.commit();
        }
    }

    /** update the octane reader params for the reader connection and save them */
    int setOctaneParams(String deviceAddress, ReaderParams params) {
        int result = 0;
        AppLog.LOG.print("SioLLRP.setOctaneParams: start\n");
        ReaderInfo readerInfo = getReaderConfig(deviceAddress);
        if(readerInfo != null) {
            // keep a copy of the params in the reader config
            readerInfo.params = params.clone();

            // send to reader
            result = llrpClient.setReaderParams(deviceAddress, readerInfo.params);

            // save the changes
            saveParams();
        }

        AppLog.LOG.print("SioLLRP.setOctaneParams: end\n");
        return result;
    }

    /** update the thresholds for the reader connection */
    public void setThresholds(String deviceAddress) {
        AppLog.LOG.printf("SioLLRP.setThresholds: %s\n", deviceAddress);
        ReaderInfo readerInfo = getReaderConfig(deviceAddress);
        if(readerInfo != null) {
            // Pushes all 32 stored slots as antennas 1 to 32, converting from the 0-based arrays.
            // The return codes of the client calls are not checked.
            for(int j=0; j<32; j++) {
                llrpClient.enableAntenna(deviceAddress, j+1, readerInfo.antennaEnabled[j]);
                llrpClient.setThresholdRssi(deviceAddress, j+1, readerInfo.thresholds[j]);
            }
        }
    }

    public ReaderType parseLlrpType(String name) {
        // Matching is exact and case-sensitive against the resource names; anything else yields
        // LLRP.
        if(name.equals(llrpTypes.get(0)))    {return ReaderType.LLRP;}
        if(name.equals(llrpTypes.get(1)))  {return ReaderType.XARRAY;}
        if(name.equals(llrpTypes.get(2)))   {return ReaderType.XSPAN;}
        return ReaderType.LLRP;// default
    }

    public LocationKind parseOctaneType(String name) {
        // Index 0 maps to Direction and index 1 to Location; any other name yields Direction.
        if(name.equals(octaneTypes.get(0))) {return LocationKind.Direction;}
        if(name.equals(octaneTypes.get(1))) {return LocationKind.Location;}
        return LocationKind.Direction;// default
    }

    public void updateParams(ReaderInfo readerInfo) {
        // update params and save
        AppLog.LOG.printf("SioLLRP.updateLlrpParams. Addr:%s Type: %s\n", address, llrpType);
        // Copies the manager's public address, llrpType and octaneType into readerInfo, then saves
        // every LLRP reader. readerInfo is persisted only if it is the object held by a registry
        // device.
        readerInfo.address = this.address;
        readerInfo.type = parseLlrpType(this.llrpType);
        readerInfo.kind = parseOctaneType(this.octaneType);
        saveParams();
    }


}
