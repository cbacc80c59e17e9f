/*
 * Holds one reader's ReaderInfo and, for LLRP readers, an LlrpSession registered with the
 * manager's shared handler. connect and disconnect choose their path by info.type: LLRP readers
 * get a fresh session, and other types only get a parameter check or a resource release. Antenna
 * flags and thresholds are written straight into info, where LlrpManager.filterReports reads them.
 */
package app.weldalia;

import app.device.config.AppLog;

import android.os.Handler;

public class ReaderConnection  {

    public Handler handler = null;

    public ReaderConnection(Handler handler, ReaderInfo info) {
        this.info = info;
        this.handler = handler;
        AppLog.LOG.printf("LLRPhelper:Constructor: addr:%s  Type:%s\n",
                info.address, info.type.name());
    }

    ReaderInfo info;
    LlrpSession session;

    void releaseResources() {
    }

    public int enableAntenna(int numAnt, boolean state) {
        AppLog.LOG.printf ( "LLRPhelper:enableAntenna: antenna:%d enable:%B\n", numAnt, state );
        int rc = 3;
        // Valid antenna numbers are 1 to 32 (slot numAnt-1, as in SioLLRP); out-of-range
        // numbers return 3.
        if (numAnt > 0 && numAnt <= 32) {
            info.antennaEnabled [ numAnt - 1]  = state;
            rc = 0;
        }
        return rc;
    }

    /**
     * Returns 0 in every case; a null params is replaced only in the local variable.
     */
    private int checkParams (String address, ReaderParams params) {
        if (params == null)
            params = new ReaderParams();
        return 0;
    }

    public int setParams (ReaderParams params) {
        // Stores a copy, so the caller's object can change later without effect; ReaderParams
        // holds only ints, so the copy is independent.
        info.params = params.clone();
        return 0;
    }

    public int connect () {
        int rc = 0;
        if (info.type == ReaderType.LLRP) {
            // Every connect replaces the previous session. shutdown returns 0 and calls stop only
            // when running, which a fresh session is not.
            session = new LlrpSession(info.address);
            // 157: reader event message id
            session.addHandler(handler, 157);
            try {
                rc = session.shutdown();
            } catch (Exception e) {
                rc = -1;
                e.printStackTrace();
            }
        } else {
            rc = checkParams(info.address, info.params);
        }
        return rc;
    }

    public void disconnect() {
        if (info.type == ReaderType.LLRP) {
            if (session != null) {
                session.stop();
                session.removeHandler(handler);
            }
        } else {
            releaseResources();
        }
    }

    /**
     * Uses the same 1 to 32 range as enableAntenna; reports on that antenna below this value are
     * filtered out.
     */
    public int setThresholdRssi(int numAnt, int valueRSSI) {
        AppLog.LOG.printf ( "LLRPhelper:ThresholdRSSI: numAnt:%d ValueRSSI:%d\n", numAnt, valueRSSI );
        int rc = 3;
        if (numAnt > 0 && numAnt <= 32) {
            info.thresholds [ numAnt - 1 ]  = valueRSSI;
            rc = 0;
        }
        return rc;
    }

    /**
     * Returns the reader address; LlrpManager.closeAll relies on this to close each connection.
     */
    @Override
    public String toString() {
        return info != null ? info.address : "";
    }

}
