/*
 * Callbacks through which LlrpManager reports reader state changes, reader and ROSpec events,
 * filtered tag batches and faults.
 */
package app.weldalia;

import java.util.ArrayList;

public interface LlrpListener {
    void onStateChanged(String address, int state, String message);

    void onReaderEvent(String address, int state, String message);

    void onRoSpecEvent(DeviceEvent ev);

    void onTagReports(ArrayList tagReports);

    void onAccessReport(ReaderFault ev);

}
